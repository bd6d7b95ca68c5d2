/*
 * Drives the login screen through its three kinds of refusal, submission by the Enter key, and the
 * offline fallback that checks a password against an answer stored from an earlier online login.
 * Each test starts either on the login screen or on a logged-in Dashboard, and follows the
 * activity that opens next.
 */
package com.dradaza.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    @Test
    public void loginErrorsThenEnterInPassword() {
        App app = loginScreen();
        // The empty-field checks answer with a toast right away, without asking the server; only
        // the wrong password needs waitFor for the server's refusal.
        login(app, "", "audit123");
        assertEquals("Please enter your Username", toast());
        login(app, "auditor", "");
        assertEquals("Please enter your Password", toast());
        login(app, "auditor", "wrong");
        waitFor(() -> "Invalid Username or Password!".equals(toast()));
        // After a refused login the button must be usable again for a second try.
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());

        EditText etPassword = app.findViewById(R.id.etPassword);
        etPassword.setText("audit123");
        // An ACTION_DOWN Enter in the password field submits the form just as the button does.
        etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        next(app, Dashboard.class);
    }

    @Test
    public void offlineLoginReplaysTheStoredAnswer() {
        // This first login is made online, which gives the app an answer it can replay later.
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivLogout).performClick();
        App app = next(dashboard, App.class);
        login(app, "auditor", "wrong");
        waitFor(() -> "Invalid Username or Password!".equals(toast()));
        // From here on there is no active network, so each login can only be checked against the
        // stored answer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Neither the password the server refused nor one differing in case opens the stored answer
        for (String password : new String[]{"wrong", "AUDIT123"}) {
            login(app, "auditor", password);
            // A re-enabled button marks the end of an attempt, so the toast read next belongs to
            // this password.
            waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled());
            assertEquals("Unable to Login, no Internet Connection found!", toast());
        }
        login(app, "auditor", "audit123");
        next(app, Dashboard.class);
        // Only the exact password restores the session, and the user id comes from the stored
        // answer.
        assertEquals("3f9a1c7e52b04d18", App.sUser);
    }
}
