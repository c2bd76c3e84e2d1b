package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * The feed's Error element: whether the request may be retried, and the message as its text.
 */
public class Error {

    @Attribute
    private boolean shouldRetry;

    @Text
    private String text;

    public Error() {
    }

    public boolean isShouldRetry() {
        return shouldRetry;
    }

    public String getText() {
        return text;
    }
}
