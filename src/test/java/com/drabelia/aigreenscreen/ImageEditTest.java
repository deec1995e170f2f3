package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Image editing end to end: AI mask, effects, settings, save, show and share. */
@RunWith(DeviceRunner.class)
public class ImageEditTest {
    private static final Color GROUND = new Color(0, 0, 255);
    private static final Color SUBJECT = new Color(255, 0, 0);

    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
        // LocalStats outlives the app in the test JVM; the next test starts from fresh settings.
        LocalStats.instance = null;
    }

    @Test
    public void importedImageShowsItsAiMask() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        assertEquals("effect-fg-visualized", editor.currentEffectName);
        device.screenshot(new File("target/editor.png"));
        Pixmap mask = editor.maskPixmap;
        assertEquals(400, mask.getWidth());
        assertEquals(300, mask.getHeight());
        assertEquals(0x00ffffff, mask.getPixel(200, 150));
        assertEquals(0, mask.getPixel(5, 5) & 0xff);
        // The raw mask tints the subject and leaves the ground as it is.
        int tinted = editor.effectPixmap.getPixel(200, 150);
        assertTrue(Integer.toHexString(tinted), (tinted >>> 24) < 0x80 && (tinted >>> 16 & 0xff) > 0x80);
        assertEquals(0xffffffff, editor.effectPixmap.getPixel(5, 5));
    }

    /**
     * Every still filter changes only its side of the mask: the subject's for effect-fg-*, the
     * background's for effect-bgr-*; a tap shows the tile's help text, a second tap on the
     * chosen tile renders nothing again.
     */
    @Test
    public void effectTilesFilterSubjectOrBackground() throws Exception {
        Jobs.gallery("subject.png", GROUND, SUBJECT, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        Pixmap source = Jobs.app(device).getPlatformAPI().getImportImagePixmap();
        for (int i = 0; i <= 17; i++) {
            if (i == 15 || i == 16) continue;
            String name = editor.effectNameArray[i];
            if (i > 0) {
                Jobs.tapTile(device, editor, name);
                assertNotNull(name, Jobs.locate(device, Jobs.stage(editor), label(editor.effectFlyerArray[i]), 0.5f, 0.5f));
            }
            assertTrue(name, device.frameUntil(() -> editor.mode == 4, 20000));
            assertEquals(name, editor.currentEffectName);
            Pixmap effect = editor.effectPixmap;
            Pixmap mask = editor.blurredMaskPixmap;
            // The filtered side is where the blurred mask is fully 255 (subject) or 0 (background);
            // zoom repeat draws enlarged copies of the subject over the background around it.
            boolean subjectSide = name.startsWith("effect-fg");
            int side = subjectSide && i != 7 ? 0xff : 0;
            int keptX = subjectSide ? 2 : 200, keptY = subjectSide ? 2 : 150;
            assertEquals(name, source.getPixel(keptX, keptY), effect.getPixel(keptX, keptY));
            boolean changed = false;
            for (int y = 0; y < 300 && !changed; y++) {
                for (int x = 0; x < 400 && !changed; x++) {
                    changed = (mask.getPixel(x, y) & 0xff) == side && effect.getPixel(x, y) != source.getPixel(x, y);
                }
            }
            assertTrue(name, changed);
        }
        Pixmap last = editor.effectPixmap;
        Jobs.tapTile(device, editor, "effect-bgr-marble");
        device.frames(3);
        assertEquals(4, editor.mode);
        assertSame(last, editor.effectPixmap);
    }

    /**
     * Fast image AI and "all objects" are stored and re-run the model at 257; rate, tell a friend
     * and privacy start their intents.
     */
    @Test
    public void settingsStoreChoicesAndRerunModel() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        Pixmap accurateMask = copy(editor.maskPixmap);
        int started = Apps.started.size();
        openSettings(editor);
        assertTrue(Jobs.tap(device, editor, "textures/button-fastoff.png"));
        assertTrue(Jobs.tap(device, editor, label("Detect all objects")));
        assertTrue(Jobs.tap(device, editor, "textures/button-rate.png"));
        assertTrue(Jobs.tap(device, editor, "textures/button-tellfriend.png"));
        assertTrue(Jobs.tap(device, editor, "textures/button-privacy.png"));
        Set<Integer> modes = closeSettings(editor);
        assertTrue(modes.toString(), modes.contains(0));
        assertEquals(257, LocalStats.getInstance().getImageModelResolution());
        assertEquals(2, LocalStats.getInstance().getModelSensitivity());
        assertEquals(257, editor.modelResolution);
        assertEquals(2, editor.maskMode);
        assertNotEquals(accurateMask.getPixels(), editor.maskPixmap.getPixels());
        accurateMask.dispose();

        assertEquals(started + 3, Apps.started.size());
        Intent rate = Apps.started.get(started);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.drabelia.aigreenscreen", rate.getDataString());
        Intent tell = Apps.started.get(started + 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.drabelia.aigreenscreen"));
        assertEquals(Uri.parse("http://appmaker.example/aigreenscreen-privacy-policy.html"), Apps.started.get(started + 2).getData());
    }

    /**
     * Closing the panel re-runs only what changed: nothing for no change or for the other input's
     * resolution, the mask alone (mode 8, same model) for a sensitivity change.
     */
    @Test
    public void settingsRerunOnlyWhatChanged() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        Pixmap mask = editor.maskPixmap;
        openSettings(editor);
        closeSettings(editor);
        assertSame(mask, editor.maskPixmap);

        openSettings(editor);
        assertTrue(Jobs.tap(device, editor, a -> a == editor.videoAccurateButton));
        closeSettings(editor);
        assertEquals(513, LocalStats.getInstance().getVideoModelResolution());
        assertSame(mask, editor.maskPixmap);

        openSettings(editor);
        assertTrue(Jobs.tap(device, editor, label("Detect people only")));
        Set<Integer> modes = closeSettings(editor);
        assertTrue(modes.toString(), modes.contains(8) && !modes.contains(0));
        assertEquals(0, LocalStats.getInstance().getModelSensitivity());
        assertEquals(0, editor.maskMode);
        assertNotSame(mask, editor.maskPixmap);
    }

    /**
     * Save writes the effect as an opaque PNG, even from a translucent picture; Show views and
     * Share sends it through a GenericFileProvider Uri that the receiver may read.
     */
    @Test
    public void saveThenShowAndShare() throws Exception {
        File picture = Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        BufferedImage image = ImageIO.read(picture);
        BufferedImage translucent = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int rgb = image.getRGB(x, y);
                translucent.setRGB(x, y, rgb == 0xffffffff ? 0x80ffffff : rgb);
            }
        }
        ImageIO.write(translucent, "png", picture);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertEquals(0x80, editor.effectPixmap.getPixel(5, 5) & 0xff);
        // A save that can't be written brings Save back instead of staying on "Saving..".
        File pictures = device.activity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.delete() && pictures.createNewFile());
        assertTrue(Jobs.tap(device, editor, "textures/button-save.png"));
        assertTrue(device.frameUntil(() -> editor.mode == 4 && editor.saveButton.isVisible(), 30000));
        assertNull(platform.getLastFrameSavedToGallery());
        assertTrue(pictures.delete() && pictures.mkdir());
        File png = Jobs.save(device, editor);
        int started = Apps.started.size();
        BufferedImage saved = ImageIO.read(png);
        for (int y = 0; y < 300; y += 7) {
            for (int x = 0; x < 400; x += 7) {
                assertEquals(x + "," + y, editor.effectPixmap.getPixel(x, y) >>> 8 | 0xff000000, saved.getRGB(x, y));
            }
        }

        assertTrue(Jobs.tap(device, editor, "textures/button-show.png"));
        assertTrue(Jobs.tap(device, editor, "textures/button-share.png"));
        assertEquals(started + 2, Apps.started.size());
        Intent view = Apps.started.get(started);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertOpensFile(view, view.getData(), png);
        Intent chooser = Apps.started.get(started + 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertOpensFile(send, send.getParcelableExtra(Intent.EXTRA_STREAM), png);
        assertEquals(png.getAbsolutePath(), platform.getLastFrameSavedToGallery());
    }

    /** The transparent effects save their cut-out with alpha: 5 the subject, 13 the background. */
    @Test
    public void transparentEffectsSaveWithAlpha() throws Exception {
        Jobs.gallery("subject.png", GROUND, SUBJECT, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        Jobs.tapTile(device, editor, "effect-fg-transparent");
        BufferedImage objectsCut = ImageIO.read(Jobs.save(device, editor));
        Jobs.tapTile(device, editor, "effect-bgr-transparent");
        BufferedImage backgroundCut = ImageIO.read(Jobs.save(device, editor));
        assertEquals(0, objectsCut.getRGB(200, 150) >>> 24);
        assertEquals(0xff0000ff, objectsCut.getRGB(5, 5));
        assertEquals(0xffff0000, backgroundCut.getRGB(200, 150));
        assertEquals(0, backgroundCut.getRGB(5, 5) >>> 24);
    }

    /**
     * Back shows the confirm overlay; Back again or its left half stays in the editor, its right
     * half returns to the menu.
     */
    @Test
    public void backConfirmLeftStaysRightLeaves() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        // The overlay spans the width, centred on the 540 x 960 screen.
        device.back();
        assertTrue(editor.confirmActive);
        device.back();
        assertFalse(editor.confirmActive);
        device.back();
        device.tap(540 * 0.25f, 480);
        assertFalse(editor.confirmActive);
        assertSame(editor, Jobs.app(device).getScreen());
        device.back();
        device.tap(540 * 0.75f, 480);
        assertTrue(Jobs.app(device).getScreen() instanceof MainMenuScreen);
        assertFalse(device.activity().isFinishing());
    }

    /** An editor opened for an image shared to the app ends the task when left. */
    @Test
    public void leavingSharedImageEndsTask() throws Exception {
        File image = Jobs.gallery("shared.png", Color.WHITE, Color.RED, 400, 300);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        device.start(send, 540, 960);
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() instanceof ImageEditScreen
                && ((ImageEditScreen) Jobs.app(device).getScreen()).mode == 4, 60000));
        device.back();
        device.tap(540 * 0.75f, 480);
        assertTrue(device.frameUntil(device.activity()::isFinishing, 5000));
    }

    /** A video shared to the app opens the editor in video mode on the video. */
    @Test
    public void sharedVideoOpensEditorInVideoMode() throws Exception {
        File video = Jobs.video(Jobs.galleryFile("shared.mp4"), false, Color.RED, Color.RED);
        device.start(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)), 540, 960);
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() instanceof ImageEditScreen, 20000));
        assertEquals(ImageEditScreen.VIDEO_MODE, ((ImageEditScreen) Jobs.app(device).getScreen()).inputMode);
        assertTrue(device.frameUntil(() -> Jobs.app(device).getPlatformAPI().trimmerGetOrigSize(0).equals(new Vector2(64, 48)), 10000));
    }

    private static Predicate<Actor> label(String text) {
        return a -> a instanceof Label && text.contentEquals(((Label) a).getText());
    }

    private void openSettings(ImageEditScreen editor) throws Exception {
        assertTrue(Jobs.tap(device, editor, "textures/button-menu.png"));
        assertTrue(device.frameUntil(() -> editor.mode == 25, 5000));
    }

    /**
     * Taps the panel's back button and waits until the editor is idle again; returns the modes
     * it passed, sampled before every frame, so none that lasts into a next frame is missed.
     */
    private Set<Integer> closeSettings(ImageEditScreen editor) throws Exception {
        Set<Integer> modes = ConcurrentHashMap.newKeySet();
        AtomicBoolean sampling = new AtomicBoolean(true);
        device.activity().postRunnable(new Runnable() {
            @Override
            public void run() {
                modes.add(editor.mode);
                if (sampling.get()) device.activity().postRunnable(this);
            }
        });
        assertTrue(Jobs.tap(device, editor, "textures/button-back.png"));
        assertTrue(device.frameUntil(() -> editor.mode == 4, 30000));
        sampling.set(false);
        return modes;
    }

    private void assertOpensFile(Intent intent, Uri uri, File file) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("com.drabelia.aigreenscreen.fileprovider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = device.activity().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    private static Pixmap copy(Pixmap p) {
        Pixmap c = new Pixmap(p.getWidth(), p.getHeight(), p.getFormat());
        c.setBlending(Pixmap.Blending.None);
        c.drawPixmap(p, 0, 0);
        return c;
    }
}
