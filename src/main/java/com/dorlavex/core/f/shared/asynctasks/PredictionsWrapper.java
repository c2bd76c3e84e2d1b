/*
 * Flattens a list of prediction responses into one list of Prediction objects, each copying its
 * own timing fields plus its response's route, stop and agency details and its direction's title.
 * For each response it also records the no-predictions direction title and every message text.
 */
package com.dorlavex.core.f.shared.asynctasks;

import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.nextbus.data.PredictionsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PredictionsWrapper {
	/**
	 * Holds the predictions from all responses in sorted order, so the element type must be
	 * Comparable for the sort below.
	 */
	public List<Prediction> predictions = new ArrayList<Prediction>();
	private List<String> predictionMessages = new ArrayList<String>();
	private List<String> dirTitleBecauseNoPredictions = new ArrayList<String>();

	public PredictionsWrapper(final List<PredictionsResponse> predictionsResponses) {
		for (final PredictionsResponse pr : predictionsResponses) {
			for (final PredictionsResponse.PredictionDirection pd : pr.getDirections()) {
				final List<PredictionsResponse.Prediction> nbPredictions = pd.getPredictions();
				for (final PredictionsResponse.Prediction nbP : nbPredictions) {
					final Prediction p = new Prediction();

					p.affectedByLayover = nbP.getAffectedByLayover();
					p.block = nbP.getBlock();
					p.branch = nbP.getBranch();
					p.dirTag = nbP.getDirTag();
					p.epochTime = nbP.getEpochTime();
					p.isDeparture = nbP.getIsDeparture();
					p.minutes = nbP.getMinutes();
					p.seconds = nbP.getSeconds();
					p.tripTag = nbP.getTripTag();
					p.vehicle = nbP.getVehicle();

					p.agencyTitle = pr.getAgencyTitle();
					p.routeTitle = pr.getRouteTitle();
					p.routeTag = pr.getRouteTag();
					p.stopTitle = pr.getStopTitle();
					p.stopTag = pr.getStopTag();
					p.directionTitle = pd.getTitle();

					predictions.add(p);
				}
			}

			// Runs over the whole accumulated list after each response, so at the end the
			// predictions from all responses share one sorted order instead of staying grouped by
			// response.
			Collections.sort(predictions);

			// Adds one entry per response, whatever value the getter returns.
			dirTitleBecauseNoPredictions.add(pr.getDirTitleBecauseNoPredictions());

			final List<PredictionsResponse.PredictionMessage> messages = pr.getMessages();
			for (final PredictionsResponse.PredictionMessage message : messages) {
				predictionMessages.add(message.getText());
			}
		}
	}
}
