/*
 * Checks Database.insertEvent: without a token in kv it stores nothing, and with one it stores
 * each event tagged with the token. Three events of one name inserted back to back get numeric
 * fechas one apart.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void queuesNothingWithoutATokenThenKeepsEventsOfOneNameInOneSecondApart() {
        Application app = Device.boot();
        Database.insertEvent(app, "debug", "{\"texto\":\"sin token\"}");
        assertTrue(Device.column(app, "SELECT fecha FROM eventos").isEmpty());

        Device.storeToken(app);
        for (int i = 0; i < 3; i++) Database.insertEvent(app, "debug", "{\"texto\":\"" + i + "\"}");
        List<String> fechas = Device.column(app, "SELECT fecha FROM eventos WHERE token = 'abc' ORDER BY fecha");
        assertEquals(3, fechas.size());
        // With fechas f, f+1 and f+2, the third is the first plus 2, even though all three were
        // inserted at once.
        assertEquals(Long.parseLong(fechas.get(0)) + 2, Long.parseLong(fechas.get(2)));
    }
}
