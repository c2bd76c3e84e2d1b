/*
 * Maps a stop element that carries only a required tag.
 */
package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;

public class StopTagResponse {

    @Attribute
    private String tag;

    public StopTagResponse() {
    }

    public String getTag() {
        return tag;
    }
}
