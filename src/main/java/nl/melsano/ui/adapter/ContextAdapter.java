/*
 * Shows lookup codes as a single-selection list. Tapping a row highlights it and asks MainActivity
 * to switch to the context items screen. The intent carries the project identifiers and the code's
 * display, field-list and read-only settings as extras. setItems replaces the list and clears the
 * selection, and clearSelection empties it. The Activity passed to the constructor must be a
 * MainActivity, because the tap handler casts it.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.models.records2.LookupCode;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.ContextItemsFragment;

public class ContextAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "c";
    Activity activity;
    public final List<LookupCode> items = new ArrayList<>();
    public int selectedPosition = RecyclerView.NO_POSITION;
    String projectRecordGuid = null;
    String projectRmtDbName = null;

    public ContextAdapter(Activity activity, String projectRecordGuid, String projectRmtDbName)
    {
        this.activity = activity;
        this.projectRecordGuid = projectRecordGuid;
        this.projectRmtDbName = projectRmtDbName;
    }

    @Override
    public ContextViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_context, parent, false);

        return new ContextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        final ContextViewHolder viewHolder = (ContextViewHolder) holder;

        // Selection is set on every bind because holders are reused.
        viewHolder.itemView.setSelected(selectedPosition == position);
        viewHolder.item = items.get(position);

        viewHolder.nameText.setText(viewHolder.item.getTrimmedDescription());

        viewHolder.cellView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Repaints the previous row so its highlight clears, then stores and repaints the
                // tapped row using the holder's current position.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                // The intent goes straight to switchFragment and is not broadcast. Its extra keys,
                // including the odd casing of "projectRecordguid" and "projectRmtdbname", must
                // match what the receiving screen reads.
                Intent switchFragmentIntent = new Intent("container-switch-fragment");
                switchFragmentIntent.putExtra("targetFragmentName", ContextItemsFragment.class.getSimpleName());
                switchFragmentIntent.putExtra("projectRecordguid", projectRecordGuid);
                switchFragmentIntent.putExtra("projectRmtdbname", projectRmtDbName);
                // Description and code are trimmed through the record's getters. The procedure,
                // field lists and read-only flag are passed as they are.
                switchFragmentIntent.putExtra("description", viewHolder.item.getTrimmedDescription());
                switchFragmentIntent.putExtra("code", viewHolder.item.getTrimmedCode());
                switchFragmentIntent.putExtra("api_procedure", viewHolder.item.apiProcedure);
                switchFragmentIntent.putExtra("fl2_show", viewHolder.item.fieldListToShow);
                switchFragmentIntent.putExtra("fl2_column_headers", viewHolder.item.fieldListToShowColumnHeaders);
                switchFragmentIntent.putExtra("fl2_width_percentage", viewHolder.item.fieldListToShowWidthPercentage);
                switchFragmentIntent.putExtra("read_only", viewHolder.item.readOnly);

                ((MainActivity) activity).switchFragment(switchFragmentIntent);
            }
        });
    }

    /**
     * Clears before copying, so passing the items list itself leaves it empty. A null list makes
     * addAll throw a NullPointerException.
     */
    public void setItems(List<LookupCode> codes)
    {
        selectedPosition = RecyclerView.NO_POSITION;
        items.clear();
        items.addAll(codes);
        notifyDataSetChanged();
    }

    public void clearSelection()
    {
        selectedPosition = RecyclerView.NO_POSITION;
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public final class ContextViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView numberText;
        private final TextView nameText;
        /**
         * Set on each bind and read at tap time, so a reused holder opens the row it currently
         * shows.
         */
        LookupCode item;
        private final View cellView;

        public ContextViewHolder(View view)
        {
            super(view);
            cellView = view;
            numberText = cellView.findViewById(R.id.txtNum);
            nameText = cellView.findViewById(R.id.txtName);
            item = null;
        }
    }
}
