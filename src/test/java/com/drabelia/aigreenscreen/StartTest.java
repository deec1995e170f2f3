/*
 * Drives the app through the Device harness under DeviceRunner, from MainActivity's start to the
 * main menu and back out. Each test starts the activity on a 540x960 window and reads the libGDX
 * screen through MainApp. It waits with frameUntil and asserts its result, and checks the screen,
 * the intents recorded in Apps.started and the stats kept by LocalStats. JUnit makes a new
 * instance for each test, so every test gets its own Device, and close releases it afterwards.
 */
package com.drabelia.aigreenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.drabelia.aigreenscreen.device.Apps;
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

    /**
     * Runs after every test, pass or fail, so no test reuses a started device.
     */
    @After
    public void close() throws Exception {
        device.close();
    }

    @Test
    public void startShowsMenuAndBackLeaves() throws Exception {
        MainActivity activity = device.start(null, 540, 960);
        MainApp app = (MainApp) activity.getApplicationListener();
        // A few frames let libGDX create the app and set its first screen before it is checked.
        device.frames(3);
        assertTrue(app.getScreen() instanceof MainMenuScreen);
        // The screenshot is written under target for inspection; nothing asserts on it.
        device.screenshot(new File("target/menu.png"));
        device.back();
        // Back must finish the activity within 5000 ms of rendered frames.
        assertTrue(device.frameUntil(activity::isFinishing, 5000));
    }

    /** The promotion opens the store; a cancelled pick comes back to the menu with a message. */
    @Test
    public void promotionOpensStoreAndCancelledPickReturnsToMenu() throws Exception {
        // With device.gallery cleared, no picture is offered to the picker, and this test expects
        // the import to end as cancelled.
        System.clearProperty("device.gallery");
        device.start(null, 540, 960);
        MainMenuScreen menu = (MainMenuScreen) Jobs.app(device).getScreen();
        // The list's size before the tap is the index of the intent the tap adds.
        int started = Apps.started.size();
        assertTrue(Jobs.tap(device, "textures/button-videofaceblender.png"));
        Intent store = Apps.started.get(started);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("videofaceblender"));
        assertTrue(LocalStats.getInstance().getVideoFaceBlenderRequestAccepted());

        // This tap at (0.5, 5/6) of the mainmenu texture starts the import whose pick comes back
        // cancelled.
        Jobs.tap(device, Jobs.app(device).stage, "textures/mainmenu.png", 0.5f, 5f / 6f);
        assertTrue(device.frameUntil(() -> "Import canceled".equals(menu.message), 10000));
        assertEquals(MainMenuScreen.IDLE, menu.mode);
        assertTrue(Jobs.app(device).getScreen() == menu);
    }
}
