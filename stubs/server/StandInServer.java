package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's own back ends (the JSON web services of profile, sign-in, corrections, pictures and
 * the delivery route; later the asset downloads, regional chat and object cards): one small HTTP server on
 * loopback that keeps what is posted and answers from it. start() sets the system property antiradar.server to
 * its base URL; the app reads that property where it builds its server addresses (AppProfile.serverUrl).
 * Each back end is an Endpoints class registered in start() under the path its address gives; several may share
 * a path, the first that serves a request answers it.
 */
public final class StandInServer {
    public static final String PROPERTY = "antiradar.server";

    /**
     * One back end's requests: serve answers a request (path relative to the registered base) and returns true,
     * or returns false for a path it does not serve.
     */
    public interface Endpoints {
        boolean serve(HttpExchange exchange, String method, String path) throws IOException;
    }

    private static HttpServer server;
    private static ProfileEndpoints profile;
    private static ChatEndpoints chat;
    private static CardEndpoints card;
    private static final Map<String, List<Endpoints>> endpoints = new LinkedHashMap<>();

    private StandInServer() {
    }

    /**
     * Starts the server once (on a free loopback port) and returns its base URL, e.g. http://127.0.0.1:41234.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            profile = new ProfileEndpoints();
            register(ProfileEndpoints.PATH, profile);
            register("/", new DownloadEndpoints());
            register(ProfileEndpoints.PATH, chat = new ChatEndpoints());
            register(ProfileEndpoints.PATH, card = new CardEndpoints());
            register(ProfileEndpoints.PATH, new ModelEndpoints());
            register("/", new RegionalStatEndpoints());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty(PROPERTY);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            endpoints.clear();
            System.clearProperty(PROPERTY);
        }
    }

    /**
     * The profile back end's kept data.
     */
    public static ProfileEndpoints profile() {
        return profile;
    }

    /**
     * The regional chat back end's kept data.
     */
    public static ChatEndpoints chat() {
        return chat;
    }

    /**
     * The object card back end's kept data.
     */
    public static CardEndpoints card() {
        return card;
    }

    private static void register(final String base, Endpoints handler) {
        if (!endpoints.containsKey(base)) {
            endpoints.put(base, new ArrayList<Endpoints>());
            server.createContext(base, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath().substring(base.length());
                    try {
                        boolean served = false;
                        for (Endpoints each : endpoints.get(base)) {
                            if (served = each.serve(exchange, exchange.getRequestMethod(), path)) {
                                break;
                            }
                        }
                        if (!served) {
                            send(exchange, 404, "");
                        }
                    } catch (RuntimeException e) {
                        send(exchange, 400, String.valueOf(e));
                    }
                    exchange.close();
                }
            });
        }
        endpoints.get(base).add(handler);
    }

    // ------------------------------------------------------------------ helpers for the handlers

    public static byte[] bytes(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The request's JSON body (an empty object for none).
     */
    public static JsonElement json(HttpExchange exchange) throws IOException {
        String text = new String(bytes(exchange), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? JsonParser.parseString("{}") : JsonParser.parseString(text);
    }

    /**
     * The value of one query parameter, or null.
     */
    public static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
