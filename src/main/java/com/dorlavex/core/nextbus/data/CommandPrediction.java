/*
 * Maps a body element holding prediction groups, or an optional Error element, for the Simple XML
 * framework. The predictions list defaults to empty and the error stays null, so callers can check
 * either without a null guard on the list.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "body", strict = false)
public class CommandPrediction {

    @Attribute
    private String copyright;

    /**
     * Optional inline predictions children; the list is empty when there are none.
     */
    @ElementList(entry = "predictions", inline = true, required = false)
    private List<PredictionsResponse> predictions = new ArrayList<PredictionsResponse>();

    /**
     * Null when no Error child is present, since it has no initializer.
     */
    @Element(name="Error", required = false)
    private Error error;

    public CommandPrediction() {
    }

    public List<PredictionsResponse> getPredictions() {
        return predictions;
    }

    public Error getError() {
        return error;
    }

}
