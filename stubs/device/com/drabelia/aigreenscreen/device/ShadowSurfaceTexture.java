// Stand-in (device): a Robolectric shadow of android.graphics.SurfaceTexture, replacing the phone's
// buffer queue between a video decoder and a GL texture. A decoder's rendered frame is
// kept here and onFrameAvailable is called at once; updateTexImage uploads the frame into the
// texture (GL_TEXTURE_2D, which the GLES shadow uses for external textures).
package com.drabelia.aigreenscreen.device;

import android.graphics.SurfaceTexture;

import org.lwjgl.opengl.GL11;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/** A SurfaceTexture fed by {@link ShadowMediaCodec} decoders. */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTexture {
    @RealObject
    private SurfaceTexture real;
    private int texName;
    private SurfaceTexture.OnFrameAvailableListener listener;
    private ByteBuffer frame;
    private int width, height;

    @Implementation
    protected void __constructor__(int texName) {
        this.texName = texName;
    }

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.listener = listener;
    }

    /** A decoder rendered a frame: RGBA rows, top row first. */
    void queueFrame(ByteBuffer rgba, int w, int h) {
        SurfaceTexture.OnFrameAvailableListener l;
        synchronized (this) {
            frame = rgba;
            width = w;
            height = h;
            l = listener;
        }
        if (l != null) l.onFrameAvailable(real);
    }

    /** Uploads the latest frame into the texture, on the thread holding its context. */
    @Implementation
    protected synchronized void updateTexImage() {
        if (frame == null) return;
        frame.position(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texName);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, frame);
    }

    /** As on a device: the image's top row is at t = 1, so t is flipped. */
    @Implementation
    protected void getTransformMatrix(float[] mtx) {
        float[] flip = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
        System.arraycopy(flip, 0, mtx, 0, 16);
    }

    @Implementation
    protected void release() {
    }
}
