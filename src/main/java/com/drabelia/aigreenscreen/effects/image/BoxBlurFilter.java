package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Box blur of all four channels of an RGBA8888 pixmap, horizontally then vertically, repeated
 * iterations times (three passes come close to a Gaussian). Radii may be fractional: the pixels
 * just outside the integer radius count with the fractional weight. Edges repeat the border
 * pixels. CPU only, so it can run on a worker thread.
 */
public class BoxBlurFilter {
    float hRadius, vRadius;
    int iterations;

    public BoxBlurFilter(float hRadius, float vRadius, int iterations) {
        this.hRadius = hRadius;
        this.vRadius = vRadius;
        this.iterations = iterations;
    }

    /**
     * Blurs src into dst, or into a new pixmap of src's size when dst is null, and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        src.getPixels().asIntBuffer().get(pixels);

        // Each pass writes its result transposed, so two passes blur both axes and end upright.
        for (int i = 0; i < iterations; i++) {
            blur(pixels, transposed, w, h, hRadius);
            blur(transposed, pixels, h, w, vRadius);
        }

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }

    /**
     * Blurs each row of in (width × height) and stores the result transposed in out
     * (height × width).
     */
    static void blur(int[] in, int[] out, int width, int height, float radius) {
        int r = (int) radius;
        float f = radius - r;
        float div = 2 * r + 1 + 2 * f;
        int last = width - 1;

        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Channel sums of the window x-r..x+r, bytes from the top: R, G, B, A.
            int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
            for (int k = -r; k <= r; k++) {
                int p = in[row + clamp(k, last)];
                s0 += p >>> 24; s1 += (p >> 16) & 255; s2 += (p >> 8) & 255; s3 += p & 255;
            }
            for (int x = 0; x < width; x++) {
                int pl = in[row + clamp(x - r - 1, last)];
                int pr = in[row + clamp(x + r + 1, last)];
                int c0 = (int) ((s0 + f * ((pl >>> 24) + (pr >>> 24))) / div + 0.5f);
                int c1 = (int) ((s1 + f * (((pl >> 16) & 255) + ((pr >> 16) & 255))) / div + 0.5f);
                int c2 = (int) ((s2 + f * (((pl >> 8) & 255) + ((pr >> 8) & 255))) / div + 0.5f);
                int c3 = (int) ((s3 + f * ((pl & 255) + (pr & 255))) / div + 0.5f);
                out[x * height + y] = (c0 << 24) | (c1 << 16) | (c2 << 8) | c3;

                // Slide the window one pixel right.
                int po = in[row + clamp(x - r, last)];
                s0 += (pr >>> 24) - (po >>> 24);
                s1 += ((pr >> 16) & 255) - ((po >> 16) & 255);
                s2 += ((pr >> 8) & 255) - ((po >> 8) & 255);
                s3 += (pr & 255) - (po & 255);
            }
        }
    }

    static int clamp(int x, int last) {
        return x < 0 ? 0 : (x > last ? last : x);
    }
}
