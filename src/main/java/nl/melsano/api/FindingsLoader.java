package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.records2.PunchRecord;
import nl.melsano.models.request.IsoUserRequest;
import nl.melsano.util.NetworkUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Loads workfolder findings from the api and keeps them in the local database.
 */
public final class FindingsLoader {

    protected final String tag = getClass().getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    /**
     * Refreshes the local store from the api and then always answers from the database. A fetch
     * that fails or returns nothing is not reported: its error is dropped, and the caller gets
     * only what the database query finds.
     */
    public final Response2 loadFindings(Bundle args){

        /* search query string */
        String searchQueryString = args.getString("searchQueryString");

        // The api is called only when online and with no search text. A search reads local records
        // only.
        if(NetworkUtils.isNetworkAvailable() && TextUtils.isEmpty(searchQueryString)){

            Log.d(tag, "update database from api");

            /* fetch findings from the api */
            Response2<List<PunchRecord>> response = new FindingsLoader().fetchFindings(args);

            // Runs only after a fetch that succeeded, with or without data. After a failed fetch
            // the read below sees the findings stored before.
            if (response.error == null) {
                DatabaseManager.workfolderFindings.clearAll();
            }

            /* check for fetched findings */
            List<PunchRecord> array = response.data;
            if(array != null && array.size() > 0){

                String parentRecordGuid = args.getString("parentRecordGuid");
                String projectRecordGuid = args.getString("projectRecordGuid");
                String projectRmtDbName = args.getString("projectRmtDbName");

                /* insert update item to database */
                int count = 0;
                // Every fetched record gets the parent and project keys from args before insert.
                // Count only includes inserts that returned true.
                for (PunchRecord item : array ) {

                    item.parentRecordGuid =  parentRecordGuid;
                    item.projectRecordGuid =  projectRecordGuid;
                    item.projectRmtDbName =  projectRmtDbName;

                    if(DatabaseManager.workfolderFindings.insert(item)) {
                        ++count;
                    }
                }

                Log.d(tag, count + " finding/s inserted to db");
            }
        }

        /* read findings from database */
        Response2<List<PunchRecord>> response = new Response2<>();
        // A missing "searchQueryString" key passes null here.
        response.data = DatabaseManager.workfolderFindings.search(searchQueryString);
        // The table may still hold another workfolder's findings, stored by an earlier fetch.
        String parentRecordGuid = args.getString("parentRecordGuid");
        for (Iterator<PunchRecord> findings = response.data.iterator(); findings.hasNext(); ) {
            if (!TextUtils.equals(findings.next().parentRecordGuid, parentRecordGuid)) findings.remove();
        }

        /* return result as list */
        return response;
    }

    /**
     * Posts one request and maps each failure to response.error. A 302 followed by a successful
     * login repeats the whole call once. On success data holds a non-empty list; otherwise data
     * stays null.
     */
    private Response2 fetchFindings(Bundle args) {

        /* get app settings */
        String username = DatabaseManager.settings.getUsername();
        Response2<List<PunchRecord>> response = new Response2<>();

        /* get args */
        String projectRmtDbName = args.getString("projectRmtDbName");
        // Bundle.getInt gives 0 when the key is absent, so the request then carries isoIdt 0.
        Integer parentIsoIdt = args.getInt("parentIsoIdt");

        /* prepare request model class */
        IsoUserRequest request_model = new IsoUserRequest();
        request_model.username = username;
        request_model.isoIdt = parentIsoIdt;

        /* create json body */
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("procedure", "mobile/getPunchitems5.p");

            /* create array to hold parameters */
            JSONArray parameters = new JSONArray();

            String stDateTimeMd = "";
            String stSearchFilter = "";

            // Parameter 2 (longchar input)
            String inputJson = "[{\"iso-idt\":\" " + request_model.isoIdt + "\"," +
                                 "\"searchFilter\":\"" + stSearchFilter + "\", " +
                                 "\"DateTimeMd\":\"" + stDateTimeMd + "\", " +
                                 "\"ttDataCount\":0, " +
                                 "\"ResetRecords\":false" +
                                 "}]";
            // The server reads the parameters by position: username, then the longchar input, then
            // the output dataset.
            parameters.put(new JSONObject()
                    .put("value", request_model.username));
            parameters.put(new JSONObject()
                    .put("value", inputJson)
                    .put("dataType", "longchar"));

            // Parameter 3 (output)
            parameters.put(new JSONObject()
                    .put("type", "output")
                    .put("dataType", "dataset"));

            jsonObject.put("parameters", parameters);

        } catch (JSONException e) {
            Log.e(tag, "Ops. Looks like we have json serializing problem.");
            response.error = new NetworkApiRequestFailException();
            return response;
        }

        /* create request body by using json with content typ */
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonObject.toString());
        // Concatenation turns a null projectRmtDbName into the text "null" in the path.
        okhttp3.Request http_request = new okhttp3.Request.Builder()
                .url("https://server.example/" + projectRmtDbName + "/rest/api")
                .post(body)
                .build();

        Crashlytics.log("GetWorkfolderFindings");
        Crashlytics.log(http_request.toString());

        Response http_response;

        /* client execute http call to the server */
        try {

            http_response = PrinceApplication.getInstance().httpClient.newCall(http_request).execute();

        } catch (IOException e) {
            response.error = e;
            return response;
        }

        // http code 302 represents as session redirection

        if (http_response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
            http_response.close();

            /* make a sync auth call to try to recover authentication */
            LoginApi loginApi = new LoginApi();
            // Only a true result retries, and only once. Any other result ends the call with an
            // authentication error.
            if (loginRetried || loginApi.login() != true) {
                response.error = new NetworkAuthenticationFailException();
                return response;
            }

            /* if authentication not fails retry the request */
            loginRetried = true;
            return this.fetchFindings(args);
        }

        /* if response http code not 200 serious network error has occured */

        if (http_response.code() != HttpURLConnection.HTTP_OK) {
            // Any code other than 200 (302 is handled above) is treated as a connection failure.
            response.error = new NetworkConnectionException();
            return response;
        }

        JSONObject responseInner;
        try {

            /* parse json to java models */
            String jsonContent = http_response.body().string();
            responseInner = new JSONObject(jsonContent);

            Crashlytics.log(responseInner.toString());

        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        /* parse json to java models */
        JSONArray jsonInnerArray;
        boolean resetRecords;

        try {

            // http response parsing

            JSONArray parameters = responseInner.getJSONArray("parameters");

            // The body must hold parameters[0] with both ttData and ttMeta[0].ResetRecords. If any
            // of them is missing, the whole response is returned as an error.
            jsonInnerArray = parameters.getJSONObject(0).getJSONArray("ttData");

            /* Meta Data parse */
            JSONArray ttMetaDataPropertyList = parameters.getJSONObject(0).getJSONArray("ttMeta");
            resetRecords = ttMetaDataPropertyList.getJSONObject(0).getBoolean("ResetRecords");

        } catch (JSONException e) {
            response.error = e;
            return response;
        }

        /* nothing to parse */

        if (jsonInnerArray == null) return response;

        // Parse json raw data to PunchRecord

        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.setLenient();
        com.google.gson.Gson gson = gsonBuilder.create();

        Type listType = new com.google.gson.reflect.TypeToken<List<PunchRecord>>() {
        }.getType();

        List<PunchRecord> items = gson.fromJson(jsonInnerArray.toString(), listType);

        // An empty list leaves data null, so callers cannot tell it from a failed fetch.
        if (items != null && items.size() > 0) {

            Log.d(tag, items.size() + " finding items fetched.");

            response.data = items;
        }

        response.error = null;
        return response;
    }
}
