package server;

import static server.StandInServer.json;
import static server.StandInServer.query;
import static server.StandInServer.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an object card's back ends: an object's pictures (GET objects/{id}/pictures: the pictures its
 * corrections and photo uploads carry, kept by ProfileEndpoints), its corrections in pages (GET
 * objects/{id}/corrections, from ProfileEndpoints' corrections), the comment threads of road objects and
 * corrections (comments/{type}/{id}…: the messages ChatEndpoints keeps that were sent for that object) and the
 * reviews (reviews…: summary, count, pages, send, report, delete), each kept as posted and answered from what is
 * kept. A user has one review per object; sending again updates it. Sending and deleting need a signed-in user.
 */
public class CardEndpoints implements StandInServer.Endpoints {
    /** Posted reviews: the body plus reviewId and userId. */
    public final List<JsonObject> reviews = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private long nextId = 1;

    /** Adds a comment by another user to an object's thread (type: RoadObject or Correction), as the server would receive it. */
    public JsonObject comment(String type, long objectId, long userId, String userName, String text) {
        synchronized (StandInServer.chat()) {
            JsonObject message = StandInServer.chat().post(0, userId, userName, text);
            message.addProperty("objectType", type);
            message.addProperty("objectId", objectId);
            return message;
        }
    }

    @Override
    public boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        String[] part = path.split("/");
        ProfileEndpoints.Account user = StandInServer.profile().tokens.get(
                String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (part.length == 3 && part[0].equals("objects") && method.equals("GET")) {
            objects(exchange, part);
        } else if (part[0].equals("comments") && part.length >= 3 && method.equals("GET")) {
            synchronized (StandInServer.chat()) {
                comments(exchange, part);
            }
        } else if (part[0].equals("reviews")) {
            synchronized (this) {
                reviews(exchange, method, part, user);
            }
        } else {
            return false;
        }
        return true;
    }

    private void objects(HttpExchange exchange, String[] part) throws IOException {
        JsonArray answer = new JsonArray();
        synchronized (StandInServer.profile()) {
            if (part[2].equals("pictures")) {
                for (JsonElement id : pictureIds(part[1])) {
                    JsonObject picture = new JsonObject();
                    picture.add("id", id);
                    picture.addProperty("extension", ".jpg");
                    answer.add(picture);
                }
            } else if (part[2].equals("corrections")) {
                answer.addAll(ProfileEndpoints.page(corrections(part[1]), exchange));
            } else {
                send(exchange, 404, "");
                return;
            }
        }
        send(exchange, 200, answer.toString());
    }

    private static List<JsonObject> corrections(String objectId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject correction : StandInServer.profile().corrections) {
            JsonObject object = correction.has("object") ? correction.getAsJsonObject("object") : null;
            if (object != null && object.has("externalId") && object.get("externalId").getAsString().equals(objectId)) {
                list.add(correction);
            }
        }
        return list;
    }

    private static JsonArray pictureIds(String objectId) {
        JsonArray ids = new JsonArray();
        for (JsonObject correction : corrections(objectId)) {
            if (correction.has("pictureId") && correction.get("pictureId").getAsLong() != 0
                    && StandInServer.profile().pictures.containsKey(correction.get("pictureId").getAsLong())) {
                ids.add(correction.get("pictureId"));
            }
        }
        for (JsonObject object : StandInServer.profile().objects) {
            if (object.get("kind").getAsString().equals("objects/" + objectId + "/photo")) {
                ids.add(object.get("pictureId"));
            }
        }
        return ids;
    }

    /** An object's thread, answered as the regional chat's (ChatEndpoints.thread). */
    private void comments(HttpExchange exchange, String[] part) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (List<JsonObject> region : StandInServer.chat().messages.values()) {
            for (JsonObject message : region) {
                if (message.has("objectType") && message.get("objectType").getAsString().equals(part[1])
                        && message.get("objectId").getAsString().equals(part[2])) {
                    list.add(message);
                }
            }
        }
        list.sort((a, b) -> Long.compare(a.get("serverId").getAsLong(), b.get("serverId").getAsLong()));
        send(exchange, 200, ChatEndpoints.thread(list, part, exchange).toString());
    }

    private List<JsonObject> reviewsOf(String type, String objectId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject review : reviews) {
            if (review.get("objectType").getAsString().equals(type) && review.get("objectId").getAsString().equals(objectId)) {
                list.add(review);
            }
        }
        return list;
    }

    private void reviews(HttpExchange exchange, String method, String[] part, ProfileEndpoints.Account user)
            throws IOException {
        if (method.equals("POST") && part.length == 1) {
            if (user == null) {
                send(exchange, 401, "");
                return;
            }
            JsonObject review = json(exchange).getAsJsonObject();
            review.addProperty("userId", user.id);
            review.addProperty("reviewId", nextId);
            for (JsonObject kept : reviewsOf(review.get("objectType").getAsString(), review.get("objectId").getAsString())) {
                if (kept.get("userId").getAsLong() == user.id) {
                    review.add("reviewId", kept.get("reviewId"));
                    reviews.remove(kept);
                }
            }
            nextId += review.get("reviewId").getAsLong() == nextId ? 1 : 0;
            reviews.add(review);
            JsonObject answer = new JsonObject();
            answer.add("reviewId", review.get("reviewId"));
            answer.add("sequenceNumber", review.get("sequenceNumber"));
            send(exchange, 200, answer.toString());
        } else if (method.equals("POST") && part.length == 3 && part[2].equals("report")) {
            JsonObject report = json(exchange).getAsJsonObject();
            report.addProperty("reviewId", Long.parseLong(part[1]));
            reports.add(report);
            send(exchange, 200, "");
        } else if (method.equals("DELETE") && part.length == 2) {
            boolean removed = user != null && reviews.removeIf(review -> review.get("reviewId").getAsString().equals(part[1])
                    && review.get("userId").getAsLong() == user.id);
            send(exchange, user == null ? 401 : removed ? 200 : 404, "");
        } else if (method.equals("GET") && part.length == 4 && part[3].equals("ids")) {
            JsonArray answer = new JsonArray();
            answer.add(reviewsOf(part[1], part[2]).size());
            send(exchange, 200, answer.toString());
        } else if (method.equals("GET") && part.length == 4 && part[3].equals("summary")) {
            send(exchange, 200, summary(part[1], part[2], user).toString());
        } else if (method.equals("GET") && part.length == 3) {
            List<JsonObject> list = reviewsOf(part[1], part[2]);
            int size = Integer.parseInt(query(exchange, "size")), from = Integer.parseInt(query(exchange, "page")) * size;
            JsonArray answer = new JsonArray();
            for (int i = list.size() - 1 - from; i >= 0 && answer.size() < size; i--) {
                answer.add(list.get(i));
            }
            send(exchange, 200, answer.toString());
        } else {
            send(exchange, 404, "");
        }
    }

    /** The counts of an object's card (stars, pictures, comments, corrections, reviews) and the user's own review. */
    private JsonObject summary(String type, String objectId, ProfileEndpoints.Account user) {
        JsonObject summary = new JsonObject();
        String[] stars = {"oneStar", "twoStars", "threeStars", "fourStars", "fiveStars"};
        for (String star : stars) {
            summary.addProperty(star, 0);
        }
        List<JsonObject> list = reviewsOf(type, objectId);
        for (JsonObject review : list) {
            int rating = Math.round(review.get("rating").getAsFloat());
            if (rating >= 1 && rating <= 5) {
                summary.addProperty(stars[rating - 1], summary.get(stars[rating - 1]).getAsInt() + 1);
            }
            if (user != null && review.get("userId").getAsLong() == user.id) {
                summary.add("userReviewId", review.get("reviewId"));
                summary.add("userRating", review.get("rating"));
                summary.add("userText", review.get("text"));
                summary.add("userPictureId", review.get("imageId"));
                summary.add("pictureWidth", review.get("imageWidth"));
                summary.add("pictureHeight", review.get("imageHeight"));
            }
        }
        synchronized (StandInServer.profile()) {
            summary.addProperty("pictureCount", pictureIds(objectId).size());
            summary.addProperty("correctionCount", corrections(objectId).size());
        }
        int comments = 0;
        synchronized (StandInServer.chat()) {
            for (List<JsonObject> region : StandInServer.chat().messages.values()) {
                for (JsonObject message : region) {
                    comments += message.has("objectType") && message.get("objectType").getAsString().equals("RoadObject")
                            && message.get("objectId").getAsString().equals(objectId) ? 1 : 0;
                }
            }
        }
        summary.addProperty("commentCount", comments);
        summary.addProperty("reviewCount", list.size());
        return summary;
    }
}
