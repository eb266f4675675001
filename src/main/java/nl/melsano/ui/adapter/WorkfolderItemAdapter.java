/*
 * Shows every record given to setItems, unfiltered, and checks the filter only when updateItem
 * receives a changed item. setItems also loads the project's item types into itemTypes, which
 * decide for each row whether an action button shows and which screen it starts. That screen's
 * result comes back to the fragment by request code. The static setters take those results, change
 * the stored item, and pass it to queue. queue marks the item pending, posts a SingleItemLookup
 * event, inserts a WorkItem into the percentage queue and schedules a WorkfolderItemsPercentageJob
 * with the new queue id.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.melsano.PrinceApplication;
import nl.melsano.api.ItemAttachmentDownloader;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.WorkfolderItemsPercentageJob;
import nl.melsano.models.progress.ProgressUpdate;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.ActionLog;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.models.session.SingleItemLookup;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddItemActivity;
import nl.melsano.ui.activity.AddPunchActivity;
import nl.melsano.ui.activity.SwitchConnectionActivity;
import nl.melsano.ui.activity.SwitchNDEActivity;
import nl.melsano.ui.activity.SwitchWIActivity;
import nl.melsano.ui.fragment.WorkfoldersBaseFragment;
import nl.melsano.util.UiHelper;

/**
 * Lists the items of a workfolder. Each row's switch sets the item to 0 or 100 percent through
 * ProgressUpdate, and a row whose item has children opens them. A row's action button opens the
 * screen that its item type's action names (progress, nde, wi or connection), and its form button
 * opens the item's form; its new finding button opens AddPunchActivity for the item. The statics
 * apply the results of those screens to the stored item and queue them for the server.
 */
public class WorkfolderItemAdapter extends RecyclerView.Adapter<WorkfolderItemAdapter.ItemViewHolder> {

    private final Activity activity;
    private final WorkfoldersBaseFragment fragment;
    private final String projectRmtDbName;
    private final String projectRecordGuid;
    private final List<ItemRecord> items = new ArrayList<>();
    /** The project's item types by type, with the action that each one's items get. */
    private final Map<String, ActionLog> itemTypes = new HashMap<>();
    private List<String> filter = new ArrayList<>();
    public int selectedPosition = RecyclerView.NO_POSITION;
    /** The row the scan result screen keeps in view; the same role as selectedPosition. */
    public int scrollPosition = RecyclerView.NO_POSITION;

    public WorkfolderItemAdapter(Activity activity, WorkfoldersBaseFragment fragment, String projectRmtDbName, String projectRecordGuid) {
        this.activity = activity;
        this.fragment = fragment;
        this.projectRmtDbName = projectRmtDbName;
        this.projectRecordGuid = projectRecordGuid;
    }

    /** The item filter in use; with "SOU" an item that reaches 100 percent leaves the list. */
    public final void setFilter(List<String> filter) {
        // Kept by reference; only updateItem reads it, and setItems shows every record whatever
        // the filter.
        this.filter = filter;
    }

    public final void setItems(List<ItemRecord> records) {
        selectedPosition = RecyclerView.NO_POSITION;
        // Read again on each call; an entry for the same type is replaced, so rows bound
        // afterwards use the current actions.
        for (ActionLog itemType : DatabaseManager.itemTypes.getByProject(projectRecordGuid)) {
            itemTypes.put(itemType.itemType, itemType);
        }
        items.clear();
        items.addAll(records);
        notifyDataSetChanged();
    }

    public final void clear() {
        selectedPosition = RecyclerView.NO_POSITION;
        items.clear();
        notifyDataSetChanged();
    }

    /** Replaces the row of the same item, or drops it when the filter no longer shows it. */
    public final void updateItem(ItemRecord item) {
        // Matches on recordGuid and handles only the first match; an item that is not listed is
        // ignored, not added. With SOU in the filter, an item now at 100 percent is removed; one
        // at 99 percent or with a null percentage replaces its row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).recordGuid.equals(item.recordGuid)) {
                if (filter.contains("SOU") && item.percentage != null && item.percentage == 100) {
                    items.remove(i);
                    notifyItemRemoved(i);
                } else {
                    items.set(i, item);
                    notifyItemChanged(i);
                }
                return;
            }
        }
    }

    /** Updates the listed items; an empty list is filled with them. */
    public final void updateItems(List<ItemRecord> records) {
        // In a non-empty list, only records already listed are applied, through updateItem. New
        // records are not added, and none are removed except by the SOU rule.
        if (items.isEmpty()) {
            setItems(records);
            return;
        }
        for (ItemRecord record : records) {
            updateItem(record);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_workfolder_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(final ItemViewHolder holder, int position) {
        final ItemRecord item = items.get(position);
        holder.itemView.setSelected(selectedPosition == position);
        holder.codeText.setText(item.itemCde);
        holder.descriptionText.setText(item.itemDescription);
        // A null percentage shows as 0 and counts as 0.
        int percentage = item.percentage == null ? 0 : item.percentage;
        holder.percentageText.setText(percentage + "%");

        // Pending while the change is on its way, alert when it failed, else done or not done.
        String color = "inprogress".equals(item.switchPercentageStatus) ? item.colorPending
                : "fail".equals(item.switchPercentageStatus) ? item.colorAlert
                : percentage == 100 ? item.color100 : item.colorNot100;
        holder.statusView.setBackgroundColor(TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color));

        // A recycled view may still carry another item's listener; clearing it first keeps
        // setChecked from enqueuing an update for that item.
        holder.percentageSwitch.setOnCheckedChangeListener(null);
        holder.percentageSwitch.setChecked(percentage == 100);
        // INVISIBLE keeps the switch's space, so rows with hidden and shown switches line up.
        holder.percentageSwitch.setVisibility(item.hidePercentage ? View.INVISIBLE : View.VISIBLE);
        holder.percentageSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Sends 100 when switched on and 0 when off. enqueue runs on AsyncTask's serial
            // background executor rather than the main thread.
            ProgressUpdate update = new ProgressUpdate(item.recordGuid, item.itemType, checked ? 100 : 0,
                    projectRecordGuid, projectRmtDbName, item.itemDescription, null, null);
            AsyncTask.execute(update::enqueue);
        });

        ActionLog itemType = itemTypes.get(item.itemType);
        // With no item type, or a type whose action is none of the four known ones, the button is
        // hidden.
        Intent action = itemType == null ? null : actionIntent(item, itemType);
        holder.actionButton.setVisibility(action == null ? View.GONE : View.VISIBLE);
        if (action != null) {
            holder.actionButton.setText(itemType.itemTypeDes);
            // The request code travels inside the intent, so the fragment starts the screen with
            // the code that actionIntent chose; a missing extra would give 0.
            holder.actionButton.setOnClickListener(view -> fragment.startActivityForResult(action, action.getIntExtra("requestCode", 0)));
        }
        holder.formButton.setVisibility(TextUtils.isEmpty(item.attachmentRecordGuid) ? View.GONE : View.VISIBLE);
        holder.formButton.setText(TextUtils.isEmpty(item.attachmentLabel) ? "Form" : item.attachmentLabel);
        holder.formButton.setOnClickListener(view -> openForm(item));
        // The finding is tied to the item through its isoIdt and workfolderRecordGuid.
        holder.newFindingButton.setOnClickListener(view -> fragment.startActivity(new Intent(activity, AddPunchActivity.class)
                .putExtra("attachmentType", "workfolderItem")
                .putExtra("projectRmtDbName", projectRmtDbName)
                .putExtra("projectRecordGuid", projectRecordGuid)
                .putExtra("description", item.itemDescription)
                .putExtra("workfolderItemIsoIdt", item.isoIdt)
                .putExtra("workfolderRecordGuid", item.workfolderRecordGuid)
                .putExtra("headerItemIcon", R.drawable.ic_eimg_10)
                .putExtra("headerItemIconText", item.itemCde)));

        holder.itemView.setOnClickListener(view -> {
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            scrollPosition = selectedPosition;
            notifyItemChanged(selectedPosition);
            // Only items with children open a child list; the fragment also gets the item's
            // workfolder, looked up by guid on the main thread.
            if (item.hasChild) {
                fragment.onWorkfolderItemSelected(item, DatabaseManager.workfolders.findByGuid(item.workfolderRecordGuid));
            }
            // As in the workfolder list, only a tap on the last row schedules a scroll.
            if (selectedPosition == items.size() - 1) {
                fragment.scheduleWorkfolderItemsScroll();
            }
        });
    }

    /**
     * The screen for the item's action with the extras it reads, or null when the type has none.
     * The request code that WorkfoldersBaseFragment answers goes along as "requestCode".
     */
    private Intent actionIntent(ItemRecord item, ActionLog itemType) {
        Intent intent;
        // Request codes per action are progress 1358, nde 1538, wi 1642 and connection 1933. Each
        // screen reads its own extra names, so the keys differ between branches.
        if ("progress".equals(itemType.action)) {
            // currentPercentage is always sent as 100, whatever the item's percentage.
            intent = new Intent(activity, AddItemActivity.class).putExtra("requestCode", 1358)
                    .putExtra("attachmentType", "workfolderItem")
                    .putExtra("projectRmtDbName", projectRmtDbName)
                    .putExtra("projectRecordGuid", projectRecordGuid)
                    .putExtra("description", item.itemDescription)
                    .putExtra("itemType", item.itemType)
                    .putExtra("currentPercentage", 100)
                    .putExtra("tableName", itemType.tableName)
                    .putExtra("selectedWorkfolderGuid", item.workfolderRecordGuid)
                    .putExtra("itemRecordGuid", item.recordGuid);
        } else if ("nde".equals(itemType.action)) {
            intent = new Intent(activity, SwitchNDEActivity.class).putExtra("requestCode", 1538)
                    .putExtra("workfolderItemRecordGuid", item.recordGuid)
                    .putExtra("workfolderItemIsoIdt", item.isoIdt)
                    .putExtra("PhotoMandatory", item.photoMandatory)
                    .putExtra("TableName", itemType.tableName)
                    .putExtra("mItemDescription", item.itemDescription)
                    .putExtra("itemRecordGuid", item.recordGuid)
                    .putExtra("headerConnNum", item.connNum)
                    .putExtra("headerWrkshtNum", item.wrkshtNum);
        } else if ("wi".equals(itemType.action)) {
            intent = new Intent(activity, SwitchWIActivity.class).putExtra("requestCode", 1642)
                    .putExtra("workfolderItemRecordGuid", item.recordGuid);
        } else if ("connection".equals(itemType.action)) {
            // The action details hold the WPS and craftsman options: "wps;wps|craftsman;craftsman".
            String[] options = String.valueOf(itemType.actionDetails).split("\\|", -1);
            // The limit -1 keeps trailing empty parts: A;B| gives the WPS options A;B and empty
            // craftsman options. Details without a bar give one part, and the craftsman options
            // fall back to empty.
            intent = new Intent(activity, SwitchConnectionActivity.class).putExtra("requestCode", 1933)
                    .putExtra("workfolderItemRecordGuid", item.recordGuid)
                    .putExtra("availableWps", options[0])
                    .putExtra("availableCraftsman", options.length > 1 ? options[1] : "");
        } else {
            // Null tells onBindViewHolder to hide the action button.
            return null;
        }
        // Every action screen gets the same header icon, with the type's short description as its
        // text.
        return intent.putExtra("headerItemIcon", R.drawable.ic_eimg_10).putExtra("headerItemIconText", itemType.itemTypeDesShort);
    }

    /** Downloads the item's form and hands it to a viewer. */
    private void openForm(ItemRecord item) {
        // The download runs off the main thread, and the result is handled back on the UI thread.
        // There a null uri posts an error message instead of opening a viewer.
        AsyncTask.execute(() -> {
            String uri = new ItemAttachmentDownloader().downloadAttachment(item.recordGuid);
            activity.runOnUiThread(() -> {
                if (uri == null) {
                    UiHelper.postMessage("Attachment download error!", DialogMessage.DialogMessageType.ERROR);
                    return;
                }
                // The content is declared as PDF and the viewer gets read permission on the uri;
                // the chooser lets the user pick the app each time.
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(view, "Open File"));
            });
        });
    }

    /** The WPS and craftsman codes chosen per connection. */
    public static void setToInspectionStatus(String itemRecordGuid, String wpsCodes, String craftsmanCodes) {
        // An item that is no longer stored is skipped silently: nothing is changed or queued.
        ItemRecord item = DatabaseManager.workfolderItems.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.wps = wpsCodes;
        item.craftsman = craftsmanCodes;
        // For example, wpsCodes A;B and craftsmanCodes 1;2 queue the connections text
        // {"wps":"A;B","craftsman":"1;2"}; the ';'-joined values are passed on unchanged.
        queue(item, connections("wps", wpsCodes, "craftsman", craftsmanCodes), null, null, item.itemDescription);
    }

    /** An NDE action with its remarks, deviation and photos. */
    public static void setToInspectionStatusMain(String itemRecordGuid, String selectedAction, String remarks,
                                                 String deviation, String itemDescription, String fileStorePath,
                                                 String tableName) {
        // Only tstStat changes on the item. The remarks and deviation travel only in the queued
        // connections, together with the photo path and the table name.
        ItemRecord item = DatabaseManager.workfolderItems.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.tstStat = selectedAction;
        queue(item, connections("action", selectedAction, "remarks", remarks, "deviation", deviation),
                fileStorePath, tableName, itemDescription);
    }

    /** A WI check (OK, NOK or NA) with its CO number or comment. */
    public static void setToCoOrRecorded(String itemRecordGuid, String selectedAction, String coNumberOrComment) {
        // tstStat and valueExtraField are stored on the item, and the same values go into
        // connections.
        ItemRecord item = DatabaseManager.workfolderItems.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.tstStat = selectedAction;
        item.valueExtraField = coNumberOrComment;
        queue(item, connections("action", selectedAction, "valueExtraField", coNumberOrComment), null, null, item.itemDescription);
    }

    /** The "connections" text of mobile/setItemPercentage7.p: the action's values by name. */
    private static String connections(String... namesAndValues) {
        JSONObject connections = new JSONObject();
        try {
            // Arguments are read as name and value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException at the last name. A null value removes the name, so a
            // null remark leaves no remarks key in the text.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                connections.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
            // a name is never null
        }
        return connections.toString();
    }

    /**
     * Stores the changed item as pending, shows it, and queues it for mobile/setItemPercentage7.p
     * with the action in its connections.
     */
    private static void queue(ItemRecord item, String connections, String filePath, String tableName, String description) {
        // The pending status is written to the store before the event is posted, so the stored
        // item is already pending when the event goes out.
        item.switchPercentageStatus = "inprogress";
        DatabaseManager.workfolderItems.updateItem(item);
        EventBus.getDefault().post(new SingleItemLookup(item.recordGuid));

        WorkItem workItem = new WorkItem();
        workItem.projectRecordGuid = item.projectRecordGuid;
        workItem.projectRmtDbName = item.projectRmtDbName;
        workItem.recordGuid = item.recordGuid;
        // The percentage is unchanged, so new and old are equal, with a null percentage counting
        // as 0; the change itself is carried by connections.
        workItem.newPercentage = item.percentage == null ? 0 : item.percentage;
        workItem.oldPercentage = workItem.newPercentage;
        workItem.status = "INQUEUE";
        workItem.itemType = item.itemType;
        workItem.connections = connections;
        workItem.filePath = filePath;
        workItem.tableName = tableName;
        workItem.itemDescription = description;
        // The job receives only the queue row's id, so the WorkItem must be inserted before the
        // job is added.
        long id = DatabaseManager.queueWorkfolderItemsPercentage.insert(workItem);
        // addJobInBackground returns at once; the job runs later through the application's job
        // manager.
        PrinceApplication.getInstance().getJobManager().addJobInBackground(new WorkfolderItemsPercentageJob(id));
    }

    /**
     * Holds the cell's views, looked up once per created row.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView codeText;
        final TextView descriptionText;
        final TextView percentageText;
        final View statusView;
        final SwitchCompat percentageSwitch;
        final Button actionButton;
        final Button formButton;
        final Button newFindingButton;

        ItemViewHolder(View view) {
            super(view);
            codeText = view.findViewById(R.id.txtNum);
            descriptionText = view.findViewById(R.id.txtName);
            percentageText = view.findViewById(R.id.txtPercentage);
            statusView = view.findViewById(R.id.viewStatus);
            percentageSwitch = view.findViewById(R.id.switchPercentage);
            actionButton = view.findViewById(R.id.btnItemAction);
            formButton = view.findViewById(R.id.btnItemForm);
            newFindingButton = view.findViewById(R.id.btnNewFinding);
        }
    }
}
