package nl.melsano.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.WorkfolderItemsPercentageJob;
import nl.melsano.models.progress.ProgressUpdate;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.session.SingleItemLookup;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.WorkfoldersBaseFragment;

/**
 * Lists the items of a workfolder. Each row's switch sets the item to 0 or 100 percent through
 * ProgressUpdate, and a row whose item has children opens them. The statics apply the results of
 * the item action screens to the stored item and queue them for the server.
 */
public class FindingActions extends RecyclerView.Adapter<FindingActions.ItemViewHolder> {

    private final WorkfoldersBaseFragment fragment;
    private final String projectRmtDbName;
    private final String projectRecordGuid;
    private final List<ItemRecord> items = new ArrayList<>();
    private List<String> filter = new ArrayList<>();
    public int selectedPosition = RecyclerView.NO_POSITION;

    public FindingActions(Activity activity, WorkfoldersBaseFragment fragment, String projectRmtDbName, String projectRecordGuid) {
        this.fragment = fragment;
        this.projectRmtDbName = projectRmtDbName;
        this.projectRecordGuid = projectRecordGuid;
    }

    /** The item filter in use; with "SOU" an item that reaches 100 percent leaves the list. */
    public final void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public final void setItems(List<ItemRecord> records) {
        selectedPosition = RecyclerView.NO_POSITION;
        items.clear();
        items.addAll(records);
        notifyDataSetChanged();
    }

    public final void clear() {
        setItems(new ArrayList<>());
    }

    /** Replaces the row of the same item, or drops it when the filter no longer shows it. */
    public final void updateItem(ItemRecord item) {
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
        int percentage = item.percentage == null ? 0 : item.percentage;
        holder.percentageText.setText(percentage + "%");

        // Pending while the change is on its way, alert when it failed, else done or not done.
        String color = "inprogress".equals(item.switchPercentageStatus) ? item.colorPending
                : "fail".equals(item.switchPercentageStatus) ? item.colorAlert
                : percentage == 100 ? item.color100 : item.colorNot100;
        holder.statusView.setBackgroundColor(TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color));

        holder.percentageSwitch.setOnCheckedChangeListener(null);
        holder.percentageSwitch.setChecked(percentage == 100);
        holder.percentageSwitch.setVisibility(item.hidePercentage ? View.INVISIBLE : View.VISIBLE);
        holder.percentageSwitch.setOnCheckedChangeListener((button, checked) -> {
            ProgressUpdate update = new ProgressUpdate(item.recordGuid, item.itemType, checked ? 100 : 0,
                    projectRecordGuid, projectRmtDbName, item.itemDescription, null, null);
            AsyncTask.execute(update::enqueue);
        });

        holder.itemView.setOnClickListener(view -> {
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
            if (item.hasChild) {
                fragment.onWorkfolderItemSelected(item, DatabaseManager.workfolderItems.findByGuid(item.workfolderRecordGuid));
            }
            if (selectedPosition == items.size() - 1) {
                fragment.scheduleWorkfolderItemsScroll();
            }
        });
    }

    /** The WPS and craftsman codes chosen per connection. */
    public static void setToInspectionStatus(String itemRecordGuid, String wpsCodes, String craftsmanCodes) {
        ItemRecord item = DatabaseManager.workfolderFindings.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.wps = wpsCodes;
        item.craftsman = craftsmanCodes;
        queue(item, wpsCodes + "|" + craftsmanCodes, null, null, item.itemDescription);
    }

    /** An NDE action with its remarks, deviation and photos. */
    public static void setToInspectionStatusMain(String itemRecordGuid, String selectedAction, String remarks,
                                                 String deviation, String itemDescription, String fileStorePath,
                                                 String tableName) {
        ItemRecord item = DatabaseManager.workfolderFindings.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.tstStat = selectedAction;
        queue(item, selectedAction + "|" + remarks + "|" + deviation, fileStorePath, tableName, itemDescription);
    }

    /** A WI check (OK, NOK or NA) with its CO number or comment. */
    public static void setToCoOrRecorded(String itemRecordGuid, String selectedAction, String coNumberOrComment) {
        ItemRecord item = DatabaseManager.workfolderFindings.findItemByGuid(itemRecordGuid);
        if (item == null) {
            return;
        }
        item.tstStat = selectedAction;
        item.valueExtraField = coNumberOrComment;
        queue(item, selectedAction + "|" + coNumberOrComment, null, null, item.itemDescription);
    }

    /**
     * Stores the changed item as pending, shows it, and queues it for mobile/setItemPercentage7.p
     * with the action in its connections.
     */
    private static void queue(ItemRecord item, String connections, String filePath, String tableName, String description) {
        item.switchPercentageStatus = "inprogress";
        DatabaseManager.workfolderFindings.updateItem(item);
        EventBus.getDefault().post(new SingleItemLookup(item.recordGuid));

        WorkItem workItem = new WorkItem();
        workItem.projectRecordGuid = item.projectRecordGuid;
        workItem.projectRmtDbName = item.projectRmtDbName;
        workItem.recordGuid = item.recordGuid;
        workItem.newPercentage = item.percentage == null ? 0 : item.percentage;
        workItem.oldPercentage = workItem.newPercentage;
        workItem.status = "INQUEUE";
        workItem.itemType = item.itemType;
        workItem.connections = connections;
        workItem.filePath = filePath;
        workItem.tableName = tableName;
        workItem.itemDescription = description;
        long id = DatabaseManager.itemTypes.insert(workItem);
        PrinceApplication.getInstance().getJobManager().addJobInBackground(new WorkfolderItemsPercentageJob(id));
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView codeText;
        final TextView descriptionText;
        final TextView percentageText;
        final View statusView;
        final SwitchCompat percentageSwitch;

        ItemViewHolder(View view) {
            super(view);
            codeText = view.findViewById(R.id.txtNum);
            descriptionText = view.findViewById(R.id.txtName);
            percentageText = view.findViewById(R.id.txtPercentage);
            statusView = view.findViewById(R.id.viewStatus);
            percentageSwitch = view.findViewById(R.id.switchPercentage);
        }
    }
}
