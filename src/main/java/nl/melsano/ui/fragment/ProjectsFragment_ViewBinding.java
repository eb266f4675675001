/*
 * Binds a ProjectsFragment's layout views to the fragment's fields and routes clicks on its four
 * buttons to the fragment's same-named methods. unbind undoes both. The constructor needs the
 * inflated root as source. It fills target's fields and keeps each button view in a field of its
 * own, so that unbind can later remove the listeners it set. unbind works only once per instance.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class ProjectsFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, so it also tells whether the bindings are still
   * live.
   */
  private ProjectsFragment target;

  /**
   * Kept only so unbind can clear this button's click listener; the three fields below do the same
   * for btnSearchExpand, btnClose and btnSearch.
   */
  private View view2131296431;

  private View view2131296413;

  private View view2131296378;

  private View view2131296412;

  public ProjectsFragment_ViewBinding(final ProjectsFragment target, View source) {
    this.target = target;

    View view;
    // The quoted description names the field, and for buttons the method, in the error raised when
    // the view is missing or has another type.
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.txtProjectsSearch, "field 'mSearchView'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.projects_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer' and method 'btnWorkfoldersDrawer'");
    target.btnWorkfoldersDrawer = Utils.castView(view, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer'", ImageButton.class);
    view2131296431 = view;
    // The debouncing listener drops extra clicks that arrive in quick succession, so a double tap
    // calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnWorkfoldersDrawer();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSearchExpand, "field 'btnSearchExpand' and method 'btnSearchExpand'");
    target.btnSearchExpand = Utils.castView(view, R.id.btnSearchExpand, "field 'btnSearchExpand'", ImageButton.class);
    view2131296413 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSearchExpand();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnClose'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
    view2131296378 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'btnSearch'");
    target.btnSearch = Utils.castView(view, R.id.btnSearch, "field 'btnSearch'", ImageButton.class);
    view2131296412 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSearch();
      }
    });
    // The refresh layout gets no listener here, because ProjectsFragment sets its refresh callback
    // itself, so no view field is kept for it.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout_fragment_projects, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ProjectsFragment target = this.target;
    // A second call throws, since the first call has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchView = null;
    target.mRecyclerView = null;
    target.btnWorkfoldersDrawer = null;
    target.btnSearchExpand = null;
    target.btnClose = null;
    target.btnSearch = null;
    target.swipeRefreshLayout = null;

    // Removing the listeners drops the anonymous classes that hold target, so the views no longer
    // keep the fragment reachable.
    view2131296431.setOnClickListener(null);
    view2131296431 = null;
    view2131296413.setOnClickListener(null);
    view2131296413 = null;
    view2131296378.setOnClickListener(null);
    view2131296378 = null;
    view2131296412.setOnClickListener(null);
    view2131296412 = null;
  }
}
