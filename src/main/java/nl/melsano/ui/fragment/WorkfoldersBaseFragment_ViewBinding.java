/*
 * Connects a WorkfoldersBaseFragment to its inflated layout. The constructor looks up each view by
 * id in the source view and stores it in a field of the fragment. For the back and add-attachment
 * buttons it also attaches debounced click listeners that call the fragment's methods. Required
 * lookups throw if the view is absent, while the two title text views are optional and can stay
 * null. unbind reverses this by nulling the fields and detaching the listeners. It can run once; a
 * second call throws.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.melsano.princetime.R;

public class WorkfoldersBaseFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and the null value is what marks the bindings as
   * cleared.
   */
  private WorkfoldersBaseFragment target;

  /**
   * Clickable views are kept here, apart from the typed fields, so unbind can remove their
   * listeners.
   */
  private View btnBackForFindingsView;

  private View floatingActionAddAttachmentView;

  public WorkfoldersBaseFragment_ViewBinding(final WorkfoldersBaseFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view is not a
    // RecyclerView. The quoted text names the field in that error.
    target.mWorkfoldersRecyclerView = Utils.findRequiredViewAsType(source, R.id.workfolder_recycler_view, "field 'mWorkfoldersRecyclerView'", RecyclerView.class);
    target.mWorkfolderItemsRecyclerView = Utils.findRequiredViewAsType(source, R.id.workfolder_items_recycler_view, "field 'mWorkfolderItemsRecyclerView'", RecyclerView.class);
    target.mAttachmentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.attachments_recycler_view, "field 'mAttachmentsRecyclerView'", RecyclerView.class);
    // Optional lookup: it leaves the field null when the layout has no such id, so users of
    // mTxtAttachmentsTitle must allow for null.
    target.mTxtAttachmentsTitle = Utils.findOptionalViewAsType(source, R.id.txtAttachmentsTitle, "field 'mTxtAttachmentsTitle'", TextView.class);
    // The view is found once, cast to the field's type, and also kept untyped for unbind before
    // its listener is attached.
    view = Utils.findRequiredView(source, R.id.btnBackForFindings, "field 'btnBackForFindings' and method 'btnBackForFindings'");
    target.btnBackForFindings = Utils.castView(view, R.id.btnBackForFindings, "field 'btnBackForFindings'", ImageButton.class);
    btnBackForFindingsView = view;
    // DebouncingOnClickListener filters rapid repeated clicks, so a double tap calls
    // btnBackForFindings once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBackForFindings();
      }
    });
    target.mFindingsRecyclerView = Utils.findRequiredViewAsType(source, R.id.findings_recycler_view, "field 'mFindingsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.floatActionAddAttachment, "field 'floatingActionAddAttachment' and method 'btnAddAttachment'");
    target.floatingActionAddAttachment = Utils.castView(view, R.id.floatActionAddAttachment, "field 'floatingActionAddAttachment'", FloatingActionButton.class);
    floatingActionAddAttachmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAddAttachment();
      }
    });
    // Also optional, so mTxtFindingsTitle can be null.
    target.mTxtFindingsTitle = Utils.findOptionalViewAsType(source, R.id.txtFindingsTitle, "field 'mTxtFindingsTitle'", TextView.class);
    target.mWorkfolderNumberText = Utils.findRequiredViewAsType(source, R.id.txtNum, "field 'mWorkfolderNumberText'", TextView.class);
    target.mAttachmentsWorkfolderNumberText = Utils.findRequiredViewAsType(source, R.id.txtAttachmentsWorkfolderNumberText, "field 'mAttachmentsWorkfolderNumberText'", TextView.class);
    target.mFindingsWorkfolderNumberText = Utils.findRequiredViewAsType(source, R.id.txtFindingsWorkfolderNumberText, "field 'mFindingsWorkfolderNumberText'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local and the field cleared first, so any later call fails the
    // check above it.
    WorkfoldersBaseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWorkfoldersRecyclerView = null;
    target.mWorkfolderItemsRecyclerView = null;
    target.mAttachmentsRecyclerView = null;
    target.mTxtAttachmentsTitle = null;
    target.btnBackForFindings = null;
    target.mFindingsRecyclerView = null;
    target.floatingActionAddAttachment = null;
    target.mTxtFindingsTitle = null;
    target.mWorkfolderNumberText = null;
    target.mAttachmentsWorkfolderNumberText = null;
    target.mFindingsWorkfolderNumberText = null;

    // The anonymous listeners capture the target. Removing them stops the views from keeping the
    // fragment reachable after unbind.
    btnBackForFindingsView.setOnClickListener(null);
    btnBackForFindingsView = null;
    floatingActionAddAttachmentView.setOnClickListener(null);
    floatingActionAddAttachmentView = null;
  }
}
