/*
 * Callback through which LocationService pushes every location passed to its handleLocation.
 */
package com.evrador.apps.movilidadandina;

import android.location.Location;

public interface LocationListener {
    void onLocation(Location location);
}
