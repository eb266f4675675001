/*
 * Routes codes from ScanCodeActivity: if any code is not a known ActionCommand, the first such
 * code goes to ScanCodeResultUnknownActivity; otherwise all codes are shown in a
 * WorkfoldersScanResultFragment for the session's selected project. The session's active screen
 * and the static workfoldersShown flag are set before the fragment is added. Back presses pop the
 * fragment back stack or ask the fragment to return to its workfolder list, depending on screen
 * width and the active screen.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import nl.melsano.PrinceApplication;
import nl.melsano.models.ActionCommand;
import nl.melsano.models.AppState;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.WorkfoldersScanResultFragment;
import nl.melsano.util.UiHelper;


public class ScanCodeResultActivity extends BaseActivity {
   /**
    * Public static flag set to true whenever the result fragment is added; nothing in this class
    * clears it.
    */
   public static boolean workfoldersShown = false;

   WorkfoldersScanResultFragment resultFragment;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      // Don't let the device to sleep
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      tag = getClass().getSimpleName();
      // Both extras come from ScanCodeActivity; without a result there is nothing to show and the
      // screen closes.
      boolean isMore = getIntent().getBooleanExtra("moreThanOneResult", false);
      String result = getIntent().getStringExtra("result");
      if (result == null) {
         finish();
         return;
      } else {
         String unknownResult = null;
         boolean checkUnknown = false;
         if (isMore) {
            // Splits on the separator ScanCodeActivity joins with, so "A::B" yields A and B; the
            // first whose kind is UNKNOWN is the only one passed on.
            String[] split = result.split("::");

            loop:
            for (String nextResult : split) {
               ActionCommand actionCommand = new ActionCommand(nextResult);
               if (actionCommand.kind == ActionCommand.Kind.UNKNOWN) {
                  unknownResult = nextResult;
                  checkUnknown = true;
                  break loop;
               }
            }
         } else {
            ActionCommand actionCommand = new ActionCommand(result);
            if (actionCommand.kind == ActionCommand.Kind.UNKNOWN) {
               unknownResult = result;
               checkUnknown = true;
            }
         }
         // A single unknown code replaces this screen with the unknown-result screen, even when
         // the other codes are known.
         if (checkUnknown) {
            Intent intent = new Intent(this, ScanCodeResultUnknownActivity.class);
            intent.putExtra("scanCodeResult", unknownResult);
            startActivity(intent);
            finish();
            return;
         }
      }

      // Set before the project check, so the active screen reads WORKFOLDERS even if this screen
      // then closes.
      PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
      ProjectRecord project = PrinceApplication.getInstance().getSession().selectedProject;
      if (project == null) {
         Toast.makeText(this,
             "Unable to get selected project, please, refresh the selected project by going projects screen and selecting a work folder again",
             Toast.LENGTH_LONG).show();
         finish();
         return;
      }

      workfoldersShown = true;
      // This intent is never started; it only gathers the extras that become the fragment's
      // arguments, including the raw joined result.
      Intent intent = new Intent("container-switch-fragment");
      intent.putExtra("targetFragmentName", WorkfoldersScanResultFragment.class.getSimpleName());
      intent.putExtra("PROJECT_RMT_DB_NAME", project.rmtDbName);
      intent.putExtra("PROJECT_RECORD_GUID", project.recordGuid);
      intent.putExtra("PROJECT_NUM", project.num);
      intent.putExtra("scanCodeResult", result);
      intent.putExtra("moreThanOneResult", isMore);
      resultFragment = new WorkfoldersScanResultFragment();
      resultFragment.setArguments(intent.getExtras());

      // Added without addToBackStack, so the back stack holds only transactions made after this
      // one.
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.fragment_container, resultFragment, "WorkfoldersScanResultFragment")
          .commit();
   }

   @Override
   public void onBackPressed() {
      // A sync is posted on every back press, before any navigation.
      UiHelper.postSync();
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
         // Wide screens, and any active screen other than the four workfolder detail screens, pop
         // normally; on a narrow screen showing one of those four, the fragment is told to show
         // its workfolder list.
         if (getResources().getBoolean(R.bool.wide_screen)
             || (PrinceApplication.getInstance().getSession().activeFragment != AppState.Screen.WORKFOLDER_ITEMS
             && PrinceApplication.getInstance().getSession().activeFragment != AppState.Screen.WORKFOLDER_ATTACHMENTS
             && PrinceApplication.getInstance().getSession().activeFragment != AppState.Screen.WORKFOLDER_ATTACHMENTS_FOR_FINDINGS
             && PrinceApplication.getInstance().getSession().activeFragment != AppState.Screen.WORKFOLDER_FINDINGS)) {
            getSupportFragmentManager().popBackStack();
         } else {
            resultFragment.showWorkfolderList();
         }
      } else {
         // With an empty back stack this falls through to the default, which closes the activity.
         super.onBackPressed();
      }
   }
}
