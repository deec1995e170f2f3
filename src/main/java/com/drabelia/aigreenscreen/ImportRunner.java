/*
 * Runs a media import on its own background thread, which the constructor starts once the cache
 * directory exists and is empty. run first checks the source with MediaExtractor: the file must be
 * readable, its first video track must be AVC, and it must have an audio track. It then registers
 * audio playback and texture frame extraction with the activity, waits for the trimmer result,
 * extracts PCM audio using the trim bounds, and writes PNG frames into the cache directory. Each
 * stage runs only if every earlier stage left its error flag clear, and the finally block reports
 * a status code and frame count to the activity.
 */
package com.drabelia.aigreenscreen;

import android.app.Activity;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

public class ImportRunner implements Runnable {
    private final static String TAG = ImportRunner.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * run casts this to MainActivity and to PlatformAPI, so it must be a MainActivity that also
     * implements PlatformAPI.
     */
    Activity act;
    String sourceFilePath;
    String cacheDir;
    ExtractVideoFramesToTexture extractVideoFramesToTexture;
    ExtractVideoFramesToPNG frameExtractor;
    PCMExtractor pcmExtractor;
    AIGSMorphEncoder morphEncoder;
    AudioPlayer audioPlayer;
    ByteBuffer resampledAudio;
    /**
     * Volatile because the worker thread sets it while other threads poll done(). It turns true in
     * the finally block after success, failure or cancel.
     */
    volatile boolean done;
    /**
     * First holds the count from extractFramesInit, then is overwritten by the PNG count once that
     * stage succeeds. After a trimmer cancel, the init count is what gets reported.
     */
    int numExtractedFrames;
    int videoBitRate;
    boolean trimCanceled;
    boolean errorInFormat;
    boolean errorInTrim;
    boolean errorInPCMimport;
    boolean errorInFrameImport;
    /**
     * Trim bounds are set only when the trimmer result is accepted, and the audio and PNG stages
     * read them.
     */
    long trimBegin;
    long trimEnd;

    private static long MAX_DURATION_USEC = 30 * 1000000;    // 30 sec

    Thread thread;

    public ImportRunner(Activity parent, String srcFilePath, String pathcacheDir) {
        act = parent;
        sourceFilePath = srcFilePath;
        cacheDir = pathcacheDir;
        done = false;

        // If the directory is missing it is created. Otherwise each entry listed directly inside
        // it is deleted, so no files remain from an earlier import.
        File cache=new File(cacheDir);
        if (!cache.exists()){
            cache.mkdir();
        }else {
            File[] files = cache.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
                Log.d("TaskRunner", "Deleting: "+files[i].getAbsolutePath());
            }
        }

        // The thread starts inside the constructor, so run may begin before the caller gets the
        // object back. Every field run relies on is assigned above this line.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        try {
            // The flags are reset at the start so the finally block judges only this run.
            trimCanceled = false;
            errorInFormat = false;
            errorInTrim = false;
            errorInPCMimport = false;
            errorInFrameImport = false;

            resampledAudio = null;

            long usecVideoLength = MAX_DURATION_USEC;

            // read file to get length and track format
            try {
                File sourceFile = new File(sourceFilePath);
                if (!sourceFile.canRead()) {
                    throw new FileNotFoundException("Unable to read " + sourceFilePath);
                }
                MediaExtractor extractor = null;
                int trackIndex = -1;
                extractor = new MediaExtractor();
                extractor.setDataSource(sourceFile.toString());

                // Only the first track whose MIME starts with video/ is checked for AVC. A file
                // whose first video track uses another codec is therefore rejected even if a later
                // one is AVC.
                trackIndex = getAndSelectVideoTrackIndex(extractor);
                if (trackIndex < 0) {
                    extractor.release();
                    throw new RuntimeException("No video track found in " + sourceFile);
                }
                extractor.selectTrack(trackIndex);
                MediaFormat format = extractor.getTrackFormat(trackIndex);

                // Check the MIME type; it should be "video/avc".
                String mime = getMimeTypeFor(format);
                if (!mime.equals("video/avc")) {
                    extractor.release();
                    throw new RuntimeException("Source file is not AVC video");
                }

                // Check the length of the video and that it has an audio track
                long durationUSec = format.getLong(MediaFormat.KEY_DURATION);
                if (VERBOSE) Log.d(TAG, "video track duration " + durationUSec + " us");

                int longerThanMaxDuration = 0;
                if (durationUSec < usecVideoLength) longerThanMaxDuration = -1; // time1 < time2
                else
                if (durationUSec == usecVideoLength) longerThanMaxDuration = 0;
                else
                longerThanMaxDuration = 1; // time1 > time2

                extractor.release();
                extractor = null;
                // A fresh extractor is opened, so no track stays selected from the video check. It
                // is released right after, because this step only tests whether audio is present.
                extractor = new MediaExtractor();
                extractor.setDataSource(sourceFile.toString());
                trackIndex = getAndSelectAudioTrackIndex(extractor);
                if (trackIndex < 0) {
                    extractor.release();
                    throw new RuntimeException("No audio track found in " + sourceFile);
                } else {
                    if (VERBOSE) Log.d(TAG, "AudioTrack found");
                }
                extractor.release();
                extractor = null;
            } catch (Throwable e) {
                Log.d(TAG, "format check threw exception: " + (e != null && e.getMessage() != null ? e.getMessage() : "NO MESSAGE"));
                e.printStackTrace();
                errorInFormat = true;
            }

            // extract video frames
            if (!errorInFormat) {
                // Both objects are registered with the activity, the extractor under index 0,
                // before extractFramesInit runs.
                audioPlayer = new AudioPlayer(act, sourceFilePath);
                ((MainActivity) act).setAudioPlayer(audioPlayer);

                extractVideoFramesToTexture = new EffectExtractVideoFramesToTexture();
                ((MainActivity) act).setExtractVideoFramesToTexture(0, extractVideoFramesToTexture);

                try {
                    // trimmerIsAcceptedResult() returns false if the user aborts the trimmer process
                    numExtractedFrames = extractVideoFramesToTexture.extractFramesInit(sourceFilePath);

                    // The trimmer result decides the path. If accepted, begin and end are scaled
                    // by 1,000,000, so 1.5 becomes 1500000. If refused, trimCanceled is set and
                    // run returns early.
                    if (((MainActivity) act).trimmerIsAcceptedResult(0)) {
                        trimBegin = (long)(((MainActivity) act).trimmerGetBegin(0) * 1000000L);
                        trimEnd = (long)(((MainActivity) act).trimmerGetEnd(0) * 1000000L);

                        ((PlatformAPI) act).setProcessVideoStatus(6);
                    } else {
                        // user pressed the cancel button; skip the rest of the import
                        trimCanceled = true;
                        Log.d(TAG, "trimmerIsAcceptedResult() returned false");
                        // Returning here still runs the finally block. With no error flag set, the
                        // status sent is 5 and the frame count is the init count.
                        return;
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "extractVideoFramesToTexture.extractFramesInit() threw exception: " + (e != null && e.getMessage() != null ? e.getMessage() : "NO MESSAGE"));
                    e.printStackTrace();
                    errorInTrim = true;
                }
            }

            // extract PCM audio
            if (!errorInFormat && !errorInTrim) {

                pcmExtractor = new PCMExtractor();
                try {
                    // This stage uses trimBegin and trimEnd from the trimmer step, which is why it
                    // requires errorInTrim to be clear.
                    resampledAudio = pcmExtractor.extractPCM(act, sourceFilePath, trimBegin, trimEnd);

                    // A 192000-byte buffer logs 48000 samples and 1.0 seconds (192000/4/48000).
                    Log.d(TAG, "Buffersize: " + resampledAudio.capacity() + " Samples: " + (resampledAudio.capacity()/2/2) + ", seconds: " + (((float)resampledAudio.capacity())/4.0f/48000.0f));
                } catch (Throwable e) {
                    Log.d(TAG, "pcmExtractor.extractPCM() threw exception: " + (e != null && e.getMessage() != null ? e.getMessage() : "NO MESSAGE"));
                    e.printStackTrace();
                    errorInPCMimport = true;
                }
            }

            // create PNG frames
            if (!errorInFormat && !errorInTrim && !errorInPCMimport) {
                frameExtractor = new ExtractVideoFramesToPNG();

                try {
                    // This stage runs only after audio extraction succeeded. The source bit rate
                    // is forwarded to the activity only when extraction returns without throwing.
                    numExtractedFrames = frameExtractor.extractFrames(act, sourceFilePath, cacheDir, trimBegin, trimEnd);

                    ((PlatformAPI) act).setSourceVideoBitRate(0, frameExtractor.getSourceVideoBitRate());
                } catch (Throwable e) {
                    Log.d(TAG, "frameExtractor.extractFrames() threw exception: " + (e != null && e.getMessage() != null ? e.getMessage() : "NO MESSAGE"));
                    e.printStackTrace();
                    errorInFrameImport = true;
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "threw exception: " + (e != null && e.getMessage() != null ? e.getMessage() : "NO MESSAGE"));
            e.printStackTrace();
        } finally {
            done = true;
            // The status follows a precedence: any error flag gives 3, otherwise a canceled
            // trimmer gives 5, otherwise 2. The frame count is sent afterwards.
            if (errorInFormat || errorInTrim || errorInPCMimport || errorInFrameImport) {
                ((PlatformAPI) act).setProcessVideoStatus(3);
            }
            else {
                if (!trimCanceled) {
                    ((PlatformAPI) act).setProcessVideoStatus(2);
                } else {
                    ((PlatformAPI) act).setProcessVideoStatus(5);
                }
            }
            ((PlatformAPI) act).setNumFramesExtracted(numExtractedFrames);
        }
    }

    boolean done() {
        return done;
    }

    public float getProgress() {
        if (morphEncoder != null) {
            return morphEncoder.getProgress();
        }
        return -1.0f;
    }
    /**
     * Returns -1 until the PNG stage creates its extractor, which happens only after the format,
     * trim and audio stages succeed.
     */
    public float getFrameExtractorProgress() {
        if (frameExtractor != null) {
            return frameExtractor.getProgress();
        }
        return -1.0f;
    }

    public ByteBuffer getResampledPCM() {
        return resampledAudio;
    }

    public int getNumExtractedFrames() {
        return numExtractedFrames;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    /**
     * Selects and returns the index of the first track whose MIME starts with video/, or -1 if
     * there is none. The audio variant below works the same way with audio/.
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
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }
    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }
    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }
}
