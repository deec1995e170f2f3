package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.badlogic.gdx.math.Vector2;
import com.drabelia.aigreenscreen.device.Apps;
import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioTrack;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
    private ImageEditScreen openOnBlack(int frames) throws Exception {
        Color[] colours = new Color[frames];
        Arrays.fill(colours, Color.RED);
        Jobs.video(Jobs.galleryFile("clip.mp4"), false, colours);
        return showOnBlack(Jobs.openEditor(device, 0.5f));
    }

    /** Chooses the black background once the editor shows the video. */
    private ImageEditScreen showOnBlack(ImageEditScreen editor) throws Exception {
        assertTrue(device.frameUntil(() -> editor.mode == 4, 30000));
        Jobs.tapTile(device, editor, "effect-bgr-black");
        assertTrue(device.frameUntil(() -> editor.mode == 4 && "effect-bgr-black".equals(editor.currentEffectName), 30000));
        device.frames(5);
        return editor;
    }

    /** The disc in the middle of the picture has the colour, its ground around it is black. */
    private void assertShowsDisc(Color disc) throws Exception {
        BufferedImage shot = Jobs.shot(device, "video-editor");
        assertTrue(Integer.toHexString(shot.getRGB(270, 480)), Jobs.near(shot.getRGB(270, 480), disc));
        assertTrue(Integer.toHexString(shot.getRGB(20, 480)), Jobs.near(shot.getRGB(20, 480), Color.BLACK));
    }

    @Test
    public void galleryVideoShowsItsFramesInTheEditor() throws Exception {
        ImageEditScreen editor = openOnBlack(5);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertEquals(ImageEditScreen.VIDEO_MODE, editor.inputMode);
        assertEquals(new Vector2(64, 48), platform.trimmerGetOrigSize(0));
        // The file's red disc in the middle, its white ground replaced by black.
        assertShowsDisc(Color.RED);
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
        ImageEditScreen editor = (ImageEditScreen) app.getScreen();
        assertEquals(ImageEditScreen.VIDEO_MODE, editor.inputMode);
        showOnBlack(editor);
        assertShowsDisc(Color.BLUE);
    }

    @Test
    public void trimViewSoundPlaysMutesAndStops() throws Exception {
        Jobs.video(Jobs.galleryFile("clip.mp4"), true, Color.RED, Color.RED, Color.RED);
        Jobs.openEditor(device, 0.5f);
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        // What reaches the AudioTrack: the file's 440 Hz tone, its loudest sample.
        AtomicInteger loudest = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() >= 2) loudest.accumulateAndGet(Math.abs(pcm.getShort()), Math::max);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // The trim view's calls (modes 19-20), on the GL thread as there.
            device.onGl(() -> {
                platform.setAudioPlayer(platform.getVideoPath(0), false);
                platform.audioPlayerPlay(0, 1);
                return null;
            });
            assertTrue(device.frameUntil(() -> loudest.get() > 4000, 5000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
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
        File video = Jobs.video(new File(image.getParentFile(), "clip.mp4"), true, Color.GREEN, Color.GREEN, Color.GREEN);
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

        // Saved, the photo becomes a video over the background's frames, with the background's sound.
        File movies = device.activity().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        assertTrue(Jobs.tap(device, editor, "textures/button-save.png"));
        assertTrue(device.frameUntil(() -> editor.mode == 4, 240000));
        String[] written = movies.list();
        assertEquals(1, written.length);
        File mp4 = new File(movies, written[0]);
        BufferedImage frame = Jobs.frames(mp4).get(0);
        assertTrue(Jobs.near(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2), Color.RED));
        assertTrue(Jobs.near(frame.getRGB(2, frame.getHeight() / 2), Color.WHITE));
        assertEquals(1, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getAudioTracks().size());
    }

    /**
     * Opens a red-disc clip of the given frames (10 fps), does what Save does in video mode once
     * a frame was shown (mode 15, RenderScreen with the trim range), chooses the frame rate and
     * starts the render.
     */
    private RenderScreen startRender(int frames, float trimEnd, String fpsButton) throws Exception {
        ImageEditScreen editor = openOnBlack(frames);
        MainApp app = Jobs.app(device);
        device.onGl(() -> {
            editor.trimEnd = trimEnd;
            editor.mode = 15;
            return null;
        });
        assertTrue(device.frameUntil(() -> app.getScreen() instanceof RenderScreen, 5000));
        assertEquals(trimEnd, app.getPlatformAPI().trimmerGetEnd(0), 0f);
        RenderScreen render = (RenderScreen) app.getScreen();
        assertTrue(Jobs.tap(device, render, fpsButton));
        assertTrue(Jobs.tap(device, render, "textures/button-startrender.png"));
        return render;
    }

    /** The written video's frames, decoded. */
    private List<BufferedImage> writtenFrames() throws Exception {
        Field file = MainActivity.class.getDeclaredField("videoFile");
        file.setAccessible(true);
        return Jobs.frames((File) file.get(device.activity()));
    }

    @Test
    public void renderScreenExportsAtChosenFrameRate() throws Exception {
        RenderScreen render = startRender(5, 0.5f, "textures/button-10fpsOff.png");
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertTrue(device.frameUntil(() -> render.mode == 6, 60000));
        assertEquals(2, platform.getExportStatus());
        Field runner = MainActivity.class.getDeclaredField("exportRunner");
        runner.setAccessible(true);
        assertEquals(10, ((ExportRunner) runner.get(device.activity())).frameRate);
        assertTrue(platform.videoFileExists());
        // The clip's half second at 30 fps, each frame the red disc on black.
        List<BufferedImage> frames = writtenFrames();
        assertTrue("frames " + frames.size(), frames.size() >= 12);
        BufferedImage last = frames.get(frames.size() - 1);
        assertTrue(Jobs.near(last.getRGB(last.getWidth() / 2, last.getHeight() / 2), Color.RED));
        assertTrue(Jobs.near(last.getRGB(2, last.getHeight() / 2), Color.BLACK));
        assertTrue(Jobs.tap(device, render, "textures/button-viewvideo.png"));
        assertEquals(Intent.ACTION_VIEW, Apps.started.get(Apps.started.size() - 1).getAction());
    }

    /** Back during the render asks first; confirmed, the render stops and keeps what it wrote. */
    @Test
    public void renderStoppedFromItsConfirmOverlayKeepsThePartialVideo() throws Exception {
        RenderScreen render = startRender(40, 4f, "textures/button-30fpsOff.png");
        PlatformAPI platform = Jobs.app(device).getPlatformAPI();
        assertTrue(device.frameUntil(() -> platform.getExportProgress() > 0.2f, 60000));
        device.back();
        assertTrue(render.confirmActive);
        Vector2 stop = Jobs.at(device, render.confirmImage, 0.75f, 0.5f);
        device.tap(stop.x, stop.y);
        assertTrue(device.frameUntil(() -> render.mode == 6, 60000));
        assertTrue(platform.videoFileExists());
        int frames = writtenFrames().size();
        assertTrue("frames " + frames, frames > 0 && frames < 120);
    }
}
