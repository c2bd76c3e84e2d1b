package com.dorlavex.core.f.shared.asynctasks;

/**
 * Carries a predictions outcome: wrapper results or an exception plus a retry flag. isErrorFree
 * starts false, only setErrorFree can make it true, and both setE overloads clear it again.
 */
public class PredictionsResult {
    private Exception e;
    private boolean shouldRetry;
    private PredictionsWrapper predictionResults;
    private boolean isErrorFree=false;


    public Exception getE() {
        // Never returns null: when nothing was stored a generic Exception with message "Error"
        // comes back, so callers can log it directly.
        return e==null?new Exception("Error"):e;
    }

    public void setE(Exception e) {
        this.e = e;
        this.isErrorFree=false;
    }
    /**
     * Only this overload changes shouldRetry; the one-argument setE keeps whatever value was set
     * before.
     */
    public void setE(boolean shouldRetry, Exception e) {
        this.e = e;
        this.shouldRetry = shouldRetry;
        this.isErrorFree=false;
    }

    public boolean shouldRetry() {
        return shouldRetry;
    }

    public boolean isErrorFree() {
        return isErrorFree;
    }

    public void setErrorFree(boolean isErrorFree) {
        this.isErrorFree = isErrorFree;
    }

    public PredictionsWrapper getPredictionsWrapper() {
        return predictionResults;
    }

    public void setPredictionsWrapperResults(PredictionsWrapper predictionResults) {
        this.predictionResults = predictionResults;
    }
}
