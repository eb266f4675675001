/*
 * Copies the views of the projects layout into PPProjectsFragment fields and routes clicks on five
 * of them, including the update badge, to the fragment's handler methods. The constructor looks up
 * every view at once and fails if any is missing or of the wrong type. The search box is typed as
 * SearchAutoCompleteTextView to match the fragment's field, and the spinner is bound without a
 * listener. unbind clears the fields and listeners and may be called only once.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;

import nl.melsano.princetime.R;
import nl.melsano.ui.components.SearchAutoCompleteTextView;

public class PPProjectsFragment_ViewBinding implements Unbinder {
   /**
    * Null after unbind; that is how a repeated unbind is caught.
    */
   private PPProjectsFragment target;

   private View viewWorkfoldersDrawer;

   private View viewSearchExpand;

   private View viewClose;

   private View viewSearch;

   /**
    * Saved so unbind can detach the badge's listener; the other View fields do the same for their
    * buttons.
    */
   private View viewUpdateBadge;

   public PPProjectsFragment_ViewBinding(final PPProjectsFragment target, View source) {
      this.target = target;

      // Throws IllegalStateException if the id is absent or the view is not a
      // SearchAutoCompleteTextView; the quoted text names the field in that message.
      target.mSearchView = Utils.findRequiredViewAsType(source, R.id.txtProjectsSearch, "field 'mSearchView'", SearchAutoCompleteTextView.class);
      target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.projects_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
      View view = Utils.findRequiredView(source, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer' and method 'btnWorkfoldersDrawer'");
      target.btnWorkfoldersDrawer = Utils.castView(view, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer'", ImageButton.class);
      viewWorkfoldersDrawer = view;
      // The listener holds target, so the view keeps the fragment reachable until unbind runs.
      // Debouncing drops a click that arrives before the re-enable step posted by the previous
      // debounced click has run.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.btnWorkfoldersDrawer();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnSearchExpand, "field 'btnSearchExpand' and method 'btnSearchExpand'");
      target.btnSearchExpand = Utils.castView(view, R.id.btnSearchExpand, "field 'btnSearchExpand'", ImageButton.class);
      viewSearchExpand = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.btnSearchExpand();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'btnClose'");
      target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageButton.class);
      viewClose = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.btnClose();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'btnSearch'");
      target.btnSearch = Utils.castView(view, R.id.btnSearch, "field 'btnSearch'", ImageButton.class);
      viewSearch = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.btnSearch();
         }
      });
      // The click runs clickProjectsUpdateBadge, which reads the text that
      // onMessageEvent(ApiUpdateCountdownEvent) writes.
      view = Utils.findRequiredView(source, R.id.txtProjectsUpdateBadge, "field 'txtProjectsUpdateBadge' and method 'clickProjectsUpdateBadge'");
      target.txtProjectsUpdateBadge = Utils.castView(view, R.id.txtProjectsUpdateBadge, "field 'txtProjectsUpdateBadge'", TextView.class);
      viewUpdateBadge = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.clickProjectsUpdateBadge();
         }
      });
      // The spinner's visibility is driven by onMessageEvent(ProjectUpdateStatus); it takes no
      // clicks.
      target.loaderProjects = Utils.findRequiredViewAsType(source, R.id.loaderProjects, "field 'loaderProjects'", SpinKitView.class);
   }

   @Override
   public void unbind() {
      PPProjectsFragment target = this.target;
      // Repeated calls throw instead of touching views that were already released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      target.mSearchView = null;
      target.mRecyclerView = null;
      target.btnWorkfoldersDrawer = null;
      target.btnSearchExpand = null;
      target.btnClose = null;
      target.btnSearch = null;
      target.txtProjectsUpdateBadge = null;
      target.loaderProjects = null;

      // Removing each listener drops the fragment reference captured in it.
      viewWorkfoldersDrawer.setOnClickListener(null);
      viewWorkfoldersDrawer = null;
      viewSearchExpand.setOnClickListener(null);
      viewSearchExpand = null;
      viewClose.setOnClickListener(null);
      viewClose = null;
      viewSearch.setOnClickListener(null);
      viewSearch = null;
      viewUpdateBadge.setOnClickListener(null);
      viewUpdateBadge = null;
   }
}
