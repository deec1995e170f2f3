// Stand-in (device): a Robolectric shadow of android.media.MediaExtractor, replacing the phone's
// media extractor (media.md §4) with MediaFile's index of the file. As on a device, a track that is
// already selected may be selected again, samples of the selected tracks come in time order, and
// a seek lands on a sync sample.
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

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** Each selected track goes to its sync sample before (or after, or nearest to) timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < cursor.length; t++) {
            if (!selected[t]) continue;
            List<MediaFile.Sample> samples = file.tracks.get(t).samples;
            int before = -1, after = -1;
            for (int i = 0; i < samples.size(); i++) {
                MediaFile.Sample s = samples.get(i);
                if (!s.sync) continue;
                if (s.timeUs <= timeUs) before = i;
                if (s.timeUs >= timeUs && after < 0) after = i;
            }
            int to;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                to = after >= 0 ? after : samples.size();
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after >= 0 && before >= 0) {
                to = timeUs - samples.get(before).timeUs <= samples.get(after).timeUs - timeUs ? before : after;
            } else {
                to = before >= 0 ? before : Math.max(after, 0);
            }
            cursor[t] = to;
        }
    }

    /** The selected track whose next sample comes first, -1 when all are at their end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int t = 0; t < cursor.length; t++) {
            if (!selected[t] || cursor[t] >= file.tracks.get(t).samples.size()) continue;
            if (best < 0 || sample(t).timeUs < sample(best).timeUs) best = t;
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : sample(t).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t >= 0 && sample(t).sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    /** Copies the current sample to buffer at offset; -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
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
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        cursor[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {
        file = null;
    }

    private MediaFile.Sample sample(int track) {
        return file.tracks.get(track).samples.get(cursor[track]);
    }
}
