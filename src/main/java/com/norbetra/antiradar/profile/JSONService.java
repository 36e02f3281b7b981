/*
 * Facade that picks one AuthService backend when built and forwards nearly every call to it, plus
 * two direct OkHttp requests. The constructor chooses CognitoInstance for COGNITO and ResetHandler
 * for the other two types, then calls init with the context. Most methods pass arguments straight
 * through, but the backend method reached often differs from the facade method's own name, so the
 * target must be read per method. sendGetRequest and sendPostRequest build the URL and
 * Authorization header from the backend's getUrl and getToken, run asynchronously, and share
 * responseJson, which only a GET fills.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;

import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.AuthService.AuthErrorCode;
import com.norbetra.antiradar.profile.AuthService.OnInvokeObserver;
import com.norbetra.antiradar.profile.AuthService.OnSignObserver;
import com.norbetra.antiradar.profile.CameraCorrection.CameraCorrectionKind;
import com.norbetra.antiradar.profile.filter.MapFilter;
import com.norbetra.antiradar.profile.externalTypes.PointCategory;
import com.norbetra.antiradar.profile.externalTypes.PointType;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONService {
    /**
     * Content type of the POST body built in sendPostRequest; parsed once when the class loads.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");
    /**
     * Assigned only in the constructor, so one JSONService talks to the same backend for its whole
     * life.
     */
    private AuthService authService;
    /**
     * Reset to null at the start of each GET or POST and set only when a GET body parses; written
     * from OkHttp's callback thread, and shared by overlapping requests.
     */
    private JSONObject responseJson;

    JSONService(Context context, AuthServiceType type) {
        // A null type makes the switch throw NullPointerException; all three constants are
        // covered, so authService is set before init runs.
        switch (type){
            case COGNITO:
                authService = CognitoInstance.INSTANCE;
                break;
            case FIREBASE:
                authService = ResetHandler.INSTANCE;
                break;
            case OAUTH2:
                authService = ResetHandler.INSTANCE;
                break;
        }
        authService.init(context);
    }

    /**
     * Returns null until the latest GET succeeds and after any POST; read it from onInvokeSuccess
     * to get the body of the request that just finished.
     */
    JSONObject getResponseJson() {
        return responseJson;
    }

    public void submitProfile(ProfileSettings settings, OnInvokeObserver observer) {
        authService.uploadRoute(settings, observer);
    }

    void saveObjects(List objects, OnInvokeObserver observer) {
        authService.addObjects(objects, observer);
    }

    void syncAll(OnInvokeObserver observer) {
        authService.getUserInfo(observer);
    }

    public void updateProfile(ProfileSettings drivenProfile, OnInvokeObserver observer) {
        authService.updateDrivenProfile(drivenProfile, observer);
    }

    /**
     * Reaches the backend's removeObjects, so calling loadObjects triggers the removal path.
     */
    void loadObjects(List objects, OnInvokeObserver observer) {
        authService.removeObjects(objects, observer);
    }

    boolean isLoggedIn() {
        return authService.isSignedIn();
    }

    /**
     * Arguments go on by position: latitude and longitude fill location and accuracy, the two ints
     * fill reportId and observationTime, and the last double fills latitude.
     */
    public void submitRoutePoints(List points, double latitude, double longitude, int observer, int observer2, double observer3, OnInvokeObserver observer4) {
        authService.uploadObjects(points, latitude, longitude, observer, observer2, observer3, observer4);
    }
    public void fetchById(long folderId, OnInvokeObserver observer) {
        authService.loadFolder(folderId, observer);
    }

    void fetchByName(String folderName, OnInvokeObserver observer) {
        authService.recoverPassword(folderName, observer);
    }

    public void reportPoint(MapPoint point, PointType pointType, PointCategory pointCategory,
                            int pointStatus, double routeLength, String title, String address, OnInvokeObserver observer) {
        authService.addPoint(point, pointType, pointCategory, pointStatus, routeLength, title, address, observer);
    }

    public enum AuthServiceType {
        FIREBASE, COGNITO, OAUTH2
    }

    public void submitForm(MapFilter filter, OnInvokeObserver observer) {
        authService.applyFilter(filter, observer);
    }

    /**
     * Positional pass-through: latitude, longitude and the observer string arrive in registerUser
     * as mDbHandler, email and password.
     */
    void sendTokenRequest(String latitude, String longitude, String observer, OnInvokeObserver observer2) {
        authService.registerUser(latitude, longitude, observer, observer2);
    }

    void reportObject( MapObject mapObject, String firstText, String secondText, int intValue, long longValue, CameraCorrectionKind cameraCorrectionKind, String thirdText, OnInvokeObserver onInvokeObserver) {
        authService.reportCameraCorrection(mapObject, firstText, secondText, intValue, longValue, cameraCorrectionKind, thirdText, onInvokeObserver);
    }

    void uploadRoute( List list, int firstNumber, double firstValue, double secondValue, double thirdValue, int secondNumber, double fourthValue, String firstText, CameraCorrectionKind cameraCorrectionKind, String secondText, String thirdText, int thirdNumber, OnInvokeObserver onInvokeObserver) {
        authService.uploadCameraReports(list, firstNumber, firstValue, secondValue, thirdValue, secondNumber, fourthValue, firstText, cameraCorrectionKind, secondText, thirdText, thirdNumber, onInvokeObserver);
    }

    void sendRoute(List list, int firstNumber, double firstValue, double secondValue, double thirdValue, int secondNumber, double fourthValue, String firstText, CameraCorrectionKind cameraCorrectionKind, String secondText, String thirdText, int thirdNumber, OnInvokeObserver onInvokeObserver) {
        authService.uploadCameraCorrections(list, firstNumber, firstValue, secondValue, thirdValue, secondNumber, fourthValue, firstText, cameraCorrectionKind, secondText, thirdText, thirdNumber, onInvokeObserver);
    }

    void deleteObjectArray( MapObject[]mapObject, OnInvokeObserver onInvokeObserver) {
        authService.deleteObjectArray(mapObject, onInvokeObserver);
    }

    void saveObjectArray(MapObject[] mapObject, OnInvokeObserver onInvokeObserver) {
        authService.saveObjectArray(mapObject, onInvokeObserver);
    }

    /**
     * Reaches renameFolder, with name used as the new folder name.
     */
    void deleteFromFolder(long folderId, String name, int number, OnInvokeObserver observer) {
        authService.renameFolder(folderId, name, number, observer);
    }

    /**
     * rememberMe is handed over as the backend's firstLogin flag.
     */
    void signIn(String email, String password, OnSignObserver observer, boolean rememberMe) {
        authService.signInWithCredentials(email, password, observer, rememberMe);
    }

    /**
     * Path pieces are joined in the order mapArea, tileX, mapZoom, unlike the parameter order,
     * with no separators: base plus mapArea "tiles/", tileX "3" and mapZoom "/7" gives base +
     * "tiles/3/7". Callbacks run on an OkHttp worker thread, so listeners that touch views must
     * post to the main thread.
     */
    void sendGetRequest(String mapArea, String mapZoom, String tileX, OnInvokeObserver listener) {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(authService.getUrl() + mapArea + tileX + mapZoom)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", authService.getToken())
                .get()
                .build();
        // Cleared before enqueueing so a body left from an earlier request is not taken as this
        // request's result.
        responseJson = null;

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException error) {
                // Connection and I/O failures end here with UNKNOWN and an empty message.
                listener.onInvokeFail(AuthErrorCode.UNKNOWN, "");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The status code is not checked: any body that parses as a JSON object ends
                    // in onInvokeSuccess, even for an error status, while an empty body or a JSON
                    // array throws JSONException.
                    String responseString = response.body().string();
                    // Stored before the listener runs so getResponseJson already returns it inside
                    // onInvokeSuccess.
                    responseJson = new JSONObject(responseString);
                    listener.onInvokeSuccess();
                } catch (JSONException e) {
                    listener.onInvokeFail(AuthErrorCode.UNKNOWN, "");
                } catch (Exception ex) {
                    // Any other exception is printed and reported to the listener as a failure.
                    ex.printStackTrace();
                    listener.onInvokeFail(AuthErrorCode.UNKNOWN, "");
                }
            }
        });
    }

    /**
     * Posts a two-field JSON object to base + mapArea and reports only success or failure; the
     * response body is never parsed, so responseJson stays null afterwards.
     */
    void sendPostRequest(String mapArea, String tileX, String mapZoom, AuthService.OnUploadObserver listener) {
        JSONObject requestObject = new JSONObject();
        try {
            // org.json removes a key when put is given a null value, so a null tileX yields a body
            // holding only "typeId".
            requestObject.put("id", tileX);
            requestObject.put("typeId", mapZoom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestObject.toString());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(authService.getUrl() + mapArea)
                .addHeader("Accept", "application/json")
                .addHeader("authorization", authService.getToken())
                .post(body)
                .build();
        responseJson = null;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                listener.onUploadFail();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Reports success only for a successful HTTP status, and always closes the body.
                try {
                    // Only 200–299 codes count as success; every other status calls onUploadFail.
                    if (response.isSuccessful()) {
                        listener.onUploadSuccess();
                    } else {
                        listener.onUploadFail();
                    }
                } finally {
                    response.body().close();
                }
            }
        });
    }

    void saveFolder(MapFolder folder, OnInvokeObserver observer) {
        authService.createFolder(folder, observer);
    }

    void changePassword(String oldPassword, String newPassword, OnInvokeObserver observer) {
        authService.signUp(oldPassword, newPassword, observer);
    }

    void deleteObject(MapObject mapObject, OnInvokeObserver onInvokeObserver) {
        authService.deleteObject(mapObject, onInvokeObserver);
    }

    void saveDrivenProfile(DrivenProfile profile, OnInvokeObserver observer) {
        authService.uploadDrivenProfile(profile, observer);
    }

    void fetchCurrentUser(OnInvokeObserver observer) {
        authService.getFavorites(observer);
    }

    /**
     * Reaches the backend's deleteFolder, while the facade's deleteFolder below reaches
     * saveFolder, so check the target before swapping either.
     */
    void updateFolder(MapFolder output, OnInvokeObserver observer) {
        authService.deleteFolder(output, observer);
    }

    void updateObject(MapObject object, OnInvokeObserver observer) {
        authService.setObjectFavorite(object, observer);
    }

    void saveObject(MapObject object, OnInvokeObserver onInvokeObserver) {
        authService.saveObject(object, onInvokeObserver);
    }


    /**
     * Reaches getAccountInfo; refreshSession is the facade method that reaches the backend's
     * signOut.
     */
    void signOut(OnInvokeObserver listener) {
        authService.getAccountInfo(listener);
    }

    void fetchHistory(OnInvokeObserver observer) {
        authService.getFolders(observer);
    }

    void loadFolders(OnInvokeObserver listener) {
        authService.getStatistics(listener);
    }

    /**
     * Reaches the backend's updateObject, whereas the facade's updateObject reaches
     * setObjectFavorite.
     */
    void removeObject(MapObject object, OnInvokeObserver listener) {
        authService.updateObject(object, listener);
    }

    /**
     * Reaches deleteAccountRemote on the backend.
     */
    void fetchSettings(OnInvokeObserver observer) {
        authService.deleteAccountRemote(observer);
    }

    void findByName(String folderName, OnInvokeObserver observer) {
        authService.verifyToken(folderName, observer);
    }

    void fetchSummary(OnInvokeObserver observer) {
        authService.getRoutes(observer);
    }

    /**
     * The null observer means no result reaches the caller, and the backend must tolerate a null
     * observer.
     */
    public void removeById(long id) {
        authService.getFolder(null, id);
    }

    /**
     * folderId2 is the object list forwarded to the backend's objects parameter.
     */
    void updateFolderObjects(long folderId, String folderName, List folderId2, OnInvokeObserver observer) {
        authService.updateFolder(folderId, folderName, folderId2, observer);
    }

    void deleteFolder(MapFolder output, OnInvokeObserver observer) {
        authService.saveFolder(output, observer);
    }


    public void fetchDetails(OnInvokeObserver observer) {
        authService.getLastSync(observer);
    }

    void fetchPage(int page, long folderId, OnInvokeObserver observer) {
        authService.loadObjectPage(page, folderId, observer);
    }

    void fetchByNameAndId(String folderId, long id, OnInvokeObserver observer) {
        authService.getFolderByName(folderId, id, observer);
    }

    void deleteById(long folderId, OnInvokeObserver onInvokeObserver) {
        authService.deleteFolderById(folderId, onInvokeObserver);
    }

    void fetchProfiles(OnInvokeObserver observer) {
        authService.syncProfile(observer);
    }


    void fetchList(OnInvokeObserver observer) {
        authService.getCameraCorrections(observer);
    }

    void fetchAll(OnInvokeObserver listener) {
        authService.loadProfile(listener);
    }

    void fetchByTime(long folderId, OnInvokeObserver listener) {
        authService.getObjectCount(folderId, listener);
    }

    void fetchHistoryItems(OnInvokeObserver observer) {
        authService.getCredentials(observer);
    }

    /**
     * Positional pass-through: radius becomes limit, region becomes offset and distance becomes
     * the search radius.
     */
    public void findNearby(List folder, double latitude, double longitude, int radius, int region, double distance, OnInvokeObserver observer2) {
        authService.searchObjects(folder, latitude, longitude, radius, region, distance, observer2);
    }

    public void uploadObjects(MapObject[] mapObject, OnInvokeObserver observer) {
        authService.updateObjectArray(mapObject, observer);
    }

    void fetchAllFolders(OnInvokeObserver listener) {
        authService.refreshToken(listener);
    }

    void fetchUserProfile(OnInvokeObserver listener) {
        authService.getSubscriptionStatus(listener);
    }

    void fetchStats(OnInvokeObserver observer) {
        authService.getProfileSettings(observer);
    }

    void refreshSession(OnInvokeObserver listener) {
        authService.signOut(listener);
    }

    /**
     * mapX is passed as the object id and mapY as the comment text.
     */
    void fetchByIdAndType(long mapX, String mapY, OnInvokeObserver listener) {
        authService.updateObjectComment(mapX, mapY, listener);
    }

    public void fetchStatus(OnInvokeObserver listener) {
        authService.getPointsOfInterest(listener);
    }

    void fetchOwned(OnInvokeObserver listener) {
        authService.getSettings(listener);
    }

    void fetchPreferences(OnInvokeObserver listener) {
        authService.getFolderList(listener);
    }

    void fetchAccount(OnInvokeObserver listener) {
        authService.getNewsFeed(listener);
    }

    public void sendLocation(ProfileConfig coordinate, String cameraType, OnInvokeObserver listener2) {
        authService.sendMessage(coordinate, cameraType, listener2);
    }

    public void uploadList(List folders, OnInvokeObserver listener) {
        authService.saveFolders(folders, listener);
    }

    /**
     * boxSize is forwarded as the backend's limit.
     */
    public void loadObjectsInBox(List objectFilter, int boxSize, MapBoundBox coord, OnInvokeObserver listener) {
        authService.loadObjectsInBounds(objectFilter, boxSize, coord, listener);
    }

    public void fetchInBounds(List statusFilter, MapBoundBox coord, OnInvokeObserver observer) {
        authService.getObjectsInBounds(statusFilter, coord, observer);
    }
}
