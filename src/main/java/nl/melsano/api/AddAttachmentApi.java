/*
 * Uploads one image attachment for a record on the remote database named in the bundle and reports
 * the outcome in a Response2. execute reads six bundle strings and stops if any required one is
 * missing. It then turns an AddAttachmentRequest into JSON and posts it synchronously through the
 * application's shared HTTP client. A 302 answer leads to one LoginApi login and a recursive
 * execute on the same instance, so the fields result, response and loginRetried carry over into
 * the retry. Each failure sets result.error and returns early; success sets data to a new
 * ReservedModel.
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
import nl.melsano.models.request.AddAttachmentRequest;
import nl.melsano.models.value.ReservedModel;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddAttachmentApi
{
    protected final String logTag = getClass().getSimpleName();

    private JSONObject requestJson;
    private JSONObject responseJson;

    /**
     * Read from settings when the object is built, so the retry after login sends the same
     * username.
     */
    private String username = DatabaseManager
            .settings
            .getUsername();

    private Response response;

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    /**
     * One object serves every exit of execute and also the retry, so values set before the retry
     * stay unless overwritten; the success path clears error explicitly for that reason.
     */
    private Response2 result = new Response2();

    public final Response2 execute(Bundle bundle)
    {
        String rmtDbName = bundle
                .getString("paramRmtDbName");
        String attachmentType = bundle
                .getString("paramAttachmentType");
        String attachmentKey = bundle
                .getString("paramAttachmentKey");
        String description = bundle
                .getString("paramDescription");
        String imageName = bundle
                .getString("paramImageName");
        String imageBase64 = bundle
                .getString("paramImageBase64");

        // description is the only optional value and is passed on even when null or empty. For
        // example, an empty paramImageName returns an IllegalArgumentException before any network
        // call.
        if (rmtDbName == null || rmtDbName.isEmpty()
                || attachmentType == null || attachmentType.isEmpty()
                || attachmentKey == null || attachmentKey.isEmpty()
                || imageName == null || imageName.isEmpty()
                || imageBase64 == null || imageBase64.isEmpty())
        {
            result.error = new IllegalArgumentException();
            return result;
        }

        AddAttachmentRequest requestData = new AddAttachmentRequest();
        requestData.username = username;
        requestData.attachmentType = attachmentType;
        requestData.attachmentKey = attachmentKey;
        requestData.imageName = imageName;
        requestData.description = description;
        requestData.imageBase64 = imageBase64;

        try
        {
            // A serialization failure is reported to the caller as NetworkApiRequestFailException,
            // not as the JSONException itself.
            requestJson = requestData.toJson();
        }
        catch (JSONException e)
        {
            Log.e(logTag, "Ops. Looks like we have json serializing problem.");
            result.error = new NetworkApiRequestFailException();
            return result;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());

        // The remote database name becomes a path segment, so each call targets the database given
        // in the bundle.
        Request request = new Request.Builder()
                .url("https://mobile-backend.example/" + rmtDbName + "/rest/api")
                .post(requestBody)
                .build();

        // Both lines add breadcrumbs to the Crashlytics log, which is sent with later crash
        // reports.
        Crashlytics.log("AddAttachment");
        Crashlytics.log(request.toString());

        try
        {
            // execute() blocks until the server answers, so this method has to run off the Android
            // main thread, as ApiRequestLoader does through loadInBackground.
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

            // Re-runs the whole request on this instance, once.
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
            // Only the first output parameter is checked; a missing or empty parameters array
            // throws here and lands in the JSONException branch.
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

        // No server value is passed back; callers learn of success from the null error.
        result.data = new ReservedModel();
        result.error = null;

        return result;
    }

}
