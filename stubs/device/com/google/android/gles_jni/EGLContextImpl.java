// Stand-in (device): replaces the framework's JNI-backed com.google.android.gles_jni.EGLContextImpl,
// whose GLImpl cannot load its natives on the host. It only carries the handle.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * An EGL10 context handle. EGL10's static initializer builds EGL_NO_CONTEXT from it.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    /**
     * There is no GL behind an EGL10 context here; the real GL comes from the device harness.
     */
    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
