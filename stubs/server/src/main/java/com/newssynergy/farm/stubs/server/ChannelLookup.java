/*
 * Stand-in for the weather channel discovery and id lookup services (the CHANNEL_CONFIG "wx"
 * hosts): finds the channels of data/channels/v1/wx.json nearest to a point, by postal code or
 * name, and by id.
 *   GET /channels/v1/wx/nearby?lat=&lng=  the 5 nearest, nearest first
 *   GET /channels/v1/wx/search?q=         a postal code of the channel, or part of its name
 *   GET /channels/v1/wx/{id}              the channel, 404 when unknown
 */
package com.newssynergy.farm.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ChannelLookup implements HttpHandler {

    private static final String PREFIX = "/channels/v1/wx/";
    private static final int NEARBY = 5;

    private final List<JsonObject> channels = new ArrayList<>();

    ChannelLookup() {
        for (JsonElement channel : JsonFiles.read("/data/channels/v1/wx.json").getAsJsonArray()) {
            channels.add(channel.getAsJsonObject());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String what = exchange.getRequestURI().getPath().substring(PREFIX.length());
        final Map<String, String> query = JsonFiles.query(exchange);
        if (what.equals("nearby")) {
            final double lat = Double.parseDouble(query.get("lat"));
            final double lng = Double.parseDouble(query.get("lng"));
            final List<JsonObject> sorted = new ArrayList<>(channels);
            sorted.sort(Comparator.comparingDouble(channel -> distanceKm(lat, lng, channel)));
            JsonFiles.send(exchange, 200, list(sorted.subList(0, Math.min(NEARBY, sorted.size()))));
        } else if (what.equals("search")) {
            final String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
            final List<JsonObject> found = new ArrayList<>();
            for (JsonObject channel : channels) {
                final boolean postal = channel.getAsJsonArray("postalCodes").contains(new JsonPrimitive(q));
                if (!q.isEmpty() && (postal || channel.get("name").getAsString().toLowerCase(Locale.US).contains(q))) {
                    found.add(channel);
                }
            }
            JsonFiles.send(exchange, 200, list(found));
        } else {
            for (JsonObject channel : channels) {
                if (channel.get("id").getAsString().equals(what)) {
                    JsonFiles.send(exchange, 200, channel);
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static JsonArray list(List<JsonObject> channels) {
        final JsonArray array = new JsonArray();
        channels.forEach(array::add);
        return array;
    }

    /**
     * Great-circle distance.
     */
    private static double distanceKm(double lat, double lng, JsonObject channel) {
        final double lat1 = Math.toRadians(lat);
        final double lat2 = Math.toRadians(channel.get("latitude").getAsDouble());
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(channel.get("longitude").getAsDouble() - lng);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
