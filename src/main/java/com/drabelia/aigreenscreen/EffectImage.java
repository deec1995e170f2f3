package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Square tile of an effect or tool bar. It draws its icon, then the overlay of its state over the
 * whole tile: unselectedTexture when not selected, otherwise selectedTexture (may be null) and
 * overlaySelected on top. The tile is the hit actor itself, so listeners get it as the event
 * target. Selection only changes the drawing; the screens keep it exclusive.
 */
public class EffectImage extends Image {
    Texture unselectedTexture, selectedTexture, overlaySelected;
    String helpText;
    boolean selected;

    public EffectImage(Texture effectTexture, Texture unselectedTexture, Texture selectedTexture,
                       Texture overlaySelected, int size, String helpText) {
        super(effectTexture);
        this.unselectedTexture = unselectedTexture;
        this.selectedTexture = selectedTexture;
        this.overlaySelected = overlaySelected;
        this.helpText = helpText;
        // Callers centre the origin on getWidth()/getHeight() right after construction.
        setSize(size, size);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Text shown when the tile is selected.
     */
    public String getHelpText() {
        return helpText;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        if (selected) {
            drawOverlay(batch, selectedTexture);
            drawOverlay(batch, overlaySelected);
        } else {
            drawOverlay(batch, unselectedTexture);
        }
    }

    /**
     * Stretches the texture over the tile, following its origin, scale and rotation as the icon does.
     */
    void drawOverlay(Batch batch, Texture texture) {
        if (texture == null)
            return;
        batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
                getScaleX(), getScaleY(), getRotation(), 0, 0, texture.getWidth(), texture.getHeight(),
                false, false);
    }
}
