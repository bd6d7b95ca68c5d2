/*
 * Checks that logging out from the Dashboard footer clears the saved user and the in-memory user,
 * while the login screen keeps the username and leaves the password empty.
 */
package com.dradaza.manager;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LogoutTest extends AppTest {
    @Test
    public void logoutFromTheFooterKeepsTheUsername() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivLogout).performClick();
        App app = next(dashboard, App.class);
        SharedPreferences prefs = app.getSharedPreferences(App.USER_INFO, 0);
        // The default is null, so an empty string here means the key was overwritten with ""
        // rather than removed.
        assertEquals("", prefs.getString("User", null));
        assertEquals("", App.sUser);
        assertEquals("auditor", ((EditText) app.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("", ((EditText) app.findViewById(R.id.etPassword)).getText().toString());
    }
}
