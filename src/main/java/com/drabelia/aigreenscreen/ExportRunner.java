/*
 * Runs a video export on its own thread. The constructor stores the inputs, captures the caller's
 * current EGL context and starts the thread at once. run() then builds a frame index for the
 * source video, hands everything to AIGSMorphEncoder to write a new file, adds that file to the
 * gallery and reports success or failure to the activity. Other threads poll done() and
 * getProgress() while the work runs. The activity must be a MainActivity that also implements
 * PlatformAPI, because run() casts it to both.
 */
package com.drabelia.aigreenscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class ExportRunner implements Runnable{
    Thread thread;
    private static final String TAG = "ExportRunner";
    private static final boolean VERBOSE = false;

    boolean errorInMorphing;
    /**
     * Volatile because the export thread writes it and whichever thread calls done() reads it.
     */
    volatile boolean done = false;

    Activity act;
    int outputVideoBitRate;

    Texture noiseTexture;
    Texture kernelFxTexture;


    /**
     * Read in the constructor rather than in run(), because an EGL context is current only on the
     * thread that made it current; the new thread has none, so the context must be taken on the
     * calling thread before the thread starts.
     */
    EGLContext sharedContext;
    VideoFrameCache frameCache;

    ByteBuffer resampledAudio;
    Array<RecordingTimeStamp> recordingTimeStamps;
    AIGSMorphEncoder morphEncoder;


    PresetEffects presetEffect;
    Array<String> shaderSymbolArray;
    ConcurrentHashMap<String, Float> shaderControls;
    String sourceVideoPath;
    int frameRate;


    public ExportRunner(Activity act,
                        String sourceVideoPath,
                        int outputVideoBitRate,
                        ByteBuffer resampledAudio,
                        Array<RecordingTimeStamp> recordingTimeStamps,
                        PresetEffects presetEffect,
                        Array<String> shaderSymbolArray,
                        ConcurrentHashMap<String, Float> shaderControls,

                        Texture kernelFxTexture,
                        Texture noiseTexture,
                        int frameRate){
        this.act =act;
        this.sourceVideoPath = sourceVideoPath;
        this.outputVideoBitRate = outputVideoBitRate;
        this.resampledAudio = resampledAudio;
        this.recordingTimeStamps = recordingTimeStamps;
        this.presetEffect = presetEffect;
        this.shaderSymbolArray = shaderSymbolArray;
        this.shaderControls = shaderControls;
        this.kernelFxTexture = kernelFxTexture;
        this.noiseTexture = noiseTexture;
        this.frameRate = frameRate;
        sharedContext = EGL14.eglGetCurrentContext();

        // The thread starts inside the constructor, so every field must be assigned above this
        // point; run() may begin before the constructor returns.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {

        errorInMorphing = false;
        // Trimmer bounds are scaled by one million and truncated to long, so a begin of 2.5
        // becomes 2500000; both values are passed to createMorphedVideo as the range limits.
        long begin = (long)(((MainActivity)act).trimmerGetBegin(0) *1000000);
        long end = (long)(((MainActivity)act).trimmerGetEnd(0) * 1000000);

        try{
            ActivityManager am = (ActivityManager) act.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            Log.d(TAG, "Memory class: " + am.getMemoryClass());
            Log.d(TAG, "availMem: " + mi.availMem + ", lowMemory: " + mi.lowMemory + ", threshold" + mi.threshold + ",  totalMem:" + mi.totalMem);


            // The cache is sized at half of getMemoryClass(), the per-app heap limit in megabytes;
            // for a memory class of 256 it gets 128.
            frameCache = new VideoFrameCache(am.getMemoryClass()/2);
            try{
                frameCache.buildIndex(act, sourceVideoPath);
                Log.d(TAG, "Built source video index");

            }catch(Throwable e){
                // A failed index build is only logged, and the export still goes on to
                // createMorphedVideo with the same cache.
                Log.d(TAG, "frameCache.buildIndex threw exception: "+ (e.getMessage()!=null ? e.getMessage() : "NO MESSAGE"));
                e.printStackTrace();

            }

            morphEncoder = new AIGSMorphEncoder();

            try{
                Log.d(TAG, "Running MorphEncoder");
                ((PlatformAPI)act).setExportStatusDetails(1);//setting message
                File outputFile = ((PlatformAPI)act).createVideoFile();
                morphEncoder.createMorphedVideo(act,
                        sourceVideoPath,
                        outputFile.getAbsolutePath(),
                        -1,
                        -1,
                        this.outputVideoBitRate,
                        this.frameRate,
                        this.resampledAudio,
                        this.recordingTimeStamps,
                        this.presetEffect,
                        this.shaderSymbolArray,
                        this.shaderControls,
                        this.sharedContext,
                        this.kernelFxTexture,
                        this.noiseTexture,
                        begin,
                        end,
                        this.frameCache);

            }catch(Throwable e){
                Log.d(TAG, "morphEncoder.createMorphedVideo() threw exception: " + (e.getMessage()!=null ? e.getMessage() : "NO MESSAGE"));
                e.printStackTrace();
                // Any Throwable from the encoder, errors included, marks the export as failed but
                // lets the method carry on to the finally block instead of ending the thread.
                errorInMorphing = true;
            }
            //adding video to gallery
            if(!errorInMorphing){
                ((PlatformAPI)act).galleryAddVideo();

                Log.d(TAG, "MorphEncoder done, video added to gallery and notification sent");
            }

        }catch (Exception e){
            // Catches exceptions thrown outside the inner try blocks, such as from the memory
            // query or from galleryAddVideo, so a gallery failure still counts as a failed export.
            Log.d(TAG,  "threw exception: " +e.getMessage());
            e.printStackTrace();
            errorInMorphing = true;
        }

        finally{
            // Set in finally, so done() turns true after both success and failure; it is set
            // before the status is sent, so a poller can see done before setExportStatus runs.
            done = true;
            if(errorInMorphing){
                Log.d(TAG, "Error in Morphing");
                ((PlatformAPI)act).setExportStatus(3);
            }
            else{
                Log.d(TAG, "Export success");
                ((PlatformAPI)act).setExportStatus(2);
            }
            Log.d(TAG, "ExportRunner done");
        }
    }


    boolean done(){
        return done;
    }

    /**
     * Returns -1 until run() has created the encoder, and the encoder's own progress value after
     * that.
     */
    public float getProgress(){
        if(morphEncoder!=null){
            return morphEncoder.getProgress();
        }else{
            return -1;
        }
    }

    /**
     * Scans tracks in order and selects the first whose MIME type starts with "video/", returning
     * its index; when no track matches it returns -1 and selects nothing.
     */
    private int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isVideoFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    private static boolean isVideoFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("video/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }
}
