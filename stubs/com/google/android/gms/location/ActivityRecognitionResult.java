// Stand-in for Google Play services' ActivityRecognitionResult: what the device reports when it
// detects an activity. With no Play services here, the sender of the intent plays the device's part
// and puts these extras on it:
//   EXTRA_TYPE       = "detected_activity_type"        int, e.g. DetectedActivity.IN_VEHICLE (0)
//   EXTRA_CONFIDENCE = "detected_activity_confidence"  int, 0 to 100
package com.google.android.gms.location;

import android.content.Intent;

public final class ActivityRecognitionResult {

    public static final String EXTRA_TYPE = "detected_activity_type";
    public static final String EXTRA_CONFIDENCE = "detected_activity_confidence";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    /** The result the intent carries, or null when it has none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
