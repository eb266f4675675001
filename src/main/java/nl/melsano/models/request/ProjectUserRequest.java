/*
 * Serializable value holder pairing an integer project number with a user name.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class ProjectUserRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int projectNum;
	public String username;
}
