package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Off-screen RGBA render target of a fixed width and height, used to render a stage into a sticker
 * image.
 */
public class StickerFBO {
    Pixmap fboAsPixmap;

    FrameBuffer fbo;

    Batch batch;

    int width, height;

    public StickerFBO(int w, int h) {
        width = w;
        height = h;

        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
    }

    public void update(Stage stage){
        fbo.begin();
        // Clearing to alpha 0 leaves every pixel not covered by an actor transparent.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The stage's own viewport is restored after drawing, so on-screen rendering keeps its
        // usual projection.
        Viewport oldViewport = stage.getViewport();

        //place a screen viewport on the camera and put it onto the stage
        //this is necessary to trick the stage into having access to a viewport
        //with a projection matrix that works with the return of getFrameBufferPixels
        //normally the camera projection matrix for a FrameBuffer texture has it's texture coordinates
        //upside down per libgdx design, resulting in our Pixmap coming out upside down.
        //All of this is required (trickery) because we can both not render a stage and render a stage
        //in the same Application loop

        //Line-up the virtual world to the screen at the moment
        float virtualSide = stage.getWidth() < stage.getHeight() ?  stage.getWidth() : stage.getHeight();

        //good only if stage origin is 0, 0
        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        ScreenViewport vp = new ScreenViewport(camera);

        // Screen width divided by buffer width. For example, 1080 / 540 = 2 screen units per
        // buffer pixel, so the full screen width fits in the buffer.
        vp.setUnitsPerPixel((float) Gdx.graphics.getWidth() / (float) width);
        vp.update(width, height, false);

        stage.setViewport(vp);
        stage.draw();

        stage.setViewport(oldViewport);

        fbo.end();
    }

    public Texture getTexture() {
        return fbo.getColorBufferTexture();
    }

    public Pixmap getPixmap() {
        // The pixmap is reused across calls and recreated only when absent or disposed. Blending
        // None makes copied bytes overwrite rather than mix.
        if (fboAsPixmap == null || fboAsPixmap.isDisposed()) {
            fboAsPixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            fboAsPixmap.setBlending(Pixmap.Blending.None);
            fboAsPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        }

        fbo.begin();
        // Pixels are read while the framebuffer is bound. With the flip flag set, rows come out
        // top to bottom.
        final byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0,
                fboAsPixmap.getWidth(), fboAsPixmap.getHeight(), true);
        fbo.end();

        BufferUtils.copy(pixels, 0, fboAsPixmap.getPixels(), pixels.length);

        return fboAsPixmap;
    }

    public void dispose(){
        fbo.dispose();
    }

}
