/*
 * Checks the location path from a fix to the page. setUp launches MainActivity and keeps its
 * controller so a test can pause it. Fixes go straight to IntentReceiver through Device.fix, and
 * replies are read from the bridge's last script. The first test checks the location event's
 * fields, getLocation returning the same data, and silence once paused. The second checks that
 * setOdometro replaces the stored odometer and that later fixes add their distance to it.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = Device.boot();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void listenersGetEachFixWhileTheAppIsResumed() throws Exception {
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        String listener = Device.send(activity, "MovilidadAndina", "addListener", "{\"eventName\": \"location\"}");
        // Calls run in order on the plugins' thread, so once this answers, the listener is added.
        Device.call(activity, "MovilidadAndina", "getLocation", "{}");
        // The fix arrives without the service running; the listener still gets it.
        Device.fix(app, Device.location(1000, 5, 1));

        JSONObject event = Device.reply(webView, listener).getJSONObject("data");
        assertEquals(Device.location(1000, 5, 1).getLatitude(), event.getDouble("latitude"), 0);
        assertEquals(-70.6693, event.getDouble("longitude"), 0);
        // The event's odometer is the value kept in kv.
        assertEquals(Odometro.get(app), event.getDouble("odometer"), 0.001);
        // getLocation answers with the last fix's data, the same as the event down to the string
        // form.
        assertEquals(event.toString(), Device.call(activity, "MovilidadAndina", "getLocation", "{}").getJSONObject("data").toString());

        controller.pause();
        Device.fix(app, Device.location(2000, 5, 2));
        // Paused, the activity sends no event, so the last script does not answer the listener.
        assertNull(Device.reply(webView, listener));
    }

    @Test
    public void laterFixesAddToTheOdometerThatWasSet() throws Exception {
        // The first fix is the point that the next fix is measured from.
        Device.fix(app, Device.location(10000, 5, 10));
        Device.call(controller.get(), "MovilidadAndina", "setOdometro", "{\"odometro\": 5000}");
        // The value is stored as a float's text, so 5000 reads "5000.0".
        assertEquals("5000.0", Device.column(app, "SELECT value FROM kv WHERE key = 'odometro'").get(0));

        Device.fix(app, Device.location(10020, 5, 11));
        // 20 m further north adds about 20, giving 5020 within 0.5, since metres are turned into
        // degrees of latitude and back.
        assertEquals(5020, Float.parseFloat(Device.column(app, "SELECT value FROM kv WHERE key = 'odometro'").get(0)), 0.5);
    }
}
