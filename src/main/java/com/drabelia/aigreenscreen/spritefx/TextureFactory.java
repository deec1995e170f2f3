package com.drabelia.aigreenscreen.spritefx;

import com.badlogic.gdx.assets.AssetManager;

/**
 * Holds the application's common AssetManager for the spritefx code. MainApp.create() hands it
 * over before the common assets are loaded. Nothing in the present sources reads it back.
 */
public class TextureFactory {
    static AssetManager assetManager;

    public static void setAssetManager(AssetManager am) {
        assetManager = am;
    }
}
