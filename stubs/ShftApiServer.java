/*
 * Stand-in for the SDK's REST API server and for the host of the ads' image files, used by the
 * tests and the README's example in place of the real service. It listens on 127.0.0.1 only.
 *
 *   java stubs/ShftApiServer.java PORT FILES_DIR APP_ID=API_KEY [APP_ID=API_KEY ...]
 *
 * POST /api/v1/applications/{appId}/auth/user[/{userId}] checks SHFT-API-KEY against the key
 * given for appId and issues a new access token. Any other /api/v1 path needs such a token in
 * the authorization header and keeps that user's JSON documents by path (POST and PUT store,
 * GET reads, DELETE removes). GET /files/{path} serves a file from FILES_DIR.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShftApiServer {

    private static final Pattern AUTH_PATH = Pattern.compile("/api/v1/applications/([^/]+)/auth/user(?:/([^/]+))?/?");

    private final Map<String, String> apiKeys;
    private final Path files;
    private final Map<String, String> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ShftApiServer(int port, Path files, Map<String, String> apiKeys) throws IOException {
        this.apiKeys = apiKeys;
        this.files = files.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handleApi);
        server.createContext("/files/", this::handleFile);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> apiKeys = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            apiKeys.put(pair[0], pair[1]);
        }
        ShftApiServer server = new ShftApiServer(Integer.parseInt(args[0]), Paths.get(args[1]), apiKeys);
        System.out.println("API stand-in at http://127.0.0.1:" + server.getPort() + "/api/v1, files at /files/");
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        Matcher auth = AUTH_PATH.matcher(path);
        if (auth.matches() && method.equals("POST")) {
            String apiKey = apiKeys.get(auth.group(1));
            if (apiKey == null || !apiKey.equals(exchange.getRequestHeaders().getFirst("SHFT-API-KEY"))) {
                send(exchange, 401, error("invalid API key for application " + auth.group(1)));
                return;
            }
            String userId = auth.group(2) != null ? auth.group(2) : UUID.randomUUID().toString();
            String accessToken = UUID.randomUUID().toString();
            usersByToken.put(accessToken, userId);
            send(exchange, 200, "{\"accessToken\":" + quote(accessToken) + ",\"userId\":" + quote(userId)
                    + ",\"serverTimeUtc\":" + System.currentTimeMillis() / 1000 + "}");
            return;
        }

        String accessToken = exchange.getRequestHeaders().getFirst("authorization");
        String userId = accessToken == null ? null : usersByToken.get(accessToken);
        if (userId == null) {
            send(exchange, 401, error("missing or unknown access token"));
            return;
        }

        String key = userId + " " + path;
        String document;
        switch (method) {
            case "POST":
            case "PUT":
                documents.put(key, body);
                document = body;
                break;
            case "GET":
                document = documents.get(key);
                break;
            case "DELETE":
                document = documents.remove(key);
                break;
            default:
                send(exchange, 405, error("method " + method + " not allowed"));
                return;
        }
        if (document == null) {
            send(exchange, 404, error("nothing stored at " + path));
        } else {
            send(exchange, 200, document);
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, error("no such file"));
            return;
        }
        exchange.getResponseHeaders().set("content-type", String.valueOf(Files.probeContentType(file)));
        write(exchange, 200, Files.readAllBytes(file));
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("content-type", "application/json; charset=UTF-8");
        write(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
