/*
 * Keeps any open ConnectionWheelPickerDialogFragment as wide as the activity's content layout: on
 * every layout change it walks the activity's fragments and resizes each such dialog's window to
 * that width, keeping the window's current height.
 */
package nl.melsano.ui.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import nl.melsano.ui.fragment.ConnectionWheelPickerDialogFragment;

final class ContentLayoutChangeListener implements View.OnLayoutChangeListener {
   final SwitchConnectionActivity activity;

   ContentLayoutChangeListener(SwitchConnectionActivity activity) { this.activity = activity; }

   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      List<Fragment> fragmentList = this.activity.getSupportFragmentManager().getFragments();
      if (fragmentList != null){
         for (Fragment fragment : fragmentList){

           if (fragment instanceof ConnectionWheelPickerDialogFragment) {
               ConnectionWheelPickerDialogFragment cwp = (ConnectionWheelPickerDialogFragment) fragment;
               int i = this.activity.contentLinearLayout.getWidth();
               // A zero width, as before the layout is measured, is skipped, so the dialog keeps
               // its previous width and stored contentWidth.
               if (i != 0) {
                  cwp.contentWidth = i;
                  cwp.getDialog().getWindow().setLayout(cwp.contentWidth, cwp.getDialog().getWindow().getAttributes().height);
               }
            }
         }
      }
   }
}
