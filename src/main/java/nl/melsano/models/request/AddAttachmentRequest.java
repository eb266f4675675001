/*
 * Holds the fields of one attachment upload and turns them into the JSON call body for a remote
 * procedure with positional parameters.
 */
package nl.melsano.models.request;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddAttachmentRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
    public String attachmentType;
    public String attachmentKey;
    public String description;
    public String imageBase64;
    public String imageName;

    public JSONObject toJson() throws JSONException
    {
        final JSONObject root = new JSONObject();
        root.put("procedure", "mobile/addAttachment2.p");

        final JSONArray parameters = new JSONArray();
        // The order must match the procedure: user, type, key, name, description, data. Name comes
        // before description here, unlike the field order. With org.json, a null field gives an
        // entry with no "value" key.
        parameters.put(new JSONObject().put("value", username));
        parameters.put(new JSONObject().put("value", attachmentType));
        parameters.put(new JSONObject().put("value", attachmentKey));
        parameters.put(new JSONObject().put("value", imageName));
        parameters.put(new JSONObject().put("value", description));
        // The base64 image is typed longchar. The last entry is an output slot of type character
        // for the procedure's result.
        parameters.put(new JSONObject().put("value", imageBase64).put("dataType", "longchar"));
        parameters.put(new JSONObject().put("type", "output").put("dataType", "character"));

        root.put("parameters", parameters);

        return root;
    }
}
