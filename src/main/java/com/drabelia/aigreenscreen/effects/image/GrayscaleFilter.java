package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Replaces the colour of every RGBA8888 pixel by its luminance (Rec. 601 weights), keeping alpha.
 * CPU only.
 */
public class GrayscaleFilter {

    /**
     * Writes the grey image of src into dst, or into a new pixmap of src's size when dst is null,
     * and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels().asIntBuffer().get(pixels);

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // 77 + 150 + 29 = 256, so white stays 255.
            int l = (77 * (p >>> 24) + 150 * ((p >> 16) & 255) + 29 * ((p >> 8) & 255)) >> 8;
            pixels[i] = (l << 24) | (l << 16) | (l << 8) | (p & 255);
        }

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }
}
