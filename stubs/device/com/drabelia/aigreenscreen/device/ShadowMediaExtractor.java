// Stand-in (device): a Robolectric shadow of android.media.MediaExtractor, replacing the phone's
// media extractor with MediaFile's index of the file. As on a device, a track that is
// already selected may be selected again, samples of the selected tracks come in time order, and
// a seek lands on the sync sample before.
package com.drabelia.aigreenscreen.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/** MediaExtractor over a MediaFile. */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private MediaFile file;
    private boolean[] selected;
    /** Per track, the index of its next sample. */
    private int[] cursor;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = new MediaFile(path);
        selected = new boolean[file.tracks.size()];
        cursor = new int[file.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return file == null ? 0 : file.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(file.tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    /**
     * Each selected track goes to its last sync sample at or before timeUs (its first one when
     * none is), as SEEK_TO_PREVIOUS_SYNC, the mode the app seeks with.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < cursor.length; t++) {
            if (!selected[t]) continue;
            List<MediaFile.Sample> samples = file.tracks.get(t).samples;
            int to = -1;
            for (int i = 0; i < samples.size(); i++) {
                MediaFile.Sample s = samples.get(i);
                if (s.sync && (to < 0 || s.timeUs <= timeUs)) to = i;
            }
            cursor[t] = Math.max(to, 0);
        }
    }

    /** The selected track whose next sample comes first, -1 when all are at their end. */
    private int current() {
        int best = -1;
        for (int t = 0; t < cursor.length; t++) {
            if (!selected[t] || cursor[t] >= file.tracks.get(t).samples.size()) continue;
            if (best < 0 || sample(t).timeUs < sample(best).timeUs) best = t;
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = current();
        return t < 0 ? -1 : sample(t).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        int t = current();
        return t >= 0 && sample(t).sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    /** Copies the current sample to buffer at offset; -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = current();
        if (t < 0) return -1;
        byte[] data = sample(t).data;
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        int t = current();
        if (t < 0) return false;
        cursor[t]++;
        return current() >= 0;
    }

    @Implementation
    protected void release() {
        file = null;
    }

    private MediaFile.Sample sample(int track) {
        return file.tracks.get(track).samples.get(cursor[track]);
    }
}
