package nl.melsano.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Keeps the attached context in activity when it is an Activity. Any other context leaves the
 * field as it was, null at first.
 */
public class BaseFragment extends Fragment {

    public Activity activity;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void a(Context context) {
        super.a(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public final void e() {
        super.e();
    }
}
