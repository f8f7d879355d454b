/*
 * Checks IntentReceiver's boot and package-update handling. Each broadcast enqueues ReportWorker,
 * starts LocationService only when kv's inicio_jornada is not 'false', and logs a debug event
 * naming the intent. The test first closes the workday, then opens it with a start time and sends
 * both broadcasts.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {
    private Application app;

    /**
     * Idles the main looper so the receiver has run before anything is asserted.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootAndUpdateQueueReportsAndRestartTheServiceOnlyInAnOpenWorkday() throws Exception {
        app = Device.boot();
        Device.storeToken(app);
        // 'false' marks a closed workday.
        Database.exec(app, "INSERT OR REPLACE INTO kv (key, value) VALUES ('inicio_jornada', 'false')");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, Device.work(app, ReportWorker.class).size());
        // The closed workday still queues reports, but no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        // A start time marks the workday as open, so the next broadcasts restart the service.
        Database.exec(app, "UPDATE kv SET value = '2026-12-18T08:00:00Z' WHERE key = 'inicio_jornada'");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One debug text per handled broadcast, in order, each ending in a newline.
        assertEquals(Arrays.asList("{\"texto\":\"intent: BOOT_COMPLETED\\n\"}", "{\"texto\":\"intent: MY_PACKAGE_REPLACED\\n\"}"),
                Device.column(app, "SELECT datos FROM eventos WHERE datos LIKE '%intent:%' ORDER BY fecha"));
    }
}
