/*
 * Stand-in for Piano ID and the Piano VX access API (the token paywall's sign-in backend, at
 * id.piano.io and api.piano.io). Applications (aid, secret, redirect URIs) and readers (uid,
 * e-mail, password) are in the data file data/paywall/piano/readers.json. A reader has access to
 * a resource only once a test has added it (StandInServer.entitle(email, rid)).
 *   GET  /id?client_id&redirect_uri            the sign-in page (data/paywall/piano/sign-in.html), a form
 *                                              that sends the e-mail and password to /id/login
 *   GET  /id/login?client_id&redirect_uri&email&password
 *                                              302 to redirect_uri?code=<one-time code> for a reader with
 *                                              the right password, else the page again with its error
 *   POST /id/api/v1/identity/vxauth/token      form client_id, client_secret, code, grant_type=authorization_code,
 *                                              redirect_uri -> {"code": 0, "access_token", "token_type"};
 *                                              400 for an unknown or used code or a wrong secret
 *   GET  /api/v3/access/check?rid&aid          Authorization: Bearer <access token> ->
 *                                              {"code": 0, "access": {"granted", "user": {"uid", "email"}}};
 *                                              401 for an unknown token
 * An unknown application or redirect URI gets 400.
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PianoVx implements HttpHandler {

    static final String ID_PATH = "/id";
    static final String ACCESS_PATH = "/api/v3/access/";

    private static final String DATA = "/data/paywall/piano/readers.json";
    private static final String PAGE = "/data/paywall/piano/sign-in.html";

    /** What a code or an access token was given for: a reader, to an application. */
    private static final class Grant {
        final JsonObject reader;
        final JsonObject application;
        final String redirectUri;

        Grant(JsonObject reader, JsonObject application, String redirectUri) {
            this.reader = reader;
            this.application = application;
            this.redirectUri = redirectUri;
        }
    }

    private final Subscriptions subscriptions;
    /**
     * Codes and access tokens are kept in memory only, for as long as this server runs, and
     * neither ever expires: a code is removed when it is first exchanged, whether or not the
     * exchange succeeds, and a token stays valid until the server stops. OAuth 2.0, by contrast,
     * requires an authorization code to expire shortly after it is issued.
     */
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

    PianoVx(Subscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final JsonObject data = JsonFiles.read(DATA).getAsJsonObject();
        final String path = exchange.getRequestURI().getPath();
        final boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals(ID_PATH + "/api/v1/identity/vxauth/token") && post) {
            token(exchange, data, JsonFiles.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        if (post) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        final Map<String, String> query = JsonFiles.query(exchange);
        if (path.equals(ACCESS_PATH + "check")) {
            check(exchange, query);
            return;
        }
        if (!path.equals(ID_PATH) && !path.equals(ID_PATH + "/login")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        final String redirectUri = query.get("redirect_uri");
        final JsonObject application = find(data, "applications", "aid", query.get("client_id"));
        if (application == null || redirectUri == null || !application.getAsJsonArray("redirectUris").contains(new JsonPrimitive(redirectUri))) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String message = "";
        if (path.equals(ID_PATH + "/login")) {
            final JsonObject reader = find(data, "readers", "email", query.get("email"));
            if (reader != null && reader.get("password").getAsString().equals(query.get("password"))) {
                final String code = UUID.randomUUID().toString();
                codes.put(code, new Grant(reader, application, redirectUri));
                exchange.getResponseHeaders().set("Location",
                        redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            message = "Wrong e-mail or password.";
        }
        final String page;
        try (InputStream in = PianoVx.class.getResourceAsStream(PAGE)) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{{CLIENT_ID}}", html(application.get("aid").getAsString()))
                    .replace("{{REDIRECT_URI}}", html(redirectUri))
                    .replace("{{MESSAGE}}", message);
        }
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void token(HttpExchange exchange, JsonObject data, Map<String, String> form) throws IOException {
        final String code = form.get("code");
        final Grant grant = code == null ? null : codes.remove(code);
        if (grant == null || !"authorization_code".equals(form.get("grant_type"))
                || !grant.application.get("aid").getAsString().equals(form.get("client_id"))
                || !grant.application.get("secret").getAsString().equals(form.get("client_secret"))
                || !grant.redirectUri.equals(form.get("redirect_uri"))) {
            final JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            JsonFiles.send(exchange, 400, error);
            return;
        }
        final String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, grant);
        final JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        JsonFiles.send(exchange, 200, answer);
    }

    private void check(HttpExchange exchange, Map<String, String> query) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get(authorization.substring("Bearer ".length()));
        if (grant == null || !grant.application.get("aid").getAsString().equals(query.get("aid"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        final String email = grant.reader.get("email").getAsString();
        final JsonObject user = new JsonObject();
        user.add("uid", grant.reader.get("uid"));
        user.addProperty("email", email);
        final JsonObject access = new JsonObject();
        access.addProperty("granted", query.get("rid") != null && subscriptions.has(email, query.get("rid")));
        access.add("user", user);
        final JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("access", access);
        JsonFiles.send(exchange, 200, answer);
    }

    private static JsonObject find(JsonObject data, String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
