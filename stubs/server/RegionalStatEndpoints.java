package server;

import static server.StandInServer.json;
import static server.StandInServer.send;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stands in for the regional statistics of the home widget (POST mobile/regionalStat with {lon, lat}, read by
 * AppWidgetStatistics.parseStatistics): counted from what ProfileEndpoints keeps near the point, as ModelEndpoints
 * counts: the stationary (objects) and mobile (objects/live) objects, the live speed cameras (record type 232) and
 * traffic posts (233), their most kept models, each live type's level (1 a few, 2 enough, 3 a lot) and the hazard
 * votes near the point against all kept votes. The region is named by the point.
 */
public class RegionalStatEndpoints implements StandInServer.Endpoints {
    private static final String[] LIVE_TYPES = {"Road information", "Speed camera", "Traffic post", "Accident", "Road works"};
    private static final String[] FIELDS = {"objectOne", "objectTwo", "objectThree", "objectFour", "objectFive"};

    @Override
    public boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.equals("mobile/regionalStat") || !method.equals("POST")) {
            return false;
        }
        JsonObject point = json(exchange).getAsJsonObject();
        double lon = point.get("lon").getAsDouble();
        double lat = point.get("lat").getAsDouble();
        int[] counts = new int[4];
        int[] live = new int[LIVE_TYPES.length];
        Map<String, Map<Long, Integer>> models = new LinkedHashMap<>();
        for (JsonObject object : StandInServer.profile().objects) {
            String kind = object.get("kind").getAsString();
            if (!(kind.equals("objects") || kind.equals("objects/live")) || !ModelEndpoints.near(object, lon, lat)) {
                continue;
            }
            int type = object.has("recordType") ? object.get("recordType").getAsInt() : 0;
            counts[kind.equals("objects") ? 0 : 1]++;
            counts[2] += type == 232 ? 1 : 0;
            counts[3] += type == 233 ? 1 : 0;
            if (kind.equals("objects/live") && type >= 231 && type <= 235) {
                live[type - 231]++;
            }
            long modelId = object.has("modelId") ? object.get("modelId").getAsLong() : 0;
            if (modelId != 0) {
                models.computeIfAbsent(kind, k -> new LinkedHashMap<>()).merge(modelId, 1, Integer::sum);
            }
        }
        long votes = StandInServer.profile().votes.stream()
                .filter(vote -> vote.has("lon") && vote.has("lat") && ModelEndpoints.within(vote, lon, lat)).count();
        JsonObject answer = new JsonObject();
        answer.addProperty("subject", lon + "," + lat);
        answer.addProperty("stationaryModels", names(models.get("objects")));
        answer.addProperty("mobileModels", names(models.get("objects/live")));
        answer.addProperty("stationaryCount", counts[0]);
        answer.addProperty("mobileCount", counts[1]);
        answer.addProperty("liveCameraCount", counts[2]);
        answer.addProperty("livePostCount", counts[3]);
        for (int i = 0; i < FIELDS.length; i++) {
            answer.addProperty(FIELDS[i], LIVE_TYPES[i]);
            answer.addProperty(FIELDS[i] + "Value", Math.min(live[i], 3));
        }
        answer.addProperty("votes", votes);
        answer.addProperty("maxVotes", StandInServer.profile().votes.size());
        answer.addProperty("multa", false);
        send(exchange, 200, answer.toString());
        return true;
    }

    /** The models, the most kept first: "model 12 (3), model 7 (1)"; empty for none. */
    private static String names(Map<Long, Integer> models) {
        return models == null ? "" : models.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .map(entry -> "model " + entry.getKey() + " (" + entry.getValue() + ")")
                .collect(Collectors.joining(", "));
    }
}
