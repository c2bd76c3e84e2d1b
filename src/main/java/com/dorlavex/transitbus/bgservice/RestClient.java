package com.dorlavex.transitbus.bgservice;

import com.dorlavex.core.f.shared.asynctasks.PredictionsWrapper;
import com.dorlavex.core.nextbus.data.CommandPrediction;
import com.dorlavex.core.nextbus.webservice.NBRestClient;
import com.dorlavex.transitbus.models.Prediction;
import com.google.gson.Gson;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Predictions from the NextBus feed for the older screens. The requests are NBRestClient's; each
 * answer gives one Prediction per arrival. A network failure throws IOException and an answer that
 * does not parse throws XmlPullParserException.
 */
public class RestClient extends NBRestClient {

	public static List<Prediction> getPredictions(String routeTag, String stopTag, String agencyTag)
			throws IOException, XmlPullParserException {
		try {
			return toPredictions(getCommandPrediction(agencyTag, false, routeTag, stopTag));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}

	/**
	 * routeTags and stopTags are parallel lists: the i-th route is asked at the i-th stop.
	 */
	public static List<Prediction> getMultiPredictionsMultiStop(List<String> routeTags, List<String> stopTags,
			String agencyTag) throws IOException, XmlPullParserException {
		List<String> pipedRouteStops = new ArrayList<String>();
		for (int i = 0; i < routeTags.size(); i++) {
			pipedRouteStops.add(routeTags.get(i) + "|" + stopTags.get(i));
		}
		try {
			return toPredictions(getCommandPredictionsForMultiStops(agencyTag, pipedRouteStops));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
	}

	/**
	 * The current PredictionsWrapper flattens the answer; its Predictions have this older class's
	 * fields.
	 */
	private static List<Prediction> toPredictions(CommandPrediction commandPrediction) {
		List<Prediction> predictions = new ArrayList<Prediction>();
		for (com.dorlavex.core.models.Prediction p : new PredictionsWrapper(commandPrediction.getPredictions()).predictions) {
			predictions.add(new Gson().fromJson(p.toJson(), Prediction.class));
		}
		return predictions;
	}
}
