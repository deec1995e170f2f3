// Stand-in (device): the other apps on the phone that the activity's intents reach (gallery, camera,
// WhatsApp, viewers, share targets, store, browser). Robolectric only records started activities;
// this answers them as those apps would. Pickers and the camera take their files from the folder
// named by the system property device.gallery.
package com.drabelia.aigreenscreen.device;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Answers the intents an activity started: gallery picks, video capture and the WhatsApp sticker
 * pack request get results; anything else (view, share, store, web) is printed.
 */
public class Apps {
    /** Every intent the activity started, oldest first. */
    public static final List<Intent> started = new ArrayList<>();

    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "webm", "mkv", "mov");

    /** Answers the intents the activity started since the last call; call on the main thread. */
    public static void answer(Activity activity) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult r;
        while ((r = sa.getNextStartedActivityForResult()) != null) {
            // Robolectric records every start in both lists; drop the twin.
            sa.getNextStartedActivity();
            started.add(r.intent);
            Intent in = r.intent;
            if (Intent.ACTION_CHOOSER.equals(in.getAction()) && in.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
                in = in.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            String action = String.valueOf(in.getAction());
            Intent result = null;
            if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK)
                    || action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
                result = pick(in);
            } else if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
                result = capture(activity.getContentResolver(), in);
            } else if (action.equals("com.whatsapp.intent.action.ENABLE_STICKER_PACK")) {
                result = addStickerPack(activity.getContentResolver(), in);
            } else {
                System.out.println("[device] started " + describe(in));
            }
            if (r.requestCode >= 0) {
                sa.receiveResult(r.intent, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            }
        }
    }

    /** The gallery: the first file of the wanted kind in device.gallery, as a file Uri. */
    private static Intent pick(Intent in) {
        String kind = in.getType() + " " + in.getData() + " " + Arrays.toString(in.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File f = firstFile(kind.contains("video") ? VIDEO : IMAGE);
        System.out.println("[device] gallery " + describe(in) + " -> " + f);
        return f == null ? null : new Intent().setData(Uri.fromFile(f));
    }

    /** The camera: copies the first video of device.gallery to EXTRA_OUTPUT. */
    private static Intent capture(ContentResolver resolver, Intent in) throws Exception {
        Uri out = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File f = firstFile(VIDEO);
        System.out.println("[device] camera " + describe(in) + " -> " + f);
        if (f == null || out == null) return null;
        try (OutputStream os = resolver.openOutputStream(out)) {
            Files.copy(f.toPath(), os);
        }
        return new Intent().setData(out);
    }

    /**
     * WhatsApp: reads the pack through the app's sticker content provider, as WhatsApp validates it
     * before adding it, and prints it. A pack that cannot be read is refused.
     */
    private static Intent addStickerPack(ContentResolver resolver, Intent in) {
        String id = in.getStringExtra("sticker_pack_id");
        String base = "content://" + in.getStringExtra("sticker_pack_authority") + "/";
        StringBuilder sb = new StringBuilder("[device] WhatsApp pack " + id + " (" + in.getStringExtra("sticker_pack_name") + ")");
        try {
            String tray;
            try (Cursor c = resolver.query(Uri.parse(base + "metadata/" + id), null, null, null, null)) {
                if (c == null || !c.moveToFirst()) throw new IllegalStateException("no pack " + id);
                tray = c.getString(c.getColumnIndexOrThrow("sticker_pack_icon"));
                for (String col : c.getColumnNames()) sb.append("\n  ").append(col).append(" = ").append(c.getString(c.getColumnIndex(col)));
            }
            sb.append("\n  tray ").append(tray).append(": ").append(size(resolver, base + "stickers_asset/" + id + "/" + tray)).append(" bytes");
            try (Cursor c = resolver.query(Uri.parse(base + "stickers/" + id), null, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    String file = c.getString(c.getColumnIndexOrThrow("sticker_file_name"));
                    sb.append("\n  sticker ").append(file).append(" ").append(c.getString(c.getColumnIndexOrThrow("sticker_emoji")))
                            .append(": ").append(size(resolver, base + "stickers_asset/" + id + "/" + file)).append(" bytes");
                }
            }
            System.out.println(sb);
            return new Intent();
        } catch (Exception e) {
            System.out.println(sb + "\n  refused: " + e);
            return null;
        }
    }

    private static long size(ContentResolver resolver, String uri) throws Exception {
        try (InputStream is = resolver.openInputStream(Uri.parse(uri))) {
            return is.transferTo(OutputStream.nullOutputStream());
        }
    }

    private static File firstFile(List<String> extensions) {
        String dir = System.getProperty("device.gallery");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isFile() && extensions.contains(name.substring(name.lastIndexOf('.') + 1))) return f;
        }
        return null;
    }

    private static String describe(Intent in) {
        StringBuilder sb = new StringBuilder(String.valueOf(in.getAction()));
        sb.append(" type=").append(in.getType()).append(" data=").append(in.getData());
        Bundle extras = in.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) sb.append(' ').append(k).append('=').append(extras.get(k));
        }
        return sb.toString();
    }
}
