/*
 * Supplies the workfolder filter criteria for a project. When online it fetches them from the
 * project's remote database and stores them in the local table; when offline it returns the stored
 * ones. fetchWorkfolderFilters picks the source. fetchWorkfolderFiltersRemote checks the bundle
 * and the username, posts the procedure, turns the ttData rows into FilterCriterion objects and
 * saves them before returning them. A 302 leads to one login and then back into
 * fetchWorkfolderFilters, which checks the network again.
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
import nl.melsano.models.records2.FilterCriterion;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.util.NetworkUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkfolderFilterFetcher {

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    public final Response2<List<FilterCriterion>> fetchWorkfolderFilters(Bundle bundle) {
        Response2<List<FilterCriterion>> response;

        if(NetworkUtils.isNetworkAvailable()) {
            response = fetchWorkfolderFiltersRemote(bundle);
        }else {
            response = new Response2<>();
            // Offline, every stored filter is returned, and the bundle's project name is not used.
            response.data = DatabaseManager.workfolderFilters.getAll();
            response.error = null;
        }

        return response;
    }

    private Response2<List<FilterCriterion>> fetchWorkfolderFiltersRemote(Bundle bundle) {

        // Missing inputs are reported as plain Exceptions with a message, before any request is
        // built.
        Response2<List<FilterCriterion>> response = new Response2<>();
        String projectRmtDbName = bundle.getString("projectRmtdbname");
        // Both null and "" count as missing, so no request goes out without a database path.
        if (projectRmtDbName == null || projectRmtDbName.equals("")) {
            response.error = new Exception("Project Remote DB Name not found");
            return response;
        }
        String userName = DatabaseManager.settings.getUsername();
        // The username comes from settings, not the bundle, and is checked the same way.
        if (userName == null || userName.equals("")) {
            response.error = new Exception("Username not found");

            return response;
        }

        // Build request body
        JSONObject postDataJson = new JSONObject();
        try {
            // Assigning the Procedure to an object
            postDataJson.put("procedure", "mobile/getWorkfolderFilters.p");

            // Creating parameters array for the body
            JSONArray parameterArray = new JSONArray();

            // Assigning the two input parameters to objects
            JSONObject param1 = new JSONObject();
            JSONObject param2 = new JSONObject();

            // Giving our parameters a value
            param1.put("value", userName);
            // The second input is sent as text typed "longchar", built from a fixed format.
            param2.put("value", String.format("[{\"%s\"}]", "")).put("dataType", "longchar");

            // Assigning our output
            JSONObject output = new JSONObject();
            // A single dataset output slot carries the filter rows back.
            output.put("type", "output").put("dataType", "dataset");

            // Adding all in our array
            parameterArray.put(param1).put(param2).put(output);

            // Setting our main parameters
            postDataJson.put("parameters", parameterArray);

        } catch (JSONException e) {
            e.printStackTrace();
            response.error = new Exception("Request, JSON Serialization problem");
            return response;
        }

        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, postDataJson.toString());

        Request httpRequest = new Request.Builder()
                .url("https://portal.example/" + projectRmtDbName +"/rest/api")
                .post(body)
                .build();

        Response okHttpResponse;
        try {
            // execute() blocks until the server answers, so callers must be on a background
            // thread.
            okHttpResponse = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            response.error = ioe;
            return response;
        }

        int responseCode = okHttpResponse.code();

        // After a successful login the public method runs again. If the network has gone down by
        // then, stored filters are returned instead of a second request.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            okHttpResponse.close();
            LoginApi loginApi = new LoginApi();
            // Short-circuiting means a second 302 on this instance fails without calling login().
            boolean loginResult = !loginRetried && loginApi.login();
            if (loginResult) {
                // Recursively call self
                loginRetried = true;
                return fetchWorkfolderFilters(bundle);
            } else {
                response.error = new NetworkAuthenticationFailException();
                return response;
            }
        }

        // Only 200 continues; other codes, 302 aside, give a NetworkConnectionException.
        if (responseCode == HttpURLConnection.HTTP_OK) {

        } else {
            response.error = new NetworkConnectionException();
            return response;
        }


        // Get response data from body
        ResponseBody responseBody = okHttpResponse.body();
        // A missing body is reported as an error instead of being parsed.
        if (responseBody == null) {
            response.error = new Exception("Response Body is null");
            return response;
        }

        JSONObject jsonBody;
        String body_data;
        try {
            // string() reads the whole body into memory and closes it.
            body_data = responseBody.string();

            // create JSON objects from String
            jsonBody = new JSONObject(body_data);
        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        JSONArray returningArray;
        try {
            // Only ttData is read here; there is no ttMeta or reset handling, unlike the other
            // fetchers.
            returningArray = jsonBody.getJSONArray("parameters")
                    .getJSONObject(0)
                    .getJSONArray("ttData");
        } catch (JSONException e) {
            e.printStackTrace();
            response.error = new Exception("Response, JSON Serialization problem");
            return response;
        }

        Gson gson = new Gson();

        // Converting JSON to our Class Item
        Type filtersListType = new TypeToken<List<FilterCriterion>>(){}.getType();
        // A plain Gson instance maps each ttData object onto FilterCriterion fields.
        List<FilterCriterion> filters = gson.fromJson(returningArray.toString(), filtersListType);

        // Save To DB
        DatabaseManager.workfolderFilters.insertAll(filters);

        // The same list that was passed to insertAll is returned.
        response.data = filters;
        response.error = null;
        return response;
    }

}
