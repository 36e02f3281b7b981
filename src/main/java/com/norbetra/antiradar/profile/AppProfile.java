/*
 * Holds the signed-in user's token and counters and sends every profile web request: sign-in and
 * account, server settings, hazard profiles, chats and comments, reviews, pictures, corrections,
 * the user's own objects and folders, and hazard votes. Most methods build a JSON body and call
 * request. request serializes the body and hands it to send, which queues the call on one OkHttp
 * client with the stored token as the Authorization header. On success send runs the optional
 * Reply, then the observer; any failure reaches the observer through fail. The suggested route is
 * taken from AuthProfile, whose callbacks are reposted with runOnMain.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.norbetra.antiradar.AppState;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.AuthService.AuthErrorCode;
import com.norbetra.antiradar.profile.AuthService.IOnInvokeObserver;
import com.norbetra.antiradar.profile.AuthService.InvokeResultCode;
import com.norbetra.antiradar.profile.AuthService.OnInvokeObserver;
import com.norbetra.antiradar.profile.AuthService.OnInvokeResultObserver;
import com.norbetra.antiradar.profile.AuthService.OnSignObserver;
import com.norbetra.antiradar.profile.AuthService.OnSyncObserver;
import com.norbetra.antiradar.util.AppPreferences;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.ChatObjectType;
import unnamed.ChatSource;
import unnamed.CorrectionRecord;
import unnamed.MessageInfo;
import unnamed.ModelStatistics;
import unnamed.ObjectType;
import unnamed.PictureItem;
import unnamed.RegionRequest;
import unnamed.RegionResponse;
import unnamed.ReviewRequest;
import unnamed.ReviewSendInfo;
import unnamed.ReviewSummary;
import unnamed.UserSession;

/**
 * The user's profile and the app's one way to the profile web services: session, statistics,
 * corrections, chats, reviews, pictures, the user's own map objects and the suggested route.
 * Requests go to getUrl() + a path; every observer is called on the main thread.
 */
public enum AppProfile {
    /**
     * The only instance; the static session methods reach its counters through INSTANCE.
     */
    INSTANCE;

    /**
     * Told of every change of the suggested route.
     */
    public interface ProfileRouteCallback {
        /**
         * Reached through setRouteCallback, which reposts each change from AuthProfile's thread
         * onto the main thread.
         */
        void onStatusChanged(CameraRecord status);
    }

    /**
     * The system property of this name (a base URL such as http://127.0.0.1:8080) points every server
     * address the app names at that server, keeping each address's path.
     */
    public static final String SERVER_PROPERTY = "antiradar.server";
    /**
     * Ends with a slash, so relative paths such as auth/signin are appended directly; getUrl
     * passes it through serverUrl, which may move it to another server.
     */
    private static final String DEFAULT_URL = "https://api.backend.example/webservices-0.0.2-SNAPSHOT/";
    /**
     * Content type of every JSON body built by request.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type of raw file uploads, such as pictures and object photos.
     */
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    /**
     * Preference key of the session token; an absent or empty value means signed out.
     */
    private static final String TOKEN_KEY = "AppToken";

    /**
     * One client shared by all calls; its enqueue callbacks run on the client's own threads, which
     * is why every observer call goes through runOnMain.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Used for request bodies and list replies; fill builds its own Gson for each call.
     */
    private final Gson gson = new Gson();
    /**
     * Created on first use in runOnMain, bound to the main looper.
     */
    private Handler mainHandler;

    /**
     * Null until loadProfile succeeds, and null again after clearSession; a field missing from the
     * reply is stored as 0.
     */
    private Integer correctionsCount;
    private Integer ownCorrectionsCount;
    /**
     * Set by syncServerSettings or setMapUpdateTime; it is the only value settingsChanged uploads.
     */
    private long mapUpdateTime;

    /**
     * Reads the body of a successful reply on the main thread.
     */
    private interface Reply {
        /**
         * A throw from read turns the call into onInvokeFail with UNKNOWN, and onInvokeSuccess is
         * not called.
         */
        void read(String body) throws Exception;
    }

    // ------------------------------------------------------------------ session

    /**
     * Forgets the signed-in user: token, stored credentials and cached counts.
     */
    public static void clearSession() {
        // apply updates the in-memory preferences at once, so isSignedIn is false as soon as this
        // returns, even before the disk write ends.
        prefs().edit().remove(TOKEN_KEY).apply();
        AppPreferences.clearAppCredentials();
        UserSession.clear();
        // AuthProfile's own credentials are cleared only when it has some.
        if (AuthProfile.hasCredentials()) {
            AuthProfile.clearCredentials();
        }
        // The cached counts are cleared too, so getCorrectionsCount and getOwnCorrectionsCount
        // return null until the next loadProfile.
        INSTANCE.correctionsCount = null;
        INSTANCE.ownCorrectionsCount = null;
    }

    /**
     * After a password change or account deletion the user signs in again.
     */
    public static void reset() {
        clearSession();
    }

    public static void handlePasswordChanged() {
        reset();
    }

    /**
     * Signs in with the credentials stored by AppPreferences.setAppLoginCredentials.
     */
    public void signIn(final OnSignObserver observer, boolean background) {
        final String user = AppPreferences.getAppUsernameLogin();
        final String password = AppPreferences.getAppSecretLogin();
        // Missing credentials fail at once with onSignCredentialsFails, and no request is sent.
        if (user.isEmpty() || password.isEmpty()) {
            observer.onSignCredentialsFails();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", user);
        body.addProperty("password", password);
        // The body is {"email": user, "password": password}; the reply must be a JSON object
        // carrying at least a token.
        request("POST", "auth/signin", body, new Reply() {
            @Override
            public void read(String text) {
                JsonObject session = gson.fromJson(text, JsonObject.class);
                // A reply without a token makes get return null, and getAsString then throws. send
                // catches that, so the observer gets onSignFail with UNKNOWN and no token is
                // stored.
                prefs().edit().putString(TOKEN_KEY, session.get("token").getAsString()).apply();
                // userId and userName are optional in the reply; when one is absent, the session
                // keeps its earlier value.
                if (session.has("userId")) {
                    UserSession.setUserId(session.get("userId").getAsLong());
                }
                if (session.has("userName")) {
                    UserSession.setUserName(session.get("userName").getAsString());
                }
                AuthProfile.saveCredentials(user, password);
                AuthProfile.saveLoginCredentials(user, password);
                // AuthProfile's sign-in is started inside read, before the observer hears of
                // success.
                AuthProfile.INSTANCE.signIn(new AuthSignListener(AuthProfile.INSTANCE));
            }
        }, new OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                observer.onSignSuccess();
            }

            @Override
            public void onInvokeFail(AuthErrorCode errorCode, String errorMessage) {
                // Server replies 401 and 403 map to UNAUTHORIZED and count as wrong credentials;
                // network errors and all other codes go to onSignFail with their message.
                if (errorCode == AuthErrorCode.UNAUTHORIZED || errorCode == AuthErrorCode.WRONG_CREDENTIALS) {
                    observer.onSignCredentialsFails();
                } else {
                    observer.onSignFail(errorCode, errorMessage);
                }
            }
        });
    }

    public boolean isSignedIn() {
        // Only checks that a token is stored, not that the server still accepts it.
        return !getToken().isEmpty();
    }

    public void synchronize(final OnSyncObserver observer) {
        // Progress is reported with empty text before the request is queued.
        observer.onSyncProgress("");
        // An empty object is sent rather than no body, because OkHttp rejects a POST that has no
        // request body.
        request("POST", "profile/sync", new JsonObject(), new Reply() {
            @Override
            public void read(String text) {
                // With no current settings the reply is dropped, yet the sync still counts as a
                // success and its time is recorded.
                if (AppState.INSTANCE.getCurrentSettings() != null) {
                    fill(AppState.INSTANCE.getCurrentSettings(), text);
                }
            }
        }, new OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // The sync time is stored only after a reply that read without error.
                AppPreferences.setProfileSyncTime(System.currentTimeMillis());
                observer.onSyncSuccess();
            }

            @Override
            public void onInvokeFail(AuthErrorCode errorCode, String errorMessage) {
                observer.onSyncFail(errorMessage);
            }
        });
    }

    public void recoverPassword(String email, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        // With no Reply, the observer hears only whether the server answered with a success
        // status.
        request("POST", "auth/recover", body, null, observer);
    }

    public void register(String email, String password, String locale, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("locale", locale);
        request("POST", "auth/register", body, null, observer);
    }

    public void changePassword(String password, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        request("POST", "auth/password", body, null, observer);
    }

    public void deleteAccount(OnInvokeObserver observer) {
        // A DELETE with no body; the observer is told on success or failure.
        request("DELETE", "profile", null, null, observer);
    }

    public void changeUserName(final String userName, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        request("POST", "profile/username", body, new Reply() {
            @Override
            public void read(String text) {
                // The local name changes only once the server has accepted it.
                UserSession.setUserName(userName);
            }
        }, observer);
    }

    /**
     * Succeeds while the name is free.
     */
    public void checkUserName(String userName, OnInvokeObserver observer) {
        // The name is URL-encoded, so "a b" goes out as a+b; a taken name comes back as a
        // non-success status and reaches onInvokeFail.
        request("GET", "profile/username/check?name=" + encode(userName), null, null, observer);
    }

    public void loadProfileConfig(final ProfileConfig config, String language, OnInvokeObserver observer) {
        // The reply is read into the caller's config object in place.
        request("GET", "profile/config?lang=" + encode(language), null, new Reply() {
            @Override
            public void read(String text) {
                fill(config, text);
            }
        }, observer);
    }

    public void updatePurchase(String productId, String purchaseToken, long time) {
        JsonObject body = new JsonObject();
        body.addProperty("productId", productId);
        body.addProperty("token", purchaseToken);
        body.addProperty("time", time);
        // No observer, so a failure is dropped in fail and success goes unreported.
        request("POST", "profile/purchase", body, null, null);
    }

    /**
     * Loads the profile's counters; success tells whether the own-corrections count changed.
     */
    public void loadProfile(final OnInvokeResultObserver observer) {
        // Captured when the call is made, so the result compares the count before and after this
        // load.
        final Integer before = ownCorrectionsCount;
        request("GET", "profile", null, new Reply() {
            @Override
            public void read(String text) {
                JsonObject profile = gson.fromJson(text, JsonObject.class);
                // Absent fields become 0 rather than null, so after one success both getters
                // return numbers.
                correctionsCount = profile.has("correctionsCount") ? profile.get("correctionsCount").getAsInt() : 0;
                ownCorrectionsCount = profile.has("ownCorrectionsCount") ? profile.get("ownCorrectionsCount").getAsInt() : 0;
            }
        }, new OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                boolean same = before != null && before.equals(ownCorrectionsCount);
                observer.onInvokeResultSuccess(same ? InvokeResultCode.NEW : InvokeResultCode.UPDATED);
            }

            @Override
            public void onInvokeFail(AuthErrorCode errorCode, String errorMessage) {
                observer.onInvokeResultFail(errorCode, errorMessage);
            }
        });
    }

    public void refreshOwnCorrections(OnInvokeResultObserver observer) {
        loadProfile(observer);
    }

    /**
     * Fetches the server-side settings once a day while signed in and applies what settingsChanged sent.
     */
    public void syncServerSettings() {
        // Signed out, or checked too recently: nothing is sent.
        if (!isSignedIn() || !AppPreferences.isSyncServerSettingsDue()) {
            return;
        }
        request("GET", "profile/settings", null, new Reply() {
            @Override
            public void read(String text) {
                // Only mapUpdateTime is read from the reply. The check time is recorded inside
                // read, so a failed fetch is tried again on the next call.
                JsonObject settings = gson.fromJson(text, JsonObject.class);
                if (settings.has("mapUpdateTime")) {
                    mapUpdateTime = settings.get("mapUpdateTime").getAsLong();
                }
                AppPreferences.recordSyncServerSettingsTime();
            }
        }, null);
    }

    public void setMapUpdateTime(long time, boolean upload) {
        mapUpdateTime = time;
        // With upload false, the time is kept only locally until some later settingsChanged sends
        // it.
        if (upload) {
            settingsChanged();
        }
    }

    /**
     * Every settings screen reports a change through one of the calls below; the settings are
     * then sent with the map update time while the user is signed in.
     */
    private void settingsChanged() {
        // Changes made while signed out are not queued; they are simply not sent.
        if (!isSignedIn()) {
            return;
        }
        JsonObject body = new JsonObject();
        // The body carries only the map update time, as {"mapUpdateTime": time}.
        body.addProperty("mapUpdateTime", mapUpdateTime);
        request("POST", "profile/settings", body, null, null);
    }

    /**
     * Each of these names does the same thing: one settingsChanged call with no observer.
     */
    public void save() { settingsChanged(); }
    public void saveChanges() { settingsChanged(); }
    public void saveSettings() { settingsChanged(); }
    public void applyChanges() { settingsChanged(); }
    public void resetToDefaults() { settingsChanged(); }
    public void reloadSettings() { settingsChanged(); }
    public void reloadWarningProfile() { settingsChanged(); }
    public void updateSettings() { settingsChanged(); }
    public void syncFromEngine() { settingsChanged(); }
    public void refreshBackgroundSettings() { settingsChanged(); }
    public void saveHazardVisualSettings() { settingsChanged(); }
    public void saveRoadObjects() { settingsChanged(); }
    public void notifyProfileChanged() { settingsChanged(); }

    /**
     * Sends one hazard profile; exactly one of category, feature and sequence is given.
     */
    public void saveDrivenProfile(HazardCategory category, HazardFeature feature, HazardFeatureSeq seq,
                                  int profileType, DrivenProfile profile) {
        // Nothing is sent while signed out, and there is no observer to tell.
        if (!isSignedIn()) {
            return;
        }
        JsonObject body = new JsonObject();
        // The two of category, feature and sequence that are not given are null here.
        body.add("category", gson.toJsonTree(category));
        body.add("feature", gson.toJsonTree(feature));
        body.add("sequence", gson.toJsonTree(seq));
        body.addProperty("profileType", profileType);
        body.add("profile", gson.toJsonTree(profile));
        request("POST", "profile/hazard", body, null, null);
    }

    /**
     * These three only forward to saveDrivenProfile.
     */
    public void saveHazardProfile(HazardCategory category, HazardFeature feature, HazardFeatureSeq seq,
                                  int profileType, DrivenProfile profile) {
        saveDrivenProfile(category, feature, seq, profileType, profile);
    }

    public void updateHazardProfile(HazardCategory category, HazardFeature feature, HazardFeatureSeq seq,
                                    int profileType, DrivenProfile profile) {
        saveDrivenProfile(category, feature, seq, profileType, profile);
    }

    public void applyDrivenProfile(HazardCategory category, HazardFeature feature, HazardFeatureSeq seq,
                                   int profileType, DrivenProfile profile) {
        saveDrivenProfile(category, feature, seq, profileType, profile);
    }

    // ------------------------------------------------------------------ suggested route

    /**
     * The suggested route is the delivery route that AuthProfile keeps. AuthProfile reports from
     * a background thread; the callback is told on the main thread.
     */
    public void setRouteCallback(final ProfileRouteCallback callback) {
        // A null callback also detaches the wrapper from AuthProfile, so later route changes reach
        // nobody.
        if (callback == null) {
            AuthProfile.INSTANCE.setRouteCallback(null);
            return;
        }
        // route is final so the posted task can read it after this method returns.
        AuthProfile.INSTANCE.setRouteCallback(new AuthProfile.ProfileRouteCallback() {
            @Override
            public void onStatusChanged(final CameraRecord route) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStatusChanged(route);
                    }
                });
            }
        });
        // Called only after the wrapper is in place, so whatever syncRoute reports reaches the new
        // callback.
        AuthProfile.INSTANCE.syncRoute();
    }

    public boolean isRouteReady() {
        // Ready needs both an active route and a known start point.
        return AuthProfile.INSTANCE.hasActiveRoute() && AuthProfile.INSTANCE.getStartPoint() != null;
    }

    public MapPoint getRoutePoint() {
        return AuthProfile.INSTANCE.getStartPoint();
    }

    public void requestRoute(final OnInvokeObserver observer) {
        // The load runs through AuthProfile; its success is reposted to the main thread here.
        AuthProfile.INSTANCE.loadRoute(new FirebaseInstance.OnLoadListener() {
            @Override
            public void onLoadSuccess() {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        observer.onInvokeSuccess();
                    }
                });
            }

            @Override
            public void onLoadFails() {
                // A failed load carries no detail, so the observer gets UNKNOWN with an empty
                // message, also posted through fail.
                fail(observer, AuthErrorCode.UNKNOWN, "");
            }
        });
    }

    public void startSuggestedRoute(OnInvokeObserver observer) {
        requestRoute(observer);
    }

    public void restoreRoute() {
        AuthProfile.INSTANCE.restoreRoute();
    }

    public void cancelRoute() {
        AuthProfile.INSTANCE.cancelRoute();
    }

    // ------------------------------------------------------------------ regional chat and comments

    public void getChatRegion(final RegionResponse response, RegionRequest region, OnInvokeObserver observer) {
        // The region request is serialized as the body, and the reply fills the caller's response
        // object in place.
        request("POST", "chat/region", gson.toJsonTree(region), new Reply() {
            @Override
            public void read(String text) {
                fill(response, text);
            }
        }, observer);
    }

    public void getLastChatMessageId(List<Long> ids, long regionId, ChatSource source, OnInvokeObserver observer) {
        // The source goes into the path as its string form, as chat/<source>/42/last for region
        // 42. The ids are appended to the caller's list, which is not cleared first.
        readList(ids, Long[].class, "GET", "chat/" + source + "/" + regionId + "/last", observer);
    }

    public void getChatMessages(List<ChatMessage> messages, long regionId, ChatSource source, int page, int size,
                                OnInvokeObserver observer) {
        // page and size go into the query unchecked, and the server decides how they are read.
        readList(messages, ChatMessage[].class, "GET",
                "chat/" + source + "/" + regionId + "?page=" + page + "&size=" + size, observer);
    }

    public void getNewChatMessages(List<ChatMessage> messages, long regionId, ChatSource source, int page, int size,
                                   OnInvokeObserver observer) {
        readList(messages, ChatMessage[].class, "GET",
                "chat/" + source + "/" + regionId + "/new?page=" + page + "&size=" + size, observer);
    }

    public void sendChatMessage(final MessageInfo info, ChatMessage message, OnInvokeObserver observer) {
        // localId is written after serialization, so it replaces any member of that name the
        // message produced.
        JsonObject body = gson.toJsonTree(message).getAsJsonObject();
        body.addProperty("localId", message.getLocalId());
        request("POST", "chat/messages", body, new Reply() {
            @Override
            public void read(String text) {
                fill(info, text);
            }
        }, observer);
    }

    public void uploadChatPicture(String path, List<Long> ids, OnInvokeObserver observer) {
        // Chat pictures use the same upload as object pictures, and the new id is appended to ids.
        uploadPicture(path, ids, observer);
    }

    public void downloadChatImage(String path, long imageId, OnInvokeObserver observer) {
        // Chat images and review images both go through downloadPicture.
        downloadPicture(path, imageId, observer);
    }

    public void reportChatMessage(long messageId, String comment, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("comment", comment);
        request("POST", "chat/messages/" + messageId + "/report", body, null, observer);
    }

    public void deleteChatMessage(long messageId, OnInvokeObserver observer) {
        request("DELETE", "chat/messages/" + messageId, null, null, observer);
    }

    public void blockUser(long userId, OnInvokeObserver observer) {
        // An empty object is sent because OkHttp needs a body for a POST.
        request("POST", "users/" + userId + "/block", new JsonObject(), null, observer);
    }

    public void loadLastMessageId(List<Long> ids, long objectId, ChatObjectType type, OnInvokeObserver observer) {
        readList(ids, Long[].class, "GET", "comments/" + type + "/" + objectId + "/last", observer);
    }

    public void loadMessages(List<ChatMessage> messages, long objectId, ChatObjectType type, int page, int size,
                             OnInvokeObserver observer) {
        readList(messages, ChatMessage[].class, "GET",
                "comments/" + type + "/" + objectId + "?page=" + page + "&size=" + size, observer);
    }

    public void loadNewMessages(List<ChatMessage> messages, long objectId, ChatObjectType type, int page, int size,
                                OnInvokeObserver observer) {
        readList(messages, ChatMessage[].class, "GET",
                "comments/" + type + "/" + objectId + "/new?page=" + page + "&size=" + size, observer);
    }

    // ------------------------------------------------------------------ object card

    /**
     * Uploads a picture file; the server's id for it is added to ids.
     */
    public void uploadPicture(String path, List<Long> ids, OnInvokeObserver observer) {
        // The whole file is the request body; the reply is read as a list of ids and appended to
        // ids.
        RequestBody body = RequestBody.create(OCTET, new File(path));
        send("POST", "pictures", body, listReader(ids, Long[].class), observer);
    }

    /**
     * Writes the picture with the given id to path.
     */
    public void downloadPicture(final String path, long pictureId, final OnInvokeObserver observer) {
        // Bypasses send because the reply is binary; builder still adds the token, and get makes
        // it a GET with no body.
        client.newCall(builder("pictures/" + pictureId).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                fail(observer, AuthErrorCode.NETWORK_ERROR, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The server's error text becomes the failure message.
                    fail(observer, errorCode(response.code()), response.body().string());
                    return;
                }
                try (OutputStream out = new FileOutputStream(path)) {
                    // The whole picture is read into memory before it is written to path.
                    out.write(response.body().bytes());
                } catch (IOException e) {
                    // A write failure, such as a folder that does not exist, is reported as
                    // UNKNOWN with the exception's message.
                    fail(observer, AuthErrorCode.UNKNOWN, String.valueOf(e.getMessage()));
                    return;
                }
                // Success is posted only after the stream has closed, so the file is complete when
                // the observer runs.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        observer.onInvokeSuccess();
                    }
                });
            }
        });
    }

    public void downloadReviewImage(String path, long imageId, OnInvokeObserver observer) {
        downloadPicture(path, imageId, observer);
    }

    public void deletePicture(long pictureId) {
        // No observer, so the outcome is not reported.
        request("DELETE", "pictures/" + pictureId, null, null, null);
    }

    public void loadObjectPictures(List<PictureItem> pictures, long objectId, OnInvokeObserver observer) {
        // Pictures are appended to the caller's list.
        readList(pictures, PictureItem[].class, "GET", "objects/" + objectId + "/pictures", observer);
    }

    public void loadCorrections(List<CorrectionRecord> corrections, long objectId, int page, int size,
                                OnInvokeObserver observer) {
        readList(corrections, CorrectionRecord[].class, "GET",
                "objects/" + objectId + "/corrections?page=" + page + "&size=" + size, observer);
    }

    public void loadReviewIds(List<Long> ids, long objectId, ObjectType type, OnInvokeObserver observer) {
        // type is put into the path as its string form.
        readList(ids, Long[].class, "GET", "reviews/" + type + "/" + objectId + "/ids", observer);
    }

    public void loadReviews(List<ReviewRequest> reviews, long objectId, ObjectType type, int page, int size,
                            OnInvokeObserver observer) {
        readList(reviews, ReviewRequest[].class, "GET",
                "reviews/" + type + "/" + objectId + "?page=" + page + "&size=" + size, observer);
    }

    /**
     * The counts an object's card shows (stars, pictures, comments, corrections, reviews) and the user's own review.
     */
    public void loadReviewSummary(final ReviewSummary summary, long objectId, ObjectType type, OnInvokeObserver observer) {
        // The reply fills the caller's summary object in place.
        request("GET", "reviews/" + type + "/" + objectId + "/summary", null, new Reply() {
            @Override
            public void read(String text) {
                fill(summary, text);
            }
        }, observer);
    }

    public void sendReview(final ReviewSendInfo info, ReviewRequest review, OnInvokeObserver observer) {
        // The reply fills info in place, for example with what the server returns for the new
        // review.
        request("POST", "reviews", gson.toJsonTree(review), new Reply() {
            @Override
            public void read(String text) {
                fill(info, text);
            }
        }, observer);
    }

    public void reportReview(long reviewId, String comment, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("comment", comment);
        request("POST", "reviews/" + reviewId + "/report", body, null, observer);
    }

    public void deleteReview(long reviewId, OnInvokeObserver observer) {
        request("DELETE", "reviews/" + reviewId, null, null, observer);
    }

    public void requestModelStatistics(final ModelStatistics statistics, MapPoint point, OnInvokeObserver observer) {
        // The coordinates are joined as plain numbers with no encoding, longitude first.
        request("GET", "models/statistics?lon=" + point.getLon() + "&lat=" + point.getLat(), null, new Reply() {
            @Override
            public void read(String text) {
                fill(statistics, text);
            }
        }, observer);
    }

    // ------------------------------------------------------------------ corrections

    public Integer getCorrectionsCount() {
        // Null until loadProfile has succeeded since start or since clearSession.
        return correctionsCount;
    }

    public Integer getOwnCorrectionsCount() {
        return ownCorrectionsCount;
    }

    public void loadOwnCorrections(List<CorrectionRecord> corrections, int page, int size, OnInvokeObserver observer) {
        readList(corrections, CorrectionRecord[].class, "GET",
                "corrections/own?page=" + page + "&size=" + size, observer);
    }

    /**
     * The answers to the user's corrections that are not shown yet.
     */
    public void loadCameraCorrections(List<CameraCorrection> corrections, OnInvokeObserver observer) {
        // Answers are appended to the caller's list; the list is not cleared first.
        readList(corrections, CameraCorrection[].class, "GET", "corrections/feedback", observer);
    }

    public void markCorrectionProcessed(long correctionId) {
        // An empty object is sent because a POST needs a body.
        request("POST", "corrections/" + correctionId + "/processed", new JsonObject(), null, null);
    }

    public void addCameraCorrection(int subType, double lon, double lat, double direction, int maxSpeed,
                                    CameraCorrection.CameraCorrectionKind kind, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("subType", subType);
        body.addProperty("lon", lon);
        body.addProperty("lat", lat);
        body.addProperty("direction", direction);
        body.addProperty("maxSpeed", maxSpeed);
        // The kind is sent as its string form.
        body.addProperty("kind", String.valueOf(kind));
        body.addProperty("value", value);
        request("POST", "corrections", body, null, null);
    }

    /**
     * Sends a correction of a map object: the user's text, the address and speed limit at the
     * object, the kind of correction with its new value and an uploaded picture (0 for none).
     */
    public void sendCorrection(Context context, MapObject object, String text, String address, int speedLimit,
                               com.norbetra.antiradar.profile.model.CameraCorrection.CorrectionKind kind, String value,
                               long pictureId, OnInvokeObserver observer) {
        // Both kinds of correction enum end up as strings in the same corrections request.
        postCorrection(object, text, address, speedLimit, String.valueOf(kind), value, pictureId, observer);
    }

    public void sendCameraCorrection(Context context, MapObject object, String text, String address, int speedLimit,
                                     com.norbetra.antiradar.profile.model.CameraCorrection.CorrectionKind kind,
                                     String value, long pictureId, OnInvokeObserver observer) {
        sendCorrection(context, object, text, address, speedLimit, kind, value, pictureId, observer);
    }

    public void sendCameraCorrection(Context context, MapObject object, String text, String address, int speedLimit,
                                     CameraCorrection.CameraCorrectionKind kind, String value, long pictureId) {
        // With no observer, the outcome of this form is not reported.
        postCorrection(object, text, address, speedLimit, String.valueOf(kind), value, pictureId, null);
    }

    public void sendCameraCorrection(Context context, MapObject object, String text, String address, int speedLimit,
                                     long pictureId) {
        // With no kind given, Undefined is sent with an empty value.
        postCorrection(object, text, address, speedLimit, String.valueOf(CameraCorrection.CameraCorrectionKind.Undefined),
                "", pictureId, null);
    }

    private void postCorrection(MapObject object, String text, String address, int speedLimit, String kind,
                                String value, long pictureId, OnInvokeObserver observer) {
        JsonObject body = new JsonObject();
        // The whole map object is serialized into the body next to the text fields.
        body.add("object", gson.toJsonTree(object));
        body.addProperty("text", text);
        body.addProperty("address", address);
        body.addProperty("speedLimit", speedLimit);
        body.addProperty("kind", kind);
        body.addProperty("value", value);
        body.addProperty("pictureId", pictureId);
        request("POST", "corrections", body, null, observer);
    }

    // ------------------------------------------------------------------ the user's map objects

    public void uploadMapObject(MapObject object, OnInvokeObserver observer) {
        // Unlike storeObject, this sends whether or not a token is stored and reports to the
        // observer.
        request("POST", "objects", gson.toJsonTree(object), null, observer);
    }

    public void sendCamera(MapObject object, OnInvokeObserver observer) {
        uploadMapObject(object, observer);
    }

    public void submitCameraForReview(MapObject object, OnInvokeObserver observer) {
        // The object is addressed by its external id.
        request("POST", "objects/" + object.getExternalId() + "/review", new JsonObject(), null, observer);
    }

    public void uploadObjectPhoto(long objectId, String path, OnInvokeObserver observer) {
        // The photo file is sent raw as the body; the reply is not read.
        send("POST", "objects/" + objectId + "/photo", RequestBody.create(OCTET, new File(path)), null, observer);
    }

    public void uploadCameraPhoto(long objectId, String path, OnInvokeObserver observer) {
        uploadObjectPhoto(objectId, path, observer);
    }

    public void removeObjectPhoto(long objectId) {
        request("DELETE", "objects/" + objectId + "/photo", null, null, null);
    }

    /**
     * Uploads an object the user added; nothing is sent while signed out.
     */
    private void storeObject(String path, MapObject object) {
        // A null object, or no stored token, means nothing is sent.
        if (object == null || !isSignedIn()) {
            return;
        }
        request("POST", path, gson.toJsonTree(object), null, null);
    }

    /**
     * These names differ only in the endpoint: objects, tracks, bookmarks, or the live-object
     * paths.
     */
    public void uploadSpeedCamera(MapObject object) { storeObject("objects", object); }
    public void saveSpeedCamera(MapObject object) { storeObject("objects", object); }
    public void handleAddedCamera(MapObject object) { storeObject("objects", object); }
    public void saveCamera(MapObject object) { storeObject("objects", object); }
    public void saveCameraObject(MapObject object) { storeObject("objects", object); }
    public void saveMapObject(MapObject object) { storeObject("objects", object); }
    public void updateMapObject(MapObject object) { storeObject("objects", object); }
    public void updatePoiObject(MapObject object) { storeObject("objects", object); }
    public void saveMapObjectVisibility(MapObject object) { storeObject("objects", object); }
    public void saveHazardObjectVisibility(MapObject object) { storeObject("objects", object); }
    public void uploadTrack(MapObject track) { storeObject("tracks", track); }
    public void addBookmark(MapObject bookmark) { storeObject("bookmarks", bookmark); }
    public void syncBookmark(MapObject bookmark) { storeObject("bookmarks", bookmark); }
    public void storeBookmark(MapObject bookmark) { storeObject("bookmarks", bookmark); }
    public void confirmLiveObject(MapObject object) { storeObject("objects/live/confirm", object); }
    public void rejectLiveObject(MapObject object) { storeObject("objects/live/reject", object); }

    /**
     * Live objects go to objects/live.
     */
    public void uploadLiveObject(Context context, MapObject object) { storeObject("objects/live", object); }
    public void handleAddedLiveObject(Context context, MapObject object) { storeObject("objects/live", object); }
    public void saveLiveObject(Context context, MapObject object) { storeObject("objects/live", object); }

    private void deleteObject(MapObject object) {
        if (object == null || !isSignedIn()) {
            return;
        }
        // The object is addressed by its external id; nothing is sent while signed out.
        request("DELETE", "objects/" + object.getExternalId(), null, null, null);
    }

    public void removeMapObject(MapObject object) { deleteObject(object); }
    public void removePoiObject(MapObject object) { deleteObject(object); }
    public void removeHazardObject(MapObject object) { deleteObject(object); }
    public void removeCameraObject(MapObject object) { deleteObject(object); }
    public void deleteUserObject(MapObject object) { deleteObject(object); }

    /**
     * Folders are posted as a whole, so adding, updating and changing visibility all send the same
     * request.
     */
    private void storeFolder(MapFolder folder) {
        if (folder == null || !isSignedIn()) {
            return;
        }
        request("POST", "folders", gson.toJsonTree(folder), null, null);
    }

    public void addFolder(MapFolder folder) { storeFolder(folder); }
    public void updateFolder(MapFolder folder) { storeFolder(folder); }
    public void saveFolderVisibility(MapFolder folder) { storeFolder(folder); }
    public void updateFolderVisibility(MapFolder folder) { storeFolder(folder); }

    public void removeFolder(String name) {
        if (isSignedIn()) {
            // The name is URL-encoded, so a '/' or '?' in it stays inside one path segment.
            request("DELETE", "folders/" + encode(name), null, null, null);
        }
    }

    public void renameFolder(String name, String newName) {
        if (isSignedIn()) {
            JsonObject body = new JsonObject();
            body.addProperty("name", newName);
            // The old name goes in the path and the new name in the body.
            request("POST", "folders/" + encode(name) + "/rename", body, null, null);
        }
    }

    // ------------------------------------------------------------------ hazard votes

    private void vote(double lon, double lat, int type, int subType, double direction, boolean agree) {
        // The body is {lon, lat, type, subType, direction, agree}, with no observer.
        JsonObject body = new JsonObject();
        body.addProperty("lon", lon);
        body.addProperty("lat", lat);
        body.addProperty("type", type);
        body.addProperty("subType", subType);
        body.addProperty("direction", direction);
        body.addProperty("agree", agree);
        request("POST", "hazards/vote", body, null, null);
    }

    /**
     * Three names send an agreeing vote and three a disagreeing one.
     */
    public void confirmHazard(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, true); }
    public void voteAgree(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, true); }
    public void sendHazardConfirmVote(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, true); }
    public void rejectHazard(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, false); }
    public void voteDisagree(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, false); }
    public void sendHazardDenyVote(double lon, double lat, int type, int subType, double dir) { vote(lon, lat, type, subType, dir, false); }

    // ------------------------------------------------------------------ requests

    public static String getUrl() {
        // Worked out on each call, so a change of the server property takes effect on the next
        // request.
        return serverUrl(DEFAULT_URL);
    }

    /**
     * The given address, or with the property SERVER_PROPERTY set, the same path on that server.
     */
    public static String serverUrl(String address) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? address : address.replaceFirst("^[a-z]+://[^/]+", server);
    }

    private static SharedPreferences prefs() {
        return NavApplication.prefs();
    }

    private static String getToken() {
        // An empty default means no session.
        return prefs().getString(TOKEN_KEY, "");
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always present in Java, so the fallback is there only because the checked
            // exception must be handled.
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    private Request.Builder builder(String path) {
        // The raw token is sent with no scheme prefix, and it is empty while signed out.
        return new Request.Builder()
                .url(getUrl() + path)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", getToken());
    }

    private void request(String method, String path, com.google.gson.JsonElement body, Reply reply,
                         IOnInvokeObserver observer) {
        // A null body stays null for GET and DELETE; any other element is written out by gson.
        send(method, path, body == null ? null : RequestBody.create(JSON, gson.toJson(body)), reply, observer);
    }

    private void send(String method, String path, RequestBody body, final Reply reply,
                      final IOnInvokeObserver observer) {
        // enqueue returns at once; the callbacks below run on OkHttp's threads.
        client.newCall(builder(path).method(method, body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Connection failures and timeouts become NETWORK_ERROR carrying the exception's
                // message.
                fail(observer, AuthErrorCode.NETWORK_ERROR, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read before the status check because its text is also the failure
                // message; string() can be called only once per response.
                final String text = response.body().string();
                if (!response.isSuccessful()) {
                    fail(observer, errorCode(response.code()), text);
                    return;
                }
                // read runs before onInvokeSuccess, so the caller's lists and objects are already
                // filled when success is reported.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (reply != null) {
                                reply.read(text);
                            }
                        } catch (Exception e) {
                            // A parse or read error turns the call into a failure, and success is
                            // not reported.
                            if (observer != null) {
                                observer.onInvokeFail(AuthErrorCode.UNKNOWN, String.valueOf(e.getMessage()));
                            }
                            return;
                        }
                        if (observer != null) {
                            observer.onInvokeSuccess();
                        }
                    }
                });
            }
        });
    }

    private <T> void readList(List<? super T> out, Class<T[]> type, String method, String path,
                              IOnInvokeObserver observer) {
        // List reads send no body.
        request(method, path, null, listReader(out, type), observer);
    }

    private <T> Reply listReader(final List<? super T> out, final Class<T[]> type) {
        return new Reply() {
            @Override
            public void read(String text) {
                // An empty or "null" reply gives null, so nothing is added but the call still
                // succeeds.
                T[] items = gson.fromJson(text, type);
                if (items != null) {
                    // Items are appended, so paged loads into one list add up unless the caller
                    // clears it.
                    out.addAll(Arrays.asList(items));
                }
            }
        };
    }

    /**
     * Reads a JSON object into an existing instance.
     */
    private <T> void fill(final T out, String text) {
        // The instance creator hands back out, so Gson writes the reply's fields into the existing
        // object. Fields absent from the JSON keep their current values.
        Gson reader = new GsonBuilder().registerTypeAdapter(out.getClass(), new InstanceCreator<T>() {
            @Override
            public T createInstance(java.lang.reflect.Type type) {
                return out;
            }
        }).create();
        // The return value is out itself, so it is not kept.
        reader.fromJson(text, out.getClass());
    }

    private static AuthErrorCode errorCode(int httpCode) {
        // For example, 403 gives UNAUTHORIZED, 501 gives UNSUPPORTED_OPERATION, 502 falls to
        // INTERNAL_SERVER_ERROR, and 418 gives UNKNOWN.
        switch (httpCode) {
            case 400: return AuthErrorCode.BAD_REQUEST;
            case 401:
            case 403: return AuthErrorCode.UNAUTHORIZED;
            case 404: return AuthErrorCode.OBJECT_NOT_FOUND;
            case 405: return AuthErrorCode.METHOD_NOT_ALLOWED;
            case 409: return AuthErrorCode.OBJECT_ALREADY_EXISTS;
            case 408: return AuthErrorCode.NETWORK_TIMEOUT;
            case 429: return AuthErrorCode.TOO_MANY_REQUESTS;
            case 501: return AuthErrorCode.UNSUPPORTED_OPERATION;
            default: return httpCode >= 500 ? AuthErrorCode.INTERNAL_SERVER_ERROR : AuthErrorCode.UNKNOWN;
        }
    }

    private void fail(final IOnInvokeObserver observer, final AuthErrorCode code, final String message) {
        // Calls made without an observer drop their failures here.
        if (observer == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                observer.onInvokeFail(code, message);
            }
        });
    }

    /**
     * Synchronized because OkHttp threads can call this at the same moment, and the lazy handler
     * must be created only once.
     */
    private synchronized void runOnMain(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }
}
