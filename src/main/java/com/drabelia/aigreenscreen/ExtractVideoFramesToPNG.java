/*
 * Decodes a trimmed span of a video's first video track and writes each decoded frame in the span
 * as a numbered PNG. extractFrames feeds samples from a MediaExtractor into a MediaCodec that
 * renders to the OES surface of a FrameReader. Each in-range output is latched, read back as
 * upright RGBA rows, copied into one reused Bitmap and compressed to the file that getFramePath
 * names for the running count. Progress and the source bit rate are volatile fields written during
 * the loop, so another thread can poll them through the getters. Decoder, extractor and EGL
 * context are released in finally, also after a throw.
 */
package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Decodes the trimmed range of a video into one PNG per frame in a cache directory, named by
 * getFramePath. Runs on the calling thread with an offscreen EGL context of its own.
 */
@TargetApi(18)
public class ExtractVideoFramesToPNG {
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
     * draining output instead of blocking on either.
     */
    private static final int TIMEOUT_USEC = 10000;
    /** How long the decoder may give no output before the extraction ends. */
    private static final long STALL_TIMEOUT_MS = 3000;

    private volatile float progress = 0;
    /**
     * Stays -1 when the track format has no bit rate key.
     */
    private volatile int sourceVideoBitRate = -1;

    /** Path of the PNG for the frame with the given index (0 = first frame of the trim). */
    public static String getFramePath(String cacheDir, int index) {
        // Five-digit zero-padded index: index 7 under /c gives /c/frame00007.png, and an index
        // past 99999 just prints wider.
        return String.format(Locale.US, "%s/frame%05d.png", cacheDir, index);
    }

    /**
     * Writes the frames between trimBeginUs and trimEndUs (file time) as PNGs into cacheDir and
     * returns how many were written. Throws if the file has no video track.
     */
    public int extractFrames(Activity act, String srcPath, String cacheDir, long trimBeginUs, long trimEndUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        ExtractVideoFramesToTexture.FrameReader reader = null;
        int numFrames = 0;
        try {
            extractor.setDataSource(srcPath);
            int track = ExtractVideoFramesToTexture.findVideoTrack(extractor);
            if (track < 0) {
                throw new IllegalStateException("No video track in " + srcPath);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                sourceVideoBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
            // A 90 or 270 degree rotation swaps width and height, so a 1920x1080 track with
            // rotation 90 gives 1080x1920 bitmaps, matching the upright rows FrameReader reads
            // back.
            int rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            // The rotation is applied by FrameReader's draw through reader.rotation, so the format
            // handed to the decoder carries 0.
            format.setInteger("rotation-degrees", 0);

            reader = new ExtractVideoFramesToTexture.FrameReader();
            reader.rotation = rotation;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, reader.oes.surface, null, 0);
            decoder.start();
            // Seeking to the sync frame before trimBeginUs makes the first outputs fall before the
            // range; they are decoded but dropped by the inRange check below.
            extractor.seekTo(trimBeginUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            long lastSampleUs = Long.MIN_VALUE;
            long lastOutputTime = System.currentTimeMillis();
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inIndex >= 0) {
                        ByteBuffer inBuf = decoder.getInputBuffers()[inIndex];
                        int size = extractor.readSampleData(inBuf, 0);
                        long sampleUs = extractor.getSampleTime();
                        // A sample time that repeats counts as the end, so a stalled extractor
                        // cannot hold the loop.
                        if (size < 0 || sampleUs > trimEndUs || sampleUs == lastSampleUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, sampleUs, 0);
                            lastSampleUs = sampleUs;
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (outIndex >= 0) {
                    lastOutputTime = System.currentTimeMillis();
                    // End of stream ends the loop once this buffer has been handled.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    boolean inRange = info.size > 0 && info.presentationTimeUs >= trimBeginUs
                            && info.presentationTimeUs <= trimEndUs;
                    // Only in-range frames are rendered to the surface, so awaitNewImage is called
                    // only when an image is on its way.
                    decoder.releaseOutputBuffer(outIndex, inRange);
                    // A frame that does not arrive within 2 s gets no file and does not advance
                    // numFrames, so the written indexes stay contiguous.
                    if (inRange && reader.oes.awaitNewImage(2000)) {
                        ByteBuffer pixels = reader.read(width, height);
                        bitmap.copyPixelsFromBuffer(pixels);
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(new File(getFramePath(cacheDir, numFrames))));
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
                        } finally {
                            bos.close();
                        }
                        numFrames++;
                        // Guards the division: with begin at 2 s and end at 4 s, a frame at 3 s
                        // gives (3000000 - 2000000) / 2000000 = 0.5.
                        if (trimEndUs > trimBeginUs) {
                            progress = Math.min(1f, (info.presentationTimeUs - trimBeginUs) / (float) (trimEndUs - trimBeginUs));
                        }
                    }
                } else if (System.currentTimeMillis() - lastOutputTime > STALL_TIMEOUT_MS) {
                    throw new IllegalStateException("Video decoder gives no frames");
                }
            }
            bitmap.recycle();
            // Set to 1 even when the range held no frame.
            progress = 1f;
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
            if (reader != null) {
                reader.release();
            }
        }
        // The files frame00000 up to index numFrames - 1 exist in cacheDir.
        return numFrames;
    }

    public int getSourceVideoBitRate() {
        return sourceVideoBitRate;
    }

    /** 0..1 through the trimmed range. */
    public float getProgress() {
        return progress;
    }
}
