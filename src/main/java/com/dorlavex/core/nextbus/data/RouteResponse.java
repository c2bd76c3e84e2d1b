/*
 * Maps an element with required tag and title attributes; other route types extend it to share
 * them.
 */
package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;

public class RouteResponse {

    /**
     * Both attributes are required, so the empty-string defaults only remain on instances not
     * built by parsing.
     */
    @Attribute
    private String tag = "";

    @Attribute
    private String title = "";

    public RouteResponse() {
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }
}
