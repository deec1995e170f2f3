package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

public class ImageEditScreen extends InputAdapter implements Screen {
    private static final String TAG = ImageEditScreen.class.getSimpleName();

    private Stage stage;

    final MainApp mainApp;
    final MainMenuScreen mainMenu;
    SpriteBatch batch;
    ShapeRenderer shapeRenderer;
    OrthographicCamera openGLCam;
    Stage stickerStage;
    Stage overlayStage;
    AssetManager assetManager;
    PlatformAPI platformAPI;

    // Trim view
    boolean trimViewInitialized;
    boolean trimViewOpen;
    float maxVideoLen;
    float firstFrameTime;
    float lastFrameTime;
    float trimBegin, trimEnd, trimViewStartTime, trimViewFullTime;
    volatile TrimMode trimMode;
    int trimThumbControlHeight, frameW, frameH;
    float thumbXpos;
    int thumbYpos;
    int thumbW, thumbH, thumbCroppedW, thumbXclip;
    Array<Texture> trimThumbnails;
    Texture playPositionTexture;
    int activeTrimControl;
    Texture trimVideoFrame;

    // Video frame results
    Texture importedTexture;
    Texture effectTexture;
    volatile Pixmap effectPixmap;
    volatile Pixmap maskPixmap;
    volatile Pixmap blurredMaskPixmap;

    int handlingIntentSend;

    //------------------------------------------------------------------------------
    // Trim handles
    Button trimLeftButton;
    Button trimRightButton;

    // Exit by pressing Back button
    boolean confirmActive;

    //Coming back from video render screen this is true
    boolean comingBackFromVideoRender;

    // Current screen mode
    volatile int mode;

    enum TrimMode {
        TRIM_GET_FRAME_AS_PIXMAP,
        WAIT_FOR_USER,
        TRIM_VIEW_FIRST,
        TRIM_CHANGE_FIRST,
        TRIM_VIEW_LAST,
        TRIM_CHANGE_LAST,
        LOAD_THUMBNAILS,
        TRIM_VIEW_START_PLAYBACK,
        TRIM_VIEW_STOP_PLAYBACK,
        TRIM_VIEW_PLAYBACK,
        TRIM_VIEW_CONTINUE_PLAYBACK,
        TRIM_EDIT_FIRST,
        TRIM_EDIT_LAST
    }

    //-------------------------------------------------------------------------------
    // Scrolling text in top
    boolean drawScroller;
    float scrollerX, scrollerXSpeed;
    StringBuffer scrollerText;

    void startScroller(String text) {
        drawScroller = true;
        scrollerX = Gdx.graphics.getWidth();
        // Text starts just off the right edge and moves one third of the screen width per second,
        // so it crosses the screen in 3 s regardless of resolution.
        scrollerXSpeed = Gdx.graphics.getWidth() / 3.0f;
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    void stopScroller() {
        drawScroller = false;
    }

    void drawScroller(float delta) {
        if (drawScroller) {
            // While the font is not loaded, nothing is drawn and the scroll position does not
            // advance.
            if (getMainApp().fontNormal != null) {
                if (batch == null)
                    batch = new SpriteBatch();
                if (openGLCam == null) {
                    openGLCam = new OrthographicCamera();
                    openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                }

                scrollerX = scrollerX - scrollerXSpeed * delta;

                GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);

                // Dark background
                shapeRenderer.setProjectionMatrix(openGLCam.combined);
                // Blending must be on for the 0.80 alpha band to darken the image instead of
                // covering it.
                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(0, 0, 0, 0.80f);
                shapeRenderer.rect(0, Gdx.graphics.getHeight() - layout.height * 3, Gdx.graphics.getWidth(), layout.height * 3);
                shapeRenderer.end();
                Gdx.gl.glDisable(GL20.GL_BLEND);

                // End dark background
                openGLCam.update();
                batch.setProjectionMatrix(openGLCam.combined);
                batch.begin();
                getMainApp().fontNormal.setColor(new Color(0xffffffff));
                getMainApp().fontNormal.draw(batch,
                        scrollerText, scrollerX, Gdx.graphics.getHeight() - layout.height
                );

                // Rendered all?
                if (-scrollerX > layout.width) {
                    Gdx.app.debug(TAG, "End scroll");
                    drawScroller = false;
                }
                batch.end();
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height);
        // Recreated on every resize, and this is the only place it is created.
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void show() {
        Gdx.app.debug(TAG, "ImageEditScreen.show() called");
        platformAPI.sendScreenEvent("ImageEditScreen");

        // Multiplexer holds all active input handlers. This screen first, overlay stage last.
        InputMultiplexer im = new InputMultiplexer();
        im.addProcessor(this);
        im.addProcessor(stage);
        im.addProcessor(stickerStage);
        im.addProcessor(overlayStage);

        Gdx.input.setInputProcessor(im);
        // Makes the Android Back key arrive here as a key event instead of leaving the app.
        Gdx.input.setCatchBackKey(true);
    }

    /**
     * Disposes this screen before switching. When the screen was opened to handle a sent intent,
     * the app exits and finishes the task instead of returning to the menu.
     */
    public void LeaveEditScreen(){
        stage.clear();
        this.dispose();
        if (this.handlingIntentSend > 0) {
            platformAPI.trimmerStop(0, false, 0, 0);
            platformAPI.trimmerStop(1, false, 0, 0);
            Gdx.app.exit();
            platformAPI.finishTask(true);
        } else {
            platformAPI.trimmerStop(0, false, 0, 0);
            platformAPI.trimmerStop(1, false, 0, 0);
            mainApp.setScreen(mainMenu);
        }
    };

    public void comingBackFromVideoRender(){
        comingBackFromVideoRender = true;
        mode = 17;
    }

    @Override
    public boolean keyUp(int keycode) {

        // Here we control back button and overlay pages
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            Gdx.app.debug(TAG, "Back button pressed");

            // While the trim view is open, Back only changes mode 20 to 21 and is otherwise
            // swallowed.
            if (trimViewOpen) {
                if (mode == 20) {
                    mode = 21;
                }
                return true;
            }

            if (mode == 18) {
                platformAPI.sendFeatureEvent("stop_itov_render");
                platformAPI.stopExport();
                return true;
            }

            // Exit overlays first
            if (mode == 24 || mode == 25) {
                closeSettings(true);
                return true;
            }
            if (mode == 27 || mode == 28) {
                closeStickersMenu(true);
                return true;
            }
            if (mode == 30 || mode == 31) {
                return true;
            }

            // The first Back disables all input. A second Back re-enables it and cancels.
            if (confirmActive) {
                // Cancel exit application
                confirmActive = false;

                setAllActorsTouchable(Touchable.enabled);
            } else {
                // Tap back once to get a chance to cancel it
                confirmActive = true;

                setAllActorsTouchable(Touchable.disabled);
            }
            return true;

        }
        return false;
    }

    /**
     * Covers all three stages so nothing stays tappable during exit confirmation.
     */
    void setAllActorsTouchable(Touchable t) {
        for (Actor a : stage.getActors()) {
            a.setTouchable(t);
        }

        for (Actor a : stickerStage.getActors()) {
            a.setTouchable(t);
        }

        for (Actor a : overlayStage.getActors())
            a.setTouchable(t);
    }

    /**
     * Returns null when the font is not loaded yet. A mode of 1 drifts up, other non-zero modes
     * drift down, and 0 stays in place, each moving 8% of screen height.
     */
    Label addFloatText(String text, float posX, float posY, int mode) {
        if (mainApp.fontNormal != null) {
            final LabelStyle lss = new LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            final Label floatText = new Label(text, lss);
            floatText.setAlignment(Align.left);
            floatText.layout();

            final GlyphLayout gl = floatText.getGlyphLayout();

            // Centered on posX, then clamped into 5%..95% of the width. Width 1000, text 200, posX
            // 950 gives 850, clamped to 750. Text wider than 90% ends up starting at 5%.
            float x = posX - gl.width / 2;
            if (x + gl.width > Gdx.graphics.getWidth() * 0.95f)
                x = Gdx.graphics.getWidth() * 0.95f - gl.width;
            if (x < Gdx.graphics.getWidth() * 0.05f)
                x = Gdx.graphics.getWidth() * 0.05f;

            floatText.setPosition(x, posY);
            floatText.setTouchable(Touchable.disabled);

            if (mode != 0) {
                if (mode == 1)
                    posY += Gdx.graphics.getHeight() * 0.08f;
                else
                    posY -= Gdx.graphics.getHeight() * 0.08f;
            }


            final float fx = x;
            final float fy = posY;

            // 2.5 sec lifespan
            floatText.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveTo(fx, fy, 2.5f),
                            Actions.color(new Color(0x00000000), 2.5f, Interpolation.pow5In)
                    ),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            floatText.remove();
                        }
                    })
            ));
            stage.addActor(floatText);

            return floatText;
        }
        return null;
    }

    void trimViewInitialize(float lastFrameTimeIn, Vector2 phWH) {
        Gdx.app.debug(TAG, "trimViewInitialize - lastFrameTimeIn: " + lastFrameTimeIn);
        trimViewOpen = false;
        frameW = (int) (phWH.x);
        frameH = (int) (phWH.y);


        trimViewInitialized = true;

        thumbXpos = 0;
        thumbXclip = Gdx.graphics.getWidth();

        trimThumbControlHeight = (int) (Gdx.graphics.getHeight() * 0.38f);
        // Rounding down to a multiple of 8 lets the control split evenly into eighths. For a 1000
        // px tall screen: 380 becomes 376, one eighth is 47, so thumbYpos is 235 and thumbH is
        // 141.
        trimThumbControlHeight = (trimThumbControlHeight / 8) * 8; // Trim to multiple of 8

        thumbYpos = (trimThumbControlHeight / 8) * 5;
        thumbH = (trimThumbControlHeight / 8) * 3;

        // Keeps the video frame's aspect ratio. A 1920x1080 frame with thumbH 141 gives thumbW
        // 250.
        thumbW = (int) (thumbH * ((float) frameW / (float) frameH));
        thumbCroppedW = thumbH / 2;

        playPositionTexture = assetManager.get("textures/playposition.png", Texture.class);

        this.firstFrameTime = 0f;
        trimBegin = this.firstFrameTime;
        this.lastFrameTime = lastFrameTimeIn;
        trimViewStartTime = 0;
        // The initial trim range is capped at maxVideoLen. With maxVideoLen 15 and a 40 s clip,
        // trimEnd is 15.
        trimEnd = Math.min(this.maxVideoLen, this.lastFrameTime);
        trimViewFullTime = trimEnd;
        // The trim state machine always restarts by fetching a frame as a pixmap.
        trimMode = TrimMode.TRIM_GET_FRAME_AS_PIXMAP;

        activeTrimControl = 0;
    }

    void trimViewClose(boolean allOk) {
        platformAPI.audioPlayerStop();
        // Trimmer 0 receives the chosen range, together with whether it was accepted.
        platformAPI.trimmerStop(0, allOk, trimBegin, trimEnd);

        stopScroller();
    }

    void trimViewDispose() {
        trimLeftButton.remove();
        trimRightButton.remove();

        disposeTrimVideoFrame();
        disposeTrimThumbnails();
        platformAPI.audioPlayerDispose();
    }

    void disposeTrimVideoFrame() {
        if (trimVideoFrame != null) {
            trimVideoFrame.dispose();
            trimVideoFrame = null;
        }
    }

    void disposeTrimThumbnails() {
        // Disposal and clear happen as one step for any code that also locks this array.
        synchronized (trimThumbnails) {
            for (int i = 0; i < trimThumbnails.size; ++i)
                trimThumbnails.get(i).dispose();

            trimThumbnails.clear();
        }
    }

    /**
     * Each resource is nulled after dispose, so calling this again is harmless.
     */
    void disposeAllVideoFrameResults() {
        if (importedTexture != null) {
            importedTexture.dispose();
            importedTexture = null;
        }
        if (effectTexture != null) {
            effectTexture.dispose();
            effectTexture = null;
        }
        if (effectPixmap != null) {
            effectPixmap.dispose();
            effectPixmap = null;
        }
        if (this.maskPixmap != null) {
            this.maskPixmap.dispose();
            this.maskPixmap = null;
        }
        if (this.blurredMaskPixmap != null) {
            this.blurredMaskPixmap.dispose();
            this.blurredMaskPixmap = null;
        }
    }
}
