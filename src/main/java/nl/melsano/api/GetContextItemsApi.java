/*
 * Refreshes a local table of context items from a configurable server procedure and answers
 * searches from that table. When the network is available and the search text is empty, execute
 * fetches, clears the table after a fetch without error and inserts the new rows; it always
 * returns a search of the table. fetchContextItems maps older procedure names to newer ones and
 * sends the context code in a longchar filter. It builds one SearchIndex per ttData row, whose
 * data field joins the columns named in fl2_column_headers.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.workfolder.db.ContextItemDao;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.records2.SearchIndex;
import nl.melsano.util.NetworkUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetContextItemsApi
{
    protected final String logTag = getClass().getSimpleName();

    public final Response2 execute(Bundle bundle)
    {
        Response2 result;
        String searchQuery = bundle.getString("searchQueryString");

        if (NetworkUtils.isNetworkAvailable() && TextUtils.isEmpty(searchQuery))
        {
            Log.d(logTag, "update database from api");

            // A new instance does the fetch; the class keeps no request state, so this acts like
            // calling fetchContextItems on this object.
            result = new GetContextItemsApi().fetchContextItems(bundle);

            // The table is cleared only after a fetch that succeeded, so an empty fetch leaves it
            // empty and a failed one keeps what was stored.
            if (result.error == null)
            {
                DatabaseManager.contextItems.clear();
            }

            // data is null when the fetch failed or read no rows, which skips the insert loop.
            List<SearchIndex> contextItemList = (List<SearchIndex>) result.data;

            if (contextItemList != null && contextItemList.size() > 0)
            {
                // i counts only the rows the DAO reports as inserted, for the log line below.
                ContextItemDao db = DatabaseManager.contextItems;
                int i = 0;
                for (SearchIndex item : contextItemList)
                {
                    boolean inserted = db.insert(item);

                    if (inserted)
                    {
                        i++;
                    }
                }

                Log.d(logTag, i + " context item/s inserted to db");
            }
        }

        // The local table is searched in every case, so fetch errors are not passed to the caller.
        result = new Response2();

        result.data = DatabaseManager
                .contextItems
                .searchItems(searchQuery);

        return result;
    }

    private Response2 fetchContextItems(Bundle parameters)
    {
        Response2 result;

        String username = DatabaseManager
                .settings
                .getUsername();

        String contextCode = parameters
                .getString("code");

        String fl2ColumnHeaders = parameters
                .getString("fl2_column_headers");

        // fl2_column_headers is required: a missing key throws NullPointerException at split. For
        // example, "Code;Name" gives the column list [Code, Name].
        List<String> listOfFl2ColumnHeaders = Arrays.asList(fl2ColumnHeaders.split(";"));

        List<SearchIndex> contextItems = new ArrayList<>();

        // Only the lowercase key is read here; the value picks the endpoint and is also stored on
        // every item.
        String projectRmtDbName = parameters.getString("projectRmtdbname");

        result = new Response2();

        JSONObject requestJson = new JSONObject();

        String apiProcedure;

        apiProcedure = parameters
                .getString("api_procedure");

        try
        {
            // map older procedure names to their current versions
            switch (apiProcedure)
            {
                case "mobile/getUsers2.p":
                    apiProcedure = "mobile/getUsers2.p";
                    break;

                case "mobile/getTags.p":
                    apiProcedure = "mobile/getTags2.p";
                    break;

                case "mobile/getSavedReports2.p":
                    apiProcedure = "mobile/getSavedReports3.p";
                    break;

                case "mobile/getPunchitems2.p":
                    apiProcedure = "mobile/getPunchitems4.p";
                    break;

                case "mobile/getProjectParts2.p":
                    apiProcedure = "mobile/getProjectParts3.p";
                    break;

                case "mobile/getDocuments2.p":
                    apiProcedure = "mobile/getDocuments3.p";
                    break;

                case "mobile/getCertificates.p":
                    apiProcedure = "mobile/getCertificates2.p";
                    break;

                case "mobile/getWorkfolders6.p":
                    apiProcedure = "mobile/getWorkfolders7.p";
                    break;

                default:
                    break;
            }

            JSONArray inputRows = new JSONArray();
            JSONObject inputRow = new JSONObject();

            inputRow.put("ContextCode", contextCode);
            inputRow.put("searchFilter", "");
            inputRow.put("DateTimeMd", "");
            inputRow.put("ttDataCount", 0);
            inputRow.put("resetRecords", false);

            inputRows.put(inputRow);

            String plainJson = inputRows.toString();

            String plainJsonWithDataType = plainJson + ",\"dataType\":\"longchar\"";

            requestJson.put("procedure", apiProcedure);

            JSONArray parameterArray = new JSONArray();
            parameterArray.put(new JSONObject().put("value", username));
            parameterArray.put(new JSONObject().put("value", plainJsonWithDataType));
            // The output slot asks for a dataset whose first element holds the ttData array read
            // below.
            parameterArray.put(new JSONObject().put("type", "output").put("dataType", "dataset"));

            requestJson.put("parameters", parameterArray);
        }
        catch (JSONException e)
        {
            Log.e(logTag, "Ops. Looks like we have json serializing problem.");
        }

        String requestPostContent = requestJson.toString();

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestPostContent);

        Request request = new Request.Builder()
                .url("https://mobile-backend.example/" + projectRmtDbName + "/rest/api")
                .post(requestBody)
                .build();

        Response response;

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

        // A 302 is reported as an authentication failure without a login retry.
        if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            result.error = new NetworkAuthenticationFailException();
            return result;
        }

        if (response.code() != HttpURLConnection.HTTP_OK)
        {
            result.error = new NetworkConnectionException();
            return result;
        }

        JSONObject json = null;
        try
        {
            String jsonResult = response.body().string();
            json = new JSONObject(jsonResult);
        }
        catch (JSONException | IOException e)
        {
            result.error = e;
            return result;
        }

        //Parsing json objects
        JSONArray jsonarray = null;
        try
        {
            // Only parameters[0].ttData is required; a missing level throws and returns the
            // JSONException as the error.
            jsonarray = json.getJSONArray("parameters")
                    .getJSONObject(0)
                    .getJSONArray("ttData");
        }
        catch (JSONException e)
        {
            result.error = e;
            return result;
        }

        try
        {
            // A JSONException in any row ends the whole loop, keeping the rows already added and
            // dropping the rest.
            for (int i = 0; i < jsonarray.length(); i++)
            {
                JSONObject obj = (JSONObject) jsonarray.get(i);

                SearchIndex item = new SearchIndex();
                // RecordGuid is required on every row; ExtraSearch is optional and leaves search
                // unset when absent.
                item.recordGuid = obj.getString("RecordGuid");
                item.projectRmtDbName = projectRmtDbName;

                if (obj.has("ExtraSearch"))
                {
                    item.search = obj.getString("ExtraSearch");
                }

                // join the configured columns with ';'
                String data = "";
                // Values follow the configured order, with ';' only between them. For example,
                // headers Code;Name and a row {"Code":"A1","Name":"Pump"} give "A1;Pump". A
                // missing column throws and ends the loop.
                for (int z = 0; z < listOfFl2ColumnHeaders.size(); z++)
                {
                    data = data + obj.getString(listOfFl2ColumnHeaders.get(z));
                    if (z + 1 != listOfFl2ColumnHeaders.size()) {
                        data = data + ";";
                    }
                }

                item.data = data;

                contextItems.add(item);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Row errors above are only printed. error ends null even when no items were read.
        result.error = null;

        // data stays null when no row was read; execute then inserts nothing, though it has
        // already cleared the table.
        if (contextItems.size() > 0)
        {
            Log.d(logTag, contextItems.size() + " items fetched.");
            result.data = contextItems;
        }

        return result;
    }
}
