/*
 * Static UI helpers for showing and hiding the soft keyboard, stripping accents, and posting
 * events on the default EventBus. Sync requests and timer commands are posted sticky, so EventBus
 * keeps the latest one of each event class and hands it to subscribers that register later. Dialog
 * messages are posted plainly and reach only subscribers already registered.
 */
package nl.melsano.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

import java.text.Normalizer;

import nl.melsano.models.session.Command;
import nl.melsano.models.session.SyncEvent;
import nl.melsano.models.session.DialogMessage;

public final class UiHelper {

    public static void showKeyboard(Activity activity, EditText editText) {
        // The view takes focus first so the input method has a target to show the keyboard for.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        editText.performClick();
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static String stripAccents(String s) {
        // NFKD splits an accented letter into its base letter plus a combining mark, and the next
        // line then drops every non-ASCII character. So "é" becomes "e", while a letter with no
        // ASCII decomposition, such as "ß", is removed entirely.
        s = Normalizer.normalize(s, Normalizer.Form.NFKD);
        s = s.replaceAll("[^\\p{ASCII}]", "");
        return s;
    }

    public static void postSync() {
        EventBus.getDefault().postSticky(new SyncEvent());
    }

    public static void postMessage(String message, int kind) {
        EventBus.getDefault().post(new DialogMessage(kind,message));
    }

    public static void startTimer(String itemPath) {
        // All three timer calls post the same Command class, so the sticky slot holds only the
        // latest one: a later STOP replaces a START that no subscriber has received yet.
        EventBus.getDefault().postSticky(new Command(Command.Mode.START, itemPath));
    }

    public static void startTimerDefault() {
        EventBus.getDefault().postSticky(new Command(Command.Mode.START));
    }

    public static void stopTimer() {
        EventBus.getDefault().postSticky(new Command(Command.Mode.STOP));
    }

}
