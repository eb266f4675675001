package nl.melsano.models.session;

/**
 * Empty object without state
 */
public final class SyncEvent {

}
