/*
 * Wires a SwitchConnectionActivity to its layout: the constructor looks up twelve views by id and
 * stores them in the activity's fields, then attaches click handlers to four buttons that forward
 * to activity methods. unbind undoes both, nulling the fields and removing the listeners, and may
 * run only once. The constructor needs a source view whose layout holds every id, because each
 * lookup is required.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class SwitchConnectionActivity_ViewBinding implements Unbinder { private SwitchConnectionActivity target;
   /**
    * The four button views are kept only so unbind can detach their listeners.
    */
   private View btnBackView;
   private View btnToggleDrawerView;
   private View btnAddListItemView;
   private View btnAddConnectionView;

   public SwitchConnectionActivity_ViewBinding(SwitchConnectionActivity target, View source) {
      this.target = target;
      View view;

      // findRequiredViewAsType throws if the id is absent or the view has another type, and the
      // quoted text names the field in that error.
      target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
      target.txtGrpItemCde = Utils.findRequiredViewAsType(source, R.id.txtGrpItemCde, "field 'txtGrpItemCde'", TextView.class);
      target.layoutDescriptionItem = Utils.findRequiredViewAsType(source, R.id.layoutDescriptionItem, "field 'layoutDescriptionItem'", LinearLayout.class);
      target.layoutDescriptionFolder = Utils.findRequiredViewAsType(source, R.id.layoutDescriptionFolder, "field 'layoutDescriptionFolder'", LinearLayout.class);
      target.contentLinearLayout = Utils.findRequiredViewAsType(source, R.id.contentLinearLayout, "field 'contentLinearLayout'", LinearLayout.class);
      target.connectionTab1 = Utils.findRequiredViewAsType(source, R.id.connectionTab1, "field 'connectionTab1'", FrameLayout.class);
      target.connectionTab2 = Utils.findRequiredViewAsType(source, R.id.connectionTab2, "field 'connectionTab2'", FrameLayout.class);
      target.connectionTab3 = Utils.findRequiredViewAsType(source, R.id.connectionTab3, "field 'connectionTab3'", FrameLayout.class);
      // The layout ids differ from the field names here: edtDescriptionItem1 fills
      // edtItem1Description, and likewise for item 2.
      target.edtItem1Description = Utils.findRequiredViewAsType(source, R.id.edtDescriptionItem1, "field 'edtItem1Description'", EditText.class);
      target.edtItem2Description = Utils.findRequiredViewAsType(source, R.id.edtDescriptionItem2, "field 'edtItem2Description'", EditText.class);
      target.txtHeaderSpool = Utils.findRequiredViewAsType(source, R.id.txtHeaderSpool, "field 'txtHeaderSpool'", TextView.class);
      target.txtHeaderConnNum = Utils.findRequiredViewAsType(source, R.id.txtHeaderConnNum, "field 'txtHeaderConnNum'", TextView.class);


      // The quoted text names the target method in the error thrown if the button is missing.
      view = Utils.findRequiredView(source, R.id.btnBack, "method 'btnConnectionBack'");

      btnBackView = view;
      // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
      // calls btnConnectionBack once.
      view.setOnClickListener(new DebouncingOnClickListener() {
               @Override
               public void doClick(View v) { target.btnConnectionBack(v); }
            });


      view = Utils.findRequiredView(source, R.id.btnToggleDrawer, "method 'btnToggleDrawer'");

      btnToggleDrawerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
               @Override
               public void doClick(View v) { target.btnToggleDrawer(v); }
            });


      view = Utils.findRequiredView(source, R.id.btnAddListItem, "method 'connectionAddListItem'");

      btnAddListItemView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
               @Override
               public void doClick(View v) { target.connectionAddListItem(v); }
            });


      view = Utils.findRequiredView(source, R.id.btnAddConnection, "method 'btnAddConnection'");

      btnAddConnectionView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
               @Override
               public void doClick(View v) { target.btnAddConnection(v); }
            });
   }


   /**
    * Clears the twelve view fields so the activity no longer holds its views, then detaches the
    * four listeners; a second call throws because target is already null.
    */
   @Override
   public void unbind() { SwitchConnectionActivity target = this.target; if (target == null) throw new IllegalStateException("Bindings already cleared.");  this.target = null; target.mRecyclerView = null; target.txtGrpItemCde = null; target.layoutDescriptionItem = null; target.layoutDescriptionFolder = null; target.contentLinearLayout = null; target.connectionTab1 = null; target.connectionTab2 = null; target.connectionTab3 = null; target.edtItem1Description = null; target.edtItem2Description = null; target.txtHeaderSpool = null; target.txtHeaderConnNum = null;


      // The listener is removed before the reference is dropped, since the listener holds the
      // activity as target.
      btnBackView.setOnClickListener(null); btnBackView = null;

      btnToggleDrawerView.setOnClickListener(null); btnToggleDrawerView = null;

      btnAddListItemView.setOnClickListener(null); btnAddListItemView = null;

      btnAddConnectionView.setOnClickListener(null); btnAddConnectionView = null; } }
