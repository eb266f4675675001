/*
 * Looks up the add-attachment screen's views in a source view, stores them in the activity's
 * fields, and routes back-button clicks to the activity. The constructor fills every field and the
 * listener, and unbind() undoes both; unbind() works only once per binding.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class AddAttachmentActivity_ViewBinding implements Unbinder {
    private AddAttachmentActivity target;

    /**
     * Kept so that unbind() can detach the listener it sets.
     */
    private View clickView;

    public AddAttachmentActivity_ViewBinding(AddAttachmentActivity target, View source) {
        this.target = target;

        View clickView = Utils.findRequiredView(source, R.id.btnAddPuncItemsBack, "field 'btnAddPuncItemsBack' and method 'btnAddPuncItemsBack'");
        target.btnAddPuncItemsBack = Utils.castView(clickView, R.id.btnAddPuncItemsBack, "field 'btnAddPuncItemsBack'", ImageButton.class);
        this.clickView = clickView;
        // Clicks reach the activity's btnAddPuncItemsBack(), which calls onBackPressed().
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickView) {
                target.btnAddPuncItemsBack();
            }
        });
        target.img01 = Utils.findRequiredViewAsType(source, R.id.img_01, "field 'img01'", ImageView.class);

        target.edtDescriptionFolder = Utils.findRequiredViewAsType(source, R.id.edtDescriptionFolder, "field 'edtDescriptionFolder'", EditText.class);
        target.llBottomArea = Utils.findRequiredViewAsType(source, R.id.bottomArea, "field 'llBottomArea'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AddAttachmentActivity target = this.target;
        // target is nulled below on the first call, so a second unbind() throws here.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnAddPuncItemsBack = null;
        target.img01 = null;
        target.edtDescriptionFolder = null;
        target.llBottomArea = null;

        // Removing the listener stops the view from keeping a reference to the activity.
        clickView.setOnClickListener(null);
        clickView = null;
    }
}
