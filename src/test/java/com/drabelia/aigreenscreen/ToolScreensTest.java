package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** The editor's tool screens: mask editor, crop tool and background photo, and their way back. */
@RunWith(DeviceRunner.class)
public class ToolScreensTest {
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void maskEditorStrokesUndoAndReachTheSavedImage() throws Exception {
        // 400x300 on 540x960: mask pixel = screen pixel * 400/540, rows from screen y 277.5.
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        MaskEditScreen mes = open(editor, "textures/button-edit.png", MaskEditScreen.class);

        Jobs.tapTile(device, mes, mes.scrollPane, mes.effectImages, "edit-penciltiny");
        stroke(mes, 60, 330, 100, 330);
        assertEquals(255, alpha(mes.maskPixmap, 59, 39));
        assertTrue(Jobs.tap(device, mes, "textures/button-reset.png"));
        device.frame();
        assertEquals(0, alpha(mes.maskPixmap, 59, 39));

        stroke(mes, 440, 620, 480, 620);
        Jobs.tapTile(device, mes, mes.scrollPane, mes.effectImages, "edit-erasertiny");
        stroke(mes, 250, 480, 290, 480);
        device.back();
        waitForEditor(editor);

        assertEquals(0, alpha(editor.maskPixmap, 59, 39));
        assertEquals(255, alpha(editor.maskPixmap, 341, 254));
        assertEquals(0, alpha(editor.maskPixmap, 200, 150));
        Pixmap saved = save(editor);
        // The visualized effect tints the mask: only the pencil stroke is tinted on the ground,
        // and the erased disc centre keeps the photo's red.
        assertEquals(0xffffffff, saved.getPixel(59, 39));
        assertNotEquals(0xffffffff, saved.getPixel(341, 254));
        assertEquals(0xff0000ff, saved.getPixel(200, 150));
    }

    @Test
    public void chromaKeyGreenReplacesTheAiMaskWithoutAlphaKey() throws Exception {
        // A red disc on a green ground with a dark green bar: the AI stand-in takes the bar for
        // a subject, the green key removes it.
        File file = Jobs.gallery("green.png", new Color(0, 255, 0), Color.RED, 400, 300);
        BufferedImage img = ImageIO.read(file);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0, 110, 0));
        g.fillRect(10, 10, 50, 280);
        g.dispose();
        ImageIO.write(img, "png", file);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        assertEquals(255, alpha(editor.maskPixmap, 35, 150));
        MaskEditScreen mes = open(editor, "textures/button-edit.png", MaskEditScreen.class);

        openMasktech(mes);
        tapAndWait(mes, "textures/button-chromaoff.png");
        assertEquals(1, mes.masktech);
        assertFalse(mes.masktechAlphaButton.isVisible());
        assertTrue(mes.masktechSlider.isVisible());
        closeMasktech(mes);
        device.back();
        waitForEditor(editor);

        assertEquals(1, editor.masktech);
        assertEquals(0, alpha(editor.maskPixmap, 35, 150));
        assertEquals(0, alpha(editor.maskPixmap, 5, 5));
        assertEquals(255, alpha(editor.maskPixmap, 200, 150));
    }

    @Test
    public void maskAiSensitivityRecomputesTheErasedMask() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        MaskEditScreen mes = open(editor, "textures/button-edit.png", MaskEditScreen.class);
        Jobs.tapTile(device, mes, mes.scrollPane, mes.effectImages, "edit-erasertiny");
        stroke(mes, 250, 480, 290, 480);
        assertEquals(0, alpha(mes.maskPixmap, 200, 150));

        openMasktech(mes);
        // The first unselected radio is "Detect all objects" (the default is people and vehicles).
        assertTrue(Jobs.tap(device, mes, "textures/button-deselected.png"));
        assertEquals(2, mes.maskMode);
        assertTrue(device.frameUntil(() -> mes.mode == 0, 10000));
        closeMasktech(mes);
        assertEquals(255, alpha(mes.maskPixmap, 200, 150));
        device.back();
        waitForEditor(editor);

        assertEquals(0, editor.masktech);
        assertEquals(2, editor.maskMode);
        assertEquals(255, alpha(editor.maskPixmap, 200, 150));
        assertEquals(0, alpha(editor.maskPixmap, 5, 5));
    }

    @Test
    public void maskScaleSliderErodesOnlyOnDone() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        MaskEditScreen mes = open(editor, "textures/button-edit.png", MaskEditScreen.class);

        // -100 on the slider is 20 erode rounds; (200, 80) lies 5 px inside the disc's top.
        for (String button : new String[] {"textures/button-cancelscale.png", "textures/button-donescale.png"}) {
            Jobs.tapTile(device, mes, mes.scrollPane, mes.effectImages, "edit-scale");
            assertTrue(device.frameUntil(() -> mes.mode == 0 && mes.scaleMenuOpen, 5000));
            Jobs.drag(device, mes.scaleSlider, 0.5f, 0f);
            assertTrue(device.frameUntil(() -> mes.mode == 0 && !mes.scaleSlider.isDisabled(), 10000));
            assertEquals(255, alpha(mes.maskPixmap, 200, 80));
            assertTrue(Jobs.tap(device, mes, button));
            assertTrue(device.frameUntil(() -> mes.mode == 0 && !mes.scaleMenuOpen, 5000));
        }
        assertEquals(0, alpha(mes.maskPixmap, 200, 80));
        assertEquals(255, alpha(mes.maskPixmap, 200, 150));
        assertTrue(mes.undoButton.isVisible());
        device.back();
        waitForEditor(editor);
        assertEquals(0, alpha(editor.maskPixmap, 200, 80));
    }

    @Test
    public void chromaAlphaKeyOnlyForImagesWithAlpha() throws Exception {
        // A transparent ground: the alpha key is offered and has no tolerance.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillOval(100, 75, 200, 150);
        g.dispose();
        ImageIO.write(img, "png", Jobs.galleryFile("picture.png"));
        ImageEditScreen editor = Jobs.openImageEditor(device);
        MaskEditScreen mes = open(editor, "textures/button-edit.png", MaskEditScreen.class);

        openMasktech(mes);
        tapAndWait(mes, "textures/button-chromaoff.png");
        assertTrue(mes.masktechAlphaButton.isVisible());
        tapAndWait(mes, "textures/button-alphaoff.png");
        assertFalse(mes.masktechSlider.isVisible());
        closeMasktech(mes);
        device.back();
        waitForEditor(editor);

        assertEquals(3, editor.chromakey);
        assertEquals(0, alpha(editor.maskPixmap, 5, 5));
        assertEquals(255, alpha(editor.maskPixmap, 200, 150));
    }

    @Test
    public void cropOneToOneSavesASquare() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        CropToolScreen cts = open(editor, "textures/button-crop.png", CropToolScreen.class);
        // Composing: a partial mask value keeps the picture with it as alpha; the next pixel
        // still takes its own under pixel.
        for (boolean flip : new boolean[] {false, true}) {
            assertArrayEquals(new int[] {0x100, 0x280, 0x600}, device.onGl(() -> Jobs.pixels(cts.compose(
                    row(0x100, 0x200, 0x300), row(0x400, 0x500, 0x600), row(flip ? 0 : 255, 128, flip ? 255 : 0), flip))));
        }

        Jobs.tapTile(device, cts, cts.scrollPane, cts.effectImages, "crop-11");
        device.frames(2);
        device.back();
        waitForEditor(editor);

        assertNotNull(editor.maskCropRect);
        Pixmap saved = save(editor);
        assertEquals(saved.getWidth(), saved.getHeight());
        assertEquals(300, saved.getWidth(), 3);
        // The square is centred: the disc in the middle, the ground at the corner.
        assertNotEquals(0xffffffff, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertEquals(0xffffffff, saved.getPixel(0, 0));
    }

    @Test
    public void cropPinchZoomsAboutTheFingersAndAPanRightAfterARatioMovesTheImage() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        CropToolScreen cts = open(editor, "textures/button-crop.png", CropToolScreen.class);

        // Both fingers move, spreading about (270, 480): the image point there stays under them,
        // within what the fingers' separate move events let the midpoint wander.
        Vector3 middle = device.onGl(() -> cts.unproject(270, 480));
        long down = SystemClock.uptimeMillis();
        Jobs.touch(device, down, MotionEvent.ACTION_DOWN, new Vector2(230, 480));
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_DOWN | SECOND, new Vector2(230, 480), new Vector2(310, 480));
        for (int i = 1; i <= 10; i++) {
            Jobs.touch(device, down, MotionEvent.ACTION_MOVE, new Vector2(230 - 6 * i, 480), new Vector2(310 + 6 * i, 480));
        }
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_UP | SECOND, new Vector2(170, 480), new Vector2(370, 480));
        Jobs.touch(device, down, MotionEvent.ACTION_UP, new Vector2(170, 480));
        assertTrue(cts.zoomOpenGLCam.zoom < 0.5f);
        assertEquals(middle.x, device.onGl(() -> cts.unproject(270, 480)).x, 2f);

        // Pans within 100 ms of a pinch are ignored. A finger on the image moves on the frame
        // after a second one picked a ratio.
        long end = System.currentTimeMillis() + 150;
        device.frameUntil(() -> System.currentTimeMillis() > end, 5000);
        Vector2 tile = Jobs.locate(device, Jobs.stage(cts), a -> "crop-11".equals(a.getName()), 0.5f, 0.5f);
        Jobs.touch(device, down, MotionEvent.ACTION_DOWN, new Vector2(270, 400));
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_DOWN | SECOND, new Vector2(270, 400), tile);
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_UP | SECOND, new Vector2(270, 400), tile);
        Jobs.touch(device, down, MotionEvent.ACTION_MOVE, new Vector2(370, 400));
        Jobs.touch(device, down, MotionEvent.ACTION_UP, new Vector2(370, 400));
        assertEquals(1, cts.currentEffectIndex);
        assertSame(cts, Jobs.app(device).getScreen());
    }

    /**
     * Picks a w x h background photo, blue on its left half and green on its right, from the
     * background photo tile, and returns the background tool it opens.
     */
    private BgrToolScreen openBackgroundTool(ImageEditScreen editor, int w, int h) throws Exception {
        BufferedImage photo = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.GREEN);
        g.fillRect(w / 2, 0, w / 2, h);
        g.dispose();
        ImageIO.write(photo, "png", Jobs.galleryFile("picture.png"));
        Jobs.tapTile(device, editor, "effect-bgr-replaced");
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() instanceof BgrToolScreen, 20000));
        device.frames(2);
        return (BgrToolScreen) Jobs.app(device).getScreen();
    }

    @Test
    public void backgroundPhotoPannedUnderTheFrameIsSavedBehindTheSubject() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        // A wide photo: the 4:3 frame starts on its middle and is panned to the green end.
        BgrToolScreen bts = openBackgroundTool(editor, 800, 300);
        device.drag(450, 480, 150, 480, 5);
        assertTrue(Jobs.tap(device, bts, "textures/button-back.png"));
        waitForEditor(editor);

        assertNotNull(editor.croppedBackgroundTexture);
        assertNull(device.activity().getImportBackgroundPixmap());
        Pixmap saved = save(editor);
        assertEquals(400, saved.getWidth());
        assertEquals(0x00ff00ff, saved.getPixel(10, 10));
        assertEquals(0x00ff00ff, saved.getPixel(390, 290));
        assertEquals(0xff0000ff, saved.getPixel(200, 150));
    }

    @Test
    public void backgroundPhotoOfTheSubjectsSizeIsSavedBehindTheSubject() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 600, 800);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        // A photo of the subject's own size: the frame covers all of it, so it is cut without
        // scaling.
        BgrToolScreen bts = openBackgroundTool(editor, 600, 800);
        assertTrue(Jobs.tap(device, bts, "textures/button-back.png"));
        waitForEditor(editor);

        Pixmap saved = save(editor);
        assertEquals(600, saved.getWidth());
        assertEquals(0x0000ffff, saved.getPixel(10, 10));
        assertEquals(0x00ff00ff, saved.getPixel(590, 790));
        assertEquals(0xff0000ff, saved.getPixel(300, 400));
    }

    @Test
    public void backgroundPickCancelAndFailureReturnToTheEditor() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        File broken = Jobs.galleryFile("broken.png");

        Jobs.tapTile(device, editor, "effect-bgr-replaced");
        waitForEditor(editor);
        assertTrue(events().contains("status description=bgr_image_imp_cancel"));
        assertNull(editor.croppedBackgroundTexture);

        Files.write(broken.toPath(), new byte[] {1, 2, 3, 4});
        // A second tap on the background effect picks again.
        Jobs.tapTile(device, editor, "effect-bgr-replaced");
        waitForEditor(editor);
        assertTrue(events().contains("app_error description=bgr_image_imp_failed"));
        assertNull(editor.croppedBackgroundTexture);
        assertSame(editor, Jobs.app(device).getScreen());
    }

    /** Taps the editor's button and waits for the tool screen it opens. */
    private <T> T open(ImageEditScreen editor, String button, Class<T> screen) throws Exception {
        assertTrue(Jobs.tap(device, editor, button));
        assertTrue(device.frameUntil(() -> screen.isInstance(Jobs.app(device).getScreen()), 10000));
        device.frame();
        return screen.cast(Jobs.app(device).getScreen());
    }

    /** Opens the mask editor's mask technique menu. */
    private void openMasktech(MaskEditScreen mes) throws Exception {
        Jobs.tapTile(device, mes, mes.scrollPane, mes.effectImages, "edit-masktech");
        assertTrue(device.frameUntil(() -> mes.mode == 0 && mes.masktechMenuOpen, 5000));
    }

    /** Taps a button of the mask editor and waits until it is idle again. */
    private void tapAndWait(MaskEditScreen mes, String button) throws Exception {
        assertTrue(Jobs.tap(device, mes, button));
        assertTrue(device.frameUntil(() -> mes.mode == 0, 5000));
    }

    /** Closes the mask technique menu with Done. */
    private void closeMasktech(MaskEditScreen mes) throws Exception {
        assertTrue(Jobs.tap(device, mes, "textures/button-donescale.png"));
        assertTrue(device.frameUntil(() -> mes.mode == 0 && !mes.masktechMenuOpen, 5000));
    }

    /** Drags a mask editor tool along a line and waits until the stroke is an undo step. */
    private void stroke(MaskEditScreen mes, float x1, float y1, float x2, float y2) throws Exception {
        device.drag(x1, y1, x2, y2, 4);
        assertTrue(device.frameUntil(() -> mes.undoButton.isVisible(), 5000));
    }

    /** Waits until the editor is the screen again and idle with its effect rendered. */
    private void waitForEditor(ImageEditScreen editor) throws Exception {
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() == editor && editor.mode == 4, 30000));
    }

    /** Taps save and reads the PNG the platform wrote. */
    private Pixmap save(ImageEditScreen editor) throws Exception {
        byte[] png = Files.readAllBytes(Jobs.save(device, editor).toPath());
        return device.onGl(() -> new Pixmap(png, 0, png.length));
    }

    /** A one-row RGBA8888 pixmap of the given pixels. */
    private static Pixmap row(int... pixels) {
        Pixmap p = new Pixmap(pixels.length, 1, Pixmap.Format.RGBA8888);
        p.getPixels().asIntBuffer().put(pixels);
        return p;
    }

    private static int alpha(Pixmap mask, int x, int y) {
        return mask.getPixel(x, y) & 0xff;
    }

    private List<String> events() {
        return FirebaseAnalytics.getInstance(device.activity()).getLoggedEvents();
    }
}
