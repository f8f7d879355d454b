/*
 * Checks what launching MainActivity does: both plugins are registered, one ReportWorker request
 * is added, and LocationService starts only when inicio_jornada holds a start time. A second
 * launch after setting the start time shows the restart.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithBothPluginsQueuesReportsAndRestartsAnOpenWorkday() throws Exception {
        Application app = Device.boot();
        Database.exec(app, "INSERT OR REPLACE INTO kv (key, value) VALUES ('inicio_jornada', ?)", new String[]{"false"});
        // WorkManager's data lasts for the JVM, so the count is taken relative to what is already
        // there.
        int before = Device.work(app, ReportWorker.class).size();

        MainActivity activity = Device.launch();

        assertNotNull(activity.getBridge().getPlugin("SQLite"));
        assertNotNull(activity.getBridge().getPlugin("MovilidadAndina"));
        assertEquals(before + 1, Device.work(app, ReportWorker.class).size());
        // With inicio_jornada 'false', no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        Database.exec(app, "INSERT OR REPLACE INTO kv (key, value) VALUES ('inicio_jornada', ?)", new String[]{"2026-12-18T08:00:00Z"});
        // The second launch sees the start time and starts the service.
        Device.launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    }
}
