// Stand-in (device): a Robolectric shadow of android.media.MediaMuxer, replacing the phone's mp4
// writer with jcodec's MP4Muxer: H.264 video (Annex-B samples, as the encoders give
// them) and 16-bit PCM sound (what ShadowMediaCodec's audio "encoder" passes through), with the
// orientation hint in the video track's matrix. Samples are kept until stop(), which writes the file.
package com.drabelia.aigreenscreen.device;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** MediaMuxer over jcodec's MP4Muxer. */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    private String path;
    private int orientation;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<List<MediaFile.Sample>> samples = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The format argument is ignored; stop always writes an mp4.
        this.path = path;
        new File(path).createNewFile();
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        orientation = degrees;
    }

    @Implementation
    protected synchronized int addTrack(MediaFormat format) {
        formats.add(format);
        samples.add(new ArrayList<>());
        return formats.size() - 1;
    }

    /**
     * Does nothing, so addTrack still works after start, where a device throws
     * IllegalStateException.
     */
    @Implementation
    protected void start() {
    }

    @Implementation
    protected synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        ByteBuffer b = data.duplicate();
        b.limit(info.offset + info.size).position(info.offset);
        byte[] bytes = new byte[info.size];
        b.get(bytes);
        samples.get(track).add(new MediaFile.Sample(info.presentationTimeUs,
                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, bytes));
    }

    /** Writes the mp4: each video sample lasts until the next one, the last as long as the one before. */
    @Implementation
    protected synchronized void stop() throws IOException {
        if (formats.isEmpty()) throw new IllegalStateException("Can't stop due to wrong state.");
        try (SeekableByteChannel out = NIOUtils.writableChannel(new File(path))) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            for (int t = 0; t < formats.size(); t++) {
                MediaFormat f = formats.get(t);
                List<MediaFile.Sample> list = samples.get(t);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    MuxerTrack video = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                            new Size(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT)), ColorSpace.YUV420J));
                    for (int i = 0; i < list.size(); i++) {
                        MediaFile.Sample s = list.get(i);
                        long next = i + 1 < list.size() ? list.get(i + 1).timeUs
                                : s.timeUs + (i > 0 ? s.timeUs - list.get(i - 1).timeUs : 33333);
                        video.addFrame(Packet.createPacket(ByteBuffer.wrap(s.data), s.timeUs, 1000000, Math.max(1, next - s.timeUs), i,
                                s.sync ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                    }
                } else {
                    PCMMP4MuxerTrack audio = muxer.addPCMAudioTrack(new AudioFormat(f.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16,
                            f.getInteger(MediaFormat.KEY_CHANNEL_COUNT), true, false));
                    for (MediaFile.Sample s : list) audio.addSamples(ByteBuffer.wrap(s.data));
                }
            }
            MovieBox movie = muxer.finalizeHeader();
            TrakBox video = movie.getVideoTrack();
            if (video != null && orientation != 0) {
                // 16.16 fixed point rotation of the display matrix, as device muxers write it.
                int cos = (int) Math.round(Math.cos(Math.toRadians(orientation))) << 16;
                int sin = (int) Math.round(Math.sin(Math.toRadians(orientation))) << 16;
                int[] m = video.getTrackHeader().getMatrix();
                m[0] = cos;
                m[1] = sin;
                m[3] = -sin;
                m[4] = cos;
            }
            muxer.storeHeader(movie);
        }
    }

    @Implementation
    protected void release() {
    }
}
