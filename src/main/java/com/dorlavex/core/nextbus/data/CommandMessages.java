/*
 * Maps an XML document of route elements onto nested objects for the Simple XML framework. Each
 * route holds message elements, and each message holds a text, optional weekly intervals and an
 * optional list of stops it is configured for. Simple constructs each class, fills the private
 * fields through the annotations, and the getters hand back what it set. Every value, including
 * boundaries, times and priorities, stays a String, so callers parse what they need.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class CommandMessages {

    /**
     * Optional, so it is null when the attribute is absent.
     */
    @Attribute(required = false)
    private String copyright;
    /**
     * Inline means the route elements sit directly under the root with no wrapping list element.
     * The list is declared required, unlike the nested message list.
     */
    @ElementList(entry = "route", inline = true)
    private List<Route> routes = new ArrayList<Route>();

    public String getCopyright() {
        return copyright;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * One route by its required tag attribute, with the messages that apply to it.
     */
    public static class Route {

        @Attribute
        private String tag;
        /**
         * Optional, so a route with no message children keeps the empty list created here rather
         * than null.
         */
        @ElementList(entry = "message", inline = true, required = false)
        private List<Message> messages = new ArrayList<Message>();

        public String getTag() {
            return tag;
        }

        public List<Message> getMessages() {
            return messages;
        }

        /**
         * One message. The id, priority and sendToBuses attributes are required, so parsing fails
         * if any is missing. The boundary attributes are optional and stay null when absent.
         */
        public static class Message {

            @Attribute(required = false)
            private String creator;
            @Attribute(required = false)
            private String endBoundary;
            @Attribute(required = false)
            private String endBoundaryStr;
            @Attribute
            private String id;
            @Attribute
            private String priority;
            @Attribute
            private String sendToBuses;
            @Attribute(required = false)
            private String startBoundary;
            @Attribute(required = false)
            private String startBoundaryStr;
            /**
             * Optional; when the element is missing, the instance created here is kept, so the
             * getter returns an object with a null tag and no stops instead of null.
             */
            @Element(name = "routeConfiguredForMessage", required = false)
            private RouteConfiguredForMessage routeConfiguredForMessage = new RouteConfiguredForMessage();
            /**
             * Zero or more inline interval children; absent ones leave the list empty.
             */
            @ElementList(entry = "interval", inline = true, required = false)
            private List<Interval> intervals = new ArrayList<Interval>();
            /**
             * Required element, so a message without a text child fails to parse.
             */
            @Element
            private Text text = new Text();

            public String getId() {
                return id;
            }

            public String getStartBoundary() {
                return startBoundary;
            }

            public String getStartBoundaryStr() {
                return startBoundaryStr;
            }

            public String getEndBoundary() {
                return endBoundary;
            }

            public String getEndBoundaryStr() {
                return endBoundaryStr;
            }

            public String getSendToBuses() {
                return sendToBuses;
            }

            public String getPriority() {
                return priority;
            }

            public Text getText() {
                return text;
            }

            public RouteConfiguredForMessage getRouteConfiguredForMessage() {
                return routeConfiguredForMessage;
            }

            public List<Interval> getIntervals() {
                return intervals;
            }

            /**
             * A weekly window given by start and end day and time, all four required and kept as
             * raw strings.
             */
            public static class Interval {

                @Attribute
                private String endDay;
                @Attribute
                private String endTime;
                @Attribute
                private String startDay;
                @Attribute
                private String startTime;

                public String getStartDay() {
                    return startDay;
                }

                public String getStartTime() {
                    return startTime;
                }

                public String getEndDay() {
                    return endDay;
                }

                public String getEndTime() {
                    return endTime;
                }
            }

            /**
             * The route a message is configured for, with the stops it covers listed inline as
             * stop children.
             */
            public static class RouteConfiguredForMessage {

                @Attribute
                private String tag;
                /**
                 * Package-private, unlike the other fields, but still read through getStops.
                 */
                @ElementList(entry="stop", inline = true)
                List<StopTagTitle> stops = new ArrayList<StopTagTitle>();

                public String getTag() {
                    return tag;
                }

                public List<StopTagTitle> getStops() {
                    return stops;
                }

                /**
                 * A stop named by a required tag and a required title.
                 */
                public static class StopTagTitle {

                    @Attribute
                    private String tag;
                    @Attribute
                    private String title;

                    public String getTitle() {
                        return title;
                    }

                    public String getTag() {
                        return tag;
                    }
                }
            }

            /**
             * Wraps the character content of the text element.
             */
            public static class Text {

                /**
                 * Fully qualified because this nested class is itself named Text and would
                 * otherwise shadow the annotation.
                 */
                @org.simpleframework.xml.Text
                private String value;

                public String getValue() {
                    return value;
                }
            }
        }
    }
}
