/*
 * Shows a project's context items in a list whose header columns come from the fragment arguments,
 * plus the attachments of whichever item is chosen. Each list is filled by its own
 * ApiRequestLoader under loader id 2 or 3. Every load goes through loadContextItems or
 * loadAttachments, which start the progress timer and build the request bundle; onLoadFinished
 * then swaps the rows into the matching adapter and stops the timer and the refresh spinners.
 * Which pane is visible depends on marker views in the inflated layout: vertical phone and tablet
 * layouts show one pane chosen by the app-wide contextItemLabel, and the landscape tablet layout
 * shows both. The instance is retained, so onCreate runs once to fill the fields and adapters,
 * while createView runs from onCreateView and again on each configuration change, rebinding fresh
 * views to that retained state. A sticky ProjectInfo event supplies the count shown above the
 * context list.
 */
package nl.melsano.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.AttachmentRecord;
import nl.melsano.models.records2.SearchIndex;
import nl.melsano.models.session.ProjectInfo;
import nl.melsano.models.session.ContextItemAttachmentInfo;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddAttachmentActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.adapter.AttachmentAdapter;
import nl.melsano.ui.adapter.ContextItemAdapter;
import nl.melsano.util.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished and onLoaderReset take untyped
 * loaders and cast the data themselves, and both choose their work by loader id.
 */
public class ContextItemsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "ContextItemsFragment";

    /**
     * Holds the most recently inflated layout and is replaced on every createView; all
     * layout-marker lookups (phone_vertical_screen, tab_vertical_screen, tab_horizontal_screen)
     * are made against it.
     */
    private View rootView;

    /**
     * Split from the semicolon-separated fragment arguments in onCreate. Entry i of each list
     * belongs to column i, so widthPercentages needs at least as many entries as columnHeaders.
     */
    private List<String> columnHeaders;
    private List<String> showFlags;
    private List<String> widthPercentages;
    /**
     * Display width in pixels, recorded when the header row is built.
     */
    private int screenWidth;
    /**
     * Created once in onCreate and kept across view rebuilds, so the rows and selectedPosition
     * survive a rotation.
     */
    protected ContextItemAdapter contextAdapter;
    /**
     * A new LinearLayoutManager is made on every createView, which is why onConfigurationChanged
     * scrolls back to the selected row.
     */
    protected RecyclerView.LayoutManager contextLayoutManager;
    @BindView(R.id.context_recycler_view)
    RecyclerView mContextRecyclerView;

    protected AttachmentAdapter attachmentsAdapter;
    protected RecyclerView.LayoutManager attachmentsLayoutManager;
    @BindView(R.id.attachments_recycler_view)
    RecyclerView mAttachmentsRecyclerView;

    @BindView(R.id.txtContextSearch)
    EditText mContextItemsSearchView;
    @BindView(R.id.txtAttachmentsSearch)
    EditText mAttachmentsSearchView;

    @BindView(R.id.btnContextSearchExpand)
    ImageButton btnContextSearchExpand;
    @BindView(R.id.btnContextSearch)
    ImageButton btnContextSearch;
    @BindView(R.id.btnContextClose)
    ImageButton btnContextClose;
    @BindView(R.id.btnAttachmentsSearchExpand)
    ImageButton btnAttachmentsSearchExpand;
    @BindView(R.id.btnAttachmentsSearch)
    ImageButton btnAttachmentsSearch;
    @BindView(R.id.btnAttachmentsClose)
    ImageButton btnAttachmentsClose;

    @BindView(R.id.floatAction)
    FloatingActionButton floatAction;
    @BindView(R.id.swipeRefreshLayout_fragment_context_items_attachments)
    SwipeRefreshLayout swipeRefreshLayout_attachments;
    @BindView(R.id.swipeRefreshLayout_fragment_context_items_contexts)
    SwipeRefreshLayout swipeRefreshLayout_contexts;
    /**
     * Looked up by id rather than bound; the pane switching toggles these between VISIBLE and
     * GONE.
     */
    protected LinearLayout contextContainer;
    protected LinearLayout attachmentsContainer;
    protected FrameLayout attachmentFrame;

    /**
     * Although bound here, several methods reassign this field from the activity's whole view
     * hierarchy before writing the count.
     */
    @BindView(R.id.txtNumContextItem)
    TextView mTxtNumContextItem;
    @BindView(R.id.txtNumContextItemAttachment)
    TextView mtxtNumContextItemAttachment;

    /**
     * Copied from the fragment arguments in onCreate and passed on in the request bundles.
     */
    private String projectRecordGuid = null;
    private String projectRmtdbName = null;
    private String api_procedure = null;
    private String description = null;
    /**
     * Sent with each request and also handed to AddAttachmentActivity.
     */
    private String code =  null;
    /**
     * These three hold semicolon-separated lists, and onCreate calls split on each, so all three
     * arguments must be present.
     */
    private String fl2Show = null;
    private String fl2ColumnHeaders = null;
    private String fl2WidthPercentage = null;
    /**
     * Null until showAttachments picks an item; while it is null, the add button shows a toast and
     * the attachments search key starts no load.
     */
    private String parentRecordGuid = null;
    /**
     * Counts as read-only when it equals "1" or "true"; the add button is then set INVISIBLE after
     * each place that sets it VISIBLE.
     */
    private String read_only = null;

    /**
     * Taken from the sticky ProjectInfo event and written into txtNumContextItem whenever the context list
     * is shown.
     */
    private int contextItemCount;

    //Search queries, restored into the search fields when the view is recreated
    private String contextSearchQuery = "%";
    /**
     * Both queries default to "%", which createView shows as an empty field.
     * attachmentsSearchQuery is rewritten by every loadAttachments call; contextSearchQuery only
     * by the IME search action and the close button.
     */
    private String attachmentsSearchQuery = "%";


    /**
     * Receives a finished load. A response carrying an error is logged and only stops the timer
     * and refresh indicators; the lists keep their rows.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // onCreateLoader builds every loader as a Loader<Response2>, so this cast matches each id
        // handled here.
        Response2 response = (Response2) data;

        //Check if exception was thrown
        if (response.error != null) {
            Log.e(TAG, response.error.toString());
            Log.e(TAG, String.valueOf(response.error.getLocalizedMessage()));
            UiHelper.stopTimer();
            swipeRefreshLayout_contexts.setRefreshing(false);
            swipeRefreshLayout_attachments.setRefreshing(false);
            return;
        }

        // Ids 2 and 3 are the ones loadContextItems and loadAttachments register; any other id
        // skips straight to stopping the timer.
        switch (loader.getId()) {
            case 2:
                Log.d(TAG, "onLoadFinished mContextItemsRecyclerViewAdapter");
                //Update contextItems
                List<SearchIndex> contextItems = (List<SearchIndex>) response.data;
                // Clearing before adding replaces the rows. selectedPosition goes back to -1 so no
                // old index points into the new list; a selection at row 7 of a 10-row result
                // cannot carry over into a 3-row result.
                contextAdapter.items.clear();
                contextAdapter.selectedPosition = -1;
                // An empty result leaves the adapter with no rows.
                if (contextItems.size() > 0) {
                    contextAdapter.items.addAll(contextItems);
                }
                contextAdapter.notifyDataSetChanged();
                break;

            case 3:
                Log.d(TAG, "onLoadFinished mAttachmentsRecyclerViewAdapter");
                List<AttachmentRecord> attachments = (List<AttachmentRecord>) response.data;
                attachmentsAdapter.selectedPosition = -1;
                attachmentsAdapter.attachments.clear();
                attachmentsAdapter.attachments.addAll(attachments);
                attachmentsAdapter.notifyDataSetChanged();
                break;
        }

        //Hide Progress Dialog
        UiHelper.stopTimer();

        //Stop refreshing effect
        if (swipeRefreshLayout_contexts.isRefreshing()) {
            // Both spinners are checked because a pull-to-refresh on either list, or any other
            // load, ends here, whichever loader finished.
            swipeRefreshLayout_contexts.setRefreshing(false);
        }
        if (swipeRefreshLayout_attachments.isRefreshing()) {
            swipeRefreshLayout_attachments.setRefreshing(false);
        }
    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields and adapters across activity recreation. onCreate
        // and onDestroy therefore run once, and the EventBus registration below spans the
        // fragment's whole lifetime.
        setRetainInstance(true);

        //register eventbus
        EventBus.getDefault().register(this);

        // A new context opens on its items, whichever pane the last one showed.
        PrinceApplication.getInstance().contextItemLabel = "contextItem";

        // getArguments() must be non-null. description is uppercased in createView and the three
        // fl2_ strings are split below, so those four values must be present.
        projectRecordGuid = getArguments().getString("projectRecordguid");
        projectRmtdbName = getArguments().getString("projectRmtdbname");
        api_procedure = getArguments().getString("api_procedure");
        description = getArguments().getString("description");
        code = getArguments().getString("code");
        fl2Show = getArguments().getString("fl2_show");
        fl2ColumnHeaders = getArguments().getString("fl2_column_headers");
        fl2WidthPercentage = getArguments().getString("fl2_width_percentage");
        read_only = getArguments().getString("read_only");

        // String.split drops trailing empty strings, so "Name;Date;" gives two entries, the same
        // as "Name;Date".
        String[] headers = fl2ColumnHeaders.split(";");
        String[] flags = fl2Show.split(";");
        String[] widths = fl2WidthPercentage.split(";");

        columnHeaders = java.util.Arrays.asList(headers);
        showFlags = java.util.Arrays.asList(flags);

        widthPercentages = java.util.Arrays.asList(widths);


        // The column count and width list reach the adapter before any view exists; createView
        // later attaches this adapter to the RecyclerView.
        contextAdapter = new ContextItemAdapter(getActivity(), this, columnHeaders.size(), widthPercentages);

        attachmentsAdapter = new AttachmentAdapter(getActivity(), getContext(), projectRmtdbName);

        //Init loader and get context items
        loadContextItems("");
    }

    @Override
    public final void onResume() {
        super.onResume();


        // In vertical layouts the label is "contextItem" after onCreate or resetToContextItems and
        // "attachments" after showAttachments, so coming back to the fragment keeps the pane that
        // was last shown.
        if ( rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null ){

            if (PrinceApplication.getInstance().contextItemLabel.equals("contextItem")) {

                contextContainer.setVisibility(View.VISIBLE);
                attachmentsContainer.setVisibility(View.GONE);
                floatAction.setVisibility(View.GONE);

                // Looked up in the activity's whole hierarchy, then filled with the value the
                // sticky ProjectInfo event set.
                mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
                mTxtNumContextItem.setText("" + contextItemCount);


            } else {
                contextContainer.setVisibility(View.GONE);
                attachmentsContainer.setVisibility(View.VISIBLE);
                floatAction.setVisibility(View.VISIBLE);

            }


        }

        // The landscape tablet layout shows both panes and the add button side by side without
        // consulting the label.
        if ( rootView.findViewById(R.id.tab_horizontal_screen) != null ) {

            contextContainer.setVisibility(View.VISIBLE);
            attachmentsContainer.setVisibility(View.VISIBLE);
            floatAction.setVisibility(View.VISIBLE);

            mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
            mTxtNumContextItem.setText("" + contextItemCount);

        }


        // Reloads the attachments of the item chosen earlier with their last query, leaving the
        // pane chosen above.
        if (parentRecordGuid!=null) {
            //Reload attachments of the selected record
            loadAttachments(attachmentsSearchQuery);
        }

        // This runs last, so it overrides any VISIBLE state set above.
        if (read_only !=null && (read_only.equals("1") || read_only.equals("true"))) {
            // Switch off Attachment button (in Workfolders)
            floatAction.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a fresh layout through createView on each call; the adapters from onCreate are
     * reattached, so retained rows appear without a new load.
     */
    @Override
    public final View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Create view
        return createView(theInflater, theContainer);
    }


    /**
     * Replaces the layout in place. The old children are removed from the fragment's root view, a
     * new layout is inflated and added to it, and then scroll positions and pane visibility are
     * applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //Remove Current Views
        ViewGroup container = (ViewGroup) getView();
        // Errors from removing or adding the views are logged, and the method carries on.
        try {
            container.removeAllViewsInLayout();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException from onConfigurationChanged");
        }

        //Add the new layout
        LayoutInflater theInflater = LayoutInflater.from(getActivity());

        try {
            container.addView(createView(theInflater, container));
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException from onConfigurationChanged");
        }

        //Scroll to the selected positions
        if (contextAdapter.selectedPosition >= 0) {
            // createView made a new layout manager that starts at the top, so the selected row,
            // for example position 40, is scrolled back into view.
            contextLayoutManager.scrollToPosition(contextAdapter.selectedPosition);
        }
        if (attachmentsAdapter.selectedPosition >= 0) {
            attachmentsLayoutManager.scrollToPosition(attachmentsAdapter.selectedPosition);
        }


        // Same visibility rules as in onResume(); keep the two in step.
        if ( rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null ){

            if (PrinceApplication.getInstance().contextItemLabel.equals("contextItem")) {

                contextContainer.setVisibility(View.VISIBLE);
                attachmentsContainer.setVisibility(View.GONE);
                floatAction.setVisibility(View.GONE);

                mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
                mTxtNumContextItem.setText("" + contextItemCount);

            } else {
                contextContainer.setVisibility(View.GONE);
                attachmentsContainer.setVisibility(View.VISIBLE);
                floatAction.setVisibility(View.VISIBLE);

            }


        }

        if ( rootView.findViewById(R.id.tab_horizontal_screen) != null ) {

            contextContainer.setVisibility(View.VISIBLE);
            attachmentsContainer.setVisibility(View.VISIBLE);
            floatAction.setVisibility(View.VISIBLE);

            mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
            mTxtNumContextItem.setText("" + contextItemCount);

        }


        // Again placed last, so read-only wins over the VISIBLE states set above.
        if (read_only !=null && (read_only.equals("1") || read_only.equals("true"))) {
            // Switch off Attachment button (in Workfolders)
            floatAction.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps the title for the search field and its search and close buttons, then opens the
     * keyboard on the field.
     */
    @OnClick(R.id.btnContextSearchExpand)
    public void btnContextSearchExpand() {

        // The title exists only in some layouts; in the others only the buttons and the field
        // change.
        if ( rootView.findViewById(R.id.txtContextPageTitle) != null ){
            TextView searchTextView = rootView.findViewById(R.id.txtContextPageTitle);
            searchTextView.setVisibility(View.GONE);
        }

        btnContextSearchExpand.setVisibility(View.GONE);
        btnContextClose.setVisibility(View.VISIBLE);
        btnContextSearch.setVisibility(View.VISIBLE);

        mContextItemsSearchView.setVisibility(View.VISIBLE);

        UiHelper.showKeyboard(getActivity(), mContextItemsSearchView);
    }

    @OnClick(R.id.btnContextClose)
    public void btnContextClose() {

        // Resets both the field and the stored query to "%" and reloads the full list before the
        // title comes back.
        mContextItemsSearchView.setText("");
        contextSearchQuery = "%";
        UiHelper.postSync();
        loadContextItems("%");

        // Buttons and field return to their idle state only in layouts that have a page title; in
        // the others they stay as they are.
        if (rootView.findViewById(R.id.txtContextPageTitle) != null) {
            TextView searchTextView = rootView.findViewById(R.id.txtContextPageTitle);
            searchTextView.setVisibility(View.VISIBLE);

            btnContextSearchExpand.setVisibility(View.VISIBLE);
            btnContextClose.setVisibility(View.GONE);
            btnContextSearch.setVisibility(View.GONE);

            // Hide custom edittext view
            mContextItemsSearchView.setVisibility(View.INVISIBLE);

        }
    }


    @OnClick(R.id.btnContextSearch)
    public void btnContextSearch() {
        // An empty field is ignored here, whereas the IME search action loads even an empty
        // string.
        if (mContextItemsSearchView.getText().length()>0) {

            String searchQuery = mContextItemsSearchView.getText().toString();
            UiHelper.hideKeyboard(getActivity(), mContextItemsSearchView);
            loadContextItems(searchQuery);
        }
    }

    /**
     * Does for the attachments pane what btnContextSearchExpand does for the context list.
     */
    @OnClick(R.id.btnAttachmentsSearchExpand)
    public void btnAttachmentsSearchExpand() {

        if ( rootView.findViewById(R.id.txtAttachmentsPageTitle) != null ){
            TextView searchTextView = rootView.findViewById(R.id.txtAttachmentsPageTitle);
            searchTextView.setVisibility(View.GONE);
        }

        btnAttachmentsSearchExpand.setVisibility(View.GONE);
        btnAttachmentsClose.setVisibility(View.VISIBLE);
        btnAttachmentsSearch.setVisibility(View.VISIBLE);

        mAttachmentsSearchView.setVisibility(View.VISIBLE);

        UiHelper.showKeyboard(getActivity(), mAttachmentsSearchView);
    }

    /**
     * Here the "%" load starts before the field is cleared.
     */
    @OnClick(R.id.btnAttachmentsClose)
    public void btnAttachmentsClose() {

        // loadAttachments stores "%" as attachmentsSearchQuery, which createView later shows as an
        // empty field.
        loadAttachments("%");

        if (rootView.findViewById(R.id.txtAttachmentsPageTitle) != null) {
            TextView searchTextView = rootView.findViewById(R.id.txtAttachmentsPageTitle);
            searchTextView.setVisibility(View.VISIBLE);

            btnAttachmentsSearchExpand.setVisibility(View.VISIBLE);
            btnAttachmentsClose.setVisibility(View.GONE);
            btnAttachmentsSearch.setVisibility(View.GONE);

            // Hide custom edittext view
            mAttachmentsSearchView.setVisibility(View.INVISIBLE);

        }

        mAttachmentsSearchView.setText("");
        UiHelper.postSync();
    }

    @OnClick(R.id.btnAttachmentsSearch)
    public void btnAttachmentsSearch() {
        // An empty field does nothing.
        if (mAttachmentsSearchView.getText().length()>0) {

            String searchQuery = mAttachmentsSearchView.getText().toString();
            UiHelper.hideKeyboard(getActivity(), mAttachmentsSearchView);
            loadAttachments(searchQuery);
        }

    }

    /**
     * Inflates and wires one layout: it binds views, builds the header row, attaches the retained
     * adapters, installs listeners and restores the stored queries. It reads description, the
     * column lists and read_only from onCreate, so it must run after onCreate.
     */
    private View createView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_context_items, container, false);

        // Binding has to come before any bound field below is used, because it repoints them to
        // this new layout.
        ButterKnife.bind(this, rootView);

        contextContainer = rootView.findViewById(R.id.context_item_container);
        attachmentsContainer = rootView.findViewById(R.id.attachments_container);
        attachmentFrame = rootView.findViewById(R.id.frameLytContextItemAttachment);

        // Title views differ per layout, so each one is filled only when present.
        if (rootView.findViewById(R.id.txtContextPageTitle) != null) {
            TextView tv = rootView.findViewById(R.id.txtContextPageTitle);
            tv.setText(description.toUpperCase());
        }
        if (rootView.findViewById(R.id.txtContextTabTitle) != null) {
            TextView tv = rootView.findViewById(R.id.txtContextTabTitle);
            tv.setText(description.toUpperCase());
        }


        // Only layouts that contain this container get a header row.
        if (rootView.findViewById(R.id.dynamicLinearLayout) != null) {


            LinearLayout layout = rootView.findViewById(R.id.dynamicLinearLayout);

            // Get width in pixels
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            screenWidth = width;

            for (int i = 0; i < columnHeaders.size(); i++) {

                String str = columnHeaders.get(i);

                Context context = getActivity();

                // Creating a new TextView
                TextView textView = new TextView(context);

                // Setting properties like text,color,width
                textView.setText(str.toUpperCase());
                textView.setGravity(Gravity.LEFT | Gravity.CENTER);

                textView.setTextColor(Color.parseColor("#40a7d9"));

                if (rootView.findViewById(R.id.phone_vertical_screen) !=null) {
                    textView.setTextSize(10);
                }


                if ( (rootView.findViewById(R.id.tab_horizontal_screen) !=null) ||(rootView.findViewById(R.id.tab_vertical_screen) !=null) ) {
                    textView.setTextSize(14);
                }


                // Set width dependent on the widthPercentage:
                int widthPercentage = Integer.parseInt(widthPercentages.get(i));
                // The integer division happens first: a 1080 px screen with 25 gives 1080 / 100 =
                // 10, then 10 * 25 = 250 px.
                textView.setWidth(width / 100 * widthPercentage);

                //Set max lines depending on length
                if (textView.length() > 12) {
                    textView.setMaxLines(2);
                } else {
                    textView.setMaxLines(1);
                    textView.setPadding(5,15,5,0);
                }


                //Tablet in landscape: half the width
                if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {

                    // This second setWidth replaces the first: at 2560 px with 25, 2560 / 200 =
                    // 12, then 12 * 25 = 300 px.
                    textView.setWidth(width / 200 * widthPercentage);

                }



                //Set font to bold
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                // Adding textView to linearLayout
                layout.addView(textView);

            }
        }

        //Fragment of MainActivity
        ((MainActivity) getActivity()).contextItemsFragment = this;

        //Set recyclerview and adapter
        mContextRecyclerView.setAdapter(contextAdapter);

        Context context = mContextRecyclerView.getContext();
        contextLayoutManager = new LinearLayoutManager(context);

        mContextRecyclerView.setLayoutManager(contextLayoutManager);

        mContextRecyclerView.setNestedScrollingEnabled(false);

        // Tells the RecyclerView that changes to its rows do not change its own size.
        mContextRecyclerView.setHasFixedSize(true);

        //Line Seperator for recyclerview
        mContextRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        //No item animations
        mContextRecyclerView.setItemAnimator(null);

        // The back and drawer buttons exist only in some layouts, so each listener is set only
        // when its button is found.
        if (rootView.findViewById(R.id.btnWorkfoldersBack)!= null) {

            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfoldersBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

        }

        if (rootView.findViewById(R.id.btnWorkfoldersDrawer)!= null) {

            ImageButton btnDrawer = rootView.findViewById(R.id.btnWorkfoldersDrawer);
            btnDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            });
        }

        //Apply search queries here
        mContextItemsSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mContextItemsSearchView.setSingleLine(true);
        // The keyboard is hidden for any editor action; only IME_ACTION_SEARCH stores the text as
        // contextSearchQuery and starts a load, returning true so the default action is skipped.
        mContextItemsSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UiHelper.hideKeyboard(getActivity(), mContextItemsSearchView);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        String searchQuery = mContextItemsSearchView.getText().toString();

                        contextSearchQuery = searchQuery;

                        loadContextItems(searchQuery);
                        handled = true;
                }
                return handled;
            }
        });

        //Set up swipe refresh layout
        swipeRefreshLayout_contexts.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh clears the field and loads with an empty string, leaving
                // contextSearchQuery as it was.
                mContextItemsSearchView.setText("");
                loadContextItems("");
            }
        });


        //Set the queryString if filled in before
        if (!TextUtils.isEmpty(contextSearchQuery)) {
            mContextItemsSearchView.setText(contextSearchQuery);
        }
        // Trace: a stored "abc" is put back into the field, while the default "%" is first written
        // by the check above and then cleared here.
        if (contextSearchQuery.trim().equals("%")) {
            mContextItemsSearchView.setText( "" );
        }

        context = mAttachmentsRecyclerView.getContext();

        attachmentsLayoutManager = new LinearLayoutManager(context);


        mAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);

        //Set recyclerview and adapter
        mAttachmentsRecyclerView.setAdapter(attachmentsAdapter);

        // Returns to the context list the way resetToContextItems does, but it cancels no download
        // and destroys no loader.
        if (rootView.findViewById(R.id.btnWorkfolderItemsBack)!= null) {

            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfolderItemsBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UiHelper.postSync();
                    PrinceApplication.getInstance().contextItemLabel = "contextItem";
                    contextContainer.setVisibility(View.VISIBLE);
                    attachmentsContainer.setVisibility(View.GONE);
                    floatAction.setVisibility(View.GONE);

                    attachmentsAdapter.selectedPosition = -1;
                    attachmentsAdapter.notifyDataSetChanged();
                    attachmentsAdapter.clearSelection();

                    mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
                    mTxtNumContextItem.setText("" + contextItemCount);
                }
            });
        }

        if (rootView.findViewById(R.id.btnAttachmentsDrawer)!= null) {

            ImageButton btnDrawer = rootView.findViewById(R.id.btnAttachmentsDrawer);
            btnDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            });
        }

        //Apply search queries here
        mAttachmentsSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mAttachmentsSearchView.setSingleLine(true);
        mAttachmentsSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UiHelper.hideKeyboard(getActivity(), mAttachmentsSearchView);
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // With no chosen item there is nothing to search, so false leaves the action
                    // unhandled.
                    if (parentRecordGuid == null) {
                        return false;
                    }
                    String searchQuery = mAttachmentsSearchView.getText().toString();
                        loadAttachments(searchQuery);
                        handled = true;
                }
                return handled;
            }
        });

        //Set up swipe refresh layout
        swipeRefreshLayout_attachments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // As with the context list, the field is cleared and an empty query loaded;
                // loadAttachments stores that "" as attachmentsSearchQuery.
                mAttachmentsSearchView.setText("");
                loadAttachments("");
            }
        });


        //Set the queryString if filled in before
        if (!TextUtils.isEmpty(attachmentsSearchQuery)) {
            mAttachmentsSearchView.setText(attachmentsSearchQuery);
        }

        if (attachmentsSearchQuery.trim().equals("%")) {
            mAttachmentsSearchView.setText( "" );
        }

        if (read_only !=null && (read_only.equals("1") || read_only.equals("true"))) {
            // Switch off Attachment button (in Workfolders)
            floatAction.setVisibility(View.INVISIBLE);
        }

        // Passes the chosen item's guid, the database name and code to AddAttachmentActivity; when
        // the fragment resumes with an item chosen, onResume reloads its attachments.
        floatAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check if a record was actually selected
                if (parentRecordGuid != null) {
                    Intent intent = new Intent(getActivity(), AddAttachmentActivity.class);
                    Log.d(TAG + ":", "onClick: recordGuidIso = " + parentRecordGuid);
                    intent.putExtra("recordGuidIso", parentRecordGuid);
                    intent.putExtra("projectRmtdbname", projectRmtdbName);
                    intent.putExtra("code", code);

                    getActivity().startActivity(intent);
                } else {
                    // replaceFirst(".$", "") drops the last character of the description, so
                    // "Projects" gives "Please select a Project".
                    Toast.makeText(getActivity().getApplicationContext(), "Please select a " + description.replaceFirst(".$", ""), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Switches to the attachment list of one context item and loads it with an empty query.
     * contextItemLabel is set first, so onResume and onConfigurationChanged show the attachment pane in
     * the vertical layouts.
     */
    public final void showAttachments(String parentRecordguid) {

        PrinceApplication.getInstance().contextItemLabel = "attachments";
        UiHelper.postSync();


        // Stored before loadAttachments below puts it into the bundle, and used later by the add
        // button and onResume.
        parentRecordGuid = parentRecordguid;


        if (rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null) {

            contextContainer.setVisibility(View.GONE);
            attachmentsContainer.setVisibility(View.VISIBLE);
            floatAction.setVisibility(View.VISIBLE);

            // Redraws the rows already held until the new load replaces them.
            attachmentsAdapter.notifyDataSetChanged();
        }

        if ( rootView.findViewById(R.id.tab_horizontal_screen) != null ) {

            contextContainer.setVisibility(View.VISIBLE);
            attachmentsContainer.setVisibility(View.VISIBLE);
            floatAction.setVisibility(View.VISIBLE);


            mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
            mTxtNumContextItem.setText("" + contextItemCount);
        }

        // Checked after the VISIBLE calls above so that read-only still hides the add button.
        if (read_only !=null && (read_only.equals("1") || read_only.equals("true"))) {
            // Switch off Attachment button (in Workfolders)
            floatAction.setVisibility(View.INVISIBLE);
        }


            // The empty query also replaces attachmentsSearchQuery, so an earlier attachments
            // search does not carry over to the newly chosen item.
            loadAttachments("");

    }

    /**
     * Leaves the attachment pane for the context pane, clears the attachment selection and stops
     * any running download.
     */
    public final void resetToContextItems() {
        UiHelper.postSync();
        PrinceApplication.getInstance().contextItemLabel = "contextItem";
        contextContainer.setVisibility(View.VISIBLE);
        attachmentsContainer.setVisibility(View.GONE);
        floatAction.setVisibility(View.GONE);

        attachmentsAdapter.selectedPosition = -1;
        attachmentsAdapter.notifyDataSetChanged();
        attachmentsAdapter.clearSelection();
        if (attachmentsAdapter.downloadTask != null) {
            attachmentsAdapter.downloadTask.cancel( true );
        }

        //Destroy both loaders
        LoaderManager.getInstance(this).destroyLoader(2);
        // With both loaders gone, the next loadContextItems or loadAttachments finds no loader and
        // calls initLoader with its fresh bundle.
        LoaderManager.getInstance(this).destroyLoader(3);

        mTxtNumContextItem = getActivity().findViewById(R.id.txtNumContextItem);
        mTxtNumContextItem.setText("" + contextItemCount);


    }



    /**
     * Starts the progress timer, which is stopped when a load finishes or a loader is reset. The
     * bundle reaches onCreateLoader, which builds an ApiRequestLoader from it.
     */
    private void loadContextItems(String searchQueryString)
    {
        UiHelper.startTimer(null);

        // initLoader on an id that already has a loader keeps the old bundle and its result, so a
        // new query needs restartLoader to be fetched.
        Bundle bundle = new Bundle();
        // requestService names the call for this bundle; loadAttachments sends "getAttachments"
        // under the same key.
        bundle.putString("requestService", "getContextItems");
        bundle.putString("searchQueryString", searchQueryString);
        bundle.putString("projectRecordguid", projectRecordGuid);
        bundle.putString("projectRmtdbname", projectRmtdbName);
        bundle.putString("api_procedure", api_procedure);
        bundle.putString("fl2_column_headers", fl2Show);
        bundle.putString("code", code);


            // Check if the loader already exists
            if (LoaderManager.getInstance(this).getLoader(2) == null) {
                // Loader doesn't yet exist, so create a new one
                LoaderManager.getInstance(this).initLoader(2, bundle, this);
            } else {
                // Otherwise pass the new arguments to the existing loader
                LoaderManager.getInstance(this).restartLoader(2, bundle, this);
            }
    }

    private void loadAttachments(String searchQueryString)
    {
        // Stored first, so onResume repeats this query and createView restores it into the field.
        attachmentsSearchQuery = searchQueryString;

        UiHelper.startTimer(null);

        Bundle bundle = new Bundle();
        bundle.putString("requestService", "getAttachments");
        bundle.putString("searchQueryString", searchQueryString);
        bundle.putString("projectRecordguid", projectRecordGuid);
        bundle.putString("projectRmtdbname", projectRmtdbName);
        bundle.putString("parentRecordGuid", parentRecordGuid);
        bundle.putString("code", code);


        // Check if the loader already exists
        if (LoaderManager.getInstance(this).getLoader(3) == null) {
            // Loader doesn't yet exist, so create a new one
            LoaderManager.getInstance(this).initLoader(3, bundle, this);
        } else {
            // Otherwise pass the new arguments to the existing loader
            LoaderManager.getInstance(this).restartLoader(3, bundle, this);
        }

    }

    @Override
    public final Loader<Response2> onCreateLoader(int id, Bundle args) {
        // Both ids get the same loader type; only the bundle differs between them.
        return new ApiRequestLoader(getActivity(), args);
    }

    /**
     * Case 2 empties the rows and tells the list. Case 3 only clears the selection and keeps the
     * rows.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
        //Reset the adapter for the given loader id
        switch (loader.getId()) {
            case 2:
                contextAdapter.selectedPosition = -1;
                contextAdapter.items.clear();
                contextAdapter.notifyDataSetChanged();
                Log.d(TAG, "onLoaderReset mContextItemsRecyclerViewAdapter");
                break;
            case 3:
                attachmentsAdapter.clearSelection();
                Log.d(TAG, "onLoaderReset mAttachmentsRecyclerViewAdapter");
                break;
        }

        UiHelper.stopTimer();
    }


    /**
     * Sticky, so a ProjectInfo posted before registration in onCreate is still delivered. Its projectNum
     * becomes the shown context item count the next time the label is written.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onProjectForUserInfo(ProjectInfo projectForUserInfo) {
        contextItemCount = projectForUserInfo.projectNum;
    }

    @Override
    public final void onDestroy()
    {
        // Pairs with the register call in onCreate; with the retained instance, both run once per
        // fragment.
        super.onDestroy();
        //Unregister from the event bus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onContextItemAttachmentInfo(ContextItemAttachmentInfo event) {
    }
}
