/*
 * Copies the views of an inflated employees layout into fields of EmployeesFragment and routes
 * clicks on five of them to the fragment's handler methods of the same names. The constructor does
 * every lookup at once, so each view it asks for must exist in source with the right type or
 * binding fails. unbind undoes this work: it clears the fragment's fields and detaches each
 * listener the constructor set. It may be called only once.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class EmployeesFragment_ViewBinding implements Unbinder {
   /**
    * Cleared by unbind; a null here is how a second unbind call is detected.
    */
   private EmployeesFragment target;

   /**
    * Kept only so unbind can remove the click listener; the other View fields below serve the same
    * purpose for their buttons.
    */
   private View viewWorkfoldersDrawer;

   private View viewSearchExpand;

   private View viewClose;

   private View viewSearch;

   private View viewContextBack;

   public EmployeesFragment_ViewBinding(final EmployeesFragment target, View source) {
      this.target = target;

      // findRequiredViewAsType throws IllegalStateException when the id is missing from source or
      // the view has another type; the quoted text names the field in that message.
      target.mSearchView = Utils.findRequiredViewAsType(source, R.id.txtProjectsSearch, "field 'mSearchView'", EditText.class);
      target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.projects_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
      View view = Utils.findRequiredView(source, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer' and method 'btnWorkfoldersDrawer'");
      target.btnWorkfoldersDrawer = Utils.castView(view, R.id.btnWorkfoldersDrawer, "field 'btnWorkfoldersDrawer'", ImageButton.class);
      viewWorkfoldersDrawer = view;
      // Each listener captures target, so the fragment stays reachable from the view until unbind
      // removes the listener. DebouncingOnClickListener drops a further click that arrives before
      // the main thread has run the re-enable step posted by the previous debounced click.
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
      // Bound without a listener, so this text view has no saved View field.
      target.mWorkfolderNumberText = Utils.findRequiredViewAsType(source, R.id.txtNum, "field 'mWorkfolderNumberText'", TextView.class);
      // Only a click handler is bound here; the fragment gets no field for this button.
      view = Utils.findRequiredView(source, R.id.btnContextBack, "method 'btnContextBack'");
      viewContextBack = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clickedView) {
            target.btnContextBack();
         }
      });
   }

   @Override
   public void unbind() {
      EmployeesFragment target = this.target;
      // A repeated unbind throws instead of touching views that were already released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      target.mSearchView = null;
      target.mRecyclerView = null;
      target.btnWorkfoldersDrawer = null;
      target.btnSearchExpand = null;
      target.btnClose = null;
      target.btnSearch = null;
      target.mWorkfolderNumberText = null;

      // Removing each listener drops the fragment reference captured in it.
      viewWorkfoldersDrawer.setOnClickListener(null);
      viewWorkfoldersDrawer = null;
      viewSearchExpand.setOnClickListener(null);
      viewSearchExpand = null;
      viewClose.setOnClickListener(null);
      viewClose = null;
      viewSearch.setOnClickListener(null);
      viewSearch = null;
      viewContextBack.setOnClickListener(null);
      viewContextBack = null;
   }
}
