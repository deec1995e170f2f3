package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.drabelia.aigreenscreen.device.Device;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * What the job tests share: a gallery folder for the stand-in gallery, the screens' stages, taps,
 * drags and touches on the app's actors and tiles, and the images it saves or shows.
 */
final class Jobs {
    private Jobs() {
    }

    /**
     * Makes a gallery folder holding one w x h picture: a disc of the subject colour on a plain
     * ground, and points the device's gallery at it.
     */
    static File gallery(String name, Color ground, Color subject, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, w, h);
        g.setColor(subject);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        File file = galleryFile(name);
        ImageIO.write(img, "png", file);
        return file;
    }

    /**
     * Writes an mp4 of 64 x 48 H.264 frames at 10 fps, one frame a colour: a disc of it on a white
     * ground. With sound, a second of 16-bit PCM follows, as a device's extractor and codecs read it.
     */
    static File video(File file, boolean sound, Color... frames) throws Exception {
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(64, 48), ColorSpace.YUV420J));
            H264Encoder encoder = H264Encoder.createH264Encoder();
            for (int i = 0; i < frames.length; i++) {
                Picture rgb = Picture.create(64, 48, ColorSpace.RGB);
                byte[] px = rgb.getPlaneData(0);
                for (int k = 0; k < 64 * 48; k++) {
                    int x = k % 64 - 32, y = k / 64 - 24;
                    Color c = x * x + y * y < 16 * 16 ? frames[i] : Color.WHITE;
                    px[3 * k] = (byte) (c.getRed() - 128);
                    px[3 * k + 1] = (byte) (c.getGreen() - 128);
                    px[3 * k + 2] = (byte) (c.getBlue() - 128);
                }
                Picture yuv = Picture.create(64, 48, ColorSpace.YUV420J);
                ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
                VideoEncoder.EncodedFrame f = encoder.encodeFrame(yuv, ByteBuffer.allocate(64 * 48 * 3));
                track.addFrame(Packet.createPacket(f.getData(), i, 10, 1, i, f.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            if (sound) {
                ByteBuffer pcm = ByteBuffer.allocate(48000 * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 48000; i++) pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000)));
                pcm.flip();
                muxer.addPCMAudioTrack(AudioFormat.MONO_48K_S16_LE).addSamples(pcm);
            }
            muxer.finish();
        }
        return file;
    }

    /** The frames of an mp4 the app wrote, decoded by jcodec, as RGB images. */
    static List<BufferedImage> frames(File mp4) throws Exception {
        List<BufferedImage> images = new ArrayList<>();
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        for (Picture p; (p = grab.getNativeFrame()) != null; ) {
            Picture rgb = Picture.create(p.getWidth(), p.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(p.getColor(), ColorSpace.RGB).transform(p, rgb);
            BufferedImage img = new BufferedImage(p.getCroppedWidth(), p.getCroppedHeight(), BufferedImage.TYPE_INT_RGB);
            byte[] px = rgb.getPlaneData(0);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int k = (y * p.getWidth() + x) * 3;
                    img.setRGB(x, y, (px[k] + 128) << 16 | (px[k + 1] + 128) << 8 | (px[k + 2] + 128));
                }
            }
            images.add(img);
        }
        return images;
    }

    /** True when the colour is within 40 of the expected one in each channel. */
    static boolean near(int rgb, Color expected) {
        Color c = new Color(rgb);
        return Math.abs(c.getRed() - expected.getRed()) < 40 && Math.abs(c.getGreen() - expected.getGreen()) < 40
                && Math.abs(c.getBlue() - expected.getBlue()) < 40;
    }

    /** Points the device's gallery at a new, empty folder and returns the named file in it, not written yet. */
    static File galleryFile(String name) throws Exception {
        File dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "gallery").toFile();
        System.setProperty("device.gallery", dir.getAbsolutePath());
        return new File(dir, name);
    }

    static MainApp app(Device device) {
        return (MainApp) device.activity().getApplicationListener();
    }

    /** The screen's private UI stage, the one that holds its buttons and tiles. */
    static Stage stage(Screen screen) throws Exception {
        Field f = screen.getClass().getDeclaredField("stage");
        f.setAccessible(true);
        return (Stage) f.get(screen);
    }

    /**
     * Taps the image of the stage that shows the given common texture, at a fraction of its width
     * and height from its bottom left; false when no visible actor shows it.
     */
    static boolean tap(Device device, Stage stage, String texture, float fx, float fy) throws Exception {
        Texture t = app(device).getCommonAssetManager().get(texture, Texture.class);
        return tap(device, stage, a -> shows(a, t), fx, fy);
    }

    /** Taps the centre of the image of MainApp's stage that shows the texture. */
    static boolean tap(Device device, String texture) throws Exception {
        return tap(device, app(device).stage, texture, 0.5f, 0.5f);
    }

    /** Taps the centre of the image of the screen's UI stage that shows the texture. */
    static boolean tap(Device device, Screen screen, String texture) throws Exception {
        return tap(device, stage(screen), texture, 0.5f, 0.5f);
    }

    /** Taps the centre of the first visible actor of the screen's UI stage that matches. */
    static boolean tap(Device device, Screen screen, Predicate<Actor> match) throws Exception {
        return tap(device, stage(screen), match, 0.5f, 0.5f);
    }

    /** Taps the first visible actor of the stage that matches, at fractions of its size; false when none does. */
    private static boolean tap(Device device, Stage stage, Predicate<Actor> match, float fx, float fy) throws Exception {
        Vector2 p = locate(device, stage, match, fx, fy);
        if (p != null) device.tap(p.x, p.y);
        return p != null;
    }

    /** Taps the centre of the actor. */
    static void tap(Device device, Actor a) throws Exception {
        Vector2 p = at(device, a, 0.5f, 0.5f);
        device.tap(p.x, p.y);
    }

    /**
     * The window position of a point of the first visible actor of the stage that matches, as
     * fractions of its width and height; null when none does.
     */
    static Vector2 locate(Device device, Stage stage, Predicate<Actor> match, float fx, float fy) throws Exception {
        return device.onGl(() -> {
            Actor a = Device.find(stage.getRoot(), match);
            return a == null ? null : window(a, fx, fy);
        });
    }

    /** The window position of a point of the actor, as fractions of its width and height. */
    static Vector2 at(Device device, Actor a, float fx, float fy) throws Exception {
        return device.onGl(() -> window(a, fx, fy));
    }

    private static Vector2 window(Actor a, float fx, float fy) {
        return a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() * fy)));
    }

    /** Drags along the middle of an actor from one fraction of its width to another. */
    static void drag(Device device, Actor a, float from, float to) throws Exception {
        Vector2 p = at(device, a, from, 0.5f), q = at(device, a, to, 0.5f);
        device.drag(p.x, p.y, q.x, q.y, 5);
    }

    private static boolean shows(Actor a, Texture t) {
        Drawable d = a instanceof Image ? ((Image) a).getDrawable()
                : a instanceof Button ? ((Button) a).getStyle().up : null;
        return d instanceof TextureRegionDrawable && ((TextureRegionDrawable) d).getRegion().getTexture() == t;
    }

    /** Scrolls a screen's tile bar to the named tile and taps it. */
    static void tapTile(Device device, Screen screen, ScrollPane pane, Array<EffectImage> tiles, String name) throws Exception {
        device.onGl(() -> {
            for (EffectImage t : tiles) {
                if (t.getName().equals(name)) pane.scrollTo(t.getX(), t.getY(), t.getWidth(), t.getHeight(), true, true);
            }
            pane.updateVisualScroll();
            return null;
        });
        // The pane moves its tiles when it draws.
        device.frame();
        assertTrue(name, tap(device, screen, "textures/" + name + ".png"));
    }

    /** Scrolls the editor's effect bar to the named tile and taps it. */
    static void tapTile(Device device, ImageEditScreen editor, String name) throws Exception {
        tapTile(device, editor, editor.scrollPane, editor.effectImages, name);
    }

    /** Delivers a touch event of one finger per point (window pixels) to the GL view, then renders a frame. */
    static void touch(Device device, long down, int action, Vector2... points) throws Exception {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
            coords[i].pressure = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        ((AndroidGraphics) device.activity().getGraphics()).getView().dispatchTouchEvent(e);
        e.recycle();
        device.frame();
    }

    /** Renders a frame, writes it to target/name.png and reads it back. */
    static BufferedImage shot(Device device, String name) throws Exception {
        File file = new File("target/" + name + ".png");
        device.screenshot(file);
        return ImageIO.read(file);
    }

    /** Taps the editor's Save once it is idle and waits for the PNG the platform wrote. */
    static File save(Device device, ImageEditScreen editor) throws Exception {
        assertTrue(device.frameUntil(() -> editor.mode == 4, 30000));
        assertTrue(tap(device, editor, "textures/button-save.png"));
        assertTrue(device.frameUntil(() -> device.activity().getLastFrameSavedToGallery() != null && editor.mode == 4, 30000));
        File png = new File(device.activity().getLastFrameSavedToGallery());
        assertTrue(png.isFile());
        return png;
    }

    /** The pixmap's pixels as ints, top row first. */
    static int[] pixels(Pixmap p) {
        int[] px = new int[p.getWidth() * p.getHeight()];
        p.getPixels().asIntBuffer().get(px);
        return px;
    }

    /**
     * Starts the app, picks the gallery's file from the menu's entry at the given height (a
     * fraction: 5/6 the photo, 1/2 the video) and waits until the editor is the screen.
     */
    static ImageEditScreen openEditor(Device device, float entry) throws Exception {
        device.start(null, 540, 960);
        device.frame();
        tap(device, app(device).stage, "textures/mainmenu.png", 0.5f, entry);
        if (!device.frameUntil(() -> app(device).getScreen() instanceof ImageEditScreen, 20000)) {
            throw new AssertionError("the editor did not open");
        }
        return (ImageEditScreen) app(device).getScreen();
    }

    /**
     * Starts the app, picks the gallery's picture from the menu's photo entry and waits until the
     * editor shows its first effect (mode 4).
     */
    static ImageEditScreen openImageEditor(Device device) throws Exception {
        ImageEditScreen editor = openEditor(device, 5f / 6f);
        if (!device.frameUntil(() -> editor.mode == 4, 60000)) {
            throw new AssertionError("the editor stopped in mode " + editor.mode);
        }
        return editor;
    }
}
