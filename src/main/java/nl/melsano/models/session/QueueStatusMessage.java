package nl.melsano.models.session;

/**
 * Message on the outcome of queueing a request, with its status
 */
public final class QueueStatusMessage {

    /**
     * Message property
     */
    public String message;

    /**
     * Status property, "success" or "fail"
     */
    public String status;

}
