package nl.melsano.models.session;

/**
 * Message on the outcome of queueing a question, with its status
 */
public final class QuestionQueueStatusMessage {

    /**
     * Message property
     */
    public String message;

    /**
     * Status property, "success" or "fail"
     */
    public String status;

}
