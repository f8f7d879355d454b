/*
 * Drives the whole app in Robolectric from boot to the end of a workday. It brings the device
 * online, launches MainActivity, then makes the web page's plugin calls through Device and plays
 * the fused provider with fix(), printing each reply. The fields carry state between steps: run()
 * sets app and activity for call() and fix(), listener lets fix() find the location event, and
 * seconds advances each fix's time. Order matters: the token, the workday start and the listener
 * go in before the service starts, and fixes come only after it, since fix() needs the
 * PendingIntent that already exists.
 */
package com.evrador.apps.movilidadandina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Starts the app as a device does and does the web page's and the GPS's part, printing each step and
 * what came back. No test: the README runs it beside stubs/events-server.js.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private MainActivity activity;
    private Application app;
    /**
     * callbackId of the addListener call; fix() accepts the bridge's last message only when it
     * answers this id.
     */
    private String listener;
    /**
     * Incremented before each fix and multiplied by 5, so the fixes are stamped 5, 10, 15 … 30
     * seconds after Device.location's base time.
     */
    private long seconds = 0;

    private static void print(String step, Object answer) {
        System.out.println("== " + step + "\n   " + answer);
    }

    private JSONObject call(String plugin, String method, String options) throws Exception {
        JSONObject reply = Device.call(activity, plugin, method, options);
        print(plugin + "." + method + " " + options, reply);
        return reply;
    }

    /** What the fused provider does with a fix: sends the service's PendingIntent with a LocationResult. */
    private void fix(String what, double metersNorth, float accuracy, boolean mock) throws Exception {
        Location location = Device.location(metersNorth, accuracy, ++seconds * 5);
        location.setMock(mock);
        Intent intent = new Intent(app, IntentReceiver.class).setAction(IntentReceiver.ACTION_LOCATION);
        // FLAG_NO_CREATE returns the matching broadcast PendingIntent (same request code 0 and an
        // equivalent intent), or null if none was registered, so send() would fail before the
        // service runs; FLAG_MUTABLE lets send() add the fill-in extras.
        PendingIntent fused = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        fused.send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location))));
        // Runs the receiver and anything it posts to the main looper before the event is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the bridge's latest script is read, so a fix that emits nothing still shows the
        // previous event, and any other message sent since shows as none.
        JSONObject event = Device.reply(activity.getBridge().getWebView(), listener);
        print("GPS fix: " + what, "last \"location\" event: " + (event == null ? "none" : event.getJSONObject("data")));
    }

    @Test
    public void run() throws Exception {
        app = Device.boot();
        // Online before launch, so the report work's network condition already holds when events
        // are queued.
        Device.online(app);
        print("events server", System.getProperty("movilidadandina.url"));
        activity = Device.launch();
        print("MainActivity launched", "plugins: SQLite " + (activity.getBridge().getPlugin("SQLite") != null)
                + ", MovilidadAndina " + (activity.getBridge().getPlugin("MovilidadAndina") != null));

        // The token is stored as a JSON string, so the param is escaped twice: once for Java and
        // once for JSON, leaving its quotes in the stored value.
        call("SQLite", "query", "{\"query\": \"INSERT OR REPLACE INTO kv (key, value) VALUES ('token', ?), ('inicio_jornada', ?)\","
                + " \"params\": [\"\\\"abc\\\"\", \"2026-12-18T08:00:00Z\"]}");
        // send rather than call: the listener's answers come later, one per fix, and fix() reads
        // them.
        listener = Device.send(activity, "MovilidadAndina", "addListener", "{\"eventName\": \"location\"}");
        print("MovilidadAndina.addListener location", "callbackId " + listener);
        call("MovilidadAndina", "setOdometro", "{\"odometro\": 1000}");

        // Sticky, so the battery state can be read after the fact: 3850 mV on AC, which
        // BatteryWorkerTest shows reported as 3.850 and charger 12.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        print("battery broadcast", "3850 mV, plugged");
        call("MovilidadAndina", "iniciarJornada", "{}");
        // Builds the service from the start request that iniciarJornada made, so it must follow
        // that call.
        ServiceController<LocationService> service = Device.startService(app);
        print("LocationService started", service.get().getClass().getSimpleName());

        // As GpsFixTest shows: the first point and the 10 m and 60 m ones are stored, the 8 m one
        // is only emitted, and the mock and 150 m accuracy fixes are skipped.
        fix("first point", 0, 5, false);
        fix("10 m away", 10, 5, false);
        fix("8 m away", 8, 5, false);
        fix("60 m away", 60, 5, false);
        fix("mock point", 200, 5, true);
        fix("150 m accuracy", 300, 150, false);

        call("MovilidadAndina", "getLocation", "{}");
        call("SQLite", "query", "{\"query\": \"SELECT * FROM eventos ORDER BY fecha\"}");
        call("SQLite", "query", "{\"query\": \"SELECT * FROM kv\"}");
        call("SQLite", "query", "{\"query\": \"SELECT * FROM odometro\"}");
        call("MovilidadAndina", "finalizarJornada", "{}");
        // The stop request that finalizarJornada recorded; destroy() then runs the service's
        // teardown, which Robolectric does not do for it.
        print("LocationService stopped", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        service.destroy();
        // Bad SQL, to show the failing reply with SQLite's message.
        call("SQLite", "query", "{\"query\": \"SELEC * FROM kv\"}");

        // Waits up to 30 seconds for ReportWorker to empty eventos, which happens only as the
        // server accepts each event.
        Device.until(() -> Device.queued(app) == 0);
        print("ReportWorker", "sent every queued event");
    }
}
