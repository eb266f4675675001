/*
 * Screen for recording an OK, not-OK or not-applicable verdict on one workfolder item. onCreate
 * loads the item by the GUID in the launching intent, fills the toolbar and the optional
 * description and extra-field inputs, and preselects the verdict from the item's stored status.
 * The three verdict buttons go through selectAction, which highlights only the chosen button and
 * remembers the choice. btnAddVI then hands the item GUID, the verdict and the extra-field text
 * back to the caller with RESULT_OK and closes the screen.
 */
package nl.melsano.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.princetime.R;
import nl.melsano.util.TextHelper;
import nl.melsano.util.UiHelper;

public class SwitchWIActivity extends SwitchBaseActivity {

    @BindView(R.id.btnWIActionOk)Button btnWIActionOk;

    @BindView(R.id.btnWIActionNotOk)Button btnWIActionNotOk;

    @BindView(R.id.btnWIActionNotApplicable)Button btnWIActionNotApplicable;

    @BindView(R.id.edtLayoutItemDescription)TextInputLayout edtLayoutItemDescription;
    @BindView(R.id.edtItemDescription)TextInputEditText edtItemDescription;

    @BindView(R.id.edtLayoutExtraFieldValue)TextInputLayout edtLayoutExtraFieldValue;
    @BindView(R.id.edtExtraFieldValue)TextInputEditText edtExtraFieldValue;

    @BindView(R.id.txtToolbarIcon1)TextView txtToolbarIcon1;
    @BindView(R.id.txtToolbarIcon2)TextView txtToolbarIcon2;
    @BindView(R.id.txtToolbarIcon3)TextView txtToolbarIcon3;

    private ItemRecord workfolderItem;
    /**
     * Holds "OK", "NOK" or "NA" once chosen, and null while nothing is chosen. btnAddVI
     * will not finish while it is null or empty.
     */
    private String selectedAction;

    @OnClick(R.id.btnBack) public void btnWIBack(View v) {
        onBackPressed();
    }

    @OnClick(R.id.btnToggleDrawer) public void btnToggleDrawer(View v) {
        toggleDrawer();
    }

    @OnClick(R.id.btnWIActionOk) public void btnWIActionOkAction(View v) {
        selectAction( "OK" );
    }

    @OnClick(R.id.btnWIActionNotOk) public void btnWIActionNotOkAction(View v) {
        selectAction( "NOK" );
    }

    @OnClick(R.id.btnWIActionNotApplicable) public void btnWIActionNotApplicableAction(View v) {
        selectAction( "NA" );
    }

    @OnClick(R.id.btnAddVI) public void btnAddVI(View v) {
        // Finishes only after a verdict has been chosen, either preselected from tstStat or by a
        // tap; otherwise a toast asks for one and the screen stays open.
        if (selectedAction != null && ! TextUtils.isEmpty(selectedAction)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("workfolderItemRecordGuid", workfolderItem.recordGuid);
            returnIntent.putExtra("selected_action", selectedAction);
            // The extra is sent even when the extra-field input is hidden. Its text has accents
            // removed by UiHelper.stripAccents first.
            if (edtExtraFieldValue != null) {
                returnIntent.putExtra(
                        "valueExtraField",
                        UiHelper.stripAccents(edtExtraFieldValue.getText().toString())
                );
            }
            setResult(Activity.RESULT_OK,returnIntent);
            Log.d(TAG, "setResult called");
            finish();
        } else {
            Toast.makeText(this, "Select an action", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_wi);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The annotated view fields stay null until this binding runs, so every use of them must
        // come after it.
        ButterKnife.bind(this);

        // The same GUID is echoed back in the result, telling the caller which item the verdict
        // belongs to.
        workfolderItem = DatabaseManager.workfolderItems.findItemByGuid(
                getIntent().getStringExtra("workfolderItemRecordGuid")
        );

        // Empty values and "0" show as "-": a wrkshtNum of "0" displays "-", while "12" displays
        // "12". The tag number follows the same rule.
        txtToolbarIcon1.setText(String.valueOf(
                (! TextUtils.isEmpty(workfolderItem.wrkshtNum) && ! TextUtils.equals(workfolderItem.wrkshtNum, "0")) ? workfolderItem.wrkshtNum : "-"
        ));
        txtToolbarIcon2.setText(String.valueOf(
                (! TextUtils.isEmpty(workfolderItem.tagNum) && ! TextUtils.equals(workfolderItem.tagNum, "0")) ? workfolderItem.tagNum : "-"
        ));
        txtToolbarIcon3.setText(String.valueOf(workfolderItem.isoIdt));

        if (TextHelper.isBlank(workfolderItem.itemDescription)) {
            edtLayoutItemDescription.setVisibility(View.GONE);
        } else {
            edtLayoutItemDescription.setVisibility(View.VISIBLE);
            edtItemDescription.setText(workfolderItem.itemDescription);
        }

        // Without a label the extra field is hidden. With one, the label becomes the hint and the
        // stored value is prefilled.
        if (TextHelper.isBlank(workfolderItem.labelExtraField)) {
            edtLayoutExtraFieldValue.setVisibility(View.GONE);
        } else {
                edtLayoutExtraFieldValue.setVisibility(View.VISIBLE);
            edtLayoutExtraFieldValue.setHint(workfolderItem.labelExtraField);
            try {
                edtExtraFieldValue.setText(workfolderItem.valueExtraField);
            } catch (Exception e) {
            }
        }

        // Restores the stored verdict by colouring its button and setting selectedAction, so
        // btnAddVI can finish without a new tap.
        if (! TextHelper.isBlank(workfolderItem.tstStat)) {
            switch (workfolderItem.tstStat) {
                case "OK":
                    btnWIActionOk.setBackgroundColor(getResources().getColor(R.color.wi_action_ok));
                    selectedAction = "OK";
                    break;
                case "NOK":
                    btnWIActionNotOk.setBackgroundColor(getResources().getColor(R.color.wi_action_not_ok));
                    selectedAction = "NOK";
                    break;
                case "NA":
                    btnWIActionNotApplicable.setBackgroundColor(getResources().getColor(R.color.wi_action_not_applicable));
                    selectedAction = "NA";
                    break;
                // An unrecognised status shows and fills the description input, even when the
                // description is blank, and leaves selectedAction null, so the user must still
                // pick a verdict.
                default:
                    edtLayoutItemDescription.setVisibility(View.VISIBLE);
                    edtItemDescription.setText(workfolderItem.itemDescription);
            }
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps are handled by this activity through the listener type it gets from
        // SwitchBaseActivity.
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView txtDrawerTitle = headerView.findViewById(R.id.txtDrawerTitle);
        // The title is parsed as HTML so the name is bold and the separator keeps its non-breaking
        // spaces.
        txtDrawerTitle.setText(Html.fromHtml(
                "<b>Prince Progress Mobile</b> &nbsp;|&nbsp;  " + "v1.3.6.7"
        ));
    }

    /**
     * All three buttons get the default colour first, so switching from OK to NOK leaves only NOK
     * coloured. A value other than OK, NOK or NA resets all three but keeps the previous
     * selectedAction.
     */
    private void selectAction(String action) {
        btnWIActionOk.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
        btnWIActionNotOk.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
        btnWIActionNotApplicable.setBackgroundColor(getResources().getColor(R.color.nde_action_default));

        switch (action) {
            case "OK":
                btnWIActionOk.setBackgroundColor(getResources().getColor(R.color.wi_action_ok));
                selectedAction = "OK";
                break;
            case "NOK":
                btnWIActionNotOk.setBackgroundColor(getResources().getColor(R.color.wi_action_not_ok));
                selectedAction = "NOK";
                break;
            case "NA":
                btnWIActionNotApplicable.setBackgroundColor(getResources().getColor(R.color.wi_action_not_applicable));
                selectedAction = "NA";
                break;
        }
    }
}
