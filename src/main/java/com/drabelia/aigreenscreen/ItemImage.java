/*
 * A scene2d Image that also carries a pinned flag, an unload-on-removal flag and a texture path.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

class ItemImage extends Image {
    /**
     * These values are only stored and returned here, and the path stays null until setPath is
     * called.
     */
    private boolean imgPinned;
    private boolean unloadOnRemoval;
    private String texturePath;

    public boolean getPinned() {
        return imgPinned;
    }
    public void setPinned(boolean pinned) {
        imgPinned=pinned;
    }

    public boolean getUnloadOnRemoval() {
        return unloadOnRemoval;
    }
    public void setUnloadOnRemoval(boolean unload) {
        unloadOnRemoval=unload;
    }

    public String getPath() {
        return texturePath;
    }
    public void setPath(String path) {
        texturePath=path;
    }

    public ItemImage(Texture texture) {
        super(texture);
    }
}
