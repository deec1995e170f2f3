package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Trimmer engine behind the trimmer* calls of one trimmer id. extractFramesInit opens the file on
 * its own thread and serves decodeFrame requests from other threads until stop() is called.
 * Frames are decoded into an offscreen EGL context of that thread and handed over as RGBA rows,
 * top row first, which the calling thread copies into its Pixmap or uploads into its texture.
 */
@TargetApi(18)
public class ExtractVideoFramesToTexture {
    private static final String TAG = "ExtractVideoFrames";
    private static final int TIMEOUT_USEC = 10000;
    /** How long decodeFrame waits for the decoder thread before it answers "not yet". */
    private static final long DECODE_WAIT_MS = 100;
    /** Half a frame at 30 fps: a frame this close to the target is the target's frame. */
    private static final long HALF_FRAME_US = 16666;

    /**
     * The last opened file, and the last saved trim range, which a restart with a null path
     * (trimmerRun(0, null)) reopens and keeps.
     */
    private static volatile String lastPath;
    private static volatile float lastBegin, lastEnd;
    private static volatile boolean lastAccepted;

    private final Object lock = new Object();
    private volatile boolean stopped = false;
    private volatile boolean opened = false;
    private volatile boolean failed = false;

    private volatile long lastFramePresentationUs = -1;
    private volatile long currentFramePresentationUs = -1;
    private volatile Vector2 origSize = new Vector2(0, 0);
    private volatile int width = -1;
    private volatile int height = -1;
    private volatile float begin = 0;
    private volatile float end = 0;
    private volatile boolean acceptedResult = false;
    private volatile int sourceVideoBitRate = -1;

    // The pending request and the last result, guarded by lock. A result answers the request with
    // the same seek flag, target and size.
    private boolean requestPending = false;
    private boolean requestSeek;
    private long requestUs;
    private int requestW, requestH;
    private ByteBuffer resultPixels;
    private boolean resultSeek;
    private long resultUs = Long.MIN_VALUE;
    private int resultW, resultH;

    /**
     * Opens the file, then decodes frames on request until stop() is called. Returns the number of
     * video samples in the file. Throws if the file has no video track.
     */
    public int extractFramesInit(String path) throws Exception {
        if (path == null) {
            path = lastPath;
            begin = lastBegin;
            end = lastEnd;
            acceptedResult = lastAccepted;
        }
        if (path == null) {
            throw new IllegalArgumentException("No video path");
        }
        lastPath = path;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        FrameReader reader = null;
        int numFrames = 0;
        try {
            extractor.setDataSource(path);
            int track = findVideoTrack(extractor);
            if (track < 0) {
                throw new IllegalStateException("No video track in " + path);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            int rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);
            origSize = (rotation == 90 || rotation == 270) ? new Vector2(h, w) : new Vector2(w, h);
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                sourceVideoBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }

            // The sample index gives the frame count and the last presentation time. A sample
            // time that repeats ends the scan as well, so a stalled extractor cannot hold it.
            long lastUs = 0;
            long sampleUs = extractor.getSampleTime();
            while (sampleUs >= 0 && !stopped) {
                lastUs = Math.max(lastUs, sampleUs);
                numFrames++;
                if (!extractor.advance() || extractor.getSampleTime() == sampleUs) break;
                sampleUs = extractor.getSampleTime();
            }
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            reader = new FrameReader();
            reader.rotation = rotation;
            format.setInteger("rotation-degrees", 0);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, reader.oes.surface, null, 0);
            decoder.start();
            lastFramePresentationUs = lastUs;
            opened = true;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!stopped) {
                boolean seek;
                long targetUs;
                int outW, outH;
                synchronized (lock) {
                    if (!requestPending) {
                        lock.wait(100);
                        continue;
                    }
                    seek = requestSeek;
                    targetUs = requestUs;
                    outW = requestW;
                    outH = requestH;
                }
                if (currentFramePresentationUs >= 0
                        && Math.abs(targetUs - currentFramePresentationUs) < HALF_FRAME_US) {
                    // The current frame is the target's frame.
                    publish(reader, outW, outH, seek, targetUs);
                    continue;
                }
                if (seek || targetUs < currentFramePresentationUs || currentFramePresentationUs < 0) {
                    extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    decoder.flush();
                    inputDone = false;
                    outputDone = false;
                } else if (outputDone) {
                    // Past the end of the stream the last frame stays the answer.
                    publish(reader, outW, outH, seek, targetUs);
                    continue;
                }
                // Decode forward until a frame at or after the target (within half a frame).
                boolean frameReady = false;
                while (!stopped && !frameReady && !outputDone) {
                    if (!inputDone) {
                        int inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inIndex >= 0) {
                            ByteBuffer inBuf = decoder.getInputBuffers()[inIndex];
                            int size = extractor.readSampleData(inBuf, 0);
                            if (size < 0) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    if (outIndex >= 0) {
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        boolean render = info.size > 0 && (info.presentationTimeUs >= targetUs - HALF_FRAME_US || eos);
                        decoder.releaseOutputBuffer(outIndex, render);
                        if (render && reader.oes.awaitNewImage(500)) {
                            currentFramePresentationUs = info.presentationTimeUs;
                            frameReady = true;
                        }
                        if (eos) {
                            outputDone = true;
                        }
                    }
                }
                if (!stopped) {
                    publish(reader, outW, outH, seek, targetUs);
                }
            }
        } catch (Exception e) {
            failed = true;
            throw e;
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    Log.d(TAG, "decoder stop: " + e.getMessage());
                }
                decoder.release();
            }
            extractor.release();
            if (reader != null) {
                reader.release();
            }
        }
        return numFrames;
    }

    /** The index of the extractor's first video track, -1 when it has none. */
    static int findVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /** Renders the current frame at the requested size and answers the pending request. */
    private void publish(FrameReader reader, int outW, int outH, boolean seek, long targetUs) {
        ByteBuffer pixels = reader.read(outW, outH);
        synchronized (lock) {
            resultPixels = pixels;
            resultSeek = seek;
            resultUs = targetUs;
            resultW = outW;
            resultH = outH;
            requestPending = false;
            lock.notifyAll();
        }
    }

    /**
     * Returns 1 when the frame at targetTimeSec (seconds, file time) is in the target texture (GL
     * thread) or in returnPixmap. The decoder thread decodes it while this call waits up to
     * DECODE_WAIT_MS; if it is not done by then the answer is 0, and the caller repeats the call
     * until it gets 1. -1 once the file failed to open.
     */
    public int decodeFrame(boolean seek, float targetTimeSec, int targetTexture, Pixmap returnPixmap) {
        if (failed) return -1;
        long targetUs = (long) (targetTimeSec * 1000000L);
        int outW, outH;
        if (returnPixmap != null) {
            outW = returnPixmap.getWidth();
            outH = returnPixmap.getHeight();
        } else {
            outW = width > 0 ? width : (int) origSize.x;
            outH = height > 0 ? height : (int) origSize.y;
        }
        if (outW <= 0 || outH <= 0) return 0;
        ByteBuffer pixels;
        synchronized (lock) {
            if (!hasResult(seek, targetUs, outW, outH)) {
                if (!requestPending || requestSeek != seek || requestUs != targetUs) {
                    requestPending = true;
                    requestSeek = seek;
                    requestUs = targetUs;
                    requestW = outW;
                    requestH = outH;
                    lock.notifyAll();
                }
                long deadline = System.currentTimeMillis() + DECODE_WAIT_MS;
                long left;
                while (!hasResult(seek, targetUs, outW, outH) && !failed && !stopped
                        && (left = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                if (!hasResult(seek, targetUs, outW, outH)) {
                    return 0;
                }
            }
            pixels = resultPixels;
        }
        pixels.position(0);
        if (returnPixmap != null) {
            ByteBuffer dst = returnPixmap.getPixels();
            dst.position(0);
            dst.put(pixels);
            dst.position(0);
        } else if (targetTexture != -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTexture);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outW, outH, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glFinish();
        }
        pixels.position(0);
        return 1;
    }

    private boolean hasResult(boolean seek, long targetUs, int outW, int outH) {
        return resultPixels != null && resultSeek == seek && resultUs == targetUs
                && resultW == outW && resultH == outH;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /** Display-oriented frame size, valid once the file is open. */
    public Vector2 getOrigSize() {
        return origSize;
    }

    /** Presentation time of the last frame in µs, -1 until the file is open. */
    public long getLastFramePresentationUs() {
        return opened ? lastFramePresentationUs : -1;
    }

    public long getCurrentFramePresentationUs() {
        return currentFramePresentationUs;
    }

    public float getBegin() {
        return begin;
    }

    public float getEnd() {
        return end;
    }

    public void setBegin(float begin) {
        this.begin = begin;
    }

    public void setEnd(float end) {
        this.end = end;
    }

    public boolean isAcceptedResult() {
        return acceptedResult;
    }

    /**
     * Ends the trim. With save the range is stored and the result accepted; otherwise the result
     * is rejected. Unblocks extractFramesInit.
     */
    public void stop(boolean save, float begin, float end) {
        if (save) {
            this.begin = begin;
            this.end = end;
            lastBegin = begin;
            lastEnd = end;
            lastAccepted = true;
        }
        acceptedResult = save;
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public int getSourceVideoBitRate() {
        return sourceVideoBitRate;
    }

    /**
     * Decoder output on an OES texture: a SurfaceTexture and its Surface, and a draw of the
     * latest image into the bound framebuffer, turned upright by the source rotation. Needs a
     * current EGL context when built and when used.
     */
    static class OESDraw {
        private static final String VERTEX_SHADER =
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec2 aPosition;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                "  vTextureCoord = (uSTMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;\n" +
                "}\n";
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";

        final int textureId;
        final SurfaceTexture surfaceTexture;
        final Surface surface;
        private final int program;
        private final float[] stMatrix = new float[16];
        private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        private final Object frameSync = new Object();
        private boolean frameAvailable;

        OESDraw() {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            textureId = tex[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    synchronized (frameSync) {
                        frameAvailable = true;
                        frameSync.notifyAll();
                    }
                }
            });
            surface = new Surface(surfaceTexture);
        }

        /**
         * Waits up to timeoutMs for the decoder's next image and latches it into the texture.
         * Returns false on a timeout.
         */
        boolean awaitNewImage(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (frameSync) {
                while (!frameAvailable) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) return false;
                    try {
                        frameSync.wait(left);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                frameAvailable = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            return true;
        }

        /**
         * Draws the latest image over the whole viewport, rotated clockwise by rotation degrees.
         * With topRowFirst the image top lands on row 0 of the framebuffer, so glReadPixels gives
         * rows in Pixmap order.
         */
        void draw(int rotation, boolean topRowFirst) {
            vertices.position(0);
            float[][] corners = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
            for (float[] c : corners) {
                float x = (c[0] + 1) / 2f;
                float y = (c[1] + 1) / 2f;
                if (topRowFirst) y = 1 - y;
                float u, v;
                if (rotation == 90) {
                    u = 1 - y; v = x;
                } else if (rotation == 180) {
                    u = 1 - x; v = 1 - y;
                } else if (rotation == 270) {
                    u = y; v = 1 - x;
                } else {
                    u = x; v = y;
                }
                vertices.put(c[0]).put(c[1]).put(u).put(v);
            }
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
            int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            int aTex = GLES20.glGetAttribLocation(program, "aTextureCoord");
            vertices.position(0);
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(aPosition);
            vertices.position(2);
            GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(aTex);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTex);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glUseProgram(0);
        }

        void release() {
            surface.release();
            surfaceTexture.release();
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }

        static int buildProgram(String vertexSource, String fragmentSource) {
            int program = GLES20.glCreateProgram();
            int[] shaders = {GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER),
                    GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)};
            String[] sources = {vertexSource, fragmentSource};
            for (int i = 0; i < 2; i++) {
                GLES20.glShaderSource(shaders[i], sources[i]);
                GLES20.glCompileShader(shaders[i]);
                GLES20.glAttachShader(program, shaders[i]);
            }
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            GLES20.glDeleteShader(shaders[0]);
            GLES20.glDeleteShader(shaders[1]);
            if (linked[0] != GLES20.GL_TRUE) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Could not link program: " + log);
            }
            return program;
        }
    }

    /**
     * An offscreen EGL context, current on the thread that builds it, with an OESDraw for a
     * decoder and a framebuffer to read frames back at any size.
     */
    static class FrameReader {
        final OESDraw oes;
        private final EGLDisplay eglDisplay;
        private final EGLContext eglContext;
        private final EGLSurface eglSurface;
        private int fbo, fboTexture, fboW, fboH;
        int rotation;

        FrameReader() {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed");
            }
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] < 1) {
                throw new RuntimeException("No EGL config for frame extraction");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (eglContext == null || eglSurface == null
                    || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("EGL setup for frame extraction failed");
            }
            oes = new OESDraw();
        }

        /** Draws the latest decoded image at w x h and returns its RGBA rows, top row first. */
        ByteBuffer read(int w, int h) {
            if (fbo == 0 || fboW != w || fboH != h) {
                deleteFramebuffer();
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                fboTexture = ids[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexture);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glGenFramebuffers(1, ids, 0);
                fbo = ids[0];
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, fboTexture, 0);
                fboW = w;
                fboH = h;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            GLES20.glViewport(0, 0, w, h);
            oes.draw(rotation, true);
            ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            pixels.position(0);
            return pixels;
        }

        private void deleteFramebuffer() {
            if (fbo != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{fbo}, 0);
                GLES20.glDeleteTextures(1, new int[]{fboTexture}, 0);
                fbo = 0;
            }
        }

        void release() {
            deleteFramebuffer();
            oes.release();
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
    }
}
