/*
 * Runs VectorFileFixLogReporter against a local HttpServer and points the app.serviceUrl property
 * at it for each test. The handler decodes each posted form, records it together with the custom
 * request header, and answers with a settable status and body, or with a single 302 when redirect
 * is set. Each test then waits for the sender thread and checks the forms received and the number
 * of files left in the fix log folder. An OK reply deletes the log, while a failing status or an
 * Error reply keeps it for sendStoredFixLogs.
 */
package jp.ne.cytemex.ibispaintx.app.dump;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class VectorFileFixLogReporterTest {
    /**
     * The server's thread writes these and the test thread reads them, hence the thread-safe list
     * and the volatile fields.
     */
    private final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String reply = "OK\n";
    private volatile boolean redirect;
    private HttpServer server;
    private String previousServiceUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the service URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sendVectorFixLog.jsp", exchange -> {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit of 2 splits only on the first =, so a value that contains = stays
                // whole; decoding as UTF-8 lets "fixed é" come back unchanged.
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
            }
            form.put("header", exchange.getRequestHeaders().getFirst(ApplicationUtil.getHttpRequestCustomHeaderName()));
            forms.add(form);
            // Only a request without a query is redirected, and the target adds ?moved, so the
            // followed request gets the normal status and no redirect loop forms.
            boolean moved = redirect && exchange.getRequestURI().getQuery() == null;
            if (moved) {
                exchange.getResponseHeaders().set("Location", "sendVectorFixLog.jsp?moved");
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(moved ? 302 : status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The earlier value is saved so that stopServer can restore it, or clear it if there was
        // none.
        previousServiceUrl = System.getProperty("app.serviceUrl");
        System.setProperty("app.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        if (previousServiceUrl == null) {
            System.clearProperty("app.serviceUrl");
        } else {
            System.setProperty("app.serviceUrl", previousServiceUrl);
        }
    }

    @Test
    public void reportPostsTheLogAndDeletesItOnOk() throws InterruptedException {
        VectorFileFixLogReporter.reportForJNI(3, "fixed é");
        joinSender();
        assertEquals(1, forms.size());
        Map<String, String> form = forms.get(0);
        // TreeMap keeps keys sorted, so this string lists every form field plus header in
        // alphabetical order.
        assertEquals("[appliType, appliVersion, deviceName, fixClass, fixLog, header, logDate, platformType, systemVersion, terminalId]",
                form.keySet().toString());
        assertEquals("3", form.get("fixClass"));
        assertEquals("fixed é", form.get("fixLog"));
        assertEquals(ApplicationUtil.getApplicationVersionNumberString(), form.get("appliVersion"));
        assertEquals("000000000000000000000000000000000000", form.get("terminalId"));
        assertEquals(ApplicationUtil.getHttpRequestCustomHeaderValue(), form.get("header"));
        assertEquals(0, storedLogs());
    }

    @Test
    public void refusedLogsStayUntilStoredLogsAreSent() throws InterruptedException {
        // The first send fails with 500 and the log is stored; a 200 whose body is Error=busy
        // still counts as refused and leaves one stored log.
        status = 500;
        VectorFileFixLogReporter.reportForJNI(1, "log");
        joinSender();
        status = 200;
        reply = "Error=busy\n";
        VectorFileFixLogReporter.getInstance().sendStoredFixLogs();
        joinSender();
        assertEquals(2, forms.size());
        assertEquals(1, storedLogs());

        // With an OK reply the stored log is sent a third time and then deleted.
        reply = "OK\n";
        VectorFileFixLogReporter.getInstance().sendStoredFixLogs();
        joinSender();
        assertEquals(3, forms.size());
        assertEquals(0, storedLogs());
    }

    @Test
    public void aRedirectIsFollowedAndTheLogSent() throws InterruptedException {
        redirect = true;
        VectorFileFixLogReporter.reportForJNI(2, "moved log");
        joinSender();
        // Two forms arrive: the redirected first request and the followed one, which carries the
        // same log.
        assertEquals(2, forms.size());
        assertEquals("moved log", forms.get(1).get("fixLog"));
        assertEquals(0, storedLogs());
    }

    private static void joinSender() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The sender runs on a thread whose class name ends in $FixLogSender, and each wait is
            // capped at 10 seconds so a stuck send fails the asserts instead of hanging the run.
            if (thread.getClass().getName().endsWith("$FixLogSender")) {
                thread.join(10000);
            }
        }
    }

    private static int storedLogs() {
        // Counts the files in the fix log folder, one per stored log.
        return new File(ApplicationUtil.getVectorFileFixLogFolderPath()).list().length;
    }
}
