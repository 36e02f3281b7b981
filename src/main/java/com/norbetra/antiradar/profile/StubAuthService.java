/*
 * Implements AuthService as a single enum constant whose methods do almost nothing. signIn only
 * reports a failure for a null or empty login or password. For any other input, and for every
 * other remote operation, no callback is invoked, so observers waiting on these calls never hear
 * back. getUrl returns a server address built by AppProfile.serverUrl, while token drives
 * isSignedIn and getToken. No call order is required, since no method here changes state.
 */
package com.norbetra.antiradar.profile;

import android.content.Context;

import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.MapFilters.MapFilter;
import com.norbetra.antiradar.profile.externalTypes.PointCategory;
import com.norbetra.antiradar.profile.externalTypes.PointType;

import java.util.List;

public enum StubAuthService implements AuthService {

    /**
     * The only constant, so every caller shares this one instance and its token and session
     * fields.
     */
    INSTANCE;

    /**
     * token is assigned only here, so isSignedIn stays false and getToken keeps returning this
     * same value.
     */
    private String token = "";
    private String session = "";

    /**
     * Base URL (AppProfile.serverUrl) that ends with a slash, so a relative path appended to it needs no separator
     * of its own.
     */
    @Override
    public String getUrl() {
        // The literal base address is passed through AppProfile.serverUrl, and whatever that
        // returns goes back unchanged.
        return AppProfile.serverUrl("http://203.0.113.10:8082/webservices-0.0.2-SNAPSHOT/");
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isSignedIn() {
        // Signed in means token differs from its initial value; since nothing here reassigns
        // token, this returns false.
        return !token.equals("");
    }

    @Override
    public void signIn(String login, String password, OnSignObserver callback, boolean remember) {
        // The null checks come before length(), so a null argument short-circuits instead of
        // throwing. For example, login "user" with password "" fails with WRONG_CREDENTIALS and an
        // empty message. A null callback throws only on this failure path.
        if (login == null || password == null  || login.length() == 0 || password.length() == 0) {
            // Only this failure path calls back; credentials that pass the check get neither
            // success nor failure, and the remember flag is never read.
            callback.onSignFail(AuthService.AuthErrorCode.WRONG_CREDENTIALS, "");
        }
    }

    /**
     * This and every later void operation has an empty body: the callback is never called and no
     * argument, null or not, is inspected, so nothing here can throw.
     */
    @Override
    public void syncMapObjects(OnInvokeObserver callback) {

    }

    @Override
    public void syncFolders(OnInvokeObserver callback) {

    }

    @Override
    public void syncProfile(OnInvokeObserver callback) {

    }

    @Override
    public void syncSettings(OnInvokeObserver callback) {

    }

    @Override
    public void loadProfile(OnInvokeObserver callback) {

    }

    /**
     * The settings object is neither read nor modified.
     */
    @Override
    public void saveProfileSettings(ProfileSettings settings, OnInvokeObserver callback) {

    }

    @Override
    public void loadPreferences(OnInvokeObserver callback) {

    }

    @Override
    public void changePassword(String oldPassword, String newPassword, String confPassword, OnInvokeObserver callback) {

    }

    /**
     * Speed, direction, location and codes are all discarded, and no report leaves this method.
     */
    @Override
    public void reportPoint(MapPoint point, PointType type, PointCategory category, int speed, double directionD, String countryCode, String cityCode, OnInvokeObserver callback) {

    }

    @Override
    public void findPointsByCategory(List categories, double lon, double lat, int minDistance, int count, double maxDistance, OnInvokeObserver callback) {

    }

    @Override
    public void setCameraLevel(int level, long cid, OnInvokeObserver callback) {

    }

    @Override
    public void loadMapObject(long mid, OnInvokeObserver callback) {

    }

    @Override
    public void loadUpdates(OnInvokeObserver callback) {

    }

    @Override
    public void removeMapObject(long mid, OnInvokeObserver callback) {

    }

    @Override
    public void loadMessages(OnInvokeObserver callback) {

    }

    @Override
    public void loadChats(OnInvokeObserver callback) {

    }

    /**
     * All thirteen arguments are ignored, including the correction kind.
     */
    @Override
    public void sendCameraCorrection(List mapFolders, int levelFrom, double lonFrom, double latFrom, double lonTo, int levelTo, double directionFrom, String comment, CameraCorrection.CameraCorrectionKind correctionType, String countryCode, String cityCode, int isOneWay, OnInvokeObserver callback) {

    }

    @Override
    public void sendRouteCameraCorrection(List cameraRoutePoints, int cameraRoutePointCount, double lonFrom, double latFrom, double lonTo, int levelTo, double directionFrom, String comment, CameraCorrection.CameraCorrectionKind correctionType, String countryCode, String cityCode, int isOneWay, OnInvokeObserver callback) {

    }

    @Override
    public void findMapPoints(List mapPoints, double lon, double lat, int minDistance, int count, double maxDistance, OnInvokeObserver callback) {

    }

    @Override
    public void addMapObject(MapObject object, OnInvokeObserver callback) {

    }

    @Override
    public void deleteMapObject(MapObject object, OnInvokeObserver callback) {

    }

    @Override
    public void correctCamera(MapObject object, String countryCode, String cityCode, int isOneWay, long rank, CameraCorrection.CameraCorrectionKind kind, String comment, OnInvokeObserver callback) {

    }

    @Override
    public void importSource(String source, OnInvokeObserver callback) {

    }

    @Override
    public void loadSubscriptions(OnInvokeObserver callback) {

    }

    @Override
    public void loadStatistics(OnInvokeObserver callback) {

    }

    @Override
    public void loadNotifications(OnInvokeObserver callback) {

    }

    /**
     * Unlike the other methods, the callback comes before the timestamp here; both are ignored.
     */
    @Override
    public void loadChanges(OnInvokeObserver callback, long timestamp) {

    }

    @Override
    public void loadCameraCorrections(OnInvokeObserver callback) {

    }

    @Override
    public void shareMapObject(MapObject object, OnInvokeObserver callback) {

    }

    @Override
    public void loadMapObjects(OnInvokeObserver callback) {

    }

    @Override
    public void addMapObjects(List objects, OnInvokeObserver callback) {

    }

    @Override
    public void applyFilter(MapFilter filter, OnInvokeObserver callback) {

    }

    @Override
    public void addFolder(MapFolder folder, OnInvokeObserver callback) {

    }

    @Override
    public void loadFolders(OnInvokeObserver callback) {

    }

    @Override
    public void updateFolder(MapFolder folder, OnInvokeObserver callback) {

    }

    @Override
    public void deleteFolder(MapFolder folder, OnInvokeObserver callback) {

    }

    @Override
    public void loadRootFolder(OnInvokeObserver callback) {

    }

    @Override
    public void exportMapObjects(MapObject[] objects, OnInvokeObserver callback) {

    }

    @Override
    public void importMapObjects(MapObject[] objects, OnInvokeObserver callback) {

    }

    @Override
    public void mergeMapObjects(MapObject[] objects, OnInvokeObserver callback) {

    }

    @Override
    public void loadFolderTree(OnInvokeObserver callback) {

    }

    /**
     * The folders list is left exactly as passed; nothing is added to or removed from it.
     */
    @Override
    public void findFoldersInBox(List folders, MapBoundBox boundBox, OnInvokeObserver callback) {

    }

    @Override
    public void createFolder(long parentId, String name, List mapObjects, OnInvokeObserver callback) {

    }

    @Override
    public void restorePassword(String login, OnInvokeObserver callback) {

    }

    @Override
    public void loadFriends(OnInvokeObserver callback) {

    }

    @Override
    public void loadDrivenProfile(OnInvokeObserver callback) {

    }

    @Override
    public void saveConfig(ProfileConfig config, String source, OnInvokeObserver callback) {

    }

    @Override
    public void sendChatMessage(long chatId, String msg, OnInvokeObserver callback) {

    }

    /**
     * The passed settings keep their current values, since the body is empty.
     */
    @Override
    public void loadProfileSettings(ProfileSettings settings, OnInvokeObserver callback) {

    }

    @Override
    public void saveDrivenProfile(DrivenProfile drivenProfile, OnInvokeObserver callback) {

    }

    @Override
    public void rename(String name, long id, OnInvokeObserver callback) {

    }

    @Override
    public void loadInvitations(OnInvokeObserver callback) {

    }

    @Override
    public void updateMapObject(MapObject object, OnInvokeObserver callback) {

    }

    @Override
    public void deleteMapObjects(List mapObjects, OnInvokeObserver callback) {

    }

    @Override
    public void updateMapObjects(List mapObjects, OnInvokeObserver callback) {

    }

    @Override
    public void createChat(long parentId, String chatName, int invitedType, OnInvokeObserver callback) {

    }

    @Override
    public void loadFolder(long id, OnInvokeObserver callback) {

    }

    @Override
    public void findMapObjectsInBox(List mapObjects, int minDistance, MapBoundBox boundBox, OnInvokeObserver callback) {

    }

    /**
     * Returns the field as initialised, the same value whose comparison drives isSignedIn.
     */
    @Override
    public String getToken() {
        return token;
    }

    /**
     * Sign-up is a no-op too: no account is created and the callback is never called.
     */
    @Override
    public void signUp(String login, String password, OnInvokeObserver callback) {

    }
}
