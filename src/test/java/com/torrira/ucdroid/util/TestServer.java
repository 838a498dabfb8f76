/*
 * start resets the per-test state every time it is called, but it creates the HTTP server only
 * once and keeps it for the rest of the JVM. The handler thread looks up the answer map and
 * appends to the request log, both of which the test thread fills and reads, so both are
 * thread-safe collections. answerTag builds on answer, and requests reads the log that the handler
 * writes.
 */
package com.torrira.ucdroid.util;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' tag and data server on localhost, at the port that pom.xml points ServerUrls at.
 * Each path answers what a test set for it, or 404; every request is recorded.
 */
public class TestServer {
    public static final String KEY = "test-key";

    private static HttpServer server;
    private static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static synchronized void start() throws IOException {
        answers.clear();
        requests.clear();
        // Clearing runs before this return, so a test that calls start again still begins with no
        // answers and no recorded requests.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("test.server.port")), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The lookup keys on the path alone, so a query such as ?apikey=... doesn't change the
            // answer, while the log above keeps the full URI with its query.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, ""});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static void answer(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
    }

    /** Answers the tag lookup of the ucode as the tag server does, with one txp entry. */
    public static void answerTag(String ucode, double lon, double lat, double floor, String updatedAt) {
        // The point is WKT with longitude first, and ds lists five level distances.
        // BleTagStoreTest reads the one params entry, for txp 0, back as intercept 55 (plz) and
        // slope 25 (ple).
        answer("/api/v1/tags/" + ucode, 200, "{\"tag\": {\"point\": \"POINT(" + lon + " " + lat + ")\", \"floor\": " + floor
                + ", \"updatedAt\": \"" + updatedAt + "\", \"properties\": [{\"key\": \"http://terms.example/2014/tag/BLE.param\","
                + " \"value\": {\"ds\": [40, 30, 20, 10, 5], \"params\": [{\"txp\": 0, \"plz\": 55, \"ple\": 25}]}}]}}");
    }

    /** The requests whose path starts with the prefix. */
    public static List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock held by hand, because the handler thread
        // may add an entry during the loop.
        synchronized (requests) {
            for (String r : requests) if (r.startsWith(prefix)) found.add(r);
        }
        return found;
    }
}
