/*
 * Where a request comes from (GET /geoip/v1/lookup): its client address (the first address of
 * X-Forwarded-For when a proxy set it) is matched against the ranges of the data file
 * geoip/v1/areas.tsv, the first matching range giving the region and its privacy laws. Answers
 * {"ip": "127.0.0.1", "region": "US-CA", "compliance": ["ccpa"]}; an address in no range has no
 * region and no law.
 */
package com.newssynergy.farm.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class GeoIpLookups implements HttpHandler {

    static final String PATH = "/geoip/v1/lookup";

    private static final class Area {
        final byte[] network;
        final int prefix;
        final String region;
        final List<String> compliance;

        Area(byte[] network, int prefix, String region, List<String> compliance) {
            this.network = network;
            this.prefix = prefix;
            this.region = region;
            this.compliance = compliance;
        }

        boolean contains(byte[] address) {
            if (address.length != network.length) return false;
            final int shift = address.length * 8 - prefix;
            return new BigInteger(1, address).shiftRight(shift).equals(new BigInteger(1, network).shiftRight(shift));
        }
    }

    private final List<Area> areas;

    GeoIpLookups() {
        areas = readAreas();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        final String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        final InetAddress client = forwarded != null
                ? InetAddress.getByName(forwarded.split(",")[0].trim())
                : exchange.getRemoteAddress().getAddress();
        Area match = null;
        for (Area area : areas) {
            if (area.contains(client.getAddress())) {
                match = area;
                break;
            }
        }
        final StringBuilder body = new StringBuilder("{\"ip\": \"").append(client.getHostAddress()).append("\", \"region\": ");
        body.append(match == null ? "null" : "\"" + match.region + "\"").append(", \"compliance\": [");
        final List<String> laws = match == null ? Collections.emptyList() : match.compliance;
        for (int i = 0; i < laws.size(); i++) {
            body.append(i == 0 ? "\"" : ", \"").append(laws.get(i)).append('"');
        }
        Json.send(exchange, body.append("]}").toString());
    }

    /**
     * Lines of "cidr region laws" separated by tabs, laws joined by commas or "-" for none; "#"
     * starts a comment line.
     */
    private static List<Area> readAreas() {
        final List<Area> areas = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeoIpLookups.class.getResourceAsStream("/data/geoip/v1/areas.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                final String[] fields = line.split("\t");
                final String[] cidr = fields[0].split("/");
                areas.add(new Area(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1]), fields[1],
                        "-".equals(fields[2]) ? Collections.emptyList() : Arrays.asList(fields[2].split(","))));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable data/geoip/v1/areas.tsv", e);
        }
        return areas;
    }
}
