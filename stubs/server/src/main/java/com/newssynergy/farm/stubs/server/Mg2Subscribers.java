/*
 * Stand-in for an MG2 subscriber server (replaces the paywall's sign-in backend). Readers and
 * their passwords, and the API key the app must send, are in the data file
 * data/paywall/mg2/subscribers.json; nothing else signs in. A reader holds an entitlement only
 * once a test has added it (StandInServer.entitle(loginName, entitlementCode)).
 *   POST /paywall/mg2/authenticate  {LoginName, Password} -> {"Result": {Authenticated, CustomerRegistrationId}},
 *                                   or {"Result": null} for an unknown login or a wrong password
 *   POST /paywall/mg2/authorize     {CustomerRegistrationId, EntitlementCode} -> {"Result": {"IsAuthorized": ...}}
 * A request without the API key in its Authorization header gets 401.
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class Mg2Subscribers implements HttpHandler {

    static final String PATH = "/paywall/mg2/";

    private static final String DATA = "/data/paywall/mg2/subscribers.json";

    private final Subscriptions subscriptions;

    Mg2Subscribers(Subscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final JsonObject data = JsonFiles.read(DATA).getAsJsonObject();
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (!data.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        final JsonObject request = JsonFiles.body(exchange).getAsJsonObject();
        final String path = exchange.getRequestURI().getPath();
        final JsonObject answer = new JsonObject();
        if (path.equals(PATH + "authenticate")) {
            final JsonObject subscriber = find(data, "loginName", string(request, "LoginName"));
            if (subscriber != null && subscriber.get("password").getAsString().equals(string(request, "Password"))) {
                final JsonObject result = new JsonObject();
                result.addProperty("Authenticated", true);
                result.add("CustomerRegistrationId", subscriber.get("customerRegistrationId"));
                answer.add("Result", result);
            } else {
                answer.add("Result", JsonNull.INSTANCE);
            }
        } else if (path.equals(PATH + "authorize")) {
            final JsonObject subscriber = find(data, "customerRegistrationId", string(request, "CustomerRegistrationId"));
            final String entitlement = string(request, "EntitlementCode");
            final boolean authorized = subscriber != null && entitlement != null
                    && subscriptions.has(subscriber.get("loginName").getAsString(), entitlement);
            final JsonObject result = new JsonObject();
            result.addProperty("IsAuthorized", authorized);
            answer.add("Result", result);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        JsonFiles.send(exchange, 200, answer);
    }

    private static JsonObject find(JsonObject data, String key, String value) {
        for (JsonElement subscriber : data.getAsJsonArray("subscribers")) {
            if (subscriber.getAsJsonObject().get(key).getAsString().equals(value)) {
                return subscriber.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        final JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
