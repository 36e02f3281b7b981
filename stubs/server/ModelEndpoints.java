package server;

import static server.StandInServer.query;
import static server.StandInServer.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the camera-model statistics (GET models/statistics?lon=&lat=, read by AppProfile.requestModelStatistics
 * into ModelStatistics): the models of the objects that ProfileEndpoints keeps within a degree of the point, counted
 * per model id as stationary (posted to objects) or mobile (posted to objects/live). The region is named by the point.
 */
public class ModelEndpoints implements StandInServer.Endpoints {
    private static final double REGION_DEGREES = 1;

    @Override
    public boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.equals("models/statistics") || !method.equals("GET")) {
            return false;
        }
        double lon = Double.parseDouble(query(exchange, "lon"));
        double lat = Double.parseDouble(query(exchange, "lat"));
        Map<Long, JsonObject> entries = new LinkedHashMap<>();
        ProfileEndpoints profile = StandInServer.profile();
        synchronized (profile) {
            for (JsonObject object : profile.objects) {
                String kind = object.get("kind").getAsString();
                long modelId = object.has("modelId") ? object.get("modelId").getAsLong() : 0;
                if (modelId == 0 || !(kind.equals("objects") || kind.equals("objects/live")) || !near(object, lon, lat)) {
                    continue;
                }
                JsonObject entry = entries.computeIfAbsent(modelId, id -> {
                    JsonObject e = new JsonObject();
                    e.addProperty("modelId", id);
                    e.addProperty("stationaryCount", 0);
                    e.addProperty("mobileCount", 0);
                    return e;
                });
                String count = kind.equals("objects") ? "stationaryCount" : "mobileCount";
                entry.addProperty(count, entry.get(count).getAsInt() + 1);
            }
        }
        JsonArray list = new JsonArray();
        entries.values().forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("regionName", lon + "," + lat);
        answer.add("entries", list);
        send(exchange, 200, answer.toString());
        return true;
    }

    /** Whether a kept object's first point lies within a degree of the point. */
    static boolean near(JsonObject object, double lon, double lat) {
        if (!object.has("coords") || object.getAsJsonArray("coords").size() == 0) {
            return false;
        }
        return within(object.getAsJsonArray("coords").get(0).getAsJsonObject(), lon, lat);
    }

    /** Whether a point given by its lon and lat lies within a degree of the point. */
    static boolean within(JsonObject at, double lon, double lat) {
        return Math.abs(at.get("lon").getAsDouble() - lon) <= REGION_DEGREES
                && Math.abs(at.get("lat").getAsDouble() - lat) <= REGION_DEGREES;
    }
}
