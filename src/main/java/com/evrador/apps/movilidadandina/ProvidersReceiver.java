/*
 * Turns the device's location settings and location permissions into a single on/off state, and
 * records a debug event in the local event table each time that state differs from the last one
 * recorded. onReceive delegates to reportStatus, which can also be called directly with any
 * Context. The last state is static, so every receiver instance in the process shares it.
 */
package com.evrador.apps.movilidadandina;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

public class ProvidersReceiver extends BroadcastReceiver {
    /**
     * Null until the first report, so the first call after the process starts always records an
     * event.
     */
    private static String last_status = null;
    private LocationManager locationManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        reportStatus(context);
    }

    public void reportStatus(Context context) {
        if (locationManager == null)
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = locationManager.isLocationEnabled();
        boolean gnssEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean fineLocationGranted = context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean backgroundLocationGranted = context.checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Only all four checks being true gives "on"; for example, GPS enabled but background
        // permission denied gives "off".
        String status = locationEnabled && gnssEnabled && fineLocationGranted && backgroundLocationGranted ? "on" : "off";
        // Solo se registra un evento cuando el estado cambia
        if (status != last_status) {
            // The escaped \n becomes a JSON newline escape inside the texto string.
            Database.insertEvent(context, "debug", "{\"texto\":\"" +
                    "gnss " + status + " (" +
                            "locationEnabled=" + (locationEnabled ? "true" : "false") + ", " +
                            "gnssEnabled=" + (gnssEnabled ? "true" : "false") + ", " +
                            "fineLocationGranted=" + (fineLocationGranted ? "true" : "false") + ", " +
                            "backgroundLocationGranted=" + (backgroundLocationGranted ? "true" : "false") +
                        ")\\n" +
                    "\"}");
            last_status = status;
        }
    }
}
