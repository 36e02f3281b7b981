/*
 * Answers the account, profile, correction, hazard-vote, picture, folder, object and
 * delivery-route requests from in-memory maps and lists, choosing a handler by the path's first
 * segment. serve is synchronized, so each request runs under the instance's lock, the same lock
 * ModelEndpoints takes while it reads the kept objects. Registration, sign-in, recovery, the
 * username check and the delivery routes need no token, while profile, own corrections, feedback,
 * objects, tracks, bookmarks and folders answer 401 unless the Authorization header holds a token
 * handed out by signin. One counter, nextId, numbers accounts, corrections, pictures, photos and
 * routes, so no two of them share an id within one instance. Feedback is an author's corrections
 * that are no longer InReview and not yet marked processed.
 */
package server;

import static server.StandInServer.bytes;
import static server.StandInServer.json;
import static server.StandInServer.query;
import static server.StandInServer.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the profile web services (AppProfile, the delivery route of FirebaseInstance/AuthProfile):
 * accounts and sign-in, settings, the user's objects and folders, corrections, hazard votes, pictures and
 * delivery routes, each kept as posted and answered from what is kept. The token is sent bare in Authorization.
 * The kept lists here and in the other endpoints are copy-on-write, so tests read them while requests arrive.
 */
public class ProfileEndpoints implements StandInServer.Endpoints {
    public static final String PATH = "/webservices-0.0.2-SNAPSHOT/";

    public static class Account {
        public String email;
        public String password;
        public String locale;
        public String userName = "";
        public long id;
        public JsonObject settings = new JsonObject();
        public final List<JsonObject> purchases = new ArrayList<>();
        public final List<JsonObject> hazardProfiles = new ArrayList<>();
        public int syncCount;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> tokens = new LinkedHashMap<>();
    public final List<String> recoveries = new CopyOnWriteArrayList<>();
    /**
     * Posted corrections: the body plus id, userId, latitude, longitude, timestamp, type, status (InReview until
     * a moderator sets Accepted or Rejected here; then it is the user's feedback) and processed.
     */
    public final List<JsonObject> corrections = new CopyOnWriteArrayList<>();
    /** Posted objects, tracks, bookmarks, live objects and reviews: the body plus "kind" (the path) and userId. */
    public final List<JsonObject> objects = new CopyOnWriteArrayList<>();
    public final Map<String, JsonObject> folders = new LinkedHashMap<>();
    public final List<JsonObject> votes = new CopyOnWriteArrayList<>();
    public final Map<Long, byte[]> pictures = new LinkedHashMap<>();
    /** Delivery routes by id: {user, start, end, distance, assignment, status}. */
    public final Map<Long, JsonObject> routes = new LinkedHashMap<>();
    private long nextId = 1;

    /**
     * Serves the profile's paths; reading an object's pictures, corrections or comments is left to others.
     */
    @Override
    public synchronized boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.matches("(auth|profile|corrections|hazards|pictures|folders|tracks|bookmarks|delivery-assignment)\\b.*")
                && !(path.startsWith("objects") && !method.equals("GET"))) {
            return false;
        }
        String[] part = path.split("/");
        Account user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));

        if (path.startsWith("auth/") && method.equals("POST")) {
            JsonObject body = json(exchange).getAsJsonObject();
            String email = body.has("email") ? body.get("email").getAsString().toLowerCase() : "";
            Account account = accounts.get(email);
            switch (part[1]) {
                case "register":
                    if (account != null) {
                        send(exchange, 409, "");
                        return true;
                    }
                    account = new Account();
                    account.email = email;
                    account.password = body.get("password").getAsString();
                    account.locale = body.has("locale") ? body.get("locale").getAsString() : "";
                    account.id = nextId++;
                    accounts.put(email, account);
                    send(exchange, 200, "{}");
                    return true;
                case "signin":
                    if (account == null || !account.password.equals(body.get("password").getAsString())) {
                        send(exchange, 401, "");
                        return true;
                    }
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, account);
                    JsonObject session = new JsonObject();
                    session.addProperty("token", token);
                    session.addProperty("userId", account.id);
                    session.addProperty("userName", account.userName);
                    send(exchange, 200, session.toString());
                    return true;
                case "recover":
                    if (account == null) {
                        send(exchange, 404, "");
                        return true;
                    }
                    recoveries.add(email);
                    send(exchange, 200, "{}");
                    return true;
                case "password":
                    if (user == null) {
                        send(exchange, 401, "");
                        return true;
                    }
                    user.password = body.get("password").getAsString();
                    send(exchange, 200, "{}");
                    return true;
            }
        }
        if (path.equals("profile/username/check")) {
            send(exchange, nameTaken(query(exchange, "name"), null) ? 409 : 200, "{}");
            return true;
        }
        if (path.startsWith("delivery-assignment")) {
            route(exchange, method, part);
            return true;
        }
        if (path.startsWith("profile") || path.startsWith("corrections/own") || path.equals("corrections/feedback")
                || path.startsWith("objects") || path.equals("tracks") || path.equals("bookmarks") || path.startsWith("folders")) {
            if (user == null) {
                send(exchange, 401, "");
                return true;
            }
        }
        if (path.startsWith("profile")) {
            profile(exchange, method, path, user);
        } else if (path.startsWith("corrections")) {
            corrections(exchange, method, part, user);
        } else if (path.equals("hazards/vote")) {
            JsonObject vote = json(exchange).getAsJsonObject();
            vote.addProperty("userId", user == null ? 0 : user.id);
            votes.add(vote);
            send(exchange, 200, "{}");
        } else if (path.startsWith("pictures")) {
            pictures(exchange, method, part);
        } else if (path.startsWith("folders")) {
            if (method.equals("DELETE")) {
                folders.remove(part[1]);
            } else if (part.length == 3) {
                JsonObject folder = folders.remove(part[1]);
                String name = json(exchange).getAsJsonObject().get("name").getAsString();
                if (folder != null) {
                    folders.put(name, folder);
                }
            } else {
                JsonObject folder = json(exchange).getAsJsonObject();
                folders.put(folder.has("name") ? folder.get("name").getAsString() : "", folder);
            }
            send(exchange, 200, "{}");
        } else if (path.startsWith("objects") || path.equals("tracks") || path.equals("bookmarks")) {
            objects(exchange, method, path, part, user);
        } else {
            send(exchange, 404, "");
        }
        return true;
    }

    private void profile(HttpExchange exchange, String method, String path, Account user) throws IOException {
        JsonObject answer = new JsonObject();
        switch (method + " " + path) {
            case "DELETE profile":
                accounts.remove(user.email);
                tokens.values().removeIf(account -> account == user);
                break;
            case "GET profile":
                answer.addProperty("correctionsCount", feedback(user).size());
                answer.addProperty("ownCorrectionsCount", own(user).size());
                break;
            case "POST profile/username": {
                String name = json(exchange).getAsJsonObject().get("userName").getAsString();
                if (nameTaken(name, user)) {
                    send(exchange, 409, "");
                    return;
                }
                user.userName = name;
                break;
            }
            case "GET profile/config": {
                int mine = 0;
                for (JsonObject object : objects) {
                    mine += object.get("userId").getAsLong() == user.id ? 1 : 0;
                }
                JsonArray items = new JsonArray();
                for (JsonObject purchase : user.purchases) {
                    items.add(purchase.get("productId"));
                }
                answer.addProperty("count", user.email);
                answer.add("items", items);
                answer.addProperty("totalPayments", user.purchases.size());
                answer.addProperty("pendingCount", count(own(user), "InReview"));
                answer.addProperty("completedCount", count(own(user), "Accepted"));
                answer.addProperty("speedCamCount", mine);
                answer.addProperty("speedCamTotal", objects.size());
                answer.addProperty("hazardTotal", votes.size());
                break;
            }
            case "POST profile/purchase":
                user.purchases.add(json(exchange).getAsJsonObject());
                break;
            case "GET profile/settings":
                answer = user.settings;
                break;
            case "POST profile/settings":
                user.settings = json(exchange).getAsJsonObject();
                break;
            case "POST profile/sync": {
                // the profile's state (ProfileSettings): pending and completed corrections, and "muted"
                // while there is correction feedback to show (MainActivity loads it only then)
                user.syncCount++;
                answer.addProperty("sensitivity", count(own(user), "InReview"));
                answer.addProperty("mode", count(own(user), "Accepted"));
                answer.addProperty("muted", !feedback(user).isEmpty());
                break;
            }
            case "POST profile/hazard":
                user.hazardProfiles.add(json(exchange).getAsJsonObject());
                break;
            default:
                send(exchange, 404, "");
                return;
        }
        send(exchange, 200, answer.toString());
    }

    private void corrections(HttpExchange exchange, String method, String[] part, Account user) throws IOException {
        if (method.equals("POST") && part.length == 1) {
            JsonObject correction = json(exchange).getAsJsonObject();
            JsonObject object = correction.has("object") ? correction.getAsJsonObject("object") : null;
            JsonArray coords = object != null && object.has("coords") ? object.getAsJsonArray("coords") : null;
            JsonObject at = coords != null && coords.size() > 0 ? coords.get(0).getAsJsonObject() : correction;
            correction.addProperty("id", nextId++);
            correction.addProperty("userId", user == null ? 0 : user.id);
            correction.add("latitude", at.get("lat"));
            correction.add("longitude", at.get("lon"));
            correction.addProperty("timestamp", System.currentTimeMillis() / 1000);
            correction.addProperty("type", "Correction");
            correction.addProperty("status", "InReview");
            correction.add("description", correction.get("text"));
            correction.add("note", correction.get("address"));
            correction.add("comment", correction.get("value"));
            correction.addProperty("processed", false);
            corrections.add(correction);
            send(exchange, 200, "{}");
        } else if (part[1].equals("own")) {
            JsonArray answer = new JsonArray();
            for (JsonElement each : page(own(user), exchange)) {
                answer.add(withMessageCounts(each.getAsJsonObject().deepCopy()));
            }
            send(exchange, 200, answer.toString());
        } else if (part[1].equals("feedback")) {
            JsonArray list = new JsonArray();
            feedback(user).forEach(list::add);
            send(exchange, 200, list.toString());
        } else if (part.length == 3 && part[2].equals("processed")) {
            for (JsonObject correction : corrections) {
                if (correction.get("id").getAsString().equals(part[1])) {
                    correction.addProperty("processed", true);
                    send(exchange, 200, "{}");
                    return;
                }
            }
            send(exchange, 404, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private void objects(HttpExchange exchange, String method, String path, String[] part, Account user)
            throws IOException {
        if (part.length == 3 && part[2].equals("photo")) {
            if (method.equals("POST")) {
                long id = nextId++;
                pictures.put(id, bytes(exchange));
                JsonObject photo = new JsonObject();
                photo.addProperty("kind", path);
                photo.addProperty("pictureId", id);
                photo.addProperty("userId", user.id);
                objects.add(photo);
            } else {
                objects.removeIf(object -> object.get("kind").getAsString().equals(path));
            }
        } else if (method.equals("DELETE")) {
            objects.removeIf(object -> object.has("externalId") && object.get("externalId").getAsString().equals(part[1]));
        } else {
            JsonObject object = json(exchange).getAsJsonObject();
            object.addProperty("kind", path);
            object.addProperty("userId", user.id);
            objects.add(object);
        }
        send(exchange, 200, "{}");
    }

    private void pictures(HttpExchange exchange, String method, String[] part) throws IOException {
        if (method.equals("POST")) {
            long id = nextId++;
            pictures.put(id, bytes(exchange));
            send(exchange, 200, "[" + id + "]");
            return;
        }
        long id = Long.parseLong(part[1]);
        byte[] picture = method.equals("DELETE") ? pictures.remove(id) : pictures.get(id);
        if (picture == null) {
            send(exchange, 404, "");
        } else if (method.equals("DELETE")) {
            send(exchange, 200, "{}");
        } else {
            send(exchange, 200, picture, "application/octet-stream");
        }
    }

    /**
     * Delivery routes: POST delivery-assignment (the dispatcher's) keeps one and answers its id; the app reads
     * mobile/{user} (newest first, "content"), {id} ("assignment") and posts updateStatus {id, status}.
     */
    private void route(HttpExchange exchange, String method, String[] part) throws IOException {
        if (method.equals("POST") && part.length == 1) {
            JsonObject route = json(exchange).getAsJsonObject();
            long id = nextId++;
            route.addProperty("id", id);
            routes.put(id, route);
            send(exchange, 200, "{\"id\":" + id + "}");
        } else if (method.equals("POST") && part[1].equals("updateStatus")) {
            JsonObject update = json(exchange).getAsJsonObject();
            JsonObject route = routes.get(update.get("id").getAsLong());
            if (route == null) {
                send(exchange, 404, "");
                return;
            }
            route.add("status", update.get("status"));
            send(exchange, 200, "");
        } else if (part[1].equals("mobile")) {
            String user = part.length > 2 ? part[2] : "";
            JsonArray content = new JsonArray();
            for (JsonObject route : routes.values()) {
                if (route.get("user").getAsString().equalsIgnoreCase(user)) {
                    content.add(route);
                }
            }
            JsonArray newest = new JsonArray();
            for (int i = content.size() - 1; i >= 0 && newest.size() < size(exchange, 20); i--) {
                newest.add(content.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("content", newest.toString());
            send(exchange, 200, answer.toString());
        } else {
            JsonObject route = routes.get(Long.parseLong(part[1]));
            if (route == null) {
                send(exchange, 404, "");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", route.get("id").getAsLong());
            answer.addProperty("assignment", route.get("assignment").toString());
            send(exchange, 200, answer.toString());
        }
    }

    private boolean nameTaken(String name, Account self) {
        for (Account account : accounts.values()) {
            if (account != self && account.userName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private List<JsonObject> own(Account user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject correction : corrections) {
            if (correction.get("userId").getAsLong() == user.id) {
                list.add(correction);
            }
        }
        return list;
    }

    private List<JsonObject> feedback(Account user) {
        List<JsonObject> list = own(user);
        list.removeIf(correction -> correction.get("processed").getAsBoolean()
                || correction.get("status").getAsString().equals("InReview"));
        return list;
    }

    /**
     * A correction as its author lists it: with the number of messages in its discussion (kept by ChatEndpoints
     * with objectType Correction and the correction's id) and how many of them the app has not been handed yet.
     */
    private static JsonObject withMessageCounts(JsonObject correction) {
        int messages = 0, unread = 0;
        synchronized (StandInServer.chat()) {
            for (List<JsonObject> region : StandInServer.chat().messages.values()) {
                for (JsonObject message : region) {
                    if (message.has("objectType") && message.get("objectType").getAsString().equals("Correction")
                            && message.get("objectId").getAsString().equals(correction.get("id").getAsString())) {
                        messages++;
                        unread += message.get("handedOut").getAsBoolean() ? 0 : 1;
                    }
                }
            }
        }
        correction.addProperty("messageCount", messages);
        correction.addProperty("unreadMessageCount", unread);
        return correction;
    }

    private static int count(List<JsonObject> corrections, String status) {
        int count = 0;
        for (JsonObject correction : corrections) {
            count += correction.get("status").getAsString().equals(status) ? 1 : 0;
        }
        return count;
    }

    private static int size(HttpExchange exchange, int fallback) {
        String size = query(exchange, "size");
        return size == null ? fallback : Integer.parseInt(size);
    }

    static JsonArray page(List<JsonObject> list, HttpExchange exchange) {
        String page = query(exchange, "page");
        int size = size(exchange, list.size());
        int from = (page == null ? 0 : Integer.parseInt(page)) * size;
        JsonArray answer = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) {
            answer.add(list.get(i));
        }
        return answer;
    }
}
