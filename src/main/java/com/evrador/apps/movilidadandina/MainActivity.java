/*
 * Registers both Capacitor plugins before super.onCreate creates the bridge, then triggers report
 * handling and starts location tracking when an active inicio_jornada entry is stored.
 */
package com.evrador.apps.movilidadandina;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.registerPlugin(SQLitePlugin.class);
        this.registerPlugin(MovilidadAndinaPlugin.class);
        super.onCreate(savedInstanceState);
        ReportWorker.handleReports(this);
        if (LocationService.shouldStart(this)) LocationService.start(this);
    }
}
