/*
 * Keeps a project's stored workfolders in step with the server and answers workfolder lists from
 * the local database. loadWorkfolders does a full fetch from the epoch when the project has no
 * stored timestamp or a hard refresh is asked for. When the network is up it then calls
 * syncWorkfolders for a fetch from the project's workfoldersUpdatedAt, and finally searches the
 * database. fetchWorkfolders posts the request, retries once after a login on a 302, may delete
 * the project's workfolders on a reset, and returns the parsed records with the new server
 * timestamp in message.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.request.LastUpdateRequest;
import nl.melsano.util.NetworkUtils;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkfolderApi {

    private static final String TAG = "q";

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    /**
     * Returns the local search result whatever happens on the network; errors from the fetches are
     * not passed on in the returned response.
     */
    public final Response2<List<WorkfolderRecord>> loadWorkfolders(Bundle paramData) {
        String projectRecordGuid = paramData.getString("paramProjectRecordGuid");
        String paramFilterIds = paramData.getString("paramFilter");
        String searchQueryString = paramData.getString("paramQueryString");
        boolean hardRefresh = paramData.getBoolean("isHardRefresh", false);

        Log.d(TAG, "paramProjectRecordGuid: " + projectRecordGuid);
        Log.d(TAG, "paramFilter: " + paramFilterIds);
        Log.d(TAG, "searchQueryString: " + searchQueryString);

        // The project is used without a null check, so the guid must name a stored project.
        ProjectRecord project = DatabaseManager.projects.getByGuid(projectRecordGuid);
        String lastUpdatedAt = project.workfoldersUpdatedAt;

        if (hardRefresh) {
            // Forcing the epoch value makes the check below take the full-fetch path even when a
            // timestamp is stored.
            lastUpdatedAt = "1970-01-01T00:00:00.000";
        }

        if ((lastUpdatedAt == null) || lastUpdatedAt.isEmpty() || lastUpdatedAt.equals("1970-01-01T00:00:00.000")) {
            paramData.putString("paramLastUpdatedAt", "1970-01-01T00:00:00.000");
            // The caller's bundle is passed on as it is, so it must already hold paramRmtDbName;
            // without it fetchWorkfolders returns an error and nothing is stored.
            Response2<List<WorkfolderRecord>> fullResponse = fetchWorkfolders(paramData);
            List<WorkfolderRecord> fetchedWorkfolders = fullResponse.data;

            if (fetchedWorkfolders != null) {
                for (WorkfolderRecord record : fetchedWorkfolders) {
                    // Fetched records carry no project link, so both project keys are set before
                    // saving.
                    record.projectRmtDbName = project.rmtDbName;
                    record.projectRecordGuid = project.recordGuid;
                }

                // The timestamp moves only when insertAll reports at least one row; an empty or
                // failed full fetch leaves the stored timestamp as it was.
                if (DatabaseManager.workfolders.insertAll(fetchedWorkfolders) > 0) {
                    DatabaseManager.projects.updateWorkfoldersUpdatedAt(project.recordGuid, fullResponse.message);
                }
            }
        }

        List<String> rmtFilterIds = new ArrayList<>();

        try {
            if (!TextUtils.isEmpty(paramFilterIds)) {
                // Splits on commas and the spaces around them, so "a, b ,c" gives [a, b, c];
                // Arrays.asList returns a fixed-size list.
                rmtFilterIds = Arrays.asList(paramFilterIds.split("\\s*,\\s*"));
            }
        } catch (Exception ignored) {

        }

        // Offline, the method answers from whatever is already stored.
        if (NetworkUtils.isNetworkAvailable()) {
            Log.d(TAG, "update database from api");
            // Runs after any full fetch above, so it starts from the timestamp that fetch just
            // saved; its returned count is not used here.
            syncWorkfolders(projectRecordGuid);
        }

        List<WorkfolderRecord> queryResultList = DatabaseManager.workfolders.search(projectRecordGuid, searchQueryString, rmtFilterIds);
        Response2<List<WorkfolderRecord>> response = new Response2<>();
        response.data = queryResultList;
        return response;
    }

    /**
     * Returns how many records insertAll stored, and 0 when the fetch failed or returned nothing.
     */
    public final int syncWorkfolders(String projectRecordGuid) {
        ProjectRecord project = DatabaseManager.projects.getByGuid(projectRecordGuid);
        String lastUpdatedAt = project.workfoldersUpdatedAt;

        Bundle paramData = new Bundle();
        paramData.putString("paramRmtDbName", project.rmtDbName);
        paramData.putString("paramProjectRecordGuid", project.recordGuid);

        // A missing or empty timestamp falls back to the epoch, which asks for all workfolders.
        if ((lastUpdatedAt != null) && (!lastUpdatedAt.isEmpty())) {
            paramData.putString("paramLastUpdatedAt", lastUpdatedAt);
        } else {
            paramData.putString("paramLastUpdatedAt", "1970-01-01T00:00:00.000");
        }

        Response2<List<WorkfolderRecord>> response = fetchWorkfolders(paramData);


        List<WorkfolderRecord> fetchedWorkfolders = response.data;

        // remove the workfolders whose items are always fetched online
        if (fetchedWorkfolders != null) {
            // Records flagged alwaysGetItemsOnline are removed before saving, so they are never
            // stored by this sync.
            Iterator<WorkfolderRecord> listIterator = fetchedWorkfolders.listIterator();
            while (listIterator.hasNext()) {
                WorkfolderRecord record = listIterator.next();

                if (record.alwaysGetItemsOnline) {
                    listIterator.remove();
                }
            }
        }

        // A failed or empty fetch leaves data null and ends here without touching the stored
        // timestamp.
        if (fetchedWorkfolders == null) {
            return 0;
        }

        for (WorkfolderRecord record : fetchedWorkfolders) {
            record.projectRmtDbName = project.rmtDbName;
            record.projectRecordGuid = project.recordGuid;
        }

        int nNumberOfWorkfoldersUpdated = 0;

        if (fetchedWorkfolders.size() > 0) {
            nNumberOfWorkfoldersUpdated = DatabaseManager.workfolders.insertAll(fetchedWorkfolders);
        }

        // If every fetched record was removed above, nothing is inserted and the timestamp stays,
        // so the next sync asks again from the same point.
        if ((nNumberOfWorkfoldersUpdated > 0) && (response.message != null)) {
            DatabaseManager.projects.updateWorkfoldersUpdatedAt(project.recordGuid, response.message);
        }
        return nNumberOfWorkfoldersUpdated;
    }

    //region Fetch API

    private Response2<List<WorkfolderRecord>> fetchWorkfolders(Bundle paramData) {
        // Posts to mobile/getWorkfolders8.p. Needs "paramRmtDbName"; without it the response
        // carries an IllegalArgumentException. "paramProjectRecordGuid" names the project whose
        // workfolders a reset deletes. data and message are set only when at least one
        // record came back.
        String username = DatabaseManager.settings.getUsername();

        Response2<List<WorkfolderRecord>> response = new Response2<>();

        String rmtDbName = paramData.getString("paramRmtDbName");
        String projectRecordGuid = paramData.getString("paramProjectRecordGuid");
        String lastUpdatedAt = paramData.getString("paramLastUpdatedAt");

        if ((rmtDbName == null) || rmtDbName.isEmpty()) {
            response.error = new IllegalArgumentException();
            return response;
        }

        LastUpdateRequest lastUpdateRequest = new LastUpdateRequest();
        lastUpdateRequest.username = username;
        lastUpdateRequest.lastUpdatedAt = lastUpdatedAt;

        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/getWorkfolders8.p");
            JSONArray jsonParametersArray = new JSONArray();
            // Request metadata sent as one text value: DateTimeMd holds the since-timestamp with
            // one space on each side, and ttDataCount and ResetRecords are sent as 0 and false.
            String ttMeta = "[{\"iso-idt\":\"\", \"searchFilter\":\"\", \"DateTimeMd\":\" " + lastUpdateRequest.lastUpdatedAt + " \", \"ttDataCount\":0, \"ResetRecords\":false}]" ;
            jsonParametersArray.put(new JSONObject().put("value", lastUpdateRequest.username));
            jsonParametersArray.put(new JSONObject().put("value", ttMeta)
                    .put("dataType", "longchar"));
            // An output slot typed dataset; the reply carries it back as parameters[0], holding
            // ttData and ttMeta arrays.
            jsonParametersArray.put(new JSONObject().put("type", "output").put("dataType", "dataset"));
            requestJson.put("parameters", jsonParametersArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Ops. Looks like we have json serializing problem.");
            response.error = new NetworkApiRequestFailException();
            return response;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
        String requestUrl = "https://api.portal.example/" + rmtDbName + "/rest/api";

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();


        Crashlytics.log("GetWorkfolders");
        Crashlytics.log(request.toString());

        okhttp3.Response okHttpResponse;
        try {
            // Execute the request and get the response
            okHttpResponse = PrinceApplication.getInstance().httpClient.newCall(request).execute();
        } catch (IOException ioException) {
            response.error = ioException;
            return response;
        }

        // A 302 means a login is needed. After a successful authenticate the same bundle is sent
        // again, once.
        if (okHttpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) { // authenticate
            okHttpResponse.close();
            boolean isAuthenticated;
            LoginApi loginApi = new LoginApi();
            // loginRetried is tested first, so after one retry login() is not called again and a
            // further 302 returns NetworkAuthenticationFailException.
            isAuthenticated = !loginRetried && loginApi.login();

            if (!isAuthenticated) {
                response.error = new NetworkAuthenticationFailException();
                return response;
            } else {
                loginRetried = true;
                return fetchWorkfolders(paramData);
            }
        }

        if (okHttpResponse.code() != HttpURLConnection.HTTP_OK) {
            response.error = new NetworkConnectionException();
            return response;
        }

        JSONObject responseJson;
        try {
            String responseString = okHttpResponse.body().string();
            responseJson = new JSONObject(responseString);
            Crashlytics.log(responseJson.toString());
        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        JSONArray values;
        String updateTimestamp;
        boolean resetRecords;

        try {
            // ttData holds the records, ttMeta index 1 holds the new DateTimeMd and ttMeta index 0
            // holds ResetRecords. All these reads finish before any deletion below, so a malformed
            // reply returns its JSONException and leaves the stored workfolders untouched.
            values = responseJson.getJSONArray("parameters").getJSONObject(0).getJSONArray("ttData");
            JSONArray ttMeta = responseJson.getJSONArray("parameters").getJSONObject(0).getJSONArray("ttMeta");
            updateTimestamp = ttMeta.getJSONObject(1).getString("DateTimeMd");
            resetRecords = ttMeta.getJSONObject(0).getBoolean("ResetRecords");
        } catch (JSONException jsonException) {
            response.error = jsonException;
            return response;
        }

        // Deletion runs before the caller saves, so the fetched records replace the project's
        // stored workfolders. If ttData is empty, the project is left with none.
        if (resetRecords) {
            DatabaseManager.workfolders.deleteByProject(projectRecordGuid);
        }

        // Gson with lenient parsing maps each ttData object onto the fields of WorkfolderRecord.
        com.google.gson.GsonBuilder builder_ = new com.google.gson.GsonBuilder();
        builder_.serializeNulls();
        builder_.setLenient();
        Type type = new com.google.gson.reflect.TypeToken<List<WorkfolderRecord>>() {
        }.getType();
        List<WorkfolderRecord> fetchedWorkfolders = builder_.create().fromJson(values.toString(), type);

        if ((fetchedWorkfolders != null) && (fetchedWorkfolders.size() > 0)) {
            Log.d(TAG, fetchedWorkfolders.size() + " items fetched.");
            response.data = fetchedWorkfolders;
            response.message = updateTimestamp;
        }

        // The error is cleared even when no records came back, so an empty reply shows as null
        // data with a null error.
        response.error = null;
        return response;
    }

    //#endregion

}
