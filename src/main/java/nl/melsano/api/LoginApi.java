package nl.melsano.api;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.LoginFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.request.LoginCredentials;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs in with a form post; the session cookie that the server sets is kept by the http client's
 * cookie jar and sent with every later call.
 */
public final class LoginApi {

    private static final String loginUrl = "https://portal.example/tool/static/auth/j_spring_security_check";

    /**
     * The interactive login: the bundle holds "username" and "password". On success they are
     * stored with the logged-in flag, and data is TRUE.
     */
    public final Response2<Boolean> execute(Bundle parameters) {
        Response2<Boolean> response = new Response2<>();
        // A missing key becomes an empty string, which is posted as it is.
        LoginCredentials credentials = new LoginCredentials(parameters.getString("username", ""), parameters.getString("password", ""));
        try {
            if (post(credentials)) {
                // Credentials are stored only after the server has accepted them, so the silent
                // login() later reuses a pair that worked.
                DatabaseManager.settings.setCredentials(credentials.username, credentials.password);
                DatabaseManager.settings.setLoggedIn(Boolean.TRUE);
                response.data = Boolean.TRUE;
            } else {
                response.error = new LoginFailException();
            }
        } catch (IOException e) {
            response.error = new NetworkConnectionException();
        }
        return response;
    }

    /**
     * The silent re-login with the stored credentials, after a call was answered with 302.
     */
    public final boolean login() {
        String username = DatabaseManager.settings.getUsername();
        String password = DatabaseManager.settings.getPassword();
        try {
            // A stored username or password that is null skips the network call and counts as a
            // failed login.
            return username != null && password != null && post(new LoginCredentials(username, password));
        } catch (IOException e) {
            // A network error counts as a failed login, which fetchList reports as an
            // authentication failure.
            return false;
        }
    }

    private static boolean post(LoginCredentials credentials) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("j_username", credentials.username)
                .add("j_password", credentials.password)
                .build();
        Request request = new Request.Builder().url(loginUrl).post(body).build();
        try (Response response = PrinceApplication.getInstance().httpClient.newCall(request).execute()) {
            // Only 200 counts as success; any other code returns false. The response is closed
            // either way.
            return response.code() == HttpURLConnection.HTTP_OK;
        }
    }
}
