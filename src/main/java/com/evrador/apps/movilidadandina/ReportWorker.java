/*
 * Uploads the queued rows of the local eventos table to an HTTP endpoint, oldest first and one per
 * request, deleting each row once the server answers with ok true. handleReports enqueues a
 * one-time WorkManager job that waits for a network connection, and doWork then calls sendReport
 * in a loop until it returns false. Static flags shared by all worker instances keep a single loop
 * running at a time. A job started meanwhile asks that loop for another pass instead of running
 * its own.
 */
package com.evrador.apps.movilidadandina;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportWorker extends Worker {
    /**
     * Set and tested together under the class lock in doWork, and cleared in its finally block
     * even when sending fails.
     */
    public static volatile boolean running = false;
    public static volatile boolean repeat = false;
    /**
     * Holds the fecha of the last estado_general sent in this process, in seconds; 0 means none
     * yet, and the value is lost when the process ends.
     */
    private static long ultimoEstadoGeneral = 0;
    public static final String TAG = "[reports]";

    public ReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private byte[] readAllBytes(InputStream stream) throws IOException {
        int bytesRead;

        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream();

        while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
            bytebuffer.write(buffer, 0, bytesRead);
        }
        return bytebuffer.toByteArray();
    }

    private class ServerException extends Exception {
    }

    /**
     * Returns true after one row was sent or dropped, so doWork loops again. With no row it
     * returns repeat, which is true only if another job set it after this call cleared it. A
     * response without ok true throws ServerException.
     */
    public boolean sendReport() throws IOException, ServerException, JSONException {
        final Context context = getApplicationContext();

        repeat = false;

        /*
            Enviar eventos de a uno por llamada.
        */
        Cursor cursor = Database.query(context, "SELECT token, fecha, evento, datos FROM eventos ORDER BY fecha LIMIT 1");
        if (cursor == null)
            return repeat;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return repeat;
        }

        String token = cursor.getString(0);
        long fecha = cursor.getLong(1);
        String evento = cursor.getString(2);
        String datos = cursor.getString(3);

        cursor.close();

        if ("estado_general".equals(evento)) {
            /*
                Los estados generales a menos de 5 minutos del anterior enviado se eliminan
                sin enviarlos.
            */
            if (ultimoEstadoGeneral != 0 && fecha - ultimoEstadoGeneral < 5 * 60) {
                // All rows sharing this token, fecha and evento are removed, not only the one just
                // read.
                Database.exec(context, "DELETE FROM eventos WHERE token = $1 AND fecha = $2 AND evento = $3", new String[] {token, ""+fecha, evento});
                return true;
            }
        }

        /*
            fecha es el número de segundos desde 2000. Para pasarlo a milisegundos y pasarlo a ISO
            usamos esta fecha:
        */
        Instant segundos2000 = new Date(946684800L * 1000).toInstant();

        // datos is inserted unquoted, so the stored text must already be JSON, while the other
        // values go inside quotes as they stand. For fecha = 90 the base instant plus 90 seconds
        // is written in ISO-8601 UTC form.
        String parametros = "{" +
            "\"token\":\"" + token + "\"," +
            "\"fecha\":\"" + segundos2000.plusSeconds(fecha).toString() + "\"," +
            "\"evento\":\"" + evento + "\"," +
            "\"datos\":" + datos +
        "}";

        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("movilidadandina.url", "https://events.example/api/insert_event"));

            byte[] body = parametros.getBytes("UTF-8");

            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            // The length is the UTF-8 byte count, which can exceed the character count of
            // parametros.
            conn.setFixedLengthStreamingMode(body.length);
            conn.getOutputStream().write(body);

            // An HTTP error status makes this throw IOException, which doWork turns into a retry,
            // and the row stays queued.
            InputStream respuestaRaw = conn.getInputStream();
            byte[] respuestaBytes = readAllBytes(respuestaRaw);
            respuestaRaw.close();
            String respuestaStr = new String(respuestaBytes, "UTF-8");

            JSONObject respuesta = new JSONObject(respuestaStr);
            if (!respuesta.optBoolean("ok", false)) {
                Log.e(TAG, "Respuesta sin ok true: " + respuestaStr);
            } else {
                /*
                    Ahora borramos el registro, ha sido insertado al servidor:
                */
                Database.exec(context, "DELETE FROM eventos WHERE token = $1 AND fecha = $2 AND evento = $3", new String[] {token, ""+fecha, evento});
                if ("estado_general".equals(evento)) ultimoEstadoGeneral = fecha;
                return true;
            }
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        throw new ServerException();
    }

    @Override
    public ListenableWorker.Result doWork() {

        // A job arriving while another loop runs only flags repeat and reports success, so two
        // loops never send at once.
        synchronized (ReportWorker.class) {
            if (running) {
                repeat = true;
                return Result.success();
            } else
                running = true;
        }

        Exception exc;
        try {
            while (sendReport()) { }
            return Result.success();
        } catch(Exception e) {
            exc = e;
        } finally {
            running = false;
        }

        Log.e(TAG, "Excepción", exc);
        // Any exception, including ServerException, asks WorkManager to run this job again later.
        return Result.retry();
    }

    /**
     * Each call enqueues a separate request; requests that overlap fold into the loop already
     * running through the running flag.
     */
    public static void handleReports(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportWorker.class)
            .setConstraints(constraints)
            .build();

        WorkManager.getInstance(context).enqueue(request);
    }
}
