package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertTrue;

import com.drabelia.aigreenscreen.device.Device;
import com.drabelia.aigreenscreen.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/** The start: MainActivity hands MainApp to libGDX, which shows the main menu; Back leaves. */
@RunWith(DeviceRunner.class)
public class StartTest {
    private final Device device = new Device();

    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void startShowsMenuAndBackLeaves() throws Exception {
        MainActivity activity = device.start(null, 540, 960);
        MainApp app = (MainApp) activity.getApplicationListener();
        device.frames(3);
        assertTrue(app.getScreen() instanceof MainMenuScreen);
        device.screenshot(new File("target/menu.png"));
        device.back();
        assertTrue(device.frameUntil(activity::isFinishing, 5000));
    }
}
