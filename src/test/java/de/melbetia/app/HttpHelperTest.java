/*
 * Runs HttpHelper and HttpAsyncTask against an in-process HttpServer on a free local port. The
 * /backend handler records the Authorization header and request body in fields and answers with
 * JSON echoing the method and query, which the tests compare. /broken answers 500 with no body.
 * The server is created before each test and stopped after it.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The blocking backend calls against a local server: the Authorization header, the JSON body,
 * and null on an error status.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read by the test after the blocking call returns.
     */
    private String seenAuth;
    private String seenBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from it after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/backend", exchange -> {
            seenAuth = exchange.getRequestHeaders().getFirst("Authorization");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole body in 1024-byte chunks until the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            seenBody = body.toString("UTF-8");
            byte[] answer = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
                    + exchange.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * doInBackground is called directly, so the request runs synchronously on the test thread and
     * returns the response body.
     */
    @Test
    public void getSendsTheAppsBackendAuth() throws Exception {
        // HttpAsyncTask fetches with the backendAuth resource, as the app does.
        String body = new HttpAsyncTask(RuntimeEnvironment.getApplication(), HttpAsyncTask.GET_NOTIFICATIONS)
                .doInBackground(base + "backend?action=getnotifications&paperID=261");

        JSONObject answer = new JSONObject(body);
        assertEquals("GET", answer.getString("method"));
        assertEquals("action=getnotifications&paperID=261", answer.getString("query"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.backendAuth), seenAuth);
    }

    @Test
    public void postSendsTheObjectAsJson() throws Exception {
        // The non-ASCII name checks that the body reaches the server as UTF-8 JSON.
        JSONObject object = new JSONObject().put("action", "updatetoken").put("paperID", "261").put("name", "Müller");
        String body = HttpHelper.POST(object, base + "backend", "Basic abc");

        assertEquals("POST", new JSONObject(body).getString("method"));
        assertEquals("Basic abc", seenAuth);
        assertEquals(object.toString(), new JSONObject(seenBody).toString());
    }

    @Test
    public void errorsGiveNull() throws Exception {
        assertNull(HttpHelper.GET(base + "broken", "Basic abc"));
        int closedPort;
        // The socket is bound and closed at once, leaving a port where nothing listens, so the
        // POST cannot connect and must return null.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertNull(HttpHelper.POST(new JSONObject(), "http://127.0.0.1:" + closedPort + "/backend", "Basic abc"));
    }
}
