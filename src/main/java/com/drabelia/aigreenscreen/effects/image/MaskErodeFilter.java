package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Shrinks the opaque area of a mask by one pixel per iteration: each pixel's alpha becomes the
 * smallest alpha of its 3 × 3 neighbourhood (within the pixmap). RGB is kept. CPU only.
 */
public class MaskErodeFilter {
    int iterations;

    public MaskErodeFilter(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Writes the eroded mask of src into dst, or into a new pixmap of src's size when dst is null,
     * and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        return morph(src, dst, iterations, false);
    }

    /**
     * Erodes (grow false) or dilates (grow true) src by the given rounds into dst, or into a new
     * pixmap of src's size when dst is null, and returns it.
     */
    static Pixmap morph(Pixmap src, Pixmap dst, int iterations, boolean grow) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        src.getPixels().asIntBuffer().get(pixels);

        // A row pass then a column pass give the 3 × 3 minimum (or maximum).
        for (int i = 0; i < iterations; i++) {
            if (grow) {
                MaskDilateFilter.dilate(pixels, temp, w, h, 1, w);
                MaskDilateFilter.dilate(temp, pixels, h, w, w, 1);
            } else {
                erode(pixels, temp, w, h, 1, w);
                erode(temp, pixels, h, w, w, 1);
            }
        }

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }

    /**
     * One-dimensional minimum over each pixel and its two neighbours along lines of length count;
     * step is the index distance between neighbours, lineStep between lines.
     */
    static void erode(int[] in, int[] out, int count, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int k = 0; k < count; k++) {
                int i = start + k * step;
                int a = in[i] & 255;
                if (k > 0) a = Math.min(a, in[i - step] & 255);
                if (k < count - 1) a = Math.min(a, in[i + step] & 255);
                out[i] = (in[i] & 0xffffff00) | a;
            }
        }
    }
}
