/*
 * Serializable value holder for a user name, a record GUID and a description.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class UpdateDescriptionRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
    public String recordGuid;
    public String description;
}
