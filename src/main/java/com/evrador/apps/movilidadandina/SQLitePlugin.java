/*
 * Exposes one Capacitor plugin method, SQLite.query, which runs an SQL statement through
 * Database.query with positional string parameters. It resolves the call with the result rows as
 * JSON objects keyed by column name. Rows are read from the cursor in order, and each column is
 * converted according to its SQLite storage type. An SQLiteException rejects the call with its
 * message instead.
 */
package com.evrador.apps.movilidadandina;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Vector;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "SQLite"
)
public class SQLitePlugin extends Plugin {

    public static final String TAG = "SQLitePlugin";

    @PluginMethod
    public void query(PluginCall call) {

        String querystr = call.getString("query");

        // params is optional; when it is absent or not an array, no parameters are bound.
        JSONArray paramsjson = call.getData().optJSONArray("params");
        int paramscount;
        if (paramsjson == null)
            paramscount = 0;
        else
            paramscount = paramsjson.length();

        String[] params = new String[paramscount];

        for (int i = 0; i < paramscount; i++) {
            // Numbers and other JSON values are passed as their string form, since every parameter
            // is bound as text.
            params[i] = paramsjson.optString(i);
        }

        Cursor cur;
        try {
            cur = Database.query(getContext(), querystr, params);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException", e);
            call.reject(e.getMessage());
            return;
        }

        /*
            Procesar rows
        */
        Vector<JSObject> rows = new Vector<JSObject>();

        // A null or empty cursor yields an empty rows array rather than an error.
        if (cur != null && cur.moveToFirst()) {

            int columnCount = cur.getColumnCount();

            do {
                JSObject row = new JSObject();
                for (int i = 0; i < columnCount; i++) {
                    // When two columns share a name, the later one overwrites the earlier in this
                    // row.
                    String columnName = cur.getColumnName(i);
                    switch (cur.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            // Blobs become Base64 text, and the DEFAULT flag inserts line breaks
                            // into long values.
                            row.put(columnName, new String(Base64.encode(cur.getBlob(i), Base64.DEFAULT)));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columnName, cur.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers are read as long so that values beyond int range survive.
                            row.put(columnName, cur.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columnName, null);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            row.put(columnName, cur.getString(i));
                            break;
                    }
                }
                rows.add(row);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        // The reply always has the shape {rows: [...]}, even when the statement returns nothing.
        JSObject result = new JSObject();
        result.put("rows", new JSONArray(rows));
        call.resolve(result);
    }
}
