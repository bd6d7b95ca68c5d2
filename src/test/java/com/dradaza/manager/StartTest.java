/*
 * Checks App's start routing: a saved login sends a relaunch straight to Dashboard until the
 * stored app version is changed, which wipes the saved user, and a denied permission ends the app
 * with a toast.
 */
package com.dradaza.manager;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void loggedInUserGoesToDashboardUntilTheVersionChanges() {
        App first = loginScreen();
        login(first, "sara", "sara123");
        next(first, Dashboard.class);
        // The saved login file must be in the app's internal files directory, not on external
        // storage.
        File loginTxt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quonda/login.txt");
        assertTrue(loginTxt.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quonda/login.txt").exists());

        // Clearing the statics makes the relaunch restore them from the saved login rather than
        // from memory.
        App.sUser = "";
        App.iAuditorType = 0;
        next(Robolectric.buildActivity(App.class).setup().get(), Dashboard.class);
        assertEquals("8c2e6b4a91d07f35", App.sUser);
        assertEquals(2, App.iAuditorType);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.USER_INFO, 0);
        // With AppVersion set to 265, App must finish, start itself again and clear User,
        // AuditorType and the login file, as the asserts below require.
        prefs.edit().putInt("AppVersion", 265).commit();
        App updated = Robolectric.buildActivity(App.class).setup().get();
        assertTrue(updated.isFinishing());
        next(updated, App.class);
        assertEquals("", prefs.getString("User", null));
        assertEquals(0, prefs.getInt("AuditorType", -1));
        assertFalse(loginTxt.exists());
    }

    @Test
    public void permissionsAreAskedAndADenialCloses() {
        // With CAMERA denied, App lacks a permission at launch and requests them under
        // PERMISSIONS_DIALOG_BOX.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        App app = loginScreen();
        assertEquals(App.PERMISSIONS_DIALOG_BOX, shadowOf(app).getLastRequestedPermission().requestCode);

        // The result is fed in directly; a single denied entry is enough for the toast and for
        // finishing.
        app.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Requested Permissions are required for this App to Operate.", toast());
        assertTrue(app.isFinishing());
    }
}
