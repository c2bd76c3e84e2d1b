/*
 * Stand-in for the NextBus public XML feed server (http://webservices.nextbus.com/service/publicXMLFeed),
 * which can't be had here. It answers the commands the app sends (predictions by route and stop tag,
 * predictions by stopId, predictionsForMultiStops, vehicleLocations) for the agency "brooklyn", computed
 * from the app's own transit database (the asset the build makes from src/main/sql/brooklyn.sql, opened
 * read-only) and the clock: on every direction a bus leaves the first stop every HEADWAY_SECS and runs
 * the stops in order at SPEED_METERS_PER_SEC, so arrivals and vehicle positions follow from the time.
 *
 * The app reaches it through the JVM's proxy settings: http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port> (http.nonProxyHosts must not list webservices.nextbus.com; the default does
 * not). The request then carries the absolute URL. A plain socket serves HTTP here rather than
 * com.sun.net.httpserver, because that server rejects the raw '|' of predictionsForMultiStops
 * (stops=route|stop) with 400 before any handler runs.
 *
 * By hand: java -cp <classes>:<sqlite-jdbc jar> nextbusfeed.FeedServer <db file> [port]
 */
package nextbusfeed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sqlite.SQLiteConfig;

public class FeedServer {

    private static final String PATH = "/service/publicXMLFeed";
    private static final String AGENCY = "brooklyn";
    private static final String AGENCY_TITLE = "Brooklyn";
    private static final String COPYRIGHT = "All data copyright Brooklyn sample transit data.";

    static final long HEADWAY_SECS = 480;
    static final double SPEED_METERS_PER_SEC = 4.5;
    static final long REPORT_SECS = 15;
    static final int PREDICTIONS_PER_DIRECTION = 5;

    private final File dbFile;
    private final int port;
    private volatile Clock clock = Clock.systemUTC();

    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final Map<String, Stop> stopsByTag = new HashMap<String, Stop>();
    private final Map<String, Stop> stopsByStopId = new HashMap<String, Stop>();

    private ServerSocket serverSocket;
    private Thread acceptThread;

    public FeedServer(File dbFile, int port) {
        this.dbFile = dbFile;
        this.port = port;
    }

    /** Sets the time source the answers are computed from. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public void start() throws IOException {
        try {
            load();
        } catch (SQLException e) {
            throw new IOException("cannot read " + dbFile, e);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        try {
                            serve(socket);
                        } finally {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // a closed server socket ends the loop; a failed exchange only ends that connection
                    }
                }
            }
        }, "FeedServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
            acceptThread.join(5000);
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        FeedServer server = new FeedServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }

    // ---- transit data

    static class Route {
        String tag;
        String title;
        String shortTitle;
        final List<Direction> directions = new ArrayList<Direction>();
    }

    static class Direction {
        int index;
        String tag;
        String title;
        Route route;
        final List<Stop> stops = new ArrayList<Stop>();
        /** ms from leaving the first stop to reaching each stop */
        long[] travelMs;
        /** when trip 0 leaves the first stop, ms since the epoch */
        long offsetMs;
    }

    static class Stop {
        String tag;
        String title;
        double lat;
        double lon;
        String stopId;
    }

    private void load() throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + dbFile.getPath(), config.toProperties());
        if (connection == null) {
            throw new SQLException("no connection to " + dbFile);
        }
        Map<String, Direction> directions = new LinkedHashMap<String, Direction>();
        try {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT tag, title, shortTitle FROM routes ORDER BY _id");
            while (rs.next()) {
                Route route = new Route();
                route.tag = rs.getString(1);
                route.title = rs.getString(2);
                route.shortTitle = rs.getString(3);
                routes.put(route.tag, route);
            }
            rs.close();

            rs = statement.executeQuery("SELECT tag, title, route__tag FROM directions ORDER BY _id");
            while (rs.next()) {
                Direction direction = new Direction();
                direction.tag = rs.getString(1);
                direction.title = rs.getString(2);
                direction.route = routes.get(rs.getString(3));
                direction.index = directions.size();
                direction.route.directions.add(direction);
                directions.put(direction.tag, direction);
            }
            rs.close();

            rs = statement.executeQuery("SELECT tag, title, lat, lon, stopId FROM stops ORDER BY _id");
            while (rs.next()) {
                Stop stop = new Stop();
                stop.tag = rs.getString(1);
                stop.title = rs.getString(2);
                stop.lat = rs.getDouble(3);
                stop.lon = rs.getDouble(4);
                stop.stopId = rs.getString(5);
                stopsByTag.put(stop.tag, stop);
                if (stop.stopId != null && stop.stopId.length() > 0) {
                    stopsByStopId.put(stop.stopId, stop);
                }
            }
            rs.close();

            // the app lists a direction's stops by stops._id, so that is the travel order here too
            rs = statement.executeQuery("SELECT directions_stops.direction__tag, stops.tag FROM directions_stops"
                    + " JOIN stops ON stops.tag = directions_stops.stop__tag ORDER BY stops._id");
            while (rs.next()) {
                directions.get(rs.getString(1)).stops.add(stopsByTag.get(rs.getString(2)));
            }
            rs.close();
            statement.close();
        } finally {
            connection.close();
        }

        long headwayMs = HEADWAY_SECS * 1000;
        for (Direction direction : directions.values()) {
            int n = direction.stops.size();
            direction.travelMs = new long[n];
            double meters = 0;
            for (int k = 1; k < n; k++) {
                meters += distanceMeters(direction.stops.get(k - 1), direction.stops.get(k));
                direction.travelMs[k] = Math.round(meters / SPEED_METERS_PER_SEC * 1000);
            }
            direction.offsetMs = (direction.index * 97000L) % headwayMs;
        }
    }

    // ---- schedule

    private static long departureMs(Direction direction, long trip) {
        return direction.offsetMs + trip * HEADWAY_SECS * 1000;
    }

    private static long fleetSize(Direction direction) {
        return direction.travelMs[direction.travelMs.length - 1] / (HEADWAY_SECS * 1000) + 2;
    }

    private static String vehicleId(Direction direction, long trip) {
        return String.valueOf(4000 + direction.index * 100 + Math.floorMod(trip, fleetSize(direction)));
    }

    private static String block(Direction direction, long trip) {
        return direction.tag + "-" + Math.floorMod(trip, fleetSize(direction));
    }

    private static long ceilDiv(long a, long b) {
        return -Math.floorDiv(-a, b);
    }

    // ---- HTTP

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        String line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // headers are not needed
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        // through a proxy the target is the absolute URL
        int scheme = target.indexOf("://");
        if (scheme >= 0) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash >= 0 ? target.substring(slash) : "/";
        }
        int question = target.indexOf('?');
        String path = question >= 0 ? target.substring(0, question) : target;
        String query = question >= 0 ? target.substring(question + 1) : "";

        int status;
        String contentType;
        String body;
        if ("GET".equals(parts[0]) && PATH.equals(path)) {
            status = 200;
            contentType = "text/xml; charset=utf-8";
            body = answer(parseQuery(query));
        } else {
            status = 404;
            contentType = "text/plain; charset=utf-8";
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, List<String>> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    // ---- commands

    /** Thrown for a request the feed answers with its Error element. */
    private static class FeedError extends Exception {
        FeedError(String message) {
            super(message);
        }
    }

    private String answer(Map<String, List<String>> params) {
        long now = clock.millis();
        StringBuilder xml = new StringBuilder();
        try {
            String command = first(params, "command");
            String agency = first(params, "a");
            if (!AGENCY.equals(agency)) {
                throw new FeedError("Agency parameter \"a=" + agency + "\" is not valid.");
            }
            if ("predictions".equals(command)) {
                boolean shortTitles = "true".equals(first(params, "useShortTitles"));
                String routeTag = first(params, "r");
                String stopId = first(params, "stopId");
                if (stopId != null) {
                    Stop stop = stopsByStopId.get(stopId);
                    if (stop == null) {
                        throw new FeedError("stopId \"" + stopId + "\" is not a valid stop id for agency \"" + AGENCY + "\".");
                    }
                    List<Route> atStop = new ArrayList<Route>();
                    for (Route route : routes.values()) {
                        if ((routeTag == null || routeTag.equals(route.tag)) && !directionsAt(route, stop).isEmpty()) {
                            atStop.add(route);
                        }
                    }
                    if (atStop.isEmpty()) {
                        throw new FeedError("Route \"" + routeTag + "\" does not serve stopId \"" + stopId + "\".");
                    }
                    for (Route route : atStop) {
                        appendPredictions(xml, route, stop, shortTitles, now);
                    }
                } else {
                    Route route = route(routeTag);
                    appendPredictions(xml, route, stopOnRoute(route, first(params, "s")), shortTitles, now);
                }
            } else if ("predictionsForMultiStops".equals(command)) {
                List<String> pairs = params.get("stops");
                if (pairs == null) {
                    throw new FeedError("No stops specified.");
                }
                boolean shortTitles = "true".equals(first(params, "useShortTitles"));
                for (String pair : pairs) {
                    String[] routeAndStop = pair.split("\\|");
                    if (routeAndStop.length != 2) {
                        throw new FeedError("The stop \"" + pair + "\" is not of the form route|stop.");
                    }
                    Route route = route(routeAndStop[0]);
                    appendPredictions(xml, route, stopOnRoute(route, routeAndStop[1]), shortTitles, now);
                }
            } else if ("vehicleLocations".equals(command)) {
                Route route = route(first(params, "r"));
                long since = 0;
                try {
                    since = Long.parseLong(first(params, "t"));
                } catch (NumberFormatException e) {
                    // no time given: every vehicle
                }
                for (Direction direction : route.directions) {
                    appendVehicles(xml, direction, since, now);
                }
                xml.append("<lastTime time=\"").append(now).append("\"/>\n");
            } else {
                // Only these three commands are answered here. The real feed's other commands,
                // such as routeList, routeConfig and schedule, get this Error instead.
                throw new FeedError("Command \"" + command + "\" is not valid.");
            }
        } catch (FeedError e) {
            xml.setLength(0);
            xml.append("<Error shouldRetry=\"false\">").append(escape(e.getMessage())).append("</Error>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"" + escape(COPYRIGHT) + "\">\n"
                + xml + "</body>\n";
    }

    private Route route(String routeTag) throws FeedError {
        Route route = routeTag == null ? null : routes.get(routeTag);
        if (route == null) {
            throw new FeedError("Could not get route \"" + routeTag + "\" for agency \"" + AGENCY + "\".");
        }
        return route;
    }

    private Stop stopOnRoute(Route route, String stopTag) throws FeedError {
        Stop stop = stopTag == null ? null : stopsByTag.get(stopTag);
        if (stop == null || directionsAt(route, stop).isEmpty()) {
            throw new FeedError("Stop \"" + stopTag + "\" is not a valid stop for route \"" + route.tag + "\".");
        }
        return stop;
    }

    private static List<Direction> directionsAt(Route route, Stop stop) {
        List<Direction> list = new ArrayList<Direction>();
        for (Direction direction : route.directions) {
            if (direction.stops.contains(stop)) {
                list.add(direction);
            }
        }
        return list;
    }

    private void appendPredictions(StringBuilder xml, Route route, Stop stop, boolean shortTitles, long now) {
        String routeTitle = shortTitles && route.shortTitle != null && route.shortTitle.length() > 0 ? route.shortTitle : route.title;
        xml.append("<predictions agencyTitle=\"").append(escape(AGENCY_TITLE))
                .append("\" routeTitle=\"").append(escape(routeTitle))
                .append("\" routeTag=\"").append(escape(route.tag))
                .append("\" stopTitle=\"").append(escape(stop.title))
                .append("\" stopTag=\"").append(escape(stop.tag)).append("\">\n");
        long headwayMs = HEADWAY_SECS * 1000;
        for (Direction direction : directionsAt(route, stop)) {
            int k = direction.stops.indexOf(stop);
            long travel = direction.travelMs[k];
            long trip = ceilDiv(now - direction.offsetMs - travel, headwayMs);
            xml.append("  <direction title=\"").append(escape(direction.title)).append("\">\n");
            // Always gives exactly five predictions per direction serving the stop, whereas the
            // real feed's count depends on the buses it tracks and can be none.
            for (int i = 0; i < PREDICTIONS_PER_DIRECTION; i++, trip++) {
                long arrival = departureMs(direction, trip) + travel;
                long seconds = (arrival - now) / 1000;
                xml.append("    <prediction epochTime=\"").append(arrival)
                        .append("\" seconds=\"").append(seconds)
                        .append("\" minutes=\"").append(seconds / 60)
                        .append("\" isDeparture=\"").append(k == 0)
                        .append("\" dirTag=\"").append(escape(direction.tag))
                        .append("\" vehicle=\"").append(vehicleId(direction, trip))
                        .append("\" block=\"").append(escape(block(direction, trip)))
                        .append("\" tripTag=\"").append(escape(direction.tag + "-" + trip)).append("\"/>\n");
            }
            xml.append("  </direction>\n");
        }
        xml.append("</predictions>\n");
    }

    /**
     * Each bus reports every REPORT_SECS (at its own phase); it is listed with the position of its
     * last report when that report is newer than since (ms) and falls within its trip.
     */
    private void appendVehicles(StringBuilder xml, Direction direction, long since, long now) {
        long headwayMs = HEADWAY_SECS * 1000;
        long reportMs = REPORT_SECS * 1000;
        long tripMs = direction.travelMs[direction.travelMs.length - 1];
        long firstTrip = ceilDiv(now - reportMs - tripMs - direction.offsetMs, headwayMs);
        long lastTrip = Math.floorDiv(now - direction.offsetMs, headwayMs);
        for (long trip = firstTrip; trip <= lastTrip; trip++) {
            long phase = Math.floorMod(trip * 7, REPORT_SECS) * 1000;
            long reported = Math.floorDiv(now - phase, reportMs) * reportMs + phase;
            long elapsed = reported - departureMs(direction, trip);
            if (elapsed < 0 || elapsed > tripMs || reported <= since) {
                continue;
            }
            int k = 0;
            while (k < direction.stops.size() - 2 && direction.travelMs[k + 1] < elapsed) {
                k++;
            }
            Stop from = direction.stops.get(k);
            Stop to = direction.stops.get(Math.min(k + 1, direction.stops.size() - 1));
            long span = direction.travelMs[Math.min(k + 1, direction.stops.size() - 1)] - direction.travelMs[k];
            double f = span > 0 ? Math.min(1.0, (elapsed - direction.travelMs[k]) / (double) span) : 0.0;
            xml.append("<vehicle id=\"").append(vehicleId(direction, trip))
                    .append("\" routeTag=\"").append(escape(direction.route.tag))
                    .append("\" dirTag=\"").append(escape(direction.tag))
                    .append("\" lat=\"").append(String.format(Locale.US, "%.6f", from.lat + f * (to.lat - from.lat)))
                    .append("\" lon=\"").append(String.format(Locale.US, "%.6f", from.lon + f * (to.lon - from.lon)))
                    .append("\" secsSinceReport=\"").append((now - reported) / 1000)
                    .append("\" predictable=\"true\" heading=\"").append(heading(from, to)).append("\"/>\n");
        }
    }

    // ---- geometry

    private static double distanceMeters(Stop a, Stop b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Degrees clockwise from north, 0 to 359. */
    private static int heading(Stop a, Stop b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360) % 360;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
