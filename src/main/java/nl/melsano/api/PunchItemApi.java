/*
 * Sends one punch item's description to the server for a record and returns the single value the
 * server sends back. setPunchItem checks the bundle and builds an org.json body that names a
 * remote procedure with three input values and one character output slot. It posts that body with
 * OkHttp to a URL built from the project's remote database name. A 302 leads to one new login and
 * a repeat of the whole call; any other non-200 status, or an I/O or JSON failure, ends in the
 * returned object's error field.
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
import nl.melsano.models.request.RecordRequest;
import nl.melsano.models.value.ValueHolder;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PunchItemApi {

    private final String TAG = PunchItemApi.class.getSimpleName();
    /**
     * Read once, when the instance is created, so a later change to the stored username does not
     * reach an existing instance.
     */
    private String username = DatabaseManager.settings.getUsername();
    /**
     * Every call on this instance fills and returns this same Response2 object, including the
     * repeated call after a login.
     */
    private Response2<ValueHolder> result = new Response2<>();
    private Response response;

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;
    private JSONObject requestJson;
    private JSONObject responseJson;

    //#region Punch Items

    public final Response2<ValueHolder> setPunchItem(final Bundle params) {
        String projectRmtDbName = params.getString("paramProjectRmtDbName");
        String recordGuid = params.getString("paramRecordGuid");
        String description = params.getString("paramDescription");
        // Only the database name and the record guid are required; a null or empty one returns
        // IllegalArgumentException before any network use. The description is not checked.
        if ((projectRmtDbName == null) || projectRmtDbName.isEmpty() ||
                (recordGuid == null) || recordGuid.isEmpty()) {
            result.error = new IllegalArgumentException();
            return result;
        }

        RecordRequest request = new RecordRequest();
        request.username = username;
        request.description = description;
        request.recordGuid = recordGuid;

        //region Request Prep
        try {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/setPunchItem.p");
            JSONArray jsonParametersArray = new JSONArray();
            // The parameters are read by position: username, record guid, description, then the
            // output slot, whose value the reply returns as the first entry of its parameters
            // array.
            jsonParametersArray.put(new JSONObject().put("value", request.username));
            jsonParametersArray.put(new JSONObject().put("value", request.recordGuid));
            jsonParametersArray.put(new JSONObject().put("value", request.description));
            jsonParametersArray.put(new JSONObject().put("type", "output").put("dataType", "character"));
            requestJson.put("parameters", jsonParametersArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Ops. Looks like we have json serializing problem.");
            result.error = new NetworkApiRequestFailException();
            return result;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
        String requestUrl = "https://api.portal.example/" + projectRmtDbName + "/rest/api";

        Request httpRequest = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();

        //endregion

        Crashlytics.log("SetPunchItem");
        Crashlytics.log(httpRequest.toString());

        try {
            // execute() is synchronous, so this method must run off the Android main thread.
            response = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioException) {
            result.error = ioException;
            return result;
        }

        // On a 302 the app logs in again and repeats the whole call with the same bundle, once.
        if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) { // authenticate
            // The 302 response is closed so its connection is released before the new login and
            // the repeated request.
            response.close();
            boolean isAuthenticated;
            LoginApi loginApi = new LoginApi();
            // loginRetried is tested first, so after one retry login() is not called again and a
            // second 302 ends as NetworkAuthenticationFailException.
            isAuthenticated = !loginRetried && loginApi.login();

            if (!isAuthenticated) {
                result.error = new NetworkAuthenticationFailException();
                return result;
            } else {
                loginRetried = true;
                return setPunchItem(params);
            }
        }

        if (response.code() != HttpURLConnection.HTTP_OK) {
            result.error = new NetworkConnectionException();
            return result;
        }

        try {
            // The body can be read only once; its text is parsed as a JSON object and logged to
            // Crashlytics.
            String responseString = response.body().string();
            responseJson = new JSONObject(responseString);
            Crashlytics.log(responseJson.toString());
        } catch (JSONException | IOException e) {
            result.error = e;
            return result;
        }

        String item;
        try {
            // The output value is at index 0 of the reply's parameters array; a missing array or
            // index throws JSONException, which is returned as the error.
            item = responseJson.getJSONArray("parameters").getString(0);
        } catch (JSONException e) {
            result.error = e;
            return result;
        }

        if (item == null) {
            result.error = new NetworkApiRequestFailException();
            return result;
        }

        result.data = new ValueHolder(item);
        // The error is cleared because result is reused across calls on this instance and may
        // still hold an earlier failure.
        result.error = null;
        return result;
    }

    //#endregion

}
