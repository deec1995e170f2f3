/*
 * Plays a chosen time range of a media file's audio track through a 48 kHz stereo 16-bit
 * AudioTrack. The constructor sets up the extractor, decoder and track on the caller's thread,
 * then starts a worker thread that waits on runSync. play() stores the range, raises startSound
 * and wakes the worker, which decodes from a seek point until the end time, end of stream or
 * stopSound. Each decoded buffer is resampled to 48 kHz stereo before it is written. dispose()
 * wakes the worker a final time so it releases the codec, extractor and track. The volatile flags
 * are the only signals between the caller and the worker.
 */
package com.drabelia.aigreenscreen;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlayer implements Runnable {

	String                  inputFilePath;
	MediaExtractor          extractor;
	MediaFormat             format;
	MediaCodec              codec;
	AudioTrack 				audioTrack;
	ByteBuffer[]            codecInputBuffers;
	ByteBuffer[]           	codecOutputBuffers;	    
	BufferInfo bInfo;	    
	ByteOrder byteOrder;
	
	Object runSync = new Object();
	/**
	 * startSound asks for a new decode pass, soundPlaying is true during a pass, stopSound ends
	 * the current pass, and runPlayer keeps the worker alive.
	 */
	volatile boolean startSound, soundPlaying, stopSound, runPlayer;
	long nextStartTimeUs, nextEndTimeUs;
	/**
	 * The first pass after codec.start() has nothing to flush.
	 */
	boolean firstDecode;
	boolean initFailed = false;
	
	Activity act;
	 

	private static final String TAG = AudioPlayer.class.getSimpleName();
	private static final boolean VERBOSE = false;
	
 	Thread thread;

 	
	/**
	 * If initialize() throws, no worker thread is started and initFailed is set, so callers should
	 * check initFailed() before using the player.
	 */
	public AudioPlayer(Activity act, String inputFilePath) {
		
		this.act = act;
		this.inputFilePath = inputFilePath;
			
		//initialize audio extractors and tracks on the main thread
		try {
			initialize();
		} catch (Throwable t) {
			Log.d(TAG,"AudioPlayer initialization failed, threw exception: "+(t.getMessage()!=null ? t.getMessage() : "NO MESSAGE"));
			t.printStackTrace();
			initFailed = true;
			return;
		}
		
		//start play thread, this thread is paused until play(..) method is called
		thread = new Thread(this);
		thread.start();

	}

	public boolean initFailed() {
		return initFailed;
	}
	
	public void dispose() {
		// stopSound is set before taking the lock so a running decodeAndPlay exits and the run
		// loop reaches the runPlayer check. That check stops and releases the codec, and releases
		// the extractor and the track.
		startSound = false;
		runPlayer = false;
		stopSound = true;
		synchronized (runSync) {
			runSync.notifyAll(); //force run loop to execute once even it would be paused to finish previous dispose logic
		}
	}
	
	public void stop() {
		
		// Only ends the current decode pass; a pending startSound still starts another one.
		stopSound = true;
	}
	
	public void setAudible(boolean value) {
		// Volume is changed instead of pausing, so decoding and the playback position keep going
		// while muted.
		if (value) {
			audioTrack.setStereoVolume(1.0f,1.0f);
		} else {
			audioTrack.setStereoVolume(0.0f,0.0f);
		}
	}
	
	public void play(float beginSec, float endSec) {
		// Seconds become microseconds, e.g. 1.25 s becomes 1250000 µs.
		nextStartTimeUs = (long)(beginSec * 1000000.0f); 
		nextEndTimeUs = (long)(endSec * 1000000.0f);
		startSound = true;

		// While playing, stopSound ends the current pass; because startSound is already true, the
		// worker's inner loop then decodes again with the new range.
		if (isPlaying()) {
			stopSound = true;
		} else {
			stopSound = false;
		}
		// The worker holds runSync for its whole decode loop, so this block waits until the worker
		// reaches wait().
		synchronized (runSync) {
			runSync.notifyAll(); //will signal run loop to continue
		}
	}

	public boolean isPlaying() {
		return soundPlaying;
	}
	
	@Override
	public void run() {
		runPlayer = true;
		while (runPlayer) {
			
			synchronized (runSync) {
				// Repeats while play() calls arrive during a pass, so only the latest range stays
				// playing.
				while (startSound) {
					decodeAndPlay(nextStartTimeUs, nextEndTimeUs);
				}
				
				try {
					// wait() releases runSync so play() and dispose() can notify; an interrupt or
					// early wake just runs the loop again.
					runSync.wait();
				} catch (InterruptedException e) {
				}
				// Reached only after dispose(), which clears runPlayer before notifying.
				if (runPlayer==false) {
					codec.stop();
					codec.release();
					extractor.release();
					if (audioTrack!=null) {
						audioTrack.flush();
						audioTrack.release();
						audioTrack = null;
					}
					
					break; //exit thread
				}
			}
		}
		
	}
	
	private void initialize() throws Throwable {
		Log.d(TAG,"AudioPlayer started with file: "+inputFilePath);
		
		MediaMetadataRetriever mediaMeta = new MediaMetadataRetriever();
		mediaMeta.setDataSource(inputFilePath);
		String duration = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		mediaMeta.release();
		long videoDurationMs = -1;
		if (duration!=null) {
			videoDurationMs = Long.parseLong(duration);
		}

		extractor = new MediaExtractor();
		extractor.setDataSource(inputFilePath);

		
		int audioIndex = getAndSelectAudioTrackIndex(extractor);

		format = extractor.getTrackFormat(audioIndex);
		String mime = format.getString(MediaFormat.KEY_MIME);			         
		firstDecode = true;			
		bInfo = new BufferInfo();
		codec = MediaCodec.createDecoderByType(mime);
		codec.configure(format, null, null, 0);
	    codec.start();
	    codecInputBuffers = codec.getInputBuffers();
	    codecOutputBuffers = codec.getOutputBuffers();
	    
		byteOrder = null;
		// The track is fixed at 48000 Hz stereo because resample() converts every decoded buffer
		// to that format.
		int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT); 
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 
				minBufferSize, AudioTrack.MODE_STREAM);
		// The track plays right away; in stream mode each write blocks while its buffer is full,
		// which paces the decode loop.
		audioTrack.play();
		startSound = false;
		stopSound = false;
		soundPlaying = false;	    
	}
	
	private void decodeAndPlay(long beginTimeUs, long endTimeUs) {

		soundPlaying = true;
		startSound = false;
		if (firstDecode==false) {
			// Later passes flush the codec to drop buffers left over from the previous range
			// before seeking.
			codec.flush();
		} else {
			firstDecode = false;
		}
		
		// Seeking to the previous sync sample can start playback slightly before beginTimeUs.
		extractor.seekTo(beginTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		boolean outputDone = false;
		boolean inputDone = false;			
		while (!outputDone && !stopSound) {
		    if (!inputDone) {			                
		        // Waits up to 10 ms for a free input buffer and, if none is free, goes straight on
		        // to draining output.
		        int inputBufIndex = codec.dequeueInputBuffer(10000);			                
		        if (inputBufIndex >= 0) {
		            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
		            int sampleSize = extractor.readSampleData(dstBuf, 0 /* offset */);			                    
		            long presentationTimeUs = 0;			                    
		            if (sampleSize < 0) {
		                inputDone = true;
		                sampleSize = 0;
		            } else {				                	
		                presentationTimeUs = extractor.getSampleTime();
		                // A sample at or past endTimeUs leaves the whole loop, so output still
		                // queued in the codec is not played; the next pass flushes it.
		                if (presentationTimeUs < endTimeUs) {				                		
		                } else {
		                    break;
		                }
		            }
		            // At end of input an empty buffer carries the end-of-stream flag, which later
		            // comes out as the final output buffer.
		            codec.queueInputBuffer(
		                    inputBufIndex,
		                    0 /* offset */,
		                    sampleSize,
		                    presentationTimeUs,
		                    inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
		            if (!inputDone) {
		                extractor.advance();					                    
		            }
		        }
		    } 			           
		    		        
		    int outputBufIndex = codec.dequeueOutputBuffer(bInfo, 10000);
		    if (outputBufIndex >= 0) {
		        int len = bInfo.size;
		        ByteBuffer buf = codecOutputBuffers[outputBufIndex];
		        byteOrder = buf.order();
		        if (bInfo.size > 0) {
		        	// Channel count and sample rate come from the current format, which is updated
		        	// when the codec reports an output format change.
		        	ByteBuffer outputBuffer = resample(buf, byteOrder, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), format.getInteger(MediaFormat.KEY_SAMPLE_RATE));			        
		        	if (outputBuffer != null) { //unsupported channel count yields no output
		        		int lenOut = outputBuffer.capacity();			        

		        		// array() needs a heap buffer, which ByteBuffer.allocate in resample()
		        		// provides.
		        		audioTrack.write(outputBuffer.array(), outputBuffer.arrayOffset(), lenOut);	
		        	}
		        	outputBuffer = null;			        	
		        }
		        ((Buffer) buf).clear();
		        codec.releaseOutputBuffer(outputBufIndex, false);
		        
		        if ((bInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		            outputDone = true;
		        }


		    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		        codecOutputBuffers = codec.getOutputBuffers();
		        
		    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {	
		        format = codec.getOutputFormat();
		    } 
		    		  
		}
		// Cleared so the next play() is not ended at once by a stale stop request.
		stopSound = false;
		soundPlaying = false;
		
	}
	
	private ByteBuffer resample(ByteBuffer outputBuffer, ByteOrder byteOrder, int channels, int samplerate) {

		// nearest-neighbour resampling of 16bit PCM to 48000 Hz stereo

		if (channels > 2) {
			// this code support mono channel and stereo channel only
			return null;
		}
		
		final int BYTES_PER_SAMPLE = 2;     // 16bit
		final int SAMPLES_PER_FRAME = channels;
		outputBuffer.order(byteOrder);
		// For 44100 Hz stereo with 4096 bytes: INPUT_FRAME is 1024, INCREMENT is 0.91875 and
		// OUTPUT_FRAME is (int)1114.5 = 1114. The output is then 4456 bytes, and the last frame, i
		// = 1113, reads input frame 1022.
		final int INPUT_FRAME = outputBuffer.limit() / (BYTES_PER_SAMPLE * SAMPLES_PER_FRAME);
		final float INCREMENT = samplerate / 48000f;
		final int OUTPUT_FRAME = (int) (48000f / samplerate * INPUT_FRAME);
		ByteBuffer resampleBuffer = ByteBuffer.allocate(OUTPUT_FRAME * BYTES_PER_SAMPLE * 2); // stereo
		resampleBuffer.order(byteOrder);
		
		final int FRAME = resampleBuffer.capacity() / (BYTES_PER_SAMPLE * 2);
		for (int i = 0; i < FRAME; i++) {
			// Byte offset of the nearest-lower input frame; it is read by absolute index,
			// independent of the buffer's position.
			int p = (int) (i * INCREMENT) * BYTES_PER_SAMPLE * SAMPLES_PER_FRAME;
			resampleBuffer.putShort(outputBuffer.getShort(p));
			if (channels == 2) {
				resampleBuffer.putShort(outputBuffer.getShort(p + BYTES_PER_SAMPLE));
			} else {
				// Mono input is duplicated into both channels, so the output is always stereo.
				resampleBuffer.putShort(outputBuffer.getShort(p));
			}
		}
		
		return resampleBuffer;
		
	}	
	
	private static boolean isAudioFormat(MediaFormat format) {
	    return getMimeTypeFor(format).startsWith("audio/");
	}
	
	private static String getMimeTypeFor(MediaFormat format) {
	    return format.getString(MediaFormat.KEY_MIME);
	}

	/**
	 * Selects the first track whose MIME type starts with "audio/" and returns its index, or -1 if
	 * there is none.
	 */
	private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
	    for (int index = 0; index < extractor.getTrackCount(); ++index) {
	        if (isAudioFormat(extractor.getTrackFormat(index))) {
	            extractor.selectTrack(index);
	        		Log.d(TAG,"audiotrack found: "+index);
	            return index;
	        }
	    }
	    return -1;
	}
	
}
