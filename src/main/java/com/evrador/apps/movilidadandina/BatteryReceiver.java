/*
 * Keeps the voltage and plug state from the latest battery broadcast in public fields, which
 * callers read after registering it or after passing it a sticky intent.
 */
package com.evrador.apps.movilidadandina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
    public int voltage = -1;
    public boolean plugged = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
    }
}
