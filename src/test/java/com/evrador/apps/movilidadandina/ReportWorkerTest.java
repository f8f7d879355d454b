/*
 * Runs a local HttpServer as the events endpoint and points the app at it through the
 * movilidadandina.url property. It checks that ReportWorker sends queued events as JSON, oldest
 * first, and deletes each only on an {"ok":true} answer. It also drops an estado_general within
 * five minutes of the last one sent. The server thread and the test share received and answer, and
 * setUp and tearDown clear eventos so each test counts from zero.
 */
package com.evrador.apps.movilidadandina;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReportWorkerTest {
    /**
     * Epoch milliseconds; an event stamped 10000 ms later is sent with a fecha 10 seconds after
     * it, as ISO text.
     */
    private static final long MILLIS_2000 = 946684800000L;
    /**
     * Filled on the server's thread while the test reads it in a polling loop, hence a thread-safe
     * list.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /**
     * Read by the server's thread when it answers; tests switch it between ok and not ok.
     */
    private volatile String answer = "{\"ok\":true}";
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/insert_event", exchange -> {
            try {
                // Records each request body as JSON; a body that is not JSON throws, and that
                // request gets no answer.
                received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = Device.boot();
        Device.online(app);
        // Set after boot and before any event is queued, so every send goes to this server.
        System.setProperty("movilidadandina.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/insert_event");
        Database.exec(app, "DELETE FROM eventos");
        // Without a token, insertEvent would queue nothing.
        Device.storeToken(app);
    }

    @After
    public void tearDown() {
        Database.exec(app, "DELETE FROM eventos");
        // Cleared so no later test sends to this stopped server.
        System.clearProperty("movilidadandina.url");
        server.stop(0);
    }

    private void awaitReceived(int count) {
        Device.until(() -> received.size() >= count);
    }

    @Test
    public void sendsAStoredEventAsJsonAndDeletesItOnOk() throws Exception {
        // No handleReports call here: inserting the event alone is enough for it to be sent.
        Database.insertEvent(app, MILLIS_2000 + 10000, "debug", "{\"texto\":\"hola\"}");
        awaitReceived(1);
        // Received is not enough; the row must also be deleted after the ok answer.
        Device.until(() -> Device.queued(app) == 0);

        JSONObject event = received.get(0);
        assertEquals("abc", event.getString("token"));
        assertEquals("2000-01-01T00:00:10Z", event.getString("fecha"));
        assertEquals("debug", event.getString("evento"));
        // datos arrives as a nested JSON object, not as a string.
        assertEquals("hola", event.getJSONObject("datos").getString("texto"));
    }

    @Test
    public void sendsTheOldestFirst() throws Exception {
        // Inserted newest first, straight through exec, then sent by handleReports.
        Database.exec(app, "INSERT INTO eventos (token, fecha, evento, datos) VALUES ('abc', 20, 'debug', ?), ('abc', 10, 'debug', ?)",
                new String[]{"{\"texto\":\"segundo\"}", "{\"texto\":\"primero\"}"});
        ReportWorker.handleReports(app);
        awaitReceived(2);
        // Sent in fecha order, not in insertion order.
        assertEquals("primero", received.get(0).getJSONObject("datos").getString("texto"));
        assertEquals("segundo", received.get(1).getJSONObject("datos").getString("texto"));
    }

    @Test
    public void keepsTheEventWhenTheServerDoesNotAnswerOk() throws Exception {
        answer = "{\"ok\":false}";
        Database.insertEvent(app, MILLIS_2000 + 30000, "debug", "{\"texto\":\"x\"}");
        awaitReceived(1);
        // Counts only after the worker has finished, so the row is not still being handled.
        Device.until(() -> !ReportWorker.running);
        assertEquals(1, Device.queued(app));
    }

    @Test
    public void dropsAnEstadoGeneralWithinFiveMinutesOfTheLastSentOnly() throws Exception {
        String insert = "INSERT INTO eventos (token, fecha, evento, datos) VALUES ('abc', ?, 'estado_general', ?)";
        answer = "{\"ok\":false}";
        // Refused, so it stays queued; fecha is in seconds here.
        Database.exec(app, insert, new String[]{"900000000", "{\"n\":1}"});
        ReportWorker.handleReports(app);
        awaitReceived(1);
        Device.until(() -> !ReportWorker.running);

        // The refused one was not sent, so it is sent again, and 5 minutes count from it.
        answer = "{\"ok\":true}";
        // 299 seconds after n=1, inside five minutes; n=3 at 300 seconds is not.
        Database.exec(app, insert, new String[]{"900000299", "{\"n\":2}"});
        Database.exec(app, insert, new String[]{"900000300", "{\"n\":3}"});
        ReportWorker.handleReports(app);
        Device.until(() -> Device.queued(app) == 0);
        // n=1 refused, then n=1 again and n=3; n=2 is dropped, not sent, and yet the queue
        // empties.
        assertEquals(3, received.size());
        assertEquals(1, received.get(1).getJSONObject("datos").getInt("n"));
        assertEquals(3, received.get(2).getJSONObject("datos").getInt("n"));
    }
}
