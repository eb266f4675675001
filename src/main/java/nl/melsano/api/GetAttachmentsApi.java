/*
 * Keeps a local attachment table in step with the server and answers searches from that table.
 * execute fetches from the server only when the network is available and the search text is empty.
 * After a fetch without error it clears the table and inserts the fetched records, each tagged
 * with parent and project identifiers from the bundle. It always returns a fresh Response2 holding
 * the table search, so fetch errors reach the caller only as unchanged local data.
 * fetchAttachments builds a getAttachments3.p call with a longchar filter and reads the ttData
 * dataset with Gson.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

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
import nl.melsano.models.records2.AttachmentRecord;
import nl.melsano.util.NetworkUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetAttachmentsApi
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
            // calling fetchAttachments on this object.
            result = new GetAttachmentsApi().fetchAttachments(bundle);

            // The table is cleared only after a fetch that succeeded, so an empty fetch leaves it
            // empty and a failed one keeps what was stored.
            if (result.error == null)
            {
                DatabaseManager.attachments.clear();
            }

            // data is null when the fetch failed or returned no rows, which skips the insert loop.
            List<AttachmentRecord> attachmentList = (List<AttachmentRecord>) result.data;

            if (attachmentList != null && attachmentList.size() > 0)
            {
                // These keys use the lowercase spellings projectRecordguid and projectRmtdbname
                // and have to match what the caller put in the bundle.
                String projectRecordGuid = bundle
                        .getString("projectRecordguid");

                String projectRmtdbname = bundle
                        .getString("projectRmtdbname");

                String parentRecordGuid = bundle.getString("parentRecordGuid");

                // i counts only the rows the DAO reports as inserted, for the log line below.
                int i = 0;
                for (AttachmentRecord item : attachmentList)
                {
                    item.parentRecordGuid = parentRecordGuid;
                    item.projectRecordGuid = projectRecordGuid;
                    item.projectRmtDbName = projectRmtdbname;

                    boolean inserted =
                            DatabaseManager.attachments.insert(item);

                    if (inserted)
                    {
                        i++;
                    }
                }

                Log.d(logTag, i + " project/s inserted to db");
            }
        }

        // The local table is searched in every case, including offline and with a non-empty query.
        result = new Response2();
        result.data = DatabaseManager
                .attachments
                .search(searchQuery);

        return result;
    }

    private Response2 fetchAttachments(Bundle parameters)
    {
        Response2 result;

        String username = DatabaseManager
                .settings
                .getUsername();

        // code is sent as attachmentLink in the filter row.
        String code = parameters.getString("code");

        String parentRecordGuid = parameters
                .getString("parentRecordGuid");

        String projectRmtDbName = parameters
                .getString("projectRmtdbname");

        // Two spellings of the database key are accepted; projectRmtdbname wins when both are set.
        if (projectRmtDbName == null)
        {
            projectRmtDbName = parameters
                    .getString("projectRmtDbName");
        }

        result = new Response2();

        String requestPostContent = "";
        JSONObject requestJson = new JSONObject();

        String apiProcedure;

        try
        {
            apiProcedure = "mobile/getAttachments3.p";

            requestJson.put("procedure", apiProcedure);

            JSONArray parameterArray = new JSONArray();
            parameterArray.put(new JSONObject().put("value", username));

            // parentRecordGuid and code are inserted unescaped. For example, "abc" with code "iso"
            // gives [{"attachmentKey":"abc","attachmentLink":"iso"}].
            String plainJson = String.format("[{\"attachmentKey\":\"%s\",\"attachmentLink\":\"%s\"}]",
                    parentRecordGuid, code);

            parameterArray.put(new JSONObject().put("value", plainJson).put("dataType", "longchar"));
            // The output slot asks for a dataset whose first element holds the ttData and ttMeta
            // arrays read below.
            parameterArray.put(new JSONObject().put("type", "output").put("dataType", "dataset"));

            requestJson.put("parameters", parameterArray);
        }
        catch (JSONException e)
        {
            Log.e(logTag, "Ops. Looks like we have json serializing problem.");
        }

        requestPostContent = requestJson.toString();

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

        // Unlike the add APIs, a 302 here is reported as an authentication failure without a login
        // retry.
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

        JSONObject responseJson;

        try
        {
            String responseString = response.body().string();
            responseJson = new JSONObject(responseString);
        }
        catch (JSONException | IOException e)
        {
            result.error = e;
            return result;
        }

        JSONArray responseParameters;
        JSONArray data;
        boolean isResetRecords;

        try
        {
            // parameters[0].ttData, parameters[0].ttMeta[0] and its boolean ResetRecords all have
            // to be present, or the fetch fails with the JSONException.
            responseParameters = responseJson.getJSONArray("parameters");
            data = responseParameters.getJSONObject(0).getJSONArray("ttData");
            JSONArray meta = responseParameters.getJSONObject(0)
                    .getJSONArray("ttMeta");
            isResetRecords = meta.getJSONObject(0).getBoolean("ResetRecords");
        }
        catch (JSONException e)
        {
            result.error = e;
            return result;
        }

        if (data == null)
        {
            return result;
        }

        // Gson maps each ttData object to an AttachmentRecord by field name; setLenient relaxes
        // the JSON syntax it accepts.
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.serializeNulls();
        builder.setLenient();

        com.google.gson.Gson gson = builder.create();

        Type listType = new com.google.gson.reflect.TypeToken<List<AttachmentRecord>>()
        {
        }.getType();

        List<AttachmentRecord> attachmentList = gson.fromJson(data.toString(), listType);

        // An empty list leaves data null, which execute treats the same as no rows, after it has
        // already cleared the table.
        if (attachmentList != null && attachmentList.size() > 0)
        {
            Log.d(logTag, attachmentList.size() + " items fetched.");
            result.data = attachmentList;
        }

        result.error = null;
        return result;
    }
}
