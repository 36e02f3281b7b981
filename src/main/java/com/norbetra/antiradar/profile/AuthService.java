/*
 * Declares the contract for a remote service: error codes, callback types and many asynchronous
 * operations on the profile, map objects, folders, camera reports, payments and the account.
 * Nearly every operation reports back through an OnInvokeObserver passed by the caller, while
 * isSignedIn, getToken and getUrl return a value directly. OnInvokeObserver and OnSyncObserver are
 * no-op base classes, so callers such as the settings fragment override only the callbacks they
 * need. Because the methods take the OnInvokeObserver class rather than IOnInvokeObserver, a
 * callback must extend that class; implementing the interface alone is not enough.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.externalTypes.PointCategory;
import com.norbetra.antiradar.profile.filter.MapFilter;
import com.norbetra.antiradar.profile.externalTypes.PointType;

import java.util.List;

public interface AuthService {

    /**
     * Passed to the fail callbacks of OnSignObserver, IOnInvokeObserver and
     * OnInvokeResultObserver; the settings fragment passes it on to handleAuthError.
     */
    enum AuthErrorCode {
        WRONG_CREDENTIALS,
        UNKNOWN,
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        UNAUTHORIZED,
        BAD_REQUEST,
        OBJECT_ALREADY_EXISTS,
        METHOD_NOT_ALLOWED,
        UNSUPPORTED_OPERATION,
        TOO_MANY_REQUESTS,
        OBJECT_NOT_FOUND,
        INTERNAL_SERVER_ERROR,
        OUT_OF_MEMORY
    }

    /**
     * Used only by signInWithCredentials, which has separate callbacks for an invalid token and
     * failed credentials alongside the general failure with an error code.
     */
    interface OnSignObserver {
        void onSignSuccess();

        void onSignFail(AuthErrorCode errorCode, String errorMessage);

        void onInvalidToken();

        void onSignCredentialsFails();
    }

    /**
     * No method declared here takes this observer or its OnSyncObserver base, so the sync methods
     * below report through OnInvokeObserver instead.
     */
    interface IOnSyncObserver {
        void onSyncProgress(String message);

        void onSyncSuccess();

        void onSyncFail(String message);
    }

    /**
     * Success carries no data, so whatever a call fetches is not handed over through this
     * callback.
     */
    interface IOnInvokeObserver {
        void onInvokeSuccess();

        void onInvokeFail(AuthErrorCode errorCode, String errorMessage);
    }

    /**
     * Outcome of a call that tells whether anything changed on the server.
     */
    enum InvokeResultCode {
        NEW,
        UPDATED
    }

    /**
     * Like OnUploadObserver below, no method declared in this interface takes it.
     */
    interface OnInvokeResultObserver {
        void onInvokeResultSuccess(InvokeResultCode resultCode);

        void onInvokeResultFail(AuthErrorCode errorCode, String errorMessage);
    }

    interface OnUploadObserver {
        void onUploadSuccess();

        void onUploadFail();
    }

    /**
     * Both methods are empty, so any callback left unoverridden is silently ignored; for example a
     * caller overriding only onInvokeSuccess never learns of a failure.
     */
    class OnInvokeObserver implements IOnInvokeObserver {
        public void onInvokeSuccess() {
        }

        public void onInvokeFail(AuthErrorCode errorCode, String errorMessage) {
        }
    }

    class OnSyncObserver implements IOnSyncObserver {
        public void onSyncProgress(String message) {
        }

        public void onSyncSuccess() {
        }

        public void onSyncFail(String message) {
        }
    }

    /**
     * Takes an Android Context, the only method here that does.
     */
    void init(Context context);

    void syncProfile(@NonNull OnInvokeObserver observer);

    void loadProfile(@NonNull OnInvokeObserver observer);

    /**
     * The background flag is passed through to the implementation; its effect is not fixed by this
     * interface.
     */
    void signInWithCredentials(String username, String password, OnSignObserver observer, boolean background);

    void refreshToken(@NonNull OnInvokeObserver observer);

    void uploadRoute(ProfileSettings settings, @NonNull OnInvokeObserver observer);

    void getObjectCount(long parentId, @NonNull OnInvokeObserver observer);

    void loadObjectPage(int offset, long parentId, @NonNull OnInvokeObserver observer);

    void getPointsOfInterest(@NonNull OnInvokeObserver observer);

    void deleteObject(MapObject object, @NonNull OnInvokeObserver observer);

    /**
     * The object type lists here and in the methods below are raw List types, so their element
     * type is not checked when compiling.
     */
    void loadObjectsInBounds(List objectTypes, int minAlert, MapBoundBox bounds, @NonNull OnInvokeObserver observer);

    void searchObjects(List objectTypes, double directionAngle,
                       double accuracy, int precision, int minAlert, double radius, @NonNull OnInvokeObserver observer);

    void getObjectsInBounds(List objectTypes, MapBoundBox bounds, @NonNull OnInvokeObserver observer);

    void saveObject(MapObject object, @NonNull OnInvokeObserver observer);

    void saveObjectArray(MapObject[] objects, @NonNull OnInvokeObserver observer);

    void uploadObjects(List folderPath, double directionAngle, double accuracy, int precision, int minAlertType, double radius, @NonNull OnInvokeObserver observer);

    void setObjectFavorite(MapObject object, @NonNull OnInvokeObserver observer);

    void deleteObjectArray(MapObject[] objects, @NonNull OnInvokeObserver observer);

    void updateObject(MapObject object, @NonNull OnInvokeObserver observer);

    void updateObjectArray(MapObject[] objects, @NonNull OnInvokeObserver observer);

    void getAccountInfo(@NonNull OnInvokeObserver observer);

    void getStatistics(@NonNull OnInvokeObserver observer);

    void getUserInfo(@NonNull OnInvokeObserver observer);

    void getSettings(@NonNull OnInvokeObserver observer);

    void loadFolder(long folderId, @NonNull OnInvokeObserver observer);

    void deleteFolderById(long folderId, @NonNull OnInvokeObserver observer);

    void getFolderList(@NonNull OnInvokeObserver observer);

    /**
     * The observer comes before the other argument here and in getFolder, unlike most methods, so
     * callers must watch the argument order.
     */
    void getFolderChanges(@NonNull OnInvokeObserver observer, long lastSync);

    void addPoint(MapPoint point, PointType type, PointCategory category, int address, double angle,
                  String name, String description, @NonNull OnInvokeObserver observer);

    void updateObjectComment(long id, String comment, @NonNull OnInvokeObserver observer);

    /**
     * The final modifiers on parameters of interface methods have no effect on implementing
     * classes.
     */
    void reportCameraCorrection(MapObject cameraObject, String cameraType, String speedLimit, int city, long date, CameraCorrection.CameraCorrectionKind externalID, final String source, @NonNull OnInvokeObserver observer);

    void uploadCameraReports(List cameraUploadsToServer, int onlyNew,
                             double maxDistance, double minSpeed, double maxSpeed, int minHeading,
                             double maxHeading, String maxSpeedLimit, CameraCorrection.CameraCorrectionKind externalID, final String source, String note, int maxReports,
                             @NonNull OnInvokeObserver observer);

    void uploadCameraCorrections(List cameraUploadsToServer, int minTypeVerified,
                                 double minDistance, double minWeightUploadedCorrect, double minWeightRemovedCorrect,
                                 int minWeightSpeedLimit, double minWeightType,
                                 String sourceFilter, CameraCorrection.CameraCorrectionKind externalID, final String source, String note, int maxReports,
                                 @NonNull OnInvokeObserver observer);

    void getCameraCorrections(OnInvokeObserver observer);

    void addObjects(List objects, @NonNull OnInvokeObserver observer);

    void removeObjects(List objects, @NonNull OnInvokeObserver observer);

    void getFolder(OnInvokeObserver observer, long folderId);

    void applyFilter(MapFilter filter, @NonNull OnInvokeObserver observer);

    void syncRemove(List objectsToRemove, @NonNull OnInvokeObserver observer);

    void getRoutes(@NonNull OnInvokeObserver observer);

    void getLastSync(@NonNull OnInvokeObserver observer);

    void getProfileSettings(@NonNull OnInvokeObserver observer);

    void getFavorites(@NonNull OnInvokeObserver observer);

    void getSubscriptionStatus(@NonNull OnInvokeObserver observer);

    void getCredentials(@NonNull OnInvokeObserver observer);

    void getNewsFeed(@NonNull OnInvokeObserver observer);

    void getFolders(@NonNull OnInvokeObserver observer);

    void deleteFolder(MapFolder folder, @NonNull OnInvokeObserver observer);

    void verifyToken(String token, OnInvokeObserver observer);

    void registerUser(String email, String password, String nickname, @NonNull OnInvokeObserver observer);

    void signUp(String email, String password, @NonNull OnInvokeObserver observer);

    void signOut(@NonNull OnInvokeObserver observer);

    void recoverPassword(String email, @NonNull OnInvokeObserver observer);

    void sendPayment(Payments.Payment payment, @NonNull OnInvokeObserver observer);

    void createFolder(MapFolder folder, @NonNull OnInvokeObserver observer);

    void saveFolder(MapFolder folder, @NonNull OnInvokeObserver observer);

    void sendMessage(ProfileConfig profileConfig, String message, @NonNull OnInvokeObserver observer);

    /**
     * Answered at once without a callback, as are getToken and getUrl.
     */
    boolean isSignedIn();

    String getToken();

    void updateDrivenProfile(ProfileSettings settings, @NonNull OnInvokeObserver observer);

    void updateObjectList(List objects, @NonNull OnInvokeObserver observer);

    void saveFolders(List savedFolders, @NonNull OnInvokeObserver observer);

    void uploadDrivenProfile(DrivenProfile drivenProfile, @NonNull OnInvokeObserver observer);

    /**
     * Takes only an observer; this interface does not show which account is affected.
     */
    void deleteAccountRemote(@NonNull OnInvokeObserver observer);

    void getFolderByName(String name, long parent, @NonNull OnInvokeObserver observer);

    void renameFolder(long folderId, String name, int color, @NonNull OnInvokeObserver observer);

    void updateFolder(long folderId, String name, List properties, @NonNull OnInvokeObserver observer);

    String getUrl();
}
