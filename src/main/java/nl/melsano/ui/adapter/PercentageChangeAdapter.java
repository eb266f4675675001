/*
 * Lists queued work-item percentage changes, each row showing old and new percentage, the matching
 * finding's description and WF number when one exists, the project, status and update time.
 * Swiping a row left or right deletes its queue entry from the database and from the list. The
 * ItemTouchHelper is created once and attached or detached as the adapter joins or leaves a
 * RecyclerView. Callers fill the public items list and notify the adapter.
 */
package nl.melsano.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.princetime.R;

public final class PercentageChangeAdapter extends RecyclerView.Adapter<PercentageChangeAdapter.PercentageChangeViewHolder> {

    /**
     * Public and filled by callers; the swipe callback removes entries from it directly.
     */
    public List<WorkItem> items = new ArrayList<WorkItem>();
    private ItemTouchHelper itemTouchHelper = null;
    // removes the swiped entry from the queue
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The database row is deleted before the list entry, and notifyItemRemoved then
            // animates only that row out.
            int position = viewHolder.getAdapterPosition();
            WorkItem item = items.get(position);
            DatabaseManager.queueWorkfolderItemsPercentage.deleteById(item.id);
            items.remove(position);
            PercentageChangeAdapter.this.notifyItemRemoved(position);
        }
    };

    public PercentageChangeAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The helper is created on first attach and reused on later attaches.
        if (itemTouchHelper == null) {
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
        }

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (itemTouchHelper != null) {
            // Attaching to null detaches the helper, so swiping stops once the adapter leaves the
            // RecyclerView.
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    @Override
    public long getItemId(int position) {
        WorkItem workItem = items.get(position);
        // Ids are queue row ids, so they stay the same when other rows are swiped away.
        return workItem.id;
    }

    @Override
    public PercentageChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cell = inflater.inflate(R.layout.cell_queue_list_percentage_change, parent, false);

        return new PercentageChangeViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(PercentageChangeViewHolder holder, int position) {
        WorkItem item = items.get(position);
        ItemRecord workfolderFinding = DatabaseManager.workfolderItems.findItemByGuid(item.recordGuid);
        // Old 20 and new 50 give "20 → 50"; with a finding whose isoIdt is 7 it becomes "20 → 50
        // |  WF: 7".
        String statusChange = TextUtils.join(" → ", Arrays.asList(
                new Integer[]{item.oldPercentage, item.newPercentage})
        );
        // When no finding exists for the record guid, the row shows no description and no WF
        // number; the change's own values are set either way.
        holder.parentName.setText("");
        if (workfolderFinding != null) {
            statusChange = statusChange.concat("  |  WF: ").concat(String.valueOf(workfolderFinding.isoIdt));
            holder.parentName.setText(workfolderFinding.itemDescription);
        }
        holder.changeDescriptionText.setText(statusChange);
        // The remote database name is shown first and replaced by the project name when that
        // project is found.
        holder.projectName.setText(item.projectRmtDbName);
        holder.statusText.setText(item.status);
        // Uses the default locale's date-time style.
        holder.updatedAtText.setText(String.valueOf(DateFormat.getDateTimeInstance().format(item.updatedAt)));

        // reload project
        ProjectRecord project = DatabaseManager.projects.getByGuid(item.projectRecordGuid);
        // The name replaces the database name only when the loaded record has a guid.
        if (project.recordGuid != null) {
            holder.projectName.setText(project.name);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class PercentageChangeViewHolder extends RecyclerView.ViewHolder {
        final TextView parentName;
        final TextView projectName;
        final TextView statusText;
        final TextView updatedAtText;
        final TextView changeDescriptionText;

        public PercentageChangeViewHolder(View itemView) {
            super(itemView);
            parentName = itemView.findViewById(R.id.parentName);
            projectName = itemView.findViewById(R.id.projectName);
            statusText = itemView.findViewById(R.id.status);
            updatedAtText = itemView.findViewById(R.id.updatedAt);
            changeDescriptionText = itemView.findViewById(R.id.changeDescription);
        }
    }
}
