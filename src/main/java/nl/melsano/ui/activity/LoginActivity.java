/*
 * Collects the typed credentials into a bundle, runs them through an ApiRequestLoader with id 0,
 * and branches on the response's error alone.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.LoginFailException;
import nl.melsano.princetime.R;

/**
 * Asks for the username and password and logs in through the loader's "getLogin" service. On
 * success the main screen replaces it; otherwise the error shows below the button.
 */
public class LoginActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Response2> {

    private EditText txtUsername;
    private EditText txtPassword;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        txtError = findViewById(R.id.txtError);
        findViewById(R.id.btnLogin).setOnClickListener(this::login);
    }

    private void login(View view) {
        closeKeyboard(view);
        // The old error is hidden first, so a stale message never stays visible while the new
        // attempt runs.
        txtError.setVisibility(View.GONE);
        Bundle args = new Bundle();
        args.putString("requestService", "getLogin");
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        args.putString("username", txtUsername.getText().toString().trim());
        args.putString("password", txtPassword.getText().toString());
        // restartLoader drops any earlier loader with id 0 and starts a new one with these args,
        // so each tap sends a fresh request instead of reusing an old result.
        LoaderManager.getInstance(this).restartLoader(0, args, this);
    }

    @NonNull
    @Override
    public Loader<Response2> onCreateLoader(int id, Bundle args) {
        return new ApiRequestLoader(this, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Response2> loader, Response2 response) {
        // Success is judged only by a null error; data is not read.
        if (response.error == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // LoginFailException gets the wrong-credentials text; every other error type gets the
            // unreachable-server text.
            txtError.setText(response.error instanceof LoginFailException
                    ? "Wrong username or password." : "The server can't be reached.");
            txtError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Response2> loader) {
    }
}
