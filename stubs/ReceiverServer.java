// A stand-in for the SDK's report server, which can't be had: it takes the POSTs of the three
// receiver endpoints, prints each as one line, and answers with the flow control flag it was given.
// Run: java stubs/ReceiverServer.java PORT [true|false]

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReceiverServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean keepRunning = args.length < 2 || Boolean.parseBoolean(args[1]);
        byte[] reply = ("{\"keep_running\": " + keepRunning + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String endpoint : new String[]{"upload", "download", "keepalive"}) {
            server.createContext("/everisk/api/v4/receiver/" + endpoint, exchange -> {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(endpoint + " " + body);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
        }
        server.start();
        System.out.println("report server stand-in listening on 127.0.0.1:" + port);
    }
}
