/*
 * Shows the raw text of a scanned code that was not recognised, taken from the scanCodeResult
 * extra, and closes when its back button is tapped.
 */
package nl.melsano.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import nl.melsano.princetime.R;

public class ScanCodeResultUnknownActivity extends AppCompatActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_scan_code_result_unknown);

      // A missing extra gives null, which leaves the text view empty.
      String scanResult = getIntent().getStringExtra("scanCodeResult");

      findViewById(R.id.imgBtnBack_activity_scan_code_result_unknown).setOnClickListener(this::onBackClick);
      ((TextView) findViewById(R.id.tvUnknownScanCodeResult)).setText(scanResult);
   }

   private void onBackClick(View view) {
      finish();
   }
}
