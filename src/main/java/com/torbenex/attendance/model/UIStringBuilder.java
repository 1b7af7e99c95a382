package com.torbenex.attendance.model;

/**
 * A thin wrapper over StringBuilder.
 */
public class UIStringBuilder {

    private final StringBuilder builder = new StringBuilder();

    public UIStringBuilder append(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
