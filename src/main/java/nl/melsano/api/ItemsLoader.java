/*
 * Keeps workfolder items in the local database in step with the remote API and reads them back for
 * display. loadItems fetches only when nothing is stored for the workfolder yet or a hard refresh
 * is asked for. It then queries the store with the search text and type filter and groups items
 * under their subassembly. syncProject fetches with the project's stored stamp and returns counts
 * per workfolder. Both go through fetchItems, which posts the getItems7 procedure, retries once
 * after a 302 login and tracks 5xx replies in settings. It returns records sorted by sortSeq with
 * the server's DateTimeMd as message, the stamp callers store for the next fetch.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.BuildDate;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.request.IsoUpdateRequest;
import nl.melsano.models.session.QuestionQueueStatusMessage;
import nl.melsano.jobs.PercentageUpdateJob;
import nl.melsano.ui.activity.MainActivity;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemsLoader {

    private final String tag = getClass().getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    /**
     * Reads paramQueryString, paramFilter, paramIsoIdt, paramProjectRecordGuid and isHardRefresh
     * from args. A fetch also needs paramRmtDbName from the caller, since fetchItems reads it and
     * returns an IllegalArgumentException without it. Fetch errors are not passed on: the returned
     * response carries only the items read from the store.
     */
    public final Response2 loadItems(Bundle args){

        /* search query string */
        String paramQueryString = args.getString("paramQueryString");
        String paramFilter = args.getString("paramFilter");

        /* get valid request parameters otherwise return error */
        int paramIsoIdt = args.getInt("paramIsoIdt");
        String paramProjectRecordGuid = args.getString("paramProjectRecordGuid");
        boolean isHardRefresh = args.getBoolean("isHardRefresh", false);

        Response2 response = new Response2<>();

        // Bundle.getInt gives 0 for an absent key, so a missing workfolder id is rejected here
        // too.
        if (paramIsoIdt == 0 ||
            paramProjectRecordGuid == null ||
            paramProjectRecordGuid.isEmpty()) {

            response.error = new IllegalArgumentException();
            return response;
        }

        /* get last updated */
        String lastUpdatedAt = DatabaseManager.workfolders.getItemsUpdatedAt(paramProjectRecordGuid, paramIsoIdt);
        // A hard refresh forces the epoch stamp, which turns the step below into a full load.
        if (isHardRefresh == true) lastUpdatedAt = "1970-01-01T00:00:00.000";

        /* nothing stored yet: fetch all items from the api */
        if (lastUpdatedAt == null ||
                lastUpdatedAt.isEmpty() ||
                lastUpdatedAt.equals("1970-01-01T00:00:00.000")) {

            // Only a missing, empty or epoch stamp reaches this point; a stored stamp skips the
            // API and reads the local store as it is.
            lastUpdatedAt = "1970-01-01T00:00:00.000";
            // Written into args because fetchItems reads the stamp from there.
            args.putString("paramLastUpdatedAt", lastUpdatedAt);

            response = this.fetchItems(args);

            List<ItemRecord> items = (List<ItemRecord>) response.data;
            ProjectRecord project = DatabaseManager.projects.getByGuid(paramProjectRecordGuid);
            if (items != null) {
                for (ItemRecord item : items) {
                    item.projectRecordGuid = paramProjectRecordGuid;
                    // Each fetched item gets the project guid, the project's remote database name
                    // and a default percentage status before insertion.
                    item.projectRmtDbName = project.rmtDbName;

                    // default value
                    item.switchPercentageStatus = "default";
                }
                // response.message holds the server's DateTimeMd. The workfolder stamp moves to it
                // only when at least one row was inserted, so a fetch that stored nothing leaves
                // the stamp unchanged and the next load fetches again.
                int count = DatabaseManager.workfolderItems.insertItems(items, response.message);
                if (count > 0) {
                    DatabaseManager.workfolders.updateItemsUpdatedAt(paramProjectRecordGuid, paramIsoIdt, response.message);
                }
            }
        }

        /* filter by given search query string */
        List<String> filter = new ArrayList<>();
        try {
            // Splits on commas with optional surrounding spaces, so "A , B,C" gives [A, B, C] and
            // "" gives [""], which the store reads as every type. With a null paramFilter the split
            // throws and the filter stays an empty list.
            filter = Arrays.asList(paramFilter.split("\\s*,\\s*"));
        } catch (Exception e) {}

        // The store query takes the workfolder id, the search text and the type list built above.
        List<ItemRecord> items = DatabaseManager.workfolderItems.findItems(paramProjectRecordGuid, paramIsoIdt, paramQueryString, filter);

        /* last applied filter: subassemblies followed by their items */
        List<ItemRecord> groupedItems = new ArrayList<>();
        // Grouping runs only for an empty, non-null paramFilter. Each S item is followed by the
        // non-S items with the same recordGuidSubassembly, in list order. For example, [S1(A),
        // I1(A), S2(B), I2(A), I3(B)] becomes [S1, I1, I2, S2, I3]. Items whose subassembly has no
        // S item are left out.
        if (paramFilter != null && paramFilter.isEmpty()) {
                for(ItemRecord item : items) {
                    if (item.itemType.equals("S")) {
                        groupedItems.add(item);
                        for(ItemRecord i : items) {
                            if (i.recordGuidSubassembly.equals(item.recordGuidSubassembly) &&
                                !i.itemType.equals("S")) groupedItems.add(i);
                        }
                    }
                }
        }

        // With no S item the grouped list stays empty, and the store's order is kept.
        if (groupedItems.size() > 0) items = groupedItems;

        Response2<List<ItemRecord>> itemsResponse = new Response2<>();
        itemsResponse.data = items;

        return itemsResponse;
    }

    /**
     * Fetches with the project's itemsUpdatedAt stamp, or the epoch when none is stored, and
     * inserts the result. No paramIsoIdt is put, so fetchItems sends 0 as the workfolder id. The
     * returned bundle is args: it holds paramRmtDbName and paramLastUpdatedAt, plus count when
     * rows were inserted and updatedWorkfolders when items came back. A caller reading count gets
     * 0 by default otherwise.
     */
    public final Bundle syncProject(String projectRecordGuid){

        Bundle results = new Bundle();
        results.putInt("count", 0);

        // standard process of fetch items

        ProjectRecord projectRecord = DatabaseManager.projects.getByGuid(projectRecordGuid);
        String lastUpdatedAt = projectRecord.itemsUpdatedAt;

        Bundle args = new Bundle();
        args.putString("paramRmtDbName", projectRecord.rmtDbName);

        if (lastUpdatedAt != null && !lastUpdatedAt.isEmpty()) {

            args.putString("paramLastUpdatedAt", lastUpdatedAt);

        } else {

            lastUpdatedAt = "1970-01-01T00:00:00.000";
            args.putString("paramLastUpdatedAt", lastUpdatedAt);
        }

        /* make sync call to fetch items */
        Response2 response = this.fetchItems(args);

        List<ItemRecord> items = (List<ItemRecord>) response.data;

        // A failed fetch and an empty result both leave data null, so the bundle goes back without
        // count or updatedWorkfolders.
        if (items == null) return args;

        // update workfolder syncronize counts: data structure

        HashMap<String, Integer> updated = new HashMap<>();

        for (ItemRecord item : items) {

            item.projectRecordGuid = projectRecord.recordGuid;
            item.projectRmtDbName = projectRecord.rmtDbName;

            int count = 0;
            try {
                // The first item of a workfolder finds no entry, and unboxing the null throws. The
                // catch keeps count at 0, so the entry starts at 1. Items in W1, W1 and W2 give
                // {W1: 2, W2: 1}. These are counts of fetched items, not of inserted rows.
                count = updated.get(item.workfolderRecordGuid);
            } catch (Exception ex) {}

            if (count > 0) {
                updated.put(item.workfolderRecordGuid, count +1);
            } else {
                updated.put(item.workfolderRecordGuid, 1);
            }
        }

        // database update is required

        int count = 0;
        if (items.size() > 0) {
            count = DatabaseManager.workfolderItems.insertItems(items, response.message);
        }

        if (count > 0){
            // The project stamp moves to the server's DateTimeMd only after an insert, as in
            // loadItems.
            DatabaseManager.projects.updateItemsUpdatedAt(projectRecord.recordGuid, response.message);
            args.putInt("count", count);
        }

        // updatedWorkfolders data structure bundled if exist

        if (updated.size() > 0) {
            args.putSerializable("updatedWorkfolders", updated);
        }

        // result

        return args;
    }

    /*
     * <h1>Fetch items data from external datasource</h1>
     *
     */
    private Response2 fetchItems(Bundle args){

        // Sets error and leaves data null on each failure, except a 5xx status, which returns
        // neither data nor error. On 200 with a non-empty list, data holds the items sorted by
        // sortSeq and message the new stamp. With an empty list, data and message both stay null.
        Response2 response = new Response2();

        /* get args */
        String projectRmtDbName = args.getString("paramRmtDbName");
        int isoIdt = args.getInt("paramIsoIdt");
        String lastUpdatedAt = args.getString("paramLastUpdatedAt");

        /* request parameters required for api call otherwise return error */
        if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {

            response.error = new IllegalArgumentException();
            return response;
        }

        /* prepare api call request object */
        IsoUpdateRequest requestModel = new IsoUpdateRequest();
        requestModel.username = DatabaseManager.settings.getUsername();
        // An absent paramIsoIdt key gives 0 here.
        requestModel.isoIdt = isoIdt;
        requestModel.lastUpdatedAt = lastUpdatedAt;

        /* create json body */
        JSONObject requestObject;
        try {

            requestObject = new JSONObject();
            // Parameters in the order the procedure expects: username, last update stamp, an empty
            // string, workfolder id, then the output dataset slot.
            requestObject.put("procedure", "mobile/getItems7.p");

            /* create array to hold parameters */
            JSONArray parameters = new JSONArray();

            // Parameter 1
            parameters.put(new JSONObject()
                    .put("value", requestModel.username));

            // Parameter 2
            parameters.put(new JSONObject()
                    .put("value", requestModel.lastUpdatedAt));

            // Parameter 3
            parameters.put(new JSONObject()
                    .put("value", ""));

            // Parameter 4
            parameters.put(new JSONObject()
                    .put("value", requestModel.isoIdt));

            // Parameter 5
            parameters.put(new JSONObject()
                    .put("type", "output")
                    .put("dataType", "dataset"));

            requestObject.put("parameters", parameters);

        } catch (JSONException e) {
            Log.e(tag, "Ops. Looks like we have json serializing problem.");
            response.error = new NetworkApiRequestFailException();
            return response;
        }

        /* create request body by using json with content typ */
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, requestObject.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("https://server.example/"  + projectRmtDbName + "/rest/api")
                .post(body)
                .build();

        Crashlytics.log("GetWorkfolderItems");
        Crashlytics.log(request.toString());

        Response httpResponse;

        /* client execute http call to the server */
        try {

            httpResponse = PrinceApplication.getInstance().httpClient.newCall(request).execute();

        } catch (IOException e) {
            response.error = e;
            return response;
        }

        // http code 302 represents as session redirection

        if (httpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
            httpResponse.close();

            /* make a sync auth call to try to recover authentication */
            LoginApi loginApi = new LoginApi();
            // loginRetried is never reset, so one ItemsLoader instance retries a 302 at most once
            // over its whole life. A later 302 on the same instance fails at once with an
            // authentication error.
            if (loginRetried || loginApi.login() != true) {
                response.error = new NetworkAuthenticationFailException();
                return response;
            }

            /* if authentication not fails retry the request */
            loginRetried = true;
            // The retry rebuilds the request from the same args, so the stamp and workfolder id
            // are unchanged.
            return this.fetchItems(args);
        }

        // basic service error handler

        if (httpResponse.code() >= HttpURLConnection.HTTP_INTERNAL_ERROR &&
            httpResponse.code() < 600) {

            // report collected server errors, otherwise collect this one

            String paramsAPIRequestString = requestObject.toString();

            // Settings keep a count of 5xx replies and their joined codes, messages and request
            // bodies. When the stored count equals 3, the collected errors are queued as a
            // question report; any other count records this reply instead. The reply that triggers
            // the report is counted, but its own code and message are not added to it.
            if (DatabaseManager.settings.getServerErrorCount() == 3) {

                DatabaseManager.settings.registerServerError();

                // The report uses the ProjectRecord model from the models.records package, filled
                // with question text, user and the project selected in MainActivity.
                nl.melsano.models.records.ProjectRecord questionRecord = new nl.melsano.models.records.ProjectRecord();
                String questionText =  "Server errors 5XX received on getItems request"+ "\n" +
                        "Error codes; (" + DatabaseManager.settings.getServerErrorCodes() + ")" + "\n" +
                        "Error descriptions; (" + DatabaseManager.settings.getServerErrorMessages() + ")" + "\n" +
                        "(DateTime: " + Calendar.getInstance().getTime().toString() + ")" + "\n" +
                        "(Version: "+ "1.3.6.7" + ", " + "Build Time : " + BuildDate.buildDate.toString()+ ")" +"\n" +
                        "API REQUESTS: " + DatabaseManager.settings.getServerErrorRequests();

                questionRecord.questionText = questionText;
                questionRecord.user = DatabaseManager.settings.getUsername();
                questionRecord.projectNumber = MainActivity.selectedProjectId;
                questionRecord.projectURL = MainActivity.selectedTool;

                // queue the report
                long questionQueueRecordID = -1;
                // The insert runs in a transaction. On an exception the transaction ends without
                // being marked successful, questionQueueRecordID stays -1 and the event reports
                // failure.
                DatabaseManager.queueAskQuestion.database.beginTransaction();
                try {
                    questionQueueRecordID = DatabaseManager.queueAskQuestion.insert(questionRecord);
                    DatabaseManager.queueAskQuestion.database.setTransactionSuccessful();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    DatabaseManager.queueAskQuestion.database.endTransaction();
                }

                Log.d(tag, "queueRecordID: " + String.valueOf(questionQueueRecordID));

                // event with the queue result
                QuestionQueueStatusMessage event = new QuestionQueueStatusMessage();
                if (questionQueueRecordID > 0) {

                    event.message = "Request added to queue, uploading will start asap";
                    event.status = "success";

                    // fire uploader job
                    Log.d(tag, "JobManager triggered with: " + String.valueOf(questionQueueRecordID));
                    // Only a positive queue id starts the background PercentageUpdateJob, which
                    // receives that id.
                    PrinceApplication.getInstance().getJobManager()
                            .addJobInBackground(new PercentageUpdateJob(questionQueueRecordID));

                } else {

                    event.message = "Something is wrong with DB, please report problem";
                    event.status = "fail";
                }

                // Posted sticky so a subscriber that registers later still receives the queue
                // result.
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(event);

            } else {
                DatabaseManager.settings.registerServerError();

                // Codes are joined with a semicolon, messages with a newline and request bodies
                // with a blank line.
                String codes = DatabaseManager.settings.getServerErrorCodes() + ";" + httpResponse.code();
                String messages = DatabaseManager.settings.getServerErrorMessages() + "\n" + httpResponse.message();
                DatabaseManager.settings.putString("server_error_messages_string", messages);
                DatabaseManager.settings.putString("server_error_codes_string", codes);

                String requests = DatabaseManager.settings.getServerErrorRequests() + "\n\n" + paramsAPIRequestString;
                DatabaseManager.settings.putString("server_error_requests_string", requests);
            }

            // No error is set, so callers see a null error and null data, just as after an empty
            // fetch.
            return response;
        }

        if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
            // reset server error tracking
            DatabaseManager.settings.putString("server_error_code", "0");
            DatabaseManager.settings.putString("server_error_codes_string", "");
            DatabaseManager.settings.putString("server_error_messages_string", "");
            DatabaseManager.settings.putString("server_error_requests_string", "");
        }

        /* if response http code not 200 serious network error has occured */

        if (httpResponse.code() != HttpURLConnection.HTTP_OK) {
            // Any other status, such as 401 or 404, becomes a NetworkConnectionException.
            response.error = new NetworkConnectionException();
            return response;
        }

        JSONObject responseInner;
        try {

            /* parse json to java models */
            String jsonContent = httpResponse.body().string();
            responseInner = new JSONObject(jsonContent);

            Crashlytics.log(responseInner.toString());

        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        /* parse json to java models */
        JSONArray jsonInnerArray;
        String dateTimeMd;
        boolean resetRecords;

        try {

            // http response parsing

            JSONArray parameters = responseInner.getJSONArray("parameters");

            // The first parameter holds the dataset: ttItem rows and a ttMeta row with DateTimeMd
            // and ResetRecords. A missing key fails the whole call with the JSONException as
            // error.
            jsonInnerArray = parameters.getJSONObject(0).getJSONArray("ttItem");

            JSONArray jsonMetaArray;
            jsonMetaArray = parameters.getJSONObject(0).getJSONArray("ttMeta");
            dateTimeMd = jsonMetaArray.getJSONObject(0).getString("DateTimeMd");
            resetRecords = jsonMetaArray.getJSONObject(0).getBoolean("ResetRecords");

        } catch (JSONException e) {
            response.error = e;
            return response;
        }

        // ResetRecords true clears the stored items before the new rows are parsed, so the reset
        // happens even when the reply brings no items.
        if (resetRecords) DatabaseManager.workfolderItems.clearItems();

        // Parse json raw data to ItemRecord

        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.setLenient();
        com.google.gson.Gson gson = gsonBuilder.create();

        Type listType = new com.google.gson.reflect.TypeToken<List<ItemRecord>>() {
        }.getType();
        // Lenient Gson maps each ttItem object onto ItemRecord fields; the list is then sorted by
        // sortSeq.
        List<ItemRecord> items = gson.fromJson(jsonInnerArray.toString(), listType);

        // sorting

        Collections.sort(items, new ItemComparator());

        if (items != null && items.size() > 0) {

            Log.d(tag, items.size() + " items fetched.");

            response.data = items;
            response.message = "1970-01-01T00:00:00.000";
            // org.json returns the text null for a JSON null DateTimeMd, which keeps the epoch
            // stamp, so the next call fetches from the epoch again.
            if (dateTimeMd != null && !dateTimeMd.equals( "null" ) ) {
                response.message = dateTimeMd;
            }
        }

        response.error = null;
        return response;
    }

    /*
     * Orders ItemRecord List by sortSeq
     */
    public final class ItemComparator implements Comparator {
        @Override
        public final int compare(Object a, Object b){

            ItemRecord p1 = (ItemRecord) a;
            ItemRecord p2 = (ItemRecord) b;

            // Integer comparison of sortSeq gives ascending order; Collections.sort is stable, so
            // equal values keep the server's order.
            return Integer.valueOf(p1.sortSeq).compareTo(p2.sortSeq);
        }
    }


}
