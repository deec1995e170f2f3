// Stand-in (device): a Robolectric shadow of android.opengl.GLES20, replacing the device's GLES
// library. On a thread that holds a GLFW context (the harness's, or an EGL14 one of ShadowEGL14) the
// calls go to desktop GL through LWJGL; elsewhere they do nothing and return defaults, as
// Robolectric's own GLES20 does. External (OES) textures are plain 2D textures here, fed by
// ShadowSurfaceTexture, and their shaders are read as desktop GLSL.
package com.drabelia.aigreenscreen.device;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * The GLES20 calls the app makes, forwarded to LWJGL when a GL context is current.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    /** True when the calling thread holds a GLFW context. */
    static boolean hasGL() {
        return GLFW.glfwGetCurrentContext() != 0;
    }

    /**
     * The address of a buffer's position. Like the device's GLES for vertex pointers, it takes
     * direct buffers only.
     */
    private static long address(Buffer b) {
        if (b == null) return 0;
        if (!b.isDirect()) throw new IllegalArgumentException("Must use a native order direct Buffer");
        return MemoryUtil.memAddress(b);
    }

    /** Pixels in a direct buffer: the device's GLES also reads and writes array-backed ones. */
    private static ByteBuffer direct(Buffer b) {
        if (b == null || b.isDirect()) return (ByteBuffer) b;
        ByteBuffer d = ByteBuffer.allocateDirect(b.remaining());
        d.put(((ByteBuffer) b).duplicate()).flip();
        return d;
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        if (hasGL()) GL13.glActiveTexture(texture);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        if (hasGL()) GL20.glAttachShader(program, shader);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        if (hasGL()) GL30.glBindFramebuffer(target, framebuffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        if (hasGL()) GL11.glBindTexture(target(target), texture);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return hasGL() ? GL30.glCheckFramebufferStatus(target) : 0;
    }

    @Implementation
    protected static void glClear(int mask) {
        if (hasGL()) GL11.glClear(mask);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        if (hasGL()) GL11.glClearColor(red, green, blue, alpha);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        if (hasGL()) GL20.glCompileShader(shader);
    }

    @Implementation
    protected static int glCreateProgram() {
        return hasGL() ? GL20.glCreateProgram() : 0;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return hasGL() ? GL20.glCreateShader(type) : 0;
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        if (hasGL()) GL30.glDeleteFramebuffers(Arrays.copyOfRange(framebuffers, offset, offset + n));
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        if (hasGL()) GL20.glDeleteProgram(program);
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        if (hasGL()) GL20.glDeleteShader(shader);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        if (hasGL()) GL11.glDeleteTextures(Arrays.copyOfRange(textures, offset, offset + n));
    }

    @Implementation
    protected static void glDisable(int cap) {
        if (hasGL()) GL11.glDisable(cap);
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int index) {
        if (hasGL()) GL20.glDisableVertexAttribArray(index);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        if (hasGL()) GL11.glDrawArrays(mode, first, count);
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        if (hasGL()) GL20.glEnableVertexAttribArray(index);
    }

    @Implementation
    protected static void glFinish() {
        if (hasGL()) GL11.glFinish();
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        if (hasGL()) GL30.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        if (hasGL()) {
            for (int i = 0; i < n; i++) framebuffers[offset + i] = GL30.glGenFramebuffers();
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        if (hasGL()) {
            for (int i = 0; i < n; i++) textures[offset + i] = GL11.glGenTextures();
        }
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return hasGL() ? GL20.glGetAttribLocation(program, name) : -1;
    }

    @Implementation
    protected static int glGetError() {
        return hasGL() ? GL11.glGetError() : GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (hasGL()) GL11.glGetIntegerv(pname, params);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (hasGL()) params[offset] = GL11.glGetInteger(pname);
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return hasGL() ? GL20.glGetProgramInfoLog(program) : "";
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (hasGL()) params[offset] = GL20.glGetProgrami(program, pname);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return hasGL() ? GL20.glGetUniformLocation(program, name) : -1;
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        if (hasGL()) GL20.glLinkProgram(program);
    }

    @Implementation
    protected static void glPixelStorei(int pname, int param) {
        if (hasGL()) GL11.glPixelStorei(pname, param);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (!hasGL()) return;
        ByteBuffer d = direct(pixels);
        GL11.nglReadPixels(x, y, width, height, format, type, address(d));
        if (d != pixels) ((ByteBuffer) pixels).duplicate().put(d);
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        if (hasGL()) {
            // The external-image extension line goes, its sampler is a 2D one, and a precision
            // line outside an #ifdef GL_ES, which desktop GLSL refuses, is dropped.
            GL20.glShaderSource(shader, string.replaceAll("#extension GL_OES_EGL_image_external\\s*:\\s*require", "")
                    .replace("samplerExternalOES", "sampler2D")
                    .replaceAll("(?m)^\\s*precision\\s+\\w+\\s+float\\s*;", ""));
        }
    }

    /** GL_TEXTURE_EXTERNAL_OES is GL_TEXTURE_2D here. */
    private static int target(int target) {
        return target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? GL11.GL_TEXTURE_2D : target;
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        if (hasGL()) GL11.nglTexImage2D(target, level, internalformat, width, height, border, format, type, address(direct(pixels)));
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        if (hasGL()) GL11.glTexParameteri(target(target), pname, param);
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        if (hasGL()) GL11.nglTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, address(direct(pixels)));
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        if (hasGL()) GL20.glUniform1i(location, x);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        if (hasGL()) GL20.glUniformMatrix4fv(location, transpose, Arrays.copyOfRange(value, offset, offset + 16 * count));
    }

    @Implementation
    protected static void glUseProgram(int program) {
        if (hasGL()) GL20.glUseProgram(program);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (hasGL()) GL20.nglVertexAttribPointer(indx, size, type, normalized, stride, address(ptr));
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        if (hasGL()) GL11.glViewport(x, y, width, height);
    }
}
