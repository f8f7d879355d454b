/*
 * Wraps one SQLite file in the app's files directory that holds timestamped events, a kv table,
 * mensajes and per-minute odometro readings. The first query of any kind opens the file and
 * creates the schema, so callers need no setup step. Event times are whole seconds counted from
 * the fixed offset in convertirFecha. Each event row is tagged with the stored token, and each
 * successful insert call is followed by report handling.
 */
package com.evrador.apps.movilidadandina;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Database {
    private static final String TAG = "[database]";
    private static final int DATABASE_VERSION = 2;
    private static SQLiteDatabase db = null;
    private static String DATABASE_PATH = null;

    /**
     * Moving to the first row before closing forces rawQuery's deferred statement to run, which
     * write statements sent through exec depend on.
     */
    private static void optCloseCursor(Cursor cursor) {
        if (cursor == null) {
            Log.i(TAG, "optCloseCursor with null cursor");
            return;
        }
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Every statement is idempotent (IF NOT EXISTS, INSERT OR IGNORE), so it can run on each open
     * without touching existing rows; the odometro key starts at '0'.
     */
    private static void initializeDatabase(Context context) {
        Log.i(TAG, "initialize database");
        // UNIQUE (evento, fecha) allows one row per event name per second, which the INSERT OR
        // IGNORE below and the collision handling in insertEvent rely on.
        db.execSQL("CREATE TABLE IF NOT EXISTS eventos (token VARCHAR NOT NULL, fecha INTEGER NOT NULL, evento TEXT NOT NULL, datos TEXT NOT NULL, UNIQUE (evento, fecha))");
        db.execSQL("CREATE INDEX IF NOT EXISTS eventos_fecha_idx ON eventos (fecha)");
        db.execSQL("CREATE TABLE IF NOT EXISTS kv (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("INSERT OR IGNORE INTO kv (key, value) VALUES ('odometro', '0')");
        db.execSQL("CREATE TABLE IF NOT EXISTS mensajes (fecha INTEGER NOT NULL, nombre VARCHAR, texto VARCHAR, UNIQUE (fecha, nombre))");
        db.execSQL("CREATE TABLE IF NOT EXISTS odometro (fecha INTEGER NOT NULL PRIMARY KEY, odometro VARCHAR NOT NULL)");
    }

    public static void exec(Context context, String query)
    {
        Database.exec(context, query, new String[]{});
    }
    public static void exec(Context context, String query, String[] params) {
        optCloseCursor(query(context, query, params));
    }

    public static Cursor query(Context context, String query) {
        return query(context, query, new String[]{});
    }
    /**
     * Synchronized so that concurrent first calls open and initialize the shared handle only once;
     * the handle is not closed here.
     */
    public static synchronized Cursor query(Context context, String query, String[] params) {
        if (db == null) {
            if (DATABASE_PATH == null) {
                DATABASE_PATH = context.getFilesDir() + "/eventos.db";
                Log.i(TAG, "database path at " + DATABASE_PATH);
            }
            db = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            initializeDatabase(context);
        }
        return db.rawQuery(query, params);
    }

    /**
     * Subtracts the fixed offset and truncates to whole seconds; e.g. 946684860500 ms gives 60500
     * / 1000 = 60.
     */
    public static long convertirFecha(long millis) {
        return (millis - 946684800000L /* 10957 días entre 1970 y 2000 */) / 1000;
    }

    /**
     * Writes nothing when kv has no 'token' row, and then report handling is not triggered either.
     */
    private static void doInsertEvent(Context context, long fecha, String evento, String datos) {
        Cursor cursor = Database.query(context, "SELECT value FROM kv WHERE key = 'token'");
        if (cursor != null && cursor.moveToFirst()) {
            String token = cursor.getString(0);
            cursor.close();
            // Drops the first and last characters of the stored token, so a value saved with its
            // quote marks, such as "abc", is written as abc; a value shorter than two characters
            // makes substring throw.
            String[] params = new String[]{token.substring(1, token.length()-1), fecha + "", evento, datos};
            // OR IGNORE silently discards an event whose name and second already exist.
            Database.exec(context, "INSERT OR IGNORE INTO eventos (token, fecha, evento, datos) VALUES (?, ?, ?, ?)", params);
            ReportWorker.handleReports(context);
        } else {
            if (cursor != null) cursor.close();
        }
    }

    public static void insertEvent(Context context, long fecha, String evento, String datos)
    {
        Database.doInsertEvent(context, Database.convertirFecha(fecha), evento, datos);
    }
    public static void insertEvent(Context context, String evento, String datos) {
        long fecha = Database.convertirFecha(System.currentTimeMillis());
        Cursor cursor;

        // For posicion, any row at this second means the new point is dropped by the return below.
        // Other events with a row at or after this second are moved one second past the newest
        // such row; e.g. rows at 100 and 101 with now at 100 give 102.
        if (evento == "posicion") {
            cursor = Database.query(context, "SELECT 1 FROM eventos WHERE evento = ? AND fecha = ?", new String[]{evento, fecha + ""});
        } else {
            cursor = Database.query(context, "SELECT fecha FROM eventos WHERE evento = ? AND fecha >= ? ORDER BY fecha DESC LIMIT 1", new String[]{evento, fecha + ""});
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (evento == "posicion") return;
                fecha = cursor.getLong(0) + 1;
            }
            cursor.close();
        }

        Database.doInsertEvent(context, fecha, evento, datos);
    }
}
