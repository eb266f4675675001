/*
 * Shows a dialog with the app name, a fixed description, the stored user name, and the selected
 * project's name and number. The project values come from a sticky EventBus ProjectInfo received
 * in onEvent. When no such event has set them, they come from MainActivity's static fields. The
 * fragment registers with EventBus in onCreateView and unregisters in onDestroy. The layout is
 * inflated only while rootView is null, and later calls return the same view.
 */
package nl.melsano.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.session.ProjectInfo;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog fragment showing the user name and the currently selected project.
 */
public class UserInformationDialogFragment extends DialogFragment {
    private static final String TAG = "UserInformationDialogFragment";
    private TextView userNameView;
    private TextView projectNameView;
    private TextView projectIdView;
    private View rootView;
    /**
     * Set by onEvent; a null name means no ProjectInfo has arrived, and onCreateView then falls
     * back to MainActivity.
     */
    private String projectName;
    private int projectId;

    /**
     * Static constructor of this class.
     *
     * @return a new instance of this class
     */
    public static UserInformationDialogFragment newInstance() {
        return new UserInformationDialogFragment();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // Registering before the fields are read matters: on the main thread, EventBus hands a
        // sticky ProjectInfo to this MAIN-mode subscriber during register, so projectName may
        // already be set below.
        EventBus.getDefault().register(this);
        // After the first inflation the view is reused, so its texts are not refreshed on later
        // calls.
        if (rootView == null) {
            rootView = inflater
                    .inflate(
                            R.layout.fragment_user_information,
                            container,
                            false);
            final TextView appName =
                    rootView.findViewById(R.id.tvAppName_fragment_user_information);
            final TextView appDescription =
                    rootView.findViewById(R.id.tvSubDetail_fragment_user_information);
            final String name = requireContext().getResources().getString(R.string.app_name);
            // The app name must contain a space. For example, "Ab Cd Ef" becomes "AB Cd": the
            // first word is uppercased, the second is kept and the rest is dropped.
            final String[] split = name.split(" ");
            appName.setText(split[0].toUpperCase() + " " + split[1]);
            String appInformation = "Registration time of PRINCE projects";
            appDescription.setText(appInformation);

            userNameView = rootView.findViewById(R.id.txtUserName);
            projectNameView = rootView.findViewById(R.id.txtProjectName);
            projectIdView = rootView.findViewById(R.id.txtProjectID);
            // Any exception while filling the texts is only logged, and the texts not yet set stay
            // as the layout had them.
            try {
                userNameView.setText(DatabaseManager.settings.getUsername());
                // Values received from the event take precedence over MainActivity's fields.
                if (projectName != null) {
                    projectNameView.setText(projectName);
                    projectIdView.setText(projectId + "");
                } else {
                    projectName = MainActivity.selectedProjectName;
                    projectId = Integer.valueOf(MainActivity.selectedProjectId);

                    if (projectName == null) {
                        projectNameView.setText("-");
                        projectIdView.setText("-");
                    } else if (projectName.equals("tool") && projectId == 0) {
                        projectNameView.setText("-");
                        projectIdView.setText("-");
                    } else {
                        projectNameView.setText(projectName);
                        projectIdView.setText(projectId + "");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "User Info generation problem.");
            }
        }
        return rootView;
    }

    // Puts a marker into the bundle when it is empty.
    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // The marker check runs after super, so it sees whatever the superclass has already saved.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState.isEmpty()) {
            savedInstanceState.putBoolean("bug:fix", true);
        }
    }

    /**
     * Stores the project name and id from the received ProjectInfo.
     *
     * @param event the submitted ProjectInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ProjectInfo event) {
        // Only the fields change, and views already filled are not updated. Because the
        // subscription is sticky, the most recently posted ProjectInfo is also delivered when a subscriber
        // registers.
        projectName = event.projectName;
        // projectNum is stored as the int shown later in projectIdView.
        projectId = event.projectNum;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in onCreateView, so no ProjectInfo
        // reaches the fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
