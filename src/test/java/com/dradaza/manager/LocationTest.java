/*
 * Checks that a GPS fix reported while the Dashboard is showing ends up in the test server's
 * locations store, together with its latitude, longitude and the phone's device id. The device id
 * and GPS provider are set up on the login screen, before logging in.
 */
package com.dradaza.manager;

import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {
    @Test
    public void locationUpdatesAreStoredWithTheUser() throws Exception {
        App app = loginScreen();
        // The DeviceId asserted at the end must match this exact string.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app.objLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        login(app, "auditor", "audit123");
        next(app, Dashboard.class);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5204);
        location.setLongitude(74.3587);
        // simulateLocation hands the fix to the listeners registered on the shadowed
        // LocationManager, which is the same manager the app holds in objLocationManager.
        shadowOf(app.objLocationManager).simulateLocation(location);
        JSONObject locations = server.server().db().getJSONObject("locations");
        // The upload may not have finished when simulateLocation returns, so this polls for the
        // record the test expects under key "11". The values are compared as strings, so 31.5204
        // must come back with the same digits.
        waitFor(() -> locations.has("11"));
        assertEquals("31.5204", locations.getJSONObject("11").getString("Latitude"));
        assertEquals("74.3587", locations.getJSONObject("11").getString("Longitude"));
        assertEquals("356938035643809", locations.getJSONObject("11").getString("DeviceId"));
    }
}
