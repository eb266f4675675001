/*
 * Scans QR and Code 39 barcodes with the camera and hands the distinct values to
 * ScanCodeResultActivity. onResume builds a detector and camera source and registers a surface
 * callback; once the surface exists the camera starts and a background thread waits for the first
 * code, then after a short delay either forwards a lone result or reveals the layout so the user
 * can press Done. Detections, the polling thread and the Done button share the barcodes list and
 * the scanStopped flag, which ends collection. onPause releases the camera, removes the callback
 * and interrupts the polling.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.melsano.princetime.R;

public class ScanCodeActivity extends BaseActivity {
   private SurfaceView surfaceView;
   CameraSource cameraSource;
   private TextView barcodeCounter;
   View scanBar;
   Animation scanAnimation;
   /**
    * Once true, later detections are ignored; Done and the automatic single-result hand-off set
    * it.
    */
   boolean scanStopped = false;
   /**
    * Distinct raw values in the order first seen, so a code held in view for many frames counts
    * once.
    */
   List<String> barcodes = new ArrayList<>();
   /** The surface callback that onResume added, and the polling thread that it started. */
   private SurfaceHolder.Callback surfaceCallback;
   private Thread pollThread;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_scan_code);

      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      scanBar = findViewById(R.id.vBar_code_scanner);
      surfaceView = findViewById(R.id.surfaceView_code_scanner);
      barcodeCounter = findViewById(R.id.tvBarcodeCounter_activity_scan_code);
      findViewById(R.id.btnDone_activity_scan_code).setOnClickListener(this::onDoneClick);
      scanAnimation = AnimationUtils.loadAnimation(this, R.anim.code_scanner);
      scanAnimation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
            scanBar.setVisibility(View.VISIBLE);

         }

         @Override
         public void onAnimationEnd(Animation animation) {
            scanBar.setVisibility(View.INVISIBLE);
         }

         @Override
         public void onAnimationRepeat(Animation animation) {

         }
      });
      // Tapping this overlay closes the screen without passing any result on, unlike Done.
      findViewById(R.id.transparentLayoutWithAHole_activity_scan_code).setOnClickListener(this::onCloseClick);
      Toast.makeText(this, "Tap screen to close scanning", Toast.LENGTH_LONG).show();

   }

   private void onDoneClick(View view) {
      // Stopping collection first keeps a late detection from changing the list while
      // returnResults reads it.
      scanStopped = true;
      returnResults();
   }

   private void onCloseClick(View view) {
      finish();
   }

   @Override
   public void onResume() {
      super.onResume();

      // A new detector and camera source are built on every resume because onPause releases the
      // previous camera source.
      BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
          // barcode format flags
          .setBarcodeFormats(Barcode.QR_CODE | Barcode.CODE_39)
          .build();

      barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
               // Runs on the camera source's frame thread, so the counter update is posted to the
               // UI thread; nothing is added once scanStopped is set.
               SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
               int size = barcodeSparseArray.size();
               if (size != 0 && !scanStopped) {
                  for (int i = 0; i < size; i++) {
                     Barcode barcode = barcodeSparseArray.valueAt(i);
                     String raw = barcode.rawValue;
                     // The same code seen in ten frames is added once and bumps the counter once.
                     if (!barcodes.contains(raw)) {
                        barcodes.add(raw);
                        runOnUiThread(() -> updateCounter());
                     }
                  }
               }
            }

            @Override
            public void release() {
            }
         });
      cameraSource = new CameraSource.Builder(this, barcodeDetector)
          .setAutoFocusEnabled(true)
          .build();

      // adds callback for when camera surface is created and ready
      surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
         @Override
         public void surfaceCreated(SurfaceHolder holder) {
            try {
               // start draws the preview onto this holder, so it can only run once the surface
               // exists.
               cameraSource.start(holder);
               scanBar.bringToFront();
               scanBar.startAnimation(scanAnimation);

               // A fresh polling thread per surface; onPause reaches it through pollThread to
               // interrupt it.
               pollThread = new Thread(() -> waitForResults());
               pollThread.start();
            } catch (IOException ie) {
               // If the camera cannot start, no polling thread is created and only the dialog
               // reports it.
               ie.printStackTrace();
               new AlertDialog.Builder(ScanCodeActivity.this)
                   .setMessage("Camera isn't started")
                   .create()
                   .show();
            }
         }

         @Override
         public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // no implemantation needed
         }

         @Override
         public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops preview and detection only; the camera source itself is released in onPause.
            cameraSource.stop();
         }

         // Waits until the first barcode arrives. An interrupt, from onPause, ends the polling.
         private void waitForResults() {
            // Checks every 200 ms until the detector has added a first code.
            while (barcodes.size() == 0) {
               try {
                  Thread.sleep(200);
               } catch (InterruptedException e) {
                  return;
               }
            }
            // After the first code it waits 1111 ms on the main thread, so further codes in view
            // can still be collected before checkSingleResult decides.
            new Handler(Looper.getMainLooper()).postDelayed(() -> checkSingleResult(), 1111);
         }
      });

   }

   @Override
   public void onPause() {
      super.onPause();
      // Releasing here is why onResume builds a new camera source each time.
      cameraSource.release();
      // onResume adds its callback again, and the next surface starts a new polling thread.
      surfaceView.getHolder().removeCallback(surfaceCallback);
      if (pollThread != null) {
         pollThread.interrupt();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   private void updateCounter() {
      // One code reads "Barcode: 1", three read "Barcodes: 3"; the counter is only updated after
      // an add, so the size is at least one.
      String counterTxt = barcodes.size() > 1 ? "Barcodes: " : "Barcode: ";
      counterTxt += barcodes.size();

      barcodeCounter.setText(counterTxt);
   }

   private void returnResults() {
      String message;
      boolean isMore;
      // With nothing found the user is told and the screen closes without starting the result
      // screen.
      if (barcodes.size() == 0) {
         Toast.makeText(this, "No Barcode found", Toast.LENGTH_LONG).show();
         finish();
         return;
      } else if (barcodes.size() == 1) {
         isMore = false;
         message = barcodes.get(0);

         Log.i("::ff, ", "receiveDetections: " + message);
      } else {
         isMore = true;
         StringBuilder sb = new StringBuilder();
         // Joins the values with "::", so A, B and C become "A::B::C" with moreThanOneResult true.
         for (int i = 0; i < barcodes.size(); i++) {
            String barcode = barcodes.get(i);
            Log.i("::ff, ", "receiveDetections: " + barcode);
            sb.append(barcode);
            if (i != barcodes.size() - 1) {
               sb.append("::");
            }
         }

         message = sb.toString();
      }

      // ScanCodeResultActivity splits the message on the same separator when moreThanOneResult is
      // true.
      Intent intent = new Intent(this, ScanCodeResultActivity.class);
      intent.putExtra("result", message);
      intent.putExtra("moreThanOneResult", isMore);
      startActivity(intent);
      // Finishing here means back from the result screen does not return to the scanner.
      finish();
   }

   private void checkSingleResult() {
      // After a close or Done the screen is finishing, and nothing more is handed on.
      if (isFinishing()) {
         return;
      }
      // Exactly one code after the delay is handed on automatically; with two or more the user
      // decides with Done.
      if (barcodes.size() == 1) {
         scanStopped = true;
         runOnUiThread(() -> returnResults());

      } else {
         // Fades this layout to full opacity over 333 ms and leaves the screen waiting for Done.
         findViewById(R.id.ll_activity_scan_code)
             .animate()
             .alpha(1.0f)
             .setDuration(333);
      }
   }
}
