/*
 * Stand-in for the push registration server (the PUSH_DOMAIN host): keeps, per device uuid, the
 * last registration the app sent (token, app, master switch, topic and weather channel choices).
 *   POST /push/v2/subscriptions         a registration; answers {"uuid": ...}
 *   GET  /push/v2/subscriptions/{uuid}  what is kept for the device, 404 when nothing
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PushRegistry implements HttpHandler {

    private static final String PREFIX = "/push/v2/subscriptions";

    private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals(PREFIX)) {
            final JsonObject registration = JsonFiles.body(exchange).getAsJsonObject();
            final JsonObject device = registration.getAsJsonObject("device");
            if (device == null || !device.has("uuid") || !device.has("token")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            final String uuid = device.get("uuid").getAsString();
            registrations.put(uuid, registration);
            final JsonObject answer = new JsonObject();
            answer.addProperty("uuid", uuid);
            JsonFiles.send(exchange, 200, answer);
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(PREFIX + "/")) {
            final JsonObject registration = registrations.get(path.substring(PREFIX.length() + 1));
            if (registration == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                JsonFiles.send(exchange, 200, registration);
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
    }
}
