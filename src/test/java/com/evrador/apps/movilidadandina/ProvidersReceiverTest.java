/*
 * Checks that LocationService logs one debug event each time the location status changes. With
 * both location permissions granted, starting the service logs gnss on with all flags true.
 * Disabling the GPS provider and broadcasting PROVIDERS_CHANGED_ACTION then logs gnss off. Exactly
 * these two texts are expected, so a change that is seen twice must not log twice.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProvidersReceiverTest {
    @Test
    public void logsOneDebugEventForEachChangeOfStatus() {
        Application app = Device.boot();
        Device.storeToken(app);
        // Granted, so both permission flags in the logged text read true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationService.start(app);
        Device.startService(app);

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Disabling the provider may be noticed here, before the broadcast; with both, only one
        // off event is expected.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "{\"texto\":\"gnss on (locationEnabled=true, gnssEnabled=true, fineLocationGranted=true, backgroundLocationGranted=true)\\n\"}",
                "{\"texto\":\"gnss off (locationEnabled=true, gnssEnabled=false, fineLocationGranted=true, backgroundLocationGranted=true)\\n\"}"),
                Device.column(app, "SELECT datos FROM eventos WHERE datos LIKE '%gnss%' ORDER BY fecha"));
    }
}
