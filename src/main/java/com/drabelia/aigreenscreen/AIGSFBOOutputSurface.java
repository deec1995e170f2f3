package com.drabelia.aigreenscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.drabelia.aigreenscreen.effects.image.BoxBlurFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The video decoder's output surface for an export. Each decoded frame is drawn upright into a
 * frame buffer, then, when the export was started from the RenderScreen, given the AI mask and
 * the current ImageEditScreen effect, and drawn through the effect shader onto the encoder's
 * surface in the source orientation. Built on the encoder thread with the encoder's InputSurface
 * current; drawImage runs on the libGDX thread while the encoder thread has released that
 * surface, and makes it current there for the draw.
 */
@TargetApi(18)
public class AIGSFBOOutputSurface {
    private final Activity act;
    private final Array<String> shaderSymbolArray;
    private final ConcurrentHashMap<String, Float> shaderControls;
    private final Texture kernelFxTexture;
    private final Texture noiseTexture;
    private final int width, height, rotation;
    // Display-oriented frame size.
    private final int frameWidth, frameHeight;

    private final EGLDisplay eglDisplay;
    private final EGLSurface eglSurface;
    private final EGLContext eglContext;
    private final ExtractVideoFramesToTexture.OESDraw oes;
    private FrameBuffer frameFBO;
    private SpriteBatch batch;
    private ShaderProgram shader;

    public AIGSFBOOutputSurface(Activity act, Array<String> shaderSymbolArray,
                                ConcurrentHashMap<String, Float> shaderControls, Texture kernelFxTexture,
                                Texture noiseTexture, int width, int height, int rotationDegrees) {
        this.act = act;
        this.shaderSymbolArray = shaderSymbolArray;
        this.shaderControls = shaderControls;
        this.kernelFxTexture = kernelFxTexture;
        this.noiseTexture = noiseTexture;
        this.width = width;
        this.height = height;
        this.rotation = rotationDegrees;
        boolean swap = rotationDegrees == 90 || rotationDegrees == 270;
        frameWidth = swap ? height : width;
        frameHeight = swap ? width : height;
        eglDisplay = EGL14.eglGetCurrentDisplay();
        eglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        eglContext = EGL14.eglGetCurrentContext();
        oes = new ExtractVideoFramesToTexture.OESDraw();
    }

    /** The Surface the decoder renders into. */
    public Surface getSurface() {
        return oes.surface;
    }

    /** Waits for the frame just released to the surface and latches it. */
    public void awaitNewImage() {
        if (!oes.awaitNewImage(2500)) {
            throw new RuntimeException("Timed out waiting for a decoded frame");
        }
    }

    /**
     * Draws the latched frame onto the encoder surface; libGDX thread. secondsSinceTrimBegin is
     * the frame's time, the shader time and the background video time.
     */
    public void drawImage(float secondsSinceTrimBegin) {
        EGLDisplay savedDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext savedContext = EGL14.eglGetCurrentContext();
        RenderScreen renderScreen = RenderScreen.getInstance();
        ImageEditScreen editScreen = ImageEditScreen.getInstance();
        boolean aiPass = renderScreen != null && editScreen != null
                && ((Game) Gdx.app.getApplicationListener()).getScreen() == renderScreen;
        Pixmap frame = null;
        makeEncoderSurfaceCurrent();
        try {
            if (batch == null) {
                frameFBO = new FrameBuffer(Pixmap.Format.RGBA8888, frameWidth, frameHeight, false);
                batch = new SpriteBatch();
                shader = buildShader(shaderSymbolArray);
            }
            frameFBO.begin();
            oes.draw(rotation, true);
            if (aiPass) {
                frame = new Pixmap(frameWidth, frameHeight, Pixmap.Format.RGBA8888);
                Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
                Gdx.gl.glReadPixels(0, 0, frameWidth, frameHeight, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, frame.getPixels());
            }
            frameFBO.end();
        } finally {
            EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
        }

        // The editor's mask and effect code runs in libGDX's own context.
        Pixmap effectPixmap = null;
        if (aiPass) {
            effectPixmap = applyEffect(editScreen, frame, secondsSinceTrimBegin);
            frame.dispose();
            renderScreen.updatePreviewTexture(effectPixmap);
        }

        Texture effectTexture = null;
        makeEncoderSurfaceCurrent();
        try {
            Texture source = frameFBO.getColorBufferTexture();
            if (effectPixmap != null) {
                effectTexture = new Texture(effectPixmap);
                source = effectTexture;
            }
            Gdx.gl.glViewport(0, 0, width, height);
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
            batch.setShader(shader);
            batch.begin();
            setShaderUniforms(shader, frameWidth, frameHeight, secondsSinceTrimBegin, shaderControls,
                    kernelFxTexture, noiseTexture);
            // The upright frame is turned back by the source rotation; the muxer's orientation
            // hint turns it upright again on playback.
            batch.draw(source, (width - frameWidth) / 2f, (height - frameHeight) / 2f,
                    frameWidth / 2f, frameHeight / 2f, frameWidth, frameHeight, 1, 1, rotation,
                    0, 0, source.getWidth(), source.getHeight(), false, false);
            batch.end();
            Gdx.gl.glFinish();
        } finally {
            if (effectTexture != null) {
                effectTexture.dispose();
            }
            if (effectPixmap != null) {
                effectPixmap.dispose();
            }
            EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
        }
    }

    /** Releases the decoder's Surface and the GL objects; the encoder surface must be current. */
    public void release() {
        oes.release();
        if (batch != null) {
            frameFBO.dispose();
            batch.dispose();
            shader.dispose();
        }
    }

    private void makeEncoderSurfaceCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("Cannot make the encoder surface current");
        }
    }

    /** The AI mask, softened like the editor's, and the editor's current effect, as a new Pixmap. */
    private Pixmap applyEffect(ImageEditScreen editScreen, Pixmap frame, float seconds) {
        Pixmap mask = editScreen.calculateMask(frame);
        Pixmap softMask = mask;
        if (editScreen.maskNeedsBlurring()) {
            float radius = ((PlatformAPI) act).getImageProcessingSize() / 500f;
            softMask = new BoxBlurFilter(radius, radius, 2).filter(mask, null);
        }
        Pixmap effectPixmap = editScreen.getEffectPixmap(frame, editScreen.currentEffectName, mask, softMask,
                true, seconds);
        if (softMask != mask) {
            softMask.dispose();
        }
        mask.dispose();
        if (effectPixmap == null) {
            throw new IllegalStateException("No effect result for " + editScreen.currentEffectName);
        }
        return effectPixmap;
    }

    /**
     * Compiles the effect shader for the given symbols. The shared builder's own symbols and
     * controls are put back afterwards. Call on the libGDX thread.
     */
    static ShaderProgram buildShader(Array<String> symbols) {
        SpriteBatchShaderBuilder builder = SpriteBatchShaderBuilder.getInstance();
        Array<String> savedSymbols = builder.getSymbolArray();
        Map<String, Float> savedControls = new HashMap<String, Float>(builder.getControls());
        builder.undefineSymbols();
        if (symbols != null) {
            for (String symbol : symbols) {
                builder.defineSymbol(symbol);
            }
        }
        String vertexSource = builder.getVertexSource();
        String fragmentSource = builder.getFragmentSource();
        builder.undefineSymbols();
        for (String symbol : savedSymbols) {
            builder.defineSymbol(symbol);
        }
        for (Map.Entry<String, Float> entry : savedControls.entrySet()) {
            builder.defineControl(entry.getKey(), entry.getValue());
        }
        ShaderProgram program = new ShaderProgram(vertexSource, fragmentSource);
        if (!program.isCompiled()) {
            throw new IllegalStateException("Effect shader: " + program.getLog());
        }
        return program;
    }

    /** Sets the effect uniforms the on-screen renderers set, each only if the shader has it. */
    static void setShaderUniforms(ShaderProgram program, int w, int h, float seconds,
                                  Map<String, Float> controls, Texture kernelFxTexture, Texture noiseTexture) {
        if (program.hasUniform("iAspect")) program.setUniformf("iAspect", w / (float) h);
        if (program.hasUniform("iGlobalTime")) program.setUniformf("iGlobalTime", seconds);
        if (program.hasUniform("u_resmult")) {
            if (w > h) program.setUniformf("u_resmult", 1.0f, h / (float) w);
            else program.setUniformf("u_resmult", w / (float) h, 1.0f);
        }
        if (controls != null) {
            for (Map.Entry<String, Float> entry : controls.entrySet()) {
                if (program.hasUniform(entry.getKey())) program.setUniformf(entry.getKey(), entry.getValue());
            }
        }
        if (kernelFxTexture != null && program.hasUniform("u_texture_fx")) {
            program.setUniformi("u_texture_fx", 1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            kernelFxTexture.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
        if (noiseTexture != null && program.hasUniform("u_texture_noise")) {
            program.setUniformi("u_texture_noise", 2);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            noiseTexture.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
    }
}
