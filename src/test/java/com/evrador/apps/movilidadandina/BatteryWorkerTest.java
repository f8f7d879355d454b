/*
 * Checks that a workday's LocationService gets BatteryWorker run, and that two workday starts in
 * quick succession report the battery only once. startWorkday() starts the service and waits until
 * the worker has run. The test runs it twice, destroying the first service, and then reads the one
 * queued estado_general event.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BatteryWorkerTest {
    private Application app;

    /** Starts the workday's service and waits until its BatteryWorker has run once. */
    private ServiceController<LocationService> startWorkday() {
        LocationService.start(app);
        ServiceController<LocationService> service = Device.startService(app);
        Device.until(() -> {
            // A request counts as having run once its next run is more than 10 minutes off; a new
            // request due now fails the check, and cancelled ones are ignored.
            long ran = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
            List<WorkInfo> work = Device.work(app, BatteryWorker.class);
            return work.stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED)
                    && work.stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED || info.getNextScheduleTimeMillis() > ran);
        });
        return service;
    }

    @Test
    public void reportsBatteryVoltsAndChargerAtMostEveryFiveMinutes() {
        app = Device.boot();
        Device.storeToken(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The second start runs the worker again within five minutes of the first, so it adds no
        // second event.
        startWorkday().destroy();
        startWorkday();

        // 3850 mV becomes 3.850 and BATTERY_PLUGGED_AC becomes charger 12.
        assertEquals(Arrays.asList("{\"voltaje_bateria\":3.850,\"voltaje_cargador\":12}"),
                Device.column(app, "SELECT datos FROM eventos WHERE evento = 'estado_general'"));
    }
}
