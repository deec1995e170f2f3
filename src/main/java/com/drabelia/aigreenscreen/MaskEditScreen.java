/*
 * Lets the user edit a mask pixmap shown over an imported image: pan and zoom, paint or erase with
 * round tips, erode or dilate the mask, or rebuild it by chroma key or the platform's AI mask
 * call. Touch listeners on a full-screen catchAll image and on the widgets do little themselves;
 * most of them set the integer mode, and render() acts on it in a per-frame state machine. That
 * machine slides the menus, starts background jobs and polls their volatile done flags. Strokes go
 * into drawtempMaskPixmap, a copy of maskPixmap; maskTexture is refreshed from that copy, and each
 * finished stroke is copied into maskPixmap with an undo step covering its bounding box.
 * LeaveMaskEditScreen commits the copy, frees resources and hands the mask settings back to the
 * ImageEditScreen.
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
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.drabelia.aigreenscreen.effects.image.MaskDilateFilter;
import com.drabelia.aigreenscreen.effects.image.MaskErodeFilter;

import java.nio.IntBuffer;

/**
 * Extends InputAdapter so that it can sit behind the stage in an InputMultiplexer; it receives the
 * input events the stage does not handle, such as the BACK key in keyUp.
 */
public class MaskEditScreen extends InputAdapter implements Screen {

    /**
     * Used to call setScreen when leaving this screen.
     */
    final MainApp mainApp;
    /**
     * Receives the refreshed mask settings on leave and supplies the import pixmap for the AI mask
     * job.
     */
    final ImageEditScreen editScreen;

    private Stage stage;
    SpriteBatch batch;
    ShapeRenderer shapeRenderer;
    Skin skin;
    AssetManager assetManager;
    PlatformAPI platformAPI;

    Texture progress;
    Texture pointerDotTexture;
    Texture pointerConrolTexture;
    Texture transparencygridTexture;
    Texture maskTexture;
    /**
     * The committed mask. Strokes, scale results and mask-tech results are copied into it only on
     * commit. It is volatile because worker threads read it.
     */
    volatile Pixmap maskPixmap;
    Texture importedImageTexture;
    Texture noiseTexture;
    Texture kernelFxTexture;
    Label fpsLabel;
    OrthographicCamera openGLCam;
    OrthographicCamera zoomOpenGLCam;
    ShaderProgram effectShaderProgram;
    Rectangle drawBoundingBox;
    UndoManager undoManager;

    /**
     * When true, the next setSpriteBatchShader call builds a new shader program from the builder's
     * current sources.
     */
    volatile boolean reloadShader;

    int buttonSize;
    float scaleFactor;

    int apiResult;
    int frameW;
    int frameH;
    int orientation;

    Image catchAll;
    Image showButton;
    Image closeButton;
    Image undoButton;
    Image shareButton;

    /**
     * Pixel size of the confirm texture, used to scale it to the stage width; a 1080-wide stage
     * gives scale 1 and a height of 545.
     */
    final int CONFIRM_ORIGINAL_WIDTH = 1080;
    final int CONFIRM_ORIGINAL_HEIGHT = 545;
    boolean confirmActive = false;
    Texture confirm;
    /**
     * Hit areas normalized to 0..1 for resolveTouchHit: index 0 is the right half and index 1 is
     * the left half.
     */
    Rectangle[] confirmKeys = {
            new Rectangle(0.5f, 0, 0.5f, 1.0f),
            new Rectangle(0.0f, 0, 0.5f, 1.0f),
    };
    Color darkGreen = new Color(0x3cd144ff);
    Color darkOrange = new Color(0xd1953cff);
    Color darkBlue = new Color(0x3c70d1ff);
    Color darkRed = new Color(0xd14c3cff);
    float[] lerpPhase = {-MathUtils.HALF_PI, -MathUtils.HALF_PI, -MathUtils.HALF_PI, -MathUtils.HALF_PI};
    float[] lerpFreq = {0.5f, 0.5f, 0.5f, 0.5f};
    Color[] fromColor = { darkOrange, darkGreen, darkBlue, darkRed };
    Color[] toColor = { darkBlue, darkRed, darkGreen, darkOrange };
    Color[] currentColor = new Color[4];
    Table scrollTable;
    ScrollPane scrollPane;
    /**
     * Left edge of the scrolling text; it starts at the screen width and decreases every frame.
     */
    float scrollerX;  // in screen coordinates
    float scrollerXSpeed; // in screen coordinates
    StringBuffer scrollerText;
    boolean drawScroller;
    float confirmScaling;
    float confirmWidth;
    float confirmHeight;
    float confirmYpos;
    /**
     * Side of each effect button: 192 on a 1080-wide screen, scaled in proportion on other widths.
     */
    int effectImageSize;
    boolean handlingIntentSend;
    float progressRotation;
    volatile boolean savingDone;

    Slider masktechSlider;
    /**
     * Last tolerance value the slider settled on. It starts at the default and is passed back to
     * the edit screen on leave.
     */
    float masktechSliderPreviousValue = masktechSliderDefault;
    float masktechSliderPreviousValueSaved;
    Image masktechAIButton;
    Image masktechChromaButton;
    Image masktechGreenButton;
    Image masktechBlueButton;
    Image masktechRedButton;
    Image masktechAlphaButton;
    Image masktechMode2Button;
    Image masktechMode1Button;
    Image masktechMode0Button;
    Image masktechDoneButton;

    Table scaleTable;
    Table masktechTable;
    Table keyTable;
    Table aiinfoTable;
    Table toleranceTable;
    Label toleranceLabel;

    float scaleSliderPreviousValue;
    Slider scaleSlider;
    float padSize; // for scale slider window
    Image scaleDoneButton;
    /**
     * Erode or dilate result written by the mode 9 worker. It is only a preview until mode 7
     * copies it into maskPixmap.
     */
    volatile Pixmap scalePixmap;
    /**
     * Chroma or AI mask preview, built in mode 16 or by the mode 18 worker. Mode 14 commits it and
     * mode 13 discards it.
     */
    volatile Pixmap masktechPixmap;
    /**
     * Working copy that every stroke paints into. maskPixmap is only updated from it when a stroke
     * is committed, so an undo step can save the region before the change.
     */
    volatile Pixmap drawtempMaskPixmap;
    /**
     * The worker sets Changed before Done, so once the render thread sees Done it also sees the
     * right Changed value and pixmap.
     */
    volatile boolean scalePixmapChanged;
    volatile boolean masktechPixmapChanged;
    /**
     * Set by the slider's ChangeListener and read on touch-up, so a job starts once per drag
     * rather than once per slider step.
     */
    boolean scaleSliderValueChanged;
    boolean masktechSliderValueChanged;
    volatile boolean scalePixmapDone;
    volatile boolean masktechPixmapDone;
    /**
     * These flags tell keyUp which menu BACK should cancel.
     */
    boolean scaleMenuOpen;
    boolean masktechMenuOpen;

    int fullFrameDelay = 3;
    boolean saveTransparent;
    float controlButtonSize;
    /**
     * Created lazily by mode 16 and disposed on cancel (13) or commit (14), so each menu session
     * starts without one.
     */
    ChromaKeyFBO chromaKeyFBO;
    boolean processVideo;

    // texture names of the effect buttons
    protected String[] effectNameArray = {
            "edit-panandzoom",
            "edit-scale",
            "edit-masktech",
            "edit-penciltiny",
            "edit-pencilsmall",
            "edit-pencilmedium",
            "edit-pencillarge",
            "edit-erasertiny",
            "edit-erasersmall",
            "edit-erasermedium",
            "edit-eraserlarge",
    };

    // help text shown when an effect is selected
    protected String[] effectFlyerArray = {
            "pan and zoom: doesn't edit mask",
            "scale mask objects",
            "select mask algorithm",
            "pencil tiny",
            "pencil small",
            "pencil medium",
            "pencil large",
            "eraser tiny",
            "eraser small",
            "eraser medium",
            "eraser large",
    };

    /**
     * Filled by loadEffectImages in effectNameArray order, so an index into it equals an effect
     * index and lines up with the INDEX_ constants and the parallel arrays below.
     */
    Array<EffectImage> effectImages = new Array<EffectImage>();

    /**
     * True for the pencil and eraser entries (indices 3 to 10); only those make gestures paint
     * instead of moving the camera.
     */
    boolean[] drawingEffect = { false, false, false, true, true, true, true, true, true, true, true };
    /**
     * Brush radius per effect before zoom and image scaling; -1 for the entries that do not draw.
     */
    int[] tipSizes = { -1, -1, -1, 20, 35, 80, 160, 20, 35, 80, 160 };
    /**
     * Lower bound for the scaled radius, so large zoom-ins cannot shrink a tip below it; 0 lets
     * drawToMask fall back to a single pixel.
     */
    int[] minTipSizes = { -1, -1, -1, 0, 1, 2, 3, 0, 1, 2, 3 };
    /**
     * Pencil color. Its low RGBA8888 byte is 0xff and the eraser color's is 0, the byte that
     * compose and transparency read as the mask value.
     */
    Color drawColor = new Color(0x00ffffff);
    Color clearColor = new Color(0x00000000);
    Color notUsed = new Color(0x00000000);

    /**
     * Per-effect paint color, parallel to effectNameArray: pencils paint drawColor and erasers
     * paint clearColor.
     */
    Color[] tipColors = {
            notUsed,
            notUsed,
            notUsed,
            drawColor,
            drawColor,
            drawColor,
            drawColor,
            clearColor,
            clearColor,
            clearColor,
            clearColor
    };

    int currentEffectIndex = 0;
    String currentEffectName = effectNameArray[currentEffectIndex];
    /**
     * Screen state machine handled at the end of render: 0 is idle, 1 leaves, 2 uploads the
     * working copy, 3 undoes, 4 to 10 run the scale menu and 11 to 19 run the mask-tech menu.
     * Several listeners act only while it is 0.
     */
    int mode = 0;
    static final int FLOAT_NONE = 0;
    static final int FLOAT_UP = 1;
    static final int FLOAT_DOWN = 2;

    /**
     * Fling velocity in world units per frame, added to the camera position and decayed by render.
     */
    float velX, velY;
    /**
     * Start points of the pinch being tracked; a change in them marks a new pinch gesture.
     */
    private Vector2 oldInitialFirstPointer = null;
    private Vector2 oldInitialSecondPointer = null;
    private float oldScale;
    /**
     * Time of the last pinch and the last pan. Pans and flings are ignored for 100 ms after a
     * pinch, and render recenters the camera only after 100 ms without panning.
     */
    private long pinchTime;
    private long panTime;

    boolean pointerVisible = false;
    Vector2 pointerPos = new Vector2();
    Vector2 pointerPreviewPos = new Vector2();
    TouchHitInfo touchHitInfo;
    /**
     * -1 while a finger is down or no stroke is pending; otherwise the time of the last touch-up.
     * render commits the pending stroke 1000 ms after it.
     */
    private long touchUpTime = -1;
    /**
     * Offset from the pointer to the finger, set when a touch lands inside the pointer's control
     * ring, so the dot can keep drawing away from the finger.
     */
    Vector2 hitDiff = new Vector2(0, 0);
    float zoomedPointerControlSize;
    /**
     * Control ring diameter in screen pixels (five control buttons); multiplied by zoom in render
     * to get world units.
     */
    int pointerControlSize;
    boolean pointerPreviewVisible;
    float pointerPreviewTime = 0;
    /**
     * Letterbox offsets set by the most recent drawToFit call and used by drawToMask to map world
     * points into the mask.
     */
    float xOffset;
    float yOffset;
    /**
     * Mask pixels per world unit at zoom 1. The Dot variants also include the camera zoom, so
     * brush and pointer keep the same on-screen size at any zoom.
     */
    float maskDrawScale = 1.0f;
    float maskDrawScaleDot = 1.0f;
    float pointerDrawScaleDot = 1.0f;
    /**
     * Half-transparent white tint for the mask. The blink color's alpha is changed every frame
     * while the chroma menu is open.
     */
    Color maskTransparencyColor = new Color(0xffffff80);
    Color maskBlinkTransparencyColor = new Color(0x00000080);
    float maskBlinkPhase = 0;
    /**
     * Seconds the blink stays steady before the next pulse.
     */
    float maskBlinkWait = 1.0f;

    static final int INDEX_PAN_AND_ZOOM = 0;
    static final int INDEX_SCALE = 1;
    static final int INDEX_MASKTECH = 2;
    static final float masktechSliderDefault = 0.5f;
    private static final String TAG = MaskEditScreen.class.getSimpleName();
    private static final boolean VERBOSE = false;

    /**
     * 0 selects the AI mask and 1 the chroma key. The Saved copies hold the values from when the
     * menu opened, so cancel can restore them.
     */
    int masktech = 0;
    int masktechSaved;
    int maskMode; // As edited
    int maskModeSaved; // Value saved for cancel
    int chromakey = 0;
    int chromakeySaved;

    /**
     * One RGBA row per chromakey index (0 to 3), used in the final chroma render on commit and
     * passed to the edit screen on leave.
     */
    float[][] chromaMaskFinalColor = {
            {0.831f, 0, 0, 1.0f},
            {0.831f, 0.666f, 0, 1.0f},
            {0, 0.831f, 0.109f, 1.0f},
            {1.0f, 0, 1.0f, 1.0f}, // not used
    };

    /**
     * Takes the caller's mask pixmap and zoom camera and uses them directly. If processVideo is
     * set, it opens the mask-tech menu straight away and leaves the screen when that menu closes.
     */
    public MaskEditScreen(MainApp mainApp, ImageEditScreen editScreen, Pixmap maskPixmap,
                          Texture importedImageTexture,
                          OrthographicCamera zoomOpenGLCam, int masktech, int maskMode, int chromakey, boolean processVideo) {
        this.mainApp = mainApp;
        this.editScreen = editScreen;
        this.maskPixmap = maskPixmap;
        this.importedImageTexture = importedImageTexture;
        this.zoomOpenGLCam = zoomOpenGLCam;
        this.masktech = masktech;
        this.maskMode = maskMode;
        this.chromakey = chromakey;
        this.processVideo = processVideo;

        // Same size and format as the mask, so the whole-pixmap copies between the two always line
        // up at 0,0.
        drawtempMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), maskPixmap.getFormat());
        // Blending None makes the eraser's transparent color replace pixels; with source-over
        // blending, drawing a zero-alpha color would leave them unchanged.
        drawtempMaskPixmap.setBlending(Pixmap.Blending.None);
        drawtempMaskPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        drawtempMaskPixmap.drawPixmap(maskPixmap, 0, 0);

        skin = new Skin(Gdx.files.internal("data/uiskin.json"));

        stage = new Stage(new ScreenViewport());

        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        assetManager = this.mainApp.getCommonAssetManager();
        platformAPI = this.mainApp.getPlatformAPI();
        progress = assetManager.get("textures/progress.png", Texture.class);
        pointerDotTexture = assetManager.get("textures/pointer-dot.png", Texture.class);
        pointerConrolTexture = assetManager.get("textures/pointer-control.png", Texture.class);
        transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);

        // Nearest filtering keeps mask pixels hard-edged when zoomed in.
        maskTexture = new Texture(this.maskPixmap);
        maskTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The undo manager holds the mask pixmap and texture whose regions it saves and restores.
        undoManager = new UndoManager(maskPixmap, maskTexture);

        // set input processor
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        // The stage goes first, so buttons and sliders take their touches before this screen sees
        // any leftover input.
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // Clears the shared shader builder's symbols and marks the effect shader for rebuilding on
        // the next setSpriteBatchShader call.
        SpriteBatchShaderBuilder.getInstance().undefineSymbols();
        reloadShader = true;

        // set default button size
        buttonSize = Gdx.graphics.getWidth() / 8;

        // how much do we need to scale our HUD elements?
        scaleFactor = Gdx.graphics.getWidth() / 1080f;

        // catchAll is a full screen image that we can hit test touches on
        catchAll = new Image();
        // Covers the whole screen. It is added to the stage before every other actor, so actors
        // added later sit above it and get hits first.
        catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // One gesture listener handles camera movement and painting, chosen by the current effect
        // index.
        catchAll.addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {

                // The pan/zoom, scale and mask-tech effects move the camera; the pencils and
                // erasers paint.
                if (currentEffectIndex == INDEX_PAN_AND_ZOOM ||
                        currentEffectIndex == INDEX_SCALE ||
                        currentEffectIndex == INDEX_MASKTECH) {
                    // move camera once pinching is done
                    if (TimeUtils.millis() - pinchTime > 100) {
                        // The unprojected difference between screen points 0 and the drag delta is
                        // the delta in world units, so at zoom 0.5 a 100-pixel drag moves the
                        // camera 50 units. Negating the result makes the content follow the
                        // finger.
                        panTime = TimeUtils.millis();
                        zoomOpenGLCam.update();
                        zoomOpenGLCam.position.add(zoomOpenGLCam.unproject(new Vector3(0, 0, 0))
                                .add(zoomOpenGLCam.unproject(new Vector3(deltaX, -deltaY, 0)).scl(-1)));
                    }
                } else if (drawingEffect[currentEffectIndex]) {
                    Vector3 pointerScreen;
                    Vector3 pointer;

                    // Stage coordinates have y pointing up, while unproject expects screen y
                    // pointing down from the top.
                    pointerScreen = new Vector3(x, Gdx.graphics.getHeight() - y, 0);
                    pointer = zoomOpenGLCam.unproject(pointerScreen.cpy()).cpy();

                    // This is the same ring test as in touchDown. It has an effect only if a
                    // touch-up was recorded after the last touchDown.
                    if (touchUpTime != -1) {
                        Vector2 tempPos = new Vector2(pointer.x, pointer.y);
                        if (tempPos.sub(pointerPos).len() < zoomedPointerControlSize / 2) {
                            hitDiff.x = tempPos.x;
                            hitDiff.y = tempPos.y;
                        } else {
                            hitDiff.setZero();
                        }
                    }
                    pointerPos.x = pointer.x - hitDiff.x;
                    pointerPos.y = pointer.y - hitDiff.y;
                    pointerVisible = true;
                    // Each drag event stamps one dab, so fast drags leave spaced dabs rather than
                    // a continuous line.
                    drawToMask(x, y, tipColors[currentEffectIndex], tipSizes[currentEffectIndex]);
                }
            }

            @Override
            public void pinch(InputEvent event, Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
                // Pinch zoom only applies to the non-drawing effects.
                if (currentEffectIndex == INDEX_PAN_AND_ZOOM ||
                        currentEffectIndex == INDEX_SCALE ||
                        currentEffectIndex == INDEX_MASKTECH) {
                    pinchTime = TimeUtils.millis();
                    // The gesture vectors are flipped in place into screen y-down coordinates for
                    // zoomCamera's unproject.
                    initialFirstPointer.y = stage.getHeight() - initialFirstPointer.y;
                    initialSecondPointer.y = stage.getHeight() - initialSecondPointer.y;
                    firstPointer.y = stage.getHeight() - firstPointer.y;
                    secondPointer.y = stage.getHeight() - secondPointer.y;

                    // a new pinch gesture started: remember the zoom it started from
                    if (!initialFirstPointer.equals(oldInitialFirstPointer) || !initialSecondPointer.equals(oldInitialSecondPointer)) {
                        // The pinch is treated as new when its start points differ from the
                        // remembered ones; the zoom it started at becomes the base for the whole
                        // gesture.
                        oldInitialFirstPointer = initialFirstPointer.cpy();
                        oldInitialSecondPointer = initialSecondPointer.cpy();
                        oldScale = zoomOpenGLCam.zoom;
                    }

                    // Zoom is the start zoom times the start finger distance over the current
                    // distance. From zoom 1, spreading the fingers from 200 to 400 pixels gives
                    // 0.5, which shows the content twice as large, centered between the fingers.
                    zoomCamera(new Vector3((firstPointer.x + secondPointer.x) / 2, (firstPointer.y + secondPointer.y) / 2, 0),
                            oldScale * initialFirstPointer.dst(initialSecondPointer) / firstPointer.dst(secondPointer));
                }
            }

            // Keeps the world point under the reference pixel fixed: it unprojects the point
            // before and after the zoom change and shifts the camera by the difference. Zoom is
            // clamped to 0.004..1.5, and render eases values above 1 back to 1.
            private void zoomCamera(Vector3 reference, float value) {
                zoomOpenGLCam.update();
                Vector3 tempReference = zoomOpenGLCam.unproject(reference.cpy()).cpy();
                zoomOpenGLCam.zoom = Math.min(1.5f, Math.max(value, 0.004f));
                zoomOpenGLCam.update();
                Vector3 tempReferenceAfter = zoomOpenGLCam.unproject(reference.cpy()).cpy();
                zoomOpenGLCam.position.add(tempReference.cpy().add(tempReferenceAfter.cpy().scl(-1)));
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                // fling bg nicely after moving fast
                if (currentEffectIndex == INDEX_PAN_AND_ZOOM ||
                        currentEffectIndex == INDEX_SCALE ||
                        currentEffectIndex == INDEX_MASKTECH) {
                    if (TimeUtils.millis() - pinchTime > 100) {
                        // Screen velocity becomes a world shift per frame. It is negated like a
                        // pan and scaled by zoom, so a fling covers the same on-screen distance at
                        // any zoom.
                        velX = -velocityX * 0.01f * zoomOpenGLCam.zoom;
                        velY = -velocityY * 0.01f * zoomOpenGLCam.zoom;
                    }
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A touch starts or continues a stroke only for the pencils and erasers.
                if (drawingEffect[currentEffectIndex]) {
                    Vector3 pointerScreen;
                    Vector3 pointerWorld;

                    // The undo button stays hidden while a stroke is open; saveUndoStep or undo
                    // shows it again.
                    undoButton.setVisible(false);
                    pointerScreen = new Vector3(x, Gdx.graphics.getHeight() - y, 0);
                    pointerWorld = zoomOpenGLCam.unproject(pointerScreen.cpy()).cpy();

                    // tempPos.sub changes tempPos in place, so hitDiff becomes finger minus
                    // pointer. That puts pointerPos back at its old spot, and the dab lands at the
                    // pointer rather than under the finger.
                    if (touchUpTime != -1) {
                        Vector2 tempPos = new Vector2(pointerWorld.x, pointerWorld.y);
                        if (tempPos.sub(pointerPos).len() < zoomedPointerControlSize / 2) {
                            hitDiff.x = tempPos.x;
                            hitDiff.y = tempPos.y;
                        } else {
                            // A touch outside the ring ends the pending stroke: saveUndoStep
                            // commits it as one undo step before the new stroke starts.
                            hitDiff.setZero();
                            saveUndoStep(false);
                        }
                    }

                    pointerPos.x = pointerWorld.x - hitDiff.x;
                    pointerPos.y = pointerWorld.y - hitDiff.y;
                    pointerVisible = true;
                    drawToMask(x, y, tipColors[currentEffectIndex], tipSizes[currentEffectIndex]);
                    // Marks a finger as down, so render does not commit the stroke while it is in
                    // progress.
                    touchUpTime = -1;
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (drawingEffect[currentEffectIndex]) {
                    // Starts the 1000 ms window in which a touch inside the ring still adds to the
                    // same stroke and undo step.
                    touchUpTime = TimeUtils.millis();
                }
            }

            // Maps a stage touch point to mask pixel coordinates, stamps one dab into the working
            // copy and grows drawBoundingBox, the undo region of the open stroke.
            private void drawToMask(float x, float y, Color drawColor, int tipSize) {
                Vector3 pointer3 = new Vector3(x, Gdx.graphics.getHeight() - y, 0);
                zoomOpenGLCam.update();
                pointer3 = zoomOpenGLCam.unproject(pointer3.cpy()).cpy();
                drawtempMaskPixmap.setColor(drawColor);
                // The radius is the tip size times image scale times zoom. Tip 20 with a mask
                // twice the screen width (scale 2) at zoom 0.25 gives radius 10 mask pixels, which
                // keeps the brush the same size on screen.
                int w = (int) (tipSize * maskDrawScaleDot);

                if (w < minTipSizes[currentEffectIndex]) {
                    w = minTipSizes[currentEffectIndex];
                }

                // draw to temp mask which is a copy of mask
                int patchX = (int) ((pointer3.x - hitDiff.x - xOffset) * maskDrawScale);
                // Pixmap y points down, so world y is subtracted from the screen height. On a
                // 1080x1920 screen with a 2160x3840 mask and no letterbox, world point (540, 960)
                // maps to pixel (1080, 1920).
                int patchY = (int) ((Gdx.graphics.getHeight() - pointer3.y + hitDiff.y - yOffset) * maskDrawScale);

                // Radius 0 draws a single pixel, and w is set to 1 so the bounding box below still
                // covers that pixel.
                if (w > 0) {
                    drawtempMaskPixmap.fillCircle(patchX, patchY, w);
                } else {
                    drawtempMaskPixmap.drawPixel(patchX, patchY);
                    w = 1;
                }

                // The first dab's box is its (2w+1)-pixel square clipped to the pixmap. If the dab
                // lies entirely outside the pixmap, the box stays null and the next dab starts
                // over.
                if (drawBoundingBox == null) {
                    // First time
                    drawBoundingBox = new Rectangle(patchX - w, patchY - w, 2 * w + 1, 2 * w + 1);

                    Rectangle ret = new Rectangle();
                    Rectangle drawPixmapRectangle = new Rectangle(0, 0, drawtempMaskPixmap.getWidth(), drawtempMaskPixmap.getHeight());
                    if (Intersector.intersectRectangles(drawPixmapRectangle, drawBoundingBox, ret)) {
                        drawBoundingBox.set(ret);
                    } else {
                        drawBoundingBox = null;
                    }
                } else {
                    // Subsequent
                    Rectangle newRectangle = new Rectangle(patchX - w, patchY - w, 2 * w + 1, 2 * w + 1);
                    Rectangle ret = new Rectangle();
                    Rectangle drawPixmapRectangle = new Rectangle(0, 0, drawtempMaskPixmap.getWidth(), drawtempMaskPixmap.getHeight());
                    if (Intersector.intersectRectangles(drawPixmapRectangle, newRectangle, ret)) {
                        int left = (int) ret.x;
                        int right = (int) ret.x + (int) ret.width;
                        if (left < drawBoundingBox.x) {
                            drawBoundingBox.width += drawBoundingBox.x - left;
                            drawBoundingBox.x = left;
                        }
                        if (right > drawBoundingBox.x + drawBoundingBox.width) {
                            drawBoundingBox.width += right - (drawBoundingBox.x + drawBoundingBox.width);
                        }
                        int bottom = (int) ret.y;
                        int top = (int) ret.y + (int) ret.height;
                        if (bottom < drawBoundingBox.y) {
                            drawBoundingBox.height += drawBoundingBox.y - bottom;
                            drawBoundingBox.y = bottom;
                        }
                        if (top > drawBoundingBox.y + drawBoundingBox.height) {
                            drawBoundingBox.height += top - (drawBoundingBox.y + drawBoundingBox.height);
                        }
                    }
                }

                Gdx.app.debug(TAG, "Drawing Bounds: " + drawBoundingBox);
                Gdx.app.debug(TAG, "unproject  y: " + pointer3.y);
                Gdx.app.debug(TAG, "y offset: " + yOffset);
                Gdx.app.debug(TAG, "final Y: " + (int) ((pointer3.y - yOffset) * maskDrawScale));

                // Many dabs can arrive in one frame; mode 2 uploads the working copy to the
                // texture once on the next render.
                mode = 2;
            }
        });
        // Claims every touch-down on catchAll.
        catchAll.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // eat all touch down events
                return true;
            }
        });
        stage.addActor(catchAll);

        // The confirm image is scaled to the full stage width, keeping its aspect ratio, and
        // centered vertically.
        confirm = assetManager.get("textures/backtomainmenuconfirm.png", Texture.class);

        float scale = stage.getWidth() / CONFIRM_ORIGINAL_WIDTH;
        confirmHeight = CONFIRM_ORIGINAL_HEIGHT * scale;
        confirmWidth = CONFIRM_ORIGINAL_WIDTH * scale;
        confirmYpos = (stage.getHeight() - confirmHeight) / 2;

        effectImageSize = (int) (192 * scaleFactor);

        // create the scroll pane
        scrollTable = new Table();
        // Holds one button per effect; loadEffectImages fills it.
        scrollPane = new ScrollPane(scrollTable, skin);
        TextureRegion tr = new TextureRegion(assetManager.get("textures/transparent.png", Texture.class));
        scrollPane.getStyle().background = new TiledDrawable(tr);

        // Vertical scrolling is disabled, so the button row scrolls only sideways.
        scrollPane.setScrollingDisabled(false, true);

        // load all the effect images
        loadEffectImages(effectImageSize);

        scrollPane.setPosition(0, 0);
        scrollPane.setSize(Gdx.graphics.getWidth(), effectImageSize);
        scrollPane.setOrigin(Gdx.graphics.getWidth() / 2, effectImageSize / 2);
        stage.addActor(scrollPane);
        scrollPane.setVisible(true);

        // Three quarters of an effect button; the size for the back, undo and menu buttons.
        controlButtonSize = effectImageSize * 0.75f;

        // create the close button
        closeButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-back.png", Texture.class))));
        closeButton.setSize(controlButtonSize, controlButtonSize);
        stage.addActor(closeButton);
        // Top-left corner, inset by a quarter of the button size.
        closeButton.setPosition(closeButton.getWidth() / 4, stage.getHeight() - closeButton.getHeight() / 4 - closeButton.getHeight());
        closeButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Leaving is deferred to render, which disposes the stage, so that does not happen
                // during the stage's own event dispatch.
                mode = 1;
                return true;
            }
        });
        closeButton.setVisible(true);

        // create the undo button
        undoButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-reset.png", Texture.class))));
        undoButton.setSize(controlButtonSize, controlButtonSize);
        stage.addActor(undoButton);
        // Right side, half a button above the effect row. It appears only once there is something
        // to undo.
        undoButton.setPosition(stage.getWidth() - undoButton.getWidth() / 4 - undoButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2);
        undoButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Mode 3 undoes on the next frame.
                mode = 3;
                return true;
            }
        });
        undoButton.setVisible(false);

        // create the scale Table that will fly up and retract
        scaleTable = new Table();
        // Three effect buttons tall. It waits one screen height below the screen until mode 4
        // brings it up.
        scaleTable.setBackground(new TiledDrawable(new TextureRegion(assetManager.get("textures/darkgray.png", Texture.class))));
        padSize = controlButtonSize / 4;
        scaleTable.setPosition(0, -Gdx.graphics.getHeight());
        scaleTable.setSize(Gdx.graphics.getWidth(), effectImageSize * 3);
        scaleTable.setOrigin(Gdx.graphics.getWidth() / 2, effectImageSize);
        scaleTable.setTouchable(Touchable.enabled);
        stage.addActor(scaleTable);
        scaleTable.setVisible(false);
        scaleTable.top();

        Slider.SliderStyle sliderStyle = new Slider.SliderStyle(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/scale-slider-bgr.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-knob.png", Texture.class))));
        // Range -100..100 in steps of 1; negative values erode the mask and positive values dilate
        // it (see mode 9).
        scaleSlider = new Slider(-100, 100, 1, false, sliderStyle);
        scaleSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Slider slider = (Slider) actor;

                // Records only real changes. The job waits for touch-up.
                if (slider.getValue() != scaleSliderPreviousValue) {
                    scaleSliderValueChanged = true;
                    scaleSliderPreviousValue = slider.getValue();
                }
            }
        });
        scaleSlider.addListener(new ActorGestureListener() {
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);

                // The slider is disabled while the job runs so its value cannot change; mode 10
                // enables it again.
                if (scaleSliderValueChanged) {
                    scaleSlider.setDisabled(true);
                    mode = 9;
                }
            }
        });
        // The slider spans both columns above the -100 and +100 labels.
        scaleTable.add(scaleSlider).colspan(2).prefWidth(Gdx.graphics.getWidth()).prefHeight(controlButtonSize).padTop(padSize).padRight(padSize * 2).padLeft(padSize * 2).align(Align.bottom | Align.center).expandX();
        scaleTable.row();
        Label.LabelStyle labelStyleNormal = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        Label labelMinus = new Label("-100", labelStyleNormal);
        labelMinus.setAlignment(Align.left);
        labelMinus.layout();
        labelMinus.setTouchable(Touchable.disabled);
        scaleTable.add(labelMinus).prefHeight(controlButtonSize / 2).padBottom(padSize).padLeft(padSize * 2).align(Align.left | Align.top);
        Label labelPlus = new Label("+100", labelStyleNormal);
        labelPlus.setAlignment(Align.right);
        labelPlus.layout();
        labelPlus.setTouchable(Touchable.disabled);
        scaleTable.add(labelPlus).prefHeight(controlButtonSize / 2).padBottom(padSize).padRight(padSize * 2).align(Align.right | Align.top);
        scaleTable.row();

        // create the cancel button
        Image scaleCancelButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-cancelscale.png", Texture.class))));
        scaleCancelButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Ignored while a scale job is running (modes 9 and 10), because cancel disposes
                // scalePixmap, which the worker writes.
                if (mode != 9 && mode != 10)
                    mode = 6;
                // Stops propagation so the touch goes no further than this button.
                event.stop();
                return true;
            }
        });
        scaleTable.add(scaleCancelButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padBottom(padSize).padRight(padSize).align(Align.right | Align.bottom).expandY();

        // create the scale button
        scaleDoneButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-donescale.png", Texture.class))));
        scaleDoneButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Same guard; mode 7 commits the preview.
                if (mode != 9 && mode != 10)
                    mode = 7;
                event.stop();
                return true;
            }
        });
        scaleTable.add(scaleDoneButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padBottom(padSize).padRight(padSize).align(Align.left | Align.bottom).expandY();

        // create the mask tech Table that will fly up and retract
        masktechTable = new Table();
        // Four effect buttons tall, for the AI or chroma rows plus the cancel and done row.
        masktechTable.setBackground(new TiledDrawable(new TextureRegion(assetManager.get("textures/darkgray.png", Texture.class))));
        masktechTable.setPosition(0, -Gdx.graphics.getHeight());
        masktechTable.setSize(Gdx.graphics.getWidth(), effectImageSize * 4);
        masktechTable.setOrigin(Gdx.graphics.getWidth() / 2, effectImageSize);
        masktechTable.setTouchable(Touchable.enabled);
        stage.addActor(masktechTable);
        masktechTable.setVisible(false);
        masktechTable.top();

        // Fills the table for the current masktech and maskMode or chromakey.
        rebuildMasktechTable();

        // The control ring is five control buttons wide on screen; render scales it by zoom.
        pointerControlSize = (int) (5 * controlButtonSize);

        // For video there is no effect row; mode 11 opens the mask-tech menu at once, and mode 15
        // leaves the screen when it closes.
        if (processVideo) {
            scrollPane.setVisible(false);
            mode = 11;
        }
        addFloatText("Mask Editor", stage.getWidth() / 2, stage.getHeight() / 2, FLOAT_NONE);
    }

    /**
     * Rebuilds the mask-tech panel from scratch: the AI layout (three option rows) and the chroma
     * layout (key buttons and tolerance slider) differ, and each button's on/off texture is chosen
     * from the current state. Called by the constructor, by mode 11 and by the AI and chroma
     * buttons.
     */
    private void rebuildMasktechTable() {

        // clearChildren drops the old cells and widgets, so the fields below always point at the
        // widgets being shown.
        masktechTable.clearChildren();
        padSize = controlButtonSize / 4;

        // The on texture marks the active technique.
        if (masktech == 0)
            masktechAIButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-aion.png", Texture.class))));
        else
            masktechAIButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-aioff.png", Texture.class))));

        masktechAIButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Acts only while idle: switches to AI, redraws the panel and starts the AI job
                // through mode 18.
                if (mode == 0) {
                    masktech = 0;
                    rebuildMasktechTable();
                    mode = 18;
                }
                event.stop();
                return true;
            }
        });
        masktechTable.add(masktechAIButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padTop(padSize).padRight(padSize).align(Align.right | Align.top).expandY();

        if (masktech == 1)
            masktechChromaButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-chromaon.png", Texture.class))));
        else
            masktechChromaButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-chromaoff.png", Texture.class))));

        masktechChromaButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Switches to chroma keying, redraws the panel and computes a preview in mode 16.
                if (mode == 0) {
                    masktech = 1;
                    rebuildMasktechTable();
                    mode = 16;
                }
                event.stop();
                return true;
            }
        });
        masktechTable.add(masktechChromaButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padTop(padSize).padRight(padSize).align(Align.left | Align.top).expandY();

        // The AI section offers three detection options, one row each for maskMode 2, 1 and 0.
        if (masktech == 0) {
            masktechTable.row();
            aiinfoTable = new Table();
            masktechTable.add(aiinfoTable).colspan(2).fillX();
            // Shows as selected when it matches maskMode.
            if (maskMode == 2)
                masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
            else
                masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));

            masktechMode2Button.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Marks this row as the only one selected, then reruns the AI job with the new
                    // maskMode. The other mode buttons are always built in the same pass, so the
                    // references here are set.
                    if (mode == 0) {
                        maskMode = 2;
                        masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                        masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        mode = 18;
                    }
                    event.stop();
                    return true;
                }
            });

            aiinfoTable.add(masktechMode2Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padTop(padSize).padLeft(padSize).padRight(padSize).align(Align.left);

            Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            Label aiLabel2 = new Label("Detect all objects", labelStyle);
            aiLabel2.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // swallow clicks
                    event.stop();
                    return true;
                }
            });
            aiinfoTable.add(aiLabel2).prefHeight(controlButtonSize / 2).padLeft(padSize).padTop(padSize).align(Align.left).expandX();
            aiinfoTable.row();

            if (maskMode == 1)
                masktechMode1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
            else
                masktechMode1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));

            masktechMode1Button.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (mode == 0) {
                        maskMode = 1;
                        masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                        masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        mode = 18;
                    }
                    event.stop();
                    return true;
                }
            });
            aiinfoTable.add(masktechMode1Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padTop(padSize / 2).padLeft(padSize).padRight(padSize).align(Align.left);

            Label.LabelStyle labelStyle1 = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            Label aiLabel1 = new Label("Detect people and vehicles", labelStyle1);
            aiLabel1.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // swallow clicks
                    event.stop();
                    return true;
                }
            });
            aiinfoTable.add(aiLabel1).prefHeight(controlButtonSize / 2).padLeft(padSize).padTop(padSize / 2).align(Align.left).expandX();
            aiinfoTable.row();

            if (maskMode == 0)
                masktechMode0Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
            else
                masktechMode0Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));

            masktechMode0Button.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (mode == 0) {
                        maskMode = 0;
                        masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                        masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                        mode = 18;
                    }
                    event.stop();
                    return true;
                }
            });
            aiinfoTable.add(masktechMode0Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padTop(padSize / 2).padLeft(padSize).padRight(padSize).align(Align.left);

            Label.LabelStyle labelStyle2 = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            Label aiLabel0 = new Label("Detect people only", labelStyle2);
            aiLabel0.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // swallow clicks
                    event.stop();
                    return true;
                }
            });
            aiinfoTable.add(aiLabel0).prefHeight(controlButtonSize / 2).padLeft(padSize).padTop(padSize / 2).align(Align.left).expandX();
        }

        // The chroma section has a row of key buttons and a tolerance row.
        if (masktech == 1) {
            masktechTable.row();
            keyTable = new Table();
            masktechTable.add(keyTable).colspan(2).fillX();

            Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            Label keyLabel = new Label("Key: ", labelStyle);
            keyLabel.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.stop();
                    return true;
                }
            });
            keyTable.add(keyLabel).prefHeight(controlButtonSize).padLeft(padSize).padTop(padSize).align(Align.left);

            // Key 0 (green) is on when chromakey is 0.
            if (chromakey == 0)
                masktechGreenButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenon.png", Texture.class))));
            else
                masktechGreenButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenoff.png", Texture.class))));

            masktechGreenButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Selects key 0, turns the other three off, shows the tolerance controls and
                    // recomputes the preview. toleranceLabel and masktechSlider are created
                    // further down, but before any tap can reach this listener.
                    if (mode == 0) {
                        chromakey = 0;
                        masktechGreenButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenon.png", Texture.class))));
                        masktechBlueButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueoff.png", Texture.class))));
                        masktechRedButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redoff.png", Texture.class))));
                        masktechAlphaButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaoff.png", Texture.class))));
                        toleranceLabel.setVisible(true);
                        masktechSlider.setVisible(true);
                        mode = 16;
                    }
                    event.stop();
                    return true;
                }
            });
            keyTable.add(masktechGreenButton).prefWidth(controlButtonSize).prefHeight(controlButtonSize).padTop(padSize).padLeft(padSize).padRight(padSize).align(Align.left);

            if (chromakey == 1)
                masktechBlueButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueon.png", Texture.class))));
            else
                masktechBlueButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueoff.png", Texture.class))));

            masktechBlueButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Selects key 1 (blue), turns the other three off, shows the tolerance
                    // controls and recomputes the preview.
                    if (mode == 0) {
                        chromakey = 1;
                        masktechBlueButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueon.png", Texture.class))));
                        masktechGreenButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenoff.png", Texture.class))));
                        masktechRedButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redoff.png", Texture.class))));
                        masktechAlphaButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaoff.png", Texture.class))));
                        toleranceLabel.setVisible(true);
                        masktechSlider.setVisible(true);
                        mode = 16;
                    }
                    event.stop();
                    return true;
                }
            });
            keyTable.add(masktechBlueButton).prefWidth(controlButtonSize).prefHeight(controlButtonSize).padTop(padSize).padLeft(padSize).padRight(padSize).align(Align.left);

            if (chromakey == 2)
                masktechRedButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redon.png", Texture.class))));
            else
                masktechRedButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redoff.png", Texture.class))));

            masktechRedButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Selects key 2 (red), turns the other three off, shows the tolerance controls
                    // and recomputes the preview.
                    if (mode == 0) {
                        chromakey = 2;
                        masktechRedButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redon.png", Texture.class))));
                        masktechGreenButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenoff.png", Texture.class))));
                        masktechBlueButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueoff.png", Texture.class))));
                        masktechAlphaButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaoff.png", Texture.class))));
                        toleranceLabel.setVisible(true);
                        masktechSlider.setVisible(true);
                        mode = 16;
                    }
                    event.stop();
                    return true;
                }
            });
            keyTable.add(masktechRedButton).prefWidth(controlButtonSize).prefHeight(controlButtonSize).padTop(padSize).padLeft(padSize).padRight(padSize).align(Align.left);

            if (chromakey == 3)
                masktechAlphaButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaon.png", Texture.class))));
            else
                masktechAlphaButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaoff.png", Texture.class))));

            masktechAlphaButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Key 3 (alpha) has no tolerance, so the label and slider are hidden before
                    // the preview is recomputed.
                    if (mode == 0) {
                        chromakey = 3;
                        masktechAlphaButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-alphaon.png", Texture.class))));
                        masktechGreenButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-greenoff.png", Texture.class))));
                        masktechBlueButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-blueoff.png", Texture.class))));
                        masktechRedButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-redoff.png", Texture.class))));
                        toleranceLabel.setVisible(false);
                        masktechSlider.setVisible(false);
                        mode = 16;
                    }
                    event.stop();
                    return true;
                }
            });
            keyTable.add(masktechAlphaButton).prefWidth(controlButtonSize).prefHeight(controlButtonSize).padTop(padSize).padLeft(padSize).padRight(padSize).align(Align.left).expandX();

            // The alpha key is offered only for a still image whose imported pixmap has alpha.
            if (processVideo || !platformAPI.importedImagePixmapHasAlpha()) {
                masktechAlphaButton.setVisible(false);
            }

            masktechTable.row();
            toleranceTable = new Table();
            masktechTable.add(toleranceTable).colspan(2).fillX();

            Label.LabelStyle labelStyle1 = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            // Created after the key buttons whose listeners use it.
            toleranceLabel = new Label("Tolerance %: ", labelStyle1);
            toleranceLabel.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.stop();
                    return true;
                }
            });
            toleranceTable.add(toleranceLabel).prefHeight(controlButtonSize).padLeft(padSize).padTop(padSize).align(Align.left | Align.center);

            Slider.SliderStyle sliderStyle2 = new Slider.SliderStyle(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/scale-slider-bgr.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-knob.png", Texture.class))));
            // Tolerance 0.01..1 in steps of 0.01. The default is set before any listener is added,
            // so this call leaves masktechSliderPreviousValue alone; mode 11 then sets the slider
            // to that remembered value.
            masktechSlider = new Slider(0.01f, 1f, 0.01f, false, sliderStyle2);
            masktechSlider.setValue(masktechSliderDefault);
            masktechSlider.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Slider slider = (Slider) actor;

                    // Only real changes count; the preview waits for touch-up.
                    if (slider.getValue() != masktechSliderPreviousValue) {
                        masktechSliderValueChanged = true;
                        masktechSliderPreviousValue = slider.getValue();
                    }
                }
            });
            masktechSlider.addListener(new ActorGestureListener() {
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);

                    // The slider stays disabled until mode 17 shows the new preview.
                    if (masktechSliderValueChanged) {
                        masktechSlider.setDisabled(true);
                        mode = 16;
                    }
                }
            });
            toleranceTable.add(masktechSlider).colspan(1).prefWidth(Gdx.graphics.getWidth()).prefHeight(controlButtonSize).padTop(padSize).padRight(padSize).padLeft(padSize).align(Align.bottom | Align.center).expandX();

            // Key 3 opens with the tolerance controls already hidden.
            if (chromakey == 3) {
                toleranceLabel.setVisible(false);
                masktechSlider.setVisible(false);
            }
        }

        masktechTable.row();

        // create the cancel button
        Image cancelButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-cancelscale.png", Texture.class))));
        cancelButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Ignored while a chroma or AI job or its display (modes 16 to 19) is in progress;
                // mode 13 restores the saved settings.
                if (mode != 16 && mode != 17 && mode != 18 && mode != 19)
                    mode = 13;
                event.stop();
                return true;
            }
        });
        masktechTable.add(cancelButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padBottom(padSize).padRight(padSize).align(Align.right | Align.bottom).expandY();

        // create the masktech done button
        masktechDoneButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-donescale.png", Texture.class))));
        masktechDoneButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Same guard; mode 14 commits the preview into the mask.
                if (mode != 16 && mode != 17 && mode != 18 && mode != 19)
                    mode = 14;
                event.stop();
                return true;
            }
        });
        masktechTable.add(masktechDoneButton).prefWidth(controlButtonSize * 2).prefHeight(controlButtonSize).padBottom(padSize).padRight(padSize).align(Align.left | Align.bottom).expandY();

        // Lays the new cells out at once, so the panel is complete when it is next drawn.
        masktechTable.validate();

    }


    /**
     * Builds one EffectImage per effect name, in array order, into both the scroll table and
     * effectImages; only the j == 1 pass runs the body. The first button starts selected, matching
     * currentEffectIndex 0.
     */
    public void loadEffectImages(int effectImageSize) {
        Texture overlaySelected = assetManager.get("textures/overlay-effectselected-underline.png", Texture.class);

        for (int j = 0; j < 2; j++)
            for (int i = 0; i < effectNameArray.length; i++) {
                Texture effectTexture;
                Texture unselectedTexture;
                Texture selectedTexture;

                if (j == 1) {
                    effectTexture = assetManager.get("textures/" + effectNameArray[i] + ".png", Texture.class);
                    unselectedTexture = assetManager.get("textures/transparent.png", Texture.class);
                    selectedTexture = null;

                    EffectImage effectImage = new EffectImage(effectTexture, unselectedTexture, selectedTexture, overlaySelected, effectImageSize, effectFlyerArray[i]);
                    effectImage.setScaling(Scaling.fit);
                    effectImage.setName(effectNameArray[i]);
                    effectImage.setOrigin(effectImage.getWidth() / 2, effectImage.getHeight() / 2);
                    effectImage.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The button's name is its effect name, which selectEffect looks up.
                            EffectImage source = (EffectImage) event.getTarget();
                            selectEffect(source.getName());
                        }
                    });

                    scrollTable.add(effectImage).size(effectImageSize);
                    effectImages.add(effectImage);

                    if (j == 1)
                        if (i == 0) {
                            effectImage.setSelected(true);
                        }
                }
            }
    }

    /**
     * Switches the current effect by name, but only while mode is 0, so a tap during a menu
     * animation or job is ignored. Reselecting the current effect returns early.
     */
    void selectEffect(String effectName) {
        // This check ignores case, while the loop below matches names exactly.
        if (currentEffectName.equalsIgnoreCase(effectName)) {
            return;
        }
        if (mode == 0) {
            // Selects the button with the matching name and deselects all others; its index
            // becomes the effect index.
            for (int i = 0; i < effectImages.size; i++) {
                if (effectName.equals(effectImages.get(i).getName())) {
                    effectImages.get(i).setSelected(true);
                    currentEffectName = effectName;
                    currentEffectIndex = i;

                    // Scale and mask tech open their menus through modes 4 and 11. The other
                    // effects show their help text, and the pencils and erasers also show their
                    // tip at screen center for 0.25 s.
                    if (currentEffectIndex == INDEX_SCALE) {
                        mode = 4;
                    } else if (currentEffectIndex == INDEX_MASKTECH) {
                        mode = 11;
                    } else {
                        addFloatText(effectImages.get(i).getHelpText(), stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
                        if (drawingEffect[currentEffectIndex]) {
                            pointerPreviewVisible = true;
                            pointerPreviewTime = 0.25f;
                        }
                    }
                    Gdx.app.debug(TAG, "Effect Name: " + effectName);
                } else {
                    effectImages.get(i).setSelected(false);
                }
            }
        }
    }

    public MainApp getMainApp() {
        return mainApp;
    }

    /**
     * Releases the stage, skin, mask texture and working copy; textures taken from the shared
     * asset manager are left to it. The nulls let later null checks skip freed objects.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "EditScreen: dispose");
        stage.clear();

        stage.dispose();
        skin.dispose();

        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (drawtempMaskPixmap != null) {
            drawtempMaskPixmap.dispose();
            drawtempMaskPixmap = null;
        }
    }

    /**
     * Scales each normalized rectangle by sx and sy and tests the touch, offset by px and py,
     * against them. It returns the first hit's index and relative position, or null when none is
     * hit. With sx 1080 and sy 545, a touch at x 800 hits index 0 (540..1080), and xRelative is
     * (800 - 540) / 540, about 0.48.
     */
    TouchHitInfo resolveTouchHit(int pointer, Rectangle[] hitAreas, float sx, float sy,
                                 float px, float py) {
        TouchHitInfo hitInfo = new TouchHitInfo();
        // Input y counts from the top, so it is flipped to match the rectangles' y-up space.
        int flippedY = Gdx.graphics.getHeight() - Gdx.input.getY(pointer);
        for (int i = 0; i < hitAreas.length; i++) {

            Rectangle r = new Rectangle(sx * hitAreas[i].x, sy * hitAreas[i].y,
                    sx * hitAreas[i].width, sy * hitAreas[i].height);
            if (r.contains(Gdx.input.getX(pointer) - px, flippedY - py)) {
                hitInfo.button = i;
                hitInfo.xRelative = (Gdx.input.getX(pointer) - sx * hitAreas[i].x) / (sx * hitAreas[i].width);
                hitInfo.yRelative = (flippedY - sy * hitAreas[i].y) / (sy * hitAreas[i].height);
                Gdx.app.debug(TAG, "xRelative " + hitInfo.xRelative);
                Gdx.app.debug(TAG, "yRelative " + hitInfo.yRelative);
                return hitInfo;
            }
        }
        return null;

    }

    /**
     * Draws a spinning wheel with text, centered in the screen area above any open menu. It must
     * run between batch.begin and batch.end. Its screen coordinates match the zoom camera because
     * the menus reset zoom to 1 and center the camera when they open.
     */
    void drawProgress(float delta, String text) {
        int startY = 0;
        if (masktechTable.isVisible())
            startY = (int) (masktechTable.getHeight() + masktechTable.getY());
        else if (scaleTable.isVisible())
            startY = (int) (scaleTable.getHeight() + scaleTable.getY());

        // we are scaling based on minimum of w/h to form a square progress wheel
        float scale = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight() - startY) * 0.5f / progress.getWidth();
        // The wheel is scaled to half the smaller side of the free area. On a 1080x1920 screen
        // with the menu top at y 768, that is half of min(1080, 1152), 540 pixels wide.
        batch.draw(progress,
                Gdx.graphics.getWidth() / 2 - progress.getWidth() / 2,
                (Gdx.graphics.getHeight() - startY) / 2 - progress.getHeight() / 2 + startY,
                progress.getWidth() / 2, progress.getHeight() / 2,
                progress.getWidth(), progress.getHeight(), scale, scale, progressRotation, 0, 0,
                progress.getWidth(), progress.getHeight(), false, false);

        // progress text centered over the wheel
        mainApp.fontNormal.setColor(1, 1, 1, 1);
        // The text box is 80% of the screen width, centered and wrapped.
        mainApp.fontNormal.draw(batch,
                text,
                Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.4f,
                startY + (Gdx.graphics.getHeight() - startY) / 2f,
                Gdx.graphics.getWidth() * 0.8f,
                Align.center, true);

        // Turns 120 degrees per second; the negative step spins it clockwise.
        progressRotation -= 120f * delta;
    }

    /**
     * Per frame: clear, advance UI actions, ease the camera, draw image, mask, pointer and
     * progress with the zoom camera, draw the stage and scroller, then run one step of the mode
     * state machine.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        // Capping the step at 1/30 s keeps actions from jumping after a slow frame.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));

        if (batch == null)
            batch = new SpriteBatch();

        if (openGLCam == null) {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        if (zoomOpenGLCam == null) {
            zoomOpenGLCam = new OrthographicCamera();
            zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        // After a pinch, a zoom above 1 (content smaller than the fit) shrinks 5% per frame: from
        // 1.5 it reaches about 0.995 after 8 frames and is set to 1.
        if (zoomOpenGLCam.zoom > 1) {
            if (TimeUtils.millis() - pinchTime > 100) {
                zoomOpenGLCam.zoom *= 0.95f;

                if (zoomOpenGLCam.zoom < 1) {
                    zoomOpenGLCam.zoom = 1;
                }
            }
        }

        // At zoom 1, once panning has stopped, the camera moves 10% of the remaining distance to
        // screen center each frame.
        if (zoomOpenGLCam.zoom == 1 && TimeUtils.millis() - panTime > 100) {
            Vector3 vector = new Vector3(stage.getWidth() / 2 - zoomOpenGLCam.position.x,
                    stage.getHeight() / 2 - zoomOpenGLCam.position.y, 0);
            zoomOpenGLCam.position.add(vector.scl(0.1f));
        }

        // Each frame the fling velocity moves the camera and then decays by 5%; each axis is set
        // to 0 once below 1 unit.
        if (!(velX == 0 && velY == 0)) {
            Vector3 newVel = new Vector3(velX, velY, 0);
            zoomOpenGLCam.position.add(newVel);
            velX *= 0.95f;

            if (Math.abs(velX) < 1) {
                velX = 0;
            }

            velY *= 0.95f;

            if (Math.abs(velY) < 1) {
                velY = 0;
            }
        }

        zoomOpenGLCam.update();
        batch.setProjectionMatrix(zoomOpenGLCam.combined);
        batch.begin();

        // The transparency grid goes behind the image only when the chroma menu uses the alpha
        // key, where transparent areas matter.
        drawToFit(importedImageTexture, masktech == 1 && masktechMenuOpen && chromakey == 3, Color.WHITE);

        // In the chroma menu the mask tint blinks: it holds at 0.8 alpha for 1 s, then runs one
        // cosine cycle from 0.8 to 0 and back.
        if (masktech == 1 && masktechMenuOpen) {
            maskBlinkWait -= delta;

            if (maskBlinkWait < 0) {
                // The phase advances 5 pi radians per second, so one 2 pi cycle takes 0.4 s.
                maskBlinkPhase += MathUtils.PI * 2 * delta * 2.5f;

                if (maskBlinkPhase >= MathUtils.PI * 2) {
                    maskBlinkPhase = 0;
                    maskBlinkWait = 1.0f;
                }

                maskBlinkTransparencyColor.a = 0.4f + 0.4f * MathUtils.cos(maskBlinkPhase);
                drawToFit(maskTexture, false, maskBlinkTransparencyColor);
            } else {
                maskBlinkTransparencyColor.a = 0.8f;
                drawToFit(maskTexture, false, maskBlinkTransparencyColor);
            }
        } else {
            drawToFit(maskTexture, false, maskTransparencyColor);
        }

        // 1000 ms after the last touch-up the stroke is committed as one undo step and the pointer
        // is hidden; a touch inside the ring before then continues the same stroke.
        if (touchUpTime != -1) {
            if (TimeUtils.millis() - touchUpTime > 1000) {
                pointerVisible = false;
                touchUpTime = -1;
                hitDiff.setZero();
                saveUndoStep(true);
            }
        }

        // The control ring is scaled by zoom so it keeps its on-screen size. The dot's diameter, 2
        // times tip size times zoom in world units, matches the painted circle: tip 35 at zoom 0.5
        // is 35 world units, or 70 screen pixels.
        if (pointerVisible && drawingEffect[currentEffectIndex]) {
            zoomedPointerControlSize = pointerControlSize * zoomOpenGLCam.zoom;
            float w = Math.max(1, (int) (tipSizes[currentEffectIndex] * 2 * pointerDrawScaleDot));

            if (w < minTipSizes[currentEffectIndex] * 2) {
                w = minTipSizes[currentEffectIndex] * 2;
            }

            // The ring grows to 1.1 times the dot, so the dot always fits inside the ring that is
            // tested for grabs.
            if (zoomedPointerControlSize < w * 1.1f) {
                zoomedPointerControlSize = w * 1.1f;
            }
            batch.draw(pointerConrolTexture, pointerPos.x - zoomedPointerControlSize / 2, pointerPos.y - zoomedPointerControlSize / 2, zoomedPointerControlSize, zoomedPointerControlSize);
            batch.draw(pointerDotTexture, pointerPos.x - w / 2, pointerPos.y - w / 2, w, w);
            // Once the real pointer is drawn, the selection preview is dropped.
            pointerPreviewVisible = false;
        }

        if (pointerPreviewVisible && drawingEffect[currentEffectIndex]) {
            // The preview dot sits at screen center, unprojected into world space so it matches
            // the dot size of a real stroke.
            Vector3 pointer3 = new Vector3(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, 0);
            pointer3 = zoomOpenGLCam.unproject(pointer3.cpy()).cpy();
            pointerPreviewPos.x = pointer3.x - hitDiff.x;
            pointerPreviewPos.y = pointer3.y - hitDiff.y;
            float w = Math.max(1, (int) (tipSizes[currentEffectIndex] * 2 * pointerDrawScaleDot));

            if (w < minTipSizes[currentEffectIndex] * 2) {
                w = minTipSizes[currentEffectIndex] * 2;
            }
            batch.draw(pointerDotTexture, pointerPreviewPos.x - w / 2, pointerPreviewPos.y - w / 2, w, w);
            pointerPreviewTime -= delta;

            if (pointerPreviewTime < 0) {
                pointerPreviewVisible = false;
            }
        }

        // Only the job modes show the wheel: 9 and 10 for scaling, 16 to 19 for mask calculation.
        if (mode == 9 || mode == 10)
            drawProgress(delta, "Scaling..");
        if (mode == 16 || mode == 17 || mode == 18 || mode == 19)
            drawProgress(delta, "Mask calc..");

        batch.end();

        openGLCam.update();
        // Sets the batch to plain screen coordinates, the projection drawScroller uses later in
        // the frame.
        batch.setProjectionMatrix(openGLCam.combined);
        stage.draw();

        // Set by BACK in keyUp; the screen is left right after this frame's stage draw.
        if (confirmActive) {
            LeaveMaskEditScreen();
            confirmActive = false;
        }

        // The scroller is drawn after the stage, so its band covers the UI.
        drawScroller(delta);

        // Each branch either finishes its work in one frame or steps an animation or poll, then
        // sets the next mode; mode 0 waits for input.
        if (mode != 0) {
            if (mode == 1) {
                LeaveMaskEditScreen();
                mode = 0;
            } else if (mode == 2) {
                // Uploads the whole working copy, including all dabs stamped since the last frame.
                maskTexture.draw(drawtempMaskPixmap, 0, 0);
                mode = 0;
            } else if (mode == 3) {
                // After the undo, the working copy is reloaded from the mask, so the next stroke
                // starts from the restored state.
                undoManager.restoreStep();
                drawtempMaskPixmap.drawPixmap(maskPixmap, 0, 0);

                if (undoManager.getNumSteps() == 0) {
                    undoButton.setVisible(false);
                } else {
                    undoButton.setVisible(true);
                }
                mode = 0;
            } else if (mode == 4) {
                // Opening the scale menu puts the panel just below the screen, resets the slider
                // and change flags, locks the effect row, hides back and resets the camera, so
                // that progress and mask coordinates line up.
                scaleMenuOpen = true;
                scaleTable.setY(-scaleTable.getHeight());
                scaleTable.setVisible(true);
                scaleTable.setTouchable(Touchable.enabled);
                scaleTable.toFront();
                scrollPane.setTouchable(Touchable.disabled);
                scaleSliderPreviousValue = 0;
                scaleSlider.setValue(scaleSliderPreviousValue);
                scaleSliderValueChanged = false;
                scalePixmapChanged = false;
                closeButton.setVisible(false);
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 5;
            } else if (mode == 5) {
                // Slides up at four screen heights per second: a 576-pixel panel on a 1920-pixel
                // screen arrives in about 0.075 s, after which the help text shows and the screen
                // goes idle.
                float y = scaleTable.getY();
                y += delta * 4 * Gdx.graphics.getHeight();

                if (y >= 0) {
                    mode = 0;
                    addFloatText(effectImages.get(INDEX_SCALE).getHelpText(), stage.getWidth() / 2, scaleTable.getHeight() * 0.9f, FLOAT_UP);
                    y = 0;
                }
                scaleTable.setY(y);
            } else if (mode == 6) {
                // Cancel drops any preview and shows the committed mask again, then slides the
                // panel away.
                scaleTable.setTouchable(Touchable.disabled);

                if (scalePixmap != null) {
                    scalePixmap.dispose();
                    scalePixmap = null;
                }
                maskTexture.draw(maskPixmap, 0, 0);
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 8;
            } else if (mode == 7) {
                scaleTable.setTouchable(Touchable.disabled);

                // Done with a preview adds an undo step over the whole mask before overwriting it
                // (the same order as saveUndoStep), then updates the texture and the working copy.
                if (scalePixmapChanged) {
                    // Tell undo manager changes are done
                    undoManager.addStep(new Rectangle(0, 0, maskPixmap.getWidth(), maskPixmap.getHeight()));
                    undoButton.setVisible(true);
                    maskPixmap.drawPixmap(scalePixmap, 0, 0);
                    scalePixmap.dispose();
                    scalePixmap = null;
                    maskTexture.draw(maskPixmap, 0, 0);
                    drawtempMaskPixmap.drawPixmap(maskPixmap, 0, 0);
                }
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 8;
            } else if (mode == 8) {
                // Slides down at the same speed. When the panel is hidden it unlocks the effect
                // row, shows back and selects pan and zoom, after setting mode to 0 because
                // selectEffect acts only when idle.
                float y = scaleTable.getY();
                y -= delta * 4 * Gdx.graphics.getHeight();
                if (y <= -scaleTable.getHeight()) {
                    y = -scaleTable.getHeight();
                    scaleTable.setVisible(false);
                    scrollPane.setTouchable(Touchable.enabled);
                    scaleMenuOpen = false;
                    closeButton.setVisible(true);
                    mode = 0;
                    selectEffect(effectNameArray[INDEX_PAN_AND_ZOOM]);
                }
                scaleTable.setY(y);
            } else if (mode == 9) {
                // Any old preview is disposed on the render thread before the worker starts.
                scalePixmapDone = false;

                if (scalePixmap != null) {
                    scalePixmap.dispose();
                    scalePixmap = null;
                }

                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            // One filter round per 5 slider steps, rounded down: -37 gives 7 erode
                            // rounds, +12 gives 2 dilate rounds, and anything between -4 and 4
                            // gives 0, which leaves the mask unchanged.
                            int rounds = (int) Math.abs(scaleSliderPreviousValue / 5);
                            Gdx.app.debug(TAG, "Rounds: " + rounds + " scaleSliderPreviousValue: " + scaleSliderPreviousValue);

                            if (rounds == 0) {
                                // no edits
                                scalePixmapChanged = false;
                                // Done is written last, after the pixmap and Changed flag, so mode
                                // 10 reads finished values.
                                scalePixmapDone = true;
                            } else if (scaleSliderPreviousValue < 0) {
                                MaskErodeFilter filter = new MaskErodeFilter(rounds);
                                scalePixmap = filter.filter(maskPixmap, null);
                                scalePixmapChanged = true;
                                scalePixmapDone = true;
                            } else {
                                MaskDilateFilter filter = new MaskDilateFilter(rounds);
                                scalePixmap = filter.filter(maskPixmap, null);
                                scalePixmapChanged = true;
                                scalePixmapDone = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                // Mode 10 polls the flag on each frame.
                mode = 10;
            } else if (mode == 10) {
                // Shows the preview, or the committed mask if nothing changed, and enables the
                // slider again.
                if (scalePixmapDone) {
                    if (scalePixmapChanged) {
                        maskTexture.draw(scalePixmap, 0, 0);
                    } else {
                        maskTexture.draw(maskPixmap, 0, 0);
                    }
                    mode = 0;
                    scaleSlider.setDisabled(false);
                }
            } else if (mode == 11) {
                // Opening rebuilds the panel for the current technique and saves masktech,
                // maskMode, chromakey and tolerance for cancel.
                rebuildMasktechTable();
                masktechMenuOpen = true;
                masktechSaved = masktech;
                maskModeSaved = maskMode;
                chromakeySaved = chromakey;
                masktechSliderPreviousValueSaved = masktechSliderPreviousValue;
                masktechTable.setY(-masktechTable.getHeight());
                masktechTable.setVisible(true);
                masktechTable.setTouchable(Touchable.enabled);
                masktechTable.toFront();
                scrollPane.setTouchable(Touchable.disabled);
                if (masktech == 1) {
                    // The chroma slider resumes from the last value that was set, not the default.
                    masktechSlider.setValue(masktechSliderPreviousValue);
                    masktechSliderValueChanged = false;
                }
                masktechPixmapChanged = false;
                closeButton.setVisible(false);
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 12;
            } else if (mode == 12) {
                float y = masktechTable.getY();
                // Slides up like the scale panel. For chroma it goes straight to mode 16, so a
                // preview appears as soon as the panel is in place.
                y += delta * 4 * Gdx.graphics.getHeight();

                if (y >= 0) {
                    if (masktech == 1)
                        mode = 16;
                    else
                        mode = 0;
                    addFloatText(effectImages.get(INDEX_MASKTECH).getHelpText(), stage.getWidth() / 2, masktechTable.getHeight() * 0.9f, FLOAT_UP);
                    y = 0;
                }
                masktechTable.setY(y);
            } else if (mode == 13) {
                // Cancel restores the saved settings, frees the preview and the chroma renderer,
                // and shows the committed mask.
                masktech = masktechSaved;
                maskMode = maskModeSaved;
                chromakey = chromakeySaved;
                masktechSliderPreviousValue = masktechSliderPreviousValueSaved;
                masktechTable.setTouchable(Touchable.disabled);
                if (masktechPixmap != null) {
                    masktechPixmap.dispose();
                    masktechPixmap = null;
                }
                if (chromaKeyFBO != null) {
                    chromaKeyFBO.dispose();
                    chromaKeyFBO = null;
                }
                maskTexture.draw(maskPixmap, 0, 0);
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 15;
            } else if (mode == 14) {
                masktechTable.setTouchable(Touchable.disabled);
                // For chroma, the mask is rendered again with the final color row for the chosen
                // key and false as the last argument, replacing the preview from mode 16.
                if (masktechPixmapChanged) {
                    if (masktech == 1) {
                        chromaKeyFBO.update(chromakey, masktechSlider.getValue(), chromaMaskFinalColor[chromakey], false);
                        masktechPixmap = chromaKeyFBO.getChromaPixmap();
                    }
                    // The new mask replaces the old one entirely. The undo history is therefore
                    // cleared with a new UndoManager, and earlier strokes can no longer be undone.
                    maskPixmap.drawPixmap(masktechPixmap, 0, 0);
                    masktechPixmap.dispose();
                    masktechPixmap = null;
                    if (chromaKeyFBO != null) {
                        chromaKeyFBO.dispose();
                        chromaKeyFBO = null;
                    }
                    maskTexture.draw(maskPixmap, 0, 0);
                    drawtempMaskPixmap.drawPixmap(maskPixmap, 0, 0);
                    undoManager.dispose();
                    undoManager = new UndoManager(maskPixmap, maskTexture);
                }
                zoomOpenGLCam.zoom = 1;
                zoomOpenGLCam.position.set(stage.getWidth() / 2, stage.getHeight() / 2, 0);
                mode = 15;
            } else if (mode == 15) {
                // Slides down. When hidden, it unlocks the effect row and either leaves the screen
                // (video) or returns to pan and zoom.
                float y = masktechTable.getY();
                y -= delta * 4 * Gdx.graphics.getHeight();
                if (y <= -masktechTable.getHeight()) {
                    y = -masktechTable.getHeight();
                    masktechTable.setVisible(false);
                    scrollPane.setTouchable(Touchable.enabled);
                    masktechMenuOpen = false;
                    closeButton.setVisible(true);
                    if (processVideo) {
                        LeaveMaskEditScreen();
                        mode = 0;
                    } else {
                        mode = 0;
                    }
                    selectEffect(effectNameArray[INDEX_PAN_AND_ZOOM]);
                }
                masktechTable.setY(y);
            } else if (mode == 16) {
                // The chroma preview runs on the render thread within this one frame, unlike the
                // scale and AI jobs.
                masktechPixmapDone = false;

                if (masktechPixmap != null) {
                    masktechPixmap.dispose();
                    masktechPixmap = null;
                }

                // The chroma renderer is created once per menu session from the imported image,
                // then reused for each key or tolerance change.
                if (chromaKeyFBO == null) {
                    Gdx.app.debug(TAG, "Source image size: " + importedImageTexture.getWidth() + ", " + importedImageTexture.getHeight());
                    chromaKeyFBO = new ChromaKeyFBO(importedImageTexture, chromakey, masktechSlider.getValue());
                }
                // The preview render uses a white color and true as the last argument; mode 14
                // renders again with the final values.
                chromaKeyFBO.update(chromakey, masktechSlider.getValue(), new float[]{1f, 1f, 1f, 1.0f}, true);
                masktechPixmap = chromaKeyFBO.getChromaPixmap();

                Gdx.app.debug(TAG, "Chroma mask size: " + masktechPixmap.getWidth() + ", " + masktechPixmap.getHeight());
                masktechPixmapChanged = true;
                masktechPixmapDone = true;
                mode = 17;
            } else if (mode == 17) {
                // The flags are already set by mode 16, so this shows the preview at once and
                // enables the slider again.
                if (masktechPixmapDone) {
                    if (masktechPixmapChanged) {
                        maskTexture.draw(masktechPixmap, 0, 0);
                    } else {
                        maskTexture.draw(maskPixmap, 0, 0);
                    }
                    mode = 0;
                    masktechSlider.setDisabled(false);
                }
            } else if (mode == 18) {
                masktechPixmapDone = false;

                if (masktechPixmap != null) {
                    masktechPixmap.dispose();
                    masktechPixmap = null;
                }
                // Changed is set before the worker starts; the worker clears it if the call
                // throws.
                masktechPixmapChanged = true;
                mode = 19;

                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            // Runs the platform's AI mask on the edit screen's import pixmap with
                            // the chosen detection option.
                            masktechPixmap = platformAPI.getMaskPixmap(editScreen.getImportPixmap(), maskMode);
                            masktechPixmapDone = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Without a new mask, mode 19 shows the current one again.
                            masktechPixmapChanged = false;
                            masktechPixmapDone = true;
                        }
                    }
                }.start();
            } else if (mode == 19) {
                // Shows the AI mask, or the committed mask if the job failed.
                if (masktechPixmapDone) {
                    if (masktechPixmapChanged) {
                        maskTexture.draw(masktechPixmap, 0, 0);
                    } else {
                        maskTexture.draw(maskPixmap, 0, 0);
                    }
                    mode = 0;
                }
            }
        }
    }

    /**
     * Builds the effect shader from the builder's vertex and fragment sources when there is none
     * yet or a reload is requested, frees the old program, and installs it on the batch.
     */
    void setSpriteBatchShader() {
        if (effectShaderProgram == null || reloadShader) {
            if (effectShaderProgram != null) {
                // delete previous shader
                effectShaderProgram.dispose();
            }
            effectShaderProgram = new ShaderProgram(
                    SpriteBatchShaderBuilder.getInstance().getVertexSource(),
                    SpriteBatchShaderBuilder.getInstance().getFragmentSource());
            reloadShader = false;
        }
        batch.setShader(effectShaderProgram);
    }

    // Compose picks each pixel from the first or the second image by the mask's low byte.
    // Partial mask values keep the first image's color with the mask value in the low byte.
    Pixmap compose(Pixmap first, Pixmap second, Pixmap mask, boolean inverse) {
        // The three buffers are read together, one int per pixel, sized by the first pixmap.
        // duplicate gives each one its own position, so the pixmaps' buffers stay where they are.
        int length = first.getWidth() * first.getHeight();
        int[] pixelData = new int[length];

        IntBuffer iBuffer1 = first.getPixels().asIntBuffer().duplicate();
        IntBuffer iBuffer2 = second.getPixels().asIntBuffer().duplicate();
        IntBuffer iBuffer3 = mask.getPixels().asIntBuffer().duplicate();

        int a;

        // Inverse swaps the roles of the extreme values: mask 0 takes the first image and 255 the
        // second.
        if (inverse) {
            for (int i = 0; i < length; i++) {
                a = (iBuffer3.get() & 0xFF);
                if (a == 0) {
                    // first image takes color
                    pixelData[i] = iBuffer1.get();
                    iBuffer2.get(); // must consume
                } else if (a == 255) {
                    // second image takes color
                    pixelData[i] = iBuffer2.get();
                    iBuffer1.get(); // must consume
                } else {
                    // edges
                    pixelData[i] = a | (iBuffer1.get() & 0xFFFFFF00);
                    iBuffer2.get(); // must consume
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                a = (iBuffer3.get() & 0xFF);
                if (a == 255) {
                    // first image takes color
                    pixelData[i] = iBuffer1.get();
                    iBuffer2.get(); // must consume
                } else if (a == 0) {
                    // second image takes color
                    pixelData[i] = iBuffer2.get();
                    iBuffer1.get(); // must consume
                } else {
                    // edges
                    pixelData[i] = a | (iBuffer1.get() & 0xFFFFFF00);
                    iBuffer2.get(); // must consume
                }
            }
        }

        // A new RGBA8888 pixmap; the caller must dispose it.
        Pixmap returnPixmap = new Pixmap(first.getWidth(), first.getHeight(), Pixmap.Format.RGBA8888);
        returnPixmap.getPixels().asIntBuffer().put(pixelData);
        return returnPixmap;
    }

    // Overlay show mask on top of base image, colored by color.
    Pixmap overlay(Pixmap basePixmap, Pixmap colorPixmap, Pixmap mask, boolean inverse, int alpha, boolean nuke) {
        // Tints the base image with the color image by mask coverage. Coverage is the mask's low
        // byte when inverse is set and 255 minus it otherwise. Every output pixel's low byte is
        // set to 0xFF.
        int length = basePixmap.getWidth() * basePixmap.getHeight();
        int[] pixelData = new int[length];

        IntBuffer iBuffer1 = basePixmap.getPixels().asIntBuffer().duplicate();
        IntBuffer iBuffer2 = colorPixmap.getPixels().asIntBuffer().duplicate();
        IntBuffer iBuffer3 = mask.getPixels().asIntBuffer().duplicate();

        int b;
        int g;
        int r;
        int a;
        int basePixel;
        int colorPixel;

        if (inverse) {
            for (int i = 0; i < length; i++) {
                a = (iBuffer3.get() & 0xFF);
                if (a == 0) {
                    // base image shows fully
                    pixelData[i] = iBuffer1.get();
                    iBuffer2.get(); // must consume
                } else {
                    basePixel = iBuffer1.get();
                    colorPixel = iBuffer2.get();
                    int cr = (colorPixel >> 24) & 0xFF;
                    int cg = (colorPixel >> 16) & 0xFF;
                    int cb = (colorPixel >> 8) & 0xFF;
                    int blend;
                    if (nuke) {
                        // With nuke, every covered pixel takes the full color.
                        blend = 0xFF;
                    } else {
                        // Blend color at edges
                        blend = (a & 0xFF) * alpha / 0xFF;
                    }
                    r = (basePixel >> 24) & 0xFF;
                    g = (basePixel >> 16) & 0xFF;
                    b = (basePixel >> 8) & 0xFF;
                    // Each channel moves blend/255 of the way from base to color, and the addition
                    // happens before the shift. Base red 100, color red 200, blend 128 gives 100 +
                    // 100 * 128 / 255 = 150.
                    pixelData[i] = r + (cr - r) * blend / 0xFF << 24 | g + (cg - g) * blend / 0xFF << 16 | b + (cb - b) * blend / 0xFF << 8 | 0xFF;
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                // Mask 255 gives coverage 0 here, which leaves the base untouched.
                a = 0xFF - (iBuffer3.get() & 0xFF);
                if (a == 0) {
                    // base image shows fully
                    pixelData[i] = iBuffer1.get();
                    iBuffer2.get(); // must consume
                } else {
                    basePixel = iBuffer1.get();
                    colorPixel = iBuffer2.get();
                    int cr = (colorPixel >> 24) & 0xFF;
                    int cg = (colorPixel >> 16) & 0xFF;
                    int cb = (colorPixel >> 8) & 0xFF;
                    int blend;
                    // With nuke, coverage below 248 (mask above 7) shows the base, so only pixels
                    // where the mask is nearly empty are tinted.
                    if (nuke && a < 248) {
                        blend = 0x00;
                    } else {
                        // Blend color at edges
                        blend = (a & 0xFF) * alpha / 0xFF;
                    }
                    r = (basePixel >> 24) & 0xFF;
                    g = (basePixel >> 16) & 0xFF;
                    b = (basePixel >> 8) & 0xFF;
                    pixelData[i] = r + (cr - r) * blend / 0xFF << 24 | g + (cg - g) * blend / 0xFF << 16 | b + blend * (cb - b) / 0xFF << 8 | 0xFF;
                }
            }
        }

        Pixmap returnPixmap = new Pixmap(basePixmap.getWidth(), basePixmap.getHeight(), Pixmap.Format.RGBA8888);
        returnPixmap.getPixels().asIntBuffer().put(pixelData);
        return returnPixmap;
    }

    // Transparency makes the base image transparent where the mask says so;
    // partial mask values become the pixel's low byte.
    Pixmap transparency(Pixmap basePixmap, Pixmap mask, boolean inverse) {
        // Makes the base pixel transparent according to the mask's low byte, read in step with the
        // base. Inverse flips which extreme keeps the pixel.
        int length = basePixmap.getWidth() * basePixmap.getHeight();
        int[] pixelData = new int[length];

        IntBuffer iBuffer1 = basePixmap.getPixels().asIntBuffer().duplicate();
        IntBuffer iBuffer3 = mask.getPixels().asIntBuffer().duplicate();

        int a;

        if (inverse) {
            for (int i = 0; i < length; i++) {
                a = (iBuffer3.get() & 0xFF);
                if (a == 0) {
                    // image shows, no transparency
                    pixelData[i] = iBuffer1.get();
                } else if (a == 255) {
                    // fully transparent
                    pixelData[i] = 0x00000000;
                    iBuffer1.get(); // must consume
                } else {
                    // A partial value sets the low byte to 255 minus the mask: mask 64 gives 191.
                    pixelData[i] = 255 - a | (iBuffer1.get() & 0xFFFFFF00);
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                a = (iBuffer3.get() & 0xFF);
                if (a == 0) {
                    // fully transparent
                    pixelData[i] = 0x00000000;
                    iBuffer1.get(); // must consume
                } else if (a == 255) {
                    // image shows, no transparency
                    pixelData[i] = iBuffer1.get();
                } else {
                    // A partial value becomes the low byte directly: mask 64 gives 64 over the
                    // pixel's top three bytes.
                    pixelData[i] = a | (iBuffer1.get() & 0xFFFFFF00);
                }
            }
        }

        Pixmap returnPixmap = new Pixmap(basePixmap.getWidth(), basePixmap.getHeight(), Pixmap.Format.RGBA8888);
        returnPixmap.getPixels().asIntBuffer().put(pixelData);
        return returnPixmap;
    }

    /**
     * Fits the texture, keeping its aspect ratio, into the screen area above any open menu and
     * centers it. It also sets the letterbox offsets and scale factors that drawToMask and the
     * pointer use. render calls it for the image and then the mask, so the mask's size sets the
     * final values.
     */
    void drawToFit(Texture texture, boolean drawBackground, Color color) {
        int startY = 0;
        if (masktechTable.isVisible())
            startY = (int) (masktechTable.getHeight() + masktechTable.getY());
        else if (scaleTable.isVisible())
            startY = (int) (scaleTable.getHeight() + scaleTable.getY());

        int dispWidth = Gdx.graphics.getWidth();
        // The usable height excludes the part of the screen covered by the visible panel.
        int dispHeight = Gdx.graphics.getHeight() - startY;
        int imgWidth = texture.getWidth();
        int imgHeight = texture.getHeight();

        int usedWidth, usedHeight;
        // Determine which is larger
        int iw, ih, dw, dh;
        iw = imgWidth;
        ih = imgHeight;
        dw = dispWidth;
        dh = dispHeight;
        float imageAspectRatio = iw / (float) ih;
        float displayAspectRatio = dw / (float) dh;
        // A wider display than image means the height fills and the sides are letterboxed. A
        // 1920x1080 image on a 1080x1920 screen is the other case: width 1080, height 607, yOffset
        // (1920 - 607) / 2 = 656.5.
        if (displayAspectRatio > imageAspectRatio) {
            usedWidth = (int) (iw * dh / (float) ih);
            usedHeight = dispHeight;
        } else {
            usedWidth = dispWidth;
            usedHeight = (int) (ih * dw / (float) iw);
        }

        xOffset = (dispWidth - usedWidth) / 2f;
        yOffset = (dispHeight - usedHeight) / 2f;

        if (drawBackground) {
            // Repeat wrap with a source size equal to the drawn size tiles the grid at its native
            // pixel size instead of stretching it.
            transparencygridTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            batch.draw(transparencygridTexture, xOffset, startY + yOffset, 0, 0, (int) (dispWidth - xOffset * 2), (int) (dispHeight - yOffset * 2));
        }

        batch.setColor(color);
        batch.draw(texture, xOffset, startY + yOffset, dispWidth - xOffset * 2, dispHeight - yOffset * 2);
        // Resets the tint so later batch draws are not colored.
        batch.setColor(Color.WHITE);

        // When the image fills the width, the scale is image width over screen width: 1920 / 1080,
        // about 1.78 mask pixels per world unit in the example above. Otherwise the heights are
        // compared.
        if ((int) xOffset == 0) {
            // scaling width for x axis
            pointerDrawScaleDot = zoomOpenGLCam.zoom * 1f;
            maskDrawScaleDot = iw / (float) dw;
            maskDrawScale = maskDrawScaleDot;
            maskDrawScaleDot *= zoomOpenGLCam.zoom;
        } else {
            // scaling height for y axis
            pointerDrawScaleDot = zoomOpenGLCam.zoom * 1f;
            maskDrawScaleDot = ih / (float) dh;
            maskDrawScale = maskDrawScaleDot;
            maskDrawScaleDot *= zoomOpenGLCam.zoom;
        }
    }

    /**
     * Commits the open stroke: adds an undo step for its bounding box, copies the working copy
     * into the mask and clears the box. It does nothing when no stroke is open. touchDown passes
     * false because the undo button is hidden during a stroke.
     */
    void saveUndoStep(boolean updateUndoButton) {
        // accumulate last undo draw changes
        if (drawBoundingBox != null) {
            undoManager.addStep(drawBoundingBox);
            drawBoundingBox = null;
            maskPixmap.drawPixmap(drawtempMaskPixmap, 0, 0);

            if (updateUndoButton) {
                if (undoManager.getNumSteps() == 0) {
                    undoButton.setVisible(false);
                } else {
                    undoButton.setVisible(true);
                }
            }
        }
    }

    /**
     * Text starts just off the right edge and moves a third of the screen width per second, 360
     * pixels per second on a 1080-wide screen.
     */
    void startScroller(String text) {
        drawScroller = true;
        scrollerX = Gdx.graphics.getWidth();
        scrollerXSpeed = Gdx.graphics.getWidth() / 3f;
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    void stopScroller() {
        drawScroller = false;
    }

    /**
     * Draws a dark band three text lines high at the top and the scrolling text in it. It stops
     * once the text's right end has passed the left edge.
     */
    void drawScroller(float delta) {
        if (drawScroller && getMainApp().fontNormal != null) {

            if (batch == null)
                batch = new SpriteBatch();

            if (openGLCam == null) {
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }

            scrollerX -= scrollerXSpeed * delta;
            GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);
            // The shape renderer is begun and ended before the batch starts, because the two
            // cannot be active at the same time. Blending is enabled only for the band's 0.8
            // alpha.
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0f, 0f, 0f, 0.8f);
            shapeRenderer.rect(0, Gdx.graphics.getHeight() - layout.height * 3f, Gdx.graphics.getWidth(), layout.height * 3f);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            openGLCam.update();
            batch.setProjectionMatrix(openGLCam.combined);
            batch.begin();
            getMainApp().fontNormal.setColor(new Color(0xffffffff));
            getMainApp().fontNormal.draw(batch,
                    scrollerText,
                    scrollerX,
                    Gdx.graphics.getHeight() - layout.height);

            // scrollerX has passed minus the text width, so the whole text has left the screen.
            if (-scrollerX > layout.width) {
                Gdx.app.debug(TAG, "End scroll");
                drawScroller = false;
            }
            batch.end();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Keeps the stage's screen viewport at the new size.
        stage.getViewport().update(width, height);
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() { }

    @Override
    public void show() {
        Gdx.app.debug(TAG, "MaskEditScreen.show() called");
        // Catches BACK so that it reaches keyUp instead of closing the app.
        Gdx.input.setCatchBackKey(true);

        platformAPI.sendScreenEvent(MaskEditScreen.class.getSimpleName());
    }

    /**
     * Commits the working copy into the mask before dispose frees it, releases undo data and UI,
     * hands the settings and the key's final color row back to the edit screen, and switches to
     * it.
     */
    public void LeaveMaskEditScreen() {
        // commit drawing into maskPixmap
        maskPixmap.drawPixmap(drawtempMaskPixmap, 0, 0);
        undoManager.dispose();
        // dispose our ui and stop processing
        dispose();
        editScreen.refreshMask(null, masktech, maskMode, chromakey, masktechSliderPreviousValue, chromaMaskFinalColor[chromakey]);
        mainApp.setScreen(editScreen);
    }

    /**
     * BACK and F1 cancel an open scale or mask-tech menu when idle. Otherwise they toggle
     * confirmActive, and render leaves the screen on the next frame if it is set.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean handled = false;
        switch (keycode) {
            case Input.Keys.BACK:
            case Input.Keys.F1:
                Gdx.app.debug(TAG, "Back button pressed");
                if (scaleMenuOpen) {
                    if (mode == 0) {
                        mode = 6;
                    }
                } else if (masktechMenuOpen) {
                    if (mode == 0) {
                        mode = 13;
                    }
                } else {
                    if (confirmActive) {
                        confirmActive = false;
                    } else {
                        confirmActive = true;
                    }
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Shows a short label centered on x and kept between 5% and 95% of the screen width. It moves
     * 8% of the screen height up or down over 2.5 s while fading, then removes itself. Returns
     * null when there is no font.
     */
    Label addFloatText(String text, float x, float y, int floatDirection) {
        if (mainApp.fontNormal != null) {
            Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            Label label = new Label(text, labelStyle);
            label.setAlignment(Align.left);
            label.layout();
            GlyphLayout layout = label.getGlyphLayout();
            float newx = x - layout.width / 2;

            // On a 1080-wide screen, a 300-wide label at x 1000 starts at 850, ends past 1026, and
            // is moved back to 726.
            if (newx + layout.width > Gdx.graphics.getWidth() * 0.95f) {
                newx = Gdx.graphics.getWidth() * 0.95f - layout.width;
            }
            if (newx < Gdx.graphics.getWidth() * 0.05f) {
                newx = Gdx.graphics.getWidth() * 0.05f;
            }
            label.setPosition(newx, y);
            label.setTouchable(Touchable.disabled);

            if (floatDirection != FLOAT_NONE) {
                if (floatDirection == FLOAT_UP) {
                    y += Gdx.graphics.getHeight() * 0.08f;
                } else {
                    y -= Gdx.graphics.getHeight() * 0.08f;
                }
            }
            // Movement and fade run together; the fade's pow5 curve keeps the label visible for
            // most of the time, and the final action removes it from the stage.
            label.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(newx, y, 2.5f), Actions.color(new Color(0), 2.5f, Interpolation.pow5In)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    label.remove();
                }
            })));
            stage.addActor(label);
            return label;
        } else
            return null;
    }

}
