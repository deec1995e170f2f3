/*
 * A scene2d Image that draws one sticker thumbnail as a square tile. From bottom to top it paints
 * a background image, then a half-opacity tiled transparency grid. Over that comes the sticker,
 * scaled to fit inside an inset, then an optional selection frame and an optional status overlay.
 * The constructor fetches every texture from the AssetManager and precomputes the fitted size and
 * offsets that draw uses each frame. The selected and drawable flags switch what draw paints;
 * thumbPath and filePath are only stored for callers.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class StickerImage extends Image {
    /**
     * Status codes; the constructor compares the passed status with the literals 2, 1 and -2 to
     * pick an overlay, and any other value, such as 0 or -1, gets none.
     */
    static int notPremium = -1;
    static int pendingPremium = 1;
    static int unlockedPremium = 2;
    static int lockedPremium = 0;
    static int custom = -2;

    /**
     * gap is one fifth of size. scaledx and scaledy are the sticker fitted to size with its aspect
     * ratio kept, and gapx and gapy are the inset scaled the same way. distx and disty are the
     * offset from the tile corner to the drawn sticker.
     */
    int gap;
    float scaledx, scaledy;
    float gapx, gapy;
    float distx, disty;

    AssetManager assetManager;
    Texture backTexture, stickerTexture, overlayTexture, selectedTexture, transparencyTexture;

    Image backImg;
    Image overlayImg;

    String thumbPath;
    String filePath;

    int status;
    boolean selected;
    boolean drawable;

    public StickerImage(AssetManager am, Texture texture, int size, String thumbPath, String filePath, int status)
    {
        super(texture);

        // Integer division: size 100 gives a gap of 20, size 12 gives 2.
        this.gap = size / 5;
        this.stickerTexture = texture;
        this.assetManager = am;
        // AssetManager.get throws if the asset is not loaded, so all textures named in this
        // constructor must be loaded before a StickerImage is created.
        this.backTexture = assetManager.get("textures/sticker-bgr.png", Texture.class);

        backImg = new Image(backTexture);

        // 2 = unlocked premium, 1 = pending premium, -2 = custom sticker
        if(status == 2) {
            overlayTexture = this.assetManager.get("textures/overlay-unlockedpremium.png", Texture.class);
            overlayImg = new Image(overlayTexture);
        }
        else if (status == 1) {
            overlayTexture = this.assetManager.get("textures/overlay-pendingpremium.png", Texture.class);
            overlayImg = new Image(overlayTexture);
        }else if(status == -2) {
            overlayTexture = this.assetManager.get("textures/overlay-customsticker.png", Texture.class);
            overlayImg = new Image(overlayTexture);
        }
        selectedTexture = this.assetManager.get("textures/sticker-selected.png", Texture.class);
        transparencyTexture = this.assetManager.get("textures/transparencygrid.png", Texture.class);
        // Repeat wrap lets draw tile the grid by asking for a source region larger than the
        // texture, instead of stretching it.
        transparencyTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        this.thumbPath = thumbPath;
        this.filePath = filePath;

        this.status = status;
        drawable = true;
        selected = false;

        // Example, a 200x100 texture with size 100: aspect 2, scaledx 100, scaledy 50, gapx 20,
        // gapy 10, distx 10, disty (100 - 40) / 2 = 30. The sticker is therefore drawn 80x40,
        // centred in the tile.
        if (super.getWidth() > super.getHeight()) {
            float aspect_ratio = super.getWidth() / super.getHeight();

            scaledx = size;
            scaledy = ((float)size) / aspect_ratio;

            gapx = gap;
            gapy = gap / aspect_ratio;

            distx = gap/2;
            disty = ((float)size - (scaledy - gapy)) / 2;
        } else {
            // Square and tall textures land here; a 100x100 texture with size 100 gives an 80x80
            // sticker at offset 10, 10.
            float aspect_ratio = super.getHeight() / super.getWidth();

            scaledx = ((float)size) / aspect_ratio;
            scaledy = size;

            gapx = gap / aspect_ratio;
            gapy = gap;

            distx = ((float)size - (scaledx - gapx)) / 2;
            disty = gap/2;
        }

        backImg.setWidth(size);
        backImg.setHeight(size);
        backImg.setOrigin(backImg.getWidth()/2, backImg.getHeight()/2);

        if(overlayImg != null) {
            overlayImg.setWidth(size);
            overlayImg.setHeight(size);
            overlayImg.setOrigin(backImg.getWidth()/2, backImg.getHeight()/2);
        }
    }

    @Override
    public void addAction (Action action){
        // The same action is also added to the background image; the overlay does not receive it.
        super.addAction(action);
        backImg.addAction(action);
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // When drawable is false nothing is painted, not even the background. The background and
        // overlay are not children of this actor, so they are moved to its position on every
        // frame.
        if(drawable) {
            backImg.setPosition(super.getX(), super.getY());
            backImg.draw(batch, alpha);

            // When selected, the sticker uses half the gap and so appears larger, still centred,
            // while the frame is drawn at the normal inset.
            if (selected) {
                batch.setColor(1, 1, 1, 0.5f);
                batch.draw(transparencyTexture, super.getX() + distx - gapx/4, super.getY() + disty - gapy/4, 0, 0, (int)(scaledx - gapx/2), (int)(scaledy - gapy/2));

                // Colour is reset to opaque white so the sticker and frame are not drawn at the
                // grid's half alpha.
                batch.setColor(1, 1, 1, 1);
                batch.draw(stickerTexture, super.getX() + distx - gapx/4, super.getY() + disty - gapy/4, scaledx - gapx/2, scaledy - gapy/2);

                batch.draw(selectedTexture, super.getX() + distx, super.getY() + disty, scaledx - gapx, scaledy - gapy);
            } else {
                batch.setColor(1, 1, 1, 0.5f);
                batch.draw(transparencyTexture, super.getX() + distx, super.getY() + disty, 0, 0, (int)(scaledx - gapx), (int)(scaledy - gapy));

                batch.setColor(1, 1, 1, 1);
                batch.draw(stickerTexture, super.getX() + distx, super.getY() + disty, scaledx - gapx, scaledy - gapy);
            }

            if(overlayImg != null) {
                overlayImg.setPosition(super.getX(), super.getY());
                overlayImg.draw(batch, alpha);
            }
        }
    }

    public void toggleSelected(){
        Gdx.app.debug("AI Green Screen", "StickerImage: toggleSelected()");
        selected = !selected;
    }

    public void setSelected(boolean sel){
        selected = sel;
    }

    public boolean isSelected(){
        return selected;
    }

    public String getThumbPath(){
        return thumbPath;
    }

    public String getFilePath(){
        return filePath;
    }
}
