package nl.melsano.models.session;

/**
 * Object holding a count
 */
public final class Counter {

    /**
     * Count property
     */
    public int count;

}
