package server;

import static server.StandInServer.json;
import static server.StandInServer.query;
import static server.StandInServer.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

/**
 * Stands in for the regional chat (chat/…) and blocking users (users/…): regions by name, each region's messages
 * as posted (newest last), reports and blocks. Sending needs a signed-in user (401 otherwise). A message is
 * "new" for the app until a page read, a new-messages read or its own send has handed it out.
 */
public class ChatEndpoints implements StandInServer.Endpoints {
    /** Region ids by name (the name the app sends, or "lon,lat" for none). */
    public final Map<String, Long> regions = new LinkedHashMap<>();
    /** Messages by region id: the posted body plus serverId, regionalId, timestamp and handedOut. */
    public final Map<Long, List<JsonObject>> messages = new LinkedHashMap<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    public final List<Long> blockedUsers = new CopyOnWriteArrayList<>();
    private long nextId = 1;

    /** Adds a message by another user to a region, as the server would receive it. */
    public synchronized JsonObject post(long regionId, long userId, String userName, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("userId", userId);
        message.addProperty("userName", userName);
        message.addProperty("text", text);
        return keep(regionId, message, false);
    }

    private JsonObject keep(long regionId, JsonObject message, boolean handedOut) {
        message.addProperty("serverId", nextId++);
        message.addProperty("regionalId", regionId);
        message.addProperty("timestamp", System.currentTimeMillis() / 1000.0);
        message.addProperty("deliveryStatus", "Delivered");
        message.addProperty("handedOut", handedOut);
        messages.computeIfAbsent(regionId, id -> new CopyOnWriteArrayList<>()).add(message);
        return message;
    }

    @Override
    public synchronized boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.matches("(chat|users)/.*")) {
            return false;
        }
        String[] part = path.split("/");
        boolean signedIn = StandInServer.profile().tokens.containsKey(
                String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (path.equals("chat/region") && method.equals("POST")) {
            JsonObject body = json(exchange).getAsJsonObject();
            String name = body.has("regionName") && !body.get("regionName").getAsString().isEmpty()
                    ? body.get("regionName").getAsString() : body.get("longitude") + "," + body.get("latitude");
            Long id = regions.computeIfAbsent(name, n -> (long) regions.size() + 1);
            JsonObject answer = new JsonObject();
            answer.addProperty("regionId", id);
            if (body.has("regionType")) {
                answer.add("regionType", body.get("regionType"));
            }
            answer.addProperty("regionName", name);
            send(exchange, 200, answer.toString());
        } else if (path.equals("chat/messages") && method.equals("POST")) {
            if (!signedIn) {
                send(exchange, 401, "");
                return true;
            }
            JsonObject body = json(exchange).getAsJsonObject();
            JsonObject message = keep(body.get("regionalId").getAsLong(), body, true);
            JsonObject answer = new JsonObject();
            answer.add("serverId", message.get("serverId"));
            answer.add("localId", body.get("localId"));
            send(exchange, 200, answer.toString());
        } else if (part.length == 3 && part[0].equals("chat") && method.equals("DELETE")) {
            boolean removed = false;
            for (List<JsonObject> list : messages.values()) {
                removed |= list.removeIf(m -> m.get("serverId").getAsString().equals(part[2]));
            }
            send(exchange, signedIn ? (removed ? 200 : 404) : 401, "");
        } else if (part.length == 4 && part[3].equals("report") && method.equals("POST")) {
            JsonObject report = json(exchange).getAsJsonObject();
            report.addProperty("messageId", Long.parseLong(part[2]));
            reports.add(report);
            send(exchange, 200, "");
        } else if (part.length == 3 && part[0].equals("users") && part[2].equals("block") && method.equals("POST")) {
            blockedUsers.add(Long.parseLong(part[1]));
            send(exchange, 200, "");
        } else if (part[0].equals("chat") && part.length >= 3 && method.equals("GET")) {
            List<JsonObject> list = messages.getOrDefault(Long.parseLong(part[2]), new ArrayList<>());
            send(exchange, 200, thread(list, part, exchange).toString());
        } else {
            return false;
        }
        return true;
    }

    /** A thread's answer: [count] for …/last, pages newest first, …/new what no read has handed out yet. */
    static JsonArray thread(List<JsonObject> list, String[] part, HttpExchange exchange) {
        JsonArray answer = new JsonArray();
        if (part.length == 4 && part[3].equals("last")) {
            answer.add(list.size());
        } else {
            boolean fresh = part.length == 4 && part[3].equals("new");
            int size = Integer.parseInt(query(exchange, "size")), skip = Integer.parseInt(query(exchange, "page")) * size;
            for (int i = list.size() - 1; i >= 0 && answer.size() < size; i--) {
                JsonObject message = list.get(i);
                if (fresh ? message.get("handedOut").getAsBoolean() : skip-- > 0) {
                    continue;
                }
                message.addProperty("handedOut", true);
                answer.add(message);
            }
        }
        return answer;
    }
}
