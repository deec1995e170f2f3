package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * Chroma key mask of a texture, rendered in a frame buffer of the texture's size. GL thread only.
 * The mask is alpha 1 on the subject and 0 on key-coloured pixels, with a soft edge; its RGB is the
 * mask colour. Keys: 0 green, 1 blue, 2 red, 3 alpha (the source's own alpha, tolerance unused).
 */
public class ChromaKeyFBO {
    static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_texCoords = a_texCoord0;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    /**
     * d is how far the key channel exceeds the larger of the other two. Pixels with d above the
     * threshold are keyed out; the threshold falls from 0.5 to 0 as the tolerance rises to 1, so a
     * higher tolerance removes more pixels.
     */
    static final String FRAGMENT_SHADER = "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform float u_chromakey;\n"
            + "uniform float u_tolerance;\n"
            + "uniform vec4 u_maskColor;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(u_texture, v_texCoords);\n"
            + "    float a;\n"
            + "    if (u_chromakey > 2.5) {\n"
            + "        a = c.a;\n"
            + "    } else {\n"
            + "        float d;\n"
            + "        if (u_chromakey < 0.5) d = c.g - max(c.r, c.b);\n"
            + "        else if (u_chromakey < 1.5) d = c.b - max(c.r, c.g);\n"
            + "        else d = c.r - max(c.g, c.b);\n"
            + "        float threshold = (1.0 - u_tolerance) * 0.5;\n"
            + "        a = (1.0 - smoothstep(threshold, threshold + 0.1, d)) * c.a;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(u_maskColor.rgb, a);\n"
            + "}\n";

    Texture source;
    int width, height;
    int chromakey;
    float tolerance;

    FrameBuffer fbo;
    ShaderProgram shader;
    SpriteBatch batch;
    OrthographicCamera camera;

    public ChromaKeyFBO(Texture source, int chromakey, float tolerance) {
        this.source = source;
        this.chromakey = chromakey;
        this.tolerance = tolerance;
        width = source.getWidth();
        height = source.getHeight();

        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (!shader.isCompiled())
            throw new IllegalStateException("Chroma key shader: " + shader.getLog());
        batch = new SpriteBatch(1, shader);
        // The blend would mix the mask alpha into the cleared buffer; it is written as computed.
        batch.disableBlending();
        // y up, so the read-back in getChromaPixmap has the source pixmap's row order.
        camera = new OrthographicCamera();
        camera.setToOrtho(false, width, height);
    }

    /**
     * Renders the mask now, so the source texture may be disposed afterwards. maskColor is RGBA
     * 0..1; null gives white. preview makes no difference to the rendering.
     */
    public void update(int chromakey, float tolerance, float[] maskColor, boolean preview) {
        this.chromakey = chromakey;
        this.tolerance = tolerance;

        fbo.begin();
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        shader.setUniformf("u_chromakey", (float) chromakey);
        shader.setUniformf("u_tolerance", tolerance);
        if (maskColor != null)
            shader.setUniformf("u_maskColor", maskColor[0], maskColor[1], maskColor[2], maskColor[3]);
        else
            shader.setUniformf("u_maskColor", 1f, 1f, 1f, 1f);
        batch.draw(source, 0, 0, width, height);
        batch.end();
        fbo.end();
    }

    /**
     * Returns a new RGBA8888 pixmap of the source's size holding the last rendered mask. The caller
     * owns it; it outlives dispose(). Blending is None so drawing it onto a mask replaces alpha.
     */
    public Pixmap getChromaPixmap() {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);

        fbo.begin();
        // With the flip flag set, rows come out top to bottom.
        final byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
        fbo.end();

        BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
        return pixmap;
    }

    /**
     * Frees the frame buffer, shader and batch. The source texture belongs to the caller.
     */
    public void dispose() {
        batch.dispose();
        shader.dispose();
        fbo.dispose();
    }
}
