/*
 * Stand-in for the places (geocoding) server and the weather server that the app asks; neither
 * can be had here. It answers from the small table in stubs/places.tsv, on the loopback address
 * only, to GET alone (any other method gets 405):
 *   search?q=TEXT          {"results":[entry, ...]}, every place whose name or display_name
 *                          holds TEXT, ignoring case
 *   reverse?lat=..&lon=..  the nearest place's entry
 *   weather?lat=..&lon=..  the nearest place's {"temp":..,"description":..}
 * An entry holds place_id, name, display_name, lat and lon.
 * Alone: java stubs/server/StandInServer.java [port] [data file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class StandInServer {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer http;

    public StandInServer(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        // The first line names the columns.
        for (String line : lines.subList(1, lines.size())) {
            places.add(line.split("\t"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestMethod().equals("GET")) {
                status = 405;
                body = "{}";
            } else if (path.equals("/search")) {
                String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                StringJoiner results = new StringJoiner(",", "{\"results\":[", "]}");
                for (String[] place : places) {
                    if (place[1].toLowerCase(Locale.ROOT).contains(text) || place[2].toLowerCase(Locale.ROOT).contains(text)) {
                        results.add(entry(place));
                    }
                }
                body = results.toString();
            } else if (path.equals("/reverse") || path.equals("/weather")) {
                String[] place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                body = path.equals("/reverse") ? entry(place)
                        : "{\"temp\":" + place[5] + ",\"description\":" + quote(place[6]) + "}";
            } else {
                status = 404;
                body = "{}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[3]) - lat;
            double dLon = Double.parseDouble(place[4]) - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = place;
            }
        }
        return best;
    }

    private static String entry(String[] place) {
        return "{\"place_id\":" + place[0] + ",\"name\":" + quote(place[1]) + ",\"display_name\":" + quote(place[2])
                + ",\"lat\":" + place[3] + ",\"lon\":" + place[4] + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new StandInServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/places.tsv"));
        System.out.println("Stand-in places and weather server on http://localhost:" + port + "/");
    }
}
