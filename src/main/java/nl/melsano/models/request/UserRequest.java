/*
 * Serializable value holder carrying only a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class UserRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
}
