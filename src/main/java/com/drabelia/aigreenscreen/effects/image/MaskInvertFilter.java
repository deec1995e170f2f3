package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Inverts a mask: every pixel takes the colour's RGB, and as alpha the inverted mask alpha scaled
 * by the colour's alpha. With colour 0xD47100C0 the background becomes orange at alpha 192 and the
 * subject transparent. CPU only.
 */
public class MaskInvertFilter {
    int color;

    /**
     * @param color RGBA8888 colour, alpha in the low byte
     */
    public MaskInvertFilter(int color) {
        this.color = color;
    }

    /**
     * Writes the inverted mask of src into dst, or into a new pixmap of src's size when dst is
     * null, and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels().asIntBuffer().get(pixels);

        int rgb = color & 0xffffff00;
        int alpha = color & 255;
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = rgb | (255 - (pixels[i] & 255)) * alpha / 255;

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }
}
