/*
 * Shows a modal progress dialog that cannot be cancelled, with an optional message. newInstance
 * stores the message in the fragment's arguments under "message", and onCreateView reads it back.
 * A null or empty message hides the text view.
 */
package nl.melsano.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.melsano.princetime.R;

public class ProgressDialog extends DialogFragment {

   public static ProgressDialog newInstance(String message) {
      ProgressDialog frag = new ProgressDialog();
      Bundle args = new Bundle();
      args.putString("message", message);
      // Arguments, unlike fields, are restored when the system re-creates the fragment.
      frag.setArguments(args);
      return frag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_progress_dialog, container, false);

      // getDialog returns non-null only while the fragment is shown as a dialog.
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Back presses and outside taps no longer close the dialog, so the caller must dismiss it.
      setCancelable(false);
      super.onCreate(savedInstanceState);

      if(getDialog().getWindow() != null) {
         // A transparent window background leaves only the layout's own drawing visible.
         getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      }

      String title = null;
      if(getArguments() != null) {
         title = getArguments().getString("message");
      }
      TextView txtTitle = v.findViewById(R.id.txtMessage);
      // isEmpty is true for both null and "", so either one hides the message.
      if(!TextUtils.isEmpty(title)) {
         txtTitle.setText(title);
         txtTitle.setVisibility(View.VISIBLE);
      } else {
         txtTitle.setVisibility(View.GONE);
      }

      return v;
   }
}
