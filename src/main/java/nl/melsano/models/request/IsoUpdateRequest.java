/*
 * Serializable value holder for an isoIdt number, a lastUpdatedAt string and a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class IsoUpdateRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int isoIdt;
    public String lastUpdatedAt;
    public String username;
}
