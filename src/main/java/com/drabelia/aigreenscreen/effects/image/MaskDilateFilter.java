package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Grows the opaque area of a mask by one pixel per iteration: each pixel becomes the pixel of
 * highest alpha in its 3 × 3 neighbourhood (within the pixmap), so new mask pixels take the mask
 * colour. CPU only.
 */
public class MaskDilateFilter {
    int iterations;

    public MaskDilateFilter(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Writes the dilated mask of src into dst, or into a new pixmap of src's size when dst is null,
     * and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        return MaskErodeFilter.morph(src, dst, iterations, true);
    }

    /**
     * One-dimensional maximum over each pixel and its two neighbours along lines of length count;
     * step is the index distance between neighbours, lineStep between lines. On equal alpha the
     * pixel keeps its own value.
     */
    static void dilate(int[] in, int[] out, int count, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int k = 0; k < count; k++) {
                int i = start + k * step;
                int p = in[i];
                if (k > 0 && (in[i - step] & 255) > (p & 255)) p = in[i - step];
                if (k < count - 1 && (in[i + step] & 255) > (p & 255)) p = in[i + step];
                out[i] = p;
            }
        }
    }
}
