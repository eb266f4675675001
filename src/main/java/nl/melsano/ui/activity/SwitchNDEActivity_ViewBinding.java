/*
 * Connects SwitchNDEActivity's view fields and click methods to the views under a given root. The
 * constructor looks up each view by id, casting it to its field type where there is one, and wraps
 * each click method in a DebouncingOnClickListener, which drops rapid repeated clicks. Each
 * clickable view is also kept in a field of its own so that unbind can later detach its listener
 * and clear every reference to the activity.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class SwitchNDEActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null marks the bindings as already released.
   */
  private SwitchNDEActivity target;

  /**
   * These ten view fields hold only views that received a click listener, so unbind can remove
   * each listener again.
   */
  private View viewNoResultYet;

  private View viewAccepted;

  private View viewInDeviation;

  private View viewToBeCut;

  private View viewToBeRepaired;

  private View viewBack;

  private View viewToggleDrawer;

  private View viewAddNde;

  private View viewDispatchCamera;

  private View viewDispatchGallery;

  /**
   * Utils.findRequiredView and findRequiredViewAsType throw when an id is missing from source or
   * has the wrong type, with the quoted field or method name in the message; binding fails here
   * instead of later with a null field.
   */
  public SwitchNDEActivity_ViewBinding(final SwitchNDEActivity target, View source) {
    this.target = target;

    View view;
    target.img01 = Utils.findRequiredViewAsType(source, R.id.img_01, "field 'img01'", ImageView.class);
    target.img02 = Utils.findRequiredViewAsType(source, R.id.img_02, "field 'img02'", ImageView.class);
    target.img03 = Utils.findRequiredViewAsType(source, R.id.img_03, "field 'img03'", ImageView.class);
    target.img04 = Utils.findRequiredViewAsType(source, R.id.img_04, "field 'img04'", ImageView.class);
    // This button has both a field and a click method, so it is looked up once and the same view
    // is cast for the field and given the listener.
    view = Utils.findRequiredView(source, R.id.btnNdeActionNoResultYet, "field 'btnNdeActionNoResultYet' and method 'btnNdeActionNoResultYetAction'");
    target.btnNdeActionNoResultYet = Utils.castView(view, R.id.btnNdeActionNoResultYet, "field 'btnNdeActionNoResultYet'", Button.class);
    viewNoResultYet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNdeActionNoResultYetAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNdeActionAccepted, "field 'btnNdeActionAccepted' and method 'btnNdeActionAcceptedAction'");
    target.btnNdeActionAccepted = Utils.castView(view, R.id.btnNdeActionAccepted, "field 'btnNdeActionAccepted'", Button.class);
    viewAccepted = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNdeActionAcceptedAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNdeActionInDeviation, "field 'btnNdeActionInDeviation' and method 'btnNdeActionInDeviationAction'");
    target.btnNdeActionInDeviation = Utils.castView(view, R.id.btnNdeActionInDeviation, "field 'btnNdeActionInDeviation'", Button.class);
    viewInDeviation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNdeActionInDeviationAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNdeActionToBeCut, "field 'btnNdeActionToBeCut' and method 'btnNdeActionToBeCutAction'");
    target.btnNdeActionToBeCut = Utils.castView(view, R.id.btnNdeActionToBeCut, "field 'btnNdeActionToBeCut'", Button.class);
    viewToBeCut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNdeActionToBeCutAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNdeActionToBeRepaired, "field 'btnNdeActionToBeRepaired' and method 'btnNdeActionToBeRepairedAction'");
    target.btnNdeActionToBeRepaired = Utils.castView(view, R.id.btnNdeActionToBeRepaired, "field 'btnNdeActionToBeRepaired'", Button.class);
    viewToBeRepaired = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNdeActionToBeRepairedAction(v);
      }
    });
    // These views only have fields and no click handler, so a typed lookup is enough and no view
    // field is kept.
    target.edtRemarks = Utils.findRequiredViewAsType(source, R.id.edtRemarks, "field 'edtRemarks'", EditText.class);
    target.edtDeviationDescription = Utils.findRequiredViewAsType(source, R.id.edtDeviationDescription, "field 'edtDeviationDescription'", EditText.class);
    target.imgToolbarIcon1 = Utils.findRequiredViewAsType(source, R.id.imgToolbarIcon1, "field 'imgToolbarIcon1'", ImageView.class);
    target.txtToolbarIcon1Item = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon1Item, "field 'txtToolbarIcon1Item'", TextView.class);
    target.txtToolbarIcon1 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon1, "field 'txtToolbarIcon1'", TextView.class);
    target.txtToolbarIcon2 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon2, "field 'txtToolbarIcon2'", TextView.class);
    target.txtToolbarIcon3 = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon3, "field 'txtToolbarIcon3'", TextView.class);
    // Back, drawer, add and the two photo buttons have click methods but no activity field; only
    // the local view field keeps them for unbind.
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'btnNDEBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnNDEBack(v);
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
    view = Utils.findRequiredView(source, R.id.btnAddNde, "method 'btnAddNde'");
    viewAddNde = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnAddNde(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDispatchCamera, "method 'dispatchCameraAction'");
    viewDispatchCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dispatchCameraAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDispatchGallery, "method 'dispatchGalleryAction'");
    viewDispatchGallery = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dispatchGalleryAction(v);
      }
    });
  }

  @Override
  public void unbind() {
    SwitchNDEActivity target = this.target;
    // A second unbind call fails here because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the activity is no longer referenced from this
    // object even if a later step throws.
    this.target = null;

    target.img01 = null;
    target.img02 = null;
    target.img03 = null;
    target.img04 = null;
    target.btnNdeActionNoResultYet = null;
    target.btnNdeActionAccepted = null;
    target.btnNdeActionInDeviation = null;
    target.btnNdeActionToBeCut = null;
    target.btnNdeActionToBeRepaired = null;
    target.edtRemarks = null;
    target.edtDeviationDescription = null;
    target.imgToolbarIcon1 = null;
    target.txtToolbarIcon1Item = null;
    target.txtToolbarIcon1 = null;
    target.txtToolbarIcon2 = null;
    target.txtToolbarIcon3 = null;

    // Removing each listener drops the anonymous classes that hold the activity, and nulling the
    // field lets the view be collected.
    viewNoResultYet.setOnClickListener(null);
    viewNoResultYet = null;
    viewAccepted.setOnClickListener(null);
    viewAccepted = null;
    viewInDeviation.setOnClickListener(null);
    viewInDeviation = null;
    viewToBeCut.setOnClickListener(null);
    viewToBeCut = null;
    viewToBeRepaired.setOnClickListener(null);
    viewToBeRepaired = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewToggleDrawer.setOnClickListener(null);
    viewToggleDrawer = null;
    viewAddNde.setOnClickListener(null);
    viewAddNde = null;
    viewDispatchCamera.setOnClickListener(null);
    viewDispatchCamera = null;
    viewDispatchGallery.setOnClickListener(null);
    viewDispatchGallery = null;
  }
}
