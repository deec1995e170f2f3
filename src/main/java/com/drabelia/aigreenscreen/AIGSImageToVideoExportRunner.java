/*
 * Exports a photo-based video on a background thread that the constructor starts. The constructor
 * also captures the calling thread's current EGL context for the morph encoder, so it has to be
 * built on a thread with a current GL context. run() goes through three stages, each skipped once
 * stopCalled is set. It first extracts the video background's audio for the trimmed range, then
 * logs memory figures, then has the morph encoder write a new video file, which is kept and added
 * to the gallery only if it holds at least one muxed frame. Other threads poll done() and
 * getProgress() and may call stop() at any time.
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
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class AIGSImageToVideoExportRunner implements Runnable {
	/**
	 * Read only between run()'s stages, so a stop during encoding depends on morphEncoder.stop().
	 */
	volatile boolean stopCalled;	
	boolean errorInMorphing;
	volatile boolean done = false;
	private static final String TAG = AIGSImageToVideoExportRunner.class.getSimpleName();
	private static final boolean VERBOSE = false;
	Texture sourceImage;
	String bgrVideoPath;
	int videoBgrId;
	Rectangle videoBgrCropRect;
	int outputVideoBitRate;
	int fps;
	Array<RecordingTimeStamp> recordingTimeStamps;
	PresetEffects presetEffect;
	Array<String> shaderSymbolArray;
    ConcurrentHashMap<String,Float> shaderControls;
	Activity act;
	Thread thread;
	Texture kernelFxTexture;
	Texture noiseTexture;
	AIGSImageToVideoMorphEncoder morphEncoder;
	EGLContext sharedContext;//used in morph encoder
	VideoFrameCache frameCache;
	ByteBuffer resampledAudio;
	boolean fluidEffect;
	Texture stickerOverlayTexture;

	public AIGSImageToVideoExportRunner(Activity act, Texture sourceImage, String bgrVideoPath, int videoBgrId, Rectangle videoBgrCropRect, int outputVideoBitRate, int fps, Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffect, Array<String> shaderSymbolArray, ConcurrentHashMap<String,Float> shaderControls, Texture kernelFxTexture, Texture noiseTexture, boolean fluidEffect, Texture stickerOverlayTexture) {
		
		// save references to variables
		this.act = act;
		this.sourceImage = sourceImage;
		this.bgrVideoPath = bgrVideoPath;		
		this.videoBgrId = videoBgrId;
		this.videoBgrCropRect = videoBgrCropRect;
		this.outputVideoBitRate = outputVideoBitRate;
		this.fps = fps;
		this.recordingTimeStamps = recordingTimeStamps;
		this.presetEffect = presetEffect;
		this.shaderSymbolArray = shaderSymbolArray;
		this.shaderControls = shaderControls;
		this.kernelFxTexture = kernelFxTexture;
		this.noiseTexture = noiseTexture;
		this.fluidEffect = fluidEffect;
		this.stickerOverlayTexture = stickerOverlayTexture;

		// save reference to gl context, needed by Morph encoder
		sharedContext = EGL14.eglGetCurrentContext();
			
		// start thread
		thread = new Thread(this);
		// The thread starts after every field is assigned, and Thread.start makes those writes
		// visible to run().
		thread.start();
				
	}
	
	@Override
	public void run() {
		
		errorInMorphing = false;
		long trimEndUs;
		// Default trim end in microseconds: the preset's PCM buffer length for fluid effects,
		// otherwise a fixed value; both are replaced when a video background path is set.
		if (fluidEffect) {
			trimEndUs = (long)(presetEffect.pcmBufferLenghtInSeconds * 1000000F);
		} else {			
			trimEndUs = 6243185;
		}

		long trimBeginUs = 0;
		try {			
				// create PCM extractor object to extract the sound		
				if (stopCalled==false) {					
					if (bgrVideoPath!=null) { //video background: extract its audio within the trim range
						// Trimmer bounds are seconds scaled to microseconds, e.g. 2.5 s becomes
						// 2500000 µs, and they are also passed to the encoder below.
						trimBeginUs = (long)(((MainActivity)act).trimmerGetBegin(1) * 1000000F);
						trimEndUs = (long)(((MainActivity)act).trimmerGetEnd(1) * 1000000F);
						PCMExtractor pcmExtractor = new PCMExtractor();
						try {
							resampledAudio = pcmExtractor.extractPCM(act,bgrVideoPath,trimBeginUs,trimEndUs);	
							if (resampledAudio!=null) {

								// The seconds figure treats the buffer as 16-bit stereo at 48000
								// Hz, 4 bytes per frame, so 192000 bytes gives 1.0 s.
								Log.d(TAG,"Buffersize: "+resampledAudio.capacity()+" Samples: "+(resampledAudio.capacity()/2/2)+", seconds: "+((resampledAudio.capacity()/4.0f)/(float)48000));
								((MainActivity)act).sendStatusEvent("itov_exp_audio_found");
							} else {
								Log.d(TAG,"Audio extracting failed, so this is most likely a video without audio track");
								((MainActivity)act).sendStatusEvent("itov_exp_no_audio");
							}
							((MainActivity)act).setResampledPCM(resampledAudio);						
							
						} catch (Throwable t) {
							// An audio failure is not fatal; resampledAudio is cleared and the
							// export continues without sound.
							Log.d(TAG,"pcmExtractor.extractPCM() threw exception: "+(t.getMessage()!=null ? t.getMessage() : "NO MESSAGE"));
							t.printStackTrace();
							resampledAudio = null;
							((MainActivity)act).sendErrorEvent("itov_exp_audio_exc");
						}
					} else {
						// An image background has no audio to extract.
						resampledAudio=null;
					}
				}
				
				// log memory info
				if (stopCalled==false) {
	
					ActivityManager actManager = (ActivityManager)act.getApplicationContext().getSystemService (Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
					actManager.getMemoryInfo(memInfo);
					Log.d(TAG,"Memory class: "+actManager.getMemoryClass());
					Log.d(TAG,"availMem: "+memInfo.availMem+", lowMemory: "+memInfo.lowMemory+", threshold"+memInfo.threshold+",  totalMem:"+memInfo.totalMem);
				}
				
				if (stopCalled == false) {
					morphEncoder = new AIGSImageToVideoMorphEncoder();
					try {
						Log.d(TAG,"Running MorphEncoder");

						((PlatformAPI)act).setExportStatusDetails(1); //export of single photo video
						// createVideoFile() supplies the output path; that file is later either
						// added to the gallery or deleted by the frame check below.
						morphEncoder.createMorphedVideo(act, sourceImage, videoBgrId, videoBgrCropRect, ((PlatformAPI)act).createVideoFile().getAbsolutePath(), -1, -1, outputVideoBitRate, fps, resampledAudio, recordingTimeStamps, presetEffect, shaderSymbolArray, shaderControls, sharedContext, kernelFxTexture, noiseTexture, trimBeginUs, trimEndUs, fluidEffect, stickerOverlayTexture);						
					} catch (Throwable t) {
						Log.d(TAG,"morphEncoder.createMorphedVideo() threw exception: "+(t.getMessage()!=null ? t.getMessage() : "NO MESSAGE"));
						t.printStackTrace();
						errorInMorphing = true;
						((PlatformAPI)act).sendErrorEvent("itov_exp_morph_exc");
						((PlatformAPI)act).sendExceptionLog(t);
					}
	
					// This check also runs after the encoder has thrown, so a partly written video
					// with frames is kept while errorInMorphing still leads to the failure status.
					if (morphEncoder.getNumMuxedFrames() > 0) { //it is now ok to add video to gallery
						((PlatformAPI)act).galleryAddVideo();
						Log.d(TAG,"MorphEncoder done, video added to gallery");
						((PlatformAPI)act).sendStatusEvent("itov_exp_to_gallery");
					} else { //no video frames were created, so delete created video
						((PlatformAPI)act).deleteVideoFile();
						Log.d(TAG,"MorphEncoder done, no video frames created, so deleted the created video");
						((PlatformAPI)act).sendErrorEvent("itov_exp_zero_deleted");
					}
				}

		} catch (Exception e) {
			// something went wrong, report the error
			Log.d(TAG,"threw exception: "+e.getMessage());			
			// Catches exceptions thrown outside the inner try blocks, such as the ActivityManager
			// lookup or the activity casts.
			e.printStackTrace();
			((PlatformAPI)act).sendErrorEvent("itov_exp_exc");
			((PlatformAPI)act).sendExceptionLog(e);
			errorInMorphing = true;
		} finally {
			// done becomes true before the final status is sent, so a poller can see done() before
			// setExportStatus runs.
			done = true;
			if (errorInMorphing) {
				Log.d(TAG,"Error in Morphing");
				((PlatformAPI)act).setExportStatus(3);
				((MainActivity)act).sendErrorEvent("itov_exp_failed");
			} else {
				Log.d(TAG,"Export success");
				((PlatformAPI)act).setExportStatus(2);
				((MainActivity)act).sendStatusEvent("itov_exp_success");
			}
			Log.d(TAG,"ExportRunner done");
		}
		
	}
	
	
	boolean done() {
		return done;
	}
	
	/**
	 * -1 means the encoder has not been created yet.
	 */
	public float getProgress() {
		if (morphEncoder!=null) {
			return morphEncoder.getProgress();
		}
		return -1;
	}
	
	/**
	 * The encoder is stopped first so an encode in progress ends. The flag alone makes run() skip
	 * any stage not yet begun.
	 */
	public void stop() {
		if (morphEncoder!=null) {
			morphEncoder.stop();
		}
		stopCalled = true;
	}
	
	/**
	 * Selects the first track whose MIME type starts with "video/" and returns its index, or -1 if
	 * there is none.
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
