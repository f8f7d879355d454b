package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** Its own class, so its own JVM: a new process, where BatteryWorker.start() has not run. */
@RunWith(RobolectricTestRunner.class)
public class BatteryWorkerNewProcessTest {
    @Test
    public void reportsTheBatteryWhenItsPersistedWorkRunsBeforeTheService() {
        Application app = Device.boot();
        Device.storeToken(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3700).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The periodic work that an earlier process enqueued, which WorkManager runs again.
        WorkManager.getInstance(app).enqueue(new PeriodicWorkRequest.Builder(BatteryWorker.class, Duration.ofMinutes(15)).build());

        Device.until(() -> Device.queued(app) > 0);
        assertEquals(Arrays.asList("{\"voltaje_bateria\":3.700,\"voltaje_cargador\":0}"),
                Device.column(app, "SELECT datos FROM eventos WHERE evento = 'estado_general'"));
    }
}
