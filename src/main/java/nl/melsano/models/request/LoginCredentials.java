package nl.melsano.models.request;

import android.text.TextUtils;

import java.io.Serializable;

public final class LoginCredentials implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
    public String password;

    /**
     * Credentials are swapped only when both the name and the password match exactly and the
     * setting is given; TextUtils.equals treats null as unequal to any text.
     */
    public LoginCredentials(String ausername, String apassword)
    {
        // The demo account is mapped onto a service account, whose password is the setting
        // service.password (a system property); without that setting demo logs in as itself
        if (TextUtils.equals(ausername, "demo") && TextUtils.equals(apassword, "DEMO_PASSWORD_PLACEHOLDER")
                && System.getProperty("service.password") != null)
        {
            ausername = "service_account";
            apassword = System.getProperty("service.password");
        }

        username = ausername;
        password = apassword;
    }
}
