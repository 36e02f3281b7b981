/*
 * All observer-based AuthService calls go to the private unsupported helper, which reports the
 * failure synchronously on the caller's thread; sign-in, whose observer type differs, reports its
 * own failure the same way. No method keeps or changes state, so calls may come in any order and
 * init need not come first. The queries that take no observer answer as for a signed-out user with
 * an empty token, and getUrl alone forwards to AppProfile.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;

import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.externalTypes.PointCategory;
import com.norbetra.antiradar.profile.externalTypes.PointType;
import com.norbetra.antiradar.profile.filter.MapFilter;

import java.util.List;

/**
 * The FIREBASE and OAUTH2 backend of JSONService. The app signs in through AppProfile, so this backend is
 * not set up: it signs nobody in and answers every request with UNSUPPORTED_OPERATION.
 */
public enum ResetHandler implements AuthService {
    /**
     * The only instance; as an enum constant it is created once and holds no fields.
     */
    INSTANCE;

    /**
     * This backend serves no request: each one fails at once with UNSUPPORTED_OPERATION.
     */
    private static void unsupported(OnInvokeObserver observer) {
        if (observer != null) {
            // The message is an empty string, so callers have only the code to act on; the
            // callback runs before the request method returns.
            observer.onInvokeFail(AuthErrorCode.UNSUPPORTED_OPERATION, "");
        }
    }

    /**
     * Nothing to set up, so context is ignored and init may be called any number of times or not
     * at all.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public void syncProfile(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void loadProfile(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void signInWithCredentials(String username, String password, OnSignObserver observer, boolean background) {
        // Sign-in reports through onSignFail of OnSignObserver rather than onInvokeFail, and
        // observer is called without a null check, so it must not be null; background changes
        // nothing.
        observer.onSignFail(AuthErrorCode.UNSUPPORTED_OPERATION, "");
    }

    @Override
    public void refreshToken(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void uploadRoute(ProfileSettings settings, OnInvokeObserver observer) {
        // settings is not read and nothing is sent.
        unsupported(observer);
    }

    @Override
    public void getObjectCount(long parentId, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void loadObjectPage(int offset, long parentId, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getPointsOfInterest(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void deleteObject(MapObject object, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void loadObjectsInBounds(List objectTypes, int minAlert, MapBoundBox bounds, OnInvokeObserver observer) {
        // Neither the type list, the alert level nor the bounds is examined, so an empty or null
        // list fails the same way.
        unsupported(observer);
    }

    @Override
    public void searchObjects(List objectTypes, double directionAngle, double accuracy, int precision, int minAlert, double radius, OnInvokeObserver observer) {
        // The search parameters are not checked, so out-of-range angles or a negative radius
        // produce the same UNSUPPORTED_OPERATION answer.
        unsupported(observer);
    }

    @Override
    public void getObjectsInBounds(List objectTypes, MapBoundBox bounds, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void saveObject(MapObject object, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void saveObjectArray(MapObject[] objects, OnInvokeObserver observer) {
        // The array is not touched; a null or empty array fails like a full one.
        unsupported(observer);
    }

    @Override
    public void uploadObjects(List folderPath, double directionAngle, double accuracy, int precision, int minAlertType, double radius, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void setObjectFavorite(MapObject object, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void deleteObjectArray(MapObject[] objects, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void updateObject(MapObject object, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void updateObjectArray(MapObject[] objects, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getAccountInfo(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getStatistics(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getUserInfo(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getSettings(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void loadFolder(long folderId, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void deleteFolderById(long folderId, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getFolderList(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getFolderChanges(OnInvokeObserver observer, long lastSync) {
        // lastSync is ignored, so there is no change feed to resume from.
        unsupported(observer);
    }

    @Override
    public void addPoint(MapPoint point, PointType type, PointCategory category, int address, double angle, String name, String description, OnInvokeObserver observer) {
        // The point and its type, category, angle and texts are discarded without validation.
        unsupported(observer);
    }

    @Override
    public void updateObjectComment(long id, String comment, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void reportCameraCorrection(MapObject cameraObject, String cameraType, String speedLimit, int city, long date, CameraCorrection.CameraCorrectionKind externalID, final String source, OnInvokeObserver observer) {
        // The correction kind in externalID and the source string are not read.
        unsupported(observer);
    }

    @Override
    public void uploadCameraReports(List cameraUploadsToServer, int onlyNew, double maxDistance, double minSpeed, double maxSpeed, int minHeading, double maxHeading, String maxSpeedLimit, CameraCorrection.CameraCorrectionKind externalID, final String source, String note, int maxReports, OnInvokeObserver observer) {
        // Every threshold here, from distances to speeds and headings, is ignored; maxReports
        // limits nothing because no list is walked.
        unsupported(observer);
    }

    @Override
    public void uploadCameraCorrections(List cameraUploadsToServer, int minTypeVerified, double minDistance, double minWeightUploadedCorrect, double minWeightRemovedCorrect, int minWeightSpeedLimit, double minWeightType, String sourceFilter, CameraCorrection.CameraCorrectionKind externalID, final String source, String note, int maxReports, OnInvokeObserver observer) {
        // The weight limits and sourceFilter select nothing here, since cameraUploadsToServer is
        // never read.
        unsupported(observer);
    }

    @Override
    public void getCameraCorrections(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void addObjects(List objects, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void removeObjects(List objects, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getFolder(OnInvokeObserver observer, long folderId) {
        unsupported(observer);
    }

    @Override
    public void applyFilter(MapFilter filter, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void syncRemove(List objectsToRemove, OnInvokeObserver observer) {
        // objectsToRemove is not read, so the list is left exactly as the caller passed it.
        unsupported(observer);
    }

    @Override
    public void getRoutes(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getLastSync(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getProfileSettings(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getFavorites(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getSubscriptionStatus(OnInvokeObserver observer) {
        // Callers get a failure here rather than any subscription state.
        unsupported(observer);
    }

    @Override
    public void getCredentials(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getNewsFeed(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void getFolders(OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void deleteFolder(MapFolder folder, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void verifyToken(String token, OnInvokeObserver observer) {
        // The token is not checked; the answer is a failure, not a verdict on the token.
        unsupported(observer);
    }

    @Override
    public void registerUser(String email, String password, String nickname, OnInvokeObserver observer) {
        // Registration fails too, so no account can be created through this class.
        unsupported(observer);
    }

    @Override
    public void signUp(String email, String password, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void signOut(OnInvokeObserver observer) {
        // Sign-out also answers with a failure, though isSignedIn is already false.
        unsupported(observer);
    }

    @Override
    public void recoverPassword(String email, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void sendPayment(Payments.Payment payment, OnInvokeObserver observer) {
        // The payment's product id is not read.
        unsupported(observer);
    }

    @Override
    public void createFolder(MapFolder folder, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void saveFolder(MapFolder folder, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void sendMessage(ProfileConfig profileConfig, String message, OnInvokeObserver observer) {
        // profileConfig and message are dropped; nothing is delivered.
        unsupported(observer);
    }

    @Override
    public boolean isSignedIn() {
        // Always false, in line with signInWithCredentials, which never succeeds here.
        return false;
    }

    @Override
    public String getToken() {
        // An empty token, never null, so callers can test isEmpty without a null check.
        return "";
    }

    @Override
    public void updateDrivenProfile(ProfileSettings settings, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void updateObjectList(List objects, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void saveFolders(List savedFolders, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void uploadDrivenProfile(DrivenProfile drivenProfile, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void deleteAccountRemote(OnInvokeObserver observer) {
        // Remote account deletion fails like the other requests; no local data is touched here.
        unsupported(observer);
    }

    @Override
    public void getFolderByName(String name, long parent, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void renameFolder(long folderId, String name, int color, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public void updateFolder(long folderId, String name, List properties, OnInvokeObserver observer) {
        unsupported(observer);
    }

    @Override
    public String getUrl() {
        // The one call answered with real data: the address is taken from AppProfile rather than
        // kept here.
        return AppProfile.getUrl();
    }
}
