/*
 * Connects SwitchWIActivity's view fields and click handlers to the views of its inflated layout,
 * in the ButterKnife style. The constructor looks up each required view under a source root,
 * assigns it to the activity and, for clickable views, attaches a debounced listener that forwards
 * to the matching activity method, keeping that view here. unbind reverses this exactly once: it
 * nulls the activity's view fields, detaches every listener and drops its own references.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import nl.melsano.princetime.R;

public class SwitchWIActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind, which uses the null to detect a second call.
     */
    private SwitchWIActivity target;
    /**
     * These view fields exist only so unbind can remove the listeners attached below.
     */
    private View viewWIActionOk;
    private View viewWIActionNotOk;
    private View viewWIActionNotApplicable;
    private View viewBack;
    private View viewToggleDrawer;
    private View viewAddVI;

    public SwitchWIActivity_ViewBinding(final SwitchWIActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent from the layout. Its message names the
        // field and method, so a layout mismatch fails at bind time instead of on first use.
        view = Utils.findRequiredView(source, R.id.btnWIActionOk, "field 'btnWIActionOk' and method 'btnWIActionOkAction'");
        target.btnWIActionOk = Utils.castView(view, R.id.btnWIActionOk, "field 'btnWIActionOk'", Button.class);
        viewWIActionOk = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap on a verdict button
        // runs its action once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnWIActionOkAction(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnWIActionNotOk, "field 'btnWIActionNotOk' and method 'btnWIActionNotOkAction'");
        target.btnWIActionNotOk = Utils.castView(view, R.id.btnWIActionNotOk, "field 'btnWIActionNotOk'", Button.class);
        viewWIActionNotOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnWIActionNotOkAction(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnWIActionNotApplicable, "field 'btnWIActionNotApplicable' and method 'btnWIActionNotApplicableAction'");
        target.btnWIActionNotApplicable = Utils.castView(view, R.id.btnWIActionNotApplicable, "field 'btnWIActionNotApplicable'", Button.class);
        viewWIActionNotApplicable = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnWIActionNotApplicableAction(v);
            }
        });
        // These views have no click handler, so only their fields are assigned, with the type
        // checked by findRequiredViewAsType.
        target.edtLayoutItemDescription = Utils.findRequiredViewAsType(source, R.id.edtLayoutItemDescription, "field 'edtLayoutItemDescription'", TextInputLayout.class);
        target.edtItemDescription = Utils.findRequiredViewAsType(source, R.id.edtItemDescription, "field 'edtItemDescription'", TextInputEditText.class);
        target.edtLayoutExtraFieldValue = Utils.findRequiredViewAsType(source, R.id.edtLayoutExtraFieldValue, "field 'edtLayoutExtraFieldValue'", TextInputLayout.class);
        target.edtExtraFieldValue = Utils.findRequiredViewAsType(source, R.id.edtExtraFieldValue, "field 'edtExtraFieldValue'", TextInputEditText.class);
        target.txtToolbarIcon1 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon1, "field 'txtToolbarIcon1'", TextView.class);
        target.txtToolbarIcon2 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon2, "field 'txtToolbarIcon2'", TextView.class);
        target.txtToolbarIcon3 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon3, "field 'txtToolbarIcon3'", TextView.class);
        // Back, drawer and add buttons have handlers but no activity fields, so their views are
        // kept only in this binding.
        view = Utils.findRequiredView(source, R.id.btnBack, "method 'btnWIBack'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnWIBack(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnToggleDrawer, "method 'btnToggleDrawer'");
        viewToggleDrawer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnToggleDrawer(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAddVI, "method 'btnAddVI'");
        viewAddVI = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnAddVI(v);
            }
        });
    }

    @Override
    public void unbind() {
        SwitchWIActivity target = this.target;
        // A second unbind fails fast instead of touching views that were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any view is touched, so a later call reports the bindings as already
        // cleared even if a step below throws.
        this.target = null;

        target.btnWIActionOk = null;
        target.btnWIActionNotOk = null;
        target.btnWIActionNotApplicable = null;
        target.edtLayoutItemDescription = null;
        target.edtItemDescription = null;
        target.edtLayoutExtraFieldValue = null;
        target.edtExtraFieldValue = null;
        target.txtToolbarIcon1 = null;
        target.txtToolbarIcon2 = null;
        target.txtToolbarIcon3 = null;

        // Each anonymous listener captured target, so removing them stops these views from keeping
        // the activity reachable.
        viewWIActionOk.setOnClickListener(null);
        viewWIActionOk = null;
        viewWIActionNotOk.setOnClickListener(null);
        viewWIActionNotOk = null;
        viewWIActionNotApplicable.setOnClickListener(null);
        viewWIActionNotApplicable = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewToggleDrawer.setOnClickListener(null);
        viewToggleDrawer = null;
        viewAddVI.setOnClickListener(null);
        viewAddVI = null;
    }
}
