package nl.melsano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.AppState;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.ContextFragment;
import nl.melsano.ui.fragment.ContextItemsFragment;
import nl.melsano.ui.fragment.PPProjectsFragment;
import nl.melsano.ui.fragment.ProjectsFragment;
import nl.melsano.ui.fragment.SettingsDialogFragment;
import nl.melsano.ui.fragment.WorkfoldersFragment;

/**
 * The main screen: a fragment container under the navigation drawer. Screens are switched with
 * switchFragment, each on the back stack. Without a stored login it hands over to the login screen.
 */
public class MainActivity extends SwitchBaseActivity {

    /**
     * These statics are shared across screens and read by AskQuestionActivity. setCurrentProject
     * replaces the defaults "0" and "tool".
     */
    public static String selectedProjectName;
    public static String selectedProjectId = "0";
    public static String selectedTool = "tool";

    public ContextItemsFragment contextItemsFragment;
    public WorkfoldersFragment workfoldersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs before setContentView. The return stops onCreate, because finish() does
        // not end it.
        if (!DatabaseManager.settings.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Its own items first; SwitchBaseActivity handles the rest.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id != R.id.nav_projects && id != R.id.nav_workfolders && id != R.id.nav_contexts && id != R.id.nav_scan_code
                    && id != R.id.nav_settings) {
                return onNavigationItemSelected(item);
            }
            toggleDrawer();
            if (id == R.id.nav_projects) {
                switchFragment(new Intent().putExtra("targetFragmentName", ProjectsFragment.class.getSimpleName()));
            } else if (id == R.id.nav_workfolders) {
                switchFragment(new Intent().putExtra("targetFragmentName", PPProjectsFragment.class.getSimpleName()));
            } else if (id == R.id.nav_contexts) {
                openContexts();
            } else if (id == R.id.nav_scan_code) {
                startActivity(new Intent(this, ScanCodeActivity.class));
            } else {
                SettingsDialogFragment.newInstance().show(getSupportFragmentManager(), "SettingsDialogFragment");
            }
            // Returning false leaves the tapped item unmarked in the drawer.
            return false;
        });

        TextView txtDrawerTitle = navigationView.getHeaderView(0).findViewById(R.id.txtDrawerTitle);
        txtDrawerTitle.setText(Html.fromHtml(
                "<b>" + getString(R.string.app_name) + "</b> &nbsp;|&nbsp;  " + "v1.3.6.7"
        ));

        // The first screen is the project list.
        PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.PROJECTS;
        // After recreation the fragment manager restores the shown fragment. Adding one again
        // would stack a second ProjectsFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ProjectsFragment())
                    .commit();
        }
    }

    /**
     * Where the layout shows one list at a time, back returns from the attachment list of a context
     * item to the items, as the screen's own back button does, and from a workfolder's items,
     * findings or attachments to the workfolders.
     */
    @Override
    public void onBackPressed() {
        if (contextItemsFragment != null && contextItemsFragment.isVisible()
                && "attachments".equals(PrinceApplication.getInstance().contextItemLabel)
                && contextItemsFragment.getView().findViewById(R.id.tab_horizontal_screen) == null) {
            // Clicking the button runs its own handler, so back and the button do the same thing.
            contextItemsFragment.getView().findViewById(R.id.btnWorkfolderItemsBack).performClick();
            return;
        }
        AppState.Screen screen = PrinceApplication.getInstance().getSession().activeFragment;
        if (workfoldersFragment != null && workfoldersFragment.isVisible() && !getResources().getBoolean(R.bool.wide_screen)
                && screen != AppState.Screen.WORKFOLDERS && screen != AppState.Screen.PROJECTS) {
            workfoldersFragment.showWorkfolderList();
            return;
        }
        // Otherwise the last fragment transaction is popped, or the activity finishes when the
        // back stack is empty.
        super.onBackPressed();
    }

    /**
     * Results of activities that the workfolders screen starts through this activity (an added
     * attachment, the item actions) go on to that screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (workfoldersFragment != null && workfoldersFragment.isAdded()) {
            workfoldersFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the contexts of the project last chosen in the project list, with the arguments that
     * the project list sends.
     */
    private void openContexts() {
        ProjectRecord project = PrinceApplication.getInstance().getSession().selectedProject;
        if (project == null) {
            Toast.makeText(this, "Please select a project", Toast.LENGTH_SHORT).show();
            return;
        }
        switchFragment(new Intent()
                .putExtra("targetFragmentName", ContextFragment.class.getSimpleName())
                .putExtra("projectRmtdbname", project.rmtDbName)
                .putExtra("projectRecordguid", project.recordGuid)
                .putExtra("PROJECT_NUM", project.num));
    }

    public void openDrawer() {
        toggleDrawer();
    }

    /**
     * Shows the fragment of nl.melsano.ui.fragment named by the extra "targetFragmentName", with
     * the intent's extras as its arguments.
     */
    public void switchFragment(Intent intent) {
        Fragment fragment;
        try {
            // The extra is a simple class name, for example "ProjectsFragment" gives
            // "nl.melsano.ui.fragment.ProjectsFragment". The class needs a public no-argument
            // constructor. An unknown or missing name throws IllegalArgumentException.
            fragment = (Fragment) Class.forName("nl.melsano.ui.fragment." + intent.getStringExtra("targetFragmentName"))
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        // All extras become the fragment's arguments, targetFragmentName included.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void setCurrentProject(String projectNum, String rmtDbName) {
        selectedProjectId = projectNum;
        selectedTool = rmtDbName;
    }

    public static void setProjectName(String name) {
        selectedProjectName = name;
    }
}
