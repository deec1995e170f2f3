package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws one image-to-video frame onto the encoder's surface, in the layers the editor shows: the
 * background (the cropped background video frame, the fluid simulation, or the cut-out drawn
 * through the effect shader), the cut-out itself, then the sticker overlay. Built on the encoder
 * thread with the encoder's InputSurface current; drawFrame runs on the libGDX thread while the
 * encoder thread has released that surface, and makes it current there for the draw.
 */
@TargetApi(18)
public class AIGSImageToVideoFBOTextureRender {
    private final Activity act;
    private final int width, height;
    private final Array<String> shaderSymbolArray;
    private final ConcurrentHashMap<String, Float> shaderControls;
    private final Texture kernelFxTexture;
    private final Texture noiseTexture;
    private final boolean fluidEffect;
    private final Texture stickerOverlayTexture;

    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    private SpriteBatch batch;
    private ShaderProgram shader;
    private CacheTextureRender textureRender;
    private int fluidTexture = 0;
    private float lastShaderTime = -1;

    public AIGSImageToVideoFBOTextureRender(Activity act, int width, int height, int rotation,
                                            Array<String> shaderSymbolArray,
                                            ConcurrentHashMap<String, Float> shaderControls,
                                            Texture kernelFxTexture, Texture noiseTexture,
                                            boolean fluidEffect, Texture stickerOverlayTexture) {
        this.act = act;
        this.width = width;
        this.height = height;
        this.shaderSymbolArray = shaderSymbolArray;
        this.shaderControls = shaderControls;
        this.kernelFxTexture = kernelFxTexture;
        this.noiseTexture = noiseTexture;
        this.fluidEffect = fluidEffect;
        this.stickerOverlayTexture = stickerOverlayTexture;
    }

    /** Takes the encoder surface current on this thread and builds the GL objects in it. */
    public void surfaceCreated() {
        eglDisplay = EGL14.eglGetCurrentDisplay();
        eglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        eglContext = EGL14.eglGetCurrentContext();
        batch = new SpriteBatch();
        textureRender = new CacheTextureRender(width, height);
    }

    /**
     * Draws the frame at shaderTimeSeconds; libGDX thread. videoBgrTexture is null without a
     * background video; videoBgrCropRect is its crop in texels, y down.
     */
    public void drawFrame(Texture sourceImage, Texture videoBgrTexture, Rectangle videoBgrCropRect,
                          float shaderTimeSeconds) {
        boolean drawFluid = fluidEffect && videoBgrTexture == null;
        if (drawFluid) {
            // The fluid shader's frame buffers belong to libGDX's context, so it runs before the
            // switch; only its output texture is shared with the encoder's context.
            PlatformAPI platformAPI = (PlatformAPI) act;
            if (fluidTexture == 0) {
                // The handle of the export fluid shader's output texture, -1 if there is none.
                fluidTexture = platformAPI.resetFluidShaderForExport();
            }
            if (fluidTexture > 0) {
                float dt = lastShaderTime < 0 ? 1 / 30f : shaderTimeSeconds - lastShaderTime;
                platformAPI.renderFluidShader(dt, false);
            }
        }
        lastShaderTime = shaderTimeSeconds;

        EGLDisplay savedDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext savedContext = EGL14.eglGetCurrentContext();
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("Cannot make the encoder surface current");
        }
        try {
            Gdx.gl.glViewport(0, 0, width, height);
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            if (drawFluid && fluidTexture > 0) {
                textureRender.drawTexture(fluidTexture, false);
            }
            batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
            if (videoBgrTexture == null && !drawFluid && shaderSymbolArray != null && shaderSymbolArray.size > 0) {
                if (shader == null) {
                    shader = AIGSFBOOutputSurface.buildShader(shaderSymbolArray);
                }
                batch.setShader(shader);
                batch.begin();
                AIGSFBOOutputSurface.setShaderUniforms(shader, width, height, shaderTimeSeconds,
                        shaderControls, kernelFxTexture, noiseTexture);
                batch.draw(sourceImage, 0, 0, width, height);
                batch.end();
            }
            batch.setShader(null);
            batch.begin();
            if (videoBgrTexture != null) {
                batch.draw(videoBgrTexture, 0, 0, width, height, (int) videoBgrCropRect.x,
                        (int) videoBgrCropRect.y, (int) videoBgrCropRect.width, (int) videoBgrCropRect.height,
                        false, false);
            }
            batch.draw(sourceImage, 0, 0, width, height);
            if (stickerOverlayTexture != null) {
                batch.draw(stickerOverlayTexture, 0, 0, width, height);
            }
            batch.end();
            Gdx.gl.glFinish();
        } finally {
            EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
        }
    }

    /** Frees the GL objects; their deletes are no-ops once the encoder's context is gone. */
    public void dispose() {
        if (batch != null) batch.dispose();
        if (shader != null) shader.dispose();
    }
}
