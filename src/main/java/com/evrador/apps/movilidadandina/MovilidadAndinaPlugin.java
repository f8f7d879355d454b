/*
 * Capacitor plugin through which the web layer starts and ends tracking, triggers reports, sets
 * the odometer and reads the latest position. While the activity is resumed it is a
 * LocationService listener and forwards each fix to JavaScript as a "location" event carrying
 * latitude, longitude and odometer; it unregisters on pause. Location permissions are declared
 * under three aliases.
 */
package com.evrador.apps.movilidadandina;

import android.Manifest;
import android.location.Location;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "MovilidadAndina",
    permissions = {
        @Permission(alias = "fineLocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(alias = "coarseLocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "backgroundLocation", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
    }
)
public class MovilidadAndinaPlugin extends Plugin implements LocationListener {
    public static final String TAG = "[MovilidadAndina]";

    // Last fix received while listening; getLocation returns it, or an empty object before the
    // first fix.
    private Location lastLocation = null;

    @Override
    protected void handleOnPause() {
        Log.i(TAG, "removeLocationListener");
        LocationService.removeLocationListener(this);
    }

    @Override
    protected void handleOnResume() {
        Log.i(TAG, "registerLocationListener");
        LocationService.registerLocationListener(this);
    }

    private JSObject locationToJS(Location location, float odometro) {
        JSObject jsObj = new JSObject();
        // A null location gives an empty object with no odometer either.
        if (location == null) return jsObj;
        jsObj.put("latitude", location.getLatitude());
        jsObj.put("longitude", location.getLongitude());
        // A negative total is left out of the object.
        if (odometro >= 0) jsObj.put("odometer", odometro);
        return jsObj;
    }

    @Override
    public void onLocation(Location location) {
        Log.i(TAG, "onLocation");
        lastLocation = location;
        notifyListeners("location", locationToJS(location, Odometro.get(getContext())));
    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        call.resolve(locationToJS(lastLocation, Odometro.get(getContext())));
    }

    @PluginMethod
    public void iniciarJornada(PluginCall call) {
        DeviceInfo.log(getContext());
        // Logs the device line first, then asks for the foreground service and resolves at once
        // without waiting for it to start.
        LocationService.start(getContext());
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void finalizarJornada(PluginCall call) {
        // stopService leads to the service's onDestroy, which removes updates and cancels the
        // battery work.
        LocationService.stop(getContext());
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void handleReports(PluginCall call) {
        ReportWorker.handleReports(getContext());
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void setOdometro(PluginCall call) {
        // Replaces the running total and stores it at once; later fixes add to the new value.
        Odometro.set(getContext(), call.getFloat("odometro"));
        call.resolve(new JSObject());
    }
}
