package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

/**
 * Keeps the user's own stickers as PNG files in local storage (the app's files directory on
 * Android): the full sticker under "customstickers/" and its thumbnail, with the same file name,
 * under "customstickers/thumbs/". Paths are local-relative, so callers reopen them with
 * Gdx.files.local. File names carry the creation time, so sorting by name keeps creation order.
 */
public class CustomStickerManager {
    static final String STICKER_DIR = "customstickers";
    static final String THUMB_DIR = STICKER_DIR + "/thumbs";
    static final int THUMB_SIZE = 256;

    /**
     * Every thumbnail texture made so far. The menu builds a new manager each time it is
     * rebuilt, after its old tiles are gone, so the constructor disposes these.
     */
    private static final Array<Texture> thumbTexturesMade = new Array<>();

    /** Parallel arrays: the thumbnails found at construction and their paths, sorted by name. */
    private final Array<Texture> thumbTextures = new Array<>();
    private final Array<String> thumbPaths = new Array<>();

    /**
     * The two files of one sticker, as local FileHandles.
     */
    public static class StickerFiles {
        public FileHandle handle;
        public FileHandle thumbHandle;
    }

    /**
     * Scans the thumbnail folder and loads one texture per thumbnail. GL thread only.
     */
    public CustomStickerManager() {
        for (Texture texture : thumbTexturesMade)
            texture.dispose();
        thumbTexturesMade.clear();

        thumbPaths.addAll(listPngPaths(THUMB_DIR));
        for (String path : thumbPaths)
            thumbTextures.add(createStickerTextureFromFile(Gdx.files.local(path)));
    }

    /**
     * Local paths of the .png files directly in the folder, sorted. A missing folder gives none.
     */
    private static Array<String> listPngPaths(String dir) {
        Array<String> paths = new Array<>();
        for (FileHandle file : Gdx.files.local(dir).list(".png"))
            paths.add(file.path());
        paths.sort();
        return paths;
    }

    public Array<Texture> getThumbTextures() {
        return thumbTextures;
    }

    public Array<String> getThumbPaths() {
        return thumbPaths;
    }

    /**
     * Full-size sticker paths, read from disk, so stickers added since construction are included.
     */
    public Array<String> getStickerPaths() {
        return listPngPaths(STICKER_DIR);
    }

    /**
     * "customstickers/thumbs/sticker123.png" gives "customstickers/sticker123.png".
     */
    public String convertThumbPathToStickerPath(String thumbPath) {
        return STICKER_DIR + "/" + thumbPath.substring(thumbPath.lastIndexOf('/') + 1);
    }

    /**
     * Loads a linear-filtered texture from the file. Thumbnail textures are tracked and disposed
     * by the next manager; full-size ones belong to the caller. GL thread only.
     */
    public Texture createStickerTextureFromFile(FileHandle file) {
        Texture texture = new Texture(file);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        if (file.path().startsWith(THUMB_DIR + "/"))
            thumbTexturesMade.add(texture);
        return texture;
    }

    /**
     * Writes the sticker and a THUMB_SIZE thumbnail of it as PNG files and returns both handles.
     * Takes ownership of the pixmap and disposes it.
     */
    public StickerFiles addStickerTexture(Pixmap pixmap) {
        String name = "sticker" + System.currentTimeMillis() + ".png";
        StickerFiles files = new StickerFiles();
        files.handle = Gdx.files.local(STICKER_DIR + "/" + name);
        files.thumbHandle = Gdx.files.local(THUMB_DIR + "/" + name);

        PixmapIO.writePNG(files.handle, pixmap);

        Pixmap thumb = new Pixmap(THUMB_SIZE, THUMB_SIZE, Pixmap.Format.RGBA8888);
        thumb.setBlending(Pixmap.Blending.None);
        thumb.setFilter(Pixmap.Filter.BiLinear);
        thumb.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, THUMB_SIZE, THUMB_SIZE);
        PixmapIO.writePNG(files.thumbHandle, thumb);
        thumb.dispose();
        pixmap.dispose();

        return files;
    }

    /**
     * Deletes the thumbnail file and disposes its texture if this manager loaded it.
     */
    public void deleteThumbTexture(String thumbPath) {
        int index = thumbPaths.indexOf(thumbPath, false);
        if (index >= 0) {
            thumbPaths.removeIndex(index);
            Texture texture = thumbTextures.removeIndex(index);
            thumbTexturesMade.removeValue(texture, true);
            texture.dispose();
        }
        Gdx.files.local(thumbPath).delete();
    }

    /**
     * Deletes the full-size sticker file. Its textures belong to the stickers placed from it.
     */
    public void deleteStickerTexture(String filePath) {
        Gdx.files.local(filePath).delete();
    }
}
