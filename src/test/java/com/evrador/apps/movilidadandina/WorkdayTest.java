/*
 * Robolectric tests that call the plugin methods "iniciarJornada" and "finalizarJornada" through
 * the launched MainActivity and check the tracking they set up and tear down: the foreground
 * LocationService, the location PendingIntent, the battery and provider receivers and the periodic
 * BatteryWorker. Each test first boots the device with a stored token and launches the activity,
 * and the service controller is kept in a field so tearDown can destroy a service a test left
 * running.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;

import androidx.work.WorkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkdayTest {
    private Application app;
    private MainActivity activity;
    /**
     * Null when no service is running; tests that destroy it themselves set it to null so tearDown
     * does not destroy it a second time.
     */
    private ServiceController<LocationService> service;

    @Before
    public void setUp() {
        app = Device.boot();
        Device.storeToken(app);
        activity = Device.launch();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /**
     * Scans the receivers registered on the application's shadow and returns true if any is an
     * instance of the given type, subclasses included.
     */
    private boolean registered(Class<? extends BroadcastReceiver> type) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.getBroadcastReceiver())) return true;
        }
        return false;
    }

    /**
     * Robolectric only records a startService call, so after the plugin call the service is
     * created and started through the controller that Device.startService returns.
     */
    private void startWorkday() throws Exception {
        Device.call(activity, "MovilidadAndina", "iniciarJornada", "{}");
        service = Device.startService(app);
    }

    @Test
    public void startingTheWorkdayStartsTrackingInTheForeground() throws Exception {
        startWorkday();

        assertTrue(Device.column(app, "SELECT datos FROM eventos WHERE evento = 'debug'").get(0).contains(Build.MODEL + " - Android"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Intent updates = new Intent(app, IntentReceiver.class).setAction(IntentReceiver.ACTION_LOCATION);
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
        // exists, so a non-null result shows that location updates were requested with it.
        assertNotNull(PendingIntent.getBroadcast(app, 0, updates, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE));
        assertTrue(registered(BatteryReceiver.class));
        assertTrue(registered(ProvidersReceiver.class));
        // Cancelled entries are skipped, and the first entry still scheduled must repeat every 15
        // minutes, which is 900000 ms.
        WorkInfo work = Device.work(app, BatteryWorker.class).stream().filter(info -> info.getState() != WorkInfo.State.CANCELLED).findFirst().get();
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void endingTheWorkdayStopsTracking() throws Exception {
        startWorkday();
        Device.call(activity, "MovilidadAndina", "finalizarJornada", "{}");
        // The shadow only records the stop request, so the controller is destroyed by hand to run
        // the service's teardown.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;

        assertFalse(registered(BatteryReceiver.class));
        assertFalse(registered(ProvidersReceiver.class));
        // The work's cancellation is passed to Device.until rather than asserted once.
        Device.until(() -> Device.work(app, BatteryWorker.class).stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void endingTheWorkdayStopsTheBatteryWorkOfAnEarlierStart() throws Exception {
        // What the service's start in a process that the system has since killed left behind.
        BatteryWorker.start(app);
        // The workday now starts on top of that earlier work, and finalizarJornada must cancel
        // both, so every entry ends up cancelled.
        startWorkday();
        Device.call(activity, "MovilidadAndina", "finalizarJornada", "{}");
        service.destroy();
        service = null;

        Device.until(() -> Device.work(app, BatteryWorker.class).stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
    }
}
