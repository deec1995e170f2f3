/*
 * Holds one pack's values: the constructor fixes the metadata fields, and the store links and
 * sticker list are set afterwards through setters. StickerContentProvider iterates stickers
 * without a null check, so setStickers must run before the pack reaches it.
 */
package com.drabelia.aigreenscreen;

import java.util.List;

/**
 * A WhatsApp sticker pack as StickerContentDynamicBuilder builds it. StickerContentProvider reads
 * the fields into the "metadata" columns and serves the tray image and sticker files by name.
 */
class StickerPack {
    final String identifier;
    final String name;
    final String publisher;
    /**
     * A bare file name in getFilesDir(); openFile compares it with the URI's last segment.
     */
    final String trayImageFile;
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicyWebsite;
    final String licenseAgreementWebsite;
    /**
     * Sent as-is in the image_data_version column.
     */
    final String imageDataVersion;
    final boolean avoidCache;

    /**
     * Null until the setters run; a null link is reported as a null column.
     */
    String androidPlayStoreLink;
    String iosAppStoreLink;
    List<Sticker> stickers;

    StickerPack(String identifier, String name, String publisher, String trayImageFile,
                String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                String licenseAgreementWebsite, String imageDataVersion, boolean avoidCache) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
    }

    void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public String toString() {
        // Shows only identifier, name and version, e.g. "StickerPack{1, Mine, version 3}".
        return "StickerPack{" + identifier + ", " + name + ", version " + imageDataVersion + "}";
    }
}
