/*
 * Builds each row in code as a horizontal LinearLayout of columnCount TextViews, sized once when
 * the row is created, and on bind splits the item's data across them. The caller fills the public
 * items list and must notify the adapter. selectedPosition is shared between bind, which paints
 * the highlight, and the row's click, which moves it and asks the fragment for that item's
 * attachments.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.models.records2.SearchIndex;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.ContextItemsFragment;

/**
 * Lists context items in columns. A row's data holds its column values joined by ";", and each
 * column takes its percentage of the screen width (half of it on a tablet in landscape), like the
 * header row that ContextItemsFragment builds. Tapping a row selects it and shows its attachments.
 */
public class ContextItemAdapter extends RecyclerView.Adapter
{
    private final Activity activity;
    private final ContextItemsFragment fragment;
    private final int columnCount;
    private final List<String> widthPercentages;
    public final List<SearchIndex> items = new ArrayList<>();
    public int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * widthPercentages needs at least columnCount entries, each a whole number as text, or row
     * creation throws.
     */
    public ContextItemAdapter(Activity activity, ContextItemsFragment fragment, int columnCount, List<String> widthPercentages)
    {
        this.activity = activity;
        this.fragment = fragment;
        this.columnCount = columnCount;
        this.widthPercentages = widthPercentages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The half-width case depends only on whether the activity's current layout contains that
        // view.
        boolean halfWidth = activity.findViewById(R.id.tab_horizontal_screen) != null;
        for (int i = 0; i < columnCount; i++)
        {
            int widthPercentage = Integer.parseInt(widthPercentages.get(i));
            TextView column = new TextView(parent.getContext());
            // Integer division comes before the multiplication: on a 1080-pixel screen at 25
            // percent, full width gives 1080 / 100 * 25 = 250 and half width 1080 / 200 * 25 =
            // 125, a little under the exact share.
            column.setWidth(halfWidth ? width / 200 * widthPercentage : width / 100 * widthPercentage);
            column.setPadding(5, 15, 5, 15);
            column.setTextColor(Color.parseColor("#212121"));
            row.addView(column);
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used; binding
        // reaches the row through itemView.
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        LinearLayout row = (LinearLayout) holder.itemView;
        row.setBackgroundColor(selectedPosition == position ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);

        // A row with fewer values than columns leaves the rest empty.
        String[] values = items.get(position).data.split(";");
        for (int i = 0; i < columnCount; i++)
        {
            ((TextView) row.getChildAt(i)).setText(i < values.length ? values[i] : "");
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                notifyItemChanged(selectedPosition);
                // The holder's current position is used, not the bound one, because rows may have
                // moved since binding.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                fragment.showAttachments(items.get(selectedPosition).recordGuid);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
