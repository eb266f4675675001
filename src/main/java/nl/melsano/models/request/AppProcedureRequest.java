/*
 * Serializable holder of an app type, a date, a project number and a user name, plus three
 * non-final static procedure-name strings.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class AppProcedureRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static String ppProcedure = "PPMobile.p";
	public static String paProcedure = "PAMobile.p";
	public static String ptProcedure = "PTMobile.p";

	public String appType;
	public String date;
	public int projectNum;
	public String username;
}
