/*
 * Extends the base fragment binding with the search controls of a WorkfoldersFragment. It covers
 * four lists: workfolders, workfolder items, attachments and findings. Each list gets a
 * SearchAutoCompleteTextView and three image buttons, for expand, close and search. Each button
 * calls a fragment method through a debounced click listener. All of these lookups are required,
 * so the layout must contain every id or construction throws. unbind clears this class's fields
 * and listeners first and then defers to the base binding for the shared views.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;
import nl.melsano.ui.components.SearchAutoCompleteTextView;

public class WorkfoldersFragment_ViewBinding extends WorkfoldersBaseFragment_ViewBinding {
  /**
   * A separate reference typed as WorkfoldersFragment, since the parent's target field is private
   * and typed as the base fragment. The null value marks this level as unbound.
   */
  private WorkfoldersFragment target;

  /**
   * The twelve button views below are kept untyped only so unbind can detach their listeners.
   */
  private View btnWorkfoldersSearchExpandView;

  private View btnWorkfoldersSearchCloseView;

  private View btnWorkfoldersSearchView;

  private View btnWorkfolderItemsSearchExpandView;

  private View btnWorkfolderItemsSearchCloseView;

  private View btnWorkfolderItemsSearchView;

  private View btnAttachmentsSearchExpandView;

  private View btnAttachmentsSearchCloseView;

  private View btnAttachmentsSearchView;

  private View btnFindingsSearchExpandView;

  private View btnFindingsSearchCloseView;

  private View btnFindingsSearchView;

  public WorkfoldersFragment_ViewBinding(final WorkfoldersFragment target, View source) {
    // The parent binds the shared views and listeners first. So by the time these search views are
    // bound, the base fields are already set.
    super(target, source);

    this.target = target;

    View view;
    // Workfolders group: the search text field plus the expand, close and search buttons.
    target.mWorkfoldersSearchView = Utils.findRequiredViewAsType(source, R.id.txtWorkfoldersSearch, "field 'mWorkfoldersSearchView'", SearchAutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.btnWorkfoldersSearchExpand, "field 'btnWorkfoldersSearchExpand' and method 'btnWorkfoldersSearchExpand'");
    target.btnWorkfoldersSearchExpand = Utils.castView(view, R.id.btnWorkfoldersSearchExpand, "field 'btnWorkfoldersSearchExpand'", ImageButton.class);
    btnWorkfoldersSearchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfoldersSearchExpand();
      }
    });
    // The method is btnWorkfoldersClose, not the field's name, so the listener calls that name.
    view = Utils.findRequiredView(source, R.id.btnWorkfoldersSearchClose, "field 'btnWorkfoldersSearchClose' and method 'btnWorkfoldersClose'");
    target.btnWorkfoldersSearchClose = Utils.castView(view, R.id.btnWorkfoldersSearchClose, "field 'btnWorkfoldersSearchClose'", ImageButton.class);
    btnWorkfoldersSearchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfoldersClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnWorkfoldersSearch, "field 'btnWorkfoldersSearch' and method 'btnWorkfoldersSearch'");
    target.btnWorkfoldersSearch = Utils.castView(view, R.id.btnWorkfoldersSearch, "field 'btnWorkfoldersSearch'", ImageButton.class);
    btnWorkfoldersSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfoldersSearch();
      }
    });
    // Workfolder items group, wired the same way as the workfolders group.
    target.mWorkfolderItemsSearchView = Utils.findRequiredViewAsType(source, R.id.txtWorkfolderItemsSearch, "field 'mWorkfolderItemsSearchView'", SearchAutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.btnWorkfolderItemsSearchExpand, "field 'btnWorkfolderItemsSearchExpand' and method 'btnWorkfolderItemsSearchExpand'");
    target.btnWorkfolderItemsSearchExpand = Utils.castView(view, R.id.btnWorkfolderItemsSearchExpand, "field 'btnWorkfolderItemsSearchExpand'", ImageButton.class);
    btnWorkfolderItemsSearchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfolderItemsSearchExpand();
      }
    });
    // The listener calls btnWorkfolderItemsClose, which differs from the field name.
    view = Utils.findRequiredView(source, R.id.btnWorkfolderItemsSearchClose, "field 'btnWorkfolderItemsSearchClose' and method 'btnWorkfolderItemsClose'");
    target.btnWorkfolderItemsSearchClose = Utils.castView(view, R.id.btnWorkfolderItemsSearchClose, "field 'btnWorkfolderItemsSearchClose'", ImageButton.class);
    btnWorkfolderItemsSearchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfolderItemsClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnWorkfolderItemsSearch, "field 'btnWorkfolderItemsSearch' and method 'btnWorkfolderItemsSearch'");
    target.btnWorkfolderItemsSearch = Utils.castView(view, R.id.btnWorkfolderItemsSearch, "field 'btnWorkfolderItemsSearch'", ImageButton.class);
    btnWorkfolderItemsSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfolderItemsSearch();
      }
    });
    // Attachments group, with the same three buttons and a required search text view.
    target.mAttachmentsSearchView = Utils.findRequiredViewAsType(source, R.id.txtAttachmentsSearch, "field 'mAttachmentsSearchView'", SearchAutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.btnAttachmentsSearchExpand, "field 'btnAttachmentsSearchExpand' and method 'btnAttachmentsSearchExpand'");
    target.btnAttachmentsSearchExpand = Utils.castView(view, R.id.btnAttachmentsSearchExpand, "field 'btnAttachmentsSearchExpand'", ImageButton.class);
    btnAttachmentsSearchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAttachmentsSearchExpand();
      }
    });
    // The listener calls btnAttachmentsClose, which differs from the field name.
    view = Utils.findRequiredView(source, R.id.btnAttachmentsSearchClose, "field 'btnAttachmentsSearchClose' and method 'btnAttachmentsClose'");
    target.btnAttachmentsSearchClose = Utils.castView(view, R.id.btnAttachmentsSearchClose, "field 'btnAttachmentsSearchClose'", ImageButton.class);
    btnAttachmentsSearchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAttachmentsClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttachmentsSearch, "field 'btnAttachmentsSearch' and method 'btnAttachmentsSearch'");
    target.btnAttachmentsSearch = Utils.castView(view, R.id.btnAttachmentsSearch, "field 'btnAttachmentsSearch'", ImageButton.class);
    btnAttachmentsSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAttachmentsSearch();
      }
    });
    // Findings group, the last of the four.
    target.mFindingsSearchView = Utils.findRequiredViewAsType(source, R.id.txtFindingsSearch, "field 'mFindingsSearchView'", SearchAutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.btnFindingsSearchExpand, "field 'btnFindingsSearchExpand' and method 'btnFindingsSearchExpand'");
    target.btnFindingsSearchExpand = Utils.castView(view, R.id.btnFindingsSearchExpand, "field 'btnFindingsSearchExpand'", ImageButton.class);
    btnFindingsSearchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFindingsSearchExpand();
      }
    });
    // The listener calls btnFindingsClose, which differs from the field name.
    view = Utils.findRequiredView(source, R.id.btnFindingsSearchClose, "field 'btnFindingsSearchClose' and method 'btnFindingsClose'");
    target.btnFindingsSearchClose = Utils.castView(view, R.id.btnFindingsSearchClose, "field 'btnFindingsSearchClose'", ImageButton.class);
    btnFindingsSearchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFindingsClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFindingsSearch, "field 'btnFindingsSearch' and method 'btnFindingsSearch'");
    target.btnFindingsSearch = Utils.castView(view, R.id.btnFindingsSearch, "field 'btnFindingsSearch'", ImageButton.class);
    btnFindingsSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFindingsSearch();
      }
    });
  }

  /**
   * Clears this level before the parent, so each binding level checks its own target and throws on
   * its own second call.
   */
  @Override
  public void unbind() {
    WorkfoldersFragment target = this.target;
    // A repeated unbind fails here, before super.unbind is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's search fields are nulled so it holds no views after the layout is released.
    target.mWorkfoldersSearchView = null;
    target.btnWorkfoldersSearchExpand = null;
    target.btnWorkfoldersSearchClose = null;
    target.btnWorkfoldersSearch = null;
    target.mWorkfolderItemsSearchView = null;
    target.btnWorkfolderItemsSearchExpand = null;
    target.btnWorkfolderItemsSearchClose = null;
    target.btnWorkfolderItemsSearch = null;
    target.mAttachmentsSearchView = null;
    target.btnAttachmentsSearchExpand = null;
    target.btnAttachmentsSearchClose = null;
    target.btnAttachmentsSearch = null;
    target.mFindingsSearchView = null;
    target.btnFindingsSearchExpand = null;
    target.btnFindingsSearchClose = null;
    target.btnFindingsSearch = null;

    // Each listener holds the fragment through its captured target, so each is removed before the
    // stored view is dropped.
    btnWorkfoldersSearchExpandView.setOnClickListener(null);
    btnWorkfoldersSearchExpandView = null;
    btnWorkfoldersSearchCloseView.setOnClickListener(null);
    btnWorkfoldersSearchCloseView = null;
    btnWorkfoldersSearchView.setOnClickListener(null);
    btnWorkfoldersSearchView = null;
    btnWorkfolderItemsSearchExpandView.setOnClickListener(null);
    btnWorkfolderItemsSearchExpandView = null;
    btnWorkfolderItemsSearchCloseView.setOnClickListener(null);
    btnWorkfolderItemsSearchCloseView = null;
    btnWorkfolderItemsSearchView.setOnClickListener(null);
    btnWorkfolderItemsSearchView = null;
    btnAttachmentsSearchExpandView.setOnClickListener(null);
    btnAttachmentsSearchExpandView = null;
    btnAttachmentsSearchCloseView.setOnClickListener(null);
    btnAttachmentsSearchCloseView = null;
    btnAttachmentsSearchView.setOnClickListener(null);
    btnAttachmentsSearchView = null;
    btnFindingsSearchExpandView.setOnClickListener(null);
    btnFindingsSearchExpandView = null;
    btnFindingsSearchCloseView.setOnClickListener(null);
    btnFindingsSearchCloseView = null;
    btnFindingsSearchView.setOnClickListener(null);
    btnFindingsSearchView = null;

    // This runs last. The parent's target is still set on the first call, so its own check passes
    // and it clears the shared views.
    super.unbind();
  }
}
