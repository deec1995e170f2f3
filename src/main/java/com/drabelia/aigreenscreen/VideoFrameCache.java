package com.drabelia.aigreenscreen;

import android.app.Activity;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongArray;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rendered export frames kept in memory by source presentation time (file-time µs), so reverse
 * and repeated playback need no new decode, plus an index of the source's video samples. Frames
 * are evicted oldest first once they exceed the budget. Used by the encoder thread only.
 */
public class VideoFrameCache {
    private final long budgetBytes;
    private final LinkedHashMap<Long, ByteBuffer> frames = new LinkedHashMap<Long, ByteBuffer>();
    private long usedBytes = 0;
    private long frameBytes = 1920 * 1080 * 4;
    private long lastFramePresentationTimeUs = Long.MAX_VALUE;
    private final LongArray sampleTimes = new LongArray();
    private final LongArray syncTimes = new LongArray();

    public VideoFrameCache(int budgetMB) {
        budgetBytes = budgetMB * 1024L * 1024L;
    }

    /**
     * Reads the sample times and sync flags of the first video track. Throws if the file has no
     * video track; the last frame time then comes from the duration metadata, if there is one.
     */
    public void buildIndex(Activity act, String sourceVideoPath) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourceVideoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                lastFramePresentationTimeUs = Long.parseLong(duration) * 1000L;
            }
        } finally {
            retriever.release();
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourceVideoPath);
            int track = ExtractVideoFramesToTexture.findVideoTrack(extractor);
            if (track < 0) {
                throw new IllegalStateException("No video track in " + sourceVideoPath);
            }
            extractor.selectTrack(track);
            // A sample time that repeats ends the scan, so a stalled extractor cannot hold it.
            long sampleUs = extractor.getSampleTime();
            while (sampleUs >= 0) {
                sampleTimes.add(sampleUs);
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    syncTimes.add(sampleUs);
                }
                if (!extractor.advance() || extractor.getSampleTime() == sampleUs) break;
                sampleUs = extractor.getSampleTime();
            }
        } finally {
            extractor.release();
        }
        // Samples come in decode order; presentation order needs them sorted.
        sampleTimes.sort();
        syncTimes.sort();
        if (sampleTimes.size > 0) {
            lastFramePresentationTimeUs = sampleTimes.peek();
        }
    }

    public long getLastFramePresentationTimeUs() {
        return lastFramePresentationTimeUs;
    }

    /**
     * Stores a frame of width x height RGBA pixels. forRepeats tells whether the frame is the one
     * just shown, kept for repeats (true), or one captured on the way to a backward target
     * (false); both are evicted alike.
     */
    public void addCacheFrame(int width, int height, long presentationTimeUs, ByteBuffer rgbaPixels, boolean forRepeats) {
        frameBytes = (long) width * height * 4;
        ByteBuffer old = frames.remove(presentationTimeUs);
        if (old != null) usedBytes -= old.capacity();
        frames.put(presentationTimeUs, rgbaPixels);
        usedBytes += rgbaPixels.capacity();
        Iterator<Map.Entry<Long, ByteBuffer>> it = frames.entrySet().iterator();
        while (usedBytes > budgetBytes && frames.size() > 1 && it.hasNext()) {
            usedBytes -= it.next().getValue().capacity();
            it.remove();
        }
    }

    /** The frame stored for exactly this time, or null. */
    public ByteBuffer getCacheFrame(long presentationTimeUs) {
        return frames.get(presentationTimeUs);
    }

    public void flushCachedFrames() {
        frames.clear();
        usedBytes = 0;
    }

    /** The cached time closest to targetFileUs within toleranceUs, or -1. */
    public long searchCloseEnoughCachedFrame(long targetFileUs, long toleranceUs) {
        long best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (Long time : frames.keySet()) {
            long distance = Math.abs(time - targetFileUs);
            if (distance <= toleranceUs && distance < bestDistance) {
                best = time;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Sample times between the sync frame at or before targetFileUs and the target (less than
     * toleranceUs short of it), the ones a decode toward the target passes. Only the last ones
     * that fit the budget are listed.
     */
    public Array<Long> getNeededCacheFrameTimes(long targetFileUs, long toleranceUs) {
        Array<Long> needed = new Array<Long>();
        long sync = 0;
        for (int i = 0; i < syncTimes.size && syncTimes.get(i) <= targetFileUs; i++) {
            sync = syncTimes.get(i);
        }
        int maxFrames = (int) Math.max(1, budgetBytes / frameBytes - 1);
        for (int i = sampleTimes.size - 1; i >= 0 && needed.size < maxFrames; i--) {
            long time = sampleTimes.get(i);
            if (time < sync) break;
            if (time < targetFileUs && targetFileUs - time >= toleranceUs) {
                needed.add(time);
            }
        }
        return needed;
    }
}
