package nl.melsano.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.ConnectionWheelPickerDialogFragment;
import nl.melsano.util.TextHelper;

/**
 * Shows one workfolder item's connections and lets the user pick a WPS and a craftsman for each.
 * The item's "wps" and "craftsman" values hold one entry per connection, ';'-joined, position by
 * position. The chosen values go back to the caller (request 1933) as an activity result.
 */
public class SwitchConnectionActivity extends SwitchBaseActivity implements ConnectionWheelPickerDialogFragment.OnConnectionSelectedListener {

    /**
     * ButterKnife.bind in onCreate fills these fields. They are null before it runs.
     */
    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.txtGrpItemCde) TextView txtGrpItemCde;

    @BindView(R.id.layoutDescriptionItem) LinearLayout layoutDescriptionItem;
    @BindView(R.id.layoutDescriptionFolder) LinearLayout layoutDescriptionFolder;
    @BindView(R.id.contentLinearLayout) LinearLayout contentLinearLayout;

    @BindView(R.id.connectionTab1) FrameLayout connectionTab1;
    @BindView(R.id.connectionTab2) FrameLayout connectionTab2;
    @BindView(R.id.connectionTab3) FrameLayout connectionTab3;

    @BindView(R.id.edtDescriptionItem1) EditText edtItem1Description;
    @BindView(R.id.edtDescriptionItem2) EditText edtItem2Description;

    @BindView(R.id.txtHeaderSpool) TextView txtHeaderSpool;
    @BindView(R.id.txtHeaderConnNum) TextView txtHeaderConnNum;

    private static final String PICKER_TAG = "ConnectionWheelPickerDialogFragment";

    /**
     * This is null when the caller sent no guid, and it is then returned as null in the result.
     */
    private String workfolderItemRecordGuid;
    /** The options of the pickers, ';'-joined as the caller sent them; never null. */
    private String availableWps;
    private String availableCraftsman;

    /**
     * The adapter holds this same list, so every change here needs a notify call on the adapter.
     */
    private final List<ConnectionItem> connections = new ArrayList<ConnectionItem>();
    private ConnectionAdapter adapter;

    @OnClick(R.id.btnBack) public void btnConnectionBack(View v) {
        // No result is set, so the caller gets RESULT_CANCELED and changes nothing.
        finish();
    }

    @OnClick(R.id.btnToggleDrawer) public void btnToggleDrawer(View v) {
        toggleDrawer();
    }

    @OnClick(R.id.btnAddListItem) public void connectionAddListItem(View v) {
        // Ids run 1, 2, … in list order, and rows are never removed, so the next id is size + 1.
        connections.add(new ConnectionItem(connections.size() + 1, "", ""));
        adapter.notifyItemInserted(connections.size() - 1);
        mRecyclerView.scrollToPosition(connections.size() - 1);
    }

    @OnClick(R.id.btnAddConnection) public void btnAddConnection(View v) {
        List<String> wpsCodes = new ArrayList<String>();
        List<String> craftsmanCodes = new ArrayList<String>();
        for (ConnectionItem connection : connections) {
            wpsCodes.add(connection.wps);
            craftsmanCodes.add(connection.craftsman);
        }

        // One entry per connection in both lists, so position i of wpsCodes and craftsmanCodes
        // belong to the same connection, empty ones included.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("workfolderItemRecordGuid", workfolderItemRecordGuid);
        // For example, the connections (A, 1) and (empty, 2) give "A;" and "1;2". Reading these
        // back gives the same two connections.
        returnIntent.putExtra("wpsCodes", TextUtils.join(";", wpsCodes));
        returnIntent.putExtra("craftsmanCodes", TextUtils.join(";", craftsmanCodes));
        setResult(Activity.RESULT_OK, returnIntent);
        Log.d(TAG, "setResult called");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_connection);

        // Must come after setContentView, because binding looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);

        workfolderItemRecordGuid = getIntent().getStringExtra("workfolderItemRecordGuid");
        // Null extras become "" so the picker arguments never carry null.
        availableWps = valueOrEmpty(getIntent().getStringExtra("availableWps"));
        availableCraftsman = valueOrEmpty(getIntent().getStringExtra("availableCraftsman"));

        // An item that is not (or no longer) stored shows an empty header and one empty
        // connection.
        ItemRecord workfolderItem = workfolderItemRecordGuid == null ? null
                : DatabaseManager.workfolderItems.findItemByGuid(workfolderItemRecordGuid);
        if (workfolderItem == null) {
            workfolderItem = new ItemRecord();
        }

        txtHeaderSpool.setText(headerText(workfolderItem.spoolCde));
        txtHeaderConnNum.setText(headerText(workfolderItem.connNum));
        txtGrpItemCde.setText(headerText(workfolderItem.grpItemCde));

        if (TextHelper.isBlank(workfolderItem.item1Description)) {
            layoutDescriptionItem.setVisibility(View.GONE);
        } else {
            layoutDescriptionItem.setVisibility(View.VISIBLE);
            edtItem1Description.setText(workfolderItem.item1Description);
        }

        if (TextHelper.isBlank(workfolderItem.item2Description)) {
            layoutDescriptionFolder.setVisibility(View.GONE);
        } else {
            layoutDescriptionFolder.setVisibility(View.VISIBLE);
            edtItem2Description.setText(workfolderItem.item2Description);
        }

        // "A;B" and "1;2" give the connections (A, 1) and (B, 2). String.split drops trailing
        // empty entries, so "A;" is one connection. A shorter list leaves the missing values
        // empty.
        String[] wpsValues = valueOrEmpty(workfolderItem.wps).split(";");
        String[] craftsmanValues = valueOrEmpty(workfolderItem.craftsman).split(";");
        // For example, wps "A;B;C" and craftsman "1" give (A, 1), (B, empty) and (C, empty). ";"
        // splits to no entries at all, and the outer max still keeps one row.
        int count = Math.max(1, Math.max(wpsValues.length, craftsmanValues.length));
        for (int i = 0; i < count; i++) {
            connections.add(new ConnectionItem(i + 1,
                    i < wpsValues.length ? wpsValues[i].trim() : "",
                    i < craftsmanValues.length ? craftsmanValues[i].trim() : ""));
        }

        adapter = new ConnectionAdapter(this, connections);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);

        // An open picker follows the content's width.
        contentLinearLayout.addOnLayoutChangeListener(new ContentLayoutChangeListener(this));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView txtDrawerTitle = headerView.findViewById(R.id.txtDrawerTitle);
        txtDrawerTitle.setText(Html.fromHtml(
                "<b>Prince Progress Mobile</b> &nbsp;|&nbsp;  " + "v1.3.6.7"
        ));
    }

    /**
     * Opens the picker for the connection with this id, preset to its current values. The picker
     * answers through onConnectionSelected.
     */
    void selectConnection(long id, String wps, String craftsman) {
        Bundle arguments = new Bundle();
        // The width is read when the row is tapped, so it is the current laid-out width.
        arguments.putInt("contentWidth", contentLinearLayout.getWidth());
        arguments.putString("availableWps", availableWps);
        arguments.putString("availableCraftsman", availableCraftsman);
        arguments.putString("selectedWps", wps);
        arguments.putString("selectedCraftsman", craftsman);
        // The row is identified by its id, not its list position. onConnectionSelected looks it up
        // by that id.
        arguments.putLong("itemId", id);

        ConnectionWheelPickerDialogFragment fragment = ConnectionWheelPickerDialogFragment.newInstance();
        fragment.setArguments(arguments);
        fragment.show(getSupportFragmentManager(), PICKER_TAG);
    }

    @Override
    public void onConnectionSelected(long positionInLinking, String wps, String craftsman) {
        // An id that matches no connection changes nothing.
        for (int i = 0; i < connections.size(); i++) {
            ConnectionItem connection = connections.get(i);
            if (connection.id == positionInLinking) {
                // Storing "" instead of null keeps TextUtils.join from writing "null" into the
                // result.
                connection.wps = valueOrEmpty(wps);
                connection.craftsman = valueOrEmpty(craftsman);
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /** An empty value or "0" shows as "-". */
    private static String headerText(String value) {
        // For example, "12" shows as "12", while null, "" and "0" show as "-".
        return (!TextUtils.isEmpty(value) && !TextUtils.equals(value, "0")) ? value : "-";
    }

    /**
     * One connection of the item: its position (from 1) and its chosen WPS and craftsman, empty
     * while not chosen.
     */
    static final class ConnectionItem {
        /**
         * Ids run 1 to n in list order, so a connection's list position is id - 1.
         */
        final long id;
        String wps;
        String craftsman;

        ConnectionItem(long id, String wps, String craftsman) {
            this.id = id;
            this.wps = wps;
            this.craftsman = craftsman;
        }
    }

    /**
     * One row per connection showing its WPS and craftsman. Tapping either opens the picker for
     * that connection on the activity given as context.
     */
    static final class ConnectionAdapter extends RecyclerView.Adapter<ConnectionAdapter.ConnectionViewHolder> {

        final Context context;
        private final List<ConnectionItem> items;

        ConnectionAdapter(Context context, List<ConnectionItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ConnectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_connection, parent, false);
            return new ConnectionViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(ConnectionViewHolder holder, int position) {
            ConnectionItem item = items.get(position);
            holder.txtConnectionWps.setText(item.wps);
            holder.txtConnectionCraftsman.setText(item.craftsman);
            // The listeners are set again on every bind, so a recycled row acts on the item it now
            // shows.
            holder.txtConnectionWps.setOnClickListener(new ConnectionItemClickListener(holder, item));
            holder.txtConnectionCraftsman.setOnClickListener(new ConnectionItemAltClickListener(holder, item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static final class ConnectionViewHolder extends RecyclerView.ViewHolder {
            final ConnectionAdapter adapter;
            final TextView txtConnectionWps;
            final TextView txtConnectionCraftsman;

            ConnectionViewHolder(View itemView, ConnectionAdapter adapter) {
                super(itemView);
                this.adapter = adapter;
                txtConnectionWps = itemView.findViewById(R.id.txtConnectionWps);
                txtConnectionCraftsman = itemView.findViewById(R.id.txtConnectionCraftsman);
            }
        }
    }
}
