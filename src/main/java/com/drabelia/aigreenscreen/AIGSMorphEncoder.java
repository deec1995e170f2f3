/*
 * Turns an input video into an effect-processed MP4. The caller's thread starts a worker thread
 * and waits for it. The worker decodes the video track onto a surface and has the libgdx thread
 * draw each frame through the effect shaders into the encoder's input surface. It then encodes and
 * muxes the frames together with AAC audio resampled from a PCM buffer held in memory. For each 30
 * fps output frame, computeSourcePresentationTimeWithEffectNsec maps output time to a source
 * position, doMorph picks cache reuse, decoding or a seek, and PCMdequeueOutputBuffer builds that
 * frame's audio before video may go on. The mapping state lives in instance fields these methods
 * update in step, so their call order matters.
 */
package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

////////////////////////////////////////////////////////////////////////////////
//
// This class handles the actual processing for creating the morphed video.
// Calling createMorphedVideo() runs the morphing on a separate thread and
// waits for it to finish or to be stopped.
//
// The input video is decoded, every frame is rendered through the effect
// shaders on the libgdx thread, and the result is encoded together with
// resampled PCM audio into an MP4 file.
//
////////////////////////////////////////////////////////////////////////////////

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public class AIGSMorphEncoder {
    private static final boolean VERBOSE = false;           // lots of logging
    private static final boolean VIDEO_VERBOSE = false;
    private static final boolean AUDIO_VERBOSE = false;
    private static final boolean MUXED_VERBOSE = false;
    private static final String TAG = AIGSMorphEncoder.class.getSimpleName();

    /**
     * Fragment shader that samples an external OES texture, the kind a decoder output surface
     * produces, and writes its color unchanged.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // parameters for the encoder
    private static final String OUTPUT_VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * COLOR_FormatSurface makes the encoder take frames from an input Surface instead of byte
     * buffers; createVideoEncoder obtains that surface with createInputSurface.
     */
    private static final int OUTPUT_VIDEO_COLOR_FORMAT =
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    /**
     * Static and volatile, and createMorphedVideo resets it to 30 on every call; output timestamps
     * and the 1/30 s step of the effect clock are derived from it.
     */
    private static volatile int OUTPUT_VIDEO_FRAME_RATE = 30;                  // 30fps
    private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 1;          // 1 second between I-frames
    private static final String OUTPUT_AUDIO_MIME_TYPE = "audio/mp4a-latm";
    /**
     * The PCM arithmetic in PCMdequeueOutputBuffer and computeSourcePresentationTimeWithEffectNsec
     * uses the literals 4 bytes per frame and 48000 Hz, independent of these constants.
     */
    private static final int OUTPUT_AUDIO_CHANNEL_COUNT = 2; // Must match the input stream.
    private static final int OUTPUT_AUDIO_BIT_RATE = 128 * 1000;
    private static final int OUTPUT_AUDIO_AAC_PROFILE =
            MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private static final int OUTPUT_AUDIO_SAMPLE_RATE_HZ = 48000; // Must match the input stream.

    // dequeue timeout in microseconds
    private static final int TIMEOUT_USEC = 10000;

    public static float[] vertices;
    public static short[] indices;
    public static float[] uvs;
    public FloatBuffer vertexBuffer;
    public ShortBuffer drawListBuffer;
    public FloatBuffer uvBuffer;

    private volatile String inputFileName;
    private volatile String mOutputFile;
    private static volatile File OUTPUT_DIR;
    private volatile boolean mCopyVideo;
    private volatile boolean mCopyAudio;
    private volatile boolean mVerifyAudioFormat;
    volatile EGLContext sharedContext;

    // parameters for input and output surfaces
    private volatile int mWidth = -1;
    private volatile int mHeight = -1;
    /**
     * Rotation in degrees read from the track's rotation-degrees key, or -1 when the track has
     * none; morphVideo resets it at the start of each run.
     */
    volatile int rotation;

    // time stamp events received from main thread
    volatile Array<RecordingTimeStamp> recordingTimeStamps;
    /**
     * When non-null, the preset drives the source position and its estimated running time is the
     * output length; when null, recordingTimeStamps does, and its last stamp ends the output.
     */
    volatile PresetEffects presetEffect;
    /**
     * Lengths and progress in nanoseconds: lastSource comes from the file metadata, lastTarget is
     * the expected output length, and presentationTimeProgress is the time of the last frame sent
     * to the encoder; getProgress divides the last two.
     */
    volatile long lastSourcePresentationTime = -1;
    volatile long lastTargetPresentationTime = -1;
    volatile long presentationTimeProgress = 0;
    /**
     * Sample time of the sync frame reached by the last seek; while advancing after that seek,
     * extractor samples earlier than it are skipped.
     */
    volatile long lastSyncTimeUs = -1;
    volatile Array<String> shaderSymbolArray;
    volatile ConcurrentHashMap<String, Float> shaderControls;
    volatile Activity act;

    volatile Texture kernelFxTexture;
    volatile Texture noiseTexture;
    private final float[] mtrxProjection = new float[16];
    private final float[] mtrxView = new float[16];
    private final float[] mtrxProjectionAndView = new float[16];
    private final float[] stMatrix = new float[16];
    int mProgram;

    /**
     * Whole source audio as interleaved 16-bit stereo PCM at 48 kHz, 4 bytes per frame. Its
     * capacity defines the source duration when present, and it is read through array(), so it has
     * to be array-backed.
     */
    volatile ByteBuffer FullPCMAudioSourceBuffer;
    /**
     * One slot, filled by PCMdequeueOutputBuffer with frameChunk; doMorph copies the pending slice
     * from index 0.
     */
    volatile ByteBuffer[] PCMaudioSourceOutputBuffers = new ByteBuffer[1];
    /**
     * Trim range of the source file in microseconds; source positions are measured from trimBegin,
     * and trimEnd - trimBegin is the duration when no PCM buffer is given.
     */
    volatile long trimBegin;
    volatile long trimEnd;
    VideoFrameCache videoFrameCache;
    /**
     * Written by the render runnable on the libgdx thread and rethrown by the worker thread once
     * it wakes up.
     */
    volatile Exception renderException;
    volatile String debugFramesDir;
    volatile int outputVideoBitRate;

    int effect = 2;
    /**
     * Decoder timestamps (µs) that must be rendered into the cache even though they precede the
     * seek target; filled from the cache when a backward step misses it.
     */
    Array<Long> neededCacheFrames = new Array<Long>();
    /**
     * Set when the preset reports a reset or a frame was rendered after the source ran out; the
     * feed step then signals end of stream.
     */
    volatile boolean presetExhaustedGlobal = false;
    /**
     * True for a frame whose speed is positive; a forward-playing effect whose target falls behind
     * the decoded frame then keeps that frame instead of seeking back.
     */
    volatile boolean presetGoingForward = false;
    volatile boolean forcedStop = false;
    volatile int numMuxedVideoFrames= 0;
    /**
     * lastFrameIndex memoizes the last index mapped by
     * computeSourcePresentationTimeWithEffectNsec; recordIndex is the next recorded stamp to
     * apply.
     */
    int lastFrameIndex = -1;
    int recordIndex = -1;
    /**
     * Source position as a fraction of the source duration, speed where 1 plays the source in real
     * time and negative values play backwards, and the ±1 removed from the position when it
     * wrapped this frame.
     */
    float pcmTimeFloat;
    float pcmSpeedFloat;
    float pcmTimeAdjustment = 0;
    /**
     * Whether the previous frame wrapped past the start or end; handed to the preset for the next
     * frame, then cleared.
     */
    boolean wrappedBegin = false;
    boolean wrappedEnd = false;
    /**
     * Memoized mapping result for lastFrameIndex in nanoseconds, or -1 once the effect has ended.
     */
    long sourcePresentationTimeNsec;
    final long SOURCE_VIDEO_TIME_MULTIPLIER = 1;
    /**
     * previousSource is the source position (µs) where the last audio chunk ended, nonWrapped is
     * the current position without wrap-around so audio can step across the loop point, and
     * previousTarget is the output time (µs) where the last chunk ended.
     */
    long previousSourcePresentationTimeUs = 0;
    long nonWrappedSourcePresentationTimeUs = 0;
    long previousTargetPresentationTimeUs = 0;
    /**
     * Decoder timestamp of the cached frame to draw when inputChunk is -4;
     * storeCurrentFrameToCache marks a frame decoded only to fill the cache, which is drawn and
     * read back but not encoded.
     */
    long cacheFramePresentationTime;
    boolean storeCurrentFrameToCache;
    long tempPCMpresentationTimeNsec;
    long tempTimestampPresentationTimeNsec;

    /**
     * Fixed when the object is built, from the frame rate at that moment: 1,000,000 / 60 = 16,666
     * µs. The thresholds in doMorph use half of it (8,333 µs) or a quarter (4,166 µs).
     */
    final long halfFrameTimeUs = (1000000 / (OUTPUT_VIDEO_FRAME_RATE * 2)); // 16 666 microseconds
    /**
     * Extra time one decoded frame may be reused for when the requested frame rate is below 30;
     * set in createMorphedVideo.
     */
    long AIGSFrameRepeatTime;

    ByteBuffer frameChunk;    // This is the extracted frame of audio that is used across potentially multiple input and output buffers
    /**
     * Output time per PCM sample of the last chunk, e.g. 33,333 µs / 1,600 samples ≈ 20.8 µs.
     */
    double targetSampleSteppingUs;
    int returnPos;

    /**
     * Stores the run's inputs, then runs morphVideo on a worker thread and blocks until it ends,
     * rethrowing what it threw. trimBegin and trimEnd are microseconds, and a bitRate of -1 picks
     * 10 Mbps. It returns only when encoding is over, either at the end of the effect or after
     * stop() from another thread.
     */
    public void createMorphedVideo(Activity act, String inputFileName, String mOutputFile,
                                             int width, int height, int bitRate, int frameRate,
                                             ByteBuffer FullPCMAudioSourceBuffer,
                                             Array<RecordingTimeStamp> recordingTimeStamps,
                                             PresetEffects presetEffect,
                                             Array<String> shaderSymbolArray,
                                             ConcurrentHashMap<String, Float> shaderControls,
                                             EGLContext sharedContext,
                                             Texture kernelFxTexture,
                                             Texture noiseTexture,
                                             long trimBegin,
                                             long trimEnd,
                                             VideoFrameCache videoFrameCache) throws Throwable {
        this.act = act;
        setSize(width, height);

        this.inputFileName = inputFileName;
        if (bitRate != -1) {
            this.outputVideoBitRate = bitRate;
        } else {
            this.outputVideoBitRate = 10 * 1000 * 1000;
        }
        // Output stays at 30 fps; frameRate only sets how long a decoded frame may be reused. For
        // 15 fps the frame time is 33,333 µs and the repeat time 33,333 × (30/15 − 1) = 33,333 µs,
        // so one decoded frame can stand for two output frames. The division is integer, so 20
        // gives 30/20 = 1 and no repeat.
        OUTPUT_VIDEO_FRAME_RATE = 30;
        if (frameRate == 30) {
            AIGSFrameRepeatTime = 0;
        } else {
            long targetFrameTimeUs = (1000000 / OUTPUT_VIDEO_FRAME_RATE); // 1 sec in microseconds / frame rate
            AIGSFrameRepeatTime = targetFrameTimeUs * ((OUTPUT_VIDEO_FRAME_RATE/frameRate) - 1);
        }


        this.mOutputFile = mOutputFile;
        OUTPUT_DIR = act.getExternalFilesDir(null);
        this.FullPCMAudioSourceBuffer = FullPCMAudioSourceBuffer;

        // clear() only resets position and limit; the PCM is later read by absolute index from the
        // backing array. Audio is encoded only when a PCM buffer is given, while video is always
        // enabled.
        if (this.FullPCMAudioSourceBuffer != null) {
            this.FullPCMAudioSourceBuffer.clear();
            setCopyAudio();
        }
        setCopyVideo();
        this.recordingTimeStamps = recordingTimeStamps;
        this.presetEffect = presetEffect;
        this.shaderSymbolArray = shaderSymbolArray;
        this.shaderControls = shaderControls;
        this.sharedContext = sharedContext;
        this.kernelFxTexture = kernelFxTexture;
        this.noiseTexture = noiseTexture;
        this.trimBegin = trimBegin;
        this.trimEnd = trimEnd;
        this.videoFrameCache = videoFrameCache;

        // Both sources give seconds, and × 1e9 turns them into nanoseconds to match
        // presentationTimeProgress; a 5 s estimate gives 5,000,000,000.
        if (presetEffect == null) {
            lastTargetPresentationTime = (long) (recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime * 1000000000f);
        } else {
            lastTargetPresentationTime = (long) (presetEffect.getEstimatedRunningTime() * 1000000000f);
        }

        // The debug folder under the app's external files directory is created, or emptied of its
        // files, on every run.
        debugFramesDir = act.getExternalFilesDir(null).getAbsolutePath() + "/debug";
        File directory = new File(debugFramesDir);

        if (!directory.exists()) {
            directory.mkdir();
        } else {
            File [] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
                Log.d("TaskRunner", "Deleting: " + files[i].getAbsolutePath());
            }
        }
        // Blocks here until the worker thread has finished.
        TestWrapper.runTest(this);
    }

    public int getNumMuxedFrames() {
        return this.numMuxedVideoFrames;
    }

    /**
     * Example: 2 s of output (frame 60) against a 5 s target gives 0.4. The value is capped at 1
     * and is -1 before a target length is known.
     */
    public float getProgress() {
        if (lastTargetPresentationTime != -1) {
            float videoProgress = (float) presentationTimeProgress / lastTargetPresentationTime;
            if (videoProgress > 1.0f) videoProgress = 1.0f;
            return videoProgress;
        } else {
            return -1;
        }

    }

    /**
     * Only sets a flag. doMorph checks it at the top of each loop pass, signals end of stream to
     * the video encoder and lets audio finish, and the muxer is still stopped in the cleanup.
     */
    public void stop() {
        forcedStop = true;
    }

    private void setCopyVideo() {
        mCopyVideo = true;
    }

    private void setCopyAudio() {
        mCopyAudio = true;
    }

    private void setVerifyAudioFormat() {
        mVerifyAudioFormat = true;
    }

    /**
     * The first call takes the size as given; later calls round the width down to a multiple of
     * 16, e.g. 1080 becomes 1072, and keep the height.
     */
    private void setSize(int width, int height) {
        if (mWidth == -1) {
            mWidth = width;
            mHeight = height;
        } else {
            mWidth = (width / 16) * 16;
            mHeight = height;
        }
    }

    /**
     * Builds a name such as morphed-AIGSMorphEncoder-video-1280x720-audio.mp4 inside OUTPUT_DIR.
     */
    private void setOutputFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(OUTPUT_DIR.getAbsolutePath());
        sb.append("/morphed-").append(getClass().getSimpleName());
        if (mCopyVideo) {
            sb.append('-').append("video").append('-').append(mWidth).append('x').append(mHeight);
        }
        if (mCopyAudio) {
            sb.append('-').append("audio");
        }
        sb.append(".mp4");
        this.mOutputFile = sb.toString();
    }

    /**
     * Decodes the input video, renders every frame through the effect and encodes the
     * result with the resampled audio into the output file.
     */
    private void morphVideo() throws Exception {
        Log.d(TAG, "Input file: " + inputFileName);
        Log.d(TAG, "Output file: " + this.mOutputFile);

        // Set up video format.
        MediaExtractor videoExtractor = createExtractor();
        // -1 means the file has no track whose MIME type starts with video/.
        int inputVideoTrack = getAndSelectVideoTrackIndex(videoExtractor);
        if (inputVideoTrack < 0) {
            throw new RuntimeException("No video track found in " + new File(this.inputFileName));
        }
        videoExtractor.selectTrack(inputVideoTrack);
        MediaFormat inputVideoFormat = videoExtractor.getTrackFormat(inputVideoTrack);

        // If size is the default, use the values of th input surface
        if (mWidth == -1) {
            // A width of -1 from the caller leaves mWidth unset, so the decoded track's size is
            // used.
            setSize(inputVideoFormat.getInteger(MediaFormat.KEY_WIDTH),
                    inputVideoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        }

        // The rotation is removed from the decoder format and applied elsewhere: the effect
        // surface gets it as fboRotation, and the muxer gets it as an orientation hint when
        // nonzero.
        this.rotation = -1;  // reset to default rotation
        int fboRotation = 0;
        if (inputVideoFormat.containsKey("rotation-degrees")) {
            this.rotation = inputVideoFormat.getInteger("rotation-degrees");
            inputVideoFormat.setInteger("rotation-degrees", 0);  // Reset to 0, which is the default value
        }

        // Set up the track format for the output video
        MediaFormat outputVideoFormat =
                MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, this.mWidth, this.mHeight);
        outputVideoFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT, OUTPUT_VIDEO_COLOR_FORMAT);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.outputVideoBitRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);

        // Set up audio format.
        MediaFormat outputAudioFormat =
                MediaFormat.createAudioFormat(OUTPUT_AUDIO_MIME_TYPE, OUTPUT_AUDIO_SAMPLE_RATE_HZ, OUTPUT_AUDIO_CHANNEL_COUNT);
        outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE);
        outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, OUTPUT_AUDIO_AAC_PROFILE);

        // Every resource starts as null, so the finally block releases only what was created
        // before a failure.
        InputSurface inputSurface = null;
        AIGSFBOOutputSurface FBOutputSurface = null;
        CacheTextureRender eglRenderer = null;
        MediaCodec videoDecoder = null;
        MediaCodec videoEncoder = null;
        MediaCodec audioEncoder = null;
        MediaMuxer muxer = null;
        Exception deferredException = null;

        try {
            if (mCopyVideo) {
                // createVideoEncoder returns the codec and hands its input surface back through
                // this reference.
                AtomicReference<Surface> inputSurfaceReference = new AtomicReference<Surface>();
                videoEncoder = createVideoEncoder(
                        OUTPUT_VIDEO_MIME_TYPE, outputVideoFormat, inputSurfaceReference);
                // The encoder's surface is wrapped together with sharedContext and made current on
                // this thread before the renderers below create their GL objects.
                inputSurface = new InputSurface(inputSurfaceReference.get(), this.sharedContext);
                // The field is cleared once the context has been handed over, so the instance
                // keeps no reference to it.
                this.sharedContext = null;
                inputSurface.makeCurrent();
                eglRenderer = new CacheTextureRender(mWidth, mHeight);
                if (this.rotation != -1) {
                    fboRotation = this.rotation;
                }
                FBOutputSurface = new AIGSFBOOutputSurface(this.act, this.shaderSymbolArray, this.shaderControls,
                        this.kernelFxTexture, this.noiseTexture, mWidth, mHeight,
                        fboRotation
                );
                Log.d(TAG, "FBOOutputSurface called mWidth:" + mWidth + ", mHeight:" + mHeight + ", fboRotation:" + fboRotation);
                // Created last because the decoder needs the effect surface as its output.
                videoDecoder = createVideoDecoder(inputVideoFormat, FBOutputSurface.getSurface());
            }

            if (mCopyAudio) {
                audioEncoder = createAudioEncoder(outputAudioFormat);
            }
            // Writes to mOutputFile; tracks are added in doMorph once the encoders report their
            // output formats.
            muxer = createMuxer();

            if (this.rotation != -1 && this.rotation != 0) {
                muxer.setOrientationHint(this.rotation);
            }

            doMorph(videoExtractor, videoDecoder, videoEncoder, audioEncoder, muxer, inputSurface, eglRenderer, FBOutputSurface);
        } catch (Exception exception) {
            // Failures in setup or doMorph are reported to the activity and rethrown after the
            // releases below, ahead of any release failure. The cast requires act to be a
            // MainActivity.
            Log.d(TAG, "Exception message: " + exception.getMessage());
            exception.printStackTrace();
            ((MainActivity)this.act).sendExceptionLog(exception);
            ((MainActivity)this.act).fatalException(exception);
            deferredException = exception;
        } finally {
            // Try to release everything we acquired, even if one of the releases fails, in which
            // case we save the first exception we got and re-throw at the end. This guarantees
            // everything is (attempted) to be released, and all other exceptions appear in the logs.
            try {
                if (videoEncoder != null) {
                    videoEncoder.stop();
                    videoEncoder.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing videoEncoder", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            try {
                if (audioEncoder != null) {
                    audioEncoder.stop();
                    audioEncoder.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing audioEncoder", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            try {
                if (muxer != null) {
                    muxer.stop();
                    muxer.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing muxer", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            try {
                videoExtractor.release();
                if (videoDecoder != null) {
                    videoDecoder.stop();
                    videoDecoder.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing videoDecoder", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            try {
                // The GL objects are deleted while the encoder surface's context still exists.
                if (FBOutputSurface != null) {
                    FBOutputSurface.release();
                }
                if (eglRenderer != null) {
                    eglRenderer.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing FBOutputSurface", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            try {
                if (inputSurface != null) {
                    inputSurface.release();
                }
            } catch (Exception exception) {
                Log.e(TAG, "error while releasing inputSurface", exception);
                if (deferredException == null) {
                    deferredException = exception;
                }
            }

            if (deferredException != null) {
                throw deferredException;
            }
        }
    }

    /**
     * Throws FileNotFoundException before touching MediaExtractor when the path cannot be read.
     */
    private MediaExtractor createExtractor() throws IOException {
        File inputFile = new File(this.inputFileName);
        if (!inputFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + inputFile);
        }
        MediaExtractor extractor;
        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.toString());
        return extractor;
    }

    private MediaCodec createVideoDecoder(MediaFormat inputFormat, Surface surface)
            throws IOException {
        // Frames go to the given surface when releaseOutputBuffer is called with true, so decoded
        // pixels never reach this thread as bytes.
        MediaCodec decoder = MediaCodec.createDecoderByType(getMimeTypeFor(inputFormat));
        decoder.configure(inputFormat, surface, null, 0);
        decoder.start();
        return decoder;
    }

    private MediaCodec createVideoEncoder(
            String mimeType, MediaFormat format, AtomicReference<Surface> surfaceReference)
            throws IOException {
        // A surface input needs createInputSurface after configure and before start, which is the
        // order here.
        MediaCodec codec = MediaCodec.createEncoderByType(mimeType);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface inputSurface = codec.createInputSurface();
        surfaceReference.set(inputSurface);
        codec.start();
        return codec;
    }

    private MediaCodec createAudioDecoder(MediaFormat inputFormat) throws IOException {
        String mimeType = getMimeTypeFor(inputFormat);
        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        return decoder;
    }

    private MediaCodec createAudioEncoder(MediaFormat format)
            throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(getMimeTypeFor(format));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    /**
     * Returns the names of the the audio/video encoders that can be used to encode the given
     * type of media.
     */
    private List<String> getEncoderNamesForType(String mimeType) {
        // Keeps only codecs whose names start with OMX.; push inserts at the front, so the list
        // comes out in reverse of MediaCodecList order.
        LinkedList<String> names = new LinkedList<String>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String name = info.getName();
            boolean legacyEncoder = name.startsWith("OMX.");
            if (!legacyEncoder) {
                Log.d(TAG, "skipping '" + name + "'.");
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    names.push(info.getName());
                    break;
                }
            }
        }
        return names;
    }

    private MediaMuxer createMuxer() throws IOException {
        return new MediaMuxer(this.mOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Returns the first video track found in the given extractor.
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

    /**
     * Returns the first audio track found in the given extractor.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    /**
     * Main loop: feeds the decoder, renders decoded frames through the effect, feeds the
     * resampled PCM audio to the audio encoder and muxes the encoded output.
     */
    private void doMorph(MediaExtractor videoExtractor, MediaCodec videoDecoder,
                                   MediaCodec videoEncoder, MediaCodec audioEncoder, MediaMuxer muxer,
                                   InputSurface inputSurface, CacheTextureRender eglRenderer,
                                   final AIGSFBOOutputSurface FBOutputSurface
    )
            throws Exception {

        // 1 while a rendered video frame waits for its audio to be queued
        int videoEncoderState = 0;

        // Buffer arrays indexed by the values that dequeue calls return; the output arrays are
        // fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] videoEncoderOutputBuffers = null;
        ByteBuffer[] videoDecoderInputBuffers = null;
        ByteBuffer[] videoDecoderOutputBuffers = null;
        final MediaCodec.BufferInfo videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        if (mCopyVideo) {
            videoDecoderInputBuffers = videoDecoder.getInputBuffers();
            videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
            videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
        }

        ByteBuffer[] audioEncoderInputBuffers = null;
        ByteBuffer[] audioEncoderOutputBuffers = null;
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = null;
        if (mCopyAudio) {
            audioEncoderInputBuffers = audioEncoder.getInputBuffers();
            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
            audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        }

        // get input file time length
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The duration comes back in milliseconds, e.g. "12500" becomes 12,500,000,000 ns; a
        // missing value leaves 0.
        retriever.setDataSource(this.inputFileName);
        // get file duration, and convert from milliseconds to nanoseconds
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (time != null) {
            this.lastSourcePresentationTime = Long.parseLong(time) * 1000000;
        } else {
            this.lastSourcePresentationTime = 0;
        }

        boolean videoEncoderDone = false;
        boolean audioEncoderDone = false;
        boolean audioExtractorDone = false;
        // 0 while a PCM slice in PCMaudioSourceOutputBuffers[0] waits for an encoder input buffer,
        // -1 when none is pending.
        int pendingPCMBufferIndex = -1;

        int muxingVideoTrackIndex = -1;
        int muxingAudioTrackIndex = -1;

        // presentation time of the last decoded frame
        long videoDecodedTimeUs = 0;

        // Seek target in microseconds, or: -1 seek needed, -2 end of source, -4 use cached frame
        long inputChunk = -1;
        long presentationTimeNsec = -1;

        MediaFormat audioEncoderOutputFormat = null;
        MediaFormat videoEncoderOutputFormat = null;
        // Slice size for the first PCM call; once an encoder input buffer has been dequeued, its
        // capacity replaces this value.
        int maxPCMBytes = 1024;
        MediaCodec.BufferInfo pcmBufferInfo = null;

        // frameCount is the index of the next output frame, muxerStarted turns 1 once tracks are
        // added, and topoff is set once video end of stream was signalled, after which no frames
        // are rendered and audio sends its own end.
        int frameCount = 0;
        int muxerStarted = 0;
        boolean topoff = false;
        // Each pass does a little of every stage with 10 ms dequeue timeouts instead of blocking
        // in one stage; the loop ends when every enabled encoder has emitted its end-of-stream
        // buffer.
        while ((mCopyVideo && !videoEncoderDone)
                || (mCopyAudio && !audioEncoderDone)) {
            // videoEncoder is non-null here because createMorphedVideo always enables video. The
            // flag is reset, and a stop after the effect ended is not acted on, so end of stream
            // is signalled once; topoff then stops new frames and lets audio send its end of
            // stream.
            if (forcedStop && !topoff) {
                videoEncoder.signalEndOfInputStream();
                forcedStop = false;
                topoff = true;
            }
            // Stays -4 (use the cached frame) unless the decision after rendering picks decoding
            // on or seeking.
            long nextInputChunk = -4;

            // Feed more data to the decoder.
            if (mCopyVideo && !topoff
                    && videoEncoderState == 0
                    && (videoEncoderOutputFormat == null || muxerStarted != 0)
                    && inputChunk != -3
                    && inputChunk != -4) {
                // A sample is fed only while no rendered frame waits for its audio, and -4 skips
                // feeding because the next frame comes from the cache. The target is the memoized
                // source time of the frame about to be rendered, and a negative value means the
                // effect has ended.
                long targetFrameTimeNsec = this.computeSourcePresentationTimeWithEffectNsec(frameCount);
                if (targetFrameTimeNsec >= 0 && !presetExhaustedGlobal) {
                    // -1 asks for a seek: the decoder is flushed so frames from before the seek
                    // are dropped, then the extractor jumps to the sync frame at or before the
                    // target.
                    if (inputChunk == -1) {
                        videoDecoder.flush();
                    }
                    int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer inputBuf = videoDecoderInputBuffers[inputBufIndex];
                        // Continuing after an earlier sample: one advance per pass, then anything
                        // before the last sync frame is skipped; running off the end marks -2.
                        if (inputChunk != -1) {
                            if (!videoExtractor.advance()) {
                                inputChunk = -2;
                            }
                            while (videoExtractor.getSampleTime() < lastSyncTimeUs) {
                                if (!videoExtractor.advance()) {
                                    inputChunk = -2;
                                    break;
                                }
                            }
                        } else {
                            // Nanoseconds become microseconds, e.g. 1,500,000,000 ns gives
                            // 1,500,000 µs; the seek target is clamped to the last frame time the
                            // cache reports, both measured from trimBegin.
                            inputChunk = targetFrameTimeNsec * SOURCE_VIDEO_TIME_MULTIPLIER / 1000;
                            if (inputChunk + trimBegin > this.videoFrameCache.getLastFramePresentationTimeUs()) {
                                inputChunk = this.videoFrameCache.getLastFramePresentationTimeUs() - trimBegin;
                            }
                            videoExtractor.seekTo(inputChunk + trimBegin,
                                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            lastSyncTimeUs = videoExtractor.getSampleTime();
                        }

                        int sampleSize = videoExtractor.readSampleData(inputBuf, 0);
                        long sampleTime = videoExtractor.getSampleTime();
                        int sampleFlags = videoExtractor.getSampleFlags();

                        // A negative size means the extractor has no sample, so nothing is queued;
                        // the end of source shows up through inputChunk -2 on the output side.
                        if (sampleSize >= 0) {
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize,
                                    sampleTime,
                                    sampleFlags);
                        }
                    }
                } else {
                    // Effect ended or exhausted: the encoder's end of stream is signalled,
                    // progress jumps to the full length, and topoff stops any further frames.
                    videoEncoder.signalEndOfInputStream();
                    this.presentationTimeProgress = lastTargetPresentationTime;
                    topoff = true;
                }

            }

            // Get decoded video frames from decoder, render them and feed them to the encoder
            decodeAndRender:
            if (mCopyVideo && !topoff
                    && videoEncoderState == 0
                    && (videoEncoderOutputFormat == null || muxerStarted != 0)) {
                // Set after a frame was rendered past the source end; changing inputChunk from -4
                // to -1 lets the feed step reach its end-of-stream branch.
                if (presetExhaustedGlobal) {
                    inputChunk = -1;
                    break decodeAndRender;
                }

                if (inputChunk != -3 && inputChunk != -4) {
                    int decoderStatus = videoDecoder.dequeueOutputBuffer(videoDecoderOutputBufferInfo, TIMEOUT_USEC);
                    // The extractor ran out and the decoder has nothing more, so the image already
                    // on the encoder surface is stamped and sent again as the next frame, and the
                    // next frame will seek (-1).
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER && inputChunk == -2) {
                        // end of source reached, output the current frame once more
                        presentationTimeNsec = computePresentationTimeNsec(frameCount);
                        this.presentationTimeProgress = presentationTimeNsec;
                        inputSurface.setPresentationTime(presentationTimeNsec);
                        inputSurface.swapBuffers();
                        frameCount++;
                        if (mCopyAudio) {
                            videoEncoderState = 1;
                        } else {
                            // Without audio, the times the PCM step would record are set here, so
                            // the next frame's mapping measures its interval from the end of this
                            // frame.
                            previousTargetPresentationTimeUs = computePresentationTimeNsec(frameCount) / 1000;
                            previousSourcePresentationTimeUs = computeSourcePresentationTimeWithEffectNsec(frameCount) / 1000;
                        }
                        inputChunk = -1;
                        break decodeAndRender;
                    }
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break decodeAndRender;
                    }
                    // Only the array is refreshed; any frame arrives on a later pass.
                    if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                        break decodeAndRender;
                    }
                    if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoDecoder.getOutputFormat();
                        break decodeAndRender;
                    }

                    ByteBuffer videoDecoderOutputBuffer = videoDecoderOutputBuffers[decoderStatus];
                    // Codec config and empty buffers carry no image, so they are released without
                    // rendering.
                    if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoDecoder.releaseOutputBuffer(decoderStatus, false);
                        break decodeAndRender;
                    }
                    if (videoDecoderOutputBufferInfo.size == 0) {
                        videoDecoder.releaseOutputBuffer(decoderStatus, false);
                        break decodeAndRender;
                    }

                    // While the decoder catches up after a seek, frames more than 8,333 µs before
                    // the target are dropped unless the cache asked for that timestamp. For a
                    // 2,000,000 µs target, a frame at 1,966,667 is dropped and one at 1,995,000 is
                    // rendered. A kept early frame sets storeCurrentFrameToCache, so it is cached
                    // but not encoded.
                    if (inputChunk != -2) {
                        if (videoDecoderOutputBufferInfo.presentationTimeUs < inputChunk + this.trimBegin
                                && inputChunk + this.trimBegin - videoDecoderOutputBufferInfo.presentationTimeUs >= this.halfFrameTimeUs / 2) {
                            if (!this.neededCacheFrames.contains(videoDecoderOutputBufferInfo.presentationTimeUs, false)) {
                                videoDecoder.releaseOutputBuffer(decoderStatus, false);
                                break decodeAndRender;
                            }
                            Log.d(TAG, "seekTarget sec " + ((inputChunk + this.trimBegin) / 1000000f) +
                                    " not reached, but this frame is needed for cache, decoder time in seconds: " + ((float)videoDecoderOutputBufferInfo.presentationTimeUs / 1000000f));
                            this.neededCacheFrames.removeValue(videoDecoderOutputBufferInfo.presentationTimeUs, false);
                            storeCurrentFrameToCache = true;
                        }
                    } else {
                        Log.d(TAG, "seekTarget -2, so rendering whatever we happen to have, which is decoder time in seconds: " + ((float)videoDecoderOutputBufferInfo.presentationTimeUs / 1000000f));
                    }
                    // Kept for the next-step decision below, which measures the gap from the frame
                    // actually shown.
                    videoDecodedTimeUs = videoDecoderOutputBufferInfo.presentationTimeUs;

                    // Rendering to the surface passes the image to the effect surface;
                    // awaitNewImage is called before the draw that uses it.
                    videoDecoder.releaseOutputBuffer(decoderStatus, true);
                    FBOutputSurface.awaitNewImage();
                }

                // -4 draws a cached frame; any other value draws the new decoded image through the
                // effect on the libgdx thread.
                if (inputChunk != -4) {
                    // The done flag is cleared under the same lock the runnable uses to set it, so
                    // the wait below cannot miss its notify. The worker drops its current EGL
                    // context before posting and takes it back only after the draw.
                    synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
                        ((PlatformAPI) act).setOpenGLDrawDone(false);
                        inputSurface.makeUnCurrent();
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    renderException = null;
                                    // Source time relative to trimBegin in seconds, e.g. 3,500,000
                                    // µs with trimBegin 1,000,000 gives 2.5. Errors are caught
                                    // here because an exception on the libgdx thread would never
                                    // reach this worker.
                                    FBOutputSurface.drawImage((float)(videoDecoderOutputBufferInfo.presentationTimeUs - trimBegin) / 1000000f);
                                } catch (Exception exception) {
                                    renderException = exception;
                                }
                                synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
                                    ((PlatformAPI) act).setOpenGLDrawDone(true);
                                    ((PlatformAPI) act).getOpenGLDrawSync().notifyAll();
                                }
                            }
                        });
                    }

                    // make sure that the drawing operation is ready before continuing with other operations
                    // that use GPU resources on this thread like frame grabbing or video encoding
                    synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
                        // The loop on the flag rides out spurious wake-ups, and a render error is
                        // rethrown only after the context is current again.
                        while (!((PlatformAPI) act).getOpenGLDrawDone()) {
                            ((PlatformAPI) act).getOpenGLDrawSync().wait();
                        }
                        inputSurface.makeCurrent();
                        if (this.renderException != null) {
                            Log.d(TAG, "Render exception: " + this.renderException.getMessage() + ", instance: " + this.toString());
                            throw this.renderException;
                        }
                    }
                    // A frame decoded only for the cache is read back from the framebuffer and
                    // stored under its decoder timestamp.
                    if (storeCurrentFrameToCache) {
                        ByteBuffer currentFramePixels = this.readPixels();
                        if (currentFramePixels != null) {
                            this.videoFrameCache.addCacheFrame(this.mWidth, this.mHeight, videoDecoderOutputBufferInfo.presentationTimeUs, currentFramePixels, false);
                        }
                    }

                } else {
                    // Read frame pixels from cache and draw that
                    ByteBuffer cacheFramePixels = this.videoFrameCache.getCacheFrame(this.cacheFramePresentationTime);
                    // If the cache no longer holds the frame, nothing is drawn before the swap.
                    if (cacheFramePixels != null) {
                        eglRenderer.drawPixels(cacheFramePixels);
                    }
                }

                // A cache-fill frame stops here with no timestamp, no swap and no frameCount
                // change, so decoding continues toward the real target.
                if (storeCurrentFrameToCache) {
                    storeCurrentFrameToCache = false;
                } else {
                    // A frame rendered after the source ended is the last one; the exhausted flag
                    // ends the stream on the following passes.
                    if (inputChunk == -2) {
                        presetExhaustedGlobal = true;
                        nextInputChunk = inputChunk;
                    } else {
                        // Decides how the next output frame is obtained by comparing its source
                        // target with the frame just decoded; deltaUs is that gap in µs. The
                        // mapping for this index is memoized and reused when the audio step asks
                        // for it.
                        long nextTargetTimeUs = this.computeSourcePresentationTimeWithEffectNsec(frameCount + 1) / 1000;
                        if (nextTargetTimeUs >= 0) {
                            if (this.trimBegin + nextTargetTimeUs > this.videoFrameCache.getLastFramePresentationTimeUs()) {
                                nextTargetTimeUs = this.videoFrameCache.getLastFramePresentationTimeUs() - this.trimBegin;
                            }
                            long deltaUs = this.trimBegin + nextTargetTimeUs - videoDecodedTimeUs;
                            // Playing forward but the target is behind the frame on screen: this
                            // frame stays in the cache and is shown again instead of seeking back.
                            if (this.presetGoingForward && deltaUs < 0) {
                                this.videoFrameCache.flushCachedFrames();
                                ByteBuffer currentFramePixels = this.readPixels();
                                if (currentFramePixels != null) {
                                    this.videoFrameCache.addCacheFrame(this.mWidth, this.mHeight, videoDecoderOutputBufferInfo.presentationTimeUs, currentFramePixels, true);
                                }
                                this.cacheFramePresentationTime = videoDecoderOutputBufferInfo.presentationTimeUs;
                            } else if (Math.abs(deltaUs) <= this.AIGSFrameRepeatTime + (this.halfFrameTimeUs / 4)) {
                                // next frame is close enough, reuse the current one from cache
                                if (deltaUs >= 0) {
                                    // A forward reuse starts a fresh cache, while a small backward
                                    // gap keeps the older cached frames.
                                    this.videoFrameCache.flushCachedFrames();
                                }
                                ByteBuffer currentFramePixels = this.readPixels();
                                if (currentFramePixels != null) {
                                    this.videoFrameCache.addCacheFrame(this.mWidth, this.mHeight, videoDecoderOutputBufferInfo.presentationTimeUs, currentFramePixels, true);
                                }
                                this.cacheFramePresentationTime = videoDecoderOutputBufferInfo.presentationTimeUs;
                            } else if (deltaUs >= 0 && deltaUs < 1000000) {
                                // short forward step, keep decoding without seeking
                                this.videoFrameCache.flushCachedFrames();
                                // Up to one second ahead, decoding on from the current position
                                // replaces a seek; e.g. 500,000 µs ahead in a 30 fps source means
                                // about 15 more decoded frames.
                                nextInputChunk = nextTargetTimeUs;
                            } else if (deltaUs < 0) {
                                // backward step, try cache first
                                this.cacheFramePresentationTime = this.videoFrameCache.searchCloseEnoughCachedFrame(this.trimBegin + nextTargetTimeUs, this.halfFrameTimeUs / 2);
                                // Cache miss within 8,333 µs: the cache reports which frame times
                                // the seek back will need, and they are kept while decoding toward
                                // the target.
                                if (this.cacheFramePresentationTime == -1) {
                                    this.videoFrameCache.flushCachedFrames();
                                    this.neededCacheFrames = this.videoFrameCache.getNeededCacheFrameTimes(nextTargetTimeUs + this.trimBegin, this.halfFrameTimeUs / 2);
                                    nextInputChunk = -1;
                                }
                            } else {
                                // More than one second ahead: seek (-1).
                                this.videoFrameCache.flushCachedFrames();
                                nextInputChunk = -1;
                            }
                        } else {
                            // The effect has ended; keeping inputChunk lets the next feed step get
                            // a negative target and end the stream.
                            nextInputChunk = inputChunk;
                        }
                    }

                    // Output time is frameCount / 30 s, e.g. frame 45 is 1,500,000,000 ns; the
                    // swap sends the frame to the encoder with that timestamp.
                    presentationTimeNsec = computePresentationTimeNsec(frameCount);
                    this.presentationTimeProgress = presentationTimeNsec;
                    inputSurface.setPresentationTime(presentationTimeNsec);
                    inputSurface.swapBuffers();
                    frameCount++;

                    // With audio, the new inputChunk waits with the frame while state 1 holds
                    // video back until this frame's PCM is queued.
                    if (mCopyAudio) {
                        inputChunk = nextInputChunk;
                        videoEncoderState = 1;
                    } else {
                        previousTargetPresentationTimeUs = computePresentationTimeNsec(frameCount) / 1000;
                        previousSourcePresentationTimeUs = computeSourcePresentationTimeWithEffectNsec(frameCount) / 1000;
                        inputChunk = nextInputChunk;
                    }
                }
            }

            // Extract the PCM audio for the current frame
            if (mCopyAudio && !audioExtractorDone && (pendingPCMBufferIndex == -1) && (audioEncoderOutputFormat == null || muxerStarted != 0)) {
                // End: an empty buffer flagged end of stream is queued at the last target time, so
                // the audio encoder finishes after video stopped.
                if (topoff) {
                    pcmBufferInfo = new MediaCodec.BufferInfo();
                    pcmBufferInfo.size = 0;
                    pcmBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    pcmBufferInfo.presentationTimeUs = previousTargetPresentationTimeUs;
                    pendingPCMBufferIndex = 0;
                    audioExtractorDone = true;
                } else {
                    pcmBufferInfo = new MediaCodec.BufferInfo();
                    // frameCount already points past the rendered frame, so this asks for audio
                    // from the previous end up to the end of that frame; the mapping for this
                    // index was computed during rendering and is not advanced again.
                    long targetPresentationTimeUs = computePresentationTimeNsec(frameCount) / 1000;
                    long sourcePresentationTimeUs = computeSourcePresentationTimeWithEffectNsec(frameCount) / 1000;
                    pendingPCMBufferIndex = this.PCMdequeueOutputBuffer(targetPresentationTimeUs, sourcePresentationTimeUs, pcmBufferInfo, maxPCMBytes);
                    if (pendingPCMBufferIndex == -1) {
                        // audio for the current frame is done, video may continue
                        videoEncoderState = 0;
                    }
                }
            }

            if (mCopyAudio && pendingPCMBufferIndex != -1) {
                // On timeout the slice stays pending and is retried on the next pass.
                int inputBufIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    ByteBuffer inputBuffer = audioEncoderInputBuffers[inputBufIndex];
                    // Later slices are sized to this capacity, so each one fits a single encoder
                    // buffer.
                    maxPCMBytes = inputBuffer.capacity();
                    int outSize = pcmBufferInfo.size;
                    long presentationTimeUs = pcmBufferInfo.presentationTimeUs;
                    if (outSize >= 0) {
                        inputBuffer.clear();
                        if (outSize > 0) {
                            // duplicate shares the bytes but has its own position and limit, which
                            // mark the slice, so put copies exactly that slice; the byte order is
                            // copied to match the source.
                            ByteBuffer b = PCMaudioSourceOutputBuffers[pendingPCMBufferIndex].duplicate();
                            b.order(PCMaudioSourceOutputBuffers[pendingPCMBufferIndex].order());
                            inputBuffer.put(b);
                        }
                        audioEncoder.queueInputBuffer(inputBufIndex, 0, outSize,
                                presentationTimeUs, pcmBufferInfo.flags);
                    }
                    pendingPCMBufferIndex = -1;
                }
            }

            // Get encoded video from the encoder and feed it to the muxer.
            // Do not take output if we have determined the output format but we are not yet
            // ready to mux the frames.
            if (mCopyVideo && !videoEncoderDone && (videoEncoderOutputFormat == null || muxerStarted != 0)) {
                // Samples are written under muxingVideoTrackIndex, which is set only when the
                // muxer starts; the gate above keeps output from being dequeued between the format
                // change and that start.
                int encoderOutputBufferIndex = videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, TIMEOUT_USEC);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxingVideoTrackIndex >= 0) {
                        Log.e(TAG, "video encoder changed its output format again?");
                    }
                    // Kept until every enabled encoder has reported its format; the muxer starts
                    // at the bottom of a pass once they all have.
                    videoEncoderOutputFormat = videoEncoder.getOutputFormat();
                } else {
                    ByteBuffer encoderOutputBuffer = videoEncoderOutputBuffers[encoderOutputBufferIndex];
                    // Config data is already part of the output format given to addTrack, so it is
                    // not written as a sample.
                    if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    } else {
                        if (videoEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(muxingVideoTrackIndex, encoderOutputBuffer, videoEncoderOutputBufferInfo);
                            // Counts written samples; getNumMuxedFrames reads it while the run is
                            // going.
                            numMuxedVideoFrames++;
                        }
                        if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            videoEncoderDone = true;
                        }

                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                }
            }

            // Get encoded audio from the encoder and feed it to the muxer.
            // Do not take output if we have determined the output format but we are not yet
            // ready to mux the frames.
            if (mCopyAudio && !audioEncoderDone && (audioEncoderOutputFormat == null || muxerStarted != 0)) {
                int encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(
                audioEncoderOutputBufferInfo, TIMEOUT_USEC);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxingAudioTrackIndex >= 0) {
                        Log.d(TAG, "audio encoder changed its output format again?");
                    }
                    audioEncoderOutputFormat = audioEncoder.getOutputFormat();
                } else {
                    ByteBuffer audioEncodedBuffer = audioEncoderOutputBuffers[encoderOutputBufferIndex];
                    if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    } else {
                        if (audioEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(muxingAudioTrackIndex, audioEncodedBuffer, audioEncoderOutputBufferInfo);
                        }

                        if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                != 0) {
                            audioEncoderDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                }
            }


            // Starts once every enabled encoder has reported its output format, adding audio
            // first; until then each encoder's own gate keeps samples from being written before
            // its track exists.
            if (muxerStarted == 0 && // muxer must be started
                    (!mCopyAudio || audioEncoderOutputFormat != null) && // if audio, audioEncoderOutputFormat must be ok
                    (!mCopyVideo || videoEncoderOutputFormat != null)) // if video, videoEncoderOutputFormat must be ok
            {
                // Starts the muxer and writes the output format chunk.
                if (mCopyAudio) {
                    Log.d(TAG, "muxer: adding audio track.");
                    muxingAudioTrackIndex = muxer.addTrack(audioEncoderOutputFormat);
                }
                if (mCopyVideo) {
                    Log.d(TAG, "muxer: adding video track.");
                    muxingVideoTrackIndex = muxer.addTrack(videoEncoderOutputFormat);
                }
                Log.d(TAG, "muxer: starting");
                muxer.start();
                muxerStarted = 1;
            }
        }
    }

    /**
     * Returns whether the given format is a video format.
     */
    private static boolean isVideoFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("video/");
    }

    /**
     * Returns whether the given format is an audio format.
     */
    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    /**
     * Returns the MIME type for the given track.
     */
    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Generates the presentation time for frame N, in nanoseconds.
     */
    private long computePresentationTimeNsec(int frameIndex) {
        // Frame 45 gives 45,000,000,000 / 30 = 1,500,000,000 ns; multiplying before dividing keeps
        // the result exact to the nanosecond.
        return frameIndex * 1000000000L / OUTPUT_VIDEO_FRAME_RATE;
    }

    /**
     * Maps output frame frameIndex to a source position in nanoseconds from trimBegin, or -1 once
     * the effect or recording has ended. The position is a fraction pcmTimeFloat of the source
     * duration; each new frame advances it by speed times elapsed output time, and time events
     * make it jump. Results are memoized per index, and each new index advances the state once, so
     * indices must come in increasing order; index 0 restarts the mapping.
     */
    private long computeSourcePresentationTimeWithEffectNsec(int frameIndex) {
        long sourceFrameRate = OUTPUT_VIDEO_FRAME_RATE;
        long originalDuration;

        if (FullPCMAudioSourceBuffer != null) {
            // PCM duration in µs is bytes / 4 per frame / 48,000 per second, so 1,920,000 bytes →
            // 480,000 frames → 10,000,000 µs.
            originalDuration = (FullPCMAudioSourceBuffer.capacity() * 1000000L) / 4 / 48000;
        } else {
            originalDuration = this.trimEnd - this.trimBegin; // microseconds
        }

        // for first frame, if no effect, simply return 0, otherwise start with first effect value
        if (frameIndex == 0) {
            if (presetEffect != null) {
                pcmSpeedFloat = 0f;
                pcmTimeFloat = presetEffect.getSourceStartTimeFloat();
                // The preset's start fraction times the duration, in ns and µs; 0.25 of 10,000,000
                // µs starts at 2,500,000 µs.
                sourcePresentationTimeNsec = (long) (pcmTimeFloat * (originalDuration * 1000));
                previousSourcePresentationTimeUs = (long) (pcmTimeFloat * originalDuration);
                presetGoingForward = false;
            } else {
                recordIndex = 0;
                pcmSpeedFloat = 0;
                pcmTimeFloat = 0;
                sourcePresentationTimeNsec = 0;
                presetGoingForward = false;
            }
        }

        if (frameIndex != lastFrameIndex) {
            presetGoingForward = false;
            lastFrameIndex = frameIndex;
            // Output time of this frame, e.g. frame 15 is 0.5 s.
            float currentTimeInSeconds = ((float) frameIndex / (float) sourceFrameRate);
            long currentTimeInUs = (long) (currentTimeInSeconds * 1000000f);

            if (presetEffect != null) {     // Look for pre-stored effects that we returned from previous session
                PresetEvent presetAnim = presetEffect.getSourceTimeFloat(currentTimeInSeconds,
                                                                            pcmTimeFloat,
                                                                            (float) (originalDuration / 1000000d),
                                                                            wrappedBegin,
                                                                            wrappedEnd
                                                                         );
                // Reset state
                wrappedBegin = false;
                wrappedEnd  = false;
                // Time events set the position directly; other events set the speed, which holds
                // until the next such event.
                if (presetAnim.time) {
                    pcmTimeFloat = presetAnim.pcmSpeedOrTime;
                    pcmTimeAdjustment = 0;
                    previousSourcePresentationTimeUs = (long)(pcmTimeFloat * originalDuration);
                } else {
                    pcmSpeedFloat = presetAnim.pcmSpeedOrTime;
                    if (pcmSpeedFloat > 0) presetGoingForward = true;
                    // Keep going with the same source time from previous run
                }

                // A reset marks the effect finished, and later calls for the same index also
                // return -1.
                if (presetAnim.reset) {
                    presetExhaustedGlobal = true;
                    sourcePresentationTimeNsec = -1;
                    return -1;
                }
            } else {
                // Past the last stamp the recording is over.
                if (currentTimeInSeconds > recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime) {
                    sourcePresentationTimeNsec = -1;
                    return -1;
                }
                // if there are multiple recording events at same time frame, apply their stamps on the same frame
                for (int i=recordIndex; (i < recordingTimeStamps.size) && (recordingTimeStamps.get(i).presentationTime <= currentTimeInSeconds); i++) {
                    if (recordingTimeStamps.get(i).resetTime) {
                        pcmTimeFloat = recordingTimeStamps.get(i).pcmTime;
                        pcmTimeAdjustment = 0;
                        previousSourcePresentationTimeUs = (long)(pcmTimeFloat * originalDuration);
                    } else {
                        pcmSpeedFloat = recordingTimeStamps.get(i).pcmTime;
                        if (pcmSpeedFloat > 0) presetGoingForward = true;
                    }
                    recordIndex++;
                }
            }

            // Calculate adjustment for sample time
            long frameDurationUs = currentTimeInUs - previousTargetPresentationTimeUs;
            // currentTimeInUs holds seconds * 1 000 000, so this difference is in microseconds,
            // like originalDuration. The fraction advances by speed * interval / duration. For
            // example, speed 1 over 33 333 µs of a 10 000 000 µs source adds about 0.0033.
            if (frameDurationUs > 0) {
                pcmTimeFloat += pcmSpeedFloat/((float)originalDuration/(float)frameDurationUs);
            }
            // Keep pointer between 0 and 1
            pcmTimeAdjustment = 0f;
            // Past the end the position either sticks just below 1 or wraps to the start, with
            // pcmTimeAdjustment keeping the unwrapped value for the audio; for example 1.02
            // becomes 0.02 with adjustment +1.
            if (pcmTimeFloat >= 1.0f) {
                if ((presetEffect != null) && (presetEffect.allowWrapping() == false)){
                    pcmTimeFloat = 0.999990f;
                } else {
                    pcmTimeFloat -= 1.0f;
                    pcmTimeAdjustment = +1f;
                }
                wrappedEnd = true;
                wrappedBegin = false;
            } else if (pcmTimeFloat < 0f) {
                if ((presetEffect != null) && (presetEffect.allowWrapping() == false)){
                    pcmTimeFloat = 0f;
                } else {
                    pcmTimeFloat += 1.0f;
                    pcmTimeAdjustment = -1f;
                }
                wrappedBegin = true;
                wrappedEnd  = false;
            }

            // nonWrapped may lie outside the source, e.g. 1.02 × 10,000,000 = 10,200,000 µs, so
            // the audio step can run across the loop point.
            nonWrappedSourcePresentationTimeUs = (long)((pcmTimeFloat + pcmTimeAdjustment) * (originalDuration));
            sourcePresentationTimeNsec = (long)(pcmTimeFloat * (originalDuration * 1000)); // convert microseconds to nanoseconds
        }

        return sourcePresentationTimeNsec;
    }

    public void saveFrame(String filename) throws IOException {
        // glReadPixels fills in a "direct" ByteBuffer with what is essentially big-endian RGBA
        // data (i.e. a byte of red, followed by a byte of green...).  While the Bitmap
        // constructor that takes an int[] wants little-endian ARGB (blue/red swapped), the
        // Bitmap "copy pixels" method wants the same format GL provides.
        //
        // Making this even more interesting is the upside-down nature of GL, which means
        // our output will look upside-down relative to what appears on screen if the
        // typical GL conventions are used.
        ByteBuffer buf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            buf.rewind();
            bmp.copyPixelsFromBuffer(buf);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bmp.recycle();
        } finally {
            if (bos != null) bos.close();
        }
    }

    /**
     * Writes the same kind of PNG from pixels the caller already read; buf must hold at least
     * mWidth × mHeight × 4 bytes of RGBA.
     */
    public void saveFrameFromBytes(String filename, ByteBuffer buf) throws IOException {
        buf.rewind();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            buf.rewind();
            bmp.copyPixelsFromBuffer(buf);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bmp.recycle();
        } finally {
            if (bos != null) bos.close();
        }
    }

    float colordebug;
    /**
     * Reads the framebuffer into a libgdx Pixmap, then logs timing and memory. It paints a circle
     * whose red channel steps by 0.033 per call, back to 0 after passing 1, and draws it with a
     * SpriteBatch through a y-down camera. It needs a current GL context on the calling thread.
     */
    public void dontUseSaveFrameToMemory() throws IOException {
        long starttime = System.nanoTime();
        Pixmap pixmap = new Pixmap(mWidth, mHeight, Pixmap.Format.RGBA8888);
        ByteBuffer pixels = pixmap.getPixels();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Log.d(TAG, "Pixmap creation + glReadPixels time: " + ((System.nanoTime() - starttime) / 1000000000.0));
        ActivityManager actManager = (ActivityManager) act.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        Log.d(TAG, "Memory class: " + actManager.getMemoryClass());
        Log.d(TAG, "availMem: " + memInfo.availMem + ", lowMemory: " + memInfo.lowMemory + ", threshold" + memInfo.threshold + ",  totalMem:" + memInfo.totalMem);

        pixmap.setColor(new Color(colordebug, 0f, 0f, 1f));
        colordebug += 0.033;
        if (colordebug > 1.0) colordebug = 0f;
        pixmap.fillCircle(0, 0, 500);

        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        SpriteBatch batch = new SpriteBatch();

        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(true, mWidth, mHeight);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        batch.draw(texture, 0, 0);
        batch.end();

        pixmap.dispose();
    }

    /**
     * Returns a closed ByteArrayOutputStream that holds the PNG; closing that stream type has no
     * effect, so its bytes stay readable.
     */
    public OutputStream dontUseSaveFrameToMemoryCIM() throws IOException {
        ByteBuffer buf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        OutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            buf.rewind();
            bmp.copyPixelsFromBuffer(buf);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bmp.recycle();
        } finally {
            if (bos != null) bos.close();
        }
        return bos;
    }

    /**
     * Returns the current framebuffer as RGBA rows, bottom row first, in an array-backed buffer;
     * 1280 × 720 takes 3,686,400 bytes per call. doMorph uses it to fill the frame cache.
     */
    public ByteBuffer readPixels() {
        ByteBuffer buf = ByteBuffer.allocate(mWidth * mHeight * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        return buf;
    }

    long subBufferPresentationTimeUs;
    int previousBufferSizeInSamples = 0;
    /**
     * Builds the PCM for the interval from previousTargetPresentationTimeUs to
     * currentTargetPresentationTimeUs, resampled from the matching source interval. Returns 0 when
     * bufferInfo describes data in PCMaudioSourceOutputBuffers[0], and -1 when the current frame's
     * audio has been fully handed out. maxBytes is a byte count (the encoder input capacity). A
     * chunk larger than that is handed out in slices over several calls by moving frameChunk's
     * limit.
     */
    int PCMdequeueOutputBuffer(long currentTargetPresentationTimeUs, long currentSourcePresentationTimeUs,
                               MediaCodec.BufferInfo bufferInfo, int maxBytes){

        // A chunk from an earlier call is still being handed out: the next slice is sent, or once
        // the limit has reached capacity the chunk is dropped and -1 tells doMorph that this
        // frame's audio is complete.
        if (frameChunk != null) {
            if (frameChunk.limit() != frameChunk.capacity()) {
                // Send as much as AudioCodec can handle from the frame chunk buffer
                int previousPosition = frameChunk.limit();
                 // The next slice starts at the old limit and is at most maxBytes bytes. For
                 // example, with capacity 6400 and maxBytes 4096, the slices are bytes 0..4096
                 // and then 4096..6400.
                 if ((frameChunk.limit() + maxBytes) > frameChunk.capacity()) {
                    frameChunk.limit(frameChunk.capacity());
                } else {
                    frameChunk.limit(frameChunk.limit() + maxBytes);
                }
                frameChunk.position(previousPosition);

                bufferInfo.offset = frameChunk.position();
                bufferInfo.size = frameChunk.limit() - frameChunk.position();
                bufferInfo.presentationTimeUs = subBufferPresentationTimeUs;
                previousBufferSizeInSamples = bufferInfo.size / 2 / 2; // 2 bytes/short, 2 channels
                // Each slice's timestamp follows from the samples sent before it: 1,024 bytes =
                // 256 frames = 5,333 µs.
                subBufferPresentationTimeUs += (previousBufferSizeInSamples * 1000000L / 48000L); // 48000 Hz sample rate
                return 0;
            } else {
                frameChunk = null;
                bufferInfo.size = 0;
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = subBufferPresentationTimeUs;
                return -1;
            }
        }

        // PTS for target stream. Indicates how much time we should advance until next PCM extraction step.
        long deltaTargetUs = currentTargetPresentationTimeUs - previousTargetPresentationTimeUs;

        // Two calls for the same output time produce no audio.
        if (deltaTargetUs == 0) {
            return -1;
        }

        // Samples for the output interval: 33,333 µs × 48,000 / 1,000,000 = 1,599.98, rounded to
        // 1,600 frames or 6,400 bytes.
        int currentBufferSizeInSamples = (int) Math.round((double) deltaTargetUs * 48000.0 / 1000000.0);
        frameChunk = ByteBuffer.allocate(currentBufferSizeInSamples * 2 * 2); // sample = short = 2 bytes/sample/channel, 2 channels in a frame
        frameChunk.order(FullPCMAudioSourceBuffer.order());

        // Calculate PCM position step for source audio stream based on current and previous presentation times
        long deltaSourceUs = nonWrappedSourcePresentationTimeUs - this.previousSourcePresentationTimeUs;

        // Source time per output sample. deltaSource is negative when playing backwards and 0 for
        // a freeze, so the same loop plays audio reversed or held. At speed 2, 66,666 µs of source
        // over 1,600 samples steps 41.7 µs, taking every second source frame.
        double seekStepUs = (double) deltaSourceUs / (double) currentBufferSizeInSamples;
        targetSampleSteppingUs = ((double) deltaTargetUs / (double) currentBufferSizeInSamples);

        int convertSamples = frameChunk.capacity() / 4;

        // For looping purpose
        int sourceNumberOfFrames = FullPCMAudioSourceBuffer.capacity() / 4;
        int seekVal;

        for (int i = 0; i < convertSamples; i++) {
            // Takes the lower source frame for sample i and wraps it once into the buffer, so a
            // position 100 frames before the start reads 100 frames before the end.
            seekVal = (int) ((this.previousSourcePresentationTimeUs + i * seekStepUs) * 48000.0 / 1000000.0);
            // wrap around the source buffer
            if (seekVal < 0) {
                seekVal += sourceNumberOfFrames;
            } else if (seekVal >= sourceNumberOfFrames) {
                seekVal -= sourceNumberOfFrames;
            }
            // One 4-byte stereo frame is copied by absolute index from the backing array, ignoring
            // the source buffer's position.
            frameChunk.put(FullPCMAudioSourceBuffer.array(), seekVal * 4, 4);
        }

        this.frameChunk.position(0);                    // go to beginning of buffer
        // The first slice is capped at maxBytes bytes; the branch at the top sends the rest.
        this.frameChunk.limit(Math.min(this.frameChunk.capacity(), maxBytes));

        // Mark as the offset as beginning of buffer
        bufferInfo.offset = 0;
        bufferInfo.size = frameChunk.limit();

        // The chunk is stamped with the start of its target interval, and the next slice with
        // the end of this one.
        bufferInfo.presentationTimeUs = this.previousTargetPresentationTimeUs;                              // set Presentation timestamps
        // With a first slice of 1,024 bytes from output time 0, the next slice is stamped 5,333
        // µs.
        subBufferPresentationTimeUs = this.previousTargetPresentationTimeUs + (frameChunk.limit() / 2 / 2 * 1000000L / 48000L);

        PCMaudioSourceOutputBuffers[0] = frameChunk;                    // send pending PCM frame into encoder

        // Both ends move to this frame so the next call covers the next interval; the stored
        // source value is the wrapped one, so after a loop the next step starts from the wrapped
        // position.
        this.previousSourcePresentationTimeUs = currentSourcePresentationTimeUs;    // remember these source and target values to be used for next PCM frame
        this.previousTargetPresentationTimeUs = currentTargetPresentationTimeUs;    // remember these source and target values to be used for next PCM frame

        return 0;
    }

    int calcSamplePos(double samplePosition) {
        // Converts a position in microseconds to a byte position in the source buffer.
        // Stereo 16-bit samples are interleaved as LRLR, so a frame is 2 bytes/sample * 2 channels = 4 bytes.
        returnPos = (int)(samplePosition * 48000d / 1000000d) * 2 * 2;    // microseconds to byte position

        // Example: 1,000,000 µs → 48,000 frames → 192,000 bytes; negatives clamp to 0 and
        // positions above the capacity to the start of the last frame.
        if (returnPos < 0) {
            returnPos = 0;
        } else if (returnPos > FullPCMAudioSourceBuffer.capacity()) {
            returnPos = FullPCMAudioSourceBuffer.capacity() - 4;
        }
        return returnPos;
    }

    private void addCurrentFrameToCacheForReuse() {
    }

    long lerpLong(long t0, long t1, double t)
    {
        // t = 0 gives t0 and t = 1 gives t1; t0 0, t1 100, t 0.25 gives 25, truncated toward zero.
        return (long)((1.0 - t) * t0 + t * t1);
    }

    /**
     * Wraps morphVideo(), running it in a new thread.
     */
    private static class TestWrapper implements Runnable {
        /**
         * The encoder to run and whatever its run threw; runTest reads the Throwable after join.
         */
        private AIGSMorphEncoder mTest;
        private Throwable mThrowable;

        private TestWrapper(AIGSMorphEncoder test) {
            mTest = test;
        }

        @Override
        public void run() {
            try {
                // morphVideo rethrows its processing exceptions after releasing its resources;
                // what lands here also comes from releasing them or from the reporting itself.
                mTest.morphVideo();
            } catch (Throwable th) {
                mThrowable = th;
            }
        }

        /**
         * Entry point.
         */
        public static void runTest(AIGSMorphEncoder encoder) throws Throwable {
            Log.d(TAG, "MORPHENCODER STARTED");
            TestWrapper wrapper = new TestWrapper(encoder);
            // join blocks the caller until morphVideo returns and makes the worker's write to
            // mThrowable visible to this thread.
            Thread th = new Thread(wrapper, "codec test");
            th.start();
            th.join();
            if (wrapper.mThrowable != null) {
                throw wrapper.mThrowable;
            }
            Log.d(TAG, "MORPHENCODER DONE");
        }
    }
}
