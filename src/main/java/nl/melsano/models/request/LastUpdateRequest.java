/*
 * Serializable value holder pairing a lastUpdatedAt string with a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class LastUpdateRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String lastUpdatedAt;
    public String username;
}
