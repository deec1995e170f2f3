// Stand-in (device): the phone's media parser, read through jcodec. It indexes an mp4
// file's tracks as the platform's extractor reports them: formats (mime, size, rotation, duration,
// sound's rate and channels, codec config) and samples in decode order with their times and sync
// flags. H.264 samples are Annex-B, AAC samples raw frames, PCM ("audio/raw") samples 16-bit
// little-endian; the codecs of ShadowMediaCodec read them.
package com.drabelia.aigreenscreen.device;

import android.media.MediaFormat;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.TrackType;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An mp4 file's tracks and samples. */
final class MediaFile {
    static final class Sample {
        final long timeUs;
        final boolean sync;
        final byte[] data;

        Sample(long timeUs, boolean sync, byte[] data) {
            this.timeUs = timeUs;
            this.sync = sync;
            this.data = data;
        }
    }

    static final class Track {
        final MediaFormat format;
        final List<Sample> samples = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }
    }

    final List<Track> tracks = new ArrayList<>();
    long durationUs;

    /** Reads the file's H.264, AAC and PCM tracks; others are left out, as a device can't play them. */
    MediaFile(String path) throws IOException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(path))) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            for (AbstractMP4DemuxerTrack t : demuxer.getTracks()) {
                DemuxerTrackMeta meta = t.getMeta();
                boolean pcm = t instanceof PCMMP4DemuxerTrack;
                long trackUs = (long) (meta.getTotalDuration() * 1000000);
                MediaFormat format;
                if (meta.getType() == TrackType.VIDEO && meta.getCodec() == Codec.H264) {
                    Size size = meta.getVideoCodecMeta().getSize();
                    format = MediaFormat.createVideoFormat("video/avc", size.getWidth(), size.getHeight());
                    int rotation = meta.getOrientation() == null ? 0
                            : Integer.parseInt(meta.getOrientation().name().substring(2));
                    if (rotation != 0) format.setInteger("rotation-degrees", rotation);
                } else if (meta.getType() == TrackType.AUDIO && (meta.getCodec() == Codec.AAC || pcm)) {
                    AudioCodecMeta audio = meta.getAudioCodecMeta();
                    format = MediaFormat.createAudioFormat(pcm ? "audio/raw" : "audio/mp4a-latm",
                            audio.getSampleRate(), audio.getChannelCount());
                } else {
                    continue;
                }
                if (meta.getCodecPrivate() != null) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(NIOUtils.toArray(meta.getCodecPrivate())));
                }
                format.setLong(MediaFormat.KEY_DURATION, trackUs);
                durationUs = Math.max(durationUs, trackUs);
                Track track = new Track(format);
                t.gotoFrame(0);
                boolean audio = meta.getType() == TrackType.AUDIO;
                boolean bigEndian = audio && meta.getAudioCodecMeta().getEndian() == ByteOrder.BIG_ENDIAN;
                for (Packet p; (p = t.nextFrame()) != null; ) {
                    ByteBuffer data = p.getData();
                    byte[] bytes = NIOUtils.toArray(data);
                    if (pcm && bigEndian) {
                        // 16-bit PCM comes little-endian out of the extractor.
                        for (int i = 0; i + 1 < bytes.length; i += 2) {
                            byte b = bytes[i];
                            bytes[i] = bytes[i + 1];
                            bytes[i + 1] = b;
                        }
                    } else if (meta.getCodec() == Codec.AAC && bytes.length > 7 && (bytes[0] & 0xff) == 0xff) {
                        // jcodec wraps AAC frames in ADTS headers; the extractor gives raw frames.
                        boolean crc = (bytes[1] & 1) == 0;
                        bytes = Arrays.copyOfRange(bytes, crc ? 9 : 7, bytes.length);
                    }
                    long timeUs = p.getPts() * 1000000 / p.getTimescale();
                    if (pcm) {
                        // PCM comes in chunks of a codec input buffer's size, as from a device.
                        int frameBytes = 2 * meta.getAudioCodecMeta().getChannelCount();
                        for (int off = 0; off < bytes.length; off += 4096) {
                            track.samples.add(new Sample(timeUs + off / frameBytes * 1000000L / meta.getAudioCodecMeta().getSampleRate(),
                                    true, Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + 4096))));
                        }
                        continue;
                    }
                    track.samples.add(new Sample(timeUs, p.isKeyFrame(), bytes));
                }
                tracks.add(track);
            }
        }
    }
}
