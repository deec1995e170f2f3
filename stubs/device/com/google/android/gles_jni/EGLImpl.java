// Stand-in (device): replaces the framework's JNI-backed com.google.android.gles_jni.EGLImpl, which
// javax.microedition.khronos.egl.EGLContext creates in its static initializer and whose natives do
// not exist on the host. It answers like a device with one RGBA8888 config and does no EGL work;
// libGDX only probes it, the real GL comes from the device harness.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL10 as a device with one RGBA8888 config (depth 16, no stencil, no multisampling) reports it.
 */
public class EGLImpl implements EGL10 {
    private static class Display extends EGLDisplay {
    }

    private static class Config extends EGLConfig {
    }

    private static class Surface extends EGLSurface {
    }

    private static final EGLDisplay DISPLAY = new Display();
    private static final EGLConfig CONFIG = new Config();
    private static long nextContext = 1;

    /**
     * attrib_list is ignored and the one config is always returned, unlike real EGL, which returns
     * only configs matching the requested attributes.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        return eglGetConfigs(display, configs, config_size, num_config);
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
        if (configs != null && config_size > 0) {
            configs[0] = CONFIG;
        }
        if (num_config != null) {
            num_config[0] = 1;
        }
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL_RED_SIZE:
            case EGL_GREEN_SIZE:
            case EGL_BLUE_SIZE:
            case EGL_ALPHA_SIZE:
                value[0] = 8;
                return true;
            case EGL_DEPTH_SIZE:
                value[0] = 16;
                return true;
            case EGL_STENCIL_SIZE:
            case EGL_SAMPLES:
                value[0] = 0;
                return true;
            default:
                value[0] = 0;
                return false;
        }
    }

    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
        return new EGLContextImpl(nextContext++);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return new Surface();
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
        return new Surface();
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
        return new Surface();
    }

    /**
     * Always EGL_NO_CONTEXT, even after eglMakeCurrent, whereas real EGL returns the context made
     * current on the calling thread.
     */
    public EGLContext eglGetCurrentContext() {
        return EGL_NO_CONTEXT;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return DISPLAY;
    }

    public EGLDisplay eglGetDisplay(Object native_display) {
        return DISPLAY;
    }

    /**
     * Always EGL_SUCCESS, whereas real EGL reports the thread's last error.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    /**
     * Empty for every name, where real EGL returns vendor, version or extension strings.
     */
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return true;
    }
}
