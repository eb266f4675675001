/*
 * Gives screens two event-bus subscriptions, active only between onStart and onStop: a sticky
 * Command that shows or hides a single progress dialog, and a DialogMessage shown as an alert. It
 * also provides keyboard hiding and a logout that restarts the app at the login screen.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import nl.melsano.PrinceApplication;
import nl.melsano.models.session.Command;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.ui.fragment.ProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen. While started it shows what UiHelper posts: the progress dialog between a
 * START and a STOP command, and each message.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public String tag = getClass().getSimpleName();
    public final String TAG = getClass().getSimpleName();

    /**
     * Non-null exactly while this screen shows its progress dialog; it makes a second START and a
     * STOP with nothing showing do nothing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Because the subscription is sticky, a Command posted with postSticky before this screen
     * registered is delivered on register, so a screen started during a task still opens or closes
     * its dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCommand(Command command) {
        if (command.mode == Command.Mode.START && progressDialog == null) {
            progressDialog = ProgressDialog.newInstance(command.argument);
            progressDialog.show(getSupportFragmentManager(), "ProgressDialog");
        } else if (command.mode == Command.Mode.STOP && progressDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss can
            // throw after the activity's state has been saved.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DialogMessage message) {
        new AlertDialog.Builder(this)
                .setMessage(message.message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Logs out: the stored credentials and the session cookie are cleared, and the login screen
     * replaces every open screen.
     */
    public void redirectToLogin() {
        PrinceApplication.getInstance().clearAll();
        // NEW_TASK with CLEAR_TASK empties the task before the login screen starts, so Back cannot
        // return to a logged-in screen.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
