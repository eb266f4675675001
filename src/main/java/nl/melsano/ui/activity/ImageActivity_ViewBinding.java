/*
 * Connects ImageActivity's annotated fields and its back-button handler to views found by id in
 * the given root view. The constructor assigns each field, failing with an exception when a view
 * is absent or has the wrong type, and installs a debounced click listener on btnBack. unbind
 * reverses this: it nulls every field and removes the listener, and it may be called only once.
 */
package nl.melsano.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;
import nl.melsano.ui.components.TouchImageView;

public class ImageActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind then fails the check below.
   */
  private ImageActivity target;

  /**
   * Kept so that unbind can detach the click listener.
   */
  private View btnBackView;

  public ImageActivity_ViewBinding(final ImageActivity target, View source) {
    this.target = target;

    View view;
    target.layoutImage = Utils.findRequiredViewAsType(source, R.id.layoutImage, "field 'layoutImage'", LinearLayout.class);
    target.layoutNavigation = Utils.findRequiredViewAsType(source, R.id.layoutNavigation, "field 'layoutNavigation'", LinearLayout.class);
    target.layoutOptions = Utils.findRequiredViewAsType(source, R.id.layoutOptions, "field 'layoutOptions'", LinearLayout.class);
    target.imageTab = Utils.findRequiredViewAsType(source, R.id.imageTab, "field 'imageTab'", FrameLayout.class);
    target.navigationTab = Utils.findRequiredViewAsType(source, R.id.navigationTab, "field 'navigationTab'", FrameLayout.class);
    target.optionsTab = Utils.findRequiredViewAsType(source, R.id.optionsTab, "field 'optionsTab'", FrameLayout.class);
    target.touchImageView = Utils.findRequiredViewAsType(source, R.id.touch_image_view, "field 'touchImageView'", TouchImageView.class);
    target.txtNoLocationInfo = Utils.findRequiredViewAsType(source, R.id.txtNoLocationInfo, "field 'txtNoLocationInfo'", TextView.class);
    target.mapFragmentContainer = Utils.findRequiredViewAsType(source, R.id.mapFragmentContainer, "field 'mapFragmentContainer'", LinearLayout.class);
    target.txtImageTab = Utils.findRequiredViewAsType(source, R.id.txtImageTab, "field 'txtImageTab'", TextView.class);
    target.txtNavigationTab = Utils.findRequiredViewAsType(source, R.id.txtNavigationTab, "field 'txtNavigationTab'", TextView.class);
    // The description string is used only in the error raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'btnBack'");
    btnBackView = view;
    // The debouncing listener makes a fast double tap reach btnBack only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnBack(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    ImageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so that any later call fails fast on the guard.
    this.target = null;

    target.layoutImage = null;
    target.layoutNavigation = null;
    target.layoutOptions = null;
    target.imageTab = null;
    target.navigationTab = null;
    target.optionsTab = null;
    target.touchImageView = null;
    target.txtNoLocationInfo = null;
    target.mapFragmentContainer = null;
    target.txtImageTab = null;
    target.txtNavigationTab = null;

    // Dropping the listener leaves the view without a reference to the activity.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
