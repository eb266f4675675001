package nl.melsano.models.session;

/**
 * Object comprising username and password
 */
public final class Credentials {

    /**
     * Username property
     */
    public String username;

    /**
     * Password property
     */
    public String password;

}
