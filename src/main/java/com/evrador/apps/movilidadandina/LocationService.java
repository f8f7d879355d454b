/*
 * Foreground service that asks the fused location client for high-accuracy updates, delivered as
 * broadcasts to IntentReceiver, which hands each fix back to the static handleLocation. Each fix
 * passes a jitter filter before being stored as a posicion event with odometer progress, and is
 * then pushed to every registered listener whether or not it was stored. Filter state, the last
 * points and the listeners live in static fields shared by all service instances in the process.
 * The static started flag makes a repeated start command set up updates, receivers and the battery
 * worker only once, until onDestroy clears it.
 */
package com.evrador.apps.movilidadandina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.util.InternalUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Vector;

public class LocationService extends Service {
    public static final String TAG = "[location]";

    /**
     * Static, so a later onStartCommand on an already running service only logs.
     */
    private static boolean started = false;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private PendingIntent pendingIntent;

    private BatteryReceiver batteryReceiver;
    private ProvidersReceiver providersReceiver;

    /**
     * A listener that registers after a fix gets lastEmittedLocation at once instead of waiting
     * for the next update.
     */
    private static Vector<LocationListener> locationListeners = new Vector<LocationListener>();
    private static Location lastEmittedLocation = null;
    private static Location lastInsertedLocation = null;
    /**
     * Reference point of the filter; null until the first fix in this process.
     */
    private static Location filterLocation = null;
    /**
     * Largest distance, under 50 m, of any point accepted since the reference was set; zero right
     * after a new reference.
     */
    private static float filterDistance = 0;

    public static void registerLocationListener(LocationListener listener) {
        locationListeners.add(listener);
        if (lastEmittedLocation != null) listener.onLocation(lastEmittedLocation);
    }
    public static void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    public static void handleLocation(Context context, Location location) {
        /*
         * Filtro de puntos de GPS cuando el vehículo está detenido
         *    primer punto
         *      tomarlo como punto de referencia y reportarlo
         *    menor o igual a la menor distancia guardada con el punto de referencia
         *      ignorar el movimiento
         *    menor a 50 metros con el punto de referencia
         *      guardar la distancia
         *      reportar el nuevo punto
         *    mayor o igual a 50 metros con el punto de referencia
         *      suponer que el vehículo se movió
         *      forzar distancia guardada a cero
         *      tomar este como nuevo punto de referencia
         *      reportar el nuevo punto
         */
        processLocation(context, location);
        // Listeners get every fix handed in, including those the filter kept out of the database.
        emitLocation(location);
    }

    /**
     * Trace: reference R, a point 10 m away is stored (bound 10), then 8 m is ignored, 12 m is
     * stored (bound 12), 60 m becomes the new reference (bound 0) and is stored; a next point 0 m
     * from it is ignored because 0 <= 0.
     */
    private static void processLocation(Context context, Location location) {
        if (filterLocation == null) {
            filterLocation = location;
            insertLocation(context, location);
            return;
        }
        float distance = location.distanceTo(filterLocation);
        // A point is stored only when it lies farther from the reference than every point accepted
        // since then, so jitter around a parked vehicle adds few rows.
        if (distance <= filterDistance) return;
        if (distance < 50) {
            // actualizar la menor distancia
            filterDistance = distance;
        } else {
            // forzar la menor distancia y actualizar el punto de referencia
            filterDistance = 0;
            // At 50 m or more the vehicle counts as moved; distances from now on are measured from
            // this point.
            filterLocation = location;
        }
        insertLocation(context, location);
    }

    /**
     * The odometer grows by the straight-line distance in metres from the previously stored point,
     * not from the filter reference; the first stored point in a process adds nothing.
     */
    private static void insertLocation(Context context, Location location) {
        if (lastInsertedLocation != null) {
            float advance = Odometro.advance(context, location.distanceTo(lastInsertedLocation));
            Log.i(TAG, "odometro: "+advance);
            long fecha = Database.convertirFecha(location.getTime());
            // Rounds the second down to its minute, e.g. 125 becomes 120; with fecha as primary
            // key and OR IGNORE only the first reading of each minute is kept. The total is
            // rounded to whole metres.
            Database.exec(context, "INSERT OR IGNORE INTO odometro (fecha, odometro) VALUES (?, ?)", new String[]{
                    (fecha - (fecha % 60)) + "", Math.round(advance) + ""
            });
        }
        // Uses the fix's own time, so a second fix in the same second is dropped by the unique
        // constraint. Coordinates are integers in units of 1e-7 degrees, e.g. -12.0463731 becomes
        // -120463731; the odometer read here already includes this point's advance.
        Database.insertEvent(context, location.getTime(), "posicion", "{" +
                "\"latitud\":" + Math.round(location.getLatitude() * 10000000) + "," +
                "\"longitud\":" + Math.round(location.getLongitude() * 10000000) + "," +
                "\"velocidad\":" + Math.round(location.getSpeed()) + "," +
                "\"orientacion\":" + Math.round(location.getBearing()) + "," +
                "\"altitud\":" + Math.round(location.getAltitude()) + "," +
                "\"odometro\":" + Math.round(Odometro.get(context)) +
        "}");
        // Updated only after the insert, so the next point measures its advance from this one.
        lastInsertedLocation = location;
    }

    private static void emitLocation(Location location) {
        lastEmittedLocation = location;
        for (LocationListener listener : locationListeners) {
            listener.onLocation(location);
        }
    }

    private Notification getForegroundNotification(Context context) {
        // A channel must exist before a notification that names it is posted; creating an existing
        // channel id again does not duplicate it.
        NotificationChannel channel = new NotificationChannel("LocationService", "Movilidad Andina", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
        return new Notification.Builder(this, "LocationService")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Movilidad Andina")
                .setContentText("Se están registrando los kilómetros de la jornada.")
                .build();
    }

    /**
     * The client, request and pending intent are built once per service instance and reused.
     */
    private void requestLocationUpdates() {
        Log.i(TAG, "request location updates");
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // One fix every 5 seconds, at most one per second, holding the first delivery until an
            // accurate fix is available.
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                    .setMinUpdateIntervalMillis(1000)
                    .setWaitForAccurateLocation(true)
                    .build();
            Intent intent = new Intent(this, IntentReceiver.class);
            intent.setAction(IntentReceiver.ACTION_LOCATION);
            // FLAG_MUTABLE lets the location client add the result extras to the broadcast intent,
            // which extractResult then reads.
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        try {
            // Failures in the version log are ignored so the location request below still happens.
            PackageInfo pInfo = InternalUtils.getPackageInfo(getPackageManager(), getPackageName());
            Database.insertEvent(this, "debug", "{\"texto\":\"version " + pInfo.versionName + " (build " + PackageInfoCompat.getLongVersionCode(pInfo) + ")\\n\"}");
        } catch (Exception ignored){}
        try {
            locationClient.requestLocationUpdates(locationRequest, pendingIntent);
        } catch (SecurityException ex) {
            Database.insertEvent(this, "debug", "{\"texto\":\"requestLocationUpdates() SecurityException\\n\"}");
        }

        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
        }
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (providersReceiver == null) {
            providersReceiver = new ProvidersReceiver();
            // reportStatus runs only when the receiver is first created; later provider and mode
            // broadcasts reach it through the three filters below.
            providersReceiver.reportStatus(this);
        }
        ContextCompat.registerReceiver(this, providersReceiver, new IntentFilter(Intent.ACTION_PROVIDER_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, providersReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Assumes requestLocationUpdates ran on this instance; otherwise locationClient is null.
     */
    private void removeLocationUpdates() {
        Log.i(TAG, "remove location updates");
        locationClient.removeLocationUpdates(pendingIntent);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(providersReceiver);
    }

    public static void start(Context context) {
        Log.i(TAG, "start requested");
        // startForegroundService requires the service to call startForeground soon after, which
        // onStartCommand does on its first start.
        ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
    }

    public static void stop(Context context) {
        Log.i(TAG, "stop requested");
        context.stopService(new Intent(context, LocationService.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            Database.insertEvent(this, "debug", "{\"texto\":\"onStartCommand (started=false)\\n\"}");
            started = true;
            // Notification id 1 with the location foreground type, so updates keep arriving while
            // the app is in the background.
            ServiceCompat.startForeground(this, 1, getForegroundNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            this.requestLocationUpdates();
            // Registers a separate battery receiver and schedules periodic battery events.
            BatteryWorker.start(this);
        } else {
            Database.insertEvent(this, "debug", "{\"texto\":\"onStartCommand (started=true)\\n\"}");
        }
        // START_STICKY asks the system to recreate the service after it is killed; in a new
        // process started is false again, so setup runs anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Database.insertEvent(this, "debug", "{\"texto\":\"LocationService.onDestroy\\n\"}");
        // Tears down updates, receivers and battery work before clearing started, so a later start
        // sets everything up again.
        this.removeLocationUpdates();
        BatteryWorker.stop(this);
        started = false;
    }

    /**
     * True only when kv has an inicio_jornada row whose value is anything other than the text
     * 'false'; a missing row gives false.
     */
    public static boolean shouldStart(Context context) {
        boolean result = false;
        Cursor cursor = Database.query(context, "SELECT 1 FROM kv WHERE key = 'inicio_jornada' AND value != 'false'");
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }
}
