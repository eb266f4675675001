/*
 * Binds the add-punch screen. Each required view is found in source and stored in the target
 * activity's field, and each clickable view gets a debounced listener that forwards to the
 * target's handler. The clickable views are also held in this object's fields, so unbind() can
 * detach their listeners after nulling the target's fields. Lookups run in the constructor in the
 * order written, so the first view that is missing or of the wrong type stops binding with an
 * IllegalStateException, and the views after it stay unbound.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

/**
 * Wires the views of activity_add_punch_item onto AddPunchActivity's fields and its six click
 * handlers onto their views. unbind() reverses this exactly once.
 */
public class AddPunchActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by the first unbind(); null marks a binding that has already
   * been cleared.
   */
  private AddPunchActivity target;

  private View documentView;

  private View workFolderView;

  private View btnAddPunchItemView;

  private View btnAddPuncItemsBackView;

  private View btnAddImageCameraView;

  private View btnAddImageGalleryView;

  public AddPunchActivity_ViewBinding(final AddPunchActivity target, View source) {
    this.target = target;

    View view;
    // The description string appears in the exception if source lacks R.id.document or, in
    // castView, if that view is not a FrameLayout.
    view = Utils.findRequiredView(source, R.id.document, "field 'document' and method 'document'");
    target.document = Utils.castView(view, R.id.document, "field 'document'", FrameLayout.class);
    documentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // document() and workFolder() take no argument, so the clicked view is dropped here.
        target.document();
      }
    });
    view = Utils.findRequiredView(source, R.id.work_folder, "field 'workFolder' and method 'workFolder'");
    target.workFolder = Utils.castView(view, R.id.work_folder, "field 'workFolder'", FrameLayout.class);
    workFolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.workFolder();
      }
    });
    // findRequiredViewAsType combines the lookup and the type check and fails the same way as the
    // two-step calls.
    target.txtSolutionTitleFolder = Utils.findRequiredViewAsType(source, R.id.txtSolutionTitleFolder, "field 'txtSolutionTitleFolder'", TextView.class);
    target.txtSolutionTitleItem = Utils.findRequiredViewAsType(source, R.id.txtSolutionTitleItem, "field 'txtSolutionTitleItem'", TextView.class);
    target.edtSolutionFolder = Utils.findRequiredViewAsType(source, R.id.edtSolutionFolder, "field 'edtSolutionFolder'", TextView.class);
    target.edtSolutionItem = Utils.findRequiredViewAsType(source, R.id.edtSolutionItem, "field 'edtSolutionItem'", TextView.class);
    target.descriptionFolder = Utils.findRequiredViewAsType(source, R.id.description_folder, "field 'descriptionFolder'", LinearLayout.class);
    target.descriptionItem = Utils.findRequiredViewAsType(source, R.id.description_item, "field 'descriptionItem'", LinearLayout.class);
    // Unlike the add-item binding, these description fields are checked as EditText, so the layout
    // must supply an EditText or a subclass of it here.
    target.edtDescriptionFolder = Utils.findRequiredViewAsType(source, R.id.edtDescriptionFolder, "field 'edtDescriptionFolder'", EditText.class);
    target.edtDescriptionItem = Utils.findRequiredViewAsType(source, R.id.edtDescriptionItem, "field 'edtDescriptionItem'", EditText.class);
    // The two line views get no type check; a view of any type in the layout is accepted.
    target.edtFolderLine = Utils.findRequiredView(source, R.id.edtFolderLine, "field 'edtFolderLine'");
    target.edtItemLine = Utils.findRequiredView(source, R.id.edtItemLine, "field 'edtItemLine'");
    target.txtGrpItemCde = Utils.findRequiredViewAsType(source, R.id.txtGrpItemCde, "field 'txtGrpItemCde'", TextView.class);
    target.imgToolbarIcon1 = Utils.findRequiredViewAsType(source, R.id.imgToolbarIcon1, "field 'imgToolbarIcon1'", ImageView.class);
    target.txtToolbarIcon1Item = Utils.findRequiredViewAsType(source, R.id.txtToolbarIcon1Item, "field 'txtToolbarIcon1Item'", TextView.class);
    target.img01 = Utils.findRequiredViewAsType(source, R.id.img_01, "field 'img01'", ImageView.class);
    target.img02 = Utils.findRequiredViewAsType(source, R.id.img_02, "field 'img02'", ImageView.class);
    target.img03 = Utils.findRequiredViewAsType(source, R.id.img_03, "field 'img03'", ImageView.class);
    target.img04 = Utils.findRequiredViewAsType(source, R.id.img_04, "field 'img04'", ImageView.class);
    target.txtAddPuncItemsPageTitle = Utils.findRequiredViewAsType(source, R.id.txtAddPuncItemsPageTitle, "field 'txtAddPuncItemsPageTitle'", TextView.class);
    // The add button is both a field and a click target, so it takes the two-step lookup, and its
    // view is also kept for unbind().
    view = Utils.findRequiredView(source, R.id.btnAddPunchItem, "field 'btnAddPunchItem' and method 'addPunchItemAction'");
    target.btnAddPunchItem = Utils.castView(view, R.id.btnAddPunchItem, "field 'btnAddPunchItem'", TextView.class);
    btnAddPunchItemView = view;
    // A debouncing listener drops further clicks that arrive before the current one has been
    // handled, so a double tap queues the finding once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.addPunchItemAction(clicked);
      }
    });
    // The back button and the two image buttons are bound only for clicks; the target has no
    // fields for them, so the fields here are the only references kept.
    view = Utils.findRequiredView(source, R.id.btnAddPuncItemsBack, "method 'btnAddPuncItemsBack'");
    btnAddPuncItemsBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnAddPuncItemsBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddImageCamera, "method 'dispatchCameraAction'");
    btnAddImageCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The camera and gallery handlers receive the clicked view, as the add handler does.
        target.dispatchCameraAction(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddImageGallery, "method 'dispatchGalleryAction'");
    btnAddImageGalleryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.dispatchGalleryAction(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy and the early null make a repeated unbind() throw at the next line instead of
    // clearing fields twice.
    AddPunchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field the constructor set is cleared, so dereferencing any of them in the activity
    // afterwards throws NullPointerException.
    target.document = null;
    target.workFolder = null;
    target.txtSolutionTitleFolder = null;
    target.txtSolutionTitleItem = null;
    target.edtSolutionFolder = null;
    target.edtSolutionItem = null;
    target.descriptionFolder = null;
    target.descriptionItem = null;
    target.edtDescriptionFolder = null;
    target.edtDescriptionItem = null;
    target.edtFolderLine = null;
    target.edtItemLine = null;
    target.txtGrpItemCde = null;
    target.imgToolbarIcon1 = null;
    target.txtToolbarIcon1Item = null;
    target.img01 = null;
    target.img02 = null;
    target.img03 = null;
    target.img04 = null;
    target.txtAddPuncItemsPageTitle = null;
    target.btnAddPunchItem = null;

    // Detaching the listeners drops their references to target.
    documentView.setOnClickListener(null);
    // Each held view is nulled right after its listener is removed, so the binding keeps no view
    // references once unbind() returns.
    documentView = null;
    workFolderView.setOnClickListener(null);
    workFolderView = null;
    btnAddPunchItemView.setOnClickListener(null);
    btnAddPunchItemView = null;
    btnAddPuncItemsBackView.setOnClickListener(null);
    btnAddPuncItemsBackView = null;
    btnAddImageCameraView.setOnClickListener(null);
    btnAddImageCameraView = null;
    btnAddImageGalleryView.setOnClickListener(null);
    btnAddImageGalleryView = null;
  }
}
