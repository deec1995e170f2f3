/*
 * Keeps small persistent settings and usage counters in one libGDX Preferences store, reached
 * through a lazily created singleton. Each setter writes its key and flushes immediately. Each
 * getter returns a fixed default when its key has never been written.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class LocalStats {
    /**
     * Logs under MainApp's simple name, not this class's.
     */
    private final static String TAG = MainApp.class.getSimpleName();
    static LocalStats instance;

    /**
     * These are the key names in the preferences store. Renaming one means values saved under the
     * old name are no longer found.
     */
    static String installationTime = "installationtime";
    static String videoExports = "videoexports";
    static String videoFaceBlenderRequestAccepted = "videofaceblenderrequestaccepted";
    static String ratingRequest = "ratingrequest";
    static String developerMode = "developermode";
    static String imageModelResolution = "imagemodelresolution";
    static String videoModelResolution = "videomodelresolution";
    static String modelSensitivity = "modelsensitivity";

    Preferences prefs;

    private LocalStats () {
        prefs = Gdx.app.getPreferences("AIGreenScreenLocalStats");
    }

    /**
     * Synchronized so two threads making the first call cannot each build an instance. Gdx.app
     * must already exist by then, because the constructor reads preferences from it.
     */
    public static synchronized LocalStats getInstance() {
        if (instance == null) {
            instance = new LocalStats();
        }
        return instance;
    }

    /*
     * ===================================
     * ======== Metrics methods ==========
     * ===================================
     */

    /*
     * ======== Public methods ==========
     * Installation time
     */
    public long getInstallationTime() {
        // A value of 0 means the time was never set. The first call stores the current time in
        // milliseconds and flushes, and every later call returns that stored value.
        long time = prefs.getLong(installationTime, 0);

        if (time == 0) {
            time = System.currentTimeMillis();
            prefs.putLong(installationTime, time);
            prefs.flush();
            Gdx.app.debug(TAG, "New installation time set: " + time);
        } else {
            Gdx.app.debug(TAG, "Found installation time: " + time);
        }
        return time;
    }

    /*
     * Video exports
     */
    public void submitVideoExported() {
        // Reads, adds one, writes and flushes. With no stored value the count starts from 0, so
        // the first export stores 1.
        int count = prefs.getInteger(videoExports, 0);
        count += 1;
        prefs.putInteger(videoExports, count);
        prefs.flush();
    }
    public int getNumVideoExports() {
        return prefs.getInteger(videoExports, 0);
    }

    /*
     * Video faceblender request "accepted"
     */
    public void submitVideoFaceBlenderRequestAccepted() {
        prefs.putBoolean(videoFaceBlenderRequestAccepted, true);
        prefs.flush();
    }

    public boolean getVideoFaceBlenderRequestAccepted() {
        return prefs.getBoolean(videoFaceBlenderRequestAccepted, false);
    }

    public boolean getDeveloperMode() {
        return prefs.getBoolean(developerMode, false);
    }

    public void setDeveloperMode(boolean enabled) {
        prefs.putBoolean(developerMode, enabled);
        prefs.flush();
    }

    public int getModelSensitivity() {
        // Defaults when unset: sensitivity is 1 here, image resolution 513 and video resolution
        // 257 below.
        return prefs.getInteger(modelSensitivity, 1);
    }

    public void setModelSensitivity(int slide) {
        prefs.putInteger(modelSensitivity, slide);
        prefs.flush();
    }

    public int getImageModelResolution() {
        return prefs.getInteger(imageModelResolution, 513);
    }

    public void setImageModelResolution(int resolution) {
        prefs.putInteger(imageModelResolution, resolution);
        prefs.flush();
    }

    public int getVideoModelResolution() {
        return prefs.getInteger(videoModelResolution, 257);
    }

    public void setVideoModelResolution(int resolution) {
        prefs.putInteger(videoModelResolution, resolution);
        prefs.flush();
    }


}
