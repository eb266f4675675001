/*
 * Fetches one employee's time registrations for a date range from a project's remote database and
 * hands them back in a Response2 without storing them. All inputs come from the bundle, apart from
 * the username, which is read from settings. A 302 leads to one login and a repeat of the call
 * with the same bundle, tracked by the instance's loginRetried flag. Any other non-200 status, a
 * transport error or a parse error is returned in error, with data left null.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.TimeRecord;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeRegistrationFetcher {
    private final String tag = getClass().getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    public final Response2<List<TimeRecord>> fetchTimeRegistrations(Bundle bundle) {
        String username = DatabaseManager.settings.getUsername();
        Response2<List<TimeRecord>> response = new Response2<>();

        // Bundle keys are "projectRmtdbname", "employeeCode", "dateFrom" and "dateTo". The values
        // are sent as given, and the date strings are not parsed or checked here.
        String projectRmtDbName = bundle.getString("projectRmtdbname");
        String employeeCode = bundle.getString("employeeCode");
        String dateFromString = bundle.getString("dateFrom");
        String dateToString = bundle.getString("dateTo");

        JSONObject requestBodyJson = new JSONObject();
        try {
            requestBodyJson.put("procedure", "mobile/getTimeRegistration2.p");
            JSONArray requestParameterArray = new JSONArray();
            // The order is username, employee code, start date, end date, then one dataset output
            // slot.
            requestParameterArray.put(new JSONObject().put("value", username));
            requestParameterArray.put(new JSONObject().put("value", employeeCode));   // Employee
            requestParameterArray.put(new JSONObject().put("value", dateFromString));               // DateFrom
            requestParameterArray.put(new JSONObject().put("value", dateToString));              // DateTo
            requestParameterArray.put(new JSONObject().put("type", "output").put("dataType", "dataset"));
            requestBodyJson.put("parameters", requestParameterArray);

        } catch (JSONException je) {
            // Unlike the other fetchers, a failure here is only logged, and the request is still
            // sent with whatever fields were set.
            Log.e(tag, "Ops. Looks like we have json serializing problem.");
        }
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, requestBodyJson.toString());

        // The "projectRmtdbname" value picks the database path of the endpoint.
        Request httpRequest = new Request.Builder()
                .url("https://portal.example/" + projectRmtDbName + "/rest/api")
                .post(body)
                .build();

        Response okHttpResponse;
        try {
            // execute() blocks the calling thread until the server answers.
            okHttpResponse = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioe) {
            response.error = ioe;
            return response;
        }

        // After a successful login on a 302, the whole call is repeated with the same bundle,
        // once.
        if (okHttpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
            okHttpResponse.close();
            LoginApi loginApi = new LoginApi();
            // The && short-circuits, so once loginRetried is set, a later 302 on this instance
            // fails without logging in.
            boolean loginResult = !loginRetried && loginApi.login();
            if (loginResult) {
                // Recursively call self
                loginRetried = true;
                return fetchTimeRegistrations(bundle);
            } else {
                response.error = new NetworkAuthenticationFailException();
                return response;
            }
        }

        // Only 200 continues; other codes, 302 aside, give a NetworkConnectionException.
        if (okHttpResponse.code() == HttpURLConnection.HTTP_OK) {

        } else {
            response.error = new NetworkConnectionException();
            return response;
        }

        JSONObject jsonBody;
        try {
            String responseBody = okHttpResponse.body().string();
            jsonBody = new JSONObject(responseBody);

        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        JSONArray jsonDataArray = null;
        boolean resetRecords;
        try {
            JSONArray jsonParameters = jsonBody.getJSONArray("parameters");
            // ttData holds the registration rows; the ttMeta flag below is read and parsed, but it
            // does not change what is returned.
            jsonDataArray = jsonParameters.getJSONObject(0).getJSONArray("ttData");

            JSONArray jsonMetaArray = jsonParameters.getJSONObject(0).getJSONArray("ttMeta");
            resetRecords = jsonMetaArray.getJSONObject(0).getBoolean("ResetRecords");

        } catch (JSONException jse) {
            response.error = jse;
            return response;
        }

        if (jsonDataArray != null) {

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            gsonBuilder.setLenient();
            Gson gson = gsonBuilder.create();

            Type dataType = new TypeToken<List<TimeRecord>>(){}.getType();
            List<TimeRecord> timeRegistrations = gson.fromJson(jsonDataArray.toString(), dataType);

            // When ttData has no rows, data stays null while error is null, so callers must treat
            // null data as an empty result.
            if (timeRegistrations != null && timeRegistrations.size() > 0) {
                Log.d(tag, timeRegistrations.size() + " items fetched.");
                response.data = timeRegistrations;
            }
        }

        response.error = null;
        return response;
    }

}
