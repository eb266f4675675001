package nl.melsano.models.session;

/**
 * String-based key-value match
 */
public final class Mapping {

    /**
     * Key property
     */
    public String key;

    /**
     * Value property
     */
    public String value;

}
