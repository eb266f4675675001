/*
 * Fetches the employees of one project from that project's remote database in a single JSON POST,
 * and returns a Response2 that holds either the decoded list or an error. execute supplies only
 * the procedure name, the database name from the bundle and the Gson list type. The static,
 * package-visible fetchList does all the network work, taking the procedure and the type as
 * arguments. A 302 answer leads to one login through LoginApi and one repeat of the call. Any
 * other non-200 code, an IOException or malformed JSON becomes the error instead, and the call
 * blocks its thread until the server answers.
 */
package nl.melsano.api;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.records2.EmployeeRecord;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The employees of one project, straight from the server; the fragment searches them itself.
 */
public final class GetEmployeesApi {

    public final Response2<List<EmployeeRecord>> execute(Bundle bundle) {
        // The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
        // builds EmployeeRecord objects rather than plain maps.
        return fetchList("mobile/getEmployees.p", bundle.getString("projectRmtdbname"),
                new TypeToken<List<EmployeeRecord>>(){}.getType());
    }

    /**
     * Asks a project database for one dataset with the inputs (user, "", 0, 1) that the list
     * procedures share, and reads its ttData rows as the given list type. A 302 logs in again and
     * repeats the call once.
     */
    static <T> Response2<List<T>> fetchList(String procedure, String rmtDbName, Type listType) {
        return fetchList(procedure, rmtDbName, listType, false);
    }

    /**
     * loginRetried caps the recursion. The first 302 may log in and call again with true, and a
     * second 302 on that call falls through to the authentication error. A session that the server
     * refuses even after a fresh login therefore ends after two requests and one login.
     */
    private static <T> Response2<List<T>> fetchList(String procedure, String rmtDbName, Type listType, boolean loginRetried) {
        Response2<List<T>> response = new Response2<>();
        try {
            JSONArray requestParameters = new JSONArray()
                    .put(new JSONObject().put("value", DatabaseManager.settings.getUsername()))
                    .put(new JSONObject().put("value", ""))
                    .put(new JSONObject().put("value", 0))
                    .put(new JSONObject().put("value", 1))
                    .put(new JSONObject().put("type", "output").put("dataType", "dataset"));
            JSONObject requestBody = new JSONObject().put("procedure", procedure).put("parameters", requestParameters);
            Request httpRequest = new Request.Builder()
                    .url("https://portal.example/" + rmtDbName + "/rest/api")
                    .post(RequestBody.create(AppConstants.jsonMediaType, requestBody.toString()))
                    .build();

            try (Response httpResponse = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute()) {
                if (httpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Because of the short-circuit, login() runs only while no retry has happened
                    // yet, so a repeated 302 never logs in twice.
                    if (!loginRetried && new LoginApi().login()) {
                        return fetchList(procedure, rmtDbName, listType, true);
                    }
                    response.error = new NetworkAuthenticationFailException();
                } else if (httpResponse.code() != HttpURLConnection.HTTP_OK) {
                    response.error = new NetworkConnectionException();
                } else {
                    // The reply must have the shape {"parameters": [{"ttData": [...]}]}. A missing
                    // key or a wrong type makes org.json throw the JSONException that is caught
                    // below.
                    JSONArray rows = new JSONObject(httpResponse.body().string())
                            .getJSONArray("parameters").getJSONObject(0).getJSONArray("ttData");
                    response.data = new Gson().fromJson(rows.toString(), listType);
                }
            }
        } catch (IOException e) {
            response.error = new NetworkConnectionException();
        } catch (JSONException e) {
            // The JSONException itself becomes the error, so callers can tell a malformed reply
            // from a network failure by its type.
            response.error = e;
        }
        return response;
    }
}
