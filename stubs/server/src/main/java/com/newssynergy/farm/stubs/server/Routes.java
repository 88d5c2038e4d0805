/*
 * Request routing of the stand-in server (see StandInServer). A request is answered by the first
 * handler registered for a prefix of its path; otherwise a GET is answered with the data file of
 * the same path under src/main/resources/data (query ignored). Adding an endpoint is adding a
 * data file, or, for answers that depend on the request, one handler in the constructor.
 */
package com.newssynergy.farm.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

final class Routes implements HttpHandler {

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();

    Routes(Subscriptions subscriptions) {
        // Endpoints whose answer depends on the request: handlers.put(pathPrefix, handler).
        handlers.put(CcpaConfigurations.PATH, new CcpaConfigurations());
        handlers.put(GeoIpLookups.PATH, new GeoIpLookups());
        handlers.put("/channels/v1/wx/", new ChannelLookup());
        handlers.put("/weather/v1/", new WeatherAnswers());
        handlers.put("/push/v2/subscriptions", new PushRegistry());
        handlers.put(MlnAds.PATH, new MlnAds());
        handlers.put(Mg2Subscribers.PATH, new Mg2Subscribers(subscriptions));
        final PianoVx piano = new PianoVx(subscriptions);
        handlers.put(PianoVx.ID_PATH, piano);
        handlers.put(PianoVx.ACCESS_PATH, piano);
        handlers.put(RecurlyAccounts.PATH, new RecurlyAccounts(subscriptions));
        handlers.put(TesterApps.PATH, new TesterApps());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, HttpHandler> route : handlers.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            serveFile(exchange, path);
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, String path) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        try (InputStream file = path.contains("..") ? null : Routes.class.getResourceAsStream("/data" + path)) {
            if (file == null || path.endsWith("/")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final byte[] body = file.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json; charset=utf-8";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".pls")) return "audio/x-scpls";
        if (path.endsWith(".m3u")) return "audio/x-mpegurl";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
