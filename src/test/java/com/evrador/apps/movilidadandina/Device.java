package com.evrador.apps.movilidadandina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.location.LocationResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's and the web page's part, for the tests and AppRun: what Robolectric does not do by
 * itself, and plugin calls made as the page makes them, through the bridge's 'androidBridge'.
 */
final class Device {
    private static int callbackId = 0;

    /**
     * Readies the device for the app, offline until online(). WorkManager's singleton lasts for the
     * JVM (surefire gives each test class its own), so it starts once.
     */
    static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        }
        return app;
    }

    /**
     * Gives the active network Internet access, which the report work waits for. WorkManager's
     * network tracker keeps the state it read last, as Robolectric forgets its callback after each
     * test, so a test class is online or offline throughout.
     */
    static void online(Application app) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Creates and starts the service that the app asked the system to start in the foreground. */
    static ServiceController<LocationService> startService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    /** A GPS fix metersNorth of a fixed point, stamped seconds after a fixed time. */
    static Location location(double metersNorth, float accuracy, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.4489 + metersNorth / 111195);
        location.setLongitude(-70.6693);
        location.setAccuracy(accuracy);
        location.setTime(1800000000000L + seconds * 1000);
        return location;
    }

    /** The fused provider's broadcast of a fix to IntentReceiver. */
    static void fix(Application app, Location location) {
        app.sendBroadcast(new Intent(IntentReceiver.ACTION_LOCATION).setClass(app, IntentReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the web page does once signed in: stores its token, a JSON string, in kv. */
    static void storeToken(Application app) {
        Database.exec(app, "INSERT OR REPLACE INTO kv (key, value) VALUES ('token', ?)", new String[]{"\"abc\""});
    }

    /** The requests for a worker class that WorkManager holds, which it tags with the class name. */
    static List<WorkInfo> work(Application app, Class<? extends ListenableWorker> worker) {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** How many events are queued. */
    static int queued(Application app) {
        return Integer.parseInt(column(app, "SELECT COUNT(*) FROM eventos").get(0));
    }

    /** The first column of each row that sql selects from eventos.db. */
    static List<String> column(Application app, String sql, String... params) {
        List<String> values = new ArrayList<>();
        Cursor cursor = Database.query(app, sql, params);
        while (cursor.moveToNext()) values.add(cursor.getString(0));
        cursor.close();
        return values;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a plugin method and returns the reply that the bridge sends back to the page. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws JSONException {
        String id = send(activity, plugin, method, options);
        WebView webView = activity.getBridge().getWebView();
        until(() -> reply(webView, id) != null);
        return reply(webView, id);
    }

    /** Posts a call as the page does and returns its callbackId. */
    static String send(MainActivity activity, String plugin, String method, String options) throws JSONException {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The last message that the bridge sent to the page, if it answers callbackId id. */
    static JSONObject reply(WebView webView, String id) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (script == null || !script.startsWith(prefix)) return null;
        try {
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            return id.equals(message.getString("callbackId")) ? message : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
