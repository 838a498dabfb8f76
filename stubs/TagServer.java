/*
 * Stand-in for the tag API server and the data server that ServerUrls points at; not the real
 * servers. Run from the project's root as
 *
 *     java stubs/TagServer.java <port> <apikey>
 *
 * It listens on localhost and answers only what the library calls:
 *   GET /api/v1/tags/<ucode>?apikey=<key>&properties=<term>  the record of stubs/tags.json
 *       under that ucode as {"tag": record}, its properties narrowed to those with that key;
 *       401 for another apikey, 404 for a ucode without a record.
 *   GET /ble/android_device_list.txt  the file stubs/android_device_list.txt.
 * Both files are read on each request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class TagServer {
    private static final Path DIR = Path.of("stubs");

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        String apiKey = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/tags/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!apiKey.equals(query.get("apikey"))) {
                send(exchange, 401, "");
                return;
            }
            String ucode = exchange.getRequestURI().getPath().substring("/api/v1/tags/".length());
            Map<String, Object> tags = (Map<String, Object>) new Json(Files.readString(DIR.resolve("tags.json"))).value();
            Map<String, Object> record = (Map<String, Object>) tags.get(ucode);
            if (record == null) {
                send(exchange, 404, "");
                return;
            }
            List<Object> properties = new ArrayList<>();
            for (Object property : (List<Object>) record.getOrDefault("properties", List.of())) {
                if (((Map<String, Object>) property).get("key").equals(query.get("properties"))) properties.add(property);
            }
            record.put("properties", properties);
            send(exchange, 200, write(Map.of("tag", record)));
        });
        server.createContext("/ble/android_device_list.txt", exchange ->
                send(exchange, 200, Files.readString(DIR.resolve("android_device_list.txt"))));
        server.start();
        System.out.println("TagServer on http://localhost:" + args[0]);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A number, true, false or null, kept as written. */
    private record Literal(String text) {
        public String toString() {
            return text;
        }
    }

    private static String write(Object value) {
        if (value instanceof Map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.add(write(e.getKey()) + ":" + write(e.getValue()));
            return out.toString();
        }
        if (value instanceof List) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (Object item : (List<?>) value) out.add(write(item));
            return out.toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return value.toString();
    }

    /** Reads one JSON value into maps, lists, strings and literals. */
    private static class Json {
        private final String text;
        private int pos = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (closes('}')) return map;
                do {
                    skipSpace();
                    String key = (String) value();
                    skipSpace();
                    pos++; // ':'
                    map.put(key, value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (closes(']')) return list;
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                pos++;
                while ((c = text.charAt(pos++)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(pos++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    out.append(c);
                }
                return out.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            return new Literal(text.substring(start, pos));
        }

        /** Steps over an opening bracket, and over the closing one too when the value is empty. */
        private boolean closes(char close) {
            pos++;
            skipSpace();
            if (text.charAt(pos) != close) return false;
            pos++;
            return true;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
    }
}
