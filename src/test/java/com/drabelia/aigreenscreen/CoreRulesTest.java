package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.ScreenUtils;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;
import com.drabelia.aigreenscreen.effects.image.BoxBlurFilter;
import com.drabelia.aigreenscreen.effects.image.MaskDilateFilter;
import com.drabelia.aigreenscreen.effects.image.MaskErodeFilter;
import com.drabelia.aigreenscreen.effects.image.MaskInvertFilter;
import com.drabelia.aigreenscreen.effects.image.ScaleFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rules of the core classes that the editor, mask editor and mixer jobs rest on. */
@RunWith(DeviceRunner.class)
public class CoreRulesTest {
    private static final String SRC = "src/main/java/com/drabelia/aigreenscreen/";
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    /**
     * Every symbol set ImageEditScreen builds for animations 18-37, and every EditScreen mixer
     * symbol alone and all together, read from the callers' sources: the builder knows the
     * symbol, each control the caller sets is a live uniform, the shader compiles as GLSL ES 1.00
     * too, and the program links, takes the SpriteBatch's uniforms and draws opaque. The
     * animations must not use u_texture_fx, which the editor never binds. With no symbol the
     * texture passes through, RGB of transparent pixels included.
     */
    @Test
    public void callersShaderSymbolSetsCompileAndDrawOpaque() throws Exception {
        device.start(null, 64, 64);
        List<Map<String, Float>> animations = new ArrayList<>();
        String image = read("ImageEditScreen.java");
        image = image.substring(image.indexOf("[18]"), image.indexOf("effectNameArray[38]"));
        for (String branch : image.split("effectNameArray\\[")) {
            Map<String, Float> set = new LinkedHashMap<>();
            for (Matcher m = Pattern.compile("defineSymbol\\(\"(\\w+)\"").matcher(branch); m.find(); ) set.put(m.group(1), null);
            for (Matcher m = Pattern.compile("defineControl\\(\"(\\w+)\", ([\\d.]+)f").matcher(branch); m.find(); ) {
                set.put(m.group(1), Float.parseFloat(m.group(2)));
            }
            animations.add(set);
        }
        assertEquals(20, animations.size());
        List<Map<String, Float>> mixer = new ArrayList<>();
        Map<String, Float> all = new LinkedHashMap<>();
        Matcher b = Pattern.compile("add\\w*Button\\(\"(\\w+)\"([^;]*);").matcher(read("EditScreen.java"));
        while (b.find()) {
            Map<String, Float> set = new LinkedHashMap<>();
            set.put(b.group(1), null);
            Matcher c = Pattern.compile("new String\\[\\]\\s*\\{([^}]*)\\}").matcher(b.group(2));
            if (c.find()) {
                for (Matcher n = Pattern.compile("\"(\\w+)\"").matcher(c.group(1)); n.find(); ) set.put(n.group(1), 0.5f);
            }
            mixer.add(set);
            all.putAll(set);
        }
        assertTrue(mixer.size() >= 80);

        Texture noise = Jobs.app(device).getCommonAssetManager().get("textures/noise.png", Texture.class);
        // Left half transparent red (as transparency() leaves the background), right half opaque blue.
        Texture texture = device.onGl(() -> new Texture(pixmap(4, 1, 0xff000000, 0xff000000, 0x0000ffff, 0x0000ffff)));
        SpriteBatchShaderBuilder builder = SpriteBatchShaderBuilder.getInstance();
        builder.undefineSymbols();
        String plain = builder.getFragmentSource();
        assertArrayEquals(new int[] {0xff0000ff, 0xff0000ff, 0x0000ffff, 0x0000ffff}, draw(texture, noise, null, true));
        for (Map<String, Float> set : animations) {
            assertFalse(set + " uses u_texture_fx", draw(texture, noise, set, true).length == 0);
        }
        for (Map<String, Float> set : mixer) {
            draw(texture, noise, set, false);
            assertNotEquals(set + " unknown to the builder", plain, builder.getFragmentSource());
        }
        // Modifiers alone (FLOWIMPACTMOD) have nothing to act on, so controls are checked only
        // when everything is on.
        draw(texture, noise, all, true);
    }

    /**
     * Defines the set (symbols have no value) as its caller does, draws the texture through the
     * builder's shader with the callers' uniforms, checks the program (with live, that every
     * control is a uniform in use) and the opaque output, and returns the pixels, or none when
     * u_texture_fx is in use.
     */
    private int[] draw(Texture texture, Texture noise, Map<String, Float> set, boolean live) throws Exception {
        SpriteBatchShaderBuilder builder = SpriteBatchShaderBuilder.getInstance();
        builder.undefineSymbols();
        if (set != null) {
            set.forEach((name, value) -> {
                if (value == null) builder.defineSymbol(name);
                else builder.defineControl(name, value);
            });
        }
        return device.onGl(() -> {
            // A phone compiles GLSL ES 1.00, which the desktop GL checks when asked for it.
            ShaderProgram es = new ShaderProgram("#version 100\n" + builder.getVertexSource(),
                    "#version 100\n" + builder.getFragmentSource());
            assertTrue(set + " (GLSL ES): " + es.getLog(), es.isCompiled());
            es.dispose();
            ShaderProgram program = new ShaderProgram(builder.getVertexSource(), builder.getFragmentSource());
            assertTrue(set + ": " + program.getLog(), program.isCompiled());
            for (String control : builder.getControls().keySet()) {
                assertTrue(set + " ignores " + control, !live || program.hasUniform(control));
            }
            SpriteBatch batch = new SpriteBatch(1, program);
            int[] px = render(batch, texture, () -> {
                if (program.hasUniform("iAspect")) program.setUniformf("iAspect", 4f);
                if (program.hasUniform("iGlobalTime")) program.setUniformf("iGlobalTime", 1.7f);
                if (program.hasUniform("u_resmult")) program.setUniformf("u_resmult", 1f, 0.25f);
                builder.getControls().forEach((name, value) -> {
                    if (program.hasUniform(name)) program.setUniformf(name, value);
                });
                if (program.hasUniform("u_texture_noise")) {
                    program.setUniformi("u_texture_noise", 2);
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
                    noise.bind();
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                }
            });
            boolean fx = program.hasUniform("u_texture_fx");
            batch.dispose();
            program.dispose();
            for (int p : px) assertEquals(set + " is not opaque", 255, p & 255);
            return fx ? new int[0] : px;
        });
    }

    /**
     * The mask tools' filters: erode and dilate move the edge by one pixel per round, and the
     * mask keeps its colour; blur leaves a flat image as it is but softens an edge; invert gives
     * the colour where the mask is empty; a zoom drawn onto a picture blends over it.
     */
    @Test
    public void maskFiltersMoveTheEdgeAndKeepTheColour() {
        GdxNativesLoader.load();
        int colour = 0x00ffffff;
        int[] square = new int[81];
        for (int i = 0; i < 81; i++) square[i] = Math.abs(i % 9 - 4) <= 2 && Math.abs(i / 9 - 4) <= 2 ? colour : 0;
        Pixmap mask = pixmap(9, 9, square);
        for (int rounds = 1; rounds <= 2; rounds++) {
            int[] eroded = Jobs.pixels(new MaskErodeFilter(rounds).filter(mask, null));
            int[] dilated = Jobs.pixels(new MaskDilateFilter(rounds).filter(mask, null));
            for (int i = 0; i < 81; i++) {
                int d = Math.max(Math.abs(i % 9 - 4), Math.abs(i / 9 - 4));
                // Eroded pixels need only lose their alpha.
                int e = (eroded[i] & 255) == 255 ? eroded[i] : eroded[i] & 255;
                assertEquals("eroded " + rounds + " at " + i, d <= 2 - rounds ? colour : 0, e);
                assertEquals("dilated " + rounds + " at " + i, d <= 2 + rounds ? colour : 0, dilated[i]);
            }
        }

        int[] flat = new int[35];
        Arrays.fill(flat, 0x336699cc);
        assertArrayEquals(flat, Jobs.pixels(new BoxBlurFilter(2.5f, 1.3f, 3).filter(pixmap(7, 5, flat), null)));
        int[] edge = Jobs.pixels(new BoxBlurFilter(1f, 1f, 2).filter(mask, null));
        assertTrue((edge[4 * 9 + 6] & 255) > 0 && (edge[4 * 9 + 6] & 255) < 255 && (edge[4 * 9 + 4] & 255) == 255);

        assertArrayEquals(new int[] {0xd4710000, 0xd47100c0},
                Jobs.pixels(new MaskInvertFilter(-730791744).filter(pixmap(2, 1, colour, 0), null)));

        int[] red = new int[25], clear = new int[25];
        Arrays.fill(red, 0xff0000ff);
        Arrays.fill(clear, 0x0000ff00);
        Pixmap picture = pixmap(5, 5, red);
        assertSame(picture, new ScaleFilter(1.2f).filter(pixmap(5, 5, clear), picture));
        assertArrayEquals(red, Jobs.pixels(picture));
    }

    /**
     * Undo over a mask that blends when drawn on: steps come back last first, exactly
     * (transparent pixels keep their RGB), into the pixmap and into the texture the screen shows,
     * and the mask keeps its blending.
     */
    @Test
    public void undoRestoresTheMaskExactly() throws Exception {
        device.start(null, 64, 64);
        int[] before = new int[64];
        for (int i = 0; i < 64; i++) before[i] = i % 8 < 4 ? 0x12345600 + i : 0x00ffffff;
        Pixmap mask = pixmap(8, 8, before);
        mask.setBlending(Pixmap.Blending.SourceOver);
        int[][] result = device.onGl(() -> {
            Texture texture = new Texture(mask);
            UndoManager undo = new UndoManager(mask, texture);
            undo.addStep(new Rectangle(2, 2, 4, 4));
            mask.setColor(1, 0, 0, 1);
            mask.fillRectangle(2, 2, 4, 4);
            int[] stroke = Jobs.pixels(mask);
            undo.addStep(new Rectangle(-3, -3, 20, 20));
            mask.getPixels().asIntBuffer().put(new int[64]);
            texture.draw(mask, 0, 0);
            undo.restoreStep();
            int[] first = Jobs.pixels(mask);
            undo.restoreStep();
            undo.restoreStep();
            SpriteBatch batch = new SpriteBatch(1);
            int[] shown = render(batch, texture, null);
            batch.dispose();
            undo.dispose();
            texture.dispose();
            return new int[][] {stroke, first, Jobs.pixels(mask), shown};
        });
        assertArrayEquals(result[0], result[1]);
        assertArrayEquals(before, result[2]);
        assertArrayEquals(before, result[3]);
        assertEquals(Pixmap.Blending.SourceOver, mask.getBlending());
    }

    /**
     * One ChromaKeyFBO reused as the mask editor does: each key removes its colour, the
     * tolerance decides how far from it, the alpha key takes the source's alpha, rows keep the
     * source's order, and the caller's pixmap outlives the FBO and replaces what it is drawn on.
     */
    @Test
    public void chromaKeyKeysByChannelAndTolerance() throws Exception {
        device.start(null, 64, 64);
        // Top: green, blue, red, white; below: light green, clear, grey, black.
        Pixmap source = pixmap(4, 2, 0x00ff00ff, 0x0000ffff, 0xff0000ff, 0xffffffff,
                0x64c864ff, 0xffffff00, 0x808080ff, 0x000000ff);
        List<int[]> masks = device.onGl(() -> {
            Texture texture = new Texture(source);
            ChromaKeyFBO chroma = new ChromaKeyFBO(texture, 0, 0.5f);
            List<int[]> out = new ArrayList<>();
            float[][] runs = {{0, 0.5f}, {0, 0.1f}, {1, 0.5f}, {2, 0.5f}, {3, 0.5f}};
            Pixmap last = null;
            for (float[] run : runs) {
                chroma.update((int) run[0], run[1], new float[] {0.831f, 0, 0, 1}, false);
                last = chroma.getChromaPixmap();
                out.add(Jobs.pixels(last));
            }
            chroma.dispose();
            texture.dispose();
            out.add(Jobs.pixels(last));
            assertEquals(Pixmap.Blending.None, last.getBlending());
            return out;
        });
        int[][] alphas = {
            {0, 255, 255, 255, 0, 0, 255, 255},
            {0, 255, 255, 255, 255, 0, 255, 255},
            {255, 0, 255, 255, 255, 0, 255, 255},
            {255, 255, 0, 255, 255, 0, 255, 255},
            {255, 255, 255, 255, 255, 0, 255, 255},
        };
        for (int k = 0; k < alphas.length; k++) {
            for (int i = 0; i < 8; i++) assertEquals("run " + k + " pixel " + i, alphas[k][i], masks.get(k)[i] & 255);
        }
        assertEquals(0xd40000ff, masks.get(0)[1]);
        assertArrayEquals(masks.get(4), masks.get(5));
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(SRC + file)), "UTF-8");
    }

    /** An RGBA8888 pixmap of the given 0xRRGGBBAA pixels, top row first. */
    private static Pixmap pixmap(int w, int h, int... px) {
        Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        p.getPixels().asIntBuffer().put(px);
        return p;
    }

    /**
     * Draws the texture 1:1 into a frame buffer of its size with blending off, running uniforms
     * after begin, and returns the buffer's pixels as 0xRRGGBBAA, top row first. GL thread.
     */
    private static int[] render(SpriteBatch batch, Texture texture, Runnable uniforms) {
        int w = texture.getWidth(), h = texture.getHeight();
        FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
        fbo.begin();
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        batch.disableBlending();
        batch.begin();
        if (uniforms != null) uniforms.run();
        batch.draw(texture, 0, 0, w, h);
        batch.end();
        byte[] bytes = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
        fbo.end();
        fbo.dispose();
        int[] px = new int[w * h];
        ByteBuffer.wrap(bytes).asIntBuffer().get(px);
        return px;
    }
}
