/*
 * Part of the Answers analytics stand-in (see Answers.java).
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {
    public CustomEvent(String name) {
        put("name", name);
    }
}
