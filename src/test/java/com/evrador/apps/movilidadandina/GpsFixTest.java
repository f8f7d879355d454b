package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsFixTest {
    @Test
    public void skipsFiltersStoresAndCountsEachFix() throws Exception {
        Application app = Device.boot();
        Device.storeToken(app);
        List<Location> emitted = new ArrayList<>();
        LocationService.registerLocationListener(emitted::add);

        Device.fix(app, Device.location(0, 5, 1));          // first point: the reference, stored
        Location mock = Device.location(30, 5, 2);
        mock.setMock(true);
        Device.fix(app, mock);                               // skipped
        Device.fix(app, Device.location(30, 150, 3));        // over 100 m: skipped
        Device.fix(app, Device.location(10, 5, 4));          // under 50 m: stored, distance 10
        Device.fix(app, Device.location(8, 5, 5));           // not past 10: only emitted
        Device.fix(app, Device.location(12, 5, 6));          // past 10: stored, distance 12
        Device.fix(app, Device.location(60, 5, 70));         // 50 m or more: the new reference, stored
        Device.fix(app, Device.location(60, 5, 71));         // at the reference with distance 0: only emitted

        assertEquals(6, emitted.size());
        List<String> stored = Device.column(app, "SELECT datos FROM eventos WHERE evento = 'posicion' ORDER BY fecha");
        assertEquals(4, stored.size());
        JSONObject first = new JSONObject(stored.get(0));
        assertEquals(-334489000, first.getLong("latitud"));
        assertEquals(-706693000, first.getLong("longitud"));
        assertEquals(0, first.getLong("odometro"));
        assertEquals(12, new JSONObject(stored.get(2)).getLong("odometro"));
        assertEquals(60, new JSONObject(stored.get(3)).getLong("odometro"));
        // The odometer grows by the distance to the last stored point: 10 + 2 + 48.
        assertEquals(59.85, Float.parseFloat(Device.column(app, "SELECT value FROM kv WHERE key = 'odometro'").get(0)), 0.05);
        assertEquals(Arrays.asList("853315200 10", "853315260 60"), Device.column(app, "SELECT fecha || ' ' || odometro FROM odometro ORDER BY fecha"));
    }
}
