/*
 * Connects ContextFragment's fields and click handlers to the views of an inflated layout in
 * ButterKnife's binding form. The constructor finds each required view in source, stores it on the
 * fragment, and attaches a debounced listener to five buttons that calls the fragment method of
 * the same name. unbind reverses this by nulling the nine fields and removing the five listeners.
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

import nl.melsano.princetime.R;

public class ContextFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null target means the bindings were already released.
   */
  private ContextFragment target;

  /**
   * This and the next four views are kept only so that unbind can remove their click listeners.
   */
  private View contextDrawerView;

  private View searchExpandView;

  private View closeView;

  private View searchView;

  private View backView;

  public ContextFragment_ViewBinding(final ContextFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException naming the field when the id is missing
    // from source or the view has another type. A layout without any of these ids therefore fails
    // at bind time.
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.txtContextSearch, "field 'mSearchView'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnContextDrawer, "field 'btnContextDrawer' and method 'btnContextDrawer'");
    target.btnContextDrawer = Utils.castView(view, R.id.btnContextDrawer, "field 'btnContextDrawer'", ImageButton.class);
    contextDrawerView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so a
    // fast double tap runs btnContextDrawer once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnContextDrawer();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSearchExpand, "field 'btnSearchExpand' and method 'btnSearchExpand'");
    target.btnSearchExpand = Utils.castView(view, R.id.btnSearchExpand, "field 'btnSearchExpand'", ImageButton.class);
    searchExpandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnSearchExpand();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.context_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnClose'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'btnSearch'");
    target.btnSearch = Utils.castView(view, R.id.btnSearch, "field 'btnSearch'", ImageButton.class);
    searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnSearch();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnContextBack, "field 'btnContextBack' and method 'btnContextBack'");
    target.btnContextBack = Utils.castView(view, R.id.btnContextBack, "field 'btnContextBack'", ImageButton.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnContextBack();
      }
    });
    target.mtxtNumContext = Utils.findRequiredViewAsType(source, R.id.txtNumContext, "field 'mtxtNumContext'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout_fragment_context, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ContextFragment target = this.target;
    // A second unbind throws here instead of going on to call setOnClickListener on view fields
    // that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on these fragment fields are null, so fragment code that uses them after unbinding
    // throws NullPointerException.
    target.mSearchView = null;
    target.btnContextDrawer = null;
    target.btnSearchExpand = null;
    target.mRecyclerView = null;
    target.btnClose = null;
    target.btnSearch = null;
    target.btnContextBack = null;
    target.mtxtNumContext = null;
    target.swipeRefreshLayout = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer keep the fragment reachable.
    contextDrawerView.setOnClickListener(null);
    contextDrawerView = null;
    searchExpandView.setOnClickListener(null);
    searchExpandView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    searchView.setOnClickListener(null);
    searchView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
