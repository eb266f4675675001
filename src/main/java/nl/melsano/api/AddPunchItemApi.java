/*
 * Sends a punch-item description for a record to the project's remote database and returns the
 * first output value the server reports. execute validates the bundle and builds a procedure call
 * with three input values and one character output slot. It posts that call synchronously through
 * the shared HTTP client. A 302 answer leads to one LoginApi login and a recursive execute on the
 * same instance, guarded by loginRetried. Errors land in result.error; on success result.data is a
 * ValueHolder that wraps the returned string.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.request.UpdateDescriptionRequest;
import nl.melsano.models.value.ValueHolder;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPunchItemApi
{
    private final String logTag = AddPunchItemApi.class.getSimpleName();

    private JSONObject requestJson;
    private JSONObject responseJson;

    /**
     * The username is read once, when the object is created, from settings; the retry after
     * login reuses it.
     */
    private String username = DatabaseManager.settings.getUsername();

    private Response response;

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    /**
     * Shared by the first attempt and the retry, so both fill the same Response2 object.
     */
    private Response2 result = new Response2();

    public final Response2 execute(Bundle bundle)
    {
        String projectRmtDbName = bundle.getString("paramProjectRmtDbName");
        String recordGuid = bundle.getString("paramRecordGuid");
        String description = bundle.getString("paramDescription");

        // Only the project database name and the record guid are required; description may be null
        // or empty.
        if (projectRmtDbName == null || projectRmtDbName.isEmpty()
                || recordGuid == null || recordGuid.isEmpty())
        {
            result.error = new IllegalArgumentException();
            return result;
        }

        // The request object only gathers the values; the JSON below reads its fields one by one.
        UpdateDescriptionRequest requestData = new UpdateDescriptionRequest();
        requestData.username = username;
        requestData.description = description;
        requestData.recordGuid = recordGuid;

        try
        {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/addPunchitem2.p");

            // Parameters are positional: user, record guid, description, then an output slot of
            // type character that the server fills in its answer. Reordering them changes what the
            // procedure receives.
            JSONArray parameters = new JSONArray();
            parameters.put(new JSONObject().put("value", requestData.username));
            parameters.put(new JSONObject().put("value", requestData.recordGuid));
            // With org.json, putting a null value removes the key, so a null description is sent
            // as an empty parameter object.
            parameters.put(new JSONObject().put("value", requestData.description));
            parameters.put(new JSONObject().put("type", "output").put("dataType", "character"));

            requestJson.put("parameters", parameters);
        }
        catch (JSONException e)
        {
            Log.e(logTag, "Ops. Looks like we have json serializing problem.");
            result.error = new NetworkApiRequestFailException();
            return result;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());

        // The project database name from the bundle selects the endpoint path.
        Request request = new Request.Builder()
                .url("https://mobile-backend.example/" + projectRmtDbName + "/rest/api")
                .post(requestBody)
                .build();

        Crashlytics.log("AddPunchItem");
        Crashlytics.log(request.toString());

        try
        {
            response = PrinceApplication
                    .getInstance()
                    .httpClient
                    .newCall(request)
                    .execute();
        }
        catch (IOException e)
        {
            result.error = e;
            return result;
        }

        // session expired: log in again and retry
        if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            // The 302 response is closed so its connection is released before the login and the
            // second request.
            response.close();
            if (loginRetried || !new LoginApi().login())
            {
                result.error = new NetworkAuthenticationFailException();
                return result;
            }

            // Retries once on this same instance when the server answers 302 and login succeeds.
            loginRetried = true;
            return execute(bundle);
        }

        // Any status other than 200 or 302 becomes a NetworkConnectionException without reading
        // the body.
        if (response.code() != HttpURLConnection.HTTP_OK)
        {
            result.error = new NetworkConnectionException();
            return result;
        }

        try
        {
            // A response body can be read only once, so the string is kept for both parsing and
            // logging.
            String responseString = response.body().string();
            responseJson = new JSONObject(responseString);
            Crashlytics.log(responseString);
        }
        catch (JSONException | IOException e)
        {
            result.error = e;
            return result;
        }

        String returnValue;

        try
        {
            // The first answer parameter is taken as the output value; a missing or empty array
            // ends in the JSONException branch.
            JSONArray parameters = responseJson.getJSONArray("parameters");
            returnValue = parameters.getString(0);
        }
        catch (JSONException e)
        {
            result.error = e;
            return result;
        }

        if (returnValue == null)
        {
            result.error = new NetworkApiRequestFailException();
            return result;
        }

        // The returned string is wrapped for the caller; for example, a reply whose parameters are
        // ["X"] yields ValueHolder("X").
        result.data = new ValueHolder(returnValue);
        result.error = null;

        return result;
    }
}
