/*
 * Serializable value holder pairing an isoIdt number with a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class IsoUserRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int isoIdt;
    public String username;
}
