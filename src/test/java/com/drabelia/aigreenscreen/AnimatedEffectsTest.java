package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.os.Environment;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Effects 18-52: shader animations and fluids behind the subject, and their export to a video. */
@RunWith(DeviceRunner.class)
public class AnimatedEffectsTest {
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void animationPlaysBehindTheSubject() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        select(editor, "effect-animation1");
        assertTrue(editor.shaderEffect && editor.imageToVideoEffect);
        BufferedImage first = Jobs.shot(device, "animation-a");
        BufferedImage later = first;
        // The animation runs on real time, so frames are rendered until the picture has moved.
        for (int i = 0; i < 10 && !changed(first, later); i++) {
            device.frames(30);
            later = Jobs.shot(device, "animation-b");
        }
        // The subject (the red disc at the image centre) stays; the picture behind it moves.
        assertTrue(isRed(first.getRGB(270, 480)) && isRed(later.getRGB(270, 480)));
        assertTrue(changed(first, later));
    }

    @Test
    public void fluidPlaysOnPhotoBlackOrWhiteAndRetapRandomises() throws Exception {
        smallSubjectGallery();
        ImageEditScreen editor = Jobs.openImageEditor(device);
        assertTrue(editor.hardwareSupportsFluidEffects);
        select(editor, "effect-fluid1");
        assertTrue(editor.fluidEffect && editor.addColorButton.isVisible());
        // photo -> black: the dye, emitted at the image centre, moves on a black ground.
        assertTrue(Jobs.tap(device, editor, "textures/button-bgrphoto.png"));
        assertEquals(1, editor.bgrType);
        assertFalse(editor.addColorButton.isVisible());
        device.frames(30);
        BufferedImage black = Jobs.shot(device, "fluid-black");
        device.frames(10);
        BufferedImage blackLater = Jobs.shot(device, "fluid-black-later");
        assertTrue(brightness(black.getRGB(60, 600)) < 30);
        assertTrue(brightness(black.getRGB(270, 480)) > 150);
        assertNotEquals(black.getRGB(270, 480), blackLater.getRGB(270, 480));
        // black -> white ground
        assertTrue(Jobs.tap(device, editor, "textures/button-bgrblack.png"));
        assertEquals(2, editor.bgrType);
        device.frames(5);
        assertTrue(brightness(Jobs.shot(device, "fluid-white").getRGB(60, 600)) > 700);
        // white -> photo; add colour off rebuilds the fluid too.
        assertTrue(Jobs.tap(device, editor, "textures/button-bgrwhite.png"));
        assertEquals(0, editor.bgrType);
        assertTrue(Jobs.tap(device, editor, "textures/button-addcolor.png"));
        assertFalse(editor.addColor);
        assertFalse(editor.reloadFluid);
        // A second tap on the selected tile rebuilds it with a random colour scheme.
        assertTrue(Jobs.tap(device, editor, "textures/effect-fluid1.png"));
        assertTrue(editor.randomizeColorScheme);
        device.frame();
        assertFalse(editor.reloadFluid);
        assertEquals(4, editor.mode);
    }

    @Test
    public void saveOnAnimationExportsVideoThenShowAndShare() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        select(editor, "effect-animation2");
        assertTrue(device.frameUntil(editor.saveButton::isVisible, 5000));
        File movies = device.activity().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        int started = Apps.started.size();
        assertTrue(Jobs.tap(device, editor, "textures/button-save.png"));
        // Mode 18 waits for the export's status 2 or 3, then offers Show and Share.
        assertTrue(device.frameUntil(() -> editor.mode == 4, 240000));
        assertEquals(0, device.activity().getExportStatus());
        assertTrue(editor.showButton.isVisible() && !editor.saveButton.isVisible());
        // The video went where the app puts its videos: frames of the animation around the subject.
        String[] written = movies.list();
        assertEquals(1, written.length);
        File mp4 = new File(movies, written[0]);
        List<BufferedImage> frames = Jobs.frames(mp4);
        assertTrue("frames " + frames.size(), frames.size() > 30);
        BufferedImage first = frames.get(0);
        assertTrue(Jobs.near(first.getRGB(first.getWidth() / 2, first.getHeight() / 2), Color.RED));
        // Show and Share point at it.
        assertTrue(Jobs.tap(device, editor, "textures/button-show.png"));
        assertTrue(Jobs.tap(device, editor, "textures/button-share.png"));
        assertEquals(started + 2, Apps.started.size());
        assertTrue(Apps.started.get(started).getDataString().endsWith(mp4.getName()));
    }

    /** Table A and the fluid list: every tile's shader compiles and draws frames. */
    @Test
    public void everyAnimationCompilesAndEveryFluidFlows() throws Exception {
        smallSubjectGallery();
        ImageEditScreen editor = Jobs.openImageEditor(device);
        for (int i = 1; i <= 20; i++) {
            select(editor, "effect-animation" + i);
            assertTrue("animation " + i, editor.effectShaderProgram.isCompiled());
        }
        // On the black ground every splat of dye shows.
        select(editor, "effect-fluid1");
        assertTrue(Jobs.tap(device, editor, "textures/button-bgrphoto.png"));
        for (int i = 1; i <= 15; i++) {
            select(editor, "effect-fluid" + i);
            assertTrue("fluid " + i, flows(editor));
        }
    }

    /**
     * Saving a fluid disposes it for the export (from the GL thread) and rebuilds it afterwards;
     * leaving a fluid for another effect disposes it from the effect worker.
     */
    @Test
    public void fluidComesBackAfterExportAndAfterOtherEffect() throws Exception {
        smallSubjectGallery();
        ImageEditScreen editor = Jobs.openImageEditor(device);
        select(editor, "effect-fluid3");
        assertTrue(Jobs.tap(device, editor, "textures/button-save.png"));
        assertTrue(device.frameUntil(() -> editor.mode == 4, 240000));
        assertFalse(editor.fluidExporting);
        assertTrue(flows(editor));
        select(editor, "effect-animation3");
        select(editor, "effect-fluid1");
        assertTrue(flows(editor));
    }

    /** A frame's sound beyond the encoder's first 1024-byte input goes in slices, each stamped where it starts. */
    @Test
    public void exportSoundSlicesFollowEachOther() {
        AIGSImageToVideoMorphEncoder encoder = new AIGSImageToVideoMorphEncoder();
        encoder.FullPCMAudioSourceBuffer = ByteBuffer.allocate(48000 * 4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 33 333 us is 1600 frames: slices of 256 frames, 5333 us each.
        int slices = 0;
        for (; encoder.PCMdequeueOutputBuffer(33333, 33333, info, 1024) == 0; slices++) {
            assertEquals(slices * 5333L, info.presentationTimeUs);
        }
        assertEquals(7, slices);
    }

    /** Scrolls the effect tile into view, taps it and waits until the editor shows it (mode 4). */
    private void select(ImageEditScreen editor, String effect) throws Exception {
        Jobs.tapTile(device, editor, effect);
        assertTrue(device.frameUntil(() -> editor.mode == 4 && effect.equals(editor.currentEffectName), 30000));
        device.frames(2);
    }

    /** The gallery picture: a small red disc in the top left corner of a white 400 x 300 image. */
    private static void smallSubjectGallery() throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.RED);
        g.fillOval(30, 30, 70, 70);
        g.dispose();
        ImageIO.write(img, "png", Jobs.galleryFile("subject.png"));
    }

    /** True when the editor's fluid framebuffer changes within 300 frames. */
    private boolean flows(ImageEditScreen editor) throws Exception {
        int[] before = fluid(editor);
        // Emitters start at random times within the effect, so some take a few seconds.
        for (int i = 0; i < 30; i++) {
            device.frames(10);
            if (!Arrays.equals(before, fluid(editor))) return true;
        }
        return false;
    }

    /** The pixels of the framebuffer the editor's fluid renders into. */
    private int[] fluid(ImageEditScreen editor) throws Exception {
        return device.onGl(() -> {
            editor.fluidFBO.begin();
            Pixmap p = ScreenUtils.getFrameBufferPixmap(0, 0, editor.fluidFBO.getWidth(), editor.fluidFBO.getHeight());
            editor.fluidFBO.end();
            int[] px = Jobs.pixels(p);
            p.dispose();
            return px;
        });
    }

    /** True when pixels of the preview (screen rows 280-680) differ clearly between the shots. */
    private static boolean changed(BufferedImage a, BufferedImage b) {
        int diff = 0;
        for (int y = 280; y < 680; y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4) {
                if (Math.abs(brightness(a.getRGB(x, y)) - brightness(b.getRGB(x, y))) > 30) diff++;
            }
        }
        return diff > 20;
    }

    private static int brightness(int rgb) {
        return ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
    }

    private static boolean isRed(int rgb) {
        return ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 60 && (rgb & 255) < 60;
    }
}
