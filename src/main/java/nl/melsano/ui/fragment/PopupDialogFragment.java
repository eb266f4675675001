/*
 * Shows a yes/no popup whose title is the text given to setMessage in upper case, and reports the
 * user's choice to listener before dismissing itself. setMessage must run before the view is
 * created, because the title is read only in onCreateView. listener must be set before either
 * button is tapped.
 */
package nl.melsano.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.melsano.princetime.R;

public class PopupDialogFragment extends DialogFragment {
   private static final String TAG = "PopupDialogFragment";
   private Button yesButton;
   private Button noButton;
   private TextView titleView;
   /**
    * Stored in upper case; stays null until setMessage runs.
    */
   private String message;

   public interface OnPopupActionListener {
      void onYes();
      void onNo();
   }

   /**
    * Must be set before a button is tapped, because both click handlers call it without a null
    * check.
    */
   public OnPopupActionListener listener;

   public static PopupDialogFragment newInstance() {
      return new PopupDialogFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.dialog_popup, container, true);
      titleView = v.findViewById(R.id.popupTitle);
      titleView.setText(message);
      yesButton = v.findViewById(R.id.btnYes);
      noButton = v.findViewById(R.id.btnNo);
      yesButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // The callback runs first, and the dialog closes after it returns.
            listener.onYes();
            dismiss();
         }
      });
      noButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            listener.onNo();
            dismiss();
         }
      });

      return v;
   }

   public void setMessage(String message) {
      // Uses the default locale, so "delete?" becomes "DELETE?"; a null message throws
      // NullPointerException.
      this.message = message.toUpperCase();
   }
}
