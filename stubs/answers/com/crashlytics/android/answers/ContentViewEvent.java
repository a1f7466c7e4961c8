/*
 * Part of the Answers analytics stand-in (see Answers.java).
 */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {
    public ContentViewEvent putContentName(String name) {
        put("contentName", name);
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        put("contentType", type);
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        put("contentId", id);
        return this;
    }

    /**
     * Unlike Answers, no cap on attribute count or value length.
     */
    public ContentViewEvent putCustomAttribute(String key, String value) {
        put(key, value);
        return this;
    }
}
