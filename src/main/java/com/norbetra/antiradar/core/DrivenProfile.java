/*
 * Plain mutable holder of warning settings. Every field has a getter and a setter, and the only
 * behaviour is the field-by-field copy that getInnerDrivenProfile uses. All fields are primitives,
 * so a copy shares no state with its source.
 */
package com.norbetra.antiradar.core;

/**
 * Warning settings of one hazard profile (the main one per road kind, or one per hazard category,
 * feature or feature sequence): what to play and show, and when. The engine reads and keeps them.
 * status: 1 when the profile is on, 0 when off. captureDistance: 0 for automatic.
 */
public class DrivenProfile {

    /**
     * An int rather than a boolean. Values other than 1 and 0 are stored without a check.
     */
    private int status;
    private int beepId;
    private int soundId;
    private int soundOffId;
    private int warnSpeedExcess;
    private int warnSpeedLimit;
    private int warnTime;
    /**
     * Because 0 means automatic, a real distance of zero cannot be expressed.
     */
    private double captureDistance;
    private boolean vibro;
    private boolean beeper;
    private boolean sound;
    private boolean voice;
    private boolean shortVoice;
    private boolean radarDistanceVoice;
    private boolean noDistanceVoice;
    private boolean backshotOnly;
    private boolean uncontrolledOnly;
    private boolean localNotifications;

    /**
     * Every field keeps Java's default: status 0 (off), every id and threshold 0, captureDistance
     * 0 (automatic), and every flag false.
     */
    public DrivenProfile() {
    }

    /**
     * Copies all eighteen fields by value and throws NullPointerException when other is null. Any
     * field added to the class must also be copied here, or copies handed to the engine will carry
     * its default instead.
     */
    public DrivenProfile(DrivenProfile other) {
        status = other.status;
        beepId = other.beepId;
        soundId = other.soundId;
        soundOffId = other.soundOffId;
        warnSpeedExcess = other.warnSpeedExcess;
        warnSpeedLimit = other.warnSpeedLimit;
        warnTime = other.warnTime;
        captureDistance = other.captureDistance;
        vibro = other.vibro;
        beeper = other.beeper;
        sound = other.sound;
        voice = other.voice;
        shortVoice = other.shortVoice;
        radarDistanceVoice = other.radarDistanceVoice;
        noDistanceVoice = other.noDistanceVoice;
        backshotOnly = other.backshotOnly;
        uncontrolledOnly = other.uncontrolledOnly;
        localNotifications = other.localNotifications;
    }

    /**
     * The copy that is handed to the engine, so that later changes made by a screen to its own
     * object reach the engine only through another save.
     */
    public static DrivenProfile getInnerDrivenProfile(DrivenProfile profile) {
        // Returns a new object on each call, so two calls with the same profile give two
        // independent copies.
        return new DrivenProfile(profile);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Stored as given, with no range check.
        this.status = status;
    }

    public int getBeepId() {
        return beepId;
    }

    public void setBeepId(int beepId) {
        this.beepId = beepId;
    }

    public int getSoundId() {
        return soundId;
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public int getSoundOffId() {
        return soundOffId;
    }

    public void setSoundOffId(int soundOffId) {
        this.soundOffId = soundOffId;
    }

    public int getWarnSpeedExcess() {
        return warnSpeedExcess;
    }

    public void setWarnSpeedExcess(int warnSpeedExcess) {
        this.warnSpeedExcess = warnSpeedExcess;
    }

    public int getWarnSpeedLimit() {
        return warnSpeedLimit;
    }

    public void setWarnSpeedLimit(int warnSpeedLimit) {
        this.warnSpeedLimit = warnSpeedLimit;
    }

    public int getWarnTime() {
        return warnTime;
    }

    public void setWarnTime(int warnTime) {
        this.warnTime = warnTime;
    }

    public double getCaptureDistance() {
        return captureDistance;
    }

    public void setCaptureDistance(double captureDistance) {
        // No check here either. A negative value is kept as it is.
        this.captureDistance = captureDistance;
    }

    public boolean isVibro() {
        return vibro;
    }

    public void setVibro(boolean vibro) {
        this.vibro = vibro;
    }

    public boolean isBeeper() {
        return beeper;
    }

    public void setBeeper(boolean beeper) {
        this.beeper = beeper;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean isShortVoice() {
        return shortVoice;
    }

    public void setShortVoice(boolean shortVoice) {
        this.shortVoice = shortVoice;
    }

    public boolean isRadarDistanceVoice() {
        return radarDistanceVoice;
    }

    public void setRadarDistanceVoice(boolean radarDistanceVoice) {
        this.radarDistanceVoice = radarDistanceVoice;
    }

    public boolean isNoDistanceVoice() {
        return noDistanceVoice;
    }

    public void setNoDistanceVoice(boolean noDistanceVoice) {
        this.noDistanceVoice = noDistanceVoice;
    }

    public boolean isBackshotOnly() {
        return backshotOnly;
    }

    public void setBackshotOnly(boolean backshotOnly) {
        this.backshotOnly = backshotOnly;
    }

    public boolean isUncontrolledOnly() {
        return uncontrolledOnly;
    }

    public void setUncontrolledOnly(boolean uncontrolledOnly) {
        this.uncontrolledOnly = uncontrolledOnly;
    }

    public boolean isLocalNotifications() {
        return localNotifications;
    }

    public void setLocalNotifications(boolean localNotifications) {
        // Like every setter here, this changes only this object; a copy already made by
        // getInnerDrivenProfile keeps its old value.
        this.localNotifications = localNotifications;
    }
}
