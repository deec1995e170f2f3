/*
 * Exercises the image editor's sticker menu end to end on a 540x960 window. Each UI test imports a
 * generated gallery picture and opens the editor. It then opens the menu with openMenu and places,
 * transforms, deletes or exports stickers through simulated touches. The provider tests skip the
 * UI: they call prepareStickerPackForWhatsApp on the activity and read the content provider
 * through BASE with count, version and assertMissing. customStickers writes files in
 * CustomStickerManager's directories, so both the menu and the pack preparation find them, and
 * pixel maps window positions into a saved image.
 */
package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

/** The sticker menu: default stickers placed and handled, custom stickers, the WhatsApp pack. */
@RunWith(DeviceRunner.class)
public class StickersTest {
    /**
     * Every provider URI the tests query starts here, built from the same authority the pack
     * intent's extra is checked against.
     */
    private static final String BASE = "content://" + BuildConfig.CONTENT_PROVIDER_AUTHORITY + "/";
    /**
     * Seven names, turned into textures/stickers/<name>.png paths; the pack size checks of 30 and
     * 8 count on there being seven.
     */
    private static final String[] DEFAULTS = {"bluehelmet", "christmashat", "mask-clown", "glasses-posh",
            "glasses-snakeskin", "glasses-dealwithit", "heart"};

    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void defaultStickerIsHandledAndSavedWhereItWasPlaced() throws Exception {
        Jobs.gallery("subject.png", Color.BLUE, Color.WHITE, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        openMenu(editor);
        // Default tiles carry their sticker name as actor name, so findActor gets the heart tile.
        Actor heart = place(editor, Jobs.stage(editor).getRoot().findActor("heart"));
        assertTrue(heart instanceof ItemImage);

        // Move: a drag on the sticker.
        Vector2 c = Jobs.at(device, heart, 0.5f, 0.5f);
        float x = heart.getX(), y = heart.getY();
        device.drag(c.x, c.y, c.x + 100, c.y - 130, 13);
        // The drag goes +100 in x and -130 in window y; window y grows downward and stage y
        // upward, so the sticker's y rises by 130, each within 25 px.
        assertEquals(100, heart.getX() - x, 25);
        assertEquals(130, heart.getY() - y, 25);

        // Pinch: two fingers turn 30 degrees anticlockwise and spread from 80 to 200 px apart.
        c = Jobs.at(device, heart, 0.5f, 0.5f);
        float scale = heart.getScaleX();
        double a = Math.toRadians(30);
        // With window y downward, the left finger ends below and the right above the centre, so
        // the line between them turns anticlockwise on screen, a positive rotation.
        pinch(new Vector2(c.x - 40, c.y), new Vector2(c.x + 40, c.y),
                new Vector2(c.x - 100 * (float) Math.cos(a), c.y + 100 * (float) Math.sin(a)),
                new Vector2(c.x + 100 * (float) Math.cos(a), c.y - 100 * (float) Math.sin(a)), 20);
        assertEquals(30, heart.getRotation(), 5);
        assertEquals(1.45f, heart.getScaleX() / scale, 0.15f);

        // Rotate: the top-left handle goes 30 degrees further round the centre.
        device.frame();
        c = Jobs.at(device, heart, 0.5f, 0.5f);
        Vector2 h = Jobs.at(device, editor.rotateImage, 0.5f, 0.5f);
        // Turning the handle -30 degrees in window coordinates, whose y points down, moves it 30
        // degrees anticlockwise on screen, taking the rotation from 30 to 60.
        Vector2 to = new Vector2(h).sub(c).rotateDeg(-30).add(c);
        device.drag(h.x, h.y, to.x, to.y, 10);
        // A turn through +-180 degrees may add a whole turn, which looks the same.
        assertEquals(60, (heart.getRotation() % 360 + 360) % 360, 5);

        // Scale: the bottom-left handle goes half way to the centre.
        device.frame();
        scale = heart.getScaleX();
        h = Jobs.at(device, editor.scaleImage, 0.5f, 0.5f);
        // Half way to the centre halves the handle's distance, and the scale must halve with it,
        // within 0.05.
        to = new Vector2(h).sub(c).scl(0.5f).add(c);
        device.drag(h.x, h.y, to.x, to.y, 10);
        assertEquals(0.5f, heart.getScaleX() / scale, 0.05f);

        // Flip: the bottom-right handle mirrors the sticker's image.
        device.frame();
        // The flip handle is found by its texture on the sticker stage, not on the editor's stage.
        assertTrue(Jobs.tap(device, editor.stickerStage, "textures/sticker-flip.png", 0.5f, 0.5f));
        assertTrue(((TextureRegionDrawable) ((Image) heart).getDrawable()).getRegion().isFlipX());

        // Close: a second sticker, placed at the centre, goes again with its top-right handle.
        openMenu(editor);
        // The new sticker becomes the selected one, so the close handle tapped next belongs to it
        // and the first sticker stays.
        Actor second = place(editor, Jobs.stage(editor).getRoot().findActor("heart"));
        device.frame();
        assertTrue(Jobs.tap(device, editor.stickerStage, "textures/sticker-close.png", 0.5f, 0.5f));
        assertNull(second.getStage());
        assertNull(editor.selectedActor);

        // Save: the first sticker is in the image where it shows, not where it was added.
        Vector2 onHeart = Jobs.at(device, heart, 0.5f, 40f / 256);
        BufferedImage saved = ImageIO.read(Jobs.save(device, editor));
        assertTrue(orange(pixel(saved, onHeart.x, onHeart.y)));
        // The window centre (270, 480) is where the sticker was first placed; after the move
        // nothing orange is saved there.
        assertFalse(orange(pixel(saved, 270, 480)));
    }

    @Test
    public void customStickerIsMadePlacedAndDeleted() throws Exception {
        Jobs.gallery("subject.png", Color.BLUE, Color.WHITE, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        // The centre colour before the menu opens, later compared with the custom sticker's
        // centre.
        int shown = Jobs.shot(device, "sticker-screen").getRGB(270, 480);
        openMenu(editor);
        assertTrue(Jobs.tap(device, editor, "textures/button-plus.png"));
        // Making the sticker takes a while: the wait ends only when the editor is back in the
        // menu's mode and a custom tile exists, up to 20 s.
        assertTrue(device.frameUntil(() -> editor.mode == 28 && customTile(editor) != null, 20000));

        // The sticker is the current result letterboxed into 512x512, beside it a thumbnail.
        StickerImage tile = customTile(editor);
        // Tile paths are relative to the activity's files directory.
        File files = device.activity().getFilesDir();
        File sticker = new File(files, tile.getFilePath());
        assertTrue(new File(files, tile.getThumbPath()).isFile());
        BufferedImage image = ImageIO.read(sticker);
        assertEquals(512, image.getWidth());
        assertEquals(512, image.getHeight());
        // An alpha byte of 0 at row 20 shows the band above the letterboxed image is transparent.
        assertEquals(0, image.getRGB(256, 20) >>> 24);
        // Each colour channel must be within 24 of the shown pixel; see assertClose.
        assertClose(shown, image.getRGB(256, 256));

        // Placed, it shows the full-size file.
        Actor placed = place(editor, tile);
        assertEquals(512, ((TextureRegionDrawable) ((Image) placed).getDrawable()).getRegion().getRegionWidth());

        // A long press selects custom stickers only; the trash can then deletes the selected.
        openMenu(editor);
        hold(Jobs.stage(editor).getRoot().findActor("heart"));
        assertEquals(0, editor.numSelectedStickers);
        hold(customTile(editor));
        assertEquals(1, editor.numSelectedStickers);
        // The trash can is found by its texture in the cell the plus button used.
        assertTrue(Jobs.tap(device, editor, "textures/button-trashcan.png"));
        assertNull(customTile(editor));
        // Deleting removes both the sticker file and its thumbnail from disk, while the default
        // heart tile stays.
        assertFalse(sticker.exists());
        assertFalse(new File(files, tile.getThumbPath()).exists());
        assertNotNull(Jobs.stage(editor).getRoot().findActor("heart"));
        // After the delete, the same cell must show the plus texture again, compared as the same
        // Texture object the common asset manager holds.
        assertEquals(Jobs.app(device).getCommonAssetManager().get("textures/button-plus.png", Texture.class),
                ((TextureRegionDrawable) ((Image) editor.plusAndTrashcanCell.getActor()).getDrawable()).getRegion().getTexture());
    }

    @Test
    public void whatsAppGetsThePackOfDefaultAndCustomStickers() throws Exception {
        Jobs.gallery("subject.png", Color.BLUE, Color.WHITE, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        // One custom sticker is written before the menu opens, so the pack built on the WhatsApp
        // tap includes it.
        customStickers(device.activity().getFilesDir(), 1);
        openMenu(editor);

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is teed: each byte still reaches the real stream and is also collected,
        // because the pack report the checks below read is printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        try {
            assertTrue(Jobs.tap(device, editor, "textures/button-whatsapp.png"));
            // Waits up to 20 s for the menu mode and for an ENABLE_STICKER_PACK intent among all
            // recorded ones.
            assertTrue(device.frameUntil(() -> editor.mode == 28 && Apps.started.stream()
                    .anyMatch(i -> "com.whatsapp.intent.action.ENABLE_STICKER_PACK".equals(i.getAction())), 20000));
        } finally {
            // Restored in finally, so a failed wait doesn't leave later output going into this
            // buffer.
            System.setOut(out);
        }

        // The newest recorded intent is the pack request.
        Intent intent = Apps.started.get(Apps.started.size() - 1);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals(BuildConfig.CONTENT_PROVIDER_AUTHORITY, intent.getStringExtra("sticker_pack_authority"));
        // The report must name pack 1 and its tray, and show no refused file and no empty one.
        String text = printed.toString();
        assertTrue(text, text.contains("[device] WhatsApp pack 1 (AI Green Screen Stickers)"));
        assertTrue(text, text.contains("tray tray.png: "));
        assertFalse(text, text.contains("refused"));
        assertFalse(text, text.contains(": 0 bytes"));
        // Seven default stickers and the custom one.
        assertEquals(text, 8, text.split("\n  sticker ").length - 1);
    }

    @Test
    public void preparingKeepsAtMostThirtyStickersAndRaisesTheVersion() throws Exception {
        // No editor here: the pack is prepared directly on the activity.
        MainActivity activity = device.start(null, 540, 960);
        ContentResolver resolver = activity.getContentResolver();
        Array<String> defaults = new Array<>();
        // Default stickers are passed as asset paths, custom ones as paths under the files
        // directory.
        for (String name : DEFAULTS) defaults.add("textures/stickers/" + name + ".png");

        // 7 + 24 stickers: WhatsApp takes 30; the tray is not one of them.
        activity.prepareStickerPackForWhatsApp(defaults, customStickers(activity.getFilesDir(), 24));
        assertEquals("1", version(resolver));
        // Each row of stickers/1 is one sticker, so the row count is the pack's size.
        assertEquals(30, count(resolver, "stickers/1"));
        BufferedImage tray;
        // The tray is read through the provider, not from disk; only its width of 96 is checked.
        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + "stickers_asset/1/tray.png"))) {
            tray = ImageIO.read(in);
        }
        assertEquals(96, tray.getWidth());

        // A new preparation replaces the stickers and raises the version; reading the pack doesn't.
        activity.prepareStickerPackForWhatsApp(defaults, new Array<String>());
        // The count falls to the seven defaults, so no earlier custom row survives.
        assertEquals(7, count(resolver, "stickers/1"));
        assertEquals("2", version(resolver));
        assertEquals("2", version(resolver));
    }

    @Test
    public void providerAnswersOnlyForThePackAndItsFiles() throws Exception {
        MainActivity activity = device.start(null, 540, 960);
        ContentResolver resolver = activity.getContentResolver();
        // No sticker files yet: no pack, and nothing to open.
        assertEquals(0, count(resolver, "metadata"));
        assertMissing(resolver, "stickers_asset/1/tray.png");

        Array<String> defaults = new Array<>();
        defaults.add("textures/stickers/heart.png");
        activity.prepareStickerPackForWhatsApp(defaults, new Array<String>());
        assertEquals(1, count(resolver, "metadata"));
        assertEquals(1, count(resolver, "stickers/1"));
        // Only pack id 1 exists: id 2 gives empty cursors and no tray, and a sticker01.webp name
        // under pack 1 isn't served either.
        assertEquals(0, count(resolver, "metadata/2"));
        assertEquals(0, count(resolver, "stickers/2"));
        assertMissing(resolver, "stickers_asset/2/tray.png");
        assertMissing(resolver, "stickers_asset/1/sticker01.webp");
        // A path the provider doesn't know must throw IllegalArgumentException rather than return
        // an empty cursor.
        try {
            resolver.query(Uri.parse(BASE + "packs"), null, null, null, null);
            fail("an unknown URI was answered");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /** Opens the sticker menu from the editor's idle state and waits until it is open. */
    private void openMenu(ImageEditScreen editor) throws Exception {
        assertTrue(Jobs.tap(device, editor, "textures/button-sticker.png"));
        // Mode 28 is what the other sticker waits here also test for the open menu.
        assertTrue(device.frameUntil(() -> editor.mode == 28, 10000));
    }

    /** Taps the tile of the open menu and waits until the menu closed; returns the new sticker. */
    private Actor place(ImageEditScreen editor, Actor tile) throws Exception {
        // The tap's result is not asserted; success is judged by the mode and the selection.
        Jobs.tap(device, tile);
        // Placing ends when the editor reaches mode 4, and the new sticker is the selected actor.
        assertTrue(device.frameUntil(() -> editor.mode == 4, 10000));
        assertNotNull(editor.selectedActor);
        return editor.selectedActor;
    }

    /** The first custom sticker's tile in the menu; read between frames. */
    private static StickerImage customTile(ImageEditScreen editor) {
        for (Actor a : editor.stickersScrollTable.getChildren()) {
            // Default tiles have no file path, so the first tile with one is custom; null when
            // there is none, which the delete check relies on.
            if (a instanceof StickerImage && ((StickerImage) a).getFilePath() != null) return (StickerImage) a;
        }
        return null;
    }

    /** Keeps a finger on the actor's centre for half a second, a long press. */
    private void hold(Actor a) throws Exception {
        Vector2 p = Jobs.at(device, a, 0.5f, 0.5f);
        // Both events share one down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        Jobs.touch(device, down, MotionEvent.ACTION_DOWN, p);
        long end = System.currentTimeMillis() + 500;
        // Frames keep rendering until 500 ms of wall time have passed, so the finger stays down
        // across several frames; the wait is capped at 5 s.
        device.frameUntil(() -> System.currentTimeMillis() > end, 5000);
        Jobs.touch(device, down, MotionEvent.ACTION_UP, p);
    }

    /** Two fingers go down at a1 and b1 and move in steps to a2 and b2 (window pixels). */
    private void pinch(Vector2 a1, Vector2 b1, Vector2 a2, Vector2 b2, int steps) throws Exception {
        long down = SystemClock.uptimeMillis();
        // The pointer index sits in the action's index bits: index 1, the second finger, for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Jobs.touch(device, down, MotionEvent.ACTION_DOWN, a1);
        // The second finger's down event lists both pointers, the first still at a1.
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_DOWN | second, a1, b1);
        for (int i = 1; i <= steps; i++) {
            // Step i moves both fingers i/steps of the way, on copies so the start vectors stay
            // unchanged; with 20 steps each move is 5% of the path.
            Jobs.touch(device, down, MotionEvent.ACTION_MOVE, a1.cpy().lerp(a2, i / (float) steps), b1.cpy().lerp(b2, i / (float) steps));
        }
        // The second finger lifts first, then the first, both at their end points.
        Jobs.touch(device, down, MotionEvent.ACTION_POINTER_UP | second, a2, b2);
        Jobs.touch(device, down, MotionEvent.ACTION_UP, a2);
    }

    /**
     * Writes n custom stickers (green squares) as CustomStickerManager keeps them, and returns
     * their local paths.
     */
    private static Array<String> customStickers(File files, int n) throws Exception {
        Array<String> paths = new Array<>();
        // Every sticker is the same opaque 64x64 square, written twice, as sticker and as
        // thumbnail.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xff00c000);
        }
        // Only the thumbnail directory is created here; the writes into STICKER_DIR need that
        // directory to exist.
        new File(files, CustomStickerManager.THUMB_DIR).mkdirs();
        for (int i = 0; i < n; i++) {
            // Names are zero-padded to three digits, sticker000.png to sticker023.png for 24, so
            // they sort in order.
            String name = String.format("sticker%03d.png", i);
            ImageIO.write(image, "png", new File(files, CustomStickerManager.STICKER_DIR + "/" + name));
            ImageIO.write(image, "png", new File(files, CustomStickerManager.THUMB_DIR + "/" + name));
            // Paths are relative to the files directory, like the custom paths the app keeps.
            paths.add(CustomStickerManager.STICKER_DIR + "/" + name);
        }
        return paths;
    }

    /** The saved image's pixel under a window position; the image fills the width, centred. */
    private static int pixel(BufferedImage saved, float x, float y) {
        // The image fills the 540 px width, so scale = width/540, and its shown height,
        // height/scale, is centred in 960; e.g. a 1080x810 save has scale 2, shows 405 high, top
        // 277.5, and window (270, 480) maps to (540, 405).
        float scale = saved.getWidth() / 540f;
        float top = (960 - saved.getHeight() / scale) / 2;
        return saved.getRGB(Math.round(x * scale), Math.round((y - top) * scale));
    }

    /** The orange of the default stickers' discs. */
    private static boolean orange(int rgb) {
        // Orange here means strong red, middle green and little blue.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return r > 180 && g > 90 && g < 190 && b < 90;
    }

    private static void assertClose(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8, 16) within 24 each and ignores
        // alpha; a failure shows the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >> shift & 255, actual >> shift & 255, 24);
        }
    }

    private static String version(ContentResolver resolver) {
        // Reads the image_data_version column of pack 1's metadata row as a string; an empty
        // cursor fails the test.
        try (Cursor c = resolver.query(Uri.parse(BASE + "metadata/1"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow("image_data_version"));
        }
    }

    private static int count(ContentResolver resolver, String path) {
        // The number of rows a provider path returns; try-with-resources closes the cursor.
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void assertMissing(ContentResolver resolver, String path) throws Exception {
        // Opening must throw FileNotFoundException; a stream that opens fails the test, and other
        // exceptions propagate.
        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + path))) {
            fail(path + " was served");
        } catch (FileNotFoundException e) {
            // expected
        }
    }
}
