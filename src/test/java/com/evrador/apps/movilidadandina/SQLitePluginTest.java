/*
 * Calls the SQLite plugin's query method through the bridge as the page does and checks its reply.
 * Success gives success true and data.rows as objects keyed by column name, with each value typed
 * from its column. Bad SQL gives success false and an error.message carrying SQLite's own text.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.boot();
        activity = Device.launch();
    }

    private JSONObject query(String options) throws Exception {
        return Device.call(activity, "SQLite", "query", options);
    }

    @Test
    public void runsTheQueryAndTypesEachColumn() throws Exception {
        // params bind to the placeholders in order; 7 goes in as a number.
        assertTrue(query("{\"query\": \"INSERT INTO mensajes (fecha, nombre, texto) VALUES (?, ?, ?)\", \"params\": [7, \"ana\", \"hola\"]}")
                .getBoolean("success"));
        JSONObject row = query("{\"query\": \"SELECT fecha, 2.5 AS f, nombre, NULL AS n, X'414243' AS b FROM mensajes\"}")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        // Integers stay Integer, reals Double, SQL NULL becomes JSON null, and a blob comes back
        // as text ending in a newline.
        assertEquals(7, row.get("fecha"));
        assertEquals(2.5, row.get("f"));
        assertEquals("ana", row.get("nombre"));
        assertTrue(row.isNull("n"));
        assertEquals("QUJD\n", row.get("b"));
    }

    @Test
    public void rejectsBadSqlWithSQLitesMessage() throws Exception {
        JSONObject reply = query("{\"query\": \"SELEC * FROM kv\"}");
        assertFalse(reply.getBoolean("success"));
        // The message keeps SQLite's wording of the error.
        assertTrue(reply.getJSONObject("error").getString("message").contains("near \"SELEC\": syntax error"));
    }
}
