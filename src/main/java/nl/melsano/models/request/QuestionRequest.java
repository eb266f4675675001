/*
 * Serializable value holder for a user name, a project number kept as text, and question text.
 */
package nl.melsano.models.request;

import java.io.Serializable;

public final class QuestionRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
    public String projectNumber;
    public String questionText;
}
