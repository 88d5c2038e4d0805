/*
 * Stand-in for a Recurly sign-in backend (the Recurly paywall's accounts). Accounts and their
 * passwords, and the plan whose subscription gives access, are in the data file
 * data/paywall/recurly/accounts.json. An account holds the plan only once a test has added it
 * (StandInServer.entitle(email, plan)).
 *   POST /paywall/recurly/authenticate  {email, password} -> {"token", "has_access"}; 401 for an
 *                                       unknown e-mail or a wrong password
 *   GET  /paywall/recurly/token         Authorization: Bearer <token> -> {"has_permission"}; 401 for
 *                                       a token it did not give
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class RecurlyAccounts implements HttpHandler {

    static final String PATH = "/paywall/recurly/";

    private static final String DATA = "/data/paywall/recurly/accounts.json";

    private final Subscriptions subscriptions;
    /** The e-mail of the account each token was given to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    RecurlyAccounts(Subscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final JsonObject data = JsonFiles.read(DATA).getAsJsonObject();
        final String plan = data.get("plan").getAsString();
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        if (path.equals(PATH + "authenticate") && "POST".equals(method)) {
            final JsonObject request = JsonFiles.body(exchange).getAsJsonObject();
            for (JsonElement element : data.getAsJsonArray("accounts")) {
                final JsonObject account = element.getAsJsonObject();
                if (account.get("email").equals(request.get("email")) && account.get("password").equals(request.get("password"))) {
                    final String email = account.get("email").getAsString();
                    final String token = UUID.randomUUID().toString();
                    tokens.put(token, email);
                    final JsonObject answer = new JsonObject();
                    answer.addProperty("token", token);
                    answer.addProperty("has_access", subscriptions.has(email, plan));
                    JsonFiles.send(exchange, 200, answer);
                    return;
                }
            }
            exchange.sendResponseHeaders(401, -1);
        } else if (path.equals(PATH + "token") && "GET".equals(method)) {
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            final String email = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : tokens.get(authorization.substring("Bearer ".length()));
            if (email == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            final JsonObject answer = new JsonObject();
            answer.addProperty("has_permission", subscriptions.has(email, plan));
            JsonFiles.send(exchange, 200, answer);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
