package nl.melsano.models.session;

/**
 * Object holding a flag that is enabled by default
 */
public final class WorkfolderAttachmentsRefreshEvent {

    /**
     * Flag property
     */
    private boolean enabled = true;

}
