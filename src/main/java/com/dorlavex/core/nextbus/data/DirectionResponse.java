/*
 * Maps a direction element of a route configuration for the Simple XML framework: five required
 * attributes and an inline list of stop children that carry only a tag.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class DirectionResponse {

    /**
     * All five attributes are required, so the empty-string initializers only show on instances
     * not built by parsing.
     */
    @Attribute
    private String tag = "";

    @Attribute
    private String title = "";

    @Attribute
    private String name = "";

    @Attribute
    private String useForUI = "";

    @Attribute
    private String branch = "";

    /**
     * Each stop child here holds only a tag, unlike the full StopResponse entries a
     * RouteFullResponse lists.
     */
    @ElementList(entry = "stop", inline = true)
    private List<StopTagResponse> stopTags = new ArrayList<StopTagResponse>();

    public DirectionResponse() {
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getUseForUI() {
        return useForUI;
    }

    public String getBranch() {
        return branch;
    }

    public List<StopTagResponse> getStopTags() {
        return stopTags;
    }
}
