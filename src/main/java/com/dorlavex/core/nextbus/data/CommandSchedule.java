/*
 * Maps a schedule body for the Simple XML framework: each route element carries a header listing
 * stop tags with names, then one tr element per block with a stop entry for each timed stop.
 * TrStop reuses HeaderStop's tag and text and adds an epoch time. Attributes stay Strings, so
 * times must be parsed by callers.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "body", strict = false)
public class CommandSchedule {

    @Attribute(required = false)
    private String copyright;

    /**
     * Optional inline route children, so the list is empty rather than null when none appear.
     */
    @ElementList(entry = "route", inline = true, required = false)
    private List<ScheduleRouteResponse> routes = new ArrayList<ScheduleRouteResponse>();

    public CommandSchedule() {
    }

    public List<ScheduleRouteResponse> getRoutes() {
        return routes;
    }

    /**
     * Inherits the required tag and title attributes from RouteResponse, so a schedule route
     * missing either fails to parse.
     */
    public static class ScheduleRouteResponse extends RouteResponse {

        /**
         * These three optional attributes keep the empty string when the element omits them.
         */
        @Attribute(required = false)
        private String scheduleClass = "";
        @Attribute(required = false)
        private String serviceClass = "";
        @Attribute(required = false)
        private String direction = "";
        /**
         * Required; a route without a header child fails to parse.
         */
        @Element
        private Header header = new Header();
        /**
         * Inline tr children, each a block's entries; empty when absent.
         */
        @ElementList(entry = "tr", inline = true, required = false)
        private List<Tr> trs = new ArrayList<Tr>();

        public List<Tr> getTrs() {
            return trs;
        }

        public Header getHeader() {
            return header;
        }

        public String getScheduleClass() {
            return scheduleClass;
        }

        public String getServiceClass() {
            return serviceClass;
        }

        public String getDirection() {
            return direction;
        }

        /**
         * Column headings for the schedule: one stop per column, with the tag as attribute and the
         * text as label.
         */
        public static class Header {
            @ElementList(entry = "stop", inline = true, required = false)
            List<HeaderStop> stops = new ArrayList<HeaderStop>();

            public List<HeaderStop> getStops() {
                return stops;
            }

            /**
             * The tag attribute is required; value takes the element's text content.
             */
            public static class HeaderStop {

                @Attribute
                private String tag = "";

                @Text
                public String value = "";

                public String getTag() {
                    return tag;
                }

                public String getValue() {
                    return value;
                }
            }
        }

        /**
         * Each tr element, identified by a required blockID attribute.
         */
        public static class Tr {

            @Attribute
            private String blockID;
            @ElementList(entry = "stop", inline = true, required = false)
            private List<TrStop> trStops = new ArrayList<TrStop>();

            public String getBlockID() {
                return blockID;
            }

            public List<TrStop> getTrStops() {
                return trStops;
            }

            /**
             * Extends HeaderStop, so each entry also needs a tag and carries the text value, plus
             * the required epochTime attribute.
             */
            public static class TrStop extends Header.HeaderStop {

                @Attribute
                private String epochTime;

                public String getEpochTime() {
                    return epochTime;
                }
            }
        }
    }
}
