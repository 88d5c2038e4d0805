/*
 * The CCPA configuration of an app (GET /ccpa/v1/{appId}.json): the data file ccpa/v1/{appId}.json
 * with the host the request was sent to put in for {{HOST}} and the app id for {{APP_ID}}, so the
 * policy page and the request address point at the server that answered. 404 for an app without
 * that file.
 */
package com.newssynergy.farm.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class CcpaConfigurations implements HttpHandler {

    static final String PATH = "/ccpa/v1/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (!name.matches("[A-Za-z0-9_-]+\\.json")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        try (InputStream file = CcpaConfigurations.class.getResourceAsStream("/data" + PATH + name)) {
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final String appId = name.substring(0, name.length() - ".json".length());
            final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            final String body = new String(file.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{{HOST}}", host)
                    .replace("{{APP_ID}}", appId);
            Json.send(exchange, body);
        }
    }
}
