package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Marble distortion: every pixel is taken from a point up to scale pixels away, in a direction
 * given by smooth turbulence noise whose features are about scale pixels wide. CPU only.
 */
public class MarbleFilter {
    float scale;

    /**
     * @param scale noise feature size and displacement in pixels
     */
    public MarbleFilter(float scale) {
        this.scale = Math.max(1f, scale);
    }

    /**
     * Writes the distorted src into dst, or into a new pixmap of src's size when dst is null, and
     * returns it.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        int[] pixels = new int[w * h];
        src.getPixels().asIntBuffer().get(in);

        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Two octaves of noise in 0..1 turned into an angle of up to two turns.
                float n = (noise(x / scale, y / scale) + 0.5f * noise(2 * x / scale, 2 * y / scale)) / 1.5f;
                double angle = n * 4 * Math.PI;
                int sx = Math.round(x + scale * (float) Math.cos(angle));
                int sy = Math.round(y + scale * (float) Math.sin(angle));
                sx = sx < 0 ? 0 : (sx >= w ? w - 1 : sx);
                sy = sy < 0 ? 0 : (sy >= h ? h - 1 : sy);
                pixels[y * w + x] = in[sy * w + sx];
            }

        Pixmap out = dst != null ? dst : new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.getPixels().asIntBuffer().put(pixels);
        return out;
    }

    /**
     * Value noise in 0..1: hashed lattice values, smoothly interpolated.
     */
    static float noise(float x, float y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float top = lattice(ix, iy) + (lattice(ix + 1, iy) - lattice(ix, iy)) * fx;
        float bottom = lattice(ix, iy + 1) + (lattice(ix + 1, iy + 1) - lattice(ix, iy + 1)) * fx;
        return top + (bottom - top) * fy;
    }

    static float lattice(int x, int y) {
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= n >>> 16;
        return (n & 0xffff) / 65535f;
    }
}
