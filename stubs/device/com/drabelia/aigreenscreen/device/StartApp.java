// Stand-in (device): the phone's launcher. It replaces starting the app from the home screen: it
// runs MainActivity in a visible window whose mouse acts as a finger and whose Escape key is Back.
// Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
//     [-Ddevice.gallery=/path/to/folder] [-Ddevice.width=540 -Ddevice.height=960]
package com.drabelia.aigreenscreen.device;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Launches the app and keeps it running until its window is closed or the activity finishes.
 */
@RunWith(DeviceRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Device device = new Device(true);
        try {
            device.start(null, Integer.getInteger("device.width", 540), Integer.getInteger("device.height", 960));
            while (device.isOpen()) {
                device.frame();
            }
        } finally {
            device.close();
        }
    }
}
