// Stand-in (device): the phone's launcher. It replaces starting the app from the home screen, or
// from another app's share (device.share): it runs MainActivity in a visible window whose mouse acts
// as a finger and whose Escape key is Back.
// Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
//     [-Ddevice.gallery=/path/to/folder] [-Ddevice.share=/path/to/file]
//     [-Ddevice.width=540 -Ddevice.height=960]
package com.drabelia.aigreenscreen.device;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

/**
 * Launches the app and keeps it running until its window is closed or the activity finishes.
 */
@RunWith(DeviceRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Device device = new Device(true);
        try {
            String share = System.getProperty("device.share");
            Intent send = null;
            if (share != null) {
                // What another app sends when its user shares the file with this one.
                File file = new File(share);
                send = new Intent(Intent.ACTION_SEND).setType(Files.probeContentType(file.toPath()))
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            device.start(send, Integer.getInteger("device.width", 540), Integer.getInteger("device.height", 960));
            while (device.isOpen()) {
                device.frame();
            }
        } finally {
            device.close();
        }
    }
}
