/*
 * Maps one predictions element for the Simple XML framework: required route, stop and agency
 * titles and tags, optional direction groups each holding prediction entries, and optional message
 * entries. Prediction sorts by its seconds attribute, parsing it anew on each comparison.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class PredictionsResponse {

    /**
     * Required, so a missing attribute fails the parse and the empty-string default only remains
     * on unparsed instances.
     */
    @Attribute
    private String agencyTitle = "";

    @Attribute
    private String routeTitle = "";

    @Attribute
    private String routeTag = "";

    @Attribute
    private String stopTitle = "";

    @Attribute
    private String stopTag = "";

    /**
     * Optional, so it keeps the empty string when the attribute is absent.
     */
    @Attribute(required = false)
    private String dirTitleBecauseNoPredictions = "";

    /**
     * Inline direction children; empty list when there are none.
     */
    @ElementList(entry = "direction", inline = true, required = false)
    private List<PredictionDirection> directions = new ArrayList<PredictionDirection>();

    /**
     * Inline message children; the list stays empty when the element has none.
     */
    @ElementList(entry = "message", inline = true, required = false)
    private List<PredictionMessage> predictionMessages = new ArrayList<PredictionMessage>();

    public PredictionsResponse() {
    }

    public String getAgencyTitle() {
        return agencyTitle;
    }

    public String getRouteTitle() {
        return routeTitle;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public String getStopTitle() {
        return stopTitle;
    }

    public String getStopTag() {
        return stopTag;
    }

    public String getDirTitleBecauseNoPredictions() {
        return dirTitleBecauseNoPredictions;
    }

    public List<PredictionDirection> getDirections() {
        return directions;
    }

    public List<PredictionMessage> getMessages() {
        return predictionMessages;
    }

    /**
     * One predicted arrival or departure. The numeric attributes stay Strings, and only seconds is
     * used for ordering.
     */
    public static class Prediction implements Comparable<Prediction>{

        @Attribute
        private String epochTime = "";

        @Attribute
        private String seconds = "";

        @Attribute
        private String minutes = "";

        @Attribute
        private String isDeparture = "";

        /**
         * Optional attributes here keep the empty string when absent; the others are required.
         */
        @Attribute(required = false)
        private String affectedByLayover = "";

        @Attribute(required = false)
        private String branch = "";

        @Attribute
        private String dirTag = "";

        @Attribute
        private String vehicle = "";

        @Attribute
        private String block = "";

        @Attribute(required = false)
        private String tripTag = "";

        public Prediction() {
        }

        public String getEpochTime() {
            return epochTime;
        }

        public String getSeconds() {
            return seconds;
        }

        public String getMinutes() {
            return minutes;
        }

        public String getIsDeparture() {
            return isDeparture;
        }

        public String getAffectedByLayover() {
            return affectedByLayover;
        }

        public String getBranch() {
            return branch;
        }

        public String getDirTag() {
            return dirTag;
        }

        public String getVehicle() {
            return vehicle;
        }

        public String getBlock() {
            return block;
        }

        public String getTripTag() {
            return tripTag;
        }

        /**
         * Orders by seconds ascending, so "90" sorts before "300" and equal values compare as 0.
         * Long.valueOf throws NumberFormatException if either seconds value is not a number.
         */
        @Override
        public int compareTo(Prediction o) {
            long ts = Long.valueOf(getSeconds());
            long os = Long.valueOf(o.getSeconds());
            // Compares rather than subtracting, so the result is always -1, 0 or 1.
            return ts> os ? 1 : (ts < os ? -1 : 0);
        }
    }

    /**
     * A titled group of predictions.
     */
    public static class PredictionDirection {

        @Attribute
        private String title = "";

        /**
         * Required inline prediction list; it keeps document order until callers sort it.
         */
        @ElementList(entry = "prediction", inline = true)
        private List<Prediction> predictions = new ArrayList<Prediction>();

        public String getTitle() {
            return title;
        }

        public List<Prediction> getPredictions() {
            return predictions;
        }
    }

    /**
     * A message attached to the predictions; both attributes are optional and default to the empty
     * string.
     */
    public static class PredictionMessage {

        @Attribute(required = false)
        private String text = "";

        @Attribute(required = false)
        private String priority = "";


        public String getText() {
            return text;
        }

        public String getPriority() {
            return priority;
        }
    }
}
