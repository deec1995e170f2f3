/*
 * Renders a still image through a shader texture renderer once per output frame, optionally over
 * frames decoded from a background video, and encodes the frames to H.264. When a PCM buffer is
 * given, it also encodes AAC audio resampled from that buffer, and muxes both streams into an MP4
 * file. createMorphedVideo sizes the output, stores its inputs in fields and blocks while
 * morphVideo runs on a separate thread. morphVideo builds the encoders and muxer, runs doMorph and
 * releases everything. doMorph interleaves rendering on the libGDX thread, audio slicing, encoder
 * draining and muxer start-up, timed by computeSourcePresentationTimeWithEffectNsec.
 */
package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-run state lives in fields because the encode loop, the render runnable and the timing code
 * share it across the calling thread, the encoder thread and the libGDX thread.
 */
@TargetApi(18)
public class AIGSImageToVideoMorphEncoder {
	private static final String TAG = AIGSImageToVideoMorphEncoder.class.getSimpleName();
	private static final boolean VERBOSE = false;           // lots of logging
	private static final boolean MUXED_VERBOSE = false;           // lots of logging
	private static final boolean VIDEO_VERBOSE = false;           // lots of logging
	private static final boolean AUDIO_VERBOSE = false;           // lots of logging
	/**
	 * Set from the activity's external files directory on each createMorphedVideo call; being
	 * static, it is shared by all instances.
	 */
	private static volatile File OUTPUT_DIR;
	private static final String OUTPUT_VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
	private static final int OUTPUT_VIDEO_COLOR_FORMAT =
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
	private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 1;        // 1 seconds between I-frames
	/**
	 * Bits per second for the H.264 encoder; createMorphedVideo substitutes 10,000,000 when -1 is
	 * passed.
	 */
	volatile int outputVideoBitRate;
	static volatile int OUTPUT_VIDEO_FRAME_RATE = 2997;                   // 29.97 fps, in hundredths of a frame per second

	/**
	 * Whole-number rate written into the encoder format; frame timestamps come from
	 * OUTPUT_VIDEO_FRAME_RATE instead, so frames are spaced 1/29.97 s apart rather than 1/30 s.
	 */
	static volatile int MEDIA_FORMAT_FRAME_RATE = 30;
	/**
	 * Scales the first valid source time recorded in doMorph; at 1 the value is only converted
	 * from nanoseconds to microseconds.
	 */
	final long SOURCE_VIDEO_TIME_MULTIPLIER = 1;
	private static final int OUTPUT_AUDIO_BIT_RATE = 128 * 1000;
	private static final int OUTPUT_AUDIO_AAC_PROFILE =
			MediaCodecInfo.CodecProfileLevel.AACObjectLC;
	private static final int OUTPUT_AUDIO_SAMPLE_RATE_HZ = 48000; // Must match the input stream.
	private static final int OUTPUT_AUDIO_CHANNEL_COUNT = 2; // Must match the input stream.

	/**
	 * Wait of 10,000 microseconds (10 ms) for each dequeueInputBuffer and dequeueOutputBuffer call
	 * in doMorph.
	 */
	private static final int TIMEOUT_USEC = 10000;

	private static final String OUTPUT_AUDIO_MIME_TYPE = "audio/mp4a-latm";
	/**
	 * morphVideo sets this to -1, which gives the renderer rotation 0 and leaves the muxer without
	 * an orientation hint.
	 */
	volatile int rotation;
	private volatile String mOutputFile;
	/**
	 * -1 marks a size not yet set; setSize stores the first size unchanged and rounds later widths
	 * down to a multiple of 16.
	 */
	private volatile int mWidth = -1;
	private volatile int mHeight = -1;
	private volatile boolean mCopyVideo;
	private volatile boolean mCopyAudio;
	private volatile boolean mVerifyAudioFormat;
	private volatile Texture sourceImage;
	/**
	 * Created on the libGDX thread at the original size of trimmer stream 1 when the first frame
	 * needs a background; videoBgrTime records the shader time last decoded into it, so the same
	 * time is not decoded twice.
	 */
	Texture videoBgrTexture;
	volatile int videoBgrId;
	volatile Rectangle videoBgrCropRect;
	float videoBgrTime = -1;
	/**
	 * Resampled PCM for the span between two video frames, handed to the audio encoder in slices;
	 * its limit marks the end of the slices already handed out, and it is null when no span is
	 * pending.
	 */
	ByteBuffer frameChunk;
	/**
	 * Whole source audio as interleaved 16-bit stereo at 48 kHz, 4 bytes per sample frame; its
	 * capacity sets the source duration and its backing array is read directly when resampling.
	 */
	volatile ByteBuffer FullPCMAudioSourceBuffer;
	volatile Activity act;
	volatile Array<RecordingTimeStamp> recordingTimeStamps;
	/**
	 * Expected output duration and the time of the latest rendered frame, both in nanoseconds;
	 * getProgress divides the second by the first.
	 */
	volatile long lastSourcePresentationTime = -1;
	volatile long lastTargetPresentationTime = -1;
	volatile long presentationTimeProgress = 0;
	/**
	 * Carries a failure from the render runnable on the libGDX thread back to the encoder thread,
	 * which rethrows it after the draw handshake.
	 */
	volatile Exception renderException;
	volatile Texture kernelFxTexture;
	volatile Texture noiseTexture;
	volatile PresetEffects presetEffect;
	volatile Array<String> shaderSymbolArray;
	volatile ConcurrentHashMap<String, Float> shaderControls;
	volatile EGLContext sharedContext;
	/**
	 * Their difference is used as the source duration in microseconds when no PCM buffer is given.
	 */
	volatile long trimBegin;
	volatile long trimEnd;
	volatile boolean fluidEffect;
	volatile Texture stickerOverlayTexture;

	volatile long lastSyncTimeUs = -1;

	public static short[] indices;

	private final float[] mtrxProjection = new float[16];
	private final float[] mtrxView = new float[16];
	private final float[] mtrxProjectionAndView = new float[16];

	int apiResult;

	private final float[] stMatrix = new float[16];

	// Buffers for the audio codec
	volatile ByteBuffer[] PCMaudioSourceOutputBuffers = new ByteBuffer[1];

	int effect = 2;
	/**
	 * Set when a preset event requests a reset, which ends the video input at the next frame;
	 * nothing in this class sets it back to false.
	 */
	volatile boolean presetExhaustedGlobal = false;
	/**
	 * True after a frame whose applied speed was positive; cleared at the start of each new frame
	 * index.
	 */
	volatile boolean presetGoingForward = false;

	/**
	 * Written by stop() from any thread and consumed by the encode loop, which clears it after
	 * ending the video input.
	 */
	volatile boolean forcedStop = false;

	float colordebug;

	/**
	 * Counts non-empty encoded video samples written to the muxer, which can trail the number of
	 * frames rendered.
	 */
	volatile int numMuxedVideoFrames=0;

	public ShortBuffer drawListBuffer;
	public FloatBuffer vertexBuffer;
	public static float vertices[];
	int mProgram;
	public FloatBuffer uvBuffer;
	public static float uvs[];
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
					"precision mediump float;\n" +
					"varying vec2 vTextureCoord;\n" +
					"uniform samplerExternalOES sTexture;\n" +
					"void main() {\n" +
					"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
					"}\n";


	/**
	 * Index whose source time is cached in sourcePresentationTimeNsec; the timing function is
	 * called up to three times per frame and advances its state only when the index changes.
	 */
	int lastFrameIndex=-1;

	/**
	 * Next entry of recordingTimeStamps still to be applied when no preset is used.
	 */
	int recordIndex=-1;

	/**
	 * Source position as a fraction of the source duration, wrapped back by one when it passes 1
	 * or drops below 0; pcmSpeedFloat is how many source seconds pass per output second.
	 */
	float pcmTimeFloat;
	float pcmSpeedFloat;
	/**
	 * +1 or -1 on the frame where the position wrapped past the end or start, so the unwrapped
	 * span end keeps moving past the boundary; 0 otherwise.
	 */
	float pcmTimeAdjustment=0f;

	/**
	 * Asks the trimmer to seek only for the first background frame, when the texture is first
	 * created.
	 */
	boolean seekFirstFrame;
	/**
	 * Tell the preset, on the next frame, that the position wrapped at the start or end; both are
	 * cleared after each report.
	 */
	boolean wrappedBegin=false;
	boolean wrappedEnd=false;
	/**
	 * End of the current frame's source span in microseconds, unwrapped, so it may lie below 0 or
	 * beyond the source duration; the resampler wraps each sample index instead.
	 */
	long nonWrappedSourcePresentationTimeUs=0;
	/**
	 * Cached result of the timing function; -1 means the source has been used up.
	 */
	long sourcePresentationTimeNsec;
	/**
	 * Timestamp for the next audio slice of frameChunk, advanced by each slice's duration.
	 */
	long subBufferPresentationTimeUs;
	/**
	 * Start of the next audio span in source and output time, in microseconds; moved to the
	 * current frame's values after each span is generated, or in doMorph when there is no audio.
	 */
	long previousSourcePresentationTimeUs=0;
	long previousTargetPresentationTimeUs=0;
	double targetSampleSteppingUs=0;
	/**
	 * Half a frame at 29.97 fps in microseconds: 100,000,000 / 5994 = 16,683.
	 */
	final long halfFrameTimeUs=100000000/(OUTPUT_VIDEO_FRAME_RATE *2);

	long tempPCMpresentationTimeNsec;
	long tempTimestampPresentationTimeNsec;
	/**
	 * Sample frames in the last slice, 4 bytes each.
	 */
	int previousBufferSizeInSamples=0;

	volatile String debugFramesDir;


	/**
	 * Copies the arguments into fields, sets the expected duration and empties the debug folder,
	 * then runs the encode on another thread, returning only when it finishes and rethrowing any
	 * failure. act must be a MainActivity that implements PlatformAPI, and recordingTimeStamps
	 * must be non-empty when presetEffect is null.
	 */
	public void createMorphedVideo(Activity act, Texture sourceImage, int videoBgrId,
	                               Rectangle videoBgrCropRect, String videoOutputFilePath, int sourceWidth,
	                               int sourceHeight, int outputVideoBitRate, int sourceOrientation, ByteBuffer p_FullPCMAudioSourceBuffer,
	                               Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffect, Array<String> shaderSymbolArray,
	                               ConcurrentHashMap<String, Float> p_shaderControls, EGLContext sharedContext, Texture kernelFxTexture,
	                               Texture noiseTexture, long trimBegin, long trimEnd, boolean fluidEffect, Texture stickerOverlayTexture) throws Throwable {

		this.act = act;
		this.sourceImage = sourceImage;

		this.videoBgrId = videoBgrId;
		this.videoBgrCropRect = videoBgrCropRect;

		float photoViewMaxScaler = 1920f;
		float photoViewMinScaler = 1080;


		float sourceImageSmallest = Math.min(sourceImage.getWidth(), sourceImage.getHeight());
		float sourceImageLargest = Math.max(sourceImage.getWidth(), sourceImage.getHeight());
		float minScaler = sourceImageLargest / photoViewMaxScaler;
		float maxScaler = sourceImageSmallest / photoViewMinScaler;
		// Dividing by the larger ratio keeps the longer side within 1920 and the shorter within
		// 1080: 3840x2160 gives 3840/1920 = 2.0 and 2160/1080 = 2.0, so 1920x1080. A smaller image
		// gives ratios below 1 and is scaled up.
		float bestScaler = Math.max(minScaler, maxScaler);

		int outputVideoWidth = (int) ((sourceImage.getWidth() / bestScaler));
		// Rounds down to an even value, e.g. 1081 becomes 1080.
		outputVideoWidth = ((outputVideoWidth / 2) * 2);
		int outputVideoHeight = (int) ((sourceImage.getHeight() / bestScaler));
		outputVideoHeight = ((outputVideoHeight / 2) * 2);

		// A fresh instance has mWidth -1, so this size is stored unchanged.
		setSize(outputVideoWidth, outputVideoHeight);

		if (outputVideoBitRate != -1) {
			this.outputVideoBitRate = outputVideoBitRate;
		} else {
			this.outputVideoBitRate = 10000000;
		}


		mOutputFile = videoOutputFilePath;
		OUTPUT_DIR = act.getExternalFilesDir(null);

		FullPCMAudioSourceBuffer = p_FullPCMAudioSourceBuffer;

		// Audio is encoded only when a PCM buffer is given; clear() resets its position and limit,
		// called through Buffer so the call binds to Buffer's own method signature.
		if (p_FullPCMAudioSourceBuffer != null) {
			((Buffer) FullPCMAudioSourceBuffer).clear();
			setCopyAudio();
		}
		setCopyVideo();

		this.recordingTimeStamps = recordingTimeStamps;
		this.presetEffect = presetEffect;
		this.shaderSymbolArray = shaderSymbolArray;
		this.shaderControls = p_shaderControls;
		this.sharedContext = sharedContext;
		this.kernelFxTexture = kernelFxTexture;
		this.noiseTexture = noiseTexture;
		this.trimBegin = trimBegin;
		this.trimEnd = trimEnd;
		this.fluidEffect = fluidEffect;
		this.stickerOverlayTexture = stickerOverlayTexture;

		// The expected duration in nanoseconds comes from the last timestamp's time in seconds or
		// from the preset's estimate; e.g. 12.5 s becomes 12,500,000,000.
		if (presetEffect == null) {
			lastTargetPresentationTime = (long) (recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime * 1000000000f);
		} else {
			lastTargetPresentationTime = (long) (presetEffect.getEstimatedRunningTime() * 1000000000f);
		}

		debugFramesDir = act.getExternalFilesDir(null).getAbsolutePath()+"/debug";

		File fDebugFramesDir = new File(debugFramesDir);

		// Creates the debug folder, or deletes each file already in it and logs the deletion.
		if(!fDebugFramesDir.exists())
		{
			fDebugFramesDir.mkdir();
		}
		else
		{
			File[] files = fDebugFramesDir.listFiles();
			for(int i=0; i<files.length; i++)
			{
				files[i].delete();
				Log.d("TaskRunner","Deleting: "+files[i].getAbsolutePath());
			}
		}
		// run the morph in a new thread, so that the looper is not in the main thread.
		TestWrapper.runTest(this);


	}

	public AIGSImageToVideoMorphEncoder() {

	}

	public int getNumMuxedFrames()
	{
		return numMuxedVideoFrames;
	}

	/**
	 * Fraction of the expected duration already rendered, capped at 1, or -1 while no duration is
	 * set; e.g. 5,005,005,005 ns of 10,000,000,000 gives about 0.5.
	 */
	public float getProgress()
	{
		if (lastTargetPresentationTime != -1) {
			float progress = (float)presentationTimeProgress / (float)lastTargetPresentationTime;
			if (progress > 1) {
				return 1;
			} else {
				return progress;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Only requests the stop; doMorph ends the video input on its next pass and then finishes the
	 * audio and the file through the normal end-of-stream path.
	 */
	public void stop()
	{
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
	 * Example: once a size is set, a later width of 1000 becomes 992.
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
	 * Builds a name in OUTPUT_DIR from the class name, the size when video is on and an audio tag,
	 * e.g. morphed-AIGSImageToVideoMorphEncoder-video-1920x1080-audio.mp4.
	 */
	private void setOutputFile() {
		StringBuilder sb = new StringBuilder();
		sb.append(OUTPUT_DIR.getAbsolutePath());
		sb.append("/morphed-");
		sb.append(this.getClass().getSimpleName());
		if (mCopyVideo) {
			sb.append('-');
			sb.append("video");
			sb.append('-');
			sb.append(mWidth);
			sb.append('x');
			sb.append(mHeight);
		}
		if (mCopyAudio) {
			sb.append('-');
			sb.append("audio");
		}
		sb.append(".mp4");
		mOutputFile = sb.toString();
	}

	/**
	 * Runs morphVideo on its own thread and keeps whatever it throws, so that runTest can rethrow
	 * it on the calling thread.
	 */
	private static class TestWrapper implements Runnable {
		private AIGSImageToVideoMorphEncoder mTest;
		private Throwable mThrowable;

		private TestWrapper(AIGSImageToVideoMorphEncoder test) {
			mTest = test;
		}

		@Override
		public void run() {
			try {
				mTest.morphVideo();
			} catch (Throwable th) {
				mThrowable = th;
			}
		}

		/**
		 * Entry point.
		 */
		public static void runTest(AIGSImageToVideoMorphEncoder encoder) throws Throwable {

			Log.d(TAG, "MORPHENCODER STARTED");

			TestWrapper wrapper = new TestWrapper(encoder);
			// join() blocks the caller until the whole encode has finished.
			Thread th = new Thread(wrapper, "codec test");
			th.start();
			th.join();

			if (wrapper.mThrowable != null) {
				throw wrapper.mThrowable;
			}

			Log.d(TAG, "MORPHENCODER DONE");
		}
	}

	/**
	 * Creates the H.264 encoder with its input surface, an EGL surface on it that shares
	 * sharedContext, the frame renderer, the AAC encoder when audio is on and the MPEG-4 muxer,
	 * then runs doMorph; every resource that was created is released in the finally block.
	 */
	private void morphVideo() throws Exception {

		Log.d(TAG, "Output file: " + mOutputFile);

		rotation = -1;

		MediaFormat outputVideoFormat =
				MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, mWidth, mHeight);
		outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, OUTPUT_VIDEO_COLOR_FORMAT);
		outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputVideoBitRate);
		outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, MEDIA_FORMAT_FRAME_RATE);
		outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);

		// 48 kHz stereo AAC-LC at 128 kbps; the resampler in PCMdequeueOutputBuffer assumes this
		// rate and 4-byte stereo samples.
		MediaFormat outputAudioFormat =
				MediaFormat.createAudioFormat(OUTPUT_AUDIO_MIME_TYPE, OUTPUT_AUDIO_SAMPLE_RATE_HZ,
						AIGSImageToVideoMorphEncoder.OUTPUT_AUDIO_CHANNEL_COUNT);
		outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE);
		outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, OUTPUT_AUDIO_AAC_PROFILE);

		InputSurface inputSurface = null; // The encoder input surface created from createVideoEncoder().
		MediaCodec videoEncoder = null; // Encoder for the video bytes.
		AIGSImageToVideoFBOTextureRender textureRenderer = null;
		MediaCodec audioEncoder = null; // Encoder for the audio bytes.
		MediaMuxer mediaMuxer = null;

		Exception exceptionCleanup = null;

		try {
			if (mCopyVideo) {
				AtomicReference<Surface> surfaceAtomicReference = new AtomicReference<Surface>();
				videoEncoder = createVideoEncoder(OUTPUT_VIDEO_MIME_TYPE, outputVideoFormat, surfaceAtomicReference);
				Surface surface = surfaceAtomicReference.get();
				// The EGL surface wraps the encoder's input surface and shares sharedContext; the
				// field is cleared once handed over.
				inputSurface = new InputSurface(surface, sharedContext);
				sharedContext = null;
				// The renderer is created and its surfaceCreated run on this thread while the
				// encoder surface is current.
				inputSurface.makeCurrent();

				int fboRotation;

				if (rotation == -1) {
					fboRotation = 0;
				} else {
					fboRotation = rotation;
				}

				textureRenderer = new AIGSImageToVideoFBOTextureRender(act, mWidth, mHeight, fboRotation, shaderSymbolArray, shaderControls, kernelFxTexture, noiseTexture,
						fluidEffect, stickerOverlayTexture);
				textureRenderer.surfaceCreated();
				Log.d(TAG, "AIGSImageToVideoFBOTextureRender called mWidth:" + mWidth + ", mHeight:" + mHeight + ", fboRotation:"+ fboRotation);

			}

			if (mCopyAudio) {
				audioEncoder = createAudioEncoder(outputAudioFormat);
			}

			mediaMuxer = createMuxer();
			// Only a rotation other than -1 and 0 becomes a muxer orientation hint.
			if (rotation != -1 && rotation != 0) {
				mediaMuxer.setOrientationHint(rotation);
			}

			doMorph(videoEncoder, audioEncoder, mediaMuxer, inputSurface, textureRenderer);
		} catch (Exception exception) {
			// The failure is reported, and thrown after the cleanup below unless an error from
			// releasing resources is thrown instead
			Log.d(TAG, "Exception message: " + exception.getMessage());
			// act must be a MainActivity for the failure report that follows.
			exception.printStackTrace();
			((MainActivity) act).sendExceptionLog(exception);
			exceptionCleanup = exception;
		} finally {
			Exception exceptionFinally = null;

			// The encoders are stopped and released before the muxer is stopped, then the EGL
			// surface and renderer are freed; each step has its own try so that one failure does
			// not skip the rest, and only the first release error is kept.
			if (videoEncoder != null) {
				try {
					videoEncoder.stop();
					videoEncoder.release();
				} catch (Exception exception) {
					exceptionFinally = exception;
					Log.e(TAG, "error while releasing videoEncoder", exception);
				}
			}
			if (audioEncoder != null) {
				try {
					audioEncoder.stop();
					audioEncoder.release();
				} catch (Exception exception) {
					Log.e(TAG, "error while releasing audioEncoder", exception);
					if (exceptionFinally == null) {
						exceptionFinally = exception;
					}
				}
			}
			if (mediaMuxer != null) {
				try {

					mediaMuxer.stop();
					mediaMuxer.release();
				} catch (Exception exception) {
					Log.e(TAG, "error while releasing muxer", exception);
					if (exceptionFinally == null) {
						exceptionFinally = exception;
					}
				}
			}
			if (inputSurface != null) {
				try {
					inputSurface.release();
				} catch (Exception exception) {
					Log.e(TAG, "error while releasing inputSurface", exception);
					if (exceptionFinally == null) {
						exceptionFinally = exception;
					}
				}
			}
			if (textureRenderer != null) {
				try {
					textureRenderer.dispose();
				} catch (Exception exception) {
					Log.e(TAG, "error while disposing textureRenderer", exception);
					if (exceptionFinally == null) {
						exceptionFinally = exception;
					}
				}
			}

			if (exceptionFinally != null) {
				exceptionCleanup = exceptionFinally;
			}
		}
		if (exceptionCleanup != null) {
			throw exceptionCleanup;
		}
	}

	/**
	 * MediaCodec requires the input surface to be created between configure() and start(); it is
	 * passed out through the AtomicReference because the method returns the codec.
	 */
	private MediaCodec createVideoEncoder(
			String outVideoMimeType, MediaFormat outputVideoFormat, AtomicReference<Surface> surfaceReference)
			throws IOException {
		MediaCodec result = MediaCodec.createEncoderByType(outVideoMimeType);
		result.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		surfaceReference.set(result.createInputSurface());
		result.start();
		return result;
	}

	private MediaCodec createAudioEncoder(MediaFormat audioFormat) throws IOException {
		String audioMimeType = audioFormat.getString(MediaFormat.KEY_MIME);
		MediaCodec mediaCodec = MediaCodec.createEncoderByType(audioMimeType);
		mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
		return mediaCodec;
	}

	/**
	 * Lists encoders whose names start with OMX. and that support the given type, compared
	 * case-insensitively; each match goes to the front, so the list comes out in reverse of
	 * MediaCodecList order, and codecs with other names are logged and skipped.
	 */
	private List<String> getEncoderNamesForType(String mime_type) {
		List<String> encoderNames = new LinkedList<String>();
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; ++i) {
			MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!mediaCodecInfo.isEncoder()) {
				continue;
			}
			if (mediaCodecInfo.getName().startsWith("OMX.")) {
				// Do not attempt to preserve the order of previously-discovered encoders.
				String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
				for (int j = 0; j < supportedTypes.length; ++j) {
					if (supportedTypes[j].equalsIgnoreCase(mime_type)) {
						encoderNames.add(0, mediaCodecInfo.getName());
						break;
					}
				}
			} else {
				Log.d(TAG, "skipping '" + mediaCodecInfo.getName() + "'.");
			}
		}
		return encoderNames;
	}

	/**
	 * Opens the MPEG-4 muxer on mOutputFile; tracks are added later in doMorph, once the encoders
	 * report their formats.
	 */
	private MediaMuxer createMuxer() throws IOException {
		return new MediaMuxer(this.mOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Each pass may end the video input, render and submit one frame, feed one slice of audio,
	 * drain one video and one audio output buffer into the muxer, and start the muxer once all
	 * formats are known. Rendering and draining pause while a format is known but its track is not
	 * yet added, so no sample is written before start().
	 */
	private void doMorph(MediaCodec videoEncoder, MediaCodec audioEncoder, MediaMuxer mediaMuxer,
	                     InputSurface inputSurface, AIGSImageToVideoFBOTextureRender textureRenderer) throws Exception {
		final MediaCodec.BufferInfo outputVideoBufferInfo = new MediaCodec.BufferInfo();
		final MediaCodec.BufferInfo outputAudioBufferInfo = new MediaCodec.BufferInfo();
		ByteBuffer[] encoderOutputVideoBuffers = null;
		if (mCopyVideo) {
			encoderOutputVideoBuffers = videoEncoder.getOutputBuffers();
		}
		ByteBuffer[] encoderInputAudioBuffers = null;
		ByteBuffer[] encoderOutputAudioBuffers = null;
		MediaCodec.BufferInfo pcmBufferInfo = null;
		if (mCopyAudio) {
			encoderInputAudioBuffers = audioEncoder.getInputBuffers();
			encoderOutputAudioBuffers = audioEncoder.getOutputBuffers();
			pcmBufferInfo = new MediaCodec.BufferInfo();
		}

		MediaFormat newAudioFormat = null;
		MediaFormat newVideoFormat = null;
		// Slice size in bytes used before the first audio input buffer is seen; replaced by the
		// real buffer capacity afterwards.
		int audioInputBufferCapacity = 1024;

		long presentationTimeNsec;

		// set after a video frame is rendered until its audio has been queued
		boolean muxing = false;
		int encoderVideoOutputBufferIndex;

		boolean sawVideoEndOfStream = false;
		boolean sawVideoEncoderEndOfStream = false;
		boolean sawAudioEncoderEndOfStream = false;
		boolean sawEndOfStreamAudio = false;

		int outputBufIndexAudio = -1;
		int audioTrackIndex = -1;
		int videoTrackIndex = -1;

		// The integer division first truncates to whole thousands: 5,000,500 becomes
		// 5,000,000,000.
		lastSourcePresentationTime = (trimEnd - trimBegin) / 1000 * 1000 * 1000;
		long lastMorphVideoInputFrame = -1;
		long morphVideoInputFrame;
		int framesMuxedCount = 0;

		// Ends only when each enabled encoder has returned a buffer flagged end of stream, not
		// when the input ends.
		while ((mCopyVideo && !sawVideoEncoderEndOfStream)
				|| (mCopyAudio && !sawAudioEncoderEndOfStream)) {

			// Ends the video input once, unless it has already ended. The encoder's end-of-stream
			// flag then ends the video side, and the audio side gets its own end-of-stream after
			// that.
			if (forcedStop && !sawVideoEndOfStream) {
				videoEncoder.signalEndOfInputStream();
				forcedStop = false;
				sawVideoEndOfStream = true;
			}

			// A frame starts only when the audio of the previous frame is fully queued (muxing
			// false) and the video track is not waiting for the muxer to start.
			if (mCopyVideo && !sawVideoEndOfStream && !muxing && (newVideoFormat == null || videoTrackIndex >= 0)) {
				// Called before rendering, so the timing state for this index is computed while
				// previousTargetPresentationTimeUs still holds the previous span's end.
				morphVideoInputFrame = computeSourcePresentationTimeWithEffectNsec(framesMuxedCount);
				// A negative time means the recording timestamps or the preset are used up; the
				// video input ends and progress is set to the full duration.
				if (morphVideoInputFrame < 0 || presetExhaustedGlobal) {
					videoEncoder.signalEndOfInputStream();
					presentationTimeProgress = lastTargetPresentationTime;
					sawVideoEndOfStream = true;
				} else if (lastMorphVideoInputFrame == -1) {
					lastMorphVideoInputFrame = morphVideoInputFrame * SOURCE_VIDEO_TIME_MULTIPLIER / 1000;
				}
			}

			if (mCopyVideo && !sawVideoEndOfStream && !muxing && (newVideoFormat == null || videoTrackIndex >= 0)) {

				if (presetExhaustedGlobal) {

					lastMorphVideoInputFrame = -1;

				} else {
					// Frame N is placed at N * 100 / 2997 seconds, e.g. frame 30 at 1,001,001,001
					// ns.
					final long framePresentationTimeNsec = computePresentationTimeNsec(framesMuxedCount);
					presentationTimeProgress = framePresentationTimeNsec;
					// Handshake with the libGDX thread: the done flag is cleared and the runnable
					// posted under the same lock, and the runnable sets the flag and notifies
					// under that lock after drawing, even when drawing threw an exception. The
					// encoder surface is released from this thread before posting and made current
					// again after the wait.
					synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
						((PlatformAPI) act).setOpenGLDrawDone(false);
						inputSurface.makeUnCurrent();
						// Nanoseconds to seconds for the shader, through whole microseconds:
						// 1,001,001,001 becomes 1.001001.
						float shaderTime = framePresentationTimeNsec / 1000 / 1000000f;
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								try {
									if (videoBgrId != -1) {
										// A background frame is decoded only when the time differs
										// from the one already in the texture.
										if (videoBgrTexture == null || shaderTime != videoBgrTime) {
											seekFirstFrame = false;
											if (videoBgrTexture == null) {
												Vector2 vector2 = ((PlatformAPI) act).trimmerGetOrigSize(1);
												videoBgrTexture = new Texture((int) vector2.x, (int) vector2.y, Pixmap.Format.RGBA8888);
												seekFirstFrame = true;
											}
											Gdx.app.debug(TAG, "****** Image to Video Background: before busy loop: " + shaderTime);

											// Polls the trimmer until it reports 1, yielding
											// between tries; this holds the libGDX thread until
											// the frame is in the texture.
											while (true) {
												apiResult = ((PlatformAPI) act).trimmerDecodeFrame(1, seekFirstFrame, shaderTime, videoBgrTexture.getTextureObjectHandle(), null);
												Gdx.app.debug(TAG, "****** Image to Video Background: API result: " + apiResult+ ", time: " + shaderTime + ", seek: " + seekFirstFrame);
												if (apiResult == 1) break;
												else {
													Thread.yield();

												}
											}
											Gdx.app.debug(TAG, "****** Image to Background: drawing new background: " + shaderTime);
											videoBgrTime = shaderTime;
										}

									}
									// Cleared first, so a failure from an earlier frame is not
									// rethrown for this one.
									renderException = null;
									textureRenderer.drawFrame(sourceImage, videoBgrTexture, videoBgrCropRect, shaderTime);
								} catch (Exception ex) {
									renderException = ex;
								}
								synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
									((PlatformAPI) act).setOpenGLDrawDone(true);
									((PlatformAPI) act).getOpenGLDrawSync().notifyAll();
								}
							}
						});
					}
					synchronized (((PlatformAPI) act).getOpenGLDrawSync()) {
						// Loops so that a wake-up before the flag is set waits again.
						while (!((PlatformAPI) act).getOpenGLDrawDone()) {
							((PlatformAPI) act).getOpenGLDrawSync().wait();
						}
						inputSurface.makeCurrent();
						if (renderException != null) {
							Log.d(TAG, "Render exception: " + renderException.getMessage() + ", instance: " + this);
							throw renderException;
						}
					}
					// Stamps the frame with its output time before swapBuffers submits it to the
					// encoder.
					inputSurface.setPresentationTime(framePresentationTimeNsec);
					inputSurface.swapBuffers();

					// With audio, rendering pauses until this span's slices are queued; without
					// it, the span start times advance here, because PCMdequeueOutputBuffer, which
					// normally moves them, is not called.
					if (mCopyAudio) {
						muxing = true;
					} else {
						previousTargetPresentationTimeUs = computePresentationTimeNsec(framesMuxedCount) / 1000;
						previousSourcePresentationTimeUs = computeSourcePresentationTimeWithEffectNsec(framesMuxedCount) / 1000;
					}

					// Incremented after the frame, so the audio step below asks for the span
					// ending at the next frame's time.
					framesMuxedCount++;

				}

			}

			if (mCopyAudio && !sawEndOfStreamAudio && outputBufIndexAudio == -1
					&& (newAudioFormat == null || audioTrackIndex >= 0)) {

				int pcmBufferIndex;

				// After video input ends, one empty buffer flagged end of stream is queued at the
				// end time of the last audio span.
				if (sawVideoEndOfStream) {

					pcmBufferInfo = new MediaCodec.BufferInfo();
					outputBufIndexAudio = 0;
					pcmBufferInfo.size = 0;
					pcmBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					pcmBufferInfo.presentationTimeUs = previousTargetPresentationTimeUs;
					sawEndOfStreamAudio = true;

				} else {
					pcmBufferInfo = new MediaCodec.BufferInfo();

					presentationTimeNsec = computePresentationTimeNsec(framesMuxedCount);
					// Covers the span from the previous frame's time to frame framesMuxedCount;
					// evaluating the source time here advances the timing state for that frame,
					// which the next render then reads from the cache.
					pcmBufferIndex = PCMdequeueOutputBuffer(presentationTimeNsec / 1000, computeSourcePresentationTimeWithEffectNsec(framesMuxedCount) / 1000, pcmBufferInfo, audioInputBufferCapacity);
					// -1 means the audio of the current frame has been fully queued, so the next frame can be rendered
					if (pcmBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						muxing = false;
					} else {
						outputBufIndexAudio = pcmBufferIndex;
					}

				}

			}

			if (mCopyAudio && outputBufIndexAudio != -1) {

				int inputBufIndexAudio;
				// On timeout (-1) the pending slice stays in outputBufIndexAudio and is retried on
				// the next pass.
				inputBufIndexAudio = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
				if (inputBufIndexAudio != MediaCodec.INFO_TRY_AGAIN_LATER) {
					ByteBuffer audioInputBuf = encoderInputAudioBuffers[inputBufIndexAudio];

					// Later slices are cut to this capacity.
					audioInputBufferCapacity = audioInputBuf.capacity();
					int contentSize = pcmBufferInfo.size;
					long presentationTimeUs = pcmBufferInfo.presentationTimeUs;

					if (contentSize >= 0) {
						((Buffer) audioInputBuf).clear();
						if (contentSize > 0) {
							// The duplicate shares the bytes but has its own position, so put()
							// copies exactly the slice between the chunk's position and limit
							// without moving the chunk itself.
							ByteBuffer beBuffer = PCMaudioSourceOutputBuffers[outputBufIndexAudio].duplicate();
							beBuffer.order(PCMaudioSourceOutputBuffers[outputBufIndexAudio].order());
							audioInputBuf.put(beBuffer);
						}

						audioEncoder.queueInputBuffer(inputBufIndexAudio, 0, contentSize, presentationTimeUs,
								pcmBufferInfo.flags);

					}

					// Marks the slice as consumed, so the next one can be requested.
					outputBufIndexAudio = -1;

				}
			}

			//video
			if (mCopyVideo && !sawVideoEncoderEndOfStream && (newVideoFormat == null || videoTrackIndex >= 0)) {

				// Takes at most one encoded buffer per pass, waiting up to 10 ms.
				encoderVideoOutputBufferIndex = videoEncoder.dequeueOutputBuffer(outputVideoBufferInfo,
						TIMEOUT_USEC);
				if (encoderVideoOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet

				} else if (encoderVideoOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

					encoderOutputVideoBuffers = videoEncoder.getOutputBuffers();
				} else if (encoderVideoOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// should happen before receiving buffers, and should only happen once

					if (videoTrackIndex >= 0) {
						Log.e(TAG, "video encoder changed its output format again?");

					}
					// Kept until the muxer is started at the end of the loop; this drain is
					// skipped until then.
					newVideoFormat = videoEncoder.getOutputFormat();

				} else {

					final ByteBuffer encodedData = encoderOutputVideoBuffers[encoderVideoOutputBufferIndex];

					if ((outputVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

						// The codec config data was pulled out and fed to the muxer when we got
						// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
						videoEncoder.releaseOutputBuffer(encoderVideoOutputBufferIndex, false);
					} else {
						// Buffers of size 0, such as a bare end-of-stream marker, are not written.
						if (outputVideoBufferInfo.size != 0) {
							mediaMuxer.writeSampleData(videoTrackIndex, encodedData, outputVideoBufferInfo);
							numMuxedVideoFrames ++;

						}

						if ((outputVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							sawVideoEncoderEndOfStream = true;
						}
						videoEncoder.releaseOutputBuffer(encoderVideoOutputBufferIndex, false);
					}
				}
			}

			// Drains the AAC encoder the same way as the video encoder above.
			if (mCopyAudio && !sawAudioEncoderEndOfStream && (newAudioFormat == null || audioTrackIndex >= 0)) {

				int audioEncoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(
						outputAudioBufferInfo, TIMEOUT_USEC);

				if (audioEncoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet

				} else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					encoderOutputAudioBuffers = audioEncoder.getOutputBuffers();

				} else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					if (audioTrackIndex >= 0) {
						Log.d(TAG, "audio encoder changed its output format again?");

					}
					newAudioFormat = audioEncoder.getOutputFormat();

				} else {

					ByteBuffer outputAudioBuffer =
							encoderOutputAudioBuffers[audioEncoderOutputBufferIndex];

					if ((outputAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// The codec config data was pulled out and fed to the muxer when we got
						// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
						audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);
					} else {

						if (outputAudioBufferInfo.size != 0) {
							mediaMuxer.writeSampleData(audioTrackIndex, outputAudioBuffer, outputAudioBufferInfo);
						}

						if ((outputAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							sawAudioEncoderEndOfStream = true;
						}

						audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);

					}
				}
			}

			// Runs once: when every enabled encoder has a format, the tracks are added, audio
			// first, and the muxer is started; a disabled stream needs no format.
			if (audioTrackIndex < 0 && videoTrackIndex < 0
					&& (newAudioFormat != null || !mCopyAudio)
					&& (newVideoFormat != null || !mCopyVideo)) {

				if (mCopyAudio) {
					Log.d(TAG, "muxer: adding audio track.");
					audioTrackIndex = mediaMuxer.addTrack(newAudioFormat);
				}
				if (mCopyVideo) {
					Log.d(TAG, "muxer: adding video track.");
					videoTrackIndex = mediaMuxer.addTrack(newVideoFormat);
				}
				Log.d(TAG, "muxer: starting");
				mediaMuxer.start();

			}

		}

	}

	private static String getMimeTypeFor(MediaFormat format) {
		return format.getString(MediaFormat.KEY_MIME);
	}

	// Presentation time of frame N in nanoseconds; OUTPUT_VIDEO_FRAME_RATE is in hundredths of a frame per second
	private long computePresentationTimeNsec(int previousFrameIndex) {
		final long ONE_BILLION = 1000000000;
		// Multiplying before dividing keeps precision: frame 1 gives 100,000,000,000 / 2997 =
		// 33,366,700 ns.
		return previousFrameIndex * ONE_BILLION *100 / OUTPUT_VIDEO_FRAME_RATE;
	}


	/**
	 * Returns the source time in nanoseconds shown by frame p_frameIndex, or -1 once the source is
	 * used up. Frame 0 resets the position to the preset's start or to 0. Each new index applies
	 * the preset event or the due recording timestamps, advances the position by speed times the
	 * output step since previousTargetPresentationTimeUs, then wraps or clamps it. A repeat call
	 * with the same non-zero index returns the cached value.
	 */
	private long computeSourcePresentationTimeWithEffectNsec(int p_frameIndex) {

		long fpsValue = OUTPUT_VIDEO_FRAME_RATE;

		// duration of the source in microseconds
		long sourceDurationUs;

		// Example: a 1,920,000-byte buffer holds 480,000 samples, so 10,000,000 µs.
		if(FullPCMAudioSourceBuffer!=null)
		{
			// 4 bytes per stereo 16-bit sample
			sourceDurationUs = (FullPCMAudioSourceBuffer.capacity()*1000000L)/4/AIGSImageToVideoMorphEncoder.OUTPUT_AUDIO_SAMPLE_RATE_HZ;
		}
		else
		{
			sourceDurationUs = trimEnd - trimBegin;

		}

		if (p_frameIndex == 0) {
			if (presetEffect != null) {
				pcmSpeedFloat = 0;
				pcmTimeFloat = presetEffect.getSourceStartTimeFloat();
				// The start is a fraction of the duration: 0.25 of 10,000,000 µs gives
				// 2,500,000,000 ns.
				sourcePresentationTimeNsec = (long) (pcmTimeFloat * (sourceDurationUs * 1000));
				previousSourcePresentationTimeUs = (long) (pcmTimeFloat * sourceDurationUs);
				presetGoingForward = false;
			} else {
				recordIndex=0;
				pcmSpeedFloat = 0;
				pcmTimeFloat = 0;
				sourcePresentationTimeNsec = 0;
				presetGoingForward = false;
			}
		}

		if (p_frameIndex != lastFrameIndex) {

			presetGoingForward = false;

			lastFrameIndex = p_frameIndex;

			// OUTPUT_VIDEO_FRAME_RATE is in hundredths of a frame per second
			float videoSecondsFloat = (p_frameIndex*100) / (float) fpsValue;

			long videoTimeUs = (long) (videoSecondsFloat * 1000000);

			if(presetEffect!=null)
			{
				// The preset gets the output time, the current position, the source length in
				// seconds and the previous frame's wrap flags; its event sets either a new
				// position or a new speed, and may end the run.
				PresetEvent recordingSpeedToApply = presetEffect.getSourceTimeFloat(videoSecondsFloat, pcmTimeFloat, (float) (sourceDurationUs / 1000000.0), wrappedBegin, wrappedEnd);

				wrappedBegin=false;
				wrappedEnd=false;

				// A time event jumps the position and also moves the audio span start there, so
				// the next span begins at the jump target.
				if (recordingSpeedToApply.time) {

					pcmTimeFloat = recordingSpeedToApply.pcmSpeedOrTime;
					pcmTimeAdjustment=0;

					previousSourcePresentationTimeUs = (long) (pcmTimeFloat * sourceDurationUs);

				} else {
					pcmSpeedFloat = recordingSpeedToApply.pcmSpeedOrTime;
					if (pcmSpeedFloat > 0) presetGoingForward = true;
				}
				if (recordingSpeedToApply.reset) {
					presetExhaustedGlobal = true;
					sourcePresentationTimeNsec = -1;
					return sourcePresentationTimeNsec;
				}
			}
			else
			{
				// Past the last timestamp the run ends.
				if(videoSecondsFloat>recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime)
				{
					sourcePresentationTimeNsec = -1;
					return sourcePresentationTimeNsec;
				}

				// Applies in order every timestamp at or before this frame's time that has not
				// been applied yet; a resetTime entry jumps the position, and any other entry sets
				// the speed.
				for (int i = recordIndex; i < recordingTimeStamps.size && recordingTimeStamps.get(i).presentationTime <= videoSecondsFloat; i++) {

					if (recordingTimeStamps.get(i).resetTime) {

						pcmTimeFloat = recordingTimeStamps.get(i).pcmTime;
						pcmTimeAdjustment=0;

						previousSourcePresentationTimeUs = (long) (pcmTimeFloat * sourceDurationUs);
					} else {
						pcmSpeedFloat = recordingTimeStamps.get(i).pcmTime;
						if (pcmSpeedFloat > 0) presetGoingForward = true;
					}

					recordIndex++;
				}
			}

			// Example: with the previous end at 0 and frame 1 at 33,366 µs, a speed of 1 over a
			// 10,000,000 µs source adds 0.0033366.
			long targetTimeStepUs = (videoTimeUs - previousTargetPresentationTimeUs);

			if(targetTimeStepUs>0)
			{
				pcmTimeFloat += pcmSpeedFloat / ((float) sourceDurationUs / targetTimeStepUs);
			}

			pcmTimeAdjustment=0;

			// With wrapping, 1.002 becomes 0.002 with adjustment +1, so the unwrapped end stays at
			// 1.002 of the duration; without wrapping, the position stops just below the end or at
			// 0.
			if (pcmTimeFloat >= 1) {
				if(presetEffect==null || presetEffect.allowWrapping()) {
					pcmTimeFloat = pcmTimeFloat - 1;
					pcmTimeAdjustment = 1;

				}
				else {
					pcmTimeFloat = 0.99999f;
				}

				wrappedEnd = true;
				wrappedBegin = false;

			} else if (pcmTimeFloat < 0) {

				if(presetEffect==null || presetEffect.allowWrapping()) {
					pcmTimeFloat = pcmTimeFloat + 1;
					pcmTimeAdjustment = -1f;
				}
				else
				{
					pcmTimeFloat = 0f;
				}

				wrappedBegin = true;
				wrappedEnd = false;

			}


			float pcmTimeCompute = pcmTimeFloat + pcmTimeAdjustment;

			// Unwrapped end of this span in microseconds, read by the resampler; the returned time
			// uses the wrapped position.
			nonWrappedSourcePresentationTimeUs = (long) ((pcmTimeCompute) * (sourceDurationUs));

			sourcePresentationTimeNsec = (long) (pcmTimeFloat * (sourceDurationUs * 1000));
		}

		return sourcePresentationTimeNsec;
	}

	/**
	 * Reads the currently bound framebuffer as mWidth x mHeight RGBA bytes and writes them to
	 * filename as a PNG; ARGB_8888 bitmaps take their bytes in this RGBA memory order. Needs a
	 * current GL context on the calling thread.
	 */
	public void saveFrame(String filename) throws IOException {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);


		((Buffer) byteBuffer).rewind();
		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
				byteBuffer);

		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(filename));
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			((Buffer) byteBuffer).rewind();
			bitmap.copyPixelsFromBuffer(byteBuffer);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			bitmap.recycle();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Writes the same PNG from bytes already read; the buffer must hold at least mWidth * mHeight
	 * * 4 bytes.
	 */
	public void saveFrameFromBytes(String filename, ByteBuffer byteBuffer) throws IOException {
		((Buffer) byteBuffer).rewind();
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(filename));
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			((Buffer) byteBuffer).rewind();
			bitmap.copyPixelsFromBuffer(byteBuffer);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			bitmap.recycle();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Reads the framebuffer into a Pixmap and logs that time and the device memory state. It then
	 * draws a circle whose red level rises by 0.033 per call and returns to 0 after passing 1, and
	 * draws the result through a SpriteBatch with a y-down camera. Needs a current GL context.
	 */
	public void dontUseSaveFrameToMemory() throws IOException {
		long startTimeNano = System.nanoTime();

		//Screen grab to Pixmap
		Pixmap pixmap = new Pixmap(mWidth, mHeight, Pixmap.Format.RGBA8888);
		ByteBuffer buffer = pixmap.getPixels();

		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
				buffer);

		long differenceNano = System.nanoTime() - startTimeNano;
		double differenceSecs = differenceNano / 1000000000.;
		Log.d(TAG, "Pixmap creation + glReadPixels time: " + differenceSecs);

		ActivityManager activityManager = (ActivityManager) act.getApplicationContext().getSystemService(act.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		long memoryClass = activityManager.getMemoryClass();
		Log.d(TAG, "Memory class: " + memoryClass);
		Log.d(TAG, "availMem: " + mi.availMem
				+ ", lowMemory: " + mi.lowMemory
				+ ", threshold" + mi.threshold
				+ ",  totalMem:" + mi.totalMem);

		pixmap.setColor(new Color(colordebug, 0, 0, 1));
		colordebug += 0.033;
		if (colordebug > 1) {
			colordebug = 0f;
		}
		pixmap.fillCircle(0, 0, 500);

		Texture texture = new Texture(pixmap);

		texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

		SpriteBatch spriteBatch = new SpriteBatch();
		OrthographicCamera orthographicCamera = new OrthographicCamera();
		orthographicCamera.setToOrtho(true, mWidth, mHeight);
		orthographicCamera.update();

		spriteBatch.setProjectionMatrix(orthographicCamera.combined);
		spriteBatch.begin();
		spriteBatch.draw(texture, 0, 0);
		spriteBatch.end();

		pixmap.dispose();

	}

	/**
	 * Encodes the framebuffer as a PNG into a ByteArrayOutputStream and returns it; closing that
	 * stream has no effect, so its bytes stay readable.
	 */
	public OutputStream dontUseSaveFrameToMemoryCIM() throws IOException {
		//save frame to memory
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) byteBuffer).rewind();

		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
				byteBuffer);

		OutputStream outputStream = null;
		try {

			outputStream = new ByteArrayOutputStream();

			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			((Buffer) byteBuffer).rewind();
			bitmap.copyPixelsFromBuffer(byteBuffer);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			bitmap.recycle();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}

		return outputStream;
	}

	/**
	 * Returns the framebuffer as a heap buffer of mWidth * mHeight * 4 RGBA bytes, e.g. 8,294,400
	 * for 1920x1080.
	 */
	public ByteBuffer readPixels() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(mWidth * mHeight * 4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) byteBuffer).rewind();

		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
				byteBuffer);

		return byteBuffer;
	}

	/**
	 * Produces one video frame span's audio as slices of at most maxFrameSize bytes. The first
	 * call resamples source time previousSourcePresentationTimeUs to
	 * nonWrappedSourcePresentationTimeUs into a chunk for output time
	 * previousTargetPresentationTimeUs to decodeTimeUs, and returns its first slice. Later calls
	 * return the following slices, and once all are out it returns -1 and drops the chunk. Each
	 * slice is PCMaudioSourceOutputBuffers[0], described by bufferInfo.
	 */
	int PCMdequeueOutputBuffer(long decodeTimeUs, long sourceTimeUs, MediaCodec.BufferInfo bufferInfo, int maxFrameSize) {

		if(frameChunk!=null)
		{
			// The limit reached capacity on the previous call, so every slice has been returned.
			if(frameChunk.limit()==frameChunk.capacity())
			{
				frameChunk=null;

				bufferInfo.size=0;
				bufferInfo.offset=0;
				bufferInfo.presentationTimeUs = subBufferPresentationTimeUs;

				return -1;
			}

			// The next slice starts where the previous one ended and is at most maxFrameSize bytes
			// long.
			int startOffset = frameChunk.limit();

			if(frameChunk.limit()+maxFrameSize>frameChunk.capacity())
			{
				((Buffer) frameChunk).limit(frameChunk.capacity());
			}
			else
			{
				((Buffer) frameChunk).limit(frameChunk.limit()+maxFrameSize);
			}

			((Buffer) frameChunk).position(startOffset);

			bufferInfo.offset = frameChunk.position();

			bufferInfo.size = frameChunk.limit()-frameChunk.position();
			bufferInfo.presentationTimeUs = subBufferPresentationTimeUs;

			// At 4 bytes per stereo sample, a 1024-byte slice is 256 samples, which advances the
			// timestamp by 256,000,000 / 48,000 = 5,333 µs.
			previousBufferSizeInSamples = bufferInfo.size/2/2;

			subBufferPresentationTimeUs+=((long)previousBufferSizeInSamples*1000000)/OUTPUT_AUDIO_SAMPLE_RATE_HZ;
			return 0;



		}
		else if (decodeTimeUs - previousTargetPresentationTimeUs == 0) {
			return -1;
		}
		else
		{
			double durationUs = decodeTimeUs - previousTargetPresentationTimeUs;
			// Example: a 33,366 µs span is round(1601.568) = 1602 samples, a 6408-byte chunk.
			int realNumberOfSamples = (int) Math.round(durationUs* OUTPUT_AUDIO_SAMPLE_RATE_HZ/1000000);
			frameChunk = ByteBuffer.allocate(realNumberOfSamples*2*2);
			frameChunk.order(FullPCMAudioSourceBuffer.order());

			double sourceDurationUs = nonWrappedSourcePresentationTimeUs-previousSourcePresentationTimeUs;
			// Each output sample moves through the source by this step, so a speed of 2 reads
			// every second source sample and a negative span reads backwards.
			double sampleSourceStepUs = sourceDurationUs/realNumberOfSamples;
			targetSampleSteppingUs = durationUs/realNumberOfSamples;
			int releventSamples=frameChunk.capacity()/4;
			int loopOverSamples=FullPCMAudioSourceBuffer.capacity()/4;
			for(int i=0; i<releventSamples; i++)
			{
				double sourceSampleOrigStart = previousSourcePresentationTimeUs+(i*sampleSourceStepUs);

				// The int cast picks a single source sample, with no interpolation between
				// samples.
				int sampleIndexInt = (int)((sourceSampleOrigStart*OUTPUT_AUDIO_SAMPLE_RATE_HZ)/1000000.0);

				// wrap around the source buffer
				if(sampleIndexInt<0)
				{
					// Only one buffer length is added or removed, so indices within one length
					// outside the buffer map back inside it.
					sampleIndexInt+=loopOverSamples;
				}

				else if(sampleIndexInt>=loopOverSamples)
				{
					sampleIndexInt-=loopOverSamples;
				}

				// Copies one 4-byte stereo sample from the backing array, so the source buffer
				// must be array-backed.
				frameChunk.put(FullPCMAudioSourceBuffer.array(), sampleIndexInt*4, 4);

			}

			((Buffer) frameChunk).position(0);



			// The first slice is the whole chunk when the chunk is smaller than maxFrameSize.
			if(frameChunk.capacity()<maxFrameSize)
			{
				((Buffer) frameChunk).limit(frameChunk.capacity());
			}
			else
			{
				((Buffer) frameChunk).limit(maxFrameSize);
			}

			bufferInfo.offset = 0;
			bufferInfo.size = frameChunk.limit();

			// The first slice starts at the previous frame's target time, and the next slice where
			// it ends. The previous source and target times then move to this frame's values,
			// ready for the next span.
			bufferInfo.presentationTimeUs = previousTargetPresentationTimeUs;
			subBufferPresentationTimeUs = previousTargetPresentationTimeUs+((long)(frameChunk.limit()/2/2)*1000000)/OUTPUT_AUDIO_SAMPLE_RATE_HZ;

			PCMaudioSourceOutputBuffers[0] = frameChunk;


			previousSourcePresentationTimeUs = sourceTimeUs;
			previousTargetPresentationTimeUs = decodeTimeUs;
			return 0;

		}

	}


	/**
	 * Linear blend: alpha 0 gives x, 1 gives y, and 0.25 between 100 and 200 gives 125; the cast
	 * truncates toward zero.
	 */
	long lerpLong(long x, long y, double alpha)
	{
		return (long)((1-alpha)*x + alpha*y);
	}


}
