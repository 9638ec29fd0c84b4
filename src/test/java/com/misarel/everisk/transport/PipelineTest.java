/*
 * Runs the SDK's transport pipeline against an in-process HTTP server on a free local port, which
 * report.server points at before each test. The server logs every POST and can refuse uploads with
 * 503 or change its reply, which lets tests drive retries, storage and flow control. The agent's
 * singletons outlive a test, so tests reset them through FR.init or reflection. All waiting goes
 * through await's polling.
 */
package com.misarel.everisk.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager.FlowMode;
import com.misarel.everisk.transport.queue.store.MessageStore;
import com.misarel.everisk.transport.receiver.KeepAliveReceiver;
import com.misarel.everisk.transport.receiver.ReceiverRegistry;
import com.misarel.everisk.util.FR;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    /**
     * The handler strips this prefix, so an upload is logged as "upload <body>".
     */
    private static final String RECEIVER = "/everisk/api/v4/receiver/";

    /** What the test's report server took: one "endpoint body" line a POST. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /** Uploads the server answers with 503 before it takes one. */
    private final AtomicInteger uploadsToRefuse = new AtomicInteger();
    /**
     * Sent back for every request, refused or not; volatile because the server thread reads it
     * while a test thread replaces it.
     */
    private volatile String reply = "{\"keep_running\": true}";
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and server.getAddress() then reports the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(RECEIVER, exchange -> {
            String endpoint = exchange.getRequestURI().getPath().substring(RECEIVER.length());
            // Every request is logged before the refusal is decided, so a refused upload still
            // counts in received.
            received.add(endpoint + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The && means only uploads touch the counter. With 2, the values read go 2, 1, 0, so
            // the first two uploads get 503 and the third gets 200; later reads are 0 or below and
            // are never refused.
            boolean refuse = endpoint.equals("upload") && uploadsToRefuse.getAndDecrement() > 0;
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(refuse ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before each test so ApiReceiver.buildPaths, which reads the property on each call,
        // sees this server.
        System.setProperty("report.server", base);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void reportReachesServerFromInit() throws Exception {
        CheckerMsg msg = startAndReport("hello");
        await(() -> msg.getResponse() != null, 10);
        assertEquals(reply, msg.getResponse());
        // A keepalive carrying the appId shows that init registered the app; the upload line shows
        // the reported text reached the server.
        assertTrue(received.stream().anyMatch(line -> line.startsWith("keepalive ") && line.contains("\"appId\":\"test-app\"")));
        assertTrue(received.stream().anyMatch(line -> line.startsWith("upload ") && line.contains("\"content\":\"hello\"")));
    }

    @Test
    public void failedSendIsRetried() throws Exception {
        // Two 503s and then a 200, so the message id should appear in exactly three logged
        // uploads, one per attempt. The 15 second wait leaves room for the retry waits.
        uploadsToRefuse.set(2);
        CheckerMsg msg = startAndReport("retried");
        await(() -> msg.getResponse() != null, 15);
        assertEquals(3, received.stream().filter(line -> line.contains(msg.messageId)).count());
    }

    @Test
    public void unsentMessageIsStoredAndSentLater() throws Exception {
        resetStore();
        // Every upload is refused, so the message should end up persisted; get(0) then expects it
        // to be the first stored row.
        uploadsToRefuse.set(Integer.MAX_VALUE);
        CheckerMsg msg = startAndReport("stored");
        await(() -> storedIds().contains(msg.messageId), 15);
        assertEquals("stored", MessageStore.getInstance().loadCheckerMsgs().get(0).content);
        // Once refusals stop, the test waits for the message to be delivered and removed from the
        // store.
        uploadsToRefuse.set(0);
        await(() -> msg.getResponse() != null && !storedIds().contains(msg.messageId), 20);
    }

    @Test
    public void storeTrimsOldestRowsAtCap() throws Exception {
        resetStore();
        MessageStore store = MessageStore.getInstance();
        // 20 rows of about 1440 characters each make the database file large enough to measure.
        List<CheckerMsg> first = batch(20);
        assertTrue(store.persistMessages(first));
        Field cap = MessageStore.class.getDeclaredField("maxDbSize");
        cap.setAccessible(true);
        // maxDbSize is static, since it is set on null. Capping it at the current file size plus
        // 1000 bytes means five more rows of about 1440 characters overflow it and force a trim.
        cap.set(null, RuntimeEnvironment.getApplication().getDatabasePath("data.db").length() + 1000);
        assertTrue(store.persistMessages(batch(5)));
        List<String> ids = storedIds();
        // The trim should drop the oldest row first and keep the newest one of the first batch.
        assertFalse(ids.contains(first.get(0).messageId));
        assertTrue(ids.contains(first.get(19).messageId));
        // Puts the static cap back to 49 MiB, 51380224 bytes, so later tests in the same JVM do
        // not inherit the tiny cap.
        cap.set(null, 49L * 1024 * 1024);
    }

    @Test
    public void serverFlowControlStartsAndStopsAgent() throws Exception {
        FlowControlManager flow = FlowControlManager.getInstance();
        CheckerMsg answer = new CheckerMsg("test", "report", "flow", "c", "d");
        // A null answer, an empty object and an explicit true must all lead from ONLY_KEEPALIVE to
        // FULL_START with the keepalive checker registered.
        for (String response : new String[]{null, "{}", "{\"keep_running\": true}"}) {
            flow.setFlowMode(FlowMode.ONLY_KEEPALIVE);
            answer.setResponse(response);
            flow.dealFlowControl(answer);
            assertEquals(FlowMode.FULL_START, flow.getFlowMode());
            assertTrue(CheckerManager.checkers.containsKey(CheckerManager.KEEPALIVE));
        }
        reply = "{\"keep_running\": false}";
        // Only an explicit keep_running false from the server should stop the agent and make the
        // transport refuse even a heartbeat.
        FR.init(RuntimeEnvironment.getApplication(), "test-app");
        await(() -> flow.getFlowMode() == FlowMode.STOP_RUNNING && !TransportManager.isReady(), 10);
        assertFalse(TransportManager.canSend(CheckerManager.newHeartbeat()));
        answer.setResponse("{\"keep_running\": true}");
        // STOP_RUNNING is expected to stick: a later true answer leaves the mode unchanged.
        flow.dealFlowControl(answer);
        assertEquals(FlowMode.STOP_RUNNING, flow.getFlowMode());
    }

    @Test
    public void urlFindsItsReceiver() {
        String second = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("report.server", base + "," + second);
        ReceiverRegistry registry = ReceiverRegistry.getInstance();
        assertTrue(registry.getReceiver(second + RECEIVER + "keepalive") instanceof KeepAliveReceiver);
        assertEquals("keepalive", registry.getReceiver(base + RECEIVER + "keepalive").getName());
        assertEquals("upload", registry.getReceiver(second + RECEIVER + "upload").getName());
        assertNull(registry.getReceiver(base + "/unknown"));
    }

    private CheckerMsg startAndReport(String text) throws InterruptedException {
        FR.init(RuntimeEnvironment.getApplication(), "test-app");
        // Sends only after FULL_START, which the test server's keep_running true reply grants.
        await(() -> FlowControlManager.getInstance().getFlowMode() == FlowMode.FULL_START, 10);
        CheckerMsg msg = new CheckerMsg("test", "report", "pipeline", null, "detail");
        FR.s(msg, text.getBytes(StandardCharsets.UTF_8));
        return msg;
    }

    /** The store keeps its database under the first test's context: each store test starts a new one. */
    private static void resetStore() throws Exception {
        FR.init(RuntimeEnvironment.getApplication(), "test-app");
        Field instance = MessageStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a new store.
        instance.set(null, null);
    }

    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        List<CheckerMsg> stored = MessageStore.getInstance().loadCheckerMsgs();
        // A null result from the store is treated as no stored messages.
        if (stored != null) {
            stored.forEach(msg -> ids.add(msg.messageId));
        }
        return ids;
    }

    private static List<CheckerMsg> batch(int size) {
        List<CheckerMsg> batch = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            StringBuilder content = new StringBuilder();
            for (int j = 0; j < 40; j++) {
                // Each UUID string is 36 characters, so one row's content is 40 × 36 = 1440
                // characters.
                content.append(java.util.UUID.randomUUID());
            }
            batch.add(new CheckerMsg("test", "report", "store", content.toString(), "detail"));
        }
        return batch;
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 50 ms, seconds × 20 times; for example, 10 seconds gives 200 polls. The
        // final assert checks the condition once more, so a timeout fails the test.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
