/*
 * Binds the add-item screen. The constructor looks up each required view in source, stores it in
 * the matching field of the target activity, and attaches a debounced listener that forwards
 * clicks to the target's handler. Each clickable view is also held in this object's own fields,
 * because unbind() clears the target's fields first and still needs those views to detach their
 * listeners. The constructor must run before unbind(), and unbind() may run only once per binding.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

/**
 * Wires the views of activity_add_item onto AddItemActivity's fields and its six click handlers
 * onto their views. unbind() reverses this exactly once.
 */
public class AddItemActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); unbind() treats null here as a sign that it was
   * already called.
   */
  private AddItemActivity target;

  /**
   * Kept apart from target.btnAddPunchItem because unbind() nulls that field first and still needs
   * the view to remove its listener.
   */
  private View btnAddPunchItemView;

  private View workFolderView;

  private View documentView;

  /**
   * The back, camera and gallery views have no field on the target, so these fields are this
   * binding's only references to them.
   */
  private View btnAddPuncItemsBackView;

  private View addCameraView;

  private View addGalleryView;

  public AddItemActivity_ViewBinding(final AddItemActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, naming this description string, when source
    // has no view with this id; castView throws the same way when the view is not a TextView.
    view = Utils.findRequiredView(source, R.id.btnAddPunchItem, "field 'btnAddPunchItem' and method 'addPunchItemAction'");
    target.btnAddPunchItem = Utils.castView(view, R.id.btnAddPunchItem, "field 'btnAddPunchItem'", TextView.class);
    btnAddPunchItemView = view;
    // A debouncing listener drops further clicks that arrive before the current one has been
    // handled, so a double tap returns the result once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The handler receives the clicked view, which is this same button.
        target.addPunchItemAction(clicked);
      }
    });
    // findRequiredViewAsType does the lookup and the type check in one call and fails by the same
    // rules.
    target.txtAddPuncItemsPageTitle = Utils.findRequiredViewAsType(source, R.id.txtAddPuncItemsPageTitle, "field 'txtAddPuncItemsPageTitle'", TextView.class);
    target.txtGrpItemCde = Utils.findRequiredViewAsType(source, R.id.txtGrpItemCde, "field 'txtGrpItemCde'", TextView.class);
    target.txtToolbarIcon1Item = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon1Item, "field 'txtToolbarIcon1Item'", TextView.class);
    view = Utils.findRequiredView(source, R.id.work_folder, "field 'workFolder' and method 'workFolder'");
    target.workFolder = Utils.castView(view, R.id.work_folder, "field 'workFolder'", FrameLayout.class);
    workFolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.workFolder();
      }
    });
    view = Utils.findRequiredView(source, R.id.document, "field 'document' and method 'document'");
    target.document = Utils.castView(view, R.id.document, "field 'document'", FrameLayout.class);
    documentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.document();
      }
    });
    target.descriptionFolder = Utils.findRequiredViewAsType(source, R.id.description_folder, "field 'descriptionFolder'", LinearLayout.class);
    target.descriptionItem = Utils.findRequiredViewAsType(source, R.id.description_item, "field 'descriptionItem'", LinearLayout.class);
    target.img01 = Utils.findRequiredViewAsType(source, R.id.img_01, "field 'img01'", ImageView.class);
    target.img02 = Utils.findRequiredViewAsType(source, R.id.img_02, "field 'img02'", ImageView.class);
    target.img03 = Utils.findRequiredViewAsType(source, R.id.img_03, "field 'img03'", ImageView.class);
    target.img04 = Utils.findRequiredViewAsType(source, R.id.img_04, "field 'img04'", ImageView.class);
    target.imgToolbarIcon1 = Utils.findRequiredViewAsType(source, R.id.imgToolbarIcon1, "field 'imgToolbarIcon1'", ImageView.class);
    // These two are only checked as TextView, so any TextView subclass in the layout, such as an
    // EditText, passes the cast.
    target.edtDescriptionItem = Utils.findRequiredViewAsType(source, R.id.edtDescriptionItem, "field 'edtDescriptionItem'", TextView.class);
    target.edtDescriptionFolder = Utils.findRequiredViewAsType(source, R.id.edtDescriptionFolder, "field 'edtDescriptionFolder'", TextView.class);
    // Bound only for its click handler; no field of the target receives this view.
    view = Utils.findRequiredView(source, R.id.btnAddPuncItemsBack, "method 'btnAddPuncItemsBack'");
    btnAddPuncItemsBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnAddPuncItemsBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_camera, "method 'dispatchCameraAction'");
    addCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.dispatchCameraAction(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_gallery, "method 'dispatchGalleryAction'");
    addGalleryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.dispatchGalleryAction(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // The field is copied to a local and nulled before any other step, so a second call fails at
    // the check instead of clearing fields that are already gone.
    AddItemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All fields set in the constructor are cleared here, so the activity can no longer hold on to
    // its views; dereferencing any of them afterwards throws NullPointerException.
    target.btnAddPunchItem = null;
    target.txtAddPuncItemsPageTitle = null;
    target.txtGrpItemCde = null;
    target.txtToolbarIcon1Item = null;
    target.workFolder = null;
    target.document = null;
    target.descriptionFolder = null;
    target.descriptionItem = null;
    target.img01 = null;
    target.img02 = null;
    target.img03 = null;
    target.img04 = null;
    target.imgToolbarIcon1 = null;
    target.edtDescriptionItem = null;
    target.edtDescriptionFolder = null;

    // Detaching the listeners drops their references to target.
    btnAddPunchItemView.setOnClickListener(null);
    btnAddPunchItemView = null;
    workFolderView.setOnClickListener(null);
    workFolderView = null;
    documentView.setOnClickListener(null);
    documentView = null;
    btnAddPuncItemsBackView.setOnClickListener(null);
    btnAddPuncItemsBackView = null;
    addCameraView.setOnClickListener(null);
    addCameraView = null;
    addGalleryView.setOnClickListener(null);
    addGalleryView = null;
  }
}
