/*
 * Binds ContextItemsFragment's fields to two parallel sections of its layout, one for contexts and
 * one for attachments. Each section has a search box, expand, close and search buttons, a refresh
 * layout and a recycler view, and the layout also holds a floating action button and two
 * TextViews. The constructor resolves every id from source and attaches six debounced listeners
 * that forward to the fragment methods of the same names. unbind nulls the fifteen fields, removes
 * the six listeners, and refuses to run twice.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.melsano.princetime.R;

public class ContextItemsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private ContextItemsFragment target;

  /**
   * This and the next five views are kept only so that unbind can remove their click listeners.
   */
  private View contextSearchExpandView;

  private View contextCloseView;

  private View contextSearchView;

  private View attachmentsSearchExpandView;

  private View attachmentsCloseView;

  private View attachmentsSearchView;

  public ContextItemsFragment_ViewBinding(final ContextItemsFragment target, View source) {
    this.target = target;

    // Uses the ids txtContextSearch and context_recycler_view. The bound layout must contain both,
    // or binding throws IllegalStateException naming the field.
    target.mContextItemsSearchView = Utils.findRequiredViewAsType(source, R.id.txtContextSearch, "field 'mContextItemsSearchView'", EditText.class);
    View view;
    // findRequiredView fails if the id is absent, and castView fails if the view is not an
    // ImageButton. The description string names the field and the method in that error.
    view = Utils.findRequiredView(source, R.id.btnContextSearchExpand, "field 'btnContextSearchExpand' and method 'btnContextSearchExpand'");
    target.btnContextSearchExpand = Utils.castView(view, R.id.btnContextSearchExpand, "field 'btnContextSearchExpand'", ImageButton.class);
    contextSearchExpandView = view;
    // After one click the listener ignores others until the main thread re-enables it, so
    // btnContextSearchExpand runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnContextSearchExpand();
      }
    });
    target.mContextRecyclerView = Utils.findRequiredViewAsType(source, R.id.context_recycler_view, "field 'mContextRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnContextClose, "field 'btnContextClose' and method 'btnContextClose'");
    target.btnContextClose = Utils.castView(view, R.id.btnContextClose, "field 'btnContextClose'", ImageButton.class);
    contextCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnContextClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnContextSearch, "field 'btnContextSearch' and method 'btnContextSearch'");
    target.btnContextSearch = Utils.castView(view, R.id.btnContextSearch, "field 'btnContextSearch'", ImageButton.class);
    contextSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnContextSearch();
      }
    });
    target.swipeRefreshLayout_contexts = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout_fragment_context_items_contexts, "field 'swipeRefreshLayout_contexts'", SwipeRefreshLayout.class);
    // The attachments section mirrors the contexts section with its own ids, so its search box,
    // buttons, list and refresh layout are separate views.
    target.mAttachmentsSearchView = Utils.findRequiredViewAsType(source, R.id.txtAttachmentsSearch, "field 'mAttachmentsSearchView'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnAttachmentsSearchExpand, "field 'btnAttachmentsSearchExpand' and method 'btnAttachmentsSearchExpand'");
    target.btnAttachmentsSearchExpand = Utils.castView(view, R.id.btnAttachmentsSearchExpand, "field 'btnAttachmentsSearchExpand'", ImageButton.class);
    attachmentsSearchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnAttachmentsSearchExpand();
      }
    });
    target.mAttachmentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.attachments_recycler_view, "field 'mAttachmentsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnAttachmentsClose, "field 'btnAttachmentsClose' and method 'btnAttachmentsClose'");
    target.btnAttachmentsClose = Utils.castView(view, R.id.btnAttachmentsClose, "field 'btnAttachmentsClose'", ImageButton.class);
    attachmentsCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnAttachmentsClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttachmentsSearch, "field 'btnAttachmentsSearch' and method 'btnAttachmentsSearch'");
    target.btnAttachmentsSearch = Utils.castView(view, R.id.btnAttachmentsSearch, "field 'btnAttachmentsSearch'", ImageButton.class);
    attachmentsSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnAttachmentsSearch();
      }
    });
    // floatAction and the two TextViews are bound as fields only and get no listener here, so
    // unbind just nulls them.
    target.floatAction = Utils.findRequiredViewAsType(source, R.id.floatAction, "field 'floatAction'", FloatingActionButton.class);
    target.mTxtNumContextItem = Utils.findRequiredViewAsType(source, R.id.txtNumContextItem, "field 'mTxtNumContextItem'", TextView.class);
    target.mtxtNumContextItemAttachment = Utils.findRequiredViewAsType(source, R.id.txtNumContextItemAttachment, "field 'mtxtNumContextItemAttachment'", TextView.class);
    target.swipeRefreshLayout_attachments = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout_fragment_context_items_attachments, "field 'swipeRefreshLayout_attachments'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ContextItemsFragment target = this.target;
    // Guards against a second unbind, which would otherwise call setOnClickListener on view fields
    // that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, fragment code that still uses any of the fifteen fields throws
    // NullPointerException.
    target.mContextItemsSearchView = null;
    target.btnContextSearchExpand = null;
    target.mContextRecyclerView = null;
    target.btnContextClose = null;
    target.btnContextSearch = null;
    target.swipeRefreshLayout_contexts = null;
    target.mAttachmentsSearchView = null;
    target.btnAttachmentsSearchExpand = null;
    target.mAttachmentsRecyclerView = null;
    target.btnAttachmentsClose = null;
    target.btnAttachmentsSearch = null;
    target.floatAction = null;
    target.mTxtNumContextItem = null;
    target.mtxtNumContextItemAttachment = null;
    target.swipeRefreshLayout_attachments = null;

    // Removing the listeners releases the anonymous classes that capture target, so the six views
    // stop holding the fragment.
    contextSearchExpandView.setOnClickListener(null);
    contextSearchExpandView = null;
    contextCloseView.setOnClickListener(null);
    contextCloseView = null;
    contextSearchView.setOnClickListener(null);
    contextSearchView = null;
    attachmentsSearchExpandView.setOnClickListener(null);
    attachmentsSearchExpandView = null;
    attachmentsCloseView.setOnClickListener(null);
    attachmentsCloseView = null;
    attachmentsSearchView.setOnClickListener(null);
    attachmentsSearchView = null;
  }
}
