package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;

import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.awt.Color;
import java.io.File;

/** Image editing end to end: AI mask, effects, settings, save, show and share. */
@RunWith(DeviceRunner.class)
public class ImageEditTest {
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void importedImageShowsItsAiMask() throws Exception {
        Jobs.gallery("subject.png", Color.WHITE, Color.RED, 400, 300);
        ImageEditScreen editor = Jobs.openImageEditor(device);
        assertEquals("effect-fg-visualized", editor.currentEffectName);
        device.screenshot(new File("target/editor.png"));
    }
}
