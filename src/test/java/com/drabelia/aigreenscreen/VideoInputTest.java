package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;

import com.badlogic.gdx.math.Vector2;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Video input end to end on the media stand-in, with small mp4 files made here: the video pick and
 * the camera into the editor's video mode, the trim view's sound, the background video (effect
 * 16) and RenderScreen's export, whose file is read back.
 */
@RunWith(DeviceRunner.class)
public class VideoInputTest {
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    /** Chooses the background video tile (effect 16) on the GL thread, as its tap does. */
    private void selectBackgroundVideo(ImageEditScreen editor) throws Exception {
        device.onGl(() -> {
            editor.selectEffect("effect-bgr-replaced-video");
            return null;
        });
    }

    /** Opens the gallery's red-disc video in the editor with a black background behind the disc. */
    private ImageEditScreen openOnBlack() throws Exception {
        Jobs.video(Jobs.galleryFile("clip.mp4"), false, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED);
        ImageEditScreen editor = Jobs.openEditor(device, 0.5f);
        assertTrue(device.frameUntil(() -> editor.mode == 4, 30000));
        Jobs.tapTile(device, editor, "effect-bgr-black");
        assertTrue(device.frameUntil(() -> editor.mode == 4 && "effect-bgr-black".equals(editor.currentEffectName), 30000));
        return editor;
    }

    @Test
    public void galleryVideoShowsItsFramesInTheEditor() throws Exception {
        ImageEditScreen editor = openOnBlack();
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertEquals(ImageEditScreen.VIDEO_MODE, editor.inputMode);
        assertEquals(new Vector2(64, 48), platform.trimmerGetOrigSize(0));
        device.frames(5);
        BufferedImage shot = Jobs.shot(device, "video-editor");
        // The file's red disc in the middle, its white ground replaced by black.
        assertTrue(Integer.toHexString(shot.getRGB(270, 480)), Jobs.near(shot.getRGB(270, 480), Color.RED));
        assertTrue(Integer.toHexString(shot.getRGB(20, 480)), Jobs.near(shot.getRGB(20, 480), Color.BLACK));
    }

    @Test
    public void cameraVideoOpensTheEditorInVideoMode() throws Exception {
        Jobs.video(Jobs.galleryFile("clip.mp4"), false, Color.BLUE, Color.BLUE);
        device.start(null, 540, 960);
        device.frame();
        MainApp app = Jobs.app(device);
        Jobs.tap(device, app.stage, "textures/button-shutter.png", 0.5f, 0.5f);
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof ImageEditScreen, 20000));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, Apps.started.get(Apps.started.size() - 1).getAction());
        assertEquals(ImageEditScreen.VIDEO_MODE, ((ImageEditScreen) app.getScreen()).inputMode);
        assertTrue(device.frameUntil(() -> app.getPlatformAPI().trimmerGetOrigSize(0).equals(new Vector2(64, 48)), 10000));
    }

    @Test
    public void trimViewSoundPlaysMutesAndStops() throws Exception {
        Jobs.video(Jobs.galleryFile("clip.mp4"), true, Color.RED, Color.RED, Color.RED);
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
    public void backgroundVideoPlaysBehindTheSubject() throws Exception {
        File image = Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        File video = Jobs.video(new File(image.getParentFile(), "clip.mp4"), false, Color.GREEN, Color.GREEN, Color.GREEN);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        // The effect 16 tile: the video goes to slot 1 and trimmer 1 runs on it (mode 22).
        selectBackgroundVideo(editor);
        assertTrue(device.frameUntil(() -> platform.getVideoPath(1) != null, 20000));
        assertEquals(video.getAbsolutePath(), platform.getVideoPath(1));
        assertTrue(device.frameUntil(() -> platform.trimmerGetOrigSize(1).equals(new Vector2(64, 48)), 10000));
        // Its first frame opens the background tool; Back returns with the video behind.
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() instanceof BgrToolScreen, 20000));
        device.frames(2);
        assertTrue(Jobs.tap(device, Jobs.app(device).getScreen(), "textures/button-back.png"));
        assertTrue(device.frameUntil(() -> Jobs.app(device).getScreen() == editor && editor.mode == 4, 30000));
        device.frames(5);
        BufferedImage shot = Jobs.shot(device, "background-video");
        // The photo's red disc in front, the video's white ground behind it.
        assertTrue(Integer.toHexString(shot.getRGB(270, 480)), Jobs.near(shot.getRGB(270, 480), Color.RED));
        assertTrue(Integer.toHexString(shot.getRGB(20, 400)), Jobs.near(shot.getRGB(20, 400), Color.WHITE));
    }

    @Test
    public void renderScreenExportsAtChosenFrameRate() throws Exception {
        ImageEditScreen editor = openOnBlack();
        MainApp app = Jobs.app(device);
        PlatformAPI platform = app.getPlatformAPI();
        // What Save does in video mode once a frame was shown: mode 15 with the trim range.
        device.onGl(() -> {
            editor.trimEnd = 0.5f;
            editor.mode = 15;
            return null;
        });
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof RenderScreen, 5000));
        RenderScreen render = (RenderScreen) app.getScreen();
        assertEquals(0.5f, platform.trimmerGetEnd(0), 0f);
        assertTrue(Jobs.tap(device, render, "textures/button-10fpsOff.png"));
        assertTrue(Jobs.tap(device, render, "textures/button-startrender.png"));
        assertTrue(device.frameUntil(() -> render.mode == 6, 60000));
        assertEquals(2, platform.getExportStatus());
        Field runner = MainActivity.class.getDeclaredField("exportRunner");
        runner.setAccessible(true);
        assertEquals(10, ((ExportRunner) runner.get(device.activity())).frameRate);
        assertTrue(platform.videoFileExists());
        // Half a second at 10 fps, each frame the red disc on black.
        Field file = MainActivity.class.getDeclaredField("videoFile");
        file.setAccessible(true);
        List<BufferedImage> frames = Jobs.frames((File) file.get(device.activity()));
        assertTrue("frames " + frames.size(), frames.size() >= 5);
        BufferedImage last = frames.get(frames.size() - 1);
        assertTrue(Jobs.near(last.getRGB(last.getWidth() / 2, last.getHeight() / 2), Color.RED));
        assertTrue(Jobs.near(last.getRGB(2, last.getHeight() / 2), Color.BLACK));
        assertTrue(Jobs.tap(device, render, "textures/button-viewvideo.png"));
        assertEquals(Intent.ACTION_VIEW, Apps.started.get(Apps.started.size() - 1).getAction());
    }
}
