/*
 * Builds query URLs for the NextBus public XML feed, fetches each one through the inherited
 * getContentFromUrl, and parses the stream with Simple XML into the matching Command* type. Every
 * method takes the same three steps: it concatenates parameters onto BASEURL, opens the stream,
 * and reads it with a new Persister. No state is kept between calls. Network and parse failures
 * propagate as the declared Exception.
 */
package com.dorlavex.core.nextbus.webservice;

import com.dorlavex.core.nextbus.data.CommandMessages;
import com.dorlavex.core.nextbus.data.CommandPrediction;
import com.dorlavex.core.nextbus.data.CommandRouteConfig;
import com.dorlavex.core.nextbus.data.CommandRouteList;
import com.dorlavex.core.nextbus.data.CommandSchedule;
import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.utils.L;

import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NBRestClient extends RestClient {

	private static final String BASEURL = "http://webservices.nextbus.com/service/publicXMLFeed";

	public static CommandRouteList getRouteList(final String agency) throws Exception {
		// Parameters are appended as given, without URL encoding, so callers must pass tags that
		// are already valid in a query string.
		final String url = BASEURL + "?command=routeList&a=" + agency;
		final InputStream routeListStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		// The false argument turns off strict mode, so XML elements or attributes with no mapped
		// field in the target class are skipped instead of raising an error.
		return serializer.read(CommandRouteList.class, routeListStream, false);
	}

	public static CommandRouteConfig getRouteConfig(final String agency, final String route) throws Exception {
		final String url = BASEURL + "?command=routeConfig&a=" + agency + "&r=" + route;
		final InputStream routeConfigStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandRouteConfig.class, routeConfigStream, false);

	}

	/**
	 * The three predictions overloads differ only in parameter order and types, so the signature
	 * decides the query. (agency, boolean, routeTag, stopTag) identifies the stop by route and
	 * stop tag; the other two use stopId.
	 */
	protected static CommandPrediction getCommandPrediction(final String agency, final boolean useShortTitles, final String routeTag,
			final String stopTag) throws Exception {
		String url = BASEURL + "?command=predictions&a=" + agency + "&r=" + routeTag + "&s=" + stopTag;
		if (useShortTitles) {
			url = url + "&useShortTitles=true";
		}
		final InputStream commandPredictionStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandPrediction.class, commandPredictionStream, false);
	}

	@Deprecated
	protected static CommandPrediction getCommandPrediction(final String agency, final String routeTag, final String stopId, final boolean useShortTitles)
			throws Exception {
		String url = BASEURL + "?command=predictions&a=" + agency + "&r=" + routeTag + "&stopId=" + stopId;
		if (useShortTitles) {
			url = url + "&useShortTitles=true";
		}
		final InputStream commandPredictionStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandPrediction.class, commandPredictionStream, false);
	}

	protected static CommandPrediction getCommandPrediction(final String agency, final String stopId, final boolean useShortTitles) throws Exception {
		// No route parameter is sent, so the response is not narrowed to one route.
		String url = BASEURL + "?command=predictions&a=" + agency + "&stopId=" + stopId;
		if (useShortTitles) {
			url = url + "&useShortTitles=true";
		}
		final InputStream commandPredictionStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandPrediction.class, commandPredictionStream, false);
	}

	protected static CommandPrediction getCommandPredictionsForMultiStops(final String agency, final List<String> pipedRouteStops) throws Exception {
		final StringBuffer sb = new StringBuffer();
		// Each entry is expected in route|stop form and becomes its own stops parameter. For
		// example, ["06|5164", "7|5164"] gives &stops=06|5164&stops=7|5164, and an empty list
		// sends no stops at all.
		for (final String pipedRouteStop : pipedRouteStops) {
			sb.append("&stops=").append(pipedRouteStop);
		}
		final String url = BASEURL + "?command=predictionsForMultiStops&a=" + agency + sb.toString();

		final InputStream commandPredictionStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandPrediction.class, commandPredictionStream, false);
	}

	public static CommandSchedule getCommandSchedule(final String agency, final String routeTag) throws Exception {
		final String url = BASEURL + "?command=schedule&a=" + agency + "&r=" + routeTag;
		final InputStream commandScheduleStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandSchedule.class, commandScheduleStream, false);
	}

	public static CommandMessages getCommandMessages(final String agency, final String[] routeTags) throws Exception {
		final StringBuffer sb = new StringBuffer();
		// Route tags become repeated r parameters, e.g. {"5","6"} yields &r=5&r=6; an empty array
		// sends only the agency.
		for (final String routeTag : routeTags) {
			sb.append("&r=").append(routeTag);
		}
		final String url = BASEURL + "?command=messages&a=" + agency + sb.toString();
		final InputStream commandMessagesStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandMessages.class, commandMessagesStream, false);
	}

	public static CommandVehicleLocations getCommandVehicleLocations(final String agency, final String routes, String lastTime) throws Exception {

		// fall back to a fixed timestamp when the given one is not a number
		try {
			// The parsed value is discarded; the call only tests that lastTime is numeric.
			// Long.parseLong also throws NumberFormatException for null, so "abc" and null both
			// end up sending t=10000.
			Long.parseLong(lastTime);
		} catch (final NumberFormatException e) {
			L.printStackTrace(e);
			lastTime = "10000";
		}

		final String url = BASEURL + "?command=vehicleLocations&a=" + agency + "&r=" + routes + "&t=" + lastTime;
		final InputStream commandVehicleLocationsStream = getContentFromUrl(url);
		final Serializer serializer = new Persister();
		return serializer.read(CommandVehicleLocations.class, commandVehicleLocationsStream, false);

	}

}
