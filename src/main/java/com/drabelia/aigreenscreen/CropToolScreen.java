/*
 * Shows the image fitted to the window through a zoomable camera, with a crop rectangle that stays
 * fixed on screen while the user pans, flings and pinches the image under it, and lets the user
 * pick a crop ratio from a horizontal strip of buttons. Input listeners only change camera state,
 * fling velocity or the mode field. Each render steps the stage, applies fling inertia, draws the
 * image, rebuilds the crop rectangle when it is null, maps it into world units, nudges the camera
 * toward the image bounds, draws the outline and UI, and then acts on the mode. Leaving settles
 * the camera, disposes this screen, hands the world-space crop (or null when nothing changed) to
 * the edit screen and switches to it. Pixel helpers also combine RGBA8888 pixmaps int by int under
 * a mask.
 */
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
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.nio.IntBuffer;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.color;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * CropToolScreen lets the user pick a crop aspect ratio and move and zoom the image
 * under the crop rectangle.
 *
 */
public class CropToolScreen extends InputAdapter implements Screen {
    private static final String TAG = "CropToolScreen";
    final MainApp mainApp;
    final ImageEditScreen editScreen;
    private Stage stage;
    /**
     * Float directions for addFloatText: NONE fades in place, UP moves the label up by 8% of the
     * window height, DOWN moves it down by the same amount.
     */
    static final int FLOAT_NONE = 0;
    static final int FLOAT_UP = 1;
    static final int FLOAT_DOWN = 2;
    volatile Pixmap maskPixmap;
    Texture effectImageTexture;
    //Background image drawn underneath
    Texture bgrImageTexture;
    Skin skin;
    SpriteBatch batch;
    ShapeRenderer shapeRenderer;
    int frameW;
    int frameH;
    AssetManager assetManager;
    PlatformAPI platformAPI;
    Texture progress;
    float progressRotation;
    Image showButton;
    Image shareButton;
    /**
     * When true, setSpriteBatchShader rebuilds the shader program from the builder's sources and
     * clears the flag; the constructor sets it so the first call builds a fresh program.
     */
    volatile boolean reloadShader;
    Label fpsLabel;
    Texture maskTexture;
    Texture transparencygridTexture;
    /**
     * pinchTime is stamped on every pinch event, and pan and fling are ignored for 100 ms after
     * it; oldScale holds the zoom captured when a new pinch starts.
     */
    private long panTime;
    private long pinchTime;
    private float oldScale;
    /**
     * Native size of the confirm texture; the constructor scales both by stage width / 1080, e.g.
     * a 720-wide stage gives 720 x about 363.
     */
    final int CONFIRM_ORIGINAL_WIDTH = 1080;
    final int CONFIRM_ORIGINAL_HEIGHT = 545;
    int buttonSize;
    /**
     * Window width relative to 1080; the ratio buttons are 192 * scaleFactor, e.g. 128 pixels on a
     * 720-wide window.
     */
    float scaleFactor;
    boolean confirmActive = false;
    /**
     * Two regions in unit fractions, right half first (index 0) and left half second (index 1), in
     * the form resolveTouchHit scales by its size factors.
     */
    Rectangle[] confirmKeys = {new Rectangle(0.5f, 0f, 0.5f, 1f),
            new Rectangle(0f, 0f, 0.5f, 1f)};
    float confirmScaling;
    int orientation;
    Color darkGreen = new Color(0x3cd144ff);
    Color darkOrange = new Color(0xd1953cff);
    Color darkBlue = new Color(0x3c70d1ff);
    Color darkRed = new Color(0xd14c3cff);
    /**
     * Four parallel slots share one index across lerpPhase, lerpFreq, fromColor, toColor and
     * currentColor; each phase starts at -PI/2, where a sine is at its minimum, and currentColor
     * holds four null entries until assigned.
     */
    float[] lerpPhase = {(float) -(Math.PI / 2), (float) -(Math.PI / 2), (float) -(Math.PI / 2), (float) -(Math.PI / 2)};
    float[] lerpFreq = {0.5f, 0.5f, 0.5f, 0.5f};
    Color[] fromColor = {darkOrange, darkGreen, darkBlue, darkRed};
    Color[] toColor = {darkBlue, darkRed, darkGreen, darkOrange};
    Color[] currentColor = new Color[4];
    /**
     * openGLCam is the unzoomed window camera, created lazily in render and used for drawing in
     * plain window pixels; zoomOpenGLCam is the camera the gestures move and zoom.
     */
    OrthographicCamera openGLCam;
    OrthographicCamera zoomOpenGLCam;
    /**
     * Full-window actor added to the stage before the ratio strip and buttons, so those later
     * actors lie above it and receive their own touches first; touches elsewhere land here and
     * drive the gestures.
     */
    Image catchAll;
    volatile boolean savingDone = false;
    int fullFrameDelay = 3;
    Texture confirm;
    float confirmHeight;
    float confirmWidth;
    float confirmYpos;
    Table scrollTable;
    ScrollPane scrollPane;
    float controlButtonSize;
    Image closeButton;
    Image undoButton;
    TouchHitInfo touchHitInfo;
    /**
     * Parallel to effectFlyerArray: entry i names the texture "textures/<name>.png" and the
     * button, and the flyer entry is the help text for it; effectImages is filled in this order,
     * so list index, currentEffectIndex and the ratio branches in render all share one numbering
     * (0 no crop, 1 square, 2 4:3, 3 3:4, 4 16:10, 5 10:16, 6 16:9, 7 9:16).
     */
    protected String[] effectNameArray = {"crop-reset", "crop-11", "crop-43", "crop-34", "crop-1610", "crop-1016", "crop-169", "crop-916"};
    protected String[] effectFlyerArray = {"full image - no crop", "1:1 crop", "4:3 crop", "3:4 crop", "16:10 crop", "10:16 crop", "16:9 crop", "9:16 crop"};
    Array<EffectImage> effectImages = new Array<EffectImage>();
    /**
     * Scroller state: while drawScroller is true, scrollerX moves left from the right edge at
     * scrollerXSpeed pixels per second until the text has fully passed the left edge.
     */
    boolean drawScroller;
    StringBuffer scrollerText;
    float scrollerX;
    float scrollerXSpeed;
    boolean saveTransparent = false;
    ShaderProgram effectShaderProgram;
    Texture kernelFxTexture;
    Texture noiseTexture;
    int apiResult;
    boolean handlingIntentSend;

    /**
     * Starting points of the pinch last seen; when the listener reports different starting points
     * a new pinch has begun and oldScale is captured again.
     */
    private Vector2 oldInitialFirstPointer = null;
    private Vector2 oldInitialSecondPointer = null;
    /**
     * Fling velocity in world units per frame; render adds it to the camera position, then scales
     * it by 0.95 each frame and zeroes each axis once it falls below 1.
     */
    float velX = 0;
    float velY = 0;
    /**
     * Crop rectangle in window pixels, built once from the fitted image rectangle and then held
     * fixed while the camera moves; null makes the next render rebuild it for the current ratio.
     */
    Rectangle cropRect;
    /**
     * The crop rectangle in zoomOpenGLCam world units, recomputed each frame from cropRect; this
     * is the outline that is drawn and the rectangle passed to editScreen.refreshCrop.
     */
    Rectangle unprojectedCropRect = new Rectangle();
    Rectangle imageRect;
    /**
     * Image bounds in world units, computed only when cropRect is rebuilt, at that frame's camera;
     * scrollCameraToCrop keeps the crop inside them.
     */
    Rectangle unprojectedImageRect = new Rectangle();
    Color maskTransparencyColor = new Color(0xFFFFFF80);
    /**
     * True once the user pans, pinches, flings or picks a ratio other than index 0; choosing index
     * 0 sets it back to false, and LeaveCropToolScreen passes null instead of a rectangle while it
     * is false.
     */
    boolean cropModified = false;

    int currentEffectIndex = 0;
    String currentEffectName = effectNameArray[currentEffectIndex];

    // 0 = idle, 1 = leave crop tool, 2 = crop ratio selected, 3 = reset crop
    int mode = 0;

    /**
     * Letterbox offsets written by drawToFit for the texture it drew last; render builds imageRect
     * and cropRect from them, so drawToFit has to run earlier in the same frame.
     */
    float xOffset = 0f;
    float yOffset = 0f;
    /**
     * Source texture pixels per window pixel along the fitted axis, also set by drawToFit.
     */
    float maskDrawScale = 1.0f;

    /**
     * Sets up the stage, batch, renderers, zoom camera, gesture surface, ratio strip and buttons.
     * The multiplexer gives the stage first pick of each input event; events the stage does not
     * handle fall through to this class, which is how keyUp sees the back key.
     */
    public CropToolScreen(MainApp mainApp, ImageEditScreen editScreen, Pixmap maskPixmap,
                          Texture effectImageTexture, Texture bgrImageTexture ) {
        this.mainApp = mainApp;
        this.editScreen = editScreen;
        this.maskPixmap = maskPixmap;
        this.effectImageTexture = effectImageTexture;
        this.bgrImageTexture = bgrImageTexture;

        skin = new Skin(Gdx.files.internal("data/uiskin.json")); //Reusing ui skin
        stage = new Stage(new ScreenViewport());
        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();

        zoomOpenGLCam = new OrthographicCamera();
        zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Zoom above 1 shows a view 1.1 times the window size, so the image first appears slightly
        // smaller than the window; this is also the largest zoom the pinch clamp allows.
        zoomOpenGLCam.zoom = 1.1f;

        assetManager = mainApp.getCommonAssetManager();

        platformAPI = mainApp.getPlatformAPI();
        progress = assetManager.get("textures/progress.png", Texture.class);
        transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);

        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(inputMultiplexer);

        //Shader builder init.
        SpriteBatchShaderBuilder.getInstance().undefineSymbols();

        reloadShader = true;

        buttonSize = (Gdx.graphics.getWidth()) / 8;

        scaleFactor = Gdx.graphics.getWidth() / 1080f;

        catchAll = new Image();
        catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        catchAll.addListener(new ActorGestureListener() {
            @Override
            public void touchDown (InputEvent event, float x, float y, int pointer, int button) {
            }

            @Override
            public void pan (InputEvent event, float x, float y, float deltaX, float deltaY) {
                // The 100 ms guard keeps the single-finger pan events that can follow a pinch from
                // moving the view.
                if(TimeUtils.millis() - pinchTime > 100) {
                    panTime = TimeUtils.millis();
                    zoomOpenGLCam.update();
                    // The difference between the unprojected window origin and the unprojected
                    // drag delta is the drag converted to world units at the current zoom,
                    // negated; e.g. dragging 10 pixels right at zoom 0.5 moves the camera 5 world
                    // units left, so the image follows the finger.
                    zoomOpenGLCam.position.add(zoomOpenGLCam.unproject(new Vector3(0, 0, 0)).add(zoomOpenGLCam.unproject(new Vector3(deltaX, -deltaY, 0)).scl(-1)));
                    cropModified = true;
                }
            }

            @Override
            public void pinch (InputEvent event, Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
                // Flips each point against the stage height, turning stage y-up coordinates into
                // the y-down window coordinates that zoomCamera passes to unproject.
                pinchTime = TimeUtils.millis();
                initialFirstPointer.y = stage.getHeight() - initialFirstPointer.y;
                initialSecondPointer.y = stage.getHeight() - initialSecondPointer.y;
                firstPointer.y = stage.getHeight() - firstPointer.y;
                secondPointer.y = stage.getHeight() - secondPointer.y;

                // Copies are stored so later comparisons see the starting points as they were when
                // this pinch began.
                if(!(initialFirstPointer.equals(oldInitialFirstPointer)) || !(initialSecondPointer.equals(oldInitialSecondPointer))) {
                    oldInitialFirstPointer = initialFirstPointer.cpy();
                    oldInitialSecondPointer = initialSecondPointer.cpy();
                    oldScale = zoomOpenGLCam.zoom;
                }
                // New zoom is the zoom at pinch start times the starting finger distance over the
                // current one, anchored at the current midpoint; e.g. oldScale 1.1 with fingers
                // spread from 200 to 400 pixels gives 0.55, twice the magnification.
                zoomCamera(new Vector3((firstPointer.x + secondPointer.x) / 2,
                        (firstPointer.y + secondPointer.y) / 2,
                        0f), oldScale * initialFirstPointer.dst(initialSecondPointer) / firstPointer.dst(secondPointer));
                cropModified = true;
            }

            // Zooms while keeping the given screen point fixed over the same world point.
            private void zoomCamera(Vector3 pinchPoint, float zoom) {
                zoomOpenGLCam.update();
                Vector3 initialPinch = zoomOpenGLCam.unproject(pinchPoint.cpy());
                zoomOpenGLCam.zoom = MathUtils.clamp(zoom, 0.1f, 1.1f);
                zoomOpenGLCam.update();
                Vector3 finalPinch = zoomOpenGLCam.unproject(pinchPoint.cpy());
                zoomOpenGLCam.position.add(initialPinch.cpy().add(finalPinch.cpy().scl(-1)));
            }

            @Override
            public void fling (InputEvent event, float velocityX, float velocityY, int button) {
                if(TimeUtils.millis() - pinchTime > 100) {
                    // Converts the per-second fling speed to a per-frame camera step scaled by
                    // zoom, so the image moves less in world units when magnified; e.g. 1000 px/s
                    // at zoom 1 gives a step of -10 on x.
                    velX = -velocityX * 0.01f * zoomOpenGLCam.zoom;
                    velY = -velocityY * 0.01f * zoomOpenGLCam.zoom;
                }
            }
        });
        catchAll.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        stage.addActor(catchAll);

        confirm = assetManager.get("textures/backtomainmenuconfirm.png", Texture.class);
        // Scales the confirm texture to the stage width, keeping its aspect, and centres it
        // vertically.
        float confirmScale = stage.getWidth() / CONFIRM_ORIGINAL_WIDTH;
        confirmHeight = CONFIRM_ORIGINAL_HEIGHT * confirmScale;
        confirmWidth = CONFIRM_ORIGINAL_WIDTH * confirmScale;
        confirmYpos = (stage.getHeight() - confirmHeight) / 2;

        // 192 pixels at a 1080-wide window, scaled with the window width.
        int effectSize = (int)(192f * scaleFactor);
        Texture scrollTransparentTexture = assetManager.get("textures/transparent.png", Texture.class);
        scrollTable = new Table();
        scrollPane = new ScrollPane(scrollTable, skin);
        scrollPane.getStyle().background = new TiledDrawable(new TextureRegion(scrollTransparentTexture));
        // Horizontal scrolling only: the first argument leaves x scrolling on, the second turns y
        // scrolling off.
        scrollPane.setScrollingDisabled(false, true);
        loadEffectImages(effectSize);
        scrollPane.setPosition(0, 0);
        scrollPane.setSize(Gdx.graphics.getWidth(), effectSize);
        scrollPane.setOrigin(Gdx.graphics.getWidth() / 2, effectSize / 2);
        stage.addActor(scrollPane);
        scrollPane.setVisible(true);

        // Control buttons are three quarters of a ratio button, e.g. 144 pixels on a 1080-wide
        // window.
        controlButtonSize = effectSize * 0.75f;
        closeButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-back.png", Texture.class))));
        closeButton.setSize(controlButtonSize, controlButtonSize);
        stage.addActor(closeButton);
        // Top-left corner, inset by a quarter of the button size on both axes.
        closeButton.setPosition(closeButton.getWidth() / 4, stage.getHeight() - closeButton.getHeight() / 4 - closeButton.getHeight());
        closeButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only flags the request; render leaves the screen after it has finished drawing
                // the current frame.
                mode = 1;
                return true;
            }
        });
        closeButton.setVisible(true);

        undoButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-reset.png", Texture.class))));
        undoButton.setSize(controlButtonSize, controlButtonSize);
        stage.addActor(undoButton);
        // Right edge with a quarter-button inset, raised half a button above the top of the ratio
        // strip.
        undoButton.setPosition(stage.getWidth() - undoButton.getWidth() / 4 - undoButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2);
        undoButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Hides itself and sets mode 3, the reset value listed at the mode field.
                undoButton.setVisible(false);
                mode = 3;
                return true;
            }
        });
        undoButton.setVisible(false);

        // FLOAT_NONE makes the title fade out in place at the window centre over 2.5 seconds.
        addFloatText("Crop Tool", stage.getWidth() / 2, stage.getHeight() / 2, FLOAT_NONE);
    }

    /**
     * Builds one EffectImage per entry of effectNameArray, in array order, each sized effectSize
     * with its flyer text as help text; images are created on the pass where flyerLoadIndex is 1.
     * The first entry starts selected, matching currentEffectIndex 0.
     */
    public void loadEffectImages(int effectSize) {
        Texture selectedTexture = assetManager.get("textures/overlay-effectselected-underline.png", Texture.class);
        for(int flyerLoadIndex = 0; flyerLoadIndex < 2; flyerLoadIndex++) {
            for (int loadIndex = 0; loadIndex < effectNameArray.length; loadIndex++) {
                if (flyerLoadIndex == 1) {
                    EffectImage effectImage = new EffectImage(
                            assetManager.get("textures/" + effectNameArray[loadIndex] + ".png", Texture.class),
                            assetManager.get("textures/transparent.png", Texture.class),
                            null,
                            selectedTexture,
                            effectSize,
                            effectFlyerArray[loadIndex]);
                    effectImage.setScaling(Scaling.fit);
                    effectImage.setName(effectNameArray[loadIndex]);
                    effectImage.setOrigin(effectImage.getWidth() / 2, effectImage.getHeight() / 2);
                    effectImage.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The button is found again by name, which equals its effectNameArray
                            // entry, so selection does not depend on its position in the table.
                            EffectImage touchedImage = (EffectImage) event.getTarget();
                            selectEffect(touchedImage.getName());
                        }
                    });
                    scrollTable.add(effectImage).size(effectSize);
                    effectImages.add(effectImage);
                    if(flyerLoadIndex == 1 && loadIndex == 0) {
                        effectImage.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * While mode is 0, marks the matching button selected and the rest unselected, updates the
     * current name and index, and floats the help text up from the top of the strip; e.g.
     * "crop-43" gives index 2 and "4:3 crop". Mode becomes 2 in every case, so the next render
     * rebuilds the crop rectangle and resets the camera.
     */
    void selectEffect(String selectedEffectName) {
        if(mode == 0) {
            for(int i = 0; i < effectImages.size; i++) {
                if(selectedEffectName.equals(effectImages.get(i).getName())) {
                    effectImages.get(i).setSelected(true);
                    currentEffectName = selectedEffectName;
                    currentEffectIndex = i;
                    addFloatText(effectImages.get(i).getHelpText(), stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
                    Gdx.app.debug(TAG, "Effect Name: " + selectedEffectName);
                } else {
                    effectImages.get(i).setSelected(false);
                }
            }
        }
        mode = 2;
    }

    public MainApp getMainApp() {
        return mainApp;
    }

    /**
     * Frees the stage with its actors, the skin and maskTexture if present; textures fetched from
     * the shared asset manager are left to that manager.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "EditScreen: dispose");
        stage.clear();
        stage.dispose();
        skin.dispose();
        if(maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
    }

    /**
     * Scales each unit region, x and width by sizeScaling and y and height by distanceUpScaling,
     * tests the pointer (flipped to y-up and shifted by xAdd and yAdd) against it, and returns the
     * first hit with its index and position relative to that region, or null when none contains
     * it. E.g. region (0.5, 0, 0.5, 1) with factors 1000 and 500 becomes (500, 0, 500, 500); a
     * touch at x 750 with xAdd 0 gives xRelative 0.5.
     */
    TouchHitInfo resolveTouchHit(int pointer, Rectangle[] regionArray, float sizeScaling, float distanceUpScaling, float xAdd, float yAdd) {
        TouchHitInfo touchHitInfo = null;
        int lastTouchY = Gdx.graphics.getHeight() - Gdx.input.getY(pointer);
        for (int i = 0; i < regionArray.length; i++) {
            Rectangle scaledRegion = new Rectangle(regionArray[i].x * sizeScaling, regionArray[i].y * distanceUpScaling, regionArray[i].width * sizeScaling, regionArray[i].height * distanceUpScaling);
            if (scaledRegion.contains(Gdx.input.getX(pointer) - xAdd, lastTouchY - yAdd)) {
                touchHitInfo = new TouchHitInfo();
                touchHitInfo.button = i;
                touchHitInfo.xRelative = (Gdx.input.getX(pointer) - regionArray[i].x * sizeScaling) / (regionArray[i].width * sizeScaling);
                touchHitInfo.yRelative = (lastTouchY - regionArray[i].y * distanceUpScaling) / (regionArray[i].height * distanceUpScaling);
                Gdx.app.debug(TAG, "xRelative " + touchHitInfo.xRelative);
                Gdx.app.debug(TAG, "yRelative " + touchHitInfo.yRelative);
                break;
            }
        }
        return touchHitInfo;
    }

    /**
     * Needs an open batch. Scales the spinner so it spans half of the shorter window side, e.g.
     * 540 / 256, about 2.11, for a 256-pixel texture on a 1080-wide portrait window, wraps the
     * caption to 80% of the width around the centre, and turns the spinner clockwise at 120
     * degrees per second.
     */
    void drawProgress(float dtime, String caption) {
        float zoomTo = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) * 0.5f / progress.getWidth();
        float scale = zoomTo / 1f;
        batch.draw(progress, Gdx.graphics.getWidth() / 2  - progress.getWidth() / 2, Gdx.graphics.getHeight() / 2 - progress.getHeight() / 2, progress.getWidth() / 2, progress.getHeight() / 2, progress.getWidth(), progress.getHeight(), scale, scale, progressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);
        mainApp.fontNormal.setColor(1f, 1f, 1f, 1f);
        mainApp.fontNormal.draw(batch, caption, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.4f, Gdx.graphics.getHeight() / 2f, Gdx.graphics.getWidth() * 0.8f, Align.center, true);
        progressRotation -= 120 * dtime;
    }

    /**
     * Flips y against the window height, then maps through zoomOpenGLCam.unproject, which expects
     * y-down window coordinates and yields world units; the camera must be updated beforehand for
     * the result to reflect its current state.
     */
    Vector3 unproject(float x, float y) {
        Vector3 vector3 = new Vector3(x, Gdx.graphics.getHeight() - y, 0);
        return zoomOpenGLCam.unproject(vector3.cpy()).cpy();
    }

    /**
     * Same y flip, then zoomOpenGLCam.project, which returns y-up window coordinates.
     */
    Vector3 project(float x, float y)  {
        Vector3 vector3 = new Vector3(x, Gdx.graphics.getHeight() - y, 0);
        return zoomOpenGLCam.project(vector3.cpy()).cpy();
    }

    // Moves the camera a quarter of the way back whenever the crop rectangle leaves the image.
    void scrollCameraToCrop() {
        if(unprojectedCropRect.x < unprojectedImageRect.x) {
            float scrollStep = Math.max(unprojectedImageRect.x - unprojectedCropRect.x, 4);
            Vector3 scrollVector = new Vector3(unprojectedImageRect.x - unprojectedCropRect.x, 0f, 0f);
            zoomOpenGLCam.position.add(scrollVector.scl(0.25f));
        }
        if(unprojectedCropRect.x + unprojectedCropRect.width> unprojectedImageRect.x + unprojectedImageRect.width) {
            float scrollStep = Math.min((unprojectedImageRect.x + unprojectedImageRect.width) - (unprojectedCropRect.x + unprojectedCropRect.width), -4);
            Vector3 scrollVector = new Vector3((unprojectedImageRect.x + unprojectedImageRect.width) - (unprojectedCropRect.x + unprojectedCropRect.width), 0f, 0f);
            zoomOpenGLCam.position.add(scrollVector.scl(0.25f));
        }
        if(unprojectedCropRect.y < unprojectedImageRect.y) {
            Vector3 scrollVector = new Vector3(0f, unprojectedImageRect.y - unprojectedCropRect.y, 0f);
            zoomOpenGLCam.position.add(scrollVector.scl(0.25f));
        }
        if(unprojectedCropRect.y + unprojectedCropRect.height > unprojectedImageRect.y + unprojectedImageRect.height) {
            Vector3 scrollVector = new Vector3(0f, (unprojectedImageRect.y + unprojectedImageRect.height) - (unprojectedCropRect.y + unprojectedCropRect.height), 0f);
            zoomOpenGLCam.position.add(scrollVector.scl(0.25f));
        }
    }

    /**
     * Runs one frame: steps the stage, creates missing cameras, applies fling inertia, draws the
     * image through the zoom camera, rebuilds the crop if needed, maps it into world units, nudges
     * the camera, draws the outline, stage and scroller, then acts on pending back-key and mode
     * requests.
     */
    @Override
    public void render(float dtime) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        //Run stage actions
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        if(batch == null) {
            batch = new SpriteBatch();
        }
        if(openGLCam == null) {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        // Recreated with the same 1.1 zoom as in the constructor when missing. This must happen
        // before any use of the camera below.
        if(zoomOpenGLCam == null) {
            zoomOpenGLCam = new OrthographicCamera();
            zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            zoomOpenGLCam.zoom = 1.1f;
        }

        // Inertia: each axis decays by 5% per frame and is zeroed below 1, e.g. 10 drops under 1
        // after about 45 frames (0.95^45 is about 0.099).
        if(velX != 0 || velY != 0) {
            Vector3 vector3 = new Vector3(velX, velY, 0f);
            zoomOpenGLCam.position.add(vector3);
            velX *= 0.95f;
            if(Math.abs(velX) < 1f) {
                velX = 0;
            }
            velY *= 0.95f;
            if(Math.abs(velY) < 1f) {
                velY = 0;
                velY = 0;
            }
            cropModified = true;
        }
        // Updating here folds this frame's pan, pinch and fling changes into the matrix before
        // anything is drawn with it.
        zoomOpenGLCam.update();
        batch.setProjectionMatrix(zoomOpenGLCam.combined);
        batch.begin();

        // Background first, effect image on top; drawToFit also writes xOffset and yOffset, which
        // the crop rebuild just below reads.
        if(bgrImageTexture != null) {
            drawToFit(bgrImageTexture, false, Color.WHITE);
        }

        drawToFit(effectImageTexture, false, Color.WHITE);
        batch.end();

        if(cropRect == null) {
            // The letterboxed image rectangle goes through project and then unproject to get its
            // world bounds at this frame's camera. Corners are treated as inclusive pixels, hence
            // the -1 on the far corner and the +1 on the size.
            imageRect = new Rectangle(xOffset, yOffset, (int) (stage.getWidth() - xOffset * 2f), (int) (stage.getHeight() - yOffset * 2f));
            Vector3 project = project(imageRect.x, imageRect.y);
            Vector3 project2 = project(imageRect.x + imageRect.width - 1, imageRect.y + imageRect.height - 1);
            imageRect = new Rectangle(project.x, project2.y, (project2.x - project.x) + 1, (project.y - project2.y) + 1);
            Vector3 unproject1 = unproject(imageRect.x, imageRect.y);
            Vector3 unproject2 = unproject(imageRect.x + imageRect.width - 1, imageRect.y + imageRect.height - 1);
            unprojectedImageRect = new Rectangle(unproject1.x, unproject1.y, (unproject2.x - unproject1.x) + 1, (unproject2.y - unproject1.y) + 1);
            // The crop starts as the whole fitted image; index 0 keeps it, index 1 shrinks it to a
            // square on its smaller edge around the same centre.
            cropRect = new Rectangle(xOffset, yOffset, (int) (stage.getWidth() - xOffset * 2f), (int) (stage.getHeight() - yOffset * 2f));
            Vector2 center = new Vector2();
            if (currentEffectIndex == 1) {
                //Crop from center
                cropRect.getCenter(center);
                float smallerEdge = Math.min(cropRect.width, cropRect.height);
                cropRect.width = smallerEdge;
                cropRect.height = smallerEdge;
                cropRect.setCenter(center);
            } else if(currentEffectIndex == 2) {
                //4:3
               Rectangle viewRect = new Rectangle(0, 0, 4000, 3000);
               // fitInside scales the ratio rectangle to fit and centres it; e.g. a 1080 x 810
               // fitted image with 3:4 gives scale min(1080/3000, 810/4000) = 0.2025, a 607.5 x
               // 810 crop centred horizontally.
               viewRect.fitInside(cropRect);
               cropRect = viewRect;

            } else if(currentEffectIndex == 3) {
                //3:4
               Rectangle viewRect = new Rectangle(0, 0, 3000, 4000);
               viewRect.fitInside(cropRect);
               cropRect = viewRect;
            } else if(currentEffectIndex == 4) {
                //16:10
                Rectangle viewRect = new Rectangle(0, 0, 16000, 10000);
                viewRect.fitInside(cropRect);
                cropRect = viewRect;
            } else if(currentEffectIndex == 5) {
                //10:16
                Rectangle viewRect = new Rectangle(0, 0, 10000, 16000);
                viewRect.fitInside(cropRect);
                cropRect = viewRect;
            } else if(currentEffectIndex == 6) {
                //16:9
                Rectangle viewRect = new Rectangle(0, 0, 16000, 9000);
                viewRect.fitInside(cropRect);
                cropRect = viewRect;
            } else if(currentEffectIndex == 7) {
                //9:16
                Rectangle viewRect = new Rectangle(0, 0, 9000, 16000);
                viewRect.fitInside(cropRect);
                cropRect = viewRect;
            }

            // From here the crop is held in window pixels and no longer follows the camera, so the
            // outline stays put on screen while the image moves beneath it.
            Vector3 topLeft = project(cropRect.x, cropRect.y);
            Vector3 bottomRight = project(cropRect.x + cropRect.width - 1, cropRect.y + cropRect.height - 1);
            cropRect = new Rectangle(topLeft.x, bottomRight.y, (bottomRight.x - topLeft.x) + 1, (topLeft.y - bottomRight.y) + 1);
        }

        // Recomputed every frame so panning and zooming change which part of the image lies under
        // the fixed on-screen crop.
        Vector3 topLeft = unproject(cropRect.x, cropRect.y);
        Vector3 bottomRight = unproject(cropRect.x + cropRect.width - 1, cropRect.y + cropRect.height - 1);
        unprojectedCropRect = new Rectangle(topLeft.x, topLeft.y, (bottomRight.x - topLeft.x) + 1, (bottomRight.y - topLeft.y) + 1);

        // The camera's combined matrix is not updated after this nudge, so the outline below uses
        // the pre-nudge view and the move appears next frame.
        scrollCameraToCrop();

        batch.begin();
        // The outline is drawn in world units with the zoom camera's matrix so it lines up with
        // the image drawn through the same camera.
        shapeRenderer.setProjectionMatrix(zoomOpenGLCam.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(1f, 1f, 1f, 1f);
        shapeRenderer.rect(unprojectedCropRect.x, unprojectedCropRect.y, unprojectedCropRect.width, unprojectedCropRect.height);
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        batch.end();

        // Switches the batch back to plain window pixels for the scroller; the stage draws with
        // its own viewport.
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);

        stage.draw();

        // Set by keyUp when the back key is released; leaving happens here, after the stage has
        // drawn this frame.
        if(confirmActive == true) {
            LeaveCropToolScreen();
            confirmActive = false;
        }

        drawScroller(dtime);

        if(mode != 0) {
            if (mode == 1) {
                // The LeaveCropToolScreen call has already disposed this screen and switched away
                // before mode is cleared.
                LeaveCropToolScreen();
                mode = 0;
            } else if(mode == 2) {
                // Nulling the crop rectangle makes the next frame rebuild it, and the zoom camera
                // is rebuilt here, so gestures handled before that frame find it. Together they
                // reset pan and zoom for the newly chosen ratio.
                cropRect = null;
                zoomOpenGLCam = new OrthographicCamera();
                zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                zoomOpenGLCam.zoom = 1.1f;
                // Going back to index 0 means "no crop", so the edit screen later receives null
                // for it.
                if(currentEffectIndex == 0) {
                    cropModified = false;
                } else {
                    cropModified = true;
                }
                mode = 0;
            }
        }
    }

    /**
     * Rebuilds the program only when none exists or a reload was requested, disposing the previous
     * one first, then installs it on the batch.
     */
    void setSpriteBatchShader() {
        if (effectShaderProgram == null || reloadShader) {
            if (effectShaderProgram != null) {
                effectShaderProgram.dispose();
            }
            effectShaderProgram = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(), SpriteBatchShaderBuilder.getInstance().getFragmentSource());
            reloadShader = false;
        }
        batch.setShader(effectShaderProgram);
	}

    /**
     * Combines two same-size images under a mask, one int per RGBA8888 pixel, using the low 8 bits
     * of each mask int. Without flipMask, 255 takes the cropped pixel, 0 the under pixel, and
     * values between keep the cropped colour with the mask value as its low byte, e.g. 0xAABBCCFF
     * with mask 128 gives 0xAABBCC80; flipMask swaps the roles of 0 and 255. Each branch reads
     * both image buffers once so all three stay aligned; every pixmap needs at least the cropped
     * image's pixel count.
     */
    Pixmap compose(Pixmap croppedImage, Pixmap underImage, Pixmap croppedMaskPixmap, boolean flipMask) {
        //Compose final image
        int i = 0;
        int pixelCount = croppedImage.getWidth() * croppedImage.getHeight();
        int[] composedPixelsInt = new int[pixelCount];
        // duplicate() gives each buffer its own position, so reading pixels here does not move the
        // position of the pixmaps' buffers.
        IntBuffer croppedImageIntBuffer = croppedImage.getPixels().asIntBuffer().duplicate();
        IntBuffer underImageIntBuffer = underImage.getPixels().asIntBuffer().duplicate();
        IntBuffer croppedMaskPixmapIntBuffer = croppedMaskPixmap.getPixels().asIntBuffer().duplicate();
        if (flipMask == true) {
            while (i < pixelCount) {
                int maskBaseColor = croppedMaskPixmapIntBuffer.get() & 0xFF;
                if (maskBaseColor == 0) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                    underImageIntBuffer.get();
                } else if (maskBaseColor == 255) {
                    composedPixelsInt[i] = underImageIntBuffer.get();
                    croppedImageIntBuffer.get();
                } else {
                    composedPixelsInt[i] = croppedImageIntBuffer.get() & 0xFFFFFF00 | maskBaseColor;
                    underImageIntBuffer.get();
                }
                i += 1;
            }
        } else {
            while (i < pixelCount) {
                int maskBaseColor = croppedMaskPixmapIntBuffer.get() & 0xFF;
                if (maskBaseColor == 255) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                    underImageIntBuffer.get();
                } else if (maskBaseColor == 0) {
                    composedPixelsInt[i] = underImageIntBuffer.get();
                    croppedImageIntBuffer.get();
                } else {
                    composedPixelsInt[i] = croppedImageIntBuffer.get() & 0xFFFFFF00 | maskBaseColor;
                    underImageIntBuffer.get();
                }
                i += 1;
            }
        }
        // The result is a new pixmap, which the caller must dispose.
        Pixmap composed = new Pixmap(croppedImage.getWidth(), croppedImage.getHeight(), Pixmap.Format.RGBA8888);
        composed.getPixels().asIntBuffer().put(composedPixelsInt);
        return composed;
    }

    /**
     * Blends the cropped image toward the under image per pixel by an alpha derived from the mask
     * and maskMultiplier; the shifts by 24, 16 and 8 take three colour channels, and the low byte
     * of the result is the alpha. A mask value of 0 after the optional inversion copies the
     * cropped pixel unchanged.
     */
    Pixmap overlay(Pixmap croppedImage, Pixmap underImage, Pixmap croppedMaskPixmap, boolean flipMask, int maskMultiplier, boolean harshMask) {
        //Compose final image
        int i = 0;
        int pixelCount = croppedImage.getWidth() * croppedImage.getHeight();
        int[] composedPixelsInt = new int[pixelCount];
        IntBuffer croppedImageIntBuffer = croppedImage.getPixels().asIntBuffer().duplicate();
        IntBuffer underImageIntBuffer = underImage.getPixels().asIntBuffer().duplicate();
        IntBuffer croppedMaskPixmapIntBuffer = croppedMaskPixmap.getPixels().asIntBuffer().duplicate();
        if (flipMask == true) {
            while (i < pixelCount) {
                int maskBaseColor = croppedMaskPixmapIntBuffer.get() & 0xFF;
                if (maskBaseColor == 0) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                    underImageIntBuffer.get();
                } else {
                    int composedPixel = croppedImageIntBuffer.get();
                    int underPixel = underImageIntBuffer.get();

                    int underR = underPixel >> 24 & 0xFF;
                    int underG = underPixel >> 16 & 0xFF;
                    int underB = underPixel >> 8 & 0xFF;
                    // With harshMask any nonzero mask blends fully; otherwise alpha is the mask
                    // scaled by maskMultiplier / 255, e.g. 200 * 128 / 255 = 100.
                    int maskMultipliedAlpha = harshMask ? 255 : (maskBaseColor & 0xFF) * maskMultiplier / 255;
                    int composedR = composedPixel >> 24 & 0xFF;
                    int composedG = composedPixel >> 16 & 0xFF;
                    int composedB = composedPixel >> 8 & 0xFF;
                    // The second factor is 1 - 255/255 = 0, so this evaluates to 255 for every
                    // alpha.
                    int composedA = (int) ((1 - ((1 - (maskMultipliedAlpha / 255.0f)) * (1 - (255 / 255.0f)))) * 255);
                    // Integer lerp from cropped toward under, e.g. cropped 100, under 200, alpha
                    // 128 gives 100 * 128 / 255 = 50 plus 100, so 150.
                    int lerpR = (((underR - composedR) * maskMultipliedAlpha) / 255) + composedR;
                    int lerpG = (((underG - composedG) * maskMultipliedAlpha) / 255) + composedG;
                    int lerpB = (((underB - composedB) * maskMultipliedAlpha) / 255) + composedB;

                    composedPixelsInt[i] = lerpR << 24 | lerpG << 16 | lerpB << 8 | composedA >> 0;
                }
                i += 1;
            }
        } else {
            while (i < pixelCount) {
                // This branch inverts the mask first, so a mask of 255 gives 0 and copies the
                // cropped pixel.
                int maskBaseColor = 255 - (croppedMaskPixmapIntBuffer.get() & 0xFF);
                if (maskBaseColor == 0) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                    underImageIntBuffer.get();
                } else {
                    int composedPixel = croppedImageIntBuffer.get();
                    int underPixel = underImageIntBuffer.get();

                    int underR = underPixel >> 24 & 0xFF;
                    int underG = underPixel >> 16 & 0xFF;
                    int underB = underPixel >> 8 & 0xFF;
                    // With harshMask, inverted values below 248 blend nothing and only values of
                    // 248 or more blend by the scaled amount.
                    int maskMultipliedAlpha = (harshMask && maskBaseColor < 248) ? 0 : (maskBaseColor & 0xFF) * maskMultiplier / 255;
                    int composedR = composedPixel >> 24 & 0xFF;
                    int composedG = composedPixel >> 16 & 0xFF;
                    int composedB = composedPixel >> 8 & 0xFF;
                    int composedA = 255;
                    int lerpR = (((underR - composedR) * maskMultipliedAlpha) / 255) + composedR;
                    int lerpG = (((underG - composedG) * maskMultipliedAlpha) / 255) + composedG;
                    int lerpB = (((underB - composedB) * maskMultipliedAlpha) / 255) + composedB;

                    composedPixelsInt[i] = lerpR << 24 | lerpG << 16 | lerpB << 8 | composedA >> 0;
                }
                i += 1;
            }
        }
        Pixmap composed = new Pixmap(croppedImage.getWidth(), croppedImage.getHeight(), Pixmap.Format.RGBA8888);
        composed.getPixels().asIntBuffer().put(composedPixelsInt);
        return composed;
    }

    /**
     * Turns the mask into the cropped image's alpha. Without flipMask, 0 gives a fully transparent
     * zero pixel, 255 keeps the pixel, and values between replace its low byte with the mask
     * value; flipMask uses 255 minus the mask instead. Returns a new pixmap the caller must
     * dispose.
     */
    Pixmap transparency(Pixmap croppedImage, Pixmap croppedMaskPixmap, boolean flipMask) {
        //Compose final image
        int i = 0;
        int pixelCount = croppedImage.getWidth() * croppedImage.getHeight();
        int[] composedPixelsInt = new int[pixelCount];
        IntBuffer croppedImageIntBuffer = croppedImage.getPixels().asIntBuffer().duplicate();
        IntBuffer croppedMaskPixmapIntBuffer = croppedMaskPixmap.getPixels().asIntBuffer().duplicate();
        if(flipMask == true) {
            while(i < pixelCount) {
                int maskBaseColor = croppedMaskPixmapIntBuffer.get() & 0xFF;
                if(maskBaseColor == 0) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                } else if(maskBaseColor == 255) {
                    composedPixelsInt[i] = 0;
                    croppedImageIntBuffer.get();
                } else {
                    composedPixelsInt[i] = (255 - maskBaseColor) | (croppedImageIntBuffer.get() & 0xFFFFFF00);
                }
                i += 1;
            }
        } else {
            while(i < pixelCount) {
                int maskBaseColor = croppedMaskPixmapIntBuffer.get() & 0xFF;
                if(maskBaseColor == 0) {
                    composedPixelsInt[i] = 0;
                    croppedImageIntBuffer.get();
                } else if(maskBaseColor == 255) {
                    composedPixelsInt[i] = croppedImageIntBuffer.get();
                } else {
                    composedPixelsInt[i] = maskBaseColor | (croppedImageIntBuffer.get() & 0xFFFFFF00);
                }
                i += 1;
            }
        }
        Pixmap composed = new Pixmap(croppedImage.getWidth(), croppedImage.getHeight(), Pixmap.Format.RGBA8888);
        composed.getPixels().asIntBuffer().put(composedPixelsInt);
        return composed;
    }

    /**
     * Letterboxes the texture into the window keeping its aspect, drawn in whatever projection the
     * batch currently has. E.g. a 4000 x 3000 texture in a 1080 x 1920 window: the window ratio
     * 0.5625 is not greater than 1.333, so it becomes 1080 x 810 with offsetY (1920 - 810) / 2 =
     * 555 and offsetX 0. The offsets are stored for the crop rebuild.
     */
    void drawToFit(Texture texture, boolean fillBackground, Color color) {
        int targetWidth = Gdx.graphics.getWidth();
        int targetHeight = Gdx.graphics.getHeight();

        int scaledHeight;
        int scaledWidth;
        float offsetX;
        float offsetY;
        int sourceWidth = texture.getWidth();
        int sourceHeight = texture.getHeight();
        if ((float) targetWidth / (float) targetHeight > (float) sourceWidth / (float) sourceHeight) {
            scaledWidth = (int) (sourceWidth * targetHeight / (float) sourceHeight);
            scaledHeight = targetHeight;
        } else {
            scaledHeight = (int) (sourceHeight * targetWidth / (float) sourceWidth);
            scaledWidth = targetWidth;
        }
        offsetX = (targetWidth - scaledWidth) / 2f;
        offsetY = (targetHeight - scaledHeight) / 2f;
        xOffset = offsetX;
        yOffset = offsetY;
        if(fillBackground == true) {
            // Repeat wrap plus a source size in pixels makes the grid tile at its native size
            // across the image area instead of stretching.
            transparencygridTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            batch.draw(transparencygridTexture, offsetX, offsetY, 0, 0, (int) (targetWidth - offsetX * 2f), (int) (targetHeight - offsetY * 2f));
        }
        // The tint is reset to white afterwards so later draws with this batch are not tinted.
        batch.setColor(color);
        batch.draw(texture, offsetX, offsetY, targetWidth - offsetX * 2f, targetHeight - offsetY * 2f);
        batch.setColor(Color.WHITE);
        // With no horizontal margin the width is the fitted axis: in the example above
        // maskDrawScale is 4000 / 1080, about 3.70 texture pixels per window pixel.
        if((int) offsetX == 0) {
            maskDrawScale = (float)sourceWidth / (float)targetWidth;
        } else {
            maskDrawScale = (float)sourceHeight / (float)targetHeight;
        }
    }

    /**
     * Starts the text just past the right edge; the copy into a StringBuffer gives the scroller
     * its own text.
     */
    void startScroller(String text) {
        drawScroller = true;
        scrollerX = Gdx.graphics.getWidth();
        scrollerXSpeed = (float)Gdx.graphics.getWidth() / 3f; //3 second to cross the screen.
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    void stopScroller() {
        drawScroller = false;
    }

    /**
     * Only runs while the scroller is on and the font exists. Draws an 80% black band three text
     * heights tall across the top in window pixels, then the text one text height below the top,
     * and turns itself off once scrollerX is less than minus the text width, i.e. the text has
     * fully left the screen.
     */
    void drawScroller(float dtime) {
        if(drawScroller == true && getMainApp().fontNormal != null) {
            if (batch == null) {
                batch = new SpriteBatch();
            }
            if (openGLCam == null) {
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
            scrollerX -= scrollerXSpeed * dtime;
            GlyphLayout layout;
            layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.8f);
            shapeRenderer.rect(0, Gdx.graphics.getHeight() - layout.height * 3, Gdx.graphics.getWidth(), layout.height * 3);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            openGLCam.update();
            batch.setProjectionMatrix(openGLCam.combined);
            batch.begin();
            getMainApp().fontNormal.setColor(new Color(0xFFFFFFFF));
            getMainApp().fontNormal.draw(batch, scrollerText, scrollerX, Gdx.graphics.getHeight() - layout.height);
            if (-scrollerX > layout.width) {
                Gdx.app.debug(TAG, "End scroll");
                drawScroller = false;
            }
            batch.end();
        }
    }

    @Override
    public void resize (int width,int height){
        // The stage viewport follows the new size; a new ShapeRenderer replaces the current one.
        stage.getViewport().update(width, height);
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void show () {
        // Catching the back key lets keyUp toggle confirmActive instead of the platform closing
        // the app.
        Gdx.input.setCatchBackKey(true);
        platformAPI.sendScreenEvent("CropToolScreen");
    }

    @Override
    public void hide () {

    }

    @Override
    public void pause () {
    }

    @Override
    public void resume () {

    }

    /**
     * Needs a built cropRect, so at least one render must have run. Sixty rounds of nudging,
     * re-unprojecting and updating the camera settle any overshoot to 0.75^60, about 3e-8 of its
     * size, before the world crop is read. Then this screen is disposed, the edit screen gets the
     * crop rectangle or null when nothing was changed, and the app switches to it.
     */
    public void LeaveCropToolScreen() {
        for(int i = 0; i < 60; i++) {
            scrollCameraToCrop();
            Vector3 topLeft = unproject(cropRect.x, cropRect.y);
            Vector3 bottomRight = unproject(cropRect.x + cropRect.width - 1, cropRect.y + cropRect.height - 1);
            unprojectedCropRect = new Rectangle(topLeft.x, topLeft.y, (bottomRight.x - topLeft.x) + 1, (bottomRight.y - topLeft.y) + 1);
            zoomOpenGLCam.update();
        }
        dispose();
        if(cropModified == true) {
            editScreen.refreshCrop(unprojectedCropRect);
        } else {
            editScreen.refreshCrop(null);
        }
        mainApp.setScreen(editScreen);
    }

    /**
     * Escape and Back toggle confirmActive and report the key as handled; render leaves when it
     * finds the flag set. Other keys return false.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean used = false;
        switch (keycode) {
            case Input.Keys.ESCAPE:
            case Input.Keys.BACK:
                Gdx.app.debug(TAG, "Back button pressed");
                used = true;
                if(confirmActive == true) {
                    confirmActive = false;
                } else {
                    confirmActive = true;
                }
                break;
        }
        return used;
    }

    /**
     * Returns null and adds nothing when the font is not loaded yet.
     */
    Label addFloatText(String floatText, float xpos, float ypos, int floatDirection) {
        if(mainApp.fontNormal != null) {
            Label.LabelStyle labelStyle = new Label.LabelStyle();
            labelStyle.font = mainApp.fontNormal;
            labelStyle.fontColor = new Color(0xFFFFFFFF);
            Label label = new Label(floatText, labelStyle);
            label.setAlignment(Align.left);
            label.layout();
            GlyphLayout gl = label.getGlyphLayout();
            // Centres the text on xpos, then clamps it into 5% to 95% of the window width; e.g. at
            // width 1080 a 400-wide text at xpos 1000 starts at 800, overflows 1026 and moves to
            // 626.
            float xPosLocal = xpos - gl.width / 2;
            if (xPosLocal + gl.width > Gdx.graphics.getWidth() * 0.95f) {
                xPosLocal = Gdx.graphics.getWidth() * 0.95f - gl.width;
            }
            if (xPosLocal < Gdx.graphics.getWidth() * 0.05f) {
                xPosLocal = Gdx.graphics.getWidth() * 0.05f;
            }
            label.setPosition(xPosLocal, ypos);
            // Disabled so the floating text never takes touches meant for the actors below it.
            label.setTouchable(Touchable.disabled);
            float yPosLocal = ypos;
            if(floatDirection != FLOAT_NONE) {
                if (floatDirection == FLOAT_UP) {
                    yPosLocal = ypos + Gdx.graphics.getHeight() * 0.08f;
                } else {
                    yPosLocal = ypos - Gdx.graphics.getHeight() * 0.08f;
                }
            }
            // Moves to the target and fades to transparent black over 2.5 seconds, with pow5In
            // keeping most of the fade near the end, then removes the label from the stage.
            label.addAction(sequence(parallel(moveTo(xPosLocal, yPosLocal, 2.5f), color(new Color(0x00000000), 2.5f, Interpolation.pow5In)), run(new Runnable() {
                @Override
                public void run() {
                    label.remove();
                }
            })));
            stage.addActor(label);
            return label;
        } else {
            return null;
        }
    }
};
