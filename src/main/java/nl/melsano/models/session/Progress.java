package nl.melsano.models.session;

/**
 * Object containing information on the completion of a particular stage
 */
public final class Progress {

    /**
     * Label of the stage
     */
    public String label;

    /**
     * Progress ratio
     */
    public double ratio;

    /**
     * Start time
     */
    public long startTime;

    /**
     * End time
     */
    public long endTime;

    /**
     * Elapsed time
     */
    public long elapsedTime;

    /**
     * Retry count
     */
    public int retryCount;

}
