/*
 * Part of the Answers analytics stand-in (see Answers.java).
 */
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent {
    public SearchEvent putQuery(String query) {
        put("query", query);
        return this;
    }
}
