package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Pixelates an RGBA8888 pixmap: every blockSize × blockSize square (smaller at the right and
 * bottom edges) takes the average of its pixels, alpha included. CPU only.
 */
public class BlockFilter {
    int blockSize;

    public BlockFilter(int blockSize) {
        this.blockSize = Math.max(1, blockSize);
    }

    /**
     * Pixelates src into dst, or into a new pixmap of src's size when dst is null, and returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels().asIntBuffer().get(pixels);

        for (int by = 0; by < h; by += blockSize) {
            int ey = Math.min(by + blockSize, h);
            for (int bx = 0; bx < w; bx += blockSize) {
                int ex = Math.min(bx + blockSize, w);
                long s0 = 0, s1 = 0, s2 = 0, s3 = 0;
                for (int y = by; y < ey; y++)
                    for (int x = bx; x < ex; x++) {
                        int p = pixels[y * w + x];
                        s0 += p >>> 24; s1 += (p >> 16) & 255; s2 += (p >> 8) & 255; s3 += p & 255;
                    }
                int n = (ey - by) * (ex - bx);
                int average = (int) ((s0 + n / 2) / n) << 24 | (int) ((s1 + n / 2) / n) << 16
                        | (int) ((s2 + n / 2) / n) << 8 | (int) ((s3 + n / 2) / n);
                for (int y = by; y < ey; y++)
                    for (int x = bx; x < ex; x++)
                        pixels[y * w + x] = average;
            }
        }

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }
}
