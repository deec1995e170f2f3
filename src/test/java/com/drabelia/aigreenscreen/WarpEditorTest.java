package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The speed-warp editor: its import from the menu, then free jam, recording,
 * presets, the three mixers, export and leaving, on a 540 x 960 screen.
 *
 * The import runs from the menu on a small mp4. The other editor tests open EditScreen as the menu
 * does after status 2, on frames of known colours: MainActivity holds the resampled PCM
 * (setResampledPCM) and the count of the cached PNG frames that ImportRunner writes, and the
 * screen is set on the GL thread.
 */
@RunWith(DeviceRunner.class)
public class WarpEditorTest {
    private static final int W = 540, H = 960;
    /** Colours of the cached frames; the preview shows the one at the PCM position. */
    private static final Color[] FRAMES = {Color.RED, Color.GREEN, Color.GREEN, Color.BLUE};
    /** Window points: the speed band at 90% of its width, the start and end keys, the overlays' halves. */
    private static final float BAND_Y = 900, KEYS_Y = 780, START_X = 60, END_X = 480, BAND_X = 486;
    private static final float LEFT_HALF_X = 135, RIGHT_HALF_X = 405, OVERLAY_Y = 480;
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void warpEntryImportsPickedVideoIntoTheEditor() throws Exception {
        File clip = Jobs.video(Jobs.galleryFile("clip.mp4"), true, FRAMES);
        MainActivity activity = device.start(null, W, H);
        device.frame();
        MainApp app = Jobs.app(device);
        MainMenuScreen menu = (MainMenuScreen) app.getScreen();
        assertTrue(Jobs.tap(device, app.stage, "textures/mainmenu.png", 0.5f, 1f / 6f));
        assertEquals(MainMenuScreen.IMPORT_WARP, menu.mode);
        // The import caches the clip's frames and sound, then the warp editor opens on them.
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof EditScreen, 60000));
        assertEquals(clip.getAbsolutePath(), activity.getVideoPath(0));
        // The sound is read up to the trimmer's end, all that the decoder took in.
        assertTrue("sound " + activity.getPCMbufferLenghtInSeconds(), activity.getPCMbufferLenghtInSeconds() >= activity.trimmerGetEnd(0));
        // Each cached frame is the clip's: its disc on the white ground. (Robolectric's Bitmap keeps
        // the host's BGRA order, so the disc's red and blue trade places here.)
        String frames = new File(activity.getCacheDir(), "frames").getAbsolutePath();
        for (int i = 0; i < FRAMES.length; i++) {
            BufferedImage frame = ImageIO.read(new File(ExtractVideoFramesToPNG.getFramePath(frames, i)));
            assertTrue("frame " + i, Jobs.near(frame.getRGB(2, 2), Color.WHITE));
            assertTrue("frame " + i, !Jobs.near(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2), Color.WHITE));
        }
    }

    /** A recorded performance on an imported clip is exported as a video with its sound. */
    @Test
    public void exportOfRecordingWritesTheVideo() throws Exception {
        Jobs.video(Jobs.galleryFile("clip.mp4"), true, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED);
        MainActivity activity = device.start(null, W, H);
        device.frame();
        MainApp app = Jobs.app(device);
        assertTrue(Jobs.tap(device, app.stage, "textures/mainmenu.png", 0.5f, 1f / 6f));
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof EditScreen, 60000));
        EditScreen editor = (EditScreen) app.getScreen();
        device.tap(LEFT_HALF_X, OVERLAY_Y);
        Jobs.tap(device, editor.recordButton);
        pressBand(10);
        Jobs.tap(device, editor.stopButton);
        device.tap(W - 30, 26);
        assertTrue(editor.exportVideoActive);
        assertTrue(device.frameUntil(() -> !editor.exportVideoActive, 60000));
        assertTrue(activity.videoFileExists());
        Field file = MainActivity.class.getDeclaredField("videoFile");
        file.setAccessible(true);
        File mp4 = (File) file.get(activity);
        // The clip's frames at the recorded speeds, with the clip's sound beside them.
        List<BufferedImage> frames = Jobs.frames(mp4);
        assertTrue("frames " + frames.size(), frames.size() > 1);
        BufferedImage last = frames.get(frames.size() - 1);
        assertTrue(Jobs.near(last.getRGB(last.getWidth() / 2, last.getHeight() / 2), Color.RED));
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        assertEquals(1, demuxer.getAudioTracks().size());
    }

    @Test
    public void freeJamTouchpadSetsSpeedAndPosition() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        MainActivity activity = device.activity();
        assertFalse(editor.modeSelectorActive);
        assertEquals(0, editor.mode);

        touch(MotionEvent.ACTION_DOWN, BAND_X, BAND_Y);
        device.frames(3);
        // (0.9 - 0.5) * 4 = 1.6, squared.
        assertEquals(2.56f, activity.getPCMSpeed(), 0.01f);
        touch(MotionEvent.ACTION_UP, BAND_X, BAND_Y);
        device.frame();
        assertEquals(0f, activity.getPCMSpeed(), 0f);

        device.tap(END_X, KEYS_Y);
        assertEquals(0.9999f, activity.getPCMTime(), 1e-4f);
        assertEquals(Color.BLUE, previewColour());
        device.tap(START_X, KEYS_Y);
        assertEquals(0f, activity.getPCMTime(), 1e-4f);
        assertEquals(Color.RED, previewColour());
    }

    @Test
    public void recordStopReplayAndReset() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        MainActivity activity = device.activity();
        Jobs.tap(device, editor.recordButton);
        assertTrue(editor.recordingActive);
        pressBand(5);
        device.frame();
        assertTrue(editor.recordingTime > 0);
        RecordingTimeStamp last = editor.recordingTimeStamps.peek();
        assertFalse(last.resetTime);
        assertEquals(2.56f, last.pcmTime, 0.01f);

        Jobs.tap(device, editor.stopButton);
        assertTrue(editor.playbackActive);
        assertTrue(editor.resetButton.isVisible());
        // The replay sets the recorded speed again, though no finger is on the band.
        assertTrue(device.frameUntil(() -> Math.abs(activity.getPCMSpeed() - 2.56f) < 0.01f, 5000));

        Jobs.tap(device, editor.resetButton);
        assertEquals(0, editor.recordingTimeStamps.size);
        assertFalse(editor.playbackActive);
        assertTrue(editor.freeplayActive);
        assertTrue(editor.recordButton.isVisible());
    }

    @Test
    public void presetPlaysLoopsAndGivesWayToAnother() throws Exception {
        EditScreen editor = openEditor(RIGHT_HALF_X);
        MainActivity activity = device.activity();
        assertEquals(1, editor.mode);
        assertFalse(editor.touchpad.isVisible());

        // 2x from the start without wrapping: the 2 s clip ends after 1 s and the preset repeats.
        Jobs.tap(device, editor.preset2xButton);
        assertEquals(7, editor.presetEffects.effectNum);
        assertEquals("2x", editor.presetEffects.getEffectName());
        assertTrue(device.frameUntil(() -> activity.getPCMSpeed() == 2f, 2000));
        assertTrue(device.frameUntil(() -> editor.drawRepeatTextTime > 0, 5000));

        // -1x starts at the end; choosing it turns 2x off without losing the new preset.
        Jobs.tap(device, editor.presetMinus1xButton);
        assertFalse(editor.preset2xButton.isChecked());
        assertEquals(9, editor.presetEffects.effectNum);
        assertEquals("-1x", editor.presetEffects.getEffectName());
        assertTrue(device.frameUntil(() -> activity.getPCMSpeed() == -1f, 2000));
        assertTrue(activity.getPCMTime() > 0.5f);
    }

    @Test
    public void mixersDefineEffectsAndSlidersSetControls() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        SpriteBatchShaderBuilder shader = SpriteBatchShaderBuilder.getInstance();

        // Shader mixer: hue noise brings two sliders; the first one dragged to its end.
        Jobs.tap(device, editor.gfxButton);
        Jobs.tap(device, editor.shaderButtons.get(6));
        assertTrue(shader.getSymbolArray().contains("HUENOISE", false));
        assertTrue(editor.effectSlider1.isVisible());
        assertEquals("HUE_NOISE_LEVEL", editor.effectControlName1);
        Jobs.drag(device, editor.effectSlider1, 0.1f, 1f);
        assertEquals(1f, shader.getControls().get("HUE_NOISE_LEVEL"), 0.01f);
        assertShaderCompiled(editor);

        // Country mixer: a toggle without sliders.
        Jobs.tap(device, editor.countryFxButton);
        Jobs.tap(device, editor.countryFxButtons.get(0));
        assertTrue(shader.getSymbolArray().contains("BRAZIL1", false));
        assertShaderCompiled(editor);

        // Liquid mixer: the zoom row is exclusive; the hue mod's second slider dragged to 0.
        Jobs.tap(device, editor.liquidFxButton);
        Jobs.tap(device, editor.liquidFxButtons.get(0));
        Jobs.tap(device, editor.liquidFxButtons.get(2));
        assertTrue(shader.getSymbolArray().contains("FLOWBGRZOOM", false));
        assertFalse(shader.getSymbolArray().contains("FLOWFULLZOOM", false));
        Jobs.tap(device, editor.liquidFxButtons.get(editor.liquidFxButtons.size - 2));
        assertTrue(shader.getSymbolArray().contains("FLOWHUEMOD", false));
        assertEquals("FLOW_HUE_DISPLACEMENT", editor.effectControlName2);
        Jobs.drag(device, editor.effectSlider2, 0.5f, -0.5f);
        assertEquals(0f, shader.getControls().get("FLOW_HUE_DISPLACEMENT"), 0.01f);
        assertShaderCompiled(editor);
    }

    @Test
    public void exportOfRecordingEndsWithMessage() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        MainActivity activity = device.activity();
        Jobs.tap(device, editor.recordButton);
        pressBand(3);
        Jobs.tap(device, editor.stopButton);

        device.tap(W - 30, 26);
        assertTrue(editor.exportVideoActive);
        // With no source video on the stand-in, ExportRunner fails as soon as it set its details
        // message; the screen sees both in one frame and shows the failure.
        assertTrue(waitFor(() -> activity.getExportStatus() == 3, 30000));
        assertTrue(device.frameUntil(() -> !editor.exportVideoActive, 5000));
        device.frame();
        assertEquals("Error exporting video - check storage space.", editor.scrollerText.toString());
        assertEquals(0, activity.getExportStatus());
        // The replay moves the sound on at the recorded speed; Reset then goes back to free jam.
        assertTrue(device.frameUntil(() -> activity.getPCMTime() > 0.01f, 5000));
        Jobs.tap(device, editor.resetButton);
        assertTrue(editor.freeplayActive);
    }

    @Test
    public void exportIsRefusedWithoutRecordingOrPreset() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        device.tap(W - 30, 26);
        assertFalse(editor.exportVideoActive);
        assertEquals("Record something first!", editor.scrollerText.toString());

        EditScreen presets = showEditor();
        device.tap(RIGHT_HALF_X, OVERLAY_Y);
        device.tap(W - 30, 26);
        assertFalse(presets.exportVideoActive);
        assertEquals("Select preset first!", presets.scrollerText.toString());
    }

    @Test
    public void leaveThroughConfirmOverlay() throws Exception {
        EditScreen editor = openEditor(LEFT_HALF_X);
        MainApp app = Jobs.app(device);

        // Back opens the overlay, its left half keeps editing.
        device.back();
        assertTrue(editor.confirmActive);
        device.tap(LEFT_HALF_X, OVERLAY_Y);
        assertFalse(editor.confirmActive);
        assertSame(editor, app.getScreen());

        // The left header key opens it too, its right half leaves.
        device.tap(26, 26);
        assertTrue(editor.confirmActive);
        device.tap(RIGHT_HALF_X, OVERLAY_Y);
        assertTrue(app.getScreen() instanceof MainMenuScreen);

        // Back while the mode selector shows leaves at once.
        showEditor();
        device.back();
        assertTrue(app.getScreen() instanceof MainMenuScreen);
    }

    @Test
    public void pcmPositionWrapsOrStopsAtTheEnds() throws Exception {
        MainActivity activity = device.start(null, W, H);
        // 0.1 s of audio: 4800 frames, so a chunk of 1024 at speed 4 moves 0.85.
        activity.setResampledPCM(ByteBuffer.allocate(4800 * 4));
        activity.setAllowWrapping(false);
        activity.setPCMTime(0.5f, true);
        activity.setPCMSpeed(4f, false);
        activity.startPCMplayback();
        try {
            assertTrue(waitFor(() -> activity.getPCMTime() == 0.99999f, 2000));
            activity.setPCMSpeed(0f, true);
            Thread.sleep(100);
            assertEquals(0.99999f, activity.getPCMTime(), 0f);
            assertTrue(activity.wrappedEnd());
            assertFalse(activity.wrappedEnd());
            activity.setPCMSpeed(-4f, false);
            assertTrue(waitFor(() -> activity.getPCMTime() == 0f, 2000));
            activity.setPCMSpeed(0f, true);
            Thread.sleep(100);
            assertTrue(activity.wrappedBegin());
            assertFalse(activity.wrappedEnd());

            activity.setAllowWrapping(true);
            activity.setPCMTime(0.5f, true);
            activity.setPCMSpeed(4f, false);
            assertTrue(waitFor(activity::wrappedEnd, 2000));
            for (int i = 0; i < 10; i++) {
                float t = activity.getPCMTime();
                assertTrue("position " + t, t >= 0f && t < 1f && t != 0.99999f);
                Thread.sleep(5);
            }
        } finally {
            activity.stopPCMplayback();
        }
    }

    /** A frame's sound beyond the encoder's first 1024-byte input goes in slices, each stamped where it starts. */
    @Test
    public void exportSoundSlicesFollowEachOther() {
        AIGSMorphEncoder encoder = new AIGSMorphEncoder();
        encoder.FullPCMAudioSourceBuffer = ByteBuffer.allocate(48000 * 4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 33 333 us is 1600 frames: slices of 256 frames, 5333 us each.
        int slices = 0;
        for (; encoder.PCMdequeueOutputBuffer(33333, 33333, info, 1024) == 0; slices++) {
            assertEquals(slices * 5333L, info.presentationTimeUs);
        }
        assertEquals(7, slices);
    }

    /**
     * Starts the app and opens the editor as the menu does after a finished import, with 2 s of
     * PCM and the cached frames in FRAMES, then picks free jam (LEFT_HALF_X) or presets
     * (RIGHT_HALF_X) on its mode selector.
     */
    private EditScreen openEditor(float mode) throws Exception {
        MainActivity activity = device.start(null, W, H);
        device.frame();
        File frames = new File(activity.getCacheDir(), "frames");
        frames.mkdirs();
        for (int i = 0; i < FRAMES.length; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, FRAMES[i].getRGB());
                }
            }
            ImageIO.write(img, "png", new File(ExtractVideoFramesToPNG.getFramePath(frames.getAbsolutePath(), i)));
        }
        activity.setResampledPCM(ByteBuffer.allocate(2 * 48000 * 4));
        activity.setNumFramesExtracted(FRAMES.length);
        EditScreen editor = showEditor();
        device.tap(mode, OVERLAY_Y);
        return editor;
    }

    /** Sets a new EditScreen on the GL thread, as MainMenuScreen does on status 2. */
    private EditScreen showEditor() throws Exception {
        MainApp app = Jobs.app(device);
        MainMenuScreen menu = device.onGl(() -> {
            Object screen = app.getScreen();
            return screen instanceof MainMenuScreen ? (MainMenuScreen) screen : ((EditScreen) screen).mainMenu;
        });
        EditScreen editor = device.onGl(() -> {
            EditScreen screen = new EditScreen(app, menu);
            app.setScreen(screen);
            return screen;
        });
        device.frames(2);
        assertTrue(editor.modeSelectorActive);
        return editor;
    }

    /** The preview's colour in the middle of the frame area, snapped to the nearest of FRAMES. */
    private Color previewColour() throws Exception {
        int rgb = Jobs.shot(device, "warp-preview").getRGB(W / 2, H / 3);
        Color best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Color c : FRAMES) {
            int d = Math.abs(c.getRed() - (rgb >> 16 & 255)) + Math.abs(c.getGreen() - (rgb >> 8 & 255)) + Math.abs(c.getBlue() - (rgb & 255));
            if (d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        assertTrue("pixel " + Integer.toHexString(rgb), bestDistance < 24);
        return best;
    }

    /** Renders a frame and checks the preview's effect shader compiled (its log on the GL thread). */
    private void assertShaderCompiled(EditScreen editor) throws Exception {
        device.frame();
        assertNull(device.onGl(() -> editor.effectShaderProgram.isCompiled() ? null : editor.effectShaderProgram.getLog()));
    }

    /** A touch held across frames, delivered to the GL view as Device delivers its taps. */
    private void touch(int action, float x, float y) throws Exception {
        Jobs.touch(device, SystemClock.uptimeMillis(), action, new Vector2(x, y));
    }

    /** Holds a finger on the speed band for the given number of frames. */
    private void pressBand(int frames) throws Exception {
        touch(MotionEvent.ACTION_DOWN, BAND_X, BAND_Y);
        device.frames(frames);
        touch(MotionEvent.ACTION_UP, BAND_X, BAND_Y);
    }

    /** Polls a condition set by a worker thread, rendering no frame meanwhile. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(2);
        }
        return true;
    }
}
