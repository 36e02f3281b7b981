/*
 * Enum singleton serving as one AuthService backend, which JSONService selects for the COGNITO
 * type and then forwards calls to. signInWithCredentials validates the credentials, keeps the
 * trimmed email, the password and the observer in fields of the single instance, and starts a
 * background task. isSignedIn and getToken both read idToken, which starts as the empty string.
 * getUrl and getToken supply the base URL and Authorization header that JSONService uses for its
 * direct HTTP requests. Because there is one instance per process, every JSONService using this
 * backend sees the same fields.
 */
package com.norbetra.antiradar.profile;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.CameraCorrection.CameraCorrectionKind;
import com.norbetra.antiradar.profile.filter.MapFilter;
import com.norbetra.antiradar.profile.externalTypes.PointCategory;
import com.norbetra.antiradar.profile.externalTypes.PointType;

import java.io.IOException;
import java.util.List;

// Cognito backend: only sign-in is wired up, all other requests are no-ops.
public enum CognitoInstance implements AuthService {
    /**
     * The only constant, so every JSONService built with COGNITO shares these fields; a second
     * sign-in overwrites the observer and credentials stored by the first.
     */
    INSTANCE;
    private String userPoolId = "<COGNITO_USER_POOL_ID>";
    private String clientId = "<COGNITO_CLIENT_ID>";
    private String clientKey = "<COGNITO_CLIENT_SECRET>";
    private String region = "us-east-1";
    /**
     * isSignedIn is true only when this differs from the empty string, and getToken hands it out
     * as is, so a request made while it is empty carries an empty Authorization value.
     */
    private String idToken = "";
    /**
     * Filled by signInWithCredentials: the email is stored trimmed, the password exactly as given,
     * spaces included.
     */
    private String username;
    private String password;
    /**
     * Observer of the latest accepted sign-in; a rejected attempt reports to its own observer and
     * leaves this field unchanged.
     */
    private OnSignObserver signObserver;
    private String statusText = "";

    /**
     * Each JSONService constructor calls this once, right after choosing this backend.
     */
    @Override
    public void init(Context context) {
    }

    /**
     * JSONService.uploadRoute forwards here; JSONService.sendRoute reaches the twin
     * uploadCameraCorrections below, which takes the same parameter list.
     */
    @Override
    public void uploadCameraReports(List objects, int firstNumber, double firstValue, double secondValue, double thirdValue, int secondNumber, double fourthValue, String firstText, CameraCorrectionKind kind, String secondText, String thirdText, int thirdNumber, OnInvokeObserver observer) {
    }

    @Override
    public void uploadCameraCorrections(List objects, int firstNumber, double firstValue, double secondValue, double thirdValue, int secondNumber, double fourthValue, String firstText, CameraCorrectionKind kind, String secondText, String thirdText, int thirdNumber, OnInvokeObserver observer) {
    }

    /**
     * JSONService.submitRoutePoints calls this positionally, so its latitude and longitude arrive
     * as location and accuracy, and its last double arrives as latitude.
     */
    @Override
    public void uploadObjects(List objects, double location, double accuracy, int reportId, int observationTime,
                              double latitude, OnInvokeObserver observer) {
    }

    @Override
    public void updateDrivenProfile(ProfileSettings profile, OnInvokeObserver observer) {
    }

    @Override
    public void signInWithCredentials(String email, String password, OnSignObserver observer, boolean firstLogin) {
        // The checks run on the raw strings, so an email of only spaces passes and is then trimmed
        // to an empty username.
        if (email != null && password != null && email.length() != 0 && password.length() != 0) {
            signObserver = observer;
            this.username = email.trim();
            this.password = password;
            // AsyncTask runs doInBackground off the main thread; a fresh task object is needed per
            // call because an AsyncTask instance can execute only once.
            new DownloadXML().execute();
        } else {
            // With a null observer, rejected input produces no callback at all; otherwise
            // WRONG_CREDENTIALS arrives with an empty message.
            if (observer != null)
                observer.onSignFail(AuthErrorCode.WRONG_CREDENTIALS, "");
        }
    }

    @Override
    public boolean isSignedIn() {
        // JSONService.isLoggedIn reads this; nothing in this enum sets idToken to null, so equals
        // cannot be called on null here.
        return !idToken.equals("");
    }

    @Override
    public void verifyToken(String token, OnInvokeObserver observer) {
    }

    @Override
    public void getFolders(OnInvokeObserver observer) {
    }

    @Override
    public void removeObjects(List objects, OnInvokeObserver observer) {
    }

    @Override
    public void syncProfile(OnInvokeObserver observer) {
    }

    @Override
    public void uploadDrivenProfile(DrivenProfile profile, OnInvokeObserver observer) {
    }

    @Override
    public void getNewsFeed(OnInvokeObserver observer) {
    }

    /**
     * Reached from JSONService.refreshSession; JSONService.signOut goes to getAccountInfo instead.
     */
    @Override
    public void signOut(OnInvokeObserver observer) {

    }

    @Override
    public void refreshToken(OnInvokeObserver observer) {
    }

    /**
     * JSONService.changePassword calls this, passing the old and new passwords in the email and
     * password slots.
     */
    @Override
    public void signUp(String email, String password, OnInvokeObserver observer) {
    }

    @Override
    public void getAccountInfo(OnInvokeObserver observer) {

    }

    @Override
    public void saveFolders(List folders, OnInvokeObserver observer) {
    }

    @Override
    public void getCredentials(OnInvokeObserver observer) {
    }

    @Override
    public void getObjectsInBounds(List folders, MapBoundBox boundingBox, OnInvokeObserver observer) {
    }

    @Override
    public void getSubscriptionStatus(OnInvokeObserver observer) {
    }

    @Override
    public void getSettings(OnInvokeObserver observer) {
    }

    @Override
    public void getProfileSettings(OnInvokeObserver observer) {
    }

    @Override
    public void getPointsOfInterest(OnInvokeObserver observer) {
    }

    @Override
    public void getObjectCount(long folderId, OnInvokeObserver observer) {
    }

    @Override
    public void getStatistics(OnInvokeObserver observer) {
    }

    @Override
    public void applyFilter(MapFilter filter, OnInvokeObserver observer) {

    }

    @Override
    public void createFolder(MapFolder folder, OnInvokeObserver observer) {

    }

    @Override
    public void getFolderList(OnInvokeObserver observer) {
    }

    @Override
    public void getRoutes(OnInvokeObserver observer) {

    }

    @Override
    public void loadObjectPage(int page, long folderId, OnInvokeObserver observer) {

    }

    @Override
    public void searchObjects(List objectTypes, double latitude, double longitude, int limit, int offset, double radius, OnInvokeObserver observer) {
    }

    @Override
    public void addPoint(MapPoint point, PointType pointType, PointCategory category, int pointStatus, double routeLength, String title, String address, OnInvokeObserver observer) {

    }

    @Override
    public void loadObjectsInBounds(List folderTypes, int limit, MapBoundBox boundingBox, OnInvokeObserver observer) {

    }

    @Override
    public void getCameraCorrections(OnInvokeObserver observer) {
    }

    @Override
    public void getLastSync(OnInvokeObserver observer) {
    }

    @Override
    public void saveFolder(MapFolder folder, OnInvokeObserver observer) {
    }

    @Override
    public void deleteFolder(MapFolder folder, OnInvokeObserver observer) {
    }

    /**
     * JSONService.fetchByName reaches this with a folder name in the email slot.
     */
    @Override
    public void recoverPassword(String email, OnInvokeObserver observer) {
    }

    @Override
    public void getFolderByName(String folderName, long id, OnInvokeObserver observer) {

    }

    @Override
    public void deleteFolderById(long id, OnInvokeObserver observer) {

    }

    @Override
    public void updateFolder(long folderId, String folderName, List objects, OnInvokeObserver observer) {

    }

    @Override
    public void setObjectFavorite(MapObject mapObject, OnInvokeObserver observer) {

    }

    @Override
    public void renameFolder(long folderId, String newName, int number, OnInvokeObserver observer) {
    }

    @Override
    public void deleteAccountRemote(OnInvokeObserver observer) {

    }

    @Override
    public void getFavorites(OnInvokeObserver observer) {

    }

    @Override
    public void loadFolder(long folderId, OnInvokeObserver observer) {

    }

    @Override
    public void loadProfile(OnInvokeObserver observer) {

    }

    /**
     * JSONService.sendTokenRequest passes its three strings positionally into mDbHandler, email
     * and password.
     */
    @Override
    public void registerUser(String mDbHandler, String email, String password, OnInvokeObserver observer) {
    }


    @Override
    public void updateObject(MapObject mapObject, OnInvokeObserver observer) {
    }

    @Override
    public void reportCameraCorrection(MapObject mapObject, String firstText, String secondText, int intValue, long longValue,
                                       CameraCorrectionKind cameraCorrectionKind, String thirdText, OnInvokeObserver onInvokeObserver) {
    }

    @Override
    public void deleteObjectArray(MapObject[] mapObjects, OnInvokeObserver onInvokeObserver) {
    }

    @Override
    public void updateObjectComment(long id, String text, OnInvokeObserver onInvokeObserver) {
    }

    @Override
    public void saveObjectArray(MapObject[] mapObjects, OnInvokeObserver onInvokeObserver) {
    }

    @Override
    public void deleteObject(MapObject mapObject, OnInvokeObserver onInvokeObserver) {
    }

    @Override
    public void saveObject(MapObject mapObject, OnInvokeObserver onInvokeObserver) {
    }


    @Override
    public void getUserInfo(OnInvokeObserver observer) {

    }

    @Override
    public void addObjects(List objects, OnInvokeObserver observer) {

    }

    /**
     * JSONService.removeById calls this with a null observer, so an implementation must check the
     * observer before calling back.
     */
    @Override
    public void getFolder(OnInvokeObserver observer, long id) {

    }

    @Override
    public void uploadRoute(ProfileSettings profileId, OnInvokeObserver observer) {

    }

    @Override
    public void sendMessage(ProfileConfig config, String text, OnInvokeObserver observer) {

    }

    @Override
    public void updateObjectArray(MapObject[] objects, OnInvokeObserver observer) {

    }

    @Override
    public void getFolderChanges(OnInvokeObserver observer, long lastSync) {

    }

    @Override
    public void sendPayment(Payments.Payment payment, OnInvokeObserver observer) {

    }

    @Override
    public void syncRemove(List objects, OnInvokeObserver observer) {

    }

    @Override
    public void updateObjectList(List objects, OnInvokeObserver observer) {

    }

    @Override
    public String getUrl() {
        // JSONService appends request paths to this with no separator, so a trailing slash on the
        // base is the only one between base and path.
        return AppProfile.serverUrl("https://api.backend.example/webservices-0.0.2-SNAPSHOT/");
    }

    @Override
    public String getToken() {
        // Sent verbatim as the Authorization header by JSONService, with no scheme prefix added.
        return idToken;
    }


    /**
     * AccountManager callback; getResult blocks until the account operation finishes and throws if
     * it was canceled or failed, in which case bundle stays null.
     */
    private final class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // Get the result of the operation from the AccountManagerFuture.
            Bundle bundle = null;
            try {
                bundle = result.getResult();
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            }
        }

    }

    /**
     * Started by signInWithCredentials with no input, progress or result values, as the three Void
     * type arguments show; no onPostExecute is overridden, so nothing runs on the main thread
     * afterwards.
     */
    private class DownloadXML extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}
