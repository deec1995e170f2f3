// Stand-in (device): a Robolectric shadow of android.media.MediaCodec, replacing the phone's
// hardware codecs with jcodec's: an H.264 decoder that renders its frames onto the
// SurfaceTexture behind its output Surface, an AAC decoder (JAAD, bundled with jcodec) that gives
// 16-bit PCM, and an H.264 encoder fed by the frames swapped on its input surface (ShadowEGL14).
// No served Java package encodes AAC, so the "audio/mp4a-latm" encoder passes its PCM through as
// "audio/raw", which ShadowMediaMuxer stores as PCM; an "audio/raw" decoder passes PCM through too.
package com.drabelia.aigreenscreen.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** MediaCodec with jcodec's codecs; buffers are handed out and taken back as on a device. */
@Implements(MediaCodec.class)
public class ShadowMediaCodec {
    private static final int BUFFERS = 4;
    private static final Map<Surface, ShadowMediaCodec> inputSurfaces = new WeakHashMap<>();

    private String mime;
    private boolean encoder;
    int width, height;
    private int sampleRate, channels;
    private Surface outputSurface;
    private MediaFormat outputFormat;
    private boolean formatReported;

    private final ByteBuffer[] inputBuffers = new ByteBuffer[BUFFERS];
    private final ByteBuffer[] outputBuffers = new ByteBuffer[BUFFERS];
    private final Output[] dequeued = new Output[BUFFERS];
    private final Deque<Integer> freeInputs = new ArrayDeque<>();
    private final Deque<Output> ready = new ArrayDeque<>();
    /** Decoded frames held back until they can come out in presentation order. */
    private final List<Output> reorder = new ArrayList<>();
    private int reorderDepth = -1;

    private H264Decoder h264Decoder;
    private Decoder aacDecoder;
    private H264Encoder h264Encoder;

    /** An output buffer: its bytes, its info and, for a video decoder, the frame it renders. */
    private static final class Output {
        byte[] data = new byte[0];
        long timeUs;
        int flags;
        ByteBuffer rgba;
        int w, h;
    }

    /** The encoder whose input surface this is, null for any other object. */
    static ShadowMediaCodec forInputSurface(Object surface) {
        synchronized (inputSurfaces) {
            return inputSurfaces.get(surface);
        }
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Whether nameIsType is true or false, the name is kept as the MIME type, where a device
        // looks a name that is not a type up as a codec component name.
        this.mime = name;
        this.encoder = encoder;
    }

    @Implementation
    protected synchronized void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        outputSurface = surface;
        if (mime.startsWith("video/")) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } else {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        boolean video = mime.equals("video/avc");
        if (!video && !mime.equals("audio/mp4a-latm") && !mime.equals("audio/raw")) throw new IllegalArgumentException("No codec for " + mime);
        int capacity = video ? Math.max(width * height * 3 / 2, 1 << 16) : 1 << 16;
        for (int i = 0; i < BUFFERS; i++) {
            inputBuffers[i] = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
            outputBuffers[i] = ByteBuffer.allocateDirect(encoder || !video ? capacity : 16).order(ByteOrder.nativeOrder());
        }
        try {
            if (encoder && video) {
                h264Encoder = H264Encoder.createH264Encoder();
                // No motion search: P frames still code what stays, at a third of the time.
                h264Encoder.setMotionSearchRange(0);
            } else if (video) {
                h264Decoder = new H264Decoder();
            } else if (!encoder && mime.equals("audio/mp4a-latm")) {
                ByteBuffer csd = format.getByteBuffer("csd-0");
                byte[] config = new byte[csd.remaining()];
                csd.duplicate().get(config);
                aacDecoder = new Decoder(config);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Surface whose swapped frames (ShadowEGL14) this encoder encodes. */
    @Implementation
    protected Surface createInputSurface() {
        // There is no state or encoder check here, whereas a device throws IllegalStateException
        // unless this is called after configure and before start.
        Surface surface = new Surface();
        synchronized (inputSurfaces) {
            inputSurfaces.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected synchronized void start() {
        freeInputs.clear();
        for (int i = 0; i < BUFFERS; i++) freeInputs.add(i);
    }

    @Implementation
    protected synchronized void flush() {
        ready.clear();
        reorder.clear();
        Arrays.fill(dequeued, null);
        start();
    }

    /**
     * Does nothing, so the codec keeps its buffers, queues and coders; on a device stop returns
     * the codec to the uninitialized state, and configure is needed again before start.
     */
    @Implementation
    protected void stop() {
    }

    @Implementation
    protected synchronized void release() {
        h264Decoder = null;
        aacDecoder = null;
        h264Encoder = null;
    }

    @Implementation
    protected ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return outputBuffers;
    }

    @Implementation
    protected synchronized int dequeueInputBuffer(long timeoutUs) {
        // timeoutUs is ignored: with no free buffer this returns INFO_TRY_AGAIN_LATER at once,
        // where a device waits up to the timeout, or indefinitely when the timeout is negative.
        if (freeInputs.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER;
        int index = freeInputs.poll();
        inputBuffers[index].clear();
        return index;
    }

    /** Codes the buffer at once; what it gives waits in the output queue. */
    @Implementation
    protected synchronized void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        ByteBuffer in = inputBuffers[index].duplicate();
        in.limit(offset + size).position(offset);
        byte[] data = new byte[size];
        in.get(data);
        freeInputs.add(index);
        if (size > 0 && (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            if (h264Decoder != null) {
                decodeVideo(data, timeUs);
            } else if (aacDecoder != null) {
                decodeAudio(data, timeUs);
            } else if (h264Encoder == null) {
                // The PCM "encoder" and the audio/raw decoder pass their samples through.
                Output o = new Output();
                o.data = data;
                o.timeUs = timeUs;
                ready.add(o);
            }
        }
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) endOfStream();
        notifyAll();
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        endOfStream();
        notifyAll();
    }

    /**
     * The next output buffer's index, INFO_OUTPUT_FORMAT_CHANGED once before the first, or
     * INFO_TRY_AGAIN_LATER when none comes within the timeout.
     */
    @Implementation
    protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        // A negative timeout counts as zero here and returns at once, whereas a device waits
        // indefinitely for a negative timeout.
        long end = System.nanoTime() + Math.max(0, timeoutUs) * 1000;
        while (ready.isEmpty() && System.nanoTime() < end) {
            try {
                wait(Math.max(1, (end - System.nanoTime()) / 1000000));
            } catch (InterruptedException e) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
        }
        Output o = ready.peek();
        if (o == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (!formatReported && (o.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            outputFormat = outputFormat(o);
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        int index = -1;
        for (int i = 0; i < BUFFERS && index < 0; i++) {
            if (dequeued[i] == null) index = i;
        }
        if (index < 0) return MediaCodec.INFO_TRY_AGAIN_LATER;
        ready.poll();
        dequeued[index] = o;
        ByteBuffer out = outputBuffers[index];
        out.clear();
        if (o.rgba == null) {
            if (o.data.length > out.capacity()) {
                out = outputBuffers[index] = ByteBuffer.allocateDirect(o.data.length).order(ByteOrder.nativeOrder());
            }
            out.put(o.data).flip();
        }
        info.set(0, o.rgba != null ? o.w * o.h * 3 / 2 : o.data.length, o.timeUs, o.flags);
        return index;
    }

    @Implementation
    protected synchronized MediaFormat getOutputFormat() {
        return outputFormat != null ? outputFormat : new MediaFormat();
    }

    /** With render, a video decoder's frame goes to its Surface's SurfaceTexture. */
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        Output o;
        synchronized (this) {
            o = dequeued[index];
            dequeued[index] = null;
        }
        if (render && o != null && o.rgba != null && outputSurface != null) {
            SurfaceTexture st = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
            if (st != null) ((ShadowSurfaceTexture) Shadow.extract(st)).queueFrame(o.rgba, o.w, o.h);
        }
    }

    /**
     * A frame swapped on the input surface: RGBA rows, bottom row first as GL reads them. It is
     * encoded as the next H.264 frame.
     */
    void encodeFrame(ByteBuffer rgba, long timeUs) {
        int w = width, h = height;
        int aw = (w + 15) & ~15, ah = (h + 15) & ~15;
        Picture pic = Picture.createCropped(aw, ah, ColorSpace.YUV420J, new Rect(0, 0, w, h));
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        for (int row = 0; row < ah; row++) {
            int src = Math.min(h - 1, row);
            int glRow = h - 1 - src;
            for (int col = 0; col < aw; col++) {
                int p = (glRow * w + Math.min(w - 1, col)) * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                y[row * aw + col] = (byte) (((77 * r + 150 * g + 29 * b) >> 8) - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row >> 1) * (aw >> 1) + (col >> 1);
                    u[c] = (byte) clip(((-43 * r - 85 * g + 128 * b) >> 8), -128, 127);
                    v[c] = (byte) clip(((128 * r - 107 * g - 21 * b) >> 8), -128, 127);
                }
            }
        }
        synchronized (this) {
            if (h264Encoder == null) return;
            VideoEncoder.EncodedFrame frame = h264Encoder.encodeFrame(pic, ByteBuffer.allocate(aw * ah * 3));
            Output o = new Output();
            ByteBuffer data = frame.getData();
            o.data = new byte[data.remaining()];
            data.get(o.data);
            o.timeUs = timeUs;
            o.flags = frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            ready.add(o);
            notifyAll();
        }
    }

    private void decodeVideo(byte[] data, long timeUs) {
        ByteBuffer nal = ByteBuffer.wrap(data);
        if (reorderDepth < 0) {
            List<ByteBuffer> sps = H264Utils.getRawSPS(nal.duplicate());
            if (sps.isEmpty()) return;
            SeqParameterSet s = H264Utils.readSPS(sps.get(0));
            reorderDepth = s.vuiParams != null && s.vuiParams.bitstreamRestriction != null
                    ? s.vuiParams.bitstreamRestriction.numReorderFrames : s.profileIdc == 66 ? 0 : 2;
        }
        int aw = (width + 15) & ~15, ah = (height + 15) & ~15;
        Picture pic = h264Decoder.decodeFrame(nal, Picture.create(aw, ah, ColorSpace.YUV420).getData());
        if (pic == null) return;
        Output o = new Output();
        o.timeUs = timeUs;
        o.w = pic.getCroppedWidth();
        o.h = pic.getCroppedHeight();
        o.rgba = toRgba(pic, o.w, o.h);
        reorder.add(o);
        reorder.sort(Comparator.comparingLong(f -> f.timeUs));
        while (reorder.size() > reorderDepth) ready.add(reorder.remove(0));
    }

    private void decodeAudio(byte[] data, long timeUs) {
        SampleBuffer pcm = new SampleBuffer();
        try {
            aacDecoder.decodeFrame(data, pcm);
        } catch (Exception e) {
            return;
        }
        pcm.setBigEndian(false);
        Output o = new Output();
        o.data = pcm.getData();
        o.timeUs = timeUs;
        sampleRate = pcm.getSampleRate();
        channels = pcm.getChannels();
        ready.add(o);
    }

    private void endOfStream() {
        ready.addAll(reorder);
        reorder.clear();
        Output eos = new Output();
        eos.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        ready.add(eos);
    }

    private MediaFormat outputFormat(Output first) {
        MediaFormat f;
        if (h264Encoder != null) {
            f = MediaFormat.createVideoFormat(mime, width, height);
            ByteBuffer frame = ByteBuffer.wrap(first.data);
            f.setByteBuffer("csd-0", startCode(H264Utils.getRawSPS(frame.duplicate()).get(0)));
            f.setByteBuffer("csd-1", startCode(H264Utils.getRawPPS(frame.duplicate()).get(0)));
        } else if (mime.startsWith("video/")) {
            f = MediaFormat.createVideoFormat("video/raw", first.w, first.h);
        } else {
            f = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
        }
        return f;
    }

    private static ByteBuffer startCode(ByteBuffer nal) {
        ByteBuffer b = ByteBuffer.allocate(nal.remaining() + 4);
        b.putInt(1).put(nal.duplicate()).flip();
        return b;
    }

    /**
     * BT.601 YUV 4:2:0 (studio range, or full range for YUV420J) to RGBA rows, top row first, as a
     * device's decoder shows it.
     */
    private static ByteBuffer toRgba(Picture pic, int w, int h) {
        ByteBuffer out = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        int stride = pic.getPlaneWidth(0), cstride = pic.getPlaneWidth(1);
        int x0 = pic.getStartX(), y0 = pic.getStartY();
        boolean full = pic.getColor() == ColorSpace.YUV420J;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int luma = y[(row + y0) * stride + col + x0] + 128;
                int yy = full ? luma * 256 : (luma - 16) * 298;
                int c = ((row + y0) >> 1) * cstride + ((col + x0) >> 1);
                int uu = full ? u[c] * 7 / 8 : u[c], vv = full ? v[c] * 7 / 8 : v[c];
                out.put((byte) clip((yy + 409 * vv + 128) >> 8, 0, 255));
                out.put((byte) clip((yy - 100 * uu - 208 * vv + 128) >> 8, 0, 255));
                out.put((byte) clip((yy + 516 * uu + 128) >> 8, 0, 255));
                out.put((byte) 255);
            }
        }
        out.flip();
        return out;
    }

    private static int clip(int x, int lo, int hi) {
        return x < lo ? lo : x > hi ? hi : x;
    }
}
