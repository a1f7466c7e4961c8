/*
 * Stand-in for the Crashlytics Answers analytics service, which no registry here serves: it only
 * logs each event that the app reports, with the members that the app calls.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(String kind, AnswersEvent event) {
        Log.i("Answers", kind + " " + event);
    }

    public void logSignUp(SignUpEvent event) {
        log("SignUp", event);
    }

    public void logSearch(SearchEvent event) {
        log("Search", event);
    }

    public void logCustom(CustomEvent event) {
        log("Custom", event);
    }

    public void logContentView(ContentViewEvent event) {
        log("ContentView", event);
    }
}
