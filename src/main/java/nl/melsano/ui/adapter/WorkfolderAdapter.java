/*
 * Keeps in items only those records passed to setItems that meet every criterion of the filter, so
 * a new filter takes effect at the next setItems. Binding fills a cell_workfolder row and wires
 * its clicks. A row tap moves selectedPosition and scrollPosition together and tells the fragment.
 * The buttons hand the record to WorkfolderPermissionHelper or start AddPunchActivity with the
 * project and workfolder keys.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddPunchActivity;
import nl.melsano.ui.fragment.WorkfolderPermissionHelper;
import nl.melsano.ui.fragment.WorkfoldersBaseFragment;

/**
 * Lists the workfolders of a project that pass the workfolder filter. A tap opens the workfolder's
 * items; its findings and attachments buttons open those panes once storage may be read, and its
 * new finding button opens AddPunchActivity for the workfolder.
 */
public class WorkfolderAdapter extends RecyclerView.Adapter<WorkfolderAdapter.WorkfolderViewHolder> {

    private final Activity activity;
    private final WorkfoldersBaseFragment fragment;
    private final String projectRmtDbName;
    private final String projectRecordGuid;
    public final List<WorkfolderRecord> items = new ArrayList<>();
    /**
     * Starts empty, so every record passes until setFilter is called.
     */
    private List<String> filter = new ArrayList<>();
    public int selectedPosition = RecyclerView.NO_POSITION;
    /** The row the scan result screen keeps in view; the same role as selectedPosition. */
    public int scrollPosition = RecyclerView.NO_POSITION;

    public WorkfolderAdapter(Activity activity, WorkfoldersBaseFragment fragment, String projectRmtDbName, String projectRecordGuid) {
        this.activity = activity;
        this.fragment = fragment;
        this.projectRmtDbName = projectRmtDbName;
        this.projectRecordGuid = projectRecordGuid;
    }

    /**
     * The chosen workfolder filters: "SOU" or "UNCOMPLETE" keep the workfolders below 100 percent,
     * any other value those whose extra search text holds it.
     */
    public final void setFilter(List<String> filter) {
        // Kept by reference and read only by setItems; rows already listed are not filtered again.
        this.filter = filter;
    }

    public final void setItems(List<WorkfolderRecord> records) {
        // Positions refer to the old list, so the selection is reset before the rows are replaced.
        selectedPosition = RecyclerView.NO_POSITION;
        items.clear();
        for (WorkfolderRecord record : records) {
            if (passes(record)) {
                items.add(record);
            }
        }
        notifyDataSetChanged();
    }

    public final void clear() {
        setItems(new ArrayList<>());
    }

    /**
     * All criteria must hold, and an empty filter keeps everything. With the filter SOU and weld,
     * a record at 100 percent fails on SOU, and one at 40 percent passes only if its extraSearch
     * contains weld, in any letter case. A null percentage counts as below 100, and a null
     * extraSearch fails any text criterion.
     */
    private boolean passes(WorkfolderRecord record) {
        for (String criterion : filter) {
            boolean passes = criterion.equals("SOU") || criterion.equals("UNCOMPLETE")
                    ? record.percentage == null || record.percentage < 100
                    : record.extraSearch != null && record.extraSearch.toLowerCase(Locale.ROOT).contains(criterion.toLowerCase(Locale.ROOT));
            if (!passes) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final WorkfolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkfolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_workfolder, parent, false));
    }

    @Override
    public final void onBindViewHolder(final WorkfolderViewHolder holder, int position) {
        final WorkfolderRecord record = items.get(position);
        holder.itemView.setSelected(selectedPosition == position);
        holder.numberText.setText(String.valueOf(record.isoIdt));
        holder.nameText.setText(record.workfolderDes);
        // Rounds to a whole percent, so 99.6 shows as 100% while the record still counts as below
        // 100 for the filter.
        holder.percentageText.setText(String.format(Locale.ENGLISH, "%.0f%%", record.percentage == null ? 0 : record.percentage));
        // A null count leaves just the label.
        holder.findingsButton.setText("Findings " + (record.numberOfFindings == null ? "" : record.numberOfFindings));
        holder.attachmentsButton.setText("Attachments " + record.numberOfAttachments);

        holder.itemView.setOnClickListener(view -> {
            // Repaints the old and the new selected row; the holder's current position is used
            // because the row may have moved since binding.
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            scrollPosition = selectedPosition;
            notifyItemChanged(selectedPosition);
            fragment.onWorkfolderSelected(record);
            // Only a tap on the last row asks the fragment to schedule a scroll of the workfolder
            // list.
            if (selectedPosition == items.size() - 1) {
                fragment.scheduleWorkfoldersScroll();
            }
        });
        holder.findingsButton.setOnClickListener(view -> WorkfolderPermissionHelper.ensureStorageAccess(fragment, record));
        holder.attachmentsButton.setOnClickListener(view -> WorkfolderPermissionHelper.ensureStorageAccessWithFlag(fragment, record, false));
        // The extras name the workfolder by its isoIdt and recordGuid, with the project keys given
        // to this adapter.
        holder.newFindingButton.setOnClickListener(view -> fragment.startActivity(new Intent(activity, AddPunchActivity.class)
                .putExtra("attachmentType", "workfolder")
                .putExtra("projectRmtDbName", projectRmtDbName)
                .putExtra("projectRecordGuid", projectRecordGuid)
                .putExtra("description", record.workfolderDes)
                .putExtra("workfolderIsoIdt", record.isoIdt)
                .putExtra("workfolderRecordGuid", record.recordGuid)));
    }

    /**
     * Holds the cell's views, looked up once per created row so that binding does not search the
     * layout again.
     */
    public final class WorkfolderViewHolder extends RecyclerView.ViewHolder {
        final TextView numberText;
        final TextView nameText;
        final TextView percentageText;
        final Button findingsButton;
        final Button attachmentsButton;
        final Button newFindingButton;

        WorkfolderViewHolder(View view) {
            super(view);
            numberText = view.findViewById(R.id.txtNum);
            nameText = view.findViewById(R.id.txtName);
            percentageText = view.findViewById(R.id.txtPercentage);
            findingsButton = view.findViewById(R.id.btnFindings);
            attachmentsButton = view.findViewById(R.id.btnAttachments);
            newFindingButton = view.findViewById(R.id.btnNewFinding);
        }
    }
}
