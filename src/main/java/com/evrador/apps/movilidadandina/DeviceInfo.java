/*
 * Records one debug event whose text gives the device maker, model and Android release.
 */
package com.evrador.apps.movilidadandina;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public static void log(Context context) {
        Database.insertEvent(context, "debug", "{\"texto\":\"" + Build.MANUFACTURER + " " + Build.MODEL + " - Android " + Build.VERSION.RELEASE + "\\n\"}");
    }
}
