/*
 * Lists queued punch-item file uploads, each row showing the description, the WF number, project,
 * status and update time. Swiping a row left or right deletes its queue entry through
 * queuePunchItemUpload and removes it from the list. The ItemTouchHelper is created once and
 * attached or detached as the adapter joins or leaves a RecyclerView. Callers fill the public
 * items list and notify the adapter.
 */
package nl.melsano.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.princetime.R;

public final class PunchItemUploadAdapter extends RecyclerView.Adapter<PunchItemUploadAdapter.PunchItemUploadViewHolder> {

    /**
     * Public and filled by callers; the swipe callback removes entries from it directly.
     */
    public List<FileAttachment> items = new ArrayList<FileAttachment>();
    private ItemTouchHelper itemTouchHelper = null;
    // removes the swiped entry from the queue
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The queue entry is deleted from the database before the list entry, and
            // notifyItemRemoved then animates only that row out.
            int position = viewHolder.getAdapterPosition();
            FileAttachment item = items.get(position);
            DatabaseManager.queuePunchItemUpload.delete(item);
            items.remove(position);
            PunchItemUploadAdapter.this.notifyItemRemoved(position);
        }
    };

    public PunchItemUploadAdapter() {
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
        FileAttachment item = items.get(position);
        // Ids are queue row ids, so they stay the same when other rows are swiped away.
        return item.id;
    }

    @Override
    public PunchItemUploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cell = inflater.inflate(R.layout.cell_queue_list_punchitem_upolad, parent, false);

        return new PunchItemUploadViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(PunchItemUploadViewHolder holder, int position) {
        FileAttachment item = items.get(position);
        // A parentIsoIdt of 12 gives "WF: 12".
        String workfolderText = "WF: ".concat(String.valueOf(item.parentIsoIdt));
        holder.parentName.setText(item.description);
        holder.workfolderNumberText.setText(workfolderText);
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

    public final class PunchItemUploadViewHolder extends RecyclerView.ViewHolder {
        final TextView parentName;
        final TextView projectName;
        final TextView statusText;
        final TextView updatedAtText;
        final TextView workfolderNumberText;

        public PunchItemUploadViewHolder(View itemView) {
            super(itemView);
            parentName = itemView.findViewById(R.id.parentName);
            projectName = itemView.findViewById(R.id.projectName);
            statusText = itemView.findViewById(R.id.status);
            updatedAtText = itemView.findViewById(R.id.updatedAt);
            workfolderNumberText = itemView.findViewById(R.id.workfolderNumber);
        }
    }
}
