/*
 * Checks the version line on the login screen against the test server's version record. While the
 * installed version is current, the line shows one version and a tap opens the app's Play Store
 * page by market URI. Once the record names a newer version, a fresh login screen lists both
 * versions in red.
 */
package com.dradaza.manager;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VersionTest extends AppTest {
    @Test
    public void versionCheckAndPlayStore() throws JSONException {
        App app = loginScreen();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        // The progress bar is hidden when the check ends, so this waits for the answer.
        waitFor(() -> app.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        assertEquals("Version: 3.0.06.11.2021", tvVersion.getText().toString());
        tvVersion.performClick();
        assertEquals("market://details?id=com.dradaza.manager", shadowOf(app).getNextStartedActivity().getDataString());

        server.server().db().getJSONObject("version").put("Version", "3.0.07.01.2022").put("Code", "267");
        App older = Robolectric.buildActivity(App.class).setup().get();
        TextView tvOlder = older.findViewById(R.id.tvVersion);
        waitFor(() -> older.findViewById(R.id.pbVersion).getVisibility() == View.GONE);
        assertEquals("Installed Version: 3.0.06.11.2021\nLatest     Version: 3.0.07.01.2022", tvOlder.getText().toString());
        assertEquals(Color.parseColor("#d60000"), tvOlder.getCurrentTextColor());
    }
}
