/*
 * Stand-in for the tester login of the content server: the apps each tester account may open,
 * from data/testers/accounts.json ([{"username", "password", "apps": [...]}]).
 *   POST /content/v1/applist  {"username", "password"}; answers {"apps": [...]}, 401 for unknown
 *                             credentials
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class TesterApps implements HttpHandler {

    static final String PATH = "/content/v1/applist";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        final JsonObject login = JsonFiles.body(exchange).getAsJsonObject();
        for (JsonElement element : JsonFiles.read("/data/testers/accounts.json").getAsJsonArray()) {
            final JsonObject account = element.getAsJsonObject();
            if (account.get("username").equals(login.get("username")) && account.get("password").equals(login.get("password"))) {
                final JsonObject answer = new JsonObject();
                answer.add("apps", account.get("apps"));
                JsonFiles.send(exchange, 200, answer);
                return;
            }
        }
        exchange.sendResponseHeaders(401, -1);
    }
}
