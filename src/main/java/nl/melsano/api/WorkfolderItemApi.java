/*
 * Changes the completion percentages of work items, both locally and on the server.
 * updateSubassemblyPercentage writes a new percentage to one stored item and carries it across its
 * subassembly: a subassembly item pushes the value to every item in it, and a plain item makes its
 * parent take the rounded average of its items. postQueueItem sends one queued percentage change
 * to the server and marks the queue entry SUCCESS when records come back. It copies the returned
 * values onto stored items that have no unfinished queue entry. Both report changed items through
 * EventBus lookup events.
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
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.session.ListItemLookup;
import nl.melsano.models.session.SingleItemLookup;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.request.ItemConnectionRequest;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkfolderItemApi {

    private final String TAG = getClass().getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;

    public static String updateSubassemblyPercentage(Bundle params) {
        String recordGuid = params.getString("paramRecordGuid");
        // getInt gives 0 when the key is missing.
        int percentage = params.getInt("paramNewPercentage");
        String percentageStatus = params.getString("paramPercentageStatus");
        boolean updateListItem = params.getBoolean("paramThrowEvent", false);

        ItemRecord workfolderItem = DatabaseManager.workfolderItems.findItemByGuid(recordGuid);
        String subassemblyRecordGuid = "";

        if (workfolderItem == null) { // workfolder item null?
            return subassemblyRecordGuid;
        }

        if (workfolderItem.itemType == null) { // itemType invalid?
            return subassemblyRecordGuid;
        }

        // The item's own row is written first, so the subassembly query below already sees its new
        // percentage if it lists this item.
        DatabaseManager.workfolderItems.updatePercentage(workfolderItem.recordGuid, percentage, percentageStatus);

        // update ListItem
        if (updateListItem) {
            postItemUpdatedEvent(workfolderItem.recordGuid);
        }

        if (workfolderItem.itemType.equals("S")) { // workfolderItem is SUBASSEMBLY

            // Every item that shares this recordGuidSubassembly gets the same percentage and
            // status.
            List<ItemRecord> workfolderItems = DatabaseManager.workfolderItems.findItemsBySubassembly(workfolderItem.recordGuidSubassembly);

            if (workfolderItems.size() > 0) {
                for (ItemRecord localWorkfolderItem : workfolderItems) {
                    DatabaseManager.workfolderItems.updatePercentage(localWorkfolderItem.recordGuid, percentage, percentageStatus);

                    // update ListItem
                    if (updateListItem) {
                        postItemUpdatedEvent(localWorkfolderItem.recordGuid);
                    }
                }
            }
        } else if (workfolderItem.itemType.equals("I")) { // workfolderItem is ITEM

            int nTotal = 0;

            ItemRecord parentWorkfolderItem = DatabaseManager.workfolderItems.findSubassemblyItem(workfolderItem.recordGuidSubassembly);
            List<ItemRecord> subWorkfolderItems = DatabaseManager.workfolderItems.findItemsBySubassembly(workfolderItem.recordGuidSubassembly);

            if (parentWorkfolderItem != null) { // exists

                // the parent gets the average percentage of its items
                if (subWorkfolderItems.size() > 0) {
                    for (ItemRecord subWorkfolderItem : subWorkfolderItems) {
                        nTotal += subWorkfolderItem.percentage;
                    }
                    // Float division, then rounding half up. Items at 100, 50 and 0 give 150 / 3 =
                    // 50; items at 100, 0 and 0 give 33.33, so 33; items at 1 and 0 give 0.5, so
                    // 1. With no items listed, the parent keeps the percentage passed in.
                    percentage = Math.round((float) nTotal / subWorkfolderItems.size());
                }
            }

            if (parentWorkfolderItem != null) {
                // The parent's own switchPercentageStatus replaces the status passed in.
                percentageStatus = parentWorkfolderItem.switchPercentageStatus;
                DatabaseManager.workfolderItems.updatePercentage(parentWorkfolderItem.recordGuid, percentage, percentageStatus);

                // update ListItem
                if (updateListItem) {
                    postItemUpdatedEvent(parentWorkfolderItem.recordGuid);
                }
            }
        }

        return workfolderItem.recordGuidSubassembly;
    }

    //#region Post Item Connections

    public final List<ItemRecord> postQueueItem(Long id) {
        // Returns the records the server sent back, or an empty list when the queue entry is
        // missing, the call throws, the login fails or the reply has no usable parameters array.
        Log.d(TAG, "postQueueItem: " + id);
        WorkItem workItem = DatabaseManager.queueWorkfolderItemsPercentage.findById(id);
        // Starts empty, so that after a failed call or an unreadable body getJSONArray throws and
        // values stays null.
        JSONObject responseJson = new JSONObject();
        List<ItemRecord> workfolderItems = new ArrayList<>();

        if (workItem == null) {
            return workfolderItems;
        }

        ItemConnectionRequest request = new ItemConnectionRequest();

        request.username = DatabaseManager.settings.getUsername();
        request.recordGuid = workItem.recordGuid;
        request.percentage = workItem.newPercentage;
        request.itemType = workItem.itemType;
        request.itemConnections = workItem.connections;

        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/setItemPercentage7.p");
            JSONArray jsonParametersArray = new JSONArray();
            jsonParametersArray.put(new JSONObject().put("value", request.username));
            jsonParametersArray.put(new JSONObject().put("value", request.recordGuid));
            // The percentage is sent as a string, and a null itemType or null connections are sent
            // as an empty string.
            jsonParametersArray.put(new JSONObject().put("value", Integer.toString(request.percentage)));
            jsonParametersArray.put(new JSONObject().put("value", (request.itemType == null ? "" : String.valueOf(request.itemType))));
            jsonParametersArray.put(new JSONObject().put("value", (request.itemConnections == null ? "" : String.valueOf(request.itemConnections))));
            jsonParametersArray.put(new JSONObject().put("type", "output").put("dataType", "table"));
            requestJson.put("parameters", jsonParametersArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Ops. Looks like we have json serializing problem.");
            return workfolderItems;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
        String requestUrl = "https://api.portal.example/" + workItem.projectRmtDbName + "/rest/api";

        okhttp3.Request httpRequest = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();

        Crashlytics.log("SetWorkfolderItemPercentage");
        Crashlytics.log(httpRequest.toString());

        okhttp3.Response response = null;
        try {
            // An IOException leaves response null; the steps below then end by returning the empty
            // list.
            response = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioException) {
        }

        // On a 302, a successful login repeats the whole call for the same queue id, once.
        if ((response != null) && (response.code() == HttpURLConnection.HTTP_MOVED_TEMP)) { // authenticate
            response.close();
            boolean isAuthenticated;
            LoginApi loginApi = new LoginApi();
            isAuthenticated = !loginRetried && loginApi.login();

            if (!isAuthenticated) {
                return workfolderItems;
            } else {
                loginRetried = true;
                return postQueueItem(id);
            }
        }

        // The body is parsed for any status other than 302; only the shape of the JSON decides
        // what follows.
        if (response != null) {
            try {
                String responseString = response.body().string();
                responseJson = new JSONObject(responseString);
                Crashlytics.log(responseJson.toString());
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        JSONArray values = null;

        try {
            // parameters[0] is itself the array of returned item records.
            values = responseJson.getJSONArray("parameters").getJSONArray(0);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        if (values == null) {
            return workfolderItems;
        }

        com.google.gson.GsonBuilder builder_ = new com.google.gson.GsonBuilder();
        builder_.serializeNulls();
        builder_.setLenient();
        Type type = new com.google.gson.reflect.TypeToken<List<ItemRecord>>() {
        }.getType();
        List<ItemRecord> fetchedItems = builder_.create().fromJson(values.toString(), type);

        if ((fetchedItems != null) && (fetchedItems.size() > 0)) {
            workfolderItems.addAll(fetchedItems);
            // The queue entry is marked SUCCESS only when at least one record came back; otherwise
            // it is left as it was.
            workItem.status = "SUCCESS";
            DatabaseManager.queueWorkfolderItemsPercentage.update(workItem);
            ArrayList<String> listItemGuids = new ArrayList<>();

            // UPDATE WORKFOLDER FINDINGS
            List<WorkItem> pendingWorkItems = DatabaseManager.queueWorkfolderItemsPercentage.getUnfinishedItems();
            // Items that still have an unfinished queue entry keep their local values, so this
            // reply does not overwrite a change still waiting to be sent.
            for (ItemRecord item : workfolderItems) {
                ItemRecord workfolderItem = DatabaseManager.workfolderItems.findItemByGuid(item.recordGuid);
                // A returned record with no stored item is skipped here but stays in the returned
                // list.
                if (workfolderItem == null) continue;
                boolean isPendingItem = false;

                for (WorkItem pendingWorkItem : pendingWorkItems) {
                    if (TextUtils.equals(pendingWorkItem.recordGuid, item.recordGuid)) {
                        isPendingItem = true;
                    }
                }

                if (!isPendingItem) {
                    workfolderItem.color100 = item.color100;
                    workfolderItem.colorNot100 = item.colorNot100;
                    workfolderItem.colorPending = item.colorPending;
                    workfolderItem.colorAlert = item.colorAlert;
                    workfolderItem.percentage = item.percentage;
                    // The stored status is reset to "default" once the server's values are
                    // applied.
                    workfolderItem.switchPercentageStatus = "default";
                    workfolderItem.labelExtraField = item.labelExtraField;
                    workfolderItem.valueExtraField = item.valueExtraField;
                    DatabaseManager.workfolderItems.updateItem(workfolderItem);
                    Log.d(TAG, String.format("Updated -> RecordGuid: %s | ExtraFieldLabel: %s | ExtraFieldValue: %s | Percentage: %s", item.recordGuid, item.labelExtraField, item.valueExtraField, item.percentage.toString()));
                    listItemGuids.add(item.recordGuid);
                }
            }

            if (listItemGuids.size() > 0) {
                // One event carries every updated guid, rather than one event for each item.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItemLookup(listItemGuids));
            }

            Log.d(TAG, "Updated WorkfolderItem size: " + fetchedItems.size());
        }

        return workfolderItems;
    }

    //#endregion

    private static void postItemUpdatedEvent(String recordGuid) {
        // Posts one SingleItemLookup event for the guid on the default EventBus.
        org.greenrobot.eventbus.EventBus.getDefault().post(new SingleItemLookup(recordGuid));
    }
}
