/*
 * Answers the WhatsApp sticker URIs by first matching each URI against the static MATCHER, then
 * building the packs afresh through getStickerPacks for that single call, so no pack state lives
 * between requests. query turns StickerPack fields and Sticker entries into MatrixCursor rows, and
 * openFile checks the requested file name against the same pack before it opens anything. The
 * provider only reads; every write method throws.
 */
package com.drabelia.aigreenscreen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the user's sticker pack to WhatsApp through the standard sticker-provider contract:
 * "metadata" (all packs), "metadata/<id>" (one pack), "stickers/<id>" (its stickers) and
 * "stickers_asset/<id>/<file>" (a sticker or the tray image). The pack is rebuilt by
 * StickerContentDynamicBuilder on every request, so it always matches the files on disk. Sticker
 * files come from getFilesDir()/whatsappstickers, the tray image from getFilesDir()/tray.png.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * These strings serve as the first URI path segment; STICKER_DIRECTORY instead names the
     * sticker subfolder of getFilesDir() that openFile reads from.
     */
    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    static final String STICKERS_ASSET = "stickers_asset";
    static final String STICKER_DIRECTORY = "whatsappstickers";

    /**
     * Codes returned by MATCHER.match; an unmatched URI gives UriMatcher.NO_MATCH, which falls to
     * the default branches.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * MatrixCursor.addRow fills columns by position, so packCursor must list its values in exactly
     * this order.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
            "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    private static final String AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
    /**
     * Each "*" matches a single path segment, so "metadata/a/b" or "stickers_asset/a" match
     * nothing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The current packs; empty when the builder fails, e.g. with no sticker files yet.
     */
    private List<StickerPack> getStickerPacks() {
        // A null result becomes an empty list, so callers get empty cursors instead of null.
        List<StickerPack> packs = StickerContentDynamicBuilder.buildStickerPacks(getContext(), false);
        return packs != null ? packs : new ArrayList<StickerPack>();
    }

    /**
     * Rebuilds the packs on every call and compares identifiers with equals; returns null when no
     * pack matches.
     */
    private StickerPack findPack(String identifier) {
        for (StickerPack pack : getStickerPacks())
            if (pack.identifier.equals(identifier))
                return pack;
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return packCursor(getStickerPacks());
            case METADATA_CODE_FOR_SINGLE_PACK: {
                List<StickerPack> packs = new ArrayList<>();
                // An unknown identifier gives a cursor with no rows rather than an error.
                StickerPack pack = findPack(uri.getLastPathSegment());
                if (pack != null)
                    packs.add(pack);
                return packCursor(packs);
            }
            case STICKERS_CODE: {
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                StickerPack pack = findPack(uri.getLastPathSegment());
                if (pack != null)
                    for (Sticker sticker : pack.stickers)
                        cursor.addRow(new Object[] {sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                return cursor;
            }
            default:
                // Unmatched URIs throw instead of returning a null cursor.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor packCursor(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPack pack : packs) {
            // avoidCache is written as 1 or 0, and the last column, animated_sticker_pack, is
            // always 0.
            cursor.addRow(new Object[] {pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    pack.androidPlayStoreLink, pack.iosAppStoreLink, pack.publisherEmail,
                    pack.publisherWebsite, pack.privacyPolicyWebsite, pack.licenseAgreementWebsite,
                    pack.imageDataVersion, pack.avoidCache ? 1 : 0, 0});
        }
        return cursor;
    }

    /**
     * Opens "stickers_asset/<id>/<file>" read-only. Only the pack's tray image and its listed
     * stickers are served, so no other file can be reached. ContentProvider.openAssetFile wraps
     * this.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A matching URI has segments ["stickers_asset", pack id, file name], so index 1 is the
        // pack and index 2 the file.
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE || segments.size() != 3)
            throw new FileNotFoundException("Unknown URI: " + uri);
        StickerPack pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        if (pack != null) {
            File filesDir = getContext().getFilesDir();
            // The tray image sits directly in filesDir, while stickers sit in its whatsappstickers
            // subfolder.
            if (fileName.equals(pack.trayImageFile))
                return ParcelFileDescriptor.open(new File(filesDir, fileName), ParcelFileDescriptor.MODE_READ_ONLY);
            for (Sticker sticker : pack.stickers)
                if (fileName.equals(sticker.imageFileName))
                    return ParcelFileDescriptor.open(new File(new File(filesDir, STICKER_DIRECTORY), fileName),
                            ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Reached for an unknown pack or for a name that is neither the tray image nor a listed
        // sticker.
        throw new FileNotFoundException("No sticker file for " + uri);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                // A dir type marks a cursor with any number of rows, while the item type marks the
                // single-pack query.
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                // The type is chosen by extension only: "tray.png" gives image/png, and any other
                // name, such as "s1.webp", gives image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The provider is read-only, so every write call throws.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
