/*
 * Serializable value holder for a record GUID, a user name and a description.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class RecordRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String recordGuid;
	public String username;
	public String description;
}
