package com.drabelia.aigreenscreen;

import java.util.List;

/**
 * One sticker of a WhatsApp pack: its file name in the pack's sticker folder and up to three
 * emojis. StickerContentProvider reports both in the "stickers/<id>" query.
 */
class Sticker {
    final String imageFileName;
    final List<String> emojis;

    Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }
}
