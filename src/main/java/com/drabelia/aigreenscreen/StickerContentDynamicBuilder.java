/*
 * Builds the list of sticker packs from image files the app keeps in a "whatsappstickers" folder
 * under its private files directory. buildStickerPacks stores the Context in a static field and
 * then calls fillStickerPacks. That calls fillStickerPack, which lists the images through
 * fillStickers. fillStickers reads the static context, so buildStickerPacks must run first. Any
 * exception along that chain is caught at the top and becomes an empty list. The image data
 * version is kept in MainActivity's shared preferences and is raised by one whenever new
 * identifiers are requested.
 */
package com.drabelia.aigreenscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class StickerContentDynamicBuilder {
    /**
     * Capacity hint for each sticker's emoji list; the lists are left empty, so nothing is bounded
     * by it here.
     */
    private static final int LIMIT_EMOJI_COUNT = 3;
    /**
     * Set on every buildStickerPacks call and read by fillStickers; being static, it holds the
     * last Context passed in.
     */
    static Context context;

    /**
     * Never returns null, because any failure in building yields an empty list instead of
     * propagating. This includes an IOException or an IllegalStateException from validation.
     * Passing create_identifiers as true gives the pack a new, higher image data version.
     */
    @NonNull
    static List<StickerPack> buildStickerPacks(Context context, boolean create_identifiers) {
        Log.d("AI Green Screen", "buildStickerPacks()" );

        // Must be assigned before fillStickerPacks runs, because fillStickers resolves the files
        // directory through this field.
        StickerContentDynamicBuilder.context = context;
        List<StickerPack> stickerPackList = null;

        try {
            stickerPackList = fillStickerPacks(create_identifiers);
        }
        catch (Exception e){
            Log.d("AI Green Screen", "buildStickerPacks(): Sticker building failed totally.");
            stickerPackList = new ArrayList<>();
        }

        return stickerPackList;
    }

    /**
     * Wraps the single pack from fillStickerPack in a list and sets the Android store link on each
     * pack in it; the iOS link is cleared to null.
     */
    @NonNull
    private static List<StickerPack> fillStickerPacks(boolean create_identifiers) throws IOException, IllegalStateException {
        Log.d("AI Green Screen", "fillStickerPacks()" );

        final List<StickerPack> stickerPackList = new ArrayList<>();

        StickerPack stickerPackOne = fillStickerPack(create_identifiers);
        stickerPackList.add(stickerPackOne);

        for (StickerPack stickerPack : stickerPackList) {
            stickerPack.setAndroidPlayStoreLink("https://play.google.com/store/apps/details?id=com.drabelia.aigreenscreen");
            stickerPack.setIosAppStoreLink(null);
        }

        return stickerPackList;
    }

    @NonNull
    private static StickerPack fillStickerPack(boolean create_identifiers) throws IOException, IllegalStateException {
        Log.d("AI Green Screen", "fillStickerPack()" );

        // A first run finds no stored key, so the counter starts at 0.
        SharedPreferences prefs = MainActivity.getSharedPreferences();
        int imageDataVersion = prefs.getInt("whatsappimagedataversion", 0);

        // Example: a stored 4 becomes 5, is written back and the pack gets version "5"; with
        // create_identifiers false the pack keeps "4". commit() writes synchronously, so the new
        // value is saved before the pack is built.
        if(create_identifiers){
            ++imageDataVersion;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("whatsappimagedataversion", imageDataVersion);
            editor.commit();
        }

        String imageDataVersionString = Integer.toString(imageDataVersion);
        Log.d("AI Green Screen", "fillStickerPack() imageDataVersion: " + imageDataVersionString);

        // Fixed metadata: only the sticker list and the version string come from runtime data.
        final String identifier = "1";
        final String name = "AI Green Screen Stickers";
        final String publisher = "User Generated Content";
        final String tray_image_file = "tray.png";
        final String publisher_email = null;
        final String publisher_website = null;
        final String privacy_policy_website = null;
        final String license_agreement_website = null;
        final String image_data_version = imageDataVersionString;

        boolean avoid_cache = false;

        // Stickers are listed before validation. A missing or empty directory makes the empty-list
        // check throw, and buildStickerPacks then returns an empty list.
        final List<Sticker> stickers = fillStickers();
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalStateException("identifier cannot be empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalStateException("name cannot be empty");
        }
        if (TextUtils.isEmpty(publisher)) {
            throw new IllegalStateException("publisher cannot be empty");
        }
        if (TextUtils.isEmpty(tray_image_file)) {
            throw new IllegalStateException("tray_image_file cannot be empty");
        }
        if (stickers == null || stickers.size() == 0) {
            throw new IllegalStateException("sticker list is empty");
        }

        // With the constant identifier "1", this check and the emptiness checks above always pass;
        // only the sticker list check can fail as the code stands.
        if (identifier.contains("..") || identifier.contains("/")) {
            throw new IllegalStateException("identifier should not contain .. or / to prevent directory traversal");
        }

        if (TextUtils.isEmpty(image_data_version)) {
            throw new IllegalStateException("image_data_version should not be empty");
        }

        final StickerPack stickerPack = new StickerPack(
                identifier,
                name,
                publisher,
                tray_image_file,
                publisher_email,
                publisher_website,
                privacy_policy_website,
                license_agreement_website,
                image_data_version,
                avoid_cache
        );

        Log.d("AI Green Screen", "stickerPack is: " + stickerPack);

        // The constructor takes only metadata, so the stickers are attached afterwards.
        stickerPack.setStickers(stickers);
        return stickerPack;
    }

    /**
     * Makes one Sticker per entry in the folder, using the entry's file name as the id and giving
     * it an empty emoji list. A missing folder yields an empty list.
     */
    @NonNull
    private static List<Sticker> fillStickers() throws IOException, IllegalStateException {
        Log.d("AI Green Screen", "fillStickers()" );

        final List<Sticker> stickers = new ArrayList<>();

        File dir = new File(context.getFilesDir(), "whatsappstickers");
        if( !dir.exists() ){
            Log.d("AI Green Screen", "Nothing in whatsappstickers directory!");
            return stickers;
        }

        String[] directory_listing = dir.list();
        // Sorting by name fixes the sticker order: entries "a.png" and "b.png" always come out in
        // that order, however the filesystem lists them.
        Arrays.sort(directory_listing);

        //iterate a list of sticker image file names
        for (int i = 0; i < directory_listing.length; i++) {
            //make a stickerId value from the file name at this index on the list
            final String stickerId = new File(directory_listing[i]).getName();

            Log.d("AI Green Screen", "Added sticker name: " + stickerId);

            //create a list to store emoji's
            ArrayList<String> stickerEmoji = new ArrayList<>(LIMIT_EMOJI_COUNT);

            //add a sticker object to the internal list of stickers
            stickers.add(new Sticker(stickerId, stickerEmoji));
        }

        return stickers;
    }
}
