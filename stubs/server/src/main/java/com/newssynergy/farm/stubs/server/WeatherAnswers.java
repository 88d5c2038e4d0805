/*
 * Stand-in for the weather service (the WEATHER_CONFIG_OBJECT host): current conditions, the
 * daily forecast and the alerts of a channel, from data/weather/v1/channels/{id}.json (degrees
 * Fahrenheit, days from today, alerts ending hoursLeft from now), in the units asked for.
 *   GET /weather/v1/{conditions|forecast|alerts}/{channelId}?units=imperial|metric
 * and the forecast web page of a channel (plain HTML):
 *   GET /weather/v1/page/{channelId}?units=imperial|metric
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

final class WeatherAnswers implements HttpHandler {

    private static final String PREFIX = "/weather/v1/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        final JsonElement data = path.length == 2 && !path[1].contains("..")
                ? JsonFiles.read("/data/weather/v1/channels/" + path[1] + ".json") : null;
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        final JsonObject channel = data.getAsJsonObject();
        final boolean metric = "metric".equals(JsonFiles.query(exchange).get("units"));
        final String iconBase = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/images/wx/";
        final int offset = channel.get("timezoneOffset").getAsInt();
        final Instant now = Instant.now();
        switch (path[0]) {
            case "conditions": {
                final JsonObject answer = current(path[1], channel, metric, iconBase);
                answer.add("timestamp", timestamp(now, offset));
                JsonFiles.send(exchange, 200, answer);
                break;
            }
            case "forecast": {
                final JsonObject answer = current(path[1], channel, metric, iconBase);
                final JsonArray days = new JsonArray();
                final Instant today = now.atOffset(ZoneOffset.ofTotalSeconds(offset)).truncatedTo(ChronoUnit.DAYS).toInstant();
                int index = 0;
                for (JsonElement element : channel.getAsJsonArray("days")) {
                    final JsonObject day = element.getAsJsonObject();
                    final JsonObject span = new JsonObject();
                    span.add("timestamp", timestamp(today.plus(index++, ChronoUnit.DAYS), offset));
                    span.add("conditions", conditions(day, iconBase));
                    span.add("high_temperature", temperature(day.get("high").getAsDouble(), metric));
                    span.add("low_temperature", temperature(day.get("low").getAsDouble(), metric));
                    days.add(span);
                }
                answer.add("daily_forecasts", days);
                JsonFiles.send(exchange, 200, answer);
                break;
            }
            case "alerts": {
                final JsonArray alerts = new JsonArray();
                for (JsonElement element : channel.getAsJsonArray("alerts")) {
                    final JsonObject alert = element.getAsJsonObject();
                    final JsonObject answer = new JsonObject();
                    answer.add("title", alert.get("title"));
                    answer.add("severity", alert.get("severity"));
                    answer.add("expires", timestamp(now.plus(alert.get("hoursLeft").getAsLong(), ChronoUnit.HOURS), offset));
                    alerts.add(answer);
                }
                JsonFiles.send(exchange, 200, alerts);
                break;
            }
            case "page": {
                final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                        .append(escape(channel.get("name").getAsString())).append("</title></head><body><h1>")
                        .append(escape(channel.get("name").getAsString())).append("</h1><p id=\"now\">")
                        .append(escape(channel.getAsJsonObject("now").get("label").getAsString())).append(' ')
                        .append(degrees(channel.getAsJsonObject("now").get("temperature").getAsDouble(), metric))
                        .append("</p><ol id=\"days\">");
                for (JsonElement element : channel.getAsJsonArray("days")) {
                    final JsonObject day = element.getAsJsonObject();
                    html.append("<li>").append(escape(day.get("label").getAsString())).append(' ')
                            .append(degrees(day.get("high").getAsDouble(), metric)).append(" / ")
                            .append(degrees(day.get("low").getAsDouble(), metric)).append("</li>");
                }
                final byte[] body = html.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
        }
    }

    private static JsonObject current(String id, JsonObject channel, boolean metric, String iconBase) {
        final JsonObject location = new JsonObject();
        location.addProperty("id", id);
        location.add("name", channel.get("name"));
        final JsonObject answer = new JsonObject();
        answer.add("location", location);
        answer.add("conditions", conditions(channel.getAsJsonObject("now"), iconBase));
        answer.add("temperature", temperature(channel.getAsJsonObject("now").get("temperature").getAsDouble(), metric));
        return answer;
    }

    private static JsonObject conditions(JsonObject data, String iconBase) {
        final JsonObject icon = new JsonObject();
        icon.addProperty("url", iconBase + data.get("icon").getAsString() + ".png");
        final JsonObject conditions = new JsonObject();
        conditions.add("label", data.get("label"));
        conditions.add("icon", icon);
        return conditions;
    }

    private static JsonObject temperature(double fahrenheit, boolean metric) {
        final JsonObject temperature = new JsonObject();
        temperature.addProperty("value", metric ? Math.round((fahrenheit - 32) * 50 / 9.0) / 10.0 : fahrenheit);
        temperature.addProperty("units", metric ? "METRIC" : "IMPERIAL");
        return temperature;
    }

    private static String degrees(double fahrenheit, boolean metric) {
        return metric ? Math.round((fahrenheit - 32) * 5 / 9.0) + "\u00b0C" : Math.round(fahrenheit) + "\u00b0F";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject timestamp(Instant instant, int offset) {
        final JsonObject timestamp = new JsonObject();
        timestamp.addProperty("epoch", instant.toEpochMilli());
        timestamp.addProperty("timezone_offset", offset);
        return timestamp;
    }
}
