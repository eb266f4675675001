/*
 * Serializable value holder for item connections text, an item type, an integer percentage, a
 * record GUID and a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class ItemConnectionRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	public String itemConnections;
	public String itemType;
	public int percentage;
	public String recordGuid;
	public String username;
}
