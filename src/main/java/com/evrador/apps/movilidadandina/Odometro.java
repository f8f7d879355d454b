/*
 * Holds the odometer total in a static float, loaded once from the kv 'odometro' row on the first
 * get or advance and written back on every change. advance adds a distance and returns the new
 * total; set overwrites the total and marks it loaded, so the stored row is not read again in this
 * process.
 */
package com.evrador.apps.movilidadandina;

import android.content.Context;
import android.database.Cursor;

public class Odometro {
    private static boolean inicializado = false;
    private static float odometro = 0;

    private static void inicializar(Context context) {
        if (inicializado) return;
        odometro = 0;
        Cursor cursor = Database.query(context, "SELECT value FROM kv WHERE key = 'odometro'");
        if (cursor != null) {
            // Stays at 0 when the row is missing.
            if (cursor.moveToFirst()) odometro = cursor.getFloat(0);
            cursor.close();
        }
        inicializado = true;
    }

    public static float get(Context context) {
        inicializar(context);
        return odometro;
    }

    public static float advance(Context context, float mts) {
        inicializar(context);
        odometro += mts;
        // INSERT OR REPLACE overwrites the row created at schema setup with the float's text form,
        // e.g. 1234.5 becomes '1234.5'.
        Database.exec(context, "INSERT OR REPLACE INTO kv (key, value) VALUES ('odometro', ?)", new String[]{odometro+""});
        return odometro;
    }

    public static void set(Context context, float mts) {
        odometro = mts;
        inicializado = true;
        Database.exec(context, "INSERT OR REPLACE INTO kv (key, value) VALUES ('odometro', ?)", new String[]{odometro+""});
    }
}
