/*
 * A scene2d Image built from a Texture that also carries one ItemImage reference, set and read
 * through plain accessors; null until set.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

class PinnedImage extends Image
{
    private ItemImage itemImagePinned;

    public void setPinnedImage( ItemImage itemImage )
    {
        this.itemImagePinned = itemImage;
    }

    public ItemImage getPinnedImage()
    {
        return this.itemImagePinned;
    }

    public PinnedImage( Texture texture )
    {
        super( texture );
    }
}
