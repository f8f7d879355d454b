/*
 * Handles location batches delivered through the ACTION_LOCATION pending intent, and boot or
 * package-replaced notices. Fixes that do not come from a mock provider and report an accuracy of
 * at most 100 metres are passed one by one to LocationService.handleLocation. After a boot or
 * update it triggers report handling and, when LocationService.shouldStart finds an active
 * inicio_jornada entry, logs the reason and starts the location service again.
 */
package com.evrador.apps.movilidadandina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = "[intent]";

    /**
     * Set on the pending intent that LocationService gives the fused location client, so onReceive
     * can tell location deliveries apart from system broadcasts.
     */
    static final String ACTION_LOCATION = "com.evrador.apps.movilidadandina.action.LOCATION";

    private void handleLocation(Context context, Intent intent) {
        Log.i(TAG, "onReceive(ACTION_LOCATION)");

        // extractResult gives null when the intent carries no location result; the whole delivery
        // is then skipped.
        LocationResult locationResult = LocationResult.extractResult(intent);
        if (locationResult == null) {
            Log.e(TAG, "locationResult is null");
            return;
        }
        List<Location> locations = locationResult.getLocations();
        // Fixes are handled in batch order; mocked ones are only logged and never reach the
        // filter, the database or listeners.
        for (Location location : locations) {
            if (location.isFromMockProvider()) {
                Log.i(TAG, "location: " + location.getLatitude() + "," + location.getLongitude() + " (+/- " + location.getAccuracy() + " mts) (ignored: mock provider)");
            } else {
                Log.i(TAG, "location: " + location.getLatitude() + "," + location.getLongitude() + " (+/- " + location.getAccuracy() + " mts)");
                if (location.getAccuracy() > 100) continue; // ignorar puntos con más de 100 metros
                LocationService.handleLocation(context, location);
            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (ACTION_LOCATION.equals(intent.getAction())) {
            this.handleLocation(context, intent);
        } else {
            // Any other action is ignored; only these two restart tracking.
            boolean isBoot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
            boolean isUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
            if (isBoot || isUpdate) {
                ReportWorker.handleReports(context);
                if (LocationService.shouldStart(context)) {
                    if (isBoot) Database.insertEvent(context, "debug", "{\"texto\":\"intent: BOOT_COMPLETED\\n\"}");
                    if (isUpdate) Database.insertEvent(context, "debug", "{\"texto\":\"intent: MY_PACKAGE_REPLACED\\n\"}");
                    LocationService.start(context);
                }
            }
        }
    }
}
