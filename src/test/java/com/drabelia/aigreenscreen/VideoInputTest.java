package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.provider.MediaStore;

import com.badlogic.gdx.math.Vector2;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Video input end to end, as far as Robolectric's media stand-ins go: the video pick into the
 * editor's video mode, the trim view's sound, the background video (effect 16) and RenderScreen's
 * export. The stand-in extractor only knows tracks a test adds, and its decoder renders no frames.
 */
@RunWith(DeviceRunner.class)
public class VideoInputTest {
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    /** Writes a 1 s, 10 fps, 64x48 H.264 MP4 into the gallery file. */
    private static File galleryVideo(File file) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int i = 0; i < 10; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int k = 0; k < rgb.length; k++) rgb[k] = (byte) (k % 3 == 0 ? 127 : -128);
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    /** Lets the stand-in extractor find a track of the mime type in the file, its bytes as samples. */
    private static void addTrack(File file, String mime) throws Exception {
        MediaFormat format = mime.startsWith("video/") ? MediaFormat.createVideoFormat(mime, 64, 48)
                : MediaFormat.createAudioFormat(mime, 48000, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, Files.readAllBytes(file.toPath()));
    }

    /** Chooses the background video tile (effect 16) on the GL thread, as its tap does. */
    private void selectBackgroundVideo(ImageEditScreen editor) throws Exception {
        device.onGl(() -> {
            editor.selectEffect("effect-bgr-replaced-video");
            return null;
        });
    }

    @Test
    public void galleryVideoOpensEditorOnTrimmerZero() throws Exception {
        File video = galleryVideo(Jobs.galleryFile("clip.mp4"));
        addTrack(video, "video/avc");
        ImageEditScreen editor = Jobs.openEditor(device, 0.5f);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertEquals(ImageEditScreen.VIDEO_MODE, editor.inputMode);
        assertEquals(video.getAbsolutePath(), platform.getVideoPath(0));
        // Trimmer 0 runs on the local file and reads its track's size.
        assertTrue(device.frameUntil(() -> platform.trimmerGetOrigSize(0).equals(new Vector2(64, 48)), 10000));
    }

    @Test
    public void cameraVideoWithoutTrackFailsImport() throws Exception {
        galleryVideo(Jobs.galleryFile("clip.mp4"));
        device.start(null, 540, 960);
        device.frame();
        MainApp app = Jobs.app(device);
        MainMenuScreen menu = (MainMenuScreen) app.getScreen();
        Jobs.tap(device, app.stage, "textures/button-shutter.png", 0.5f, 0.5f);
        // The capture is a new file the stand-in extractor has no track for, so processVideo fails.
        assertTrue(device.frameUntil(() -> menu.mode == MainMenuScreen.IDLE, 10000));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, Apps.started.get(Apps.started.size() - 1).getAction());
        assertEquals(3, app.getPlatformAPI().getProcessVideoStatus());
        assertEquals("Import failed", menu.message);
        assertNull(app.getPlatformAPI().getVideoPath(0));
        assertSame(menu, app.getScreen());
    }

    @Test
    public void trimViewSoundPlaysMutesAndStops() throws Exception {
        File video = galleryVideo(Jobs.galleryFile("clip.mp4"));
        addTrack(video, "video/avc");
        addTrack(video, "audio/mp4a-latm");
        Jobs.openEditor(device, 0.5f);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        // The trim view's calls (modes 19-20), on the GL thread as there.
        device.onGl(() -> {
            platform.setAudioPlayer(platform.getVideoPath(0), false);
            platform.audioPlayerPlay(0, 1);
            return null;
        });
        assertTrue(device.frameUntil(platform::audioPlayerIsPlaying, 5000));
        device.onGl(() -> {
            platform.audioPlayerAudible(false);
            platform.audioPlayerStop();
            return null;
        });
        assertTrue(device.frameUntil(() -> !platform.audioPlayerIsPlaying(), 5000));
        // A file without sound gives a player whose calls do nothing.
        device.onGl(() -> {
            platform.setAudioPlayer(Files.createTempFile("silent", ".mp4").toString(), false);
            platform.audioPlayerPlay(0, 1);
            platform.audioPlayerAudible(true);
            return null;
        });
        device.frames(3);
        assertFalse(platform.audioPlayerIsPlaying());
    }

    @Test
    public void backgroundVideoPickRunsTrimmerOne() throws Exception {
        File image = Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        File video = galleryVideo(new File(image.getParentFile(), "clip.mp4"));
        ImageEditScreen editor = Jobs.openImageEditor(device);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        // The effect 16 tile: without a track the import fails and the editor goes back to idle.
        selectBackgroundVideo(editor);
        assertTrue(device.frameUntil(() -> editor.mode == 4 && platform.getProcessVideoStatus() == 3, 20000));
        assertNull(platform.getVideoPath(1));
        // Tapped again with a track, the video goes to slot 1 and trimmer 1 runs on it (mode 22).
        addTrack(video, "video/avc");
        selectBackgroundVideo(editor);
        assertTrue(device.frameUntil(() -> editor.mode == 22, 20000));
        assertEquals(video.getAbsolutePath(), platform.getVideoPath(1));
        assertTrue(device.frameUntil(() -> platform.trimmerGetOrigSize(1).equals(new Vector2(64, 48)), 10000));
    }

    @Test
    public void renderScreenExportsAtChosenFrameRate() throws Exception {
        File video = galleryVideo(Jobs.galleryFile("clip.mp4"));
        addTrack(video, "video/avc");
        ImageEditScreen editor = Jobs.openEditor(device, 0.5f);
        MainApp app = Jobs.app(device);
        PlatformAPI platform = app.getPlatformAPI();
        // What Save does in video mode once a frame was shown: mode 15 with the trim range.
        device.onGl(() -> {
            editor.trimEnd = 1f;
            editor.mode = 15;
            return null;
        });
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof RenderScreen, 5000));
        RenderScreen render = (RenderScreen) app.getScreen();
        assertEquals(1f, platform.trimmerGetEnd(0), 0f);
        assertTrue(Jobs.tap(device, render, "textures/button-10fpsOff.png"));
        assertTrue(Jobs.tap(device, render, "textures/button-startrender.png"));
        // The encoder fails on the stand-ins (no encoder surface), and the export still ends.
        assertTrue(device.frameUntil(() -> render.mode == 6, 30000));
        int status = platform.getExportStatus();
        assertTrue("status " + status, status == 2 || status == 3);
        Field runner = MainActivity.class.getDeclaredField("exportRunner");
        runner.setAccessible(true);
        assertEquals(10, ((ExportRunner) runner.get(device.activity())).frameRate);
        assertFalse(platform.videoFileExists());
    }
}
