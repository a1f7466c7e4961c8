/*
 * Part of the Answers analytics stand-in (see Answers.java): an event's attributes, for the log.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

class AnswersEvent {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    void put(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
