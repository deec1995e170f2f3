/*
 * Makes an encoder's input Surface drawable through EGL. The constructor builds each EGL object in
 * turn (display, recordable config, context, window surface) and throws on the first that fails,
 * so a built instance is always complete. The usual order is makeCurrent on the drawing thread,
 * draw, setPresentationTime, then swapBuffers to hand the frame to the encoder. makeUnCurrent lets
 * another thread take the context, and release tears everything down, the Surface included.
 */
package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on an encoder's input Surface, with its own ES2 context that shares
 * objects with the given context (libGDX's), so textures made there can be drawn here.
 */
@TargetApi(18)
public class InputSurface {
    /**
     * Attribute key of the Android recordable extension; it is passed with value 1 so the chosen
     * config can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private Surface surface;

    public InputSurface(Surface surface, EGLContext sharedContext) {
        if (surface == null) {
            throw new NullPointerException("No encoder input surface");
        }
        this.surface = surface;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // Only 8-bit RGB is required, alpha is left unspecified, and the config must render ES2.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            throw new RuntimeException("No recordable EGL config");
        }
        // With a null shared context it falls back to EGL_NO_CONTEXT, so no objects are shared.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        // The window surface wraps the encoder's Surface, so each swap becomes an encoder input
        // frame.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /** Unbinds the context from this thread, so another thread can make it current. */
    public void makeUnCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    /**
     * Unlike makeCurrent, a failure here is returned as false, not thrown.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Stamps the next swapped frame with nsecs, the encoder's presentation time. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    public void release() {
        if (eglDisplay != null) {
            // Unbinds first so the surface and context are not current on this thread when
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        // The Surface is released only after the EGL surface that wraps it is destroyed.
        surface.release();
        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
        surface = null;
    }
}
