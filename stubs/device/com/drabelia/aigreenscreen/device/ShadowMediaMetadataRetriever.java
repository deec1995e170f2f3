// Stand-in (device): a Robolectric shadow of android.media.MediaMetadataRetriever, replacing the
// phone's metadata reader: it answers the duration from MediaFile's index.
package com.drabelia.aigreenscreen.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** MediaMetadataRetriever over a MediaFile. */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private MediaFile file;

    @Implementation
    protected void setDataSource(String path) {
        try {
            file = new MediaFile(path);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The duration in milliseconds; other keys are unknown (null). */
    @Implementation
    protected String extractMetadata(int keyCode) {
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && file != null
                ? String.valueOf(file.durationUs / 1000) : null;
    }

    @Implementation
    protected void release() {
        file = null;
    }
}
