package com.drabelia.aigreenscreen.effects.image;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Zooms a pixmap by scale about its centre (bilinear), cropped to the output's size. Pixmap
 * drawing is CPU only, so this can run on a worker thread.
 */
public class ScaleFilter {
    float scale;

    public ScaleFilter(float scale) {
        this.scale = scale;
    }

    /**
     * With dst null, returns a new RGBA8888 pixmap of src's size holding the zoomed src (copied,
     * not blended; the pixmap keeps the default SourceOver blending for later drawing). With a dst,
     * composites the zoomed src over dst (source over), centred, and returns dst.
     */
    public Pixmap filter(Pixmap src, Pixmap dst) {
        Pixmap out = dst;
        Pixmap.Blending blending = Pixmap.Blending.SourceOver;
        if (out == null) {
            out = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
            out.setBlending(Pixmap.Blending.None);
        } else {
            blending = out.getBlending();
            out.setBlending(Pixmap.Blending.SourceOver);
        }
        Pixmap.Filter filter = out.getFilter();
        out.setFilter(Pixmap.Filter.BiLinear);

        int scaledWidth = Math.round(src.getWidth() * scale);
        int scaledHeight = Math.round(src.getHeight() * scale);
        out.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(),
                (out.getWidth() - scaledWidth) / 2, (out.getHeight() - scaledHeight) / 2, scaledWidth, scaledHeight);

        out.setFilter(filter);
        out.setBlending(blending);
        return out;
    }
}
