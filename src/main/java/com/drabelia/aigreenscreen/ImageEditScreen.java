package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.drabelia.aigreenscreen.effects.image.BlockFilter;
import com.drabelia.aigreenscreen.effects.image.BoxBlurFilter;
import com.drabelia.aigreenscreen.effects.image.GrayscaleFilter;
import com.drabelia.aigreenscreen.effects.image.MarbleFilter;
import com.drabelia.aigreenscreen.effects.image.MaskInvertFilter;
import com.drabelia.aigreenscreen.effects.image.ScaleFilter;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Editing screen. One object serves both as the Screen, getting lifecycle calls, and as an input
 * processor, getting touch and key events once registered: as an InputAdapter it can take raw
 * input alongside the stage, and it sits first in the input chain as its own processor.
 *
 * It has three stages: stage for the fixed UI, stickerStage for stickers drawn through the zoom
 * camera, and overlayStage for the full-screen gesture catcher. It also holds the sliding settings
 * panel.
 *
 * It is driven by a frame-polled state machine in `mode`. Each render call runs at most one mode
 * branch. Worker threads report back only through volatile fields, which later frames poll. Modes
 * with no branch here (4, 20, 25, 28) are idle states that other code leaves.
 *
 * It turns an input image into an effect image, chosen by name from effectNameArray, and records
 * in its fields how the result should be shown and saved.
 */
public class ImageEditScreen extends InputAdapter implements Screen {
    private static final String TAG = ImageEditScreen.class.getSimpleName();
    /**
     * Holds the most recently constructed screen. Each new instance overwrites it.
     * A static reference keeps the screen and everything it holds, textures included, reachable
     * until it is cleared.
     */
    private static ImageEditScreen instance;

    float line1Y, line2Y;

    
    /**
     * Values for inputMode. Some branches test for IMAGE_MODE and treat any other value as video,
     * while others test for VIDEO_MODE directly.
     */
    static final int IMAGE_MODE = 0;
    static final int VIDEO_MODE = 1;



    /**
     * Camera zoom captured when a two-finger pinch on empty space begins. Each later pinch
     * callback sets the zoom to oldScale times the ratio of the initial to the current finger
     * distance, so the result depends only on the gesture's start and not on earlier frames.
     */
    private float oldScale;
    /**
     * Millisecond timestamps of the last camera pan and the last camera pinch. render, pan and
     * fling compare them against a 100 ms window, so zoom easing, recentering and flings stay off
     * while a gesture is still delivering events.
     */
    private long panTime, pinchTime;
    
    /**
     * Created on the first openTrimView and reused afterwards; while mode is 20 its touch sets
     * mode 21, the same transition the back key makes.
     */
    Image trimDoneButton;
    Skin skin;

    /**
     * Positions of the still-image and video background swap effects in effectNameArray. Mode 3
     * uses these names to decide whether to open the gallery for a background, and selectEffect
     * uses them to start a new background pick when the same swap effect is tapped again.
     */
    static final int INDEX_SWAP_BACKGROUND = 15;
    static final int INDEX_SWAP_BACKGROUND_VIDEO = 16;

    /**
     * When true, the next setSpriteBatchShader call disposes effectShaderProgram and compiles a
     * new one from the builder's current sources. It is set wherever the builder's symbols may
     * have changed, so a stale program is not reused after an effect switch.
     */
    volatile boolean reloadShader;

    /** The button size. */
    int buttonSize;

    /** The scale factor. */
    float scaleFactor;


    /**
     * Screen that LeaveEditScreen shows again when this screen was not opened to handle an
     * incoming send.
     */
    final MainMenuScreen mainMenu;

    /* Screen rendering related attributes */
    private Stage stage;
    /**
     * May be recreated lazily by render and drawScroller when null.
     */
    SpriteBatch batch;
    /**
     * Screen-space camera for the fixed UI, progress spinner, confirm dialog and scroller. render
     * creates it on first use, and batch switches between it and zoomOpenGLCam several times per
     * frame.
     */
    OrthographicCamera openGLCam;
    ShapeRenderer shapeRenderer;

    /**
     * Full-screen transparent actor on overlayStage. Its gesture listener moves, scales and
     * rotates the selected sticker, or pans and zooms zoomOpenGLCam when nothing is selected;
     * openTrimView makes it untouchable.
     */
    Image catchAll;
    /**
     * Sticker handles on stickerStage, shown only while selectedActor is set. render places each
     * one on a corner of the selected sticker every frame and scales it by the camera zoom, so
     * they keep a constant size on screen.
     */
    Image flipImage, closeImage, rotateImage, scaleImage;
    Texture confirm;
    /**
     * Size and vertical position of the back-to-menu confirm image, scaled to the stage width and
     * centred vertically.
     */
    float confirmWidth, confirmHeight, confirmYpos;
    /**
     * Final and set here; the constructor only reads them to scale the confirm image.
     */
    final int CONFIRM_ORIGINAL_WIDTH = 1080;
    final int CONFIRM_ORIGINAL_HEIGHT = 545;
    // Exit by pressing Back button
    boolean confirmActive = false;
    /**
     * Hit areas as fractions of the confirm image. Index 0 is the right half, which leaves the
     * screen, and index 1 is the left half, which dismisses the dialog. resolveTouchHit multiplies
     * them by confirmWidth and confirmHeight.
     */
    Rectangle[] confirmKeys = new Rectangle[]{
            new Rectangle(0.5f, 0f, 0.5f, 1f),
            new Rectangle(0, 0f, 0.5f, 1f)
    };
    //-------------------------------------------------------------------------------
    // Scrolling text in top
    boolean drawScroller;
    /**
     * scrollerX is the text's left edge in pixels and falls by scrollerXSpeed pixels per second
     * while the scroller is active.
     */
    float scrollerXSpeed, scrollerX, cumulativeDelta;

    Color darkGreen = new Color(0x3CD144FF);
    Color darkOrange = new Color(0xD1953CFF);
    Color darkBlue = new Color(0x3C70D1FF);
    Color darkRed = new Color(0xD14C3CFF);
    

    float[] lerpPhase = new float[]{-(float) (Math.PI / 2d), -(float) (Math.PI / 2d), -(float) (Math.PI / 2d), -(float) (Math.PI / 2d)};
    float[] lerpFreq = new float[]{0.5f, 0.5f, 0.5f, 0.5f};

    Color[] fromColor = new Color[]{darkOrange, darkGreen, darkBlue, darkRed};
    Color[] toColor = new Color[]{darkBlue, darkRed, darkGreen, darkOrange};
    Color[] currentColor = new Color[4];
    /**
     * Video time in seconds of the frame currently held in videoBgrPixmap. getEffectPixmap reuses
     * that frame only when asked for exactly this time, and mode 23 resets it to -1 so the next
     * composite decodes again.
     */
    float videoBgrTime = -1f;



    /**
     * Taken when mode 2 starts the effect worker; only used for a debug timing log in mode 3.
     */
    long effectStartTime;
    Texture importedTexture; // Imported image
    /**
     * Initial finger positions of the current camera pinch. A change in either one marks a new
     * gesture, which re-captures oldScale.
     */
    private Vector2 oldInitialFirstPointer = null;
    private Vector2 oldInitialSecondPointer = null;

    /**
     * Count of custom stickers marked for deletion in the sticker menu. While above zero, taps
     * toggle marks instead of placing stickers, and controlTrashcan shows the trashcan instead of
     * the plus button.
     */
    int numSelectedStickers;
    float confirmScaling;
    /**
     * Sensitivity picked in the settings panel, not yet stored. Mode 26 writes it to LocalStats
     * when the panel has closed and recomputes the mask only if it changed.
     */
    int editedModelSensitivity;
    /**
     * Set before returning to mode 1 or 3 from another view. Mode 3 reads these flags so that a
     * background swap effect does not open the gallery again on return, and then clears all of
     * them.
     */
    boolean comingBackFromTrimView = false;
    boolean comingBackFromSettingsMenu = false;
    boolean comingBackFromStickersMenu = false;
    //Coming back from video render screen this is true
    boolean comingBackFromVideoRender = false;
    /**
     * Deferred request to scroll the sticker list to its bottom. render does it after stage.draw,
     * once layout includes the sticker just added.
     */
    boolean updateStickersScrollPaneMaxY = false;
    /**
     * Set once the foreground trimmer reports a duration; until then render keeps polling instead
     * of running trimRenderLoop.
     */
    boolean trimViewInitialized = false;


    /**
     * Start and end of the foreground video in seconds, shown as the original length in the trim
     * view.
     */
    float firstFrameTime, lastFrameTime = -1;

    Label fpsLabel;
    
    long advancedFrameTime = -1;

    /**
     * Spinner angle in degrees; drawProgress lowers it by 120 per second of frame time.
     */
    float progressRotation;

    /**
     * Separate manager for sticker textures, so dispose can release them without touching the
     * shared common asset manager.
     */
    AssetManager stickersAssetManager;
    /**
     * Invisible actor over the video area of the trim view; a tap toggles between playback and
     * pause through trimMode.
     */
    Image videoAreaTouch;



    /**
     * True during a fluid image-to-video export. drawToFit then stops stepping the fluid shader,
     * and mode 18 clears the flag and resets the shader for on-screen display.
     */
    boolean fluidExporting;

    /**
     * Set by every effect branch in getEffectPixmap; only effects 5 and 13 set it true. It decides
     * whether saveFrame keeps transparency and whether drawToFit draws the checkerboard behind the
     * image.
     */
    boolean saveTransparent = false;

    
    TouchHitInfo touchHitInfo;

    
    // Trim view
    Array<Texture> trimThumbnails = new Array<Texture>();
    /**
     * Texture currently being decoded as the next thumbnail. On success it moves into
     * trimThumbnails and is set to null, so validateLoadThumb allocates a fresh one for the next
     * decode.
     */
    Texture trimLoadThumb;
    /**
     * Trim strip layout in pixels, computed in trimViewInitialize; thumbXpos and thumbXclip mark
     * the strip's visible left and right edges after the handles move.
     */
    int thumbW, thumbH, thumbCroppedW, thumbYpos, thumbXclip;
    /**
     * Letterboxed size of the last texture drawn by drawToFit; the shader aspect uniforms are
     * derived from it.
     */
    int targetImageWidth, targetImageHeight;
    int trimThumbControlHeight;
    /**
     * Letterbox margins from the last drawToFit. refreshCrop subtracts them when mapping a screen
     * crop rectangle into mask pixels.
     */
    float xOffset = 0, yOffset = 0;
    /**
     * trimBegin and trimEnd are the chosen range in seconds of the foreground video.
     */
    float trimBegin, trimEnd, thumbXpos;
    /**
     * Stage x of the last drag event for each trim handle; each drag moves the handle by the
     * difference from it.
     */
    float leftButtonLastX, rightButtonLastX;
    /**
     * Native frame size of the foreground video, used for decode targets and the thumbnail aspect
     * ratio.
     */
    int frameW, frameH;
    /**
     * Directions accepted by addFloatText.
     */
    static final int FLOAT_NONE = 0, FLOAT_UP = 1, FLOAT_DOWN = 2;

    /**
     * Set when a sticker's own listener takes a touch. That listener returns false, so the same
     * touch reaches catchAll on overlayStage, whose tap then sees this flag, clears it and keeps
     * the selection instead of deselecting.
     */
    boolean touchedActor = false;
    /**
     * Program compiled from the builder's sources and cached between frames; setSpriteBatchShader
     * replaces it when reloadShader is set.
     */
    ShaderProgram effectShaderProgram;
    Texture effectTexture; // Effect frame texture
    // =========== TRIM VIEW ==================
    enum TrimMode {
        /**
         * Decodes the frame at elapsedPlaybackTime into videoFramePixmap and marks it ready, which
         * lets mode 1 start the mask for video input.
         */
        TRIM_GET_FRAME_AS_PIXMAP,
        /**
         * Idle state; a tap on the video area moves from here to TRIM_VIEW_CONTINUE_PLAYBACK.
         */
        WAIT_FOR_USER,
        /**
         * Set while the left handle is pressed or dragged; decodes the frame at trimBegin every
         * frame without changing state.
         */
        TRIM_VIEW_FIRST,
        /**
         * Set when the left handle is released; after a successful decode the thumbnail strip is
         * rebuilt.
         */
        TRIM_CHANGE_FIRST,
        TRIM_VIEW_LAST,
        TRIM_CHANGE_LAST,
        /**
         * Decodes one thumbnail per successful frame until the next thumbnail's time passes
         * trimEnd, then starts playback.
         */
        LOAD_THUMBNAILS,
        TRIM_VIEW_START_PLAYBACK,
        TRIM_VIEW_STOP_PLAYBACK,
        TRIM_VIEW_PLAYBACK,
        TRIM_VIEW_CONTINUE_PLAYBACK,
        TRIM_EDIT_FIRST,
        TRIM_EDIT_LAST
    }
    /**
     * Written by touch listeners and read by trimRenderLoop on each frame.
     */
    volatile TrimMode trimMode;
    int activeTrimControl; // 0 || 1 (first or last active)
    /**
     * Current playback position in seconds. It also picks the frame that TRIM_GET_FRAME_AS_PIXMAP
     * decodes when the trim view closes.
     */
    float elapsedPlaybackTime;
    /* Background picture related attributes */
    Texture croppedBackgroundTexture;
    /**
     * Background image already cropped to the effect's size by the background tool;
     * getEffectPixmap and getCroppedAndOverlaidEffectPixmap draw it under the cutout.
     */
    Pixmap croppedBackgroundPixmap, croppedVideoBgrPixmap;
    Texture croppedVideoBgrTexture;
    /**
     * Sticker layer uploaded for an image-to-video export and disposed in mode 18 when the export
     * finishes.
     */
    Texture stickerOverlayTexture;

    /**
     * While true, render skips the background, crop outline and loading spinner, and
     * trimRenderLoop draws the trim controls.
     */
    boolean trimViewOpen;
    /**
     * Map between seconds and x pixels on the trim strip: time = trimViewStartTime +
     * trimViewFullTime / screenWidth * x. With 30 s over 1080 px, a handle at x 540 gives 15 s.
     */
    float trimViewStartTime, trimViewFullTime;
    /**
     * Set after playback wraps to trimBegin; the next decoded frame restarts the audio from
     * trimBegin.
     */
    boolean waitForRewind;

    float scrollLastXpos;
    /**
     * Set by the sticker worker in mode 30 and polled in mode 31.
     */
    volatile boolean stickerSavingDone = false;
    /**
     * 512 by 512 sticker image built by the mode 30 worker and handed to customStickerManager in
     * mode 31.
     */
    Pixmap newStickerPixmap;

    //------------------------------------------------------------------------------
    // Trim handles
    Button trimLeftButton, trimRightButton;

    /**
     * Image model resolution picked in settings, 257 for the fast button and 513 for the accurate
     * one; any other stored value leaves both buttons off.
     */
    int editedImageResolution;

    /**
     * Chroma key parameters received through refreshMask and passed to ChromaKeyFBO when
     * calculateMask uses the chroma technique.
     */
    float[] chromaMaskColor;
    float chromaSliderValue;

    /**
     * When false, loadEffectImages leaves out every effect flagged in effectRequiresFluidHardware.
     */
    boolean hardwareSupportsFluidEffects;
    boolean fluidEffect = false;
    int fluidEffectNum = -1;
    /**
     * fluidEffectLenth is passed to initFluidShader and also becomes the export length of fluid
     * image-to-video exports.
     */
    float fluidEffectLenth = 14f, exportedImageToVideoLength = -1f, fluidEffectFadeoutLenth = 1f; // exportedImageToVideoLength keeps total length of the video
    /**
     * Fixed step passed to renderFluidShader; render resets it to 0.016 each frame, so the fluid
     * advances by the same amount regardless of real frame time.
     */
    float fluidDelta=0;
    /**
     * Created once at the size of the first texture drawn with a fluid effect and kept until
     * dispose; initFluidShader receives its handle.
     */
    FrameBuffer fluidFBO;
    Rectangle unprojectedCropRect;
    /**
     * Rectangle of the background video frame that the background tool chose; it is scaled onto
     * the full output size when compositing.
     */
    Rectangle videoCropRect;
    /**
     * World camera shared by stickerStage, the image drawing and the crop outline, so stickers and
     * the crop rectangle pan and zoom together with the image.
     */
    OrthographicCamera zoomOpenGLCam;

    /**
     * Paths opened in trimmer slot 0 (foreground) and slot 1 (background video).
     */
    String foregroundVideoPath = null;
    String backgroundVideoPath = null;

    boolean addColor = true; // default addColor mode
    int bgrType = 0; // default BgrType
    /**
     * Crop rectangle in zoom-camera world coordinates, or null when no crop is set; maskCropRect
     * is the same area in mask pixels.
     */
    Rectangle cropRect = null;
    Rectangle maskCropRect = null;

    /**
     * True for shader, fluid and video-background effects. Mode 6 then exports a video instead of
     * saving a still image, and the save labels differ.
     */
    boolean imageToVideoEffect = false;

    int fullFrameDelay = 3;
    /**
     * Makes mode 3 reveal the edit, crop or trim, settings and stickers buttons only after the
     * first effect is ready.
     */
    boolean startupActionsDone;
    /* Image related attributes */
    /**
     * Current screen mode. Volatile because mode is read and written from more than one thread,
     * with the same cross-thread visibility as trimMode. Buttons act only in mode 4, and flings
     * are ignored in mode 14, the start state. 24 and 26 are set by openSettings and
     * closeSettings for the settings slide-in and slide-out.
     */
    volatile int mode = 14;
    /**
     * IMAGE_MODE or VIDEO_MODE, fixed by the constructor.
     */
    int inputMode;
    /**
     * Set by configShaderEffect; render then draws through the compiled effect shader, and exports
     * copy the builder's symbols and controls.
     */
    boolean shaderEffect = false;
    /**
     * Set by the mode 32 worker when the sticker pack files are ready and polled in mode 33.
     */
    boolean stickersPrepared;
    /**
     * Greater than zero when this screen handles a send from another app; LeaveEditScreen then
     * exits instead of returning to the menu.
     */
    int handlingIntentSend;
    /**
     * Bound to texture unit 1 when the current effect shader declares u_texture_fx.
     */
    Texture kernelFxTexture;
    /* Image related scrollers */
    Table scrollTable;
    ScrollPane scrollPane;

    StringBuffer scrollerText;
    // Video frame results
    volatile Pixmap effectPixmap, blurredMaskPixmap;
    /**
     * shaderAsPixmap and fluidAsPixmap hold one frame of the animated background read back in mode
     * 30 to build a sticker.
     */
    Pixmap shaderAsPixmap, videoFramePixmap, videoBgrPixmap; // videoFramePixmap: decoded video frame pixmap
    // Data
    volatile Pixmap maskPixmap;

    String stopText = "Tap back to trim end";
    /**
     * Chroma key choice passed to ChromaKeyFBO and to the mask editor.
     */
    int chromakey;

    /**
     * Makes getImportPixmap return videoFramePixmap. Set after TRIM_GET_FRAME_AS_PIXMAP decodes a
     * frame and cleared by openTrimView, so mode 1 waits for a fresh frame after trimming.
     */
    boolean videoFramePixmapReady = false;
    /**
     * 0 computes the mask with the platform model on a worker thread and blurs it; 1 computes a
     * chroma-key mask on the render thread and uses it unblurred.
     */
    int masktech;
    /**
     * Sensitivity passed to the platform mask call; refreshed from LocalStats in mode 0 and after
     * a settings change.
     */
    int maskMode;
    
    static final int numStickerColumns = 3;
    boolean comingBackFromMaskEditor = false;
    
    
    /**
     * Recreated on each populateStickersMenu, so the custom sticker list is read fresh each time
     * the menu opens.
     */
    CustomStickerManager customStickerManager;

    /* Class attributes */
    final MainApp mainApp;

    Pixmap fluidAsPixmap;

    boolean smoothStickersClose;


    /**
     * Table index of the default effect's button, which may differ from its effectNameArray index
     * when effects are skipped; used for the initial scroll.
     */
    int defaultEffectTableIndex;
    Texture playPositionTexture;
    Image playButton;

    int orientation;
    
    volatile boolean savingDone;
    

    /**
     * Fling velocity in world units per frame. render adds it to the camera position and
     * multiplies it by 0.95 each frame until it falls below 1.
     */
    float velX = 0, velY = 0;
    /**
     * Base names of the built-in stickers under textures/stickers; also sent with the custom
     * stickers when exporting a sticker pack.
     */
    String[] defaultStickers = new String[]{"bluehelmet", "christmashat", "mask-clown", "glasses-posh", "glasses-snakeskin", "glasses-dealwithit", "heart"};
    boolean smoothSettingsClose;
    boolean selectedActorIsCocreateSticker;
    /* GUI related attributes */
    Actor selectedActor = null;
    /**
     * Vertical positions of the sliding panels, from minus the screen height (hidden below) up to
     * 0 (fully open).
     */
    float stickersY, settingsY;
    Image settingsCatchAll;
    Table settingsTable;
    Image settingsButton;
    Image stickersCatchAll;
    Table stickersTable;
    Image stickersButton;
    Stage stickerStage;

    int editedVideoResolution;
    Texture trimVideoFrame;
    int stickersAddedInRow;
    /**
     * Created and disposed inside each chroma-key calculateMask call.
     */
    ChromaKeyFBO chromaKeyFBO;
    Table stickersScrollTable;
    ScrollPane stickersScrollPane;
    /**
     * Bottom cell of the sticker menu; controlTrashcan swaps its actor between the plus and
     * trashcan buttons.
     */
    Cell plusAndTrashcanCell;
    Image imageFastButton;
    Image imageAccurateButton;
    Image videoFastButton;
    Image videoAccurateButton;


    Image trimButton;
    Image cropButton;
    Image editButton;
    Image bgrTypeButton;
    Image addColorButton;
    Image shareButton;
    Image showButton;
    Button saveButton;
    Button soundOnOffButton;
    /**
     * Three quarters of the constructor's button size; 144 pixels on a 1080-wide screen.
     */
    float controlButtonSize;
    /**
     * Makes the next drawToFit with a fluid effect re-initialise the fluid shader with the current
     * parameters.
     */
    volatile boolean reloadFluid;
    /**
     * Set by the mode 1 worker once both masks exist; mode 2 waits for it before starting the
     * effect worker.
     */
    volatile boolean readyForEffects;
    Image masktechMode0Button;
    Image masktechMode1Button;
    Image masktechMode2Button;


    /* API related attributes */
    PlatformAPI platformAPI;

    Stage overlayStage;
    AssetManager assetManager;
    Texture progress;
    Texture transparencygridTexture;
    Texture noiseTexture;
    /**
     * Model input size passed to initializeTensorFlow, read from LocalStats for the current input
     * mode.
     */
    int modelResolution;
    /**
     * Last trimmer decode result; the code treats 1 as a decoded frame and retries on any other
     * value.
     */
    int apiResult;
    /**
     * Taken when mode 1 starts; the time until the first effect texture becomes frameTimeEstimate.
     */
    long startTime;
    /**
     * Seconds fed to the shader as iGlobalTime. configShaderEffect resets it to 0, and it stops
     * advancing while the sticker menu is open.
     */
    float shaderTime;
    float maskDrawScale = 1f;
    float headerHeight = 0;
    /**
     * Upper limit in seconds for both the foreground trim end and the background video length.
     */
    float maxVideoLen = 180f;
    /**
     * Milliseconds from mode 1 to the first effect texture, measured once after each mode 0. Mode
     * 15 passes it to RenderScreen in seconds when the model mask is used.
     */
    long frameTimeEstimate = 0;

    /**
     * Effect identifiers whose position is their index: 0 to 7 foreground, 8 to 17 background, 18
     * to 37 shader and 38 to 52 fluid. Each name is also the button texture textures/<name>.png,
     * and getEffectPixmap matches names without regard to case.
     */
    protected String[] effectNameArray = {
            "effect-fg-visualized",//0
            "effect-fg-blurred",//1
            "effect-fg-tiled",//2
            "effect-fg-green",//3
            "effect-fg-black",//4
            "effect-fg-transparent",//5
            "effect-fg-bw",//6
            "effect-fg-repeat",//7
            "effect-bgr-visualized",//8
            "effect-bgr-blurred",//9
            "effect-bgr-tiled",//10
            "effect-bgr-green",//11
            "effect-bgr-black",//12
            "effect-bgr-transparent",//13
            "effect-bgr-bw",//14
            "effect-bgr-replaced",//15
            "effect-bgr-replaced-video",//16
            "effect-bgr-marble",//17
            "effect-animation1",//18
            "effect-animation2",//19
            "effect-animation3",//20
            "effect-animation4",//21
            "effect-animation5",//22
            "effect-animation6",//23
            "effect-animation7",//24
            "effect-animation8",//25
            "effect-animation9",//26
            "effect-animation10",//27
            "effect-animation11",//28
            "effect-animation12",//29
            "effect-animation13",//30
            "effect-animation14",//31
            "effect-animation15",//32
            "effect-animation16",//33
            "effect-animation17",//34
            "effect-animation18",//35
            "effect-animation19",//36
            "effect-animation20",//37
            "effect-fluid1",//38
            "effect-fluid2",//39
            "effect-fluid3",//40
            "effect-fluid4",//41
            "effect-fluid5",//42
            "effect-fluid6",//43
            "effect-fluid7",//44
            "effect-fluid8",//45
            "effect-fluid9",//46
            "effect-fluid10",//47
            "effect-fluid11",//48
            "effect-fluid12",//49
            "effect-fluid13",//50
            "effect-fluid14",//51
            "effect-fluid15"//52
    };

    /**
     * Help text shown when an effect is picked. It is read through the same index as
     * effectNameArray, so both arrays must stay aligned.
     */
    protected String[] effectFlyerArray = {
            "raw mask: objects detected",//0
            "blurred objects",//1
            "tiled objects",//2
            "green objects",//3
            "black objects",//4
            "transparent objects",//5
            "black & white objects",//6
            "zoom repeat objects",//7
            "raw mask: background",//8
            "blurred background",//9
            "tiled background",//10
            "green background",//11
            "black background",//12
            "transparent background",//13
            "black & white background",//14
            "swap background",//15
            "swap background video",//16
            "marble background",//17
            "image to video 1",//18
            "image to video 2",//19
            "image to video 3",//20
            "image to video 4",//21
            "image to video 5",//22
            "image to video 6",//23
            "image to video 7",//24
            "image to video 8",//25
            "image to video 9",//26
            "image to video 10",//27
            "image to video 11",//28
            "image to video 12",//29
            "image to video 13",//30
            "image to video 14",//31
            "image to video 15",//32
            "image to video 16",//33
            "image to video 17",//34
            "image to video 18",//35
            "image to video 19",//36
            "image to video 20",//37
            "fluid 1 (retap randomizes)",//38
            "fluid 2 (retap randomizes)",//39
            "fluid 3 (retap randomizes)",//40
            "fluid 4 (retap randomizes)",//41
            "fluid 5 (retap randomizes)",//42
            "fluid 6 (retap randomizes)",//43
            "fluid 7 (retap randomizes)",//44
            "fluid 8 (retap randomizes)",//45
            "fluid 9 (retap randomizes)",//46
            "fluid 10 (retap randomizes)",//47
            "fluid 11 (retap randomizes)",//48
            "fluid 12 (retap randomizes)",//49
            "fluid 13 (retap randomizes)",//50
            "fluid 14 (retap randomizes)",//51
            "fluid 15 (retap randomizes)"//52
    };
    /** Array of effect images. */
    Array<EffectImage> effectImages = new Array<EffectImage>();
    /**
     * Passed to initFluidShader. Reselecting the current fluid effect sets it true for new random
     * colours, and every other control resets it to false.
     */
    boolean randomizeColorScheme = false;
    /**
     * In VIDEO_MODE, loadEffectImages leaves out effects marked false here: 5, 13 and every effect
     * from 18 onward.
     */
    boolean[] effectAvailableForVideo =
            new boolean[]{
                    true,//0
                    true,//1
                    true,//2
                    true,//3
                    true,//4
                    false,//5
                    true,//6
                    true,//7

                    true,//8
                    true,//9
                    true,//10
                    true,//11
                    true,//12
                    false,//13
                    true,//14
                    true,//15

                    true,//16
                    true,//17
                    false,//18
                    false,//19
                    false,//20
                    false,//21
                    false,//22
                    false,//23

                    false,//24
                    false,//25
                    false,//26
                    false,//27
                    false,//28
                    false,//29
                    false,//30
                    false,//31

                    false,//32
                    false,//33
                    false,//34
                    false,//35
                    false,//36
                    false,//37
                    false,//38
                    false,//39

                    false,//40
                    false,//41
                    false,//42
                    false,//43
                    false,//44
                    false,//45
                    false,//46
                    false,//47

                    false,//48
                    false,//49
                    false,//50
                    false,//51
                    false,//52
            };

    /**
     * Decides whether the crop button and crop outline appear for the current effect in image
     * mode; true only for 0 to 15 and 17.
     */
    boolean[] effectSupportsCrop =
            new boolean[]{
                    true,//0
                    true,//1
                    true,//2
                    true,//3
                    true,//4
                    true,//5
                    true,//6
                    true,//7

                    true,//8
                    true,//9
                    true,//10
                    true,//11
                    true,//12
                    true,//13
                    true,//14
                    true,//15

                    false,//16
                    true,//17
                    false,//18
                    false,//19
                    false,//20
                    false,//21
                    false,//22
                    false,//23

                    false,//24
                    false,//25
                    false,//26
                    false,//27
                    false,//28
                    false,//29
                    false,//30
                    false,//31

                    false,//32
                    false,//33
                    false,//34
                    false,//35
                    false,//36
                    false,//37
                    false,//38
                    false,//39

                    false,//40
                    false,//41
                    false,//42
                    false,//43
                    false,//44
                    false,//45
                    false,//46
                    false,//47

                    false,//48
                    false,//49
                    false,//50
                    false,//51
                    false,//52
            };

    /**
     * True for the fluid effects 38 to 52. These are hidden without fluid hardware support, and
     * for them selectEffect shows the background type button instead of crop.
     */
    boolean[] effectRequiresFluidHardware = new boolean[]{
            false,//0
            false,//1
            false,//2
            false,//3
            false,//4
            false,//5
            false,//6
            false,//7
            false,//8
            false,//9
            false,//10
            false,//11
            false,//12
            false,//13
            false,//14
            false,//15
            false,//16
            false,//17
            false,//18
            false,//19
            false,//20
            false,//21
            false,//22
            false,//23
            false,//24
            false,//25
            false,//26
            false,//27
            false,//28
            false,//29
            false,//30
            false,//31
            false,//32
            false,//33
            false,//34
            false,//35
            false,//36
            false,//37
            true,//38
            true,//39
            true,//40
            true,//41
            true,//42
            true,//43
            true,//44
            true,//45
            true,//46
            true,//47
            true,//48
            true,//49
            true,//50
            true,//51
            true//52
    };
    /**
     * Index and name of the effect last picked; selectEffect keeps them in step through indexOf on
     * effectNameArray.
     */
    int currentEffectIndex;
    String currentEffectName;

	/**
	 * Builds every long-lived actor, stage, camera and listener up front and hides most buttons;
	 * mode 3 reveals them once the first effect is ready.
	 */
	public ImageEditScreen(final MainApp mainApp, final MainMenuScreen mainMenu, int handlingIntentSend, int inputMode, boolean hardwareSupportsFluidEffects) {
		// Last constructed screen wins; getInstance returns it.
		instance = this;
		this.mainApp = mainApp;
		this.mainMenu = mainMenu;
		this.handlingIntentSend = handlingIntentSend;
		this.inputMode = inputMode;
		this.hardwareSupportsFluidEffects = hardwareSupportsFluidEffects;

		skin = new Skin(Gdx.files.internal("data/uiskin.json"));
		stage = new Stage(new ScreenViewport());
		batch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		// stickerStage views through zoomOpenGLCam, so sticker positions are in the same world
		// coordinates as the drawn image.
		zoomOpenGLCam = new OrthographicCamera();
		zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		stickerStage = new Stage(new ScreenViewport(zoomOpenGLCam));
		stickersAssetManager = new AssetManager();
		overlayStage = new Stage(new ScreenViewport());
		assetManager = this.mainApp.getCommonAssetManager();
		platformAPI = this.mainApp.getPlatformAPI();

		progress = assetManager.get("textures/progress.png", Texture.class);
		transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);

		// Input order is this screen (back key), the UI stage, stickers, then overlayStage.
		// Stickers therefore see a touch before the full-screen catcher. show rebuilds the same
		// chain.
		InputMultiplexer inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(this);
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(stickerStage);
		inputMultiplexer.addProcessor(overlayStage);
		Gdx.input.setInputProcessor(inputMultiplexer);

		// Start with no shader symbols so a previous screen's effect definitions are not carried
		// into the first compile.
		SpriteBatchShaderBuilder.getInstance().undefineSymbols();
		reloadShader = true;

		buttonSize = Gdx.graphics.getWidth() / 8;

		scaleFactor = Gdx.graphics.getWidth() / 1080f;

		catchAll = new Image();
		catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		catchAll.addListener(new ActorGestureListener() {
			// Per-gesture state: the last zoom distances, the finger vector and midpoint of the
			// previous pinch callback, and which sticker it belonged to.
			float lastDistance = 0;
			float lastInitialDistance = 0;
			Vector2 lastVector = null;
			Actor lastActor = null;
			Vector2 lastMiddlePoint = null;

			@Override
			public void tap(InputEvent event, float x, float y, int count, int button) {
				// A tap that a sticker took only clears touchedActor. A tap on empty space
				// deselects and hides all four handles, and stop keeps it from going further.
				if (touchedActor) {
					touchedActor = false;
				} else {
					selectedActor = null;
					setControlButtonsForSelectedActorState(false);
					closeImage.setVisible(false);
					rotateImage.setVisible(false);
					scaleImage.setVisible(false);
					flipImage.setVisible(false);
					event.stop();
				}
			}

			@Override
			public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
				// Dragging a selected sticker: the two unprojections differ by the stage delta
				// times the camera zoom, so at zoom 0.5 a 100-pixel drag moves the sticker 50
				// world units.
				if (selectedActor != null) {
					touchedActor = false;

					Vector3 prevPos = zoomOpenGLCam.unproject(new Vector3(0, 0, 0));
					Vector3 newPos = zoomOpenGLCam.unproject(new Vector3(-deltaX, deltaY, 0));

					Vector3 diffPos = prevPos.cpy().add(newPos.scl(-1));

					selectedActor.moveBy(diffPos.x, diffPos.y);
				} else {
					// Camera pan only when no pinch happened in the last 100 ms, so the end of a
					// pinch does not jerk the view. The camera moves opposite to the finger, which
					// makes the image follow it.
					if (TimeUtils.millis() - pinchTime > 100) {
						panTime = TimeUtils.millis();
						zoomOpenGLCam.update();
						Vector3 prevPos = zoomOpenGLCam.unproject(new Vector3(0, 0, 0));
						Vector3 newPos = zoomOpenGLCam.unproject(new Vector3(deltaX, -deltaY, 0));

						Vector3 diffPos = prevPos.cpy().add(newPos.scl(-1));

						zoomOpenGLCam.position.add(diffPos);
					}
				}
			}

			@Override
			public void zoom(InputEvent event, float initialDistance, float distance) {
				// Resizes the selected sticker in proportion to its current scale: fingers 60 px
				// farther apart at scale 1 add 60/300 = 0.2. Scale never drops below 1/8.
				if (selectedActor != null) {
					touchedActor = false;

					float rawDelta = 0;
					// The first callback of a new gesture only records the start distance and
					// applies no change.
					if (lastInitialDistance != initialDistance) {
						//a new zoom gesture has started
						lastInitialDistance = initialDistance;
					} else {
						rawDelta = distance - lastDistance;
					}
					selectedActor.scaleBy(rawDelta / 300f * selectedActor.getScaleX());
					if (selectedActor.getScaleX() < 1f / 8f) {
						selectedActor.setScale(1f / 8f);
					}
					lastDistance = distance;
				}
			}

			@Override
			public void pinch(InputEvent event, Vector2 initialPointer1, Vector2 initialPointer2,
							  Vector2 pointer1, Vector2 pointer2) {
				// Rotates and moves the selected sticker from the change between two pinch
				// callbacks. The first callback for a sticker, or after any touch down or up, only
				// records the baseline and returns.
				if (selectedActor != null) {
					touchedActor = false;

					if (lastVector == null || lastActor == null || lastActor != selectedActor) {
						lastVector = new Vector2(pointer1).sub(pointer2);
						lastActor = selectedActor;
						lastMiddlePoint = new Vector2((pointer1.x + pointer2.x) / 2f, (pointer1.y + pointer2.y) / 2f);
						return;
					} else {
						Gdx.app.debug("AI Green Screen", "initialvector: " + pointer1);
					}

					Vector2 vector1 = new Vector2(lastVector);
					vector1.nor();
					Vector2 vector2 = new Vector2(new Vector2(pointer1).sub(pointer2));
					vector2.nor();
					// Angle between previous and current finger vectors in radians; the product
					// with -57.295776 turns it into degrees with the sign rotateBy expects.
					double angle = Math.atan2(vector1.y, vector1.x) - Math.atan2(vector2.y, vector2.x);

					selectedActor.rotateBy(((float)angle) * -57.295776f);

					Vector2 newMiddlePoint = new Vector2((pointer1.x + pointer2.x) / 2f, (pointer1.y + pointer2.y) / 2f);
					Vector2 shift = new Vector2(newMiddlePoint).sub(lastMiddlePoint);

					// The finger midpoint shift is in screen pixels, so it is scaled by the zoom
					// to become world units.
					selectedActor.moveBy(shift.x  * zoomOpenGLCam.zoom,  shift.y  * zoomOpenGLCam.zoom);
					lastMiddlePoint = newMiddlePoint;

					lastVector = new Vector2(pointer1).sub(pointer2);
				} else {
					pinchTime = TimeUtils.millis();
					// Flip the four points to y-down window coordinates, which unproject in
					// zoomCamera expects.
					initialPointer1.y = stage.getHeight() - initialPointer1.y;
					initialPointer2.y = stage.getHeight() - initialPointer2.y;
					pointer1.y = stage.getHeight() - pointer1.y;
					pointer2.y = stage.getHeight() - pointer2.y;

					if (!initialPointer1.equals(oldInitialFirstPointer) ||
							!initialPointer2.equals(oldInitialSecondPointer)) {
						oldInitialFirstPointer = initialPointer1.cpy();
						oldInitialSecondPointer = initialPointer2.cpy();
						oldScale = zoomOpenGLCam.zoom;
					}

					// New zoom = zoom at gesture start × initial distance / current distance.
					// Spreading fingers from 200 to 400 pixels at zoom 1 gives 0.5, twice as
					// close.
					zoomCamera(new Vector3((pointer1.x + pointer2.x) / 2f, (pointer1.y + pointer2.y) / 2f, 0),
							oldScale * initialPointer1.dst(initialPointer2) / pointer1.dst(pointer2));
				}
			}

			// Zooms while keeping the world point under the anchor fixed. It unprojects the anchor
			// before and after changing the zoom, clamped to 0.004 to 1.5, and moves the camera by
			// the difference.
			private void zoomCamera(Vector3 anchor, float newZoom) {

				zoomOpenGLCam.update();

				Vector3 anchorWorldPos = zoomOpenGLCam.unproject(anchor.cpy()).cpy();

				zoomOpenGLCam.zoom = Math.min(1.5f, Math.max(newZoom, 0.004f));

				zoomOpenGLCam.update();

				Vector3 newAnchorWorldPos = zoomOpenGLCam.unproject(anchor.cpy()).cpy();

				zoomOpenGLCam.position.add(anchorWorldPos.cpy().add(newAnchorWorldPos.cpy().scl(-1)));
			}

			@Override
			public void fling(InputEvent event, float vX, float vY, int button) {
				// A fling sets the camera velocity only with no sticker selected, outside start
				// mode 14 and not right after a pinch. A 2000 px/s fling at zoom 1 gives 20 world
				// units per frame against the fling direction.
				if (selectedActor == null && mode != 14 && TimeUtils.millis() - pinchTime > 100) {
					velX = -vX * 0.01f * zoomOpenGLCam.zoom;
					velY = -vY * 0.01f * zoomOpenGLCam.zoom;
				}
			}

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Any new touch drops the pinch baseline so the next pinch callback starts fresh.
				lastVector = null;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				lastVector = null;
			}
		});
		overlayStage.addActor(catchAll); //overlayStage is handled AFTER stickerStage


		flipImage = new Image(assetManager.get("textures/sticker-flip.png", Texture.class));
		flipImage.setZIndex(10000);
		flipImage.setVisible(false);
		flipImage.setSize(buttonSize / 1.8f, buttonSize / 1.8f);
		flipImage.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// flip(true, false) toggles the region's horizontal flip, so a second tap restores
				// the original. The cast assumes the selected sticker is an Image with a
				// TextureRegionDrawable.
				if (selectedActor != null) {
					((TextureRegionDrawable) ((Image) selectedActor).getDrawable()).getRegion().flip(true, false);
				}
			}
		});
		stickerStage.addActor(flipImage);

		closeImage = new Image(assetManager.get("textures/sticker-close.png", Texture.class));
		closeImage.setZIndex(10000);
		closeImage.setVisible(false);
		closeImage.setSize(buttonSize / 1.8f, buttonSize / 1.8f);
		closeImage.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hides the handles and removes the sticker from stickerStage before clearing the
				// selection.
				if (selectedActor != null) {
					setControlButtonsForSelectedActorState(false);
					closeImage.setVisible(false);
					rotateImage.setVisible(false);
					scaleImage.setVisible(false);
					flipImage.setVisible(false);

					selectedActor.remove();
					if (selectedActor instanceof ItemImage) {
						((ItemImage) selectedActor).getUnloadOnRemoval();
					}
					selectedActor = null;
				}
			}
		});
		stickerStage.addActor(closeImage);

		rotateImage = new Image(assetManager.get("textures/sticker-rotate.png", Texture.class));
		rotateImage.setZIndex(10000);
		rotateImage.setVisible(false);
		rotateImage.setSize(buttonSize / 1.8f, buttonSize / 1.8f);
		rotateImage.addListener(new ClickListener() {
			float prevX;
			float prevY;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Start point of the handle drag in stage coordinates; each drag step measures the
				// angle from here.
				prevX = event.getStageX();
				prevY = event.getStageY();
				Gdx.app.debug("AI Green Screen", "Touchdown x: " + event.getStageX() + ", y: " + event.getStageY());

				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float stageX, float stageY, int pointer) {
				if (selectedActor != null) {

					float originalRotation = selectedActor.getRotation();
					selectedActor.setRotation(0);

					//unrotated bottom-left corner in stage coordinates...
					Vector2 rotationOrigin = selectedActor.localToStageCoordinates(new Vector2(0, 0));

					//...moved to the scaled center
					rotationOrigin.x += selectedActor.getWidth() / 2f * selectedActor.getScaleX();
					rotationOrigin.y += selectedActor.getHeight() / 2f * selectedActor.getScaleY();//uses bottom-left as 0,0
					selectedActor.setRotation(originalRotation);

					// Unit vectors from the sticker centre to the previous and current touch;
					// their angle difference is the rotation of this drag step.
					Vector2 vector1 = new Vector2(prevX - rotationOrigin.x, prevY - rotationOrigin.y).nor();
					Vector2 vector2 = new Vector2(event.getStageX() - rotationOrigin.x, event.getStageY() - rotationOrigin.y).nor();
					double angle = Math.atan2(vector1.y, vector1.x) - Math.atan2(vector2.y, vector2.x);

					selectedActor.rotateBy(((float)angle) * -57.295776f);

					prevX = event.getStageX();
					prevY = event.getStageY();
				}
			}
		});
		stickerStage.addActor(rotateImage);

		scaleImage = new Image(assetManager.get("textures/sticker-scale.png", Texture.class));
		scaleImage.setZIndex(10000);
		scaleImage.setVisible(false);
		scaleImage.setSize(buttonSize / 1.8f, buttonSize / 1.8f);
		scaleImage.addListener(new ClickListener() {
			float prevX,prevY;

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				prevX = event.getStageX();
				prevY = event.getStageY();
				Gdx.app.debug("AI Green Screen", "Touchdown x: " + event.getStageX() + ", y: " + event.getStageY());

				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float stageX, float stageY, int pointer) {
				if (selectedActor != null) {
					float originalRotation = selectedActor.getRotation();
					selectedActor.setRotation(0);
					Vector2 rotationOrigin = selectedActor.localToStageCoordinates(new Vector2(0, 0));
					rotationOrigin.x += selectedActor.getWidth() / 2f * selectedActor.getScaleX();
					rotationOrigin.y += selectedActor.getHeight() / 2f * selectedActor.getScaleY();

					selectedActor.setRotation(originalRotation);

					// Distances from the sticker centre to the previous and current touch. A drag
					// from 100 to 150 pixels away multiplies the scale by 1.5. The check on
					// prevDist skips steps starting almost on the centre, where the ratio would
					// blow up.
					float prevDist = new Vector2(prevX - rotationOrigin.x, prevY - rotationOrigin.y).len();
					float currentDist = new Vector2(event.getStageX() - rotationOrigin.x, event.getStageY() - rotationOrigin.y).len();

					if (prevDist > 1) {
						selectedActor.setScale(currentDist / prevDist * selectedActor.getScaleX());
						if (selectedActor.getScaleX() < 1f / 8f) {
							selectedActor.setScale(1f / 8f);
						}
					}

					prevX = event.getStageX();
					prevY = event.getStageY();
				}
			}
		});
		stickerStage.addActor(scaleImage);

		confirm = assetManager.get("textures/backtomainmenuconfirm.png", Texture.class);

		// The confirm image fills the stage width and is centred vertically. On a 1080 by 1920
		// stage the scale is 1, the height 545 and the y position (1920 - 545) / 2 = 687.5.
		float confirmScale = stage.getWidth() / CONFIRM_ORIGINAL_WIDTH;
		confirmHeight = confirmScale * CONFIRM_ORIGINAL_HEIGHT;
		confirmWidth = confirmScale * CONFIRM_ORIGINAL_WIDTH;
		confirmYpos = (stage.getHeight() - confirmHeight)/2;

		// Shadows the field of the same name. This size (192 on a 1080-wide screen) sets the
		// effect buttons, the scroller height and controlButtonSize.
		int buttonSize = (int) (192 * scaleFactor);

		scrollTable = new Table();
		scrollPane = new ScrollPane(scrollTable, skin);
		// A ScrollPane built from a skin uses the skin's shared style object, so this background
		// also applies to other panes from the same skin, such as the sticker list.
		scrollPane.getStyle().background = new TiledDrawable(new TextureRegion(assetManager.get("textures/transparent.png", Texture.class)));
		scrollPane.setScrollingDisabled(false,true);

		if (inputMode == IMAGE_MODE) {
			currentEffectIndex = 0;
		} else {
			currentEffectIndex = 0;
		}

		// Must be set before loadEffectImages, which marks the button for this index as selected.
		currentEffectName = effectNameArray[currentEffectIndex];

		loadEffectImages(buttonSize,currentEffectIndex);

		scrollPane.setPosition(0, 0);
		scrollPane.setSize(Gdx.graphics.getWidth(),buttonSize);
		scrollPane.setOrigin(Gdx.graphics.getWidth() / 2, buttonSize / 2);
		stage.addActor(scrollPane);
		scrollPane.setVisible(false);
		scrollPane.validate();
		// Scrolls so 1.25 buttons show to the left of the default effect. Table index 5 gives 3.75
		// × 192 = 720 pixels; indices up to 1 stay at 0.
		scrollPane.setScrollX(Math.max(0, defaultEffectTableIndex - 1.25f) * buttonSize);//always show a bit of the list to the left
		//start scroller at default effect index


		controlButtonSize = buttonSize * 0.75f;

		saveButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-save.png",
				Texture.class))));
		saveButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(saveButton);
		// Top-right corner with a margin of a quarter button: x = stage width - 1.25 × button
		// width.
		saveButton.setPosition(stage.getWidth() - saveButton.getWidth() / 4f - saveButton.getWidth(), stage.getHeight() - saveButton.getHeight() / 4f - saveButton.getHeight());

		saveButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Save acts only in idle mode 4. Image input goes to mode 6 (still or
				// image-to-video save), video input to mode 15 (render screen).
				if (mode == 4) {
					Gdx.app.debug(TAG, "Shutter button touchdown");

					if (saveButton != null) {
						saveButton.setVisible(false);
					}

					if (inputMode == IMAGE_MODE) {
						mode = 6;
					} else {
						mode = 15;
					}
				}
				return true;
			}
		});
		saveButton.setVisible(false);

		editButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-edit.png",
				Texture.class))));
		editButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(editButton);
		editButton.setPosition(stage.getWidth() - editButton.getWidth() / 4f - editButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f);

		editButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Mode 9 opens the mask editor on the next frame.
					mode = 9;
				}
				return true;
			}
		});
		editButton.setVisible(false);

		trimButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-trim.png",
				Texture.class))));
		trimButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(trimButton);
		// Trim, crop and background type share one position. Trim is for video input. In image
		// mode selectEffect never shows crop and background type together, since no index has both
		// effectSupportsCrop and effectRequiresFluidHardware set.
		trimButton.setPosition(stage.getWidth() - trimButton.getWidth() / 4f - trimButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f + editButton.getHeight() + editButton.getHeight() / 4f);

		trimButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Mode 19 frees the current results and opens the trim view.
					mode = 19;
				}
				return true;
			}
		});
		trimButton.setVisible(false);

		cropButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-crop.png",
				Texture.class))));
		cropButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(cropButton);
		cropButton.setPosition(stage.getWidth() - cropButton.getWidth() / 4f - cropButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f + editButton.getHeight() + editButton.getHeight() / 4f);

		cropButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Mode 12 opens the crop tool with the current mask and effect texture.
					mode = 12;
				}
				return true;
			}
		});
		cropButton.setVisible(false);

		bgrTypeButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrphoto.png",
				Texture.class))));
		bgrTypeButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(bgrTypeButton);
		bgrTypeButton.setPosition(stage.getWidth() - bgrTypeButton.getWidth() / 4f - bgrTypeButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f + editButton.getHeight() + editButton.getHeight() / 4f);

		bgrTypeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Cycles 0, 1, 2 (photo, black, white). Only the photo background keeps the
					// add-colour button. Every step resets addColor to true and asks the fluid
					// shader to re-initialise.
					bgrType++;
					if (bgrType > 2) {
						bgrType = 0;
					}

					if (bgrType == 0) {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrphoto.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("photo background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), FLOAT_UP);
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-addcolor.png",
								Texture.class))));
						addColorButton.setVisible(true);
						addColor = true;
						reloadFluid = true;
					} else if (bgrType == 1) {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrblack.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("black background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), FLOAT_UP);
						addColorButton.setVisible(false);
						addColor = true;
						reloadFluid = true;
					} else {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrwhite.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("white background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), FLOAT_UP);
						addColorButton.setVisible(false);
						addColor = true;
						reloadFluid = true;
					}

					event.stop();
				} else {
					return true;
				}
				return true;
			}
		});
		bgrTypeButton.setVisible(false);

		addColorButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-addcolor.png",
				Texture.class))));
		addColorButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(addColorButton);
		addColorButton.setPosition(stage.getWidth() - addColorButton.getWidth() / 4f - addColorButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f
				+ editButton.getHeight() + editButton.getHeight() / 4f + bgrTypeButton.getHeight() + bgrTypeButton.getHeight() / 4f);

		addColorButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Toggles whether the fluid effect adds colour, updates the icon and forces a
					// fluid re-init with the colour scheme kept.
					if (addColor) {
						addColor = false;
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-dontaddcolor.png",
								Texture.class))));
						reloadFluid = true;
						randomizeColorScheme = false;
						addFloatText("don't add color", addColorButton.getX(), addColorButton.getY() + addColorButton.getHeight(), FLOAT_UP);
					} else {
						addColor = true;
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-addcolor.png",
								Texture.class))));
						reloadFluid = true;
						randomizeColorScheme = false;
						addFloatText("add color", addColorButton.getX(), addColorButton.getY() + addColorButton.getHeight(), FLOAT_UP);
					}

					event.stop();
				} else {
					return true;
				}
				return true;
			}
		});
		addColorButton.setVisible(false);


		// Invisible full-screen blocker raised with the settings panel. Its touchDown returns
		// true, so touches cannot reach the controls underneath.
		settingsCatchAll = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/white.png", Texture.class))));
		settingsCatchAll.setColor(new Color(0));
		settingsCatchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		settingsCatchAll.setPosition(0, 0);
		settingsCatchAll.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				Gdx.app.debug(TAG, "settingsCatchAll touchDown");
				return true;
			}
		});
		settingsCatchAll.setVisible(false);
		stage.addActor(settingsCatchAll);

		settingsTable = new Table();
		settingsTable.setBackground(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/white.png", Texture.class))));
		settingsTable.setColor(new Color(0x1a1a1af8));
		settingsTable.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Starts one screen height below the visible area; mode 24 slides it up to 0.
		settingsTable.setPosition(0, -Gdx.graphics.getHeight());
		settingsTable.setVisible(false);
		settingsTable.setTouchable(Touchable.enabled);
		settingsTable.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				Gdx.app.debug(TAG, "settingsTable touchDown");
				return true;
			}
		});
		stage.addActor(settingsTable);

		settingsButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-menu.png",
				Texture.class))));
		settingsButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(settingsButton);
		settingsButton.setPosition(settingsButton.getWidth() / 4f, scrollPane.getHeight() + controlButtonSize / 2f);

		settingsButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Open only from idle, so the panel cannot start during processing or saving.
					openSettings();
				}
				return true;
			}
		});
		settingsButton.setVisible(false);


		// Same touch-blocking layer as settingsCatchAll, used for the sticker menu.
		stickersCatchAll = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/white.png", Texture.class))));
		stickersCatchAll.setColor(new Color(0));
		stickersCatchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		stickersCatchAll.setPosition(0, 0);
		stickersCatchAll.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				Gdx.app.debug(TAG, "stickersCatchAll touchDown");
				return true;
			}
		});
		stickersCatchAll.setVisible(false);
		stage.addActor(stickersCatchAll);

		stickersTable = new Table();
		stickersTable.setBackground(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/white.png", Texture.class))));
		stickersTable.setColor(new Color(0x1a1a1af8));
		stickersTable.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		stickersTable.setPosition(0, -Gdx.graphics.getHeight());
		stickersTable.setVisible(false);
		stickersTable.setTouchable(Touchable.enabled);
		stickersTable.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				Gdx.app.debug(TAG, "stickersTable touchDown");
				return true;
			}
		});
		stage.addActor(stickersTable);

		stickersButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-sticker.png",
				Texture.class))));
		stickersButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(stickersButton);
		stickersButton.setPosition(stickersButton.getWidth() / 4f, scrollPane.getHeight() + controlButtonSize / 2f + settingsButton.getHeight() + settingsButton.getHeight() / 4f);

		stickersButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Populates and slides in the sticker menu (mode 27).
					openStickersMenu();
				}
				return true;
			}
		});
		stickersButton.setVisible(false);
		maskMode = LocalStats.getInstance().getModelSensitivity();

		noiseTexture = assetManager.get("textures/noise.png", Texture.class);
	}

    /**
     * Returns whichever instance was constructed last, or null before any.
     */
    public static synchronized ImageEditScreen getInstance() {
        return instance;
    }

    /**
     * Places a new sticker at a screen point with y measured from the bottom. It is scaled to fill
     * at most half the stage in each direction, times the zoom so it looks the same size at any
     * zoom. A 256 by 256 texture on a 1080 by 1920 stage gets min(2.11, 3.75) = 2.11.
     */
    void addSticker(float screenX, float screenY) {
        Vector3 actorWorldLocation = unproject(screenX, screenY);
        Actor actor = new ItemImage(assetManager.get("textures/noise.png", Texture.class));
        actor.setOrigin(actor.getWidth() / 2, actor.getHeight() / 2);
        actor.setPosition(actorWorldLocation.x, actorWorldLocation.y, Align.center);
        float scale = Math.min((stickerStage.getWidth() * .5f / actor.getWidth()),
                (stickerStage.getHeight() * .5f / actor.getHeight())) * zoomOpenGLCam.zoom;
        actor.setScale(scale);
        actor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Pinned stickers ignore touches. Returning false lets the touch continue to
                // catchAll, which uses touchedActor to keep this selection.
                if (((ItemImage) (event.getTarget())).getPinned()) return false;

                selectedActor = (Image)event.getTarget();
                setControlButtonsForSelectedActorState(true);
                touchedActor = true;
                return false;
            }
        });
        stickerStage.addActor(actor);
        // Raise the handles again, since the new sticker was added above them.
        closeImage.setZIndex(10000);
        rotateImage.setZIndex(10000);
        scaleImage.setZIndex(10000);
        flipImage.setZIndex(10000);
        selectedActor = actor;
        setControlButtonsForSelectedActorState(true);
    }


    /**
     * Rebuilds the panel from the current stored settings before sliding it in, so the pending
     * edited values start from what is saved.
     */
    void openSettings() {
        populateSetting();
        // settings panel is sliding in
        mode = 24;
        // Off-screen start of the slide; mode 24 moves it up each frame.
        settingsY = -Gdx.graphics.getHeight();
        settingsCatchAll.setVisible(true);
        settingsCatchAll.toFront();
        settingsTable.setVisible(true);
        settingsTable.toFront();
    }

    /**
     * Mode 26 slides the panel out, or jumps it out when smoothClose is false, and only then
     * applies the edited settings.
     */
    void closeSettings(boolean smoothClose) {
        // settings panel is closing
        mode = 26;
        smoothSettingsClose = smoothClose;
    }


    /**
     * Clears and refills the settings table: back button, then rows of a small icon
     * (right-aligned) and a label, then the AI resolution and sensitivity choices. Each listener
     * only changes pending values and icons; nothing is stored until the panel closes.
     */
    void populateSetting() {
        settingsTable.clearChildren();
        float pad = controlButtonSize / 4;
        float size = controlButtonSize;
        settingsTable.pad(pad);
        settingsTable.top();
        Image image = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-back.png", Texture.class))));
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                closeSettings(true);
                event.stop();
                return true;
            }
        });
        // The back button spans both columns so the icon-plus-label rows below line up under it.
        settingsTable.add(image).colspan(2).prefWidth(controlButtonSize).prefHeight(controlButtonSize).align(Align.left).padBottom(2 * pad).expandX();
        settingsTable.row();
        image = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-rate.png", Texture.class))));
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.rateInStore();
                event.stop();
                return true;
            }
        });
        settingsTable.add(image).prefWidth(size / 2).prefHeight(size / 2).padBottom(pad).padRight(pad).align(Align.right);
        Label.LabelStyle style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        Label label = new Label("Send beta feedback", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.rateInStore();
                event.stop();
                return true;
            }
        });
        settingsTable.add(label).prefWidth(size * 3).prefHeight(size / 2).padBottom(pad).align(Align.center).align(Align.left).expandX();
        settingsTable.row();
        image = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-tellfriend.png", Texture.class))));
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.shareSocial("https://play.google.com/store/apps/details?id=com.drabelia.aigreenscreen", "AI Green Screen is cool!");
                event.stop();
                return true;
            }
        });
        settingsTable.add(image).prefWidth(size / 2).prefHeight(size / 2).padBottom(pad).padRight(pad).align(Align.right);
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Share AI Green Screen", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.shareSocial("https://play.google.com/store/apps/details?id=com.drabelia.aigreenscreen", "AI Green Screen is cool!");
                event.stop();
                return true;
            }
        });
        settingsTable.add(label).prefWidth(size * 3).prefHeight(size / 2).padBottom(pad).align(Align.center).align(Align.left).expandX();
        settingsTable.row();
        image = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-privacy.png", Texture.class))));
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.openWebPage("http://appmaker.example/aigreenscreen-privacy-policy.html");
                event.stop();
                return true;
            }
        });
        settingsTable.add(image).prefWidth(size / 2).prefHeight(size / 2).padBottom(pad).padRight(pad).align(Align.right);
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("View privacy policy", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                platformAPI.openWebPage("http://appmaker.example/aigreenscreen-privacy-policy.html");
                event.stop();
                return true;
            }
        });
        settingsTable.add(label).prefWidth(size * 3).prefHeight(size / 2).padBottom(pad).align(Align.center).align(Align.left).expandX();
        settingsTable.row();

        Table leftTable = new Table();
        settingsTable.add(leftTable).colspan(2).fillX();
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Image AI: ", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                event.stop();
                return true;
            }
        });
        leftTable.add(label).prefHeight(size).padTop(pad).padBottom(pad).align(Align.center).align(Align.left);
        // The stored resolution picks which of the two buttons starts highlighted.
        editedImageResolution = LocalStats.getInstance().getImageModelResolution();
        if (editedImageResolution == 257) {
            imageFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-faston.png", Texture.class))));
        } else {
            imageFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-fastoff.png", Texture.class))));
        }
        imageFastButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                // Only the pending value changes here; mode 26 stores it and recomputes the mask
                // if it applies to the current input mode.
                editedImageResolution = 257;
                imageFastButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-faston.png", Texture.class))));
                imageAccurateButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateoff.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        leftTable.add(imageFastButton).prefWidth(size * 2).prefHeight(size).padTop(pad).padBottom(pad).align(Align.left).padRight(pad);
        if (editedImageResolution == 513) {
            imageAccurateButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateon.png", Texture.class))));
        } else {
            imageAccurateButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateoff.png", Texture.class))));
        }
        imageAccurateButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedImageResolution = 513;
                imageAccurateButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateon.png", Texture.class))));
                imageFastButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-fastoff.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        leftTable.add(imageAccurateButton).prefWidth(size * 2).prefHeight(size).padTop(pad).padBottom(pad).align(Align.left).expandX();
        settingsTable.row();

        Table rightTable = new Table();
        settingsTable.add(rightTable).colspan(2).fillX();
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Video AI: ", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                event.stop();
                return true;
            }
        });
        rightTable.add(label).prefHeight(size).padBottom(pad).align(Align.center).align(Align.left);
        editedVideoResolution = LocalStats.getInstance().getVideoModelResolution();
        if (editedVideoResolution == 257) {
            videoFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-faston.png", Texture.class))));
        } else {
            videoFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-fastoff.png", Texture.class))));
        }
        videoFastButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedVideoResolution = 257;
                videoFastButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-faston.png", Texture.class))));
                videoAccurateButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateoff.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        rightTable.add(videoFastButton).prefWidth(size * 2).prefHeight(size).padBottom(pad).align(Align.left).padRight(pad);
        if (editedVideoResolution == 513) {
            videoAccurateButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateon.png", Texture.class))));
        } else {
            videoAccurateButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateoff.png", Texture.class))));
        }
        videoAccurateButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedVideoResolution = 513;
                videoAccurateButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-accurateon.png", Texture.class))));
                videoFastButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-fastoff.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        rightTable.add(videoAccurateButton).prefWidth(size * 2).prefHeight(size).padBottom(pad).align(Align.left).expandX();
        settingsTable.row();

        Table nextToTable = new Table();
        settingsTable.add(nextToTable).colspan(2).fillX();
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("AI sensitivity: ", style);
        nextToTable.add(label).prefHeight(size).padBottom(pad).align(Align.left).expandX();

        // The three sensitivity rows act like radio buttons. Each listener selects its own icon
        // and clears the other two, so all three buttons must exist before any tap, which they do
        // once this method finishes.
        editedModelSensitivity = LocalStats.getInstance().getModelSensitivity();
        settingsTable.row();
        Table maskModeTable = new Table();
        settingsTable.add(maskModeTable).colspan(2).fillX();
        if (editedModelSensitivity == 2) {
            masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
        } else {
            masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
        }
        masktechMode2Button.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedModelSensitivity = 2;
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        maskModeTable.add(masktechMode2Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padLeft(pad).padRight(pad).align(Align.left);
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Detect all objects", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedModelSensitivity = 2;
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        maskModeTable.add(label).prefHeight(controlButtonSize / 2).padLeft(pad).align(Align.left).expandX();
        maskModeTable.row();

        if (editedModelSensitivity == 1) {
            masktechMode1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
        } else {
            masktechMode1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
        }
        masktechMode1Button.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedModelSensitivity = 1;
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        maskModeTable.add(masktechMode1Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padTop(pad / 2).padLeft(pad).padRight(pad).align(Align.left);
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Detect people and vehicles", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedModelSensitivity = 1;
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        maskModeTable.add(label).prefHeight(controlButtonSize / 2).padLeft(pad).padTop(pad / 2).align(Align.left).expandX();
        maskModeTable.row();

        if (editedModelSensitivity == 0) {
            masktechMode0Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
        } else {
            masktechMode0Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
        }
        masktechMode0Button.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedModelSensitivity = 0;
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                event.stop();
                return true;
            }
        });
        maskModeTable.add(masktechMode0Button).prefWidth(controlButtonSize / 2).prefHeight(controlButtonSize / 2).padTop(pad / 2).padLeft(pad).padRight(pad).align(Align.left);
        style = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
        label = new Label("Detect people only", style);
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                event.stop();
                editedModelSensitivity = 0;
                masktechMode0Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
                masktechMode1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                masktechMode2Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
                return true;
            }
        });
        maskModeTable.add(label).prefHeight(controlButtonSize / 2).padLeft(pad).padTop(pad / 2).align(Align.left).expandX();
    }

	public MainApp getMainApp() {
		return mainApp;
	}

	/**
	 * Releases the textures and pixmaps this screen created, the background, the sticker asset
	 * manager and the platform model and shader resources. Assets taken from the shared common
	 * asset manager are left alone.
	 */
	@Override
	public void dispose() {
		Gdx.app.log(TAG, "EditScreen: dispose");

		skin.dispose();
		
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

		if (maskPixmap != null) {
			maskPixmap.dispose();
			maskPixmap = null;
		}

		if (blurredMaskPixmap != null) {
			blurredMaskPixmap.dispose();
			blurredMaskPixmap = null;
		}
		
		if (videoFramePixmap != null) {
			videoFramePixmap.dispose();
			videoFramePixmap = null;
		}

		// Also frees the still background taken over through setBackgroundPixmap.
		disposeBackground();
		platformAPI.disposeTensorFlow();
		platformAPI.disposeGraphics();
		platformAPI.disposeFluidShader();
		if (fluidFBO != null) {
			fluidFBO.dispose();
			fluidFBO = null;
		}
		
		stickersAssetManager.dispose();
		stickersAssetManager = null;
	}

	/**
	 * Returns the first scaled hit area containing the pointer, with the touch position inside it
	 * as 0 to 1 fractions, or null if none contains it. With the confirm dialog (1080 by 545 at y
	 * 687.5 on a 1920-high screen), a touch at x 810, 960 from the top hits area 0 with both
	 * fractions 0.5.
	 */
	TouchHitInfo resolveTouchHit(int pointer, Rectangle [] hitAreas, float xMultiplier, float yMultiplier, float xOffset, float yOffset) {
		TouchHitInfo touch = new TouchHitInfo();
		// Flip Y:
		float unprojectedY = Gdx.graphics.getHeight() - Gdx.input.getY(pointer);

		for (int i = 0; i < hitAreas.length; i++) {
			Rectangle r = new Rectangle(hitAreas[i].x * xMultiplier, hitAreas[i].y * yMultiplier, hitAreas[i].width * xMultiplier, hitAreas[i].height * yMultiplier);
			if (r.contains(Gdx.input.getX(pointer) - xOffset, unprojectedY - yOffset)) {
				touch.button = i;
				
				touch.xRelative = (Gdx.input.getX(pointer) - xOffset - hitAreas[i].x * xMultiplier) / (hitAreas[i].width * xMultiplier);
				touch.yRelative = (unprojectedY - yOffset - hitAreas[i].y * yMultiplier) / (hitAreas[i].height * yMultiplier);
				
				Gdx.app.debug(TAG, "xRelative " + touch.xRelative);
				Gdx.app.debug(TAG, "yRelative " + touch.yRelative);
				
				return touch;
			}
		}
		return null;
	}

	/**
	 * Draws the spinner centred and scaled to half the smaller screen side, with the text wrapped
	 * to 80% of the width and centred. The caller must have begun the batch. Each call turns the
	 * spinner 120 degrees per second of delta.
	 */
	void drawProgress(float delta, String text) {
		// Spinner fills half of the smaller screen dimension
		float spinScale = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) * 0.5f / progress.getWidth();
		
		batch.draw(progress, Gdx.graphics.getWidth() / 2 - progress.getWidth() / 2, Gdx.graphics.getHeight() / 2 - progress.getHeight() / 2, progress.getWidth() / 2, progress.getHeight() / 2, progress.getWidth(),
				progress.getHeight(), spinScale, spinScale, progressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);

		mainApp.fontNormal.setColor(1, 1, 1, 1.0f);
		mainApp.fontNormal.draw(batch, text, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.4f, Gdx.graphics.getHeight() / 2.0f,
				Gdx.graphics.getWidth() * 0.8f, 1, true);
		progressRotation -= 120.0f * delta;
	}

	void drawInfoImageToVideo(float delta, float progress) {
		GlyphLayout layout = new GlyphLayout(mainApp.fontNormal, stopText);
		mainApp.fontNormal.setColor(1, 1, 1, 1);
		mainApp.fontNormal.draw(batch, stopText, stage.getWidth() / 2 - layout.width / 2, stage.getHeight() - controlButtonSize * 2);

		// progress is a 0 to 1 fraction of the export length; 0.5 of a 14-second export reads
		// 7.00/14.00 sec.
		String savedText = String.format("Video saved: %.2f/%.2f sec", progress * exportedImageToVideoLength,
				exportedImageToVideoLength);
		layout = new GlyphLayout(mainApp.fontNormal, savedText);
		mainApp.fontNormal.draw(batch, savedText, stage.getWidth() / 2 - layout.width / 2,
				stage.getHeight() - controlButtonSize * 2 + layout.height * 2);
	}
	
	/**
	 * The menu slides in during mode 27 and sits open in mode 28, which is the only state where
	 * the plus and sticker-pack buttons react.
	 */
	void openStickersMenu() {
		populateStickersMenu();
		mode = 27;
		stickersY = -Gdx.graphics.getHeight();
		stickersCatchAll.setVisible(true);
		stickersCatchAll.toFront();
		stickersTable.setVisible(true);
		stickersTable.toFront();
	}
	
	public void closeStickersMenu(boolean smoothClose) {	// Called by the back button and after adding a sticker
		mode = 29;
		smoothStickersClose = smoothClose;
	}
	
	/**
	 * Rebuilds the whole sticker menu, including a new scroll table and a new
	 * CustomStickerManager. The trashcan calls it after deleting files, so the list reflects what
	 * remains.
	 */
	void populateStickersMenu() {
		stickersTable.clear();
		
		float pad = controlButtonSize / 4.0f;
		float spacer = controlButtonSize;
		
		stickersTable.pad(pad);
		stickersTable.top();
		
		// TOP-LEFT:
		Image backImage = new Image(new TextureRegionDrawable(new TextureRegion(
				assetManager.get("textures/button-back.png", Texture.class))));
		backImage.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				closeStickersMenu(true);
				event.stop();
				return true;
			}
		});
		stickersTable.add(backImage).colspan(1).minWidth(controlButtonSize).minHeight(controlButtonSize)
				.prefWidth(controlButtonSize).prefHeight(controlButtonSize).align(Align.left).padBottom(pad).expandX();
		
		// TOP-RIGHT:
		Image sendFromWhatsaapImage = new Image(new TextureRegionDrawable(new TextureRegion(
				assetManager.get("textures/button-whatsapp.png", Texture.class))));
		sendFromWhatsaapImage.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Starts the sticker pack export through modes 32 and 33 when the menu is idle.
				if (mode == 28)
					mode = 32;
				event.stop();
				return true;
			}
		});
		stickersTable.add(sendFromWhatsaapImage).colspan(1).minWidth(controlButtonSize).minHeight(controlButtonSize)
				.prefWidth(controlButtonSize*2).prefHeight(controlButtonSize).align(Align.right).padBottom(pad).expandX();
		
		// ROW
		stickersTable.row();
		
		// MIDDLE ROW
		stickersScrollTable = new Table();
		stickersScrollTable.pad(0);
		stickersScrollPane = new ScrollPane(stickersScrollTable, skin);
		stickersScrollPane.getStyle().background = new TiledDrawable(new TextureRegion(assetManager.get("textures/transparent.png", Texture.class))); 
		// Horizontal scrolling is disabled; the grid scrolls only vertically.
		stickersScrollPane.setScrollingDisabled(true, false);
		stickersTable.add(stickersScrollPane).colspan(2).align(Align.topLeft).expandY();
		
		customStickerManager = new CustomStickerManager();
		loadStickers();
		
		// ROW
		stickersTable.row();
		
		// BOTTOM ROW
		Image plusImage = makePlusButton();
		
		plusAndTrashcanCell = stickersTable.add(plusImage).colspan(2).minWidth(controlButtonSize).minHeight(controlButtonSize)
				.prefWidth(controlButtonSize).prefHeight(controlButtonSize).align(Align.center).padTop(pad).expandX();
	}
	
	Image makePlusButton() {
		Image plusImage = new Image(new TextureRegionDrawable(new TextureRegion(
				assetManager.get("textures/button-plus.png", Texture.class))));
		plusImage.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Mode 30 turns the current effect into a new custom sticker.
				if (mode == 28)
					mode = 30;
				event.stop();
				return true;
			}
		});
		
		return plusImage;
	}

	
	Image makeTrashcanButton() {
		Image trashcanImage = new Image(new TextureRegionDrawable(new TextureRegion(
				assetManager.get("textures/button-trashcan.png", Texture.class))));
		trashcanImage.addListener(new InputListener() {
			// Deletes the files of each marked custom sticker, then rebuilds the menu. The rebuild
			// resets numSelectedStickers to 0, so controlTrashcan puts the plus button back.
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				event.stop();
				for(Actor a : stickersScrollTable.getChildren()) {
					Gdx.app.debug("AIGreenScreen", "Actor: " + a);
					if(a instanceof StickerImage) {
						StickerImage s = (StickerImage)a;
						if(s.isSelected()) {
							customStickerManager.deleteThumbTexture(s.getThumbPath());
							customStickerManager.deleteStickerTexture(s.getFilePath());
							numSelectedStickers--;
						}
					}
					
				}
				populateStickersMenu();
				controlTrashcan();
				return true;
			}
		});
		
		return trashcanImage;
	}
	
	void controlTrashcan() {
		if(numSelectedStickers > 0)
			plusAndTrashcanCell.setActor(makeTrashcanButton());
		else
			plusAndTrashcanCell.setActor(makePlusButton());
	}
	
	/**
	 * Resets the grid's column and selection counters, then adds built-in stickers (loaded
	 * synchronously) before the custom ones.
	 */
	public void loadStickers() {
		stickersAddedInRow = 0;
		numSelectedStickers = 0;
		
		loadStickerAssets(defaultStickers);
		createStickers(defaultStickers);
		createCustomStickers();
	}
	
	public void loadStickerAssets(String[] assetFiles) {
		TextureLoader.TextureParameter textureParams = new TextureLoader.TextureParameter();
		textureParams.minFilter = Texture.TextureFilter.Linear;
		textureParams.magFilter = Texture.TextureFilter.Linear;

		for (int i = 0; i < assetFiles.length; i++) 
  			stickersAssetManager.load("textures/stickers/" + assetFiles[i] + ".png", Texture.class, textureParams);

		// Blocks the render thread until every queued sticker texture is loaded, so the get calls
		// in createStickers can follow directly.
		stickersAssetManager.finishLoading();
	}
	
	// First add stickers with status 1, then those with status -1 or 2
	public void createStickers(String[] assetFiles) {
		int stickerSize = calcStickerSize();

		// Two passes over the same list, so stickers with status 1 come first. A status outside 1,
		// -1 and 2 matches neither pass, and that sticker is not shown.
		for(int phase = 0; phase < 2; phase++)
		{
			for (int i = 0; i < assetFiles.length; i++) {
				StickerImage stickerImg = null;
				int status = StickerStatusManager.getInstance().getStickerStatus(assetFiles[i]);
				
				if (phase == 0 && status == 1) {
					stickerImg = new StickerImage(assetManager, stickersAssetManager.get("textures/stickers/" + assetFiles[i] + ".png", Texture.class), stickerSize, null, null, status);
				} else if (phase == 1 && (status == -1 || status == 2)) {
					
					stickerImg = new StickerImage(assetManager, stickersAssetManager.get("textures/stickers/" + assetFiles[i] + ".png", Texture.class), stickerSize, null, null, status);
				} else {
					continue;
				}

				stickerImg.setScaling(Scaling.fit);
				stickerImg.setName(assetFiles[i]);

				addStickerImageToTable(stickerImg, status != 1);
			}
		}
	}
	
	public void createCustomStickers() {
		int stickerSize = calcStickerSize();
		for (int i = 0; i < customStickerManager.getThumbTextures().size; i++) {
			// Custom stickers get status -2 and keep both the thumbnail path and the full sticker
			// path; a tap later loads the full image from that path.
			StickerImage stickerImg = new StickerImage(assetManager, customStickerManager.getThumbTextures().get(i), stickerSize, customStickerManager.getThumbPaths().get(i), customStickerManager.convertThumbPathToStickerPath(customStickerManager.getThumbPaths().get(i)), -2);
			stickerImg.setName(customStickerManager.getThumbPaths().get(i));
			addStickerImageToTable(stickerImg, true);
		}
	}
	
	public void addTableCustomStickerFromFile(CustomStickerManager.StickerFiles stickerFiles) {
		int stickerSize = calcStickerSize();
		StickerImage stickerImage = new StickerImage(assetManager, customStickerManager.createStickerTextureFromFile(stickerFiles.thumbHandle), stickerSize, stickerFiles.thumbHandle.path(), stickerFiles.handle.path(), -2);
		stickerImage.setName(stickerFiles.thumbHandle.path());
		addStickerImageToTable(stickerImage, true);
	}
	
	/**
	 * Three columns across the stage width minus the table padding on both sides. With 1080 wide
	 * and controlButtonSize 144: (1080 - 2 × 36) / 3 = 336.
	 */
	public int calcStickerSize() {
		return (int) ((stickerStage.getWidth() - (controlButtonSize / 4.0f) * 2) / 3);
	}
	
	/**
	 * Adds one sticker cell to the grid and starts a new row after every third. Its gesture
	 * listener places the sticker on a tap, or toggles deletion marks when marking is active or on
	 * a long press of 0.25 seconds.
	 */
	public void addStickerImageToTable(StickerImage stickerImg, boolean available) {
		int stickerSize = calcStickerSize();
		
		stickerImg.setScaling(Scaling.fit);
		stickerImg.setOrigin(stickerImg.getWidth() / 2.0f, stickerImg.getHeight() / 2.0f);

		stickerImg.addListener(new ActorGestureListener(20f, 0.4f, 0.25f, 0.15f) {
			@Override
			public void tap(InputEvent event, float x, float y, int count, int button) {
				if (numSelectedStickers == 0) {
					// Add sticker at middle of screen
					
					StickerImage stickerImg = (StickerImage) event.getTarget();
					
					
					Texture tex;
					// Custom stickers load their full-size image from local storage as a new
					// texture; built-in ones reuse the texture already in the menu.
					if(stickerImg.getFilePath() != null) {
						tex = customStickerManager.createStickerTextureFromFile(Gdx.files.local(stickerImg.getFilePath()));
					}
					else
						tex = ((TextureRegionDrawable)stickerImg.getDrawable()).getRegion().getTexture();
					
					ItemImage itemImg = new ItemImage(tex);
					itemImg.setOrigin(itemImg.getWidth() / 2.0f, itemImg.getHeight() / 2.0f);
					// Screen centre mapped into world coordinates, so the sticker appears in the
					// middle of the current view at any pan or zoom.
					Vector3 worldPos = unproject(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);
					itemImg.setPosition(worldPos.x, worldPos.y, Align.center);
					itemImg.setPinned(false);
					float scale = Math.min((Gdx.graphics.getWidth() * 0.5f) / tex.getWidth(), (Gdx.graphics.getHeight() * 0.5f) / tex.getHeight());
					scale *= zoomOpenGLCam.zoom;
					itemImg.setScale(scale, scale);
					itemImg.addListener(new InputListener() {
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							if (((ItemImage) event.getTarget()).getPinned())
								return false;
							
							selectedActor = (Image) event.getTarget();
							setControlButtonsForSelectedActorState(true);
							touchedActor = true;
							return false;
						}
					});
					stickerStage.addActor(itemImg);

					selectedActor = itemImg;
					// touchedActor is set as if the sticker had been touched, so the tap that
					// placed it does not deselect it through catchAll.
					touchedActor = true;
					setControlButtonsForSelectedActorState(true);
					
					closeStickersMenu(true);
				} else {
					// While any sticker is marked, taps only toggle marks. Built-in stickers have
					// no file path and can never be marked.
					if (((StickerImage)event.getTarget()).isSelected()) {
						((StickerImage)event.getTarget()).setSelected(false);
						numSelectedStickers--;
					}
					else if(((StickerImage)event.getTarget()).getFilePath() != null) {
						((StickerImage)event.getTarget()).setSelected(true);
						numSelectedStickers++;
					}
					controlTrashcan();
				}	
			}

			@Override
			public boolean longPress(Actor actor, float x, float y) {
				StickerImage image = (StickerImage) actor;
				if (image.isSelected()) {
					image.setSelected(false);
					numSelectedStickers--;
				} else if(image.getFilePath() != null) {
					image.setSelected(true);
					numSelectedStickers++;
				}
				controlTrashcan();
				return true;
			}
		});

		stickersScrollTable.add(stickerImg).size(stickerSize);
		
		stickersAddedInRow++;
		if (stickersAddedInRow == 3) {
			stickersAddedInRow = 0;
			stickersScrollTable.row();
		}
		// The scroll maximum may not include the new row until layout runs; mode 31 asks render to
		// scroll again after drawing.
		stickersScrollPane.setScrollY(stickersScrollPane.getMaxY());
	}

	public void loadEffectImages(int size, int defaultEffectIndex) {
		Texture underlineTex = assetManager.get("textures/overlay-effectselected-underline.png", Texture.class);
		
		for (int effectCategoryIndex = 0; effectCategoryIndex < 2; effectCategoryIndex++) {
		for (int effectIndex = 0; effectIndex < effectNameArray.length; effectIndex++) {
			// Table index and name index differ when effects are skipped: in VIDEO_MODE, effect 6
			// lands at table index 5 because effect 5 is left out.
			if(effectCategoryIndex == 1) {	// Only the second pass adds effect images
				if (inputMode == VIDEO_MODE && effectAvailableForVideo[effectIndex] == false)
					continue;
	
				if(effectRequiresFluidHardware[effectIndex] && !hardwareSupportsFluidEffects)
					continue;
				
				// AssetManager.get throws if the texture is not loaded, so each effect name needs
				// a matching texture loaded in the common asset manager beforehand.
				Texture flyerTex = assetManager.get("textures/" + effectNameArray[effectIndex] + ".png", Texture.class);
				Texture transparentTex = assetManager.get("textures/transparent.png", Texture.class);
				
				EffectImage effectImage = new EffectImage(flyerTex, transparentTex, null, underlineTex, size,
						effectFlyerArray[effectIndex]);
				effectImage.setScaling(Scaling.fit);
				effectImage.setName(effectNameArray[effectIndex]);
				effectImage.setOrigin(effectImage.getWidth() / 2.0f, effectImage.getHeight() / 2.0f);
				effectImage.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						EffectImage selectedImage = (EffectImage)event.getTarget();
						selectEffect(selectedImage.getName());
					}
				});
				scrollTable.add(effectImage).size(size);
				effectImages.add(effectImage);
	
				// Initial setup:
				if (effectCategoryIndex == 1 && effectIndex == defaultEffectIndex) {
					effectImage.setSelected(true);
					defaultEffectTableIndex = scrollTable.getChildren().size - 1;
				}
			}
		}
		}
	}

	void selectEffect(String effectName) {
		
		// Effects change only from idle mode 4 or from mode 10, which calls this to reapply the
		// current effect after a mask edit.
		if (mode == 4 || mode == 10) {
			// Same effect selected again
			if (currentEffectName.equalsIgnoreCase(effectName)) {
				if (currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND])) {
					resetSaveButton(false);
					addFloatText("changing image background", stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
					mode = 5;
				}
				if (currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND_VIDEO])) {
					resetSaveButton(false);
					addFloatText("changing video background", stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
					mode = 5;
				}
				
				if (fluidEffect) {
					reloadFluid = true;
					randomizeColorScheme = true;
					addFloatText("changing random parameters", stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
				}
				return;
			}

			// Select the new effect and deselect the others:
			for (int i = 0; i < effectImages.size; i++) {
				if (effectName.equals(effectImages.get(i).getName())) {
					effectImages.get(i).setSelected(true);
					
					currentEffectName = effectName;
					currentEffectIndex = Arrays.asList(effectNameArray).indexOf(effectName);
					// Hides the save button and removes show and share from any earlier save,
					// since they refer to the old result.
					resetSaveButton(false);

					addFloatText(effectImages.get(i).getHelpText(), stage.getWidth() / 2, scrollPane.getHeight(), FLOAT_UP);
					// Tool buttons depend on the effect only for image input.
					if (inputMode == IMAGE_MODE) {
						cropButton.setVisible(effectSupportsCrop[currentEffectIndex]); 
						Gdx.app.debug(TAG, "Effect Name: " + effectName);
						bgrTypeButton.setVisible(effectRequiresFluidHardware[currentEffectIndex]); 
						if(bgrType == 0)
							addColorButton.setVisible(effectRequiresFluidHardware[currentEffectIndex]); 
					}
					
				} else {
					effectImages.get(i).setSelected(false);
				}
			}
			// Mode 5 drops the current result and returns to mode 2, which reuses the existing
			// masks.
			mode = 5;
		}
	}

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Animation steps are capped at 1/30 second so a slow frame does not make panels and float
        // texts jump.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stickerStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        overlayStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        // Pausing the shader clock while the sticker menu is open matches drawToFit, which also
        // stops the fluid while the menu covers the image.
        if (!stickerMenuOpen()) {
            shaderTime += delta;
        }
        fluidDelta = 0.016f;
        if (batch == null) {
            batch = new SpriteBatch();
        }
        if (openGLCam == null) {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        if (zoomOpenGLCam == null) {
            zoomOpenGLCam = new OrthographicCamera();
            zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        // Ease the zoom back to 1 once pinching has stopped
        if (zoomOpenGLCam.zoom > 1.0f && TimeUtils.millis() - pinchTime > 100) {
            // Eases back at 5% per frame; a zoom of 1.5 reaches 1.0 after about 8 frames (1.5 ×
            // 0.95^8 ≈ 0.995, then clamped).
            zoomOpenGLCam.zoom = zoomOpenGLCam.zoom * 0.95f;
            if (zoomOpenGLCam.zoom < 1.0f) {
                zoomOpenGLCam.zoom = 1.0f;
            }
        }
        // Recenter the camera when not zoomed and not panning
        if (zoomOpenGLCam.zoom == 1.0f && TimeUtils.millis() - panTime > 100) {
            // Moves a tenth of the remaining distance per frame, so the offset shrinks
            // geometrically instead of snapping.
            Vector3 toCenter = new Vector3(stage.getWidth() / 2 - zoomOpenGLCam.position.x,
                    stage.getHeight() / 2 - zoomOpenGLCam.position.y, 0);
            zoomOpenGLCam.position.add(toCenter.scl(0.1f));
        }
        // Decay at 0.95 per frame: a 20-unit velocity drops below 1 after 59 frames, about one
        // second at 60 fps.
        if (velX != 0 || velY != 0) {
            Vector3 vel = new Vector3(velX, velY, 0);
            zoomOpenGLCam.position.add(vel);
            velX *= 0.95f;
            if (Math.abs(velX) < 1) velX = 0;
            velY *= 0.95f;
            if (Math.abs(velY) < 1) velY = 0;
        }
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        // Video input waits until trimmer slot 0 reports its last frame time (in microseconds, -1
        // while unknown) before laying out the trim view; afterwards trimRenderLoop runs each
        // frame under the screen camera.
        if (inputMode == VIDEO_MODE) {
            if (!trimViewInitialized) {
                if (platformAPI.trimmerGetLastFramePresentationUs(0) != -1) {
                    trimViewInitialize(platformAPI.trimmerGetLastFramePresentationUs(0) / 1000000f,
                            platformAPI.trimmerGetOrigSize(0));
                    Gdx.app.debug(TAG,
                            "platformAPI.trimmerGetLastFramePresentationUs(): " + platformAPI.trimmerGetOrigSize(0));
                }
            } else {
                trimRenderLoop(delta, batch);
            }
        }
        zoomOpenGLCam.update();
        batch.setProjectionMatrix(zoomOpenGLCam.combined);
        // The imported image is uploaded once, as soon as the platform or the trim decoder
        // provides it.
        if (importedTexture == null && getImportPixmap() != null) {
            importedTexture = new Texture(getImportPixmap());
            importedTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        batch.begin();
        // Layers from bottom to top: still background, video background, then the effect, or the
        // raw import until an effect exists. All use the same shader and fluid flags.
        if (croppedBackgroundTexture != null && !trimViewOpen) {
            drawToFit(croppedBackgroundTexture, false, shaderEffect, fluidEffect);
        }
        if (croppedVideoBgrTexture != null && !trimViewOpen) {
            drawToFit(croppedVideoBgrTexture, false, shaderEffect, fluidEffect);
        }
        if (importedTexture == null && !trimViewOpen) {
            drawProgress(delta, "Loading..");
        }
        if (effectTexture != null) {
            drawToFit(effectTexture, saveTransparent, shaderEffect, fluidEffect);
        } else if (importedTexture != null) {
            drawToFit(importedTexture, saveTransparent, shaderEffect, fluidEffect);
        }
        batch.end();
        // The crop outline appears only for effects that allow cropping and not over the trim
        // view.
        if (effectSupportsCrop[currentEffectIndex] && !trimViewOpen) {
            drawCropRect();
        }
        // Stickers draw after the image so they stay on top.
        stickerStage.draw();
        if (selectedActor != null) {
            // Outline the selected sticker and place its handles on the corners
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Outline drawn with the sticker's own translate, scale and rotate, so it follows the
            // sticker exactly.
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapeRenderer.setProjectionMatrix(zoomOpenGLCam.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.setColor(0, 1, 0, 0.5f);
            Vector2 actorOrigin = selectedActor.localToStageCoordinates(new Vector2(0, 0));
            shapeRenderer.identity();
            shapeRenderer.translate(actorOrigin.x, actorOrigin.y, 0);
            shapeRenderer.scale(selectedActor.getScaleX(), selectedActor.getScaleY(), 1);
            shapeRenderer.rotate(0, 0, 1, selectedActor.getRotation());
            shapeRenderer.rect(0, 0, selectedActor.getWidth(), selectedActor.getHeight());
            shapeRenderer.end();
            closeImage.setZIndex(10000);
            rotateImage.setZIndex(10000);
            scaleImage.setZIndex(10000);
            flipImage.setZIndex(10000);
            // Same transform as the outline, used to find the four rotated corners where the
            // handles are centred: close top-right, rotate top-left, scale bottom-left, flip
            // bottom-right.
            Matrix4 actorTransform = new Matrix4();
            actorTransform.translate(actorOrigin.x, actorOrigin.y, 0);
            actorTransform.scale(selectedActor.getScaleX(), selectedActor.getScaleY(), 1);
            actorTransform.rotate(0, 0, 1, selectedActor.getRotation());
            Vector3 topRight = new Vector3(selectedActor.getWidth(), selectedActor.getHeight(), 0).mul(actorTransform);
            // Handles are scaled by the zoom so they keep a fixed size on screen.
            closeImage.setScale(zoomOpenGLCam.zoom, zoomOpenGLCam.zoom);
            closeImage.setVisible(true);
            closeImage.setPosition(topRight.x - closeImage.getWidth() * zoomOpenGLCam.zoom / 2,
                    topRight.y - closeImage.getHeight() * zoomOpenGLCam.zoom / 2);
            Vector3 topLeft = new Vector3(0, selectedActor.getHeight(), 0).mul(actorTransform);
            rotateImage.setScale(zoomOpenGLCam.zoom, zoomOpenGLCam.zoom);
            rotateImage.setVisible(true);
            rotateImage.setPosition(topLeft.x - rotateImage.getWidth() * zoomOpenGLCam.zoom / 2,
                    topLeft.y - rotateImage.getHeight() * zoomOpenGLCam.zoom / 2);
            Vector3 bottomLeft = new Vector3(0, 0, 0).mul(actorTransform);
            scaleImage.setScale(zoomOpenGLCam.zoom, zoomOpenGLCam.zoom);
            scaleImage.setVisible(true);
            scaleImage.setPosition(bottomLeft.x - scaleImage.getWidth() * zoomOpenGLCam.zoom / 2,
                    bottomLeft.y - scaleImage.getHeight() * zoomOpenGLCam.zoom / 2);
            Vector3 bottomRight = new Vector3(selectedActor.getWidth(), 0, 0).mul(actorTransform);
            flipImage.setScale(zoomOpenGLCam.zoom, zoomOpenGLCam.zoom);
            flipImage.setVisible(true);
            flipImage.setPosition(bottomRight.x - flipImage.getWidth() * zoomOpenGLCam.zoom / 2,
                    bottomRight.y - flipImage.getHeight() * zoomOpenGLCam.zoom / 2);
            // Repeated every frame while a sticker is selected, so show and share from an earlier
            // save disappear once the image is edited.
            resetSaveButton(true);
        }
        // Saving overlay for modes 6, 7, 17 and 18. A progress value of -1 means no video export
        // progress, so only Saving.. appears; otherwise the percentage and seconds saved are
        // shown.
        if (mode == 6 || mode == 7 || mode == 17 || mode == 18) {
            batch.begin();
            float exportProgress = mainApp.getPlatformAPI().getExportProgress();
            String progressText = "Saving..";
            if (exportProgress != -1) {
                progressText = "Saving " + Integer.toString((int) (100 * exportProgress)) + "%";
                drawInfoImageToVideo(delta, exportProgress);
            }
            drawProgress(delta, progressText);
            batch.end();
        }
        if (mode == 2) {
            batch.begin();
            drawProgress(delta, "Running AI..");
            batch.end();
        } else if (mode == 3) {
            batch.begin();
            drawProgress(delta, "Rendering..");
            batch.end();
        } else if (mode == 11) {
            batch.begin();
            drawProgress(delta, "Blurring Mask..");
            batch.end();
        }
        // The fixed UI draws under the screen camera, not the zoom camera.
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        stage.draw();
        if (mode == 30 || mode == 31) {
            batch.begin();
            drawProgress(delta, "Creating Sticker..");
            batch.end();
        }
        if (mode == 32 || mode == 33) {
            batch.begin();
            drawProgress(delta, "Refresh WhatsApp..");
            batch.end();
        }
        // Done after stage.draw, once the sticker table has laid out the row just added.
        if (updateStickersScrollPaneMaxY) {
            updateStickersScrollPaneMaxY = false;
            stickersScrollPane.setScrollY(stickersScrollPane.getMaxY());
        }
        if (confirmActive) {
            // Confirm dialog: the scene is dimmed to 80% black and the confirm image drawn. Up to
            // five pointers are polled every frame, so a touch acts while held without waiting for
            // release.
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.identity();
            shapeRenderer.setColor(0, 0, 0, 0.8f);
            shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            batch.begin();
            batch.draw(confirm, 0, confirmYpos, confirmWidth, confirmHeight);
            // Actors are untouchable while the dialog shows, so this polling is the only touch
            // handling then.
            for (int pointer = 0; pointer < 5; pointer++) {
                if (Gdx.input.isTouched(pointer)) {
                    touchHitInfo = resolveTouchHit(pointer, confirmKeys, confirmWidth, confirmHeight, 0, confirmYpos);
                    if (touchHitInfo != null) {
                        switch (touchHitInfo.button) {
                            case 0:
                                LeaveEditScreen();
                                break;
                            case 1:
                                confirmActive = false;
                                setAllActorsTouchable(Touchable.enabled);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            batch.end();
        }
        drawScroller(delta);
        if (mode == 0) {
            // Mode 0: reload sensitivity and resolution for the current input mode and start the
            // model. frameTimeEstimate is cleared so the next full pass measures it again.
            maskMode = LocalStats.getInstance().getModelSensitivity();
            if (inputMode == IMAGE_MODE) {
                modelResolution = LocalStats.getInstance().getImageModelResolution();
            } else {
                modelResolution = LocalStats.getInstance().getVideoModelResolution();
            }
            platformAPI.initializeTensorFlow(modelResolution);
            frameTimeEstimate = 0;
            mode = 1;
        } else if (mode == 1) {
            startTime = System.currentTimeMillis();
            // Mode 1 stays here each frame until an import pixmap exists, which for video means
            // the trim decoder has filled videoFramePixmap.
            if (getImportPixmap() != null) {
                readyForEffects = false;
                mode = 2;
                // The chroma key mask needs the GL context, so it is calculated here
                if (masktech == 1) {
                    maskPixmap = calculateMask(getImportPixmap());
                }
                // Mask worker: computes the model mask when masktech is 0, then builds
                // blurredMaskPixmap. The chroma mask is copied as is; other masks are padded,
                // box-blurred and cropped back. readyForEffects is set last, so mode 2 never sees
                // a half-built blurred mask.
                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            if (masktech == 0) {
                                maskPixmap = calculateMask(getImportPixmap());
                            }
                            if (masktech == 1) {
                                blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        Pixmap.Format.RGBA8888);
                                blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                                blurredMaskPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                                blurredMaskPixmap.drawPixmap(maskPixmap, 0, 0);
                            } else {
                                // Pad the mask by one pixel on each side before blurring
                                Pixmap paddedMask = new Pixmap(maskPixmap.getWidth() + 2, maskPixmap.getHeight() + 2,
                                        Pixmap.Format.RGBA8888);
                                paddedMask.setBlending(Pixmap.Blending.None);
                                paddedMask.setFilter(Pixmap.Filter.BiLinear);
                                // First the mask is stretched over the whole padded size, then
                                // drawn unscaled at (1, 1). The one-pixel border thus holds
                                // repeated edge values instead of empty pixels, so the blur does
                                // not darken the edges.
                                paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        0, 0, paddedMask.getWidth(), paddedMask.getHeight());
                                paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        1, 1, paddedMask.getWidth() - 2, paddedMask.getHeight() - 2);
                                // Blur radius scales with the processing size: 1000 gives 2
                                // pixels, over 2 passes.
                                Pixmap blurredPadded = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 500f,
                                        platformAPI.getImageProcessingSize() / 500f, 2).filter(paddedMask, null);
                                paddedMask.dispose();
                                blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        Pixmap.Format.RGBA8888);
                                blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                                blurredMaskPixmap.setFilter(Pixmap.Filter.BiLinear);
                                // Copies the inner area back out, dropping the padding. A 257 by
                                // 257 mask becomes 259 by 259 for the blur and then 257 by 257
                                // again.
                                blurredMaskPixmap.drawPixmap(blurredPadded, 1, 1, blurredPadded.getWidth() - 2,
                                        blurredPadded.getHeight() - 2, 0, 0, blurredMaskPixmap.getWidth(),
                                        blurredMaskPixmap.getHeight());
                                blurredPadded.dispose();
                            }
                            readyForEffects = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Without a mask no effect can run: back to the menu, as a failed import.
                            Gdx.app.postRunnable(() -> LeaveEditScreen());
                        }
                    }
                }.start();
            }
        } else if (mode == 2) {
            // Reassigned every frame while waiting, so the logged effect time starts when the
            // masks become ready.
            effectStartTime = System.currentTimeMillis();
            if (readyForEffects) {
                // Exactly one effect worker starts, since the mode moves to 3 in the same frame.
                // composite is false, so swap effects return only the cutout and render draws the
                // background beneath.
                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            effectPixmap = getEffectPixmap(getImportPixmap(), currentEffectName, maskPixmap,
                                    blurredMaskPixmap, false, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                mode = 3;
            }
        } else if (mode == 3) {
            if (effectPixmap != null) {
                // Texture upload must happen on the render thread, so the worker only publishes
                // the pixmap. MirroredRepeat wrap lets shaders that sample outside 0 to 1 read
                // mirrored pixels instead of clamped edges.
                effectTexture = new Texture(effectPixmap);
                effectTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                effectTexture.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
                // Measured only after a mode 0, which clears it, so re-running effects does not
                // overwrite the first estimate.
                if (frameTimeEstimate == 0) {
                    frameTimeEstimate = System.currentTimeMillis() - startTime;
                }
                Gdx.app.debug(TAG, "Full effect time: " + (System.currentTimeMillis() - effectStartTime));
                resetSaveButton(true);
                scrollPane.setVisible(true);
                // First completed effect: reveal the tool buttons for the input type once.
                if (!startupActionsDone) {
                    if (inputMode == IMAGE_MODE) {
                        editButton.setVisible(true);
                        cropButton.setVisible(true);
                    } else {
                        editButton.setVisible(true);
                        trimButton.setVisible(true);
                    }
                    settingsButton.setVisible(true);
                    stickersButton.setVisible(true);
                    startupActionsDone = true;
                }
                // Non-swap effects drop any background. Swap effects ask the gallery for a new one
                // unless the screen is returning from another view, in which case the background
                // chosen earlier is kept.
                if (!currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND]) && !currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND_VIDEO])) {
                    disposeBackground();
                    disposeVideoBgr();
                    mode = 4;
                } else if (!comingBackFromMaskEditor && !comingBackFromVideoRender && !comingBackFromTrimView
                        && !comingBackFromSettingsMenu && !comingBackFromStickersMenu) {
                    // Background effects ask for a background image or video from the gallery
                    disposeBackground();
                    disposeVideoBgr();
                    // The platform pick runs asynchronously; mode 13 polls its result and status
                    // on later frames.
                    if (currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND])) {
                        platformAPI.getImageFromGalleryInitiate(false);
                    } else {
                        platformAPI.getVideoFromGalleryInitiate(false);
                    }
                    mode = 13;
                } else {
                    mode = 4;
                }
                // Return flags act once and are cleared for the next effect change.
                comingBackFromMaskEditor = false;
                comingBackFromVideoRender = false;
                comingBackFromTrimView = false;
                comingBackFromSettingsMenu = false;
                comingBackFromStickersMenu = false;
            }
        } else if (mode == 5) {
            // Mode 5 drops the effect and backgrounds and stops the background video trimmer, then
            // reruns the effect from the existing masks in mode 2.
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            disposeBackground();
            disposeVideoBgr();
            platformAPI.trimmerStop(1, false, 0, 0);
            mode = 2;
        } else if (mode == 6) {
            // Still image save. The sticker layer is rendered through a frame buffer on the render
            // thread before the worker starts, since only the pixel composition and the save can
            // run off that thread.
            if (!imageToVideoEffect) {
                platformAPI.sendFeatureEvent("save_image");
                Pixmap overlayPixmap = getStickerOverlayPixmap();
                // Set before the worker starts, as a failed save puts it back to 4.
                mode = 7;
                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            Pixmap croppedAndOverlaidEffectPixmap = getCroppedAndOverlaidEffectPixmap(overlayPixmap);
                            if (croppedAndOverlaidEffectPixmap != null) {
                                platformAPI.saveFrame(croppedAndOverlaidEffectPixmap, saveTransparent);
                                croppedAndOverlaidEffectPixmap.dispose();
                            } else {
                                // With no crop, background or stickers the effect pixmap is saved
                                // as it is.
                                platformAPI.saveFrame(effectPixmap, saveTransparent);
                            }
                            // Mode 7 polls this flag to show the result buttons.
                            savingDone = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing was saved: the save button comes back for another try.
                            saveButton.setVisible(true);
                            mode = 4;
                        }
                    }
                }.start();
            } else {
                platformAPI.sendFeatureEvent("save_image_to_video");
                platformAPI.setExportStatus(0);
                // Slot 1 means a background video is loaded and is passed on to the export; -1
                // exports without one.
                int bgrId = -1;
                if (platformAPI.getVideoPath(1) != null) {
                    bgrId = 1;
                }
                // Shader symbols and controls are handed to the export only for shader effects;
                // other exports get empty collections.
                Array symbolArray = shaderEffect ? SpriteBatchShaderBuilder.getInstance().getSymbolArray() : new Array<>();
                ConcurrentHashMap controls = shaderEffect ? SpriteBatchShaderBuilder.getInstance().getControls()
                        : new ConcurrentHashMap<>();
                // Export length: the background video's trim end when there is one, otherwise a
                // fixed length, and fluidEffectLenth for fluid effects.
                exportedImageToVideoLength = bgrId == -1 ? 6.243185f : platformAPI.trimmerGetEnd(1);
                if (fluidEffect) {
                    exportedImageToVideoLength = fluidEffectLenth;
                    fluidExporting = true;
                }
                Gdx.app.debug(TAG, "exportImageToVideo - bgrId:" + bgrId);
                // The display fluid shader is released before export; mode 18 resets it for
                // display once the export ends.
                platformAPI.disposeFluidShader();
                stickerOverlayTexture = new Texture(getStickerOverlayPixmap());
                platformAPI.exportImageToVideo(effectTexture, bgrId, videoCropRect, 30, null,
                        new PresetEffects(4, exportedImageToVideoLength), symbolArray, controls, null, noiseTexture,
                        fluidEffect, stickerOverlayTexture);
                mode = 18;
            }
        } else if (mode == 7) {
            // Mode 7: once the worker reports success, replace any earlier show and share buttons
            // with new ones for the saved file and pulse them twice, share after a 0.8-second
            // delay.
            if (savingDone) {
                addFloatText("saved to gallery", saveButton.getX() + saveButton.getWidth() / 2,
                        saveButton.getY() - saveButton.getHeight() / 2, FLOAT_DOWN);
                if (saveButton != null) {
                    saveButton.setVisible(false);
                }
                if (showButton != null) {
                    showButton.remove();
                }
                if (shareButton != null) {
                    shareButton.remove();
                }
                showButton = new Image(new TextureRegionDrawable(new TextureRegion(
                        assetManager.get("textures/button-show.png", Texture.class))));
                showButton.setSize(controlButtonSize, controlButtonSize);
                stage.addActor(showButton);
                showButton.setVisible(true);
                showButton.setPosition(stage.getWidth() - showButton.getWidth() / 4 - showButton.getWidth(),
                        stage.getHeight() - showButton.getHeight() / 4 - showButton.getHeight());
                showButton.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        String lastFrameSavedToGallery = platformAPI.getLastFrameSavedToGallery();
                        if (lastFrameSavedToGallery != null) {
                            platformAPI.showFrame(lastFrameSavedToGallery);
                            if (imageToVideoEffect) {
                                platformAPI.sendFeatureEvent("show_image_to_video");
                            } else {
                                platformAPI.sendFeatureEvent("show_image");
                            }
                        } else {
                            platformAPI.sendErrorEvent("show_button_null_path");
                        }
                        return true;
                    }
                });
                showButton.setOrigin(showButton.getWidth() / 2, showButton.getHeight() / 2);
                showButton.addAction(Actions.repeat(2,
                        Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.3f))));
                shareButton = new Image(new TextureRegionDrawable(new TextureRegion(
                        assetManager.get("textures/button-share.png", Texture.class))));
                shareButton.setSize(controlButtonSize, controlButtonSize);
                stage.addActor(shareButton);
                shareButton.setVisible(true);
                shareButton.setPosition(stage.getWidth() - shareButton.getWidth() / 4 - shareButton.getWidth()
                                - showButton.getWidth() / 4 - showButton.getWidth(),
                        stage.getHeight() - shareButton.getHeight() / 4 - shareButton.getHeight());
                shareButton.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        String lastFrameSavedToGallery = platformAPI.getLastFrameSavedToGallery();
                        if (lastFrameSavedToGallery != null) {
                            platformAPI.shareFrame(lastFrameSavedToGallery);
                            if (imageToVideoEffect) {
                                platformAPI.sendShareEvent("itov");
                            } else {
                                platformAPI.sendShareEvent("image");
                            }
                        } else {
                            platformAPI.sendErrorEvent("share_button_null_path");
                        }
                        return true;
                    }
                });
                shareButton.setOrigin(shareButton.getWidth() / 2, shareButton.getHeight() / 2);
                shareButton.addAction(Actions.sequence(Actions.delay(0.8f),
                        Actions.repeat(2,
                                Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.3f)))));
                // Cleared so the next save waits for its own worker.
                savingDone = false;
                mode = 4;
            }
        } else if (mode == 8) {
            // Mode 8: drop the effect and both masks and compute everything again from mode 1;
            // reached when only the sensitivity changed.
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            maskPixmap.dispose();
            maskPixmap = null;
            blurredMaskPixmap.dispose();
            blurredMaskPixmap = null;
            mode = 1;
        } else if (mode == 9) {
            // This screen stays alive while the mask editor shows; the mode is set to 4 so that
            // when rendering resumes here nothing repeats.
            mainApp.setScreen(new MaskEditScreen(mainApp, this, maskPixmap, importedTexture, zoomOpenGLCam,
                    masktech, maskMode, chromakey, inputMode == VIDEO_MODE));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 10) {
            // Mode 10, after a mask edit: the blurred mask is rebuilt on a worker while the effect
            // is reapplied.
            if (blurredMaskPixmap != null) {
                blurredMaskPixmap.dispose();
                blurredMaskPixmap = null;
            }
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        // Built in a local and published when filled, as mode 11 polls the field.
                        Pixmap blurred;
                        // The chroma mask is copied unblurred; other masks go through the same
                        // pad, blur and crop as in mode 1.
                        if (masktech == 1) {
                            blurred = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    Pixmap.Format.RGBA8888);
                            blurred.setBlending(Pixmap.Blending.None);
                            blurred.setFilter(Pixmap.Filter.NearestNeighbour);
                            blurred.drawPixmap(maskPixmap, 0, 0);
                            Gdx.app.debug(TAG, "Special alpha channel case: not blurring mask");
                        } else {
                            Pixmap paddedMask = new Pixmap(maskPixmap.getWidth() + 2, maskPixmap.getHeight() + 2,
                                    Pixmap.Format.RGBA8888);
                            paddedMask.setBlending(Pixmap.Blending.None);
                            paddedMask.setFilter(Pixmap.Filter.BiLinear);
                            paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    0, 0, paddedMask.getWidth(), paddedMask.getHeight());
                            paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    1, 1, paddedMask.getWidth() - 2, paddedMask.getHeight() - 2);
                            Pixmap blurredPadded = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 500f,
                                    platformAPI.getImageProcessingSize() / 500f, 2).filter(paddedMask, null);
                            paddedMask.dispose();
                            blurred = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    Pixmap.Format.RGBA8888);
                            blurred.setBlending(Pixmap.Blending.None);
                            blurred.setFilter(Pixmap.Filter.BiLinear);
                            blurred.drawPixmap(blurredPadded, 1, 1, blurredPadded.getWidth() - 2,
                                    blurredPadded.getHeight() - 2, 0, 0, blurred.getWidth(),
                                    blurred.getHeight());
                            blurredPadded.dispose();
                        }
                        blurredMaskPixmap = blurred;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Reselect the current effect so that it is applied again
            String effectName = currentEffectName;
            // Clearing the name makes selectEffect take the selection path, not the repeat-tap
            // path. That path sets mode 5, which the assignment below replaces, so the disposal
            // mode 5 would do happens here.
            currentEffectName = "";
            selectEffect(effectName);
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            mode = 11;
        } else if (mode == 11) {
            // Mode 11 waits for the worker's blurred mask, then mode 2 rebuilds the effect.
            if (blurredMaskPixmap != null) {
                mode = 2;
            }
        } else if (mode == 12) {
            // The crop tool receives the current mask, effect and background; the screen resumes
            // in mode 4 when shown again.
            mainApp.setScreen(new CropToolScreen(mainApp, this, maskPixmap, effectTexture, croppedBackgroundTexture));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 13) {
            // Mode 13 polls the asynchronous background pick and import. With no result and status
            // 0 the pick was cancelled; a result with status 0 starts processing; status 3 is a
            // failure and 2 is done. Any other status keeps waiting.
            if (currentEffectName.equals(effectNameArray[INDEX_SWAP_BACKGROUND])) {
                if (platformAPI.getImageResult() == null) {
                    if (platformAPI.getProcessImageStatus() == 0) {
                        Gdx.app.debug(TAG, "Source file import canceled");
                        platformAPI.clearInternalPaths();
                        platformAPI.sendStatusEvent("bgr_image_imp_cancel");
                        mode = 4;
                    }
                } else if (platformAPI.getProcessImageStatus() == 0) {
                    // The picked image is processed into import slot 1; a later frame sees status
                    // 2 and opens the background tool.
                    Gdx.app.debug(TAG, "Got image uri, processing this now: " + platformAPI.getImageResult());
                    platformAPI.sendStatusEvent("bgr_image_imp_got_uri");
                    platformAPI.processImage(platformAPI.getImageResult(), 1);
                } else if (platformAPI.getProcessImageStatus() == 3) {
                    platformAPI.clearInternalPaths();
                    platformAPI.sendErrorEvent("bgr_image_imp_failed");
                    mode = 4;
                } else if (platformAPI.getProcessImageStatus() == 2) {
                    // Background tool for a still image, with kind 0; it receives the imported
                    // background pixmap.
                    mainApp.setScreen(new BgrToolScreen(mainApp, this, maskPixmap, effectTexture,
                            platformAPI.getImportBackgroundPixmap(), 0));
                    platformAPI.sendStatusEvent("bgr_image_imp_done");
                    mode = 4;
                }
            } else if (platformAPI.getVideoResult() == null) {
                if (platformAPI.getProcessVideoStatus() == 0) {
                    Gdx.app.debug(TAG, "Source file import canceled");
                    platformAPI.sendStatusEvent("bgr_video_imp_cancel");
                    platformAPI.clearInternalPaths();
                    mode = 4;
                }
            } else if (platformAPI.getProcessVideoStatus() == 0) {
                Gdx.app.debug(TAG, "Got video uri, processing this now: " + platformAPI.getVideoResult());
                platformAPI.sendStatusEvent("bgr_video_imp_got_uri");
                platformAPI.processVideo(1, platformAPI.getVideoResult(), false);
            } else if (platformAPI.getProcessVideoStatus() == 3) {
                platformAPI.clearInternalPaths();
                platformAPI.sendErrorEvent("bgr_video_imp_failed");
                mode = 4;
            } else if (platformAPI.getProcessVideoStatus() == 2) {
                // The background video opens in trimmer slot 1, and mode 22 then sizes it and
                // decodes its first frame.
                backgroundVideoPath = platformAPI.getVideoResult();
                platformAPI.trimmerRun(1, backgroundVideoPath);
                platformAPI.clearInternalPaths();
                platformAPI.sendStatusEvent("bgr_video_imp_done");
                mode = 22;
            }
        } else if (mode == 14) {
            // Start state: video input opens the foreground path in trimmer slot 0 before the
            // model starts in mode 0.
            if (inputMode == VIDEO_MODE) {
                foregroundVideoPath = platformAPI.getVideoPath(0);
                platformAPI.trimmerRun(0, foregroundVideoPath);
            }
            mode = 0;
        } else if (mode == 15) {
            // Mode 15 stops the foreground trimmer with the chosen range and opens the render
            // screen. The per-frame time hint is the measured estimate for the model mask, or 1
            // second otherwise.
            platformAPI.trimmerStop(0, true, trimBegin, trimEnd);
            mainApp.setScreen(new RenderScreen(mainApp, this, trimBegin, trimEnd,
                    masktech == 0 ? frameTimeEstimate / 1000f : 1.0f));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 16) {
            // Mode 16 only logs export progress and stays put until other code changes the mode.
            Gdx.app.debug(TAG, "EXPORT: " + platformAPI.getExportProgress());
        } else if (mode == 17) {
            // Mode 17, after video rendering: drop all results, reopen the foreground video and
            // rewind the background trimmer, then recompute from mode 1.
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            maskPixmap.dispose();
            maskPixmap = null;
            blurredMaskPixmap.dispose();
            blurredMaskPixmap = null;
            platformAPI.trimmerRun(0, foregroundVideoPath);
            platformAPI.trimmerDecodeFrame(1, true, 0, -1, null);
            mode = 1;
        } else if (mode == 18) {
            // Export status 2 or 3 ends the wait: show video and share buttons appear, the status
            // resets to 0, and fluid and sticker resources from the export are released.
            if (platformAPI.getExportStatus() == 2 || platformAPI.getExportStatus() == 3) {
                platformAPI.setExportStatus(0);
                addFloatText("saved to gallery", saveButton.getX() + saveButton.getWidth() / 2,
                        saveButton.getY() - saveButton.getHeight() / 2, FLOAT_DOWN);
                if (saveButton != null) {
                    saveButton.setVisible(false);
                }
                if (showButton != null) {
                    showButton.remove();
                }
                if (shareButton != null) {
                    shareButton.remove();
                }
                showButton = new Image(new TextureRegionDrawable(new TextureRegion(
                        assetManager.get("textures/button-show.png", Texture.class))));
                showButton.setSize(controlButtonSize, controlButtonSize);
                stage.addActor(showButton);
                showButton.setVisible(true);
                showButton.setPosition(stage.getWidth() - showButton.getWidth() / 4 - showButton.getWidth(),
                        stage.getHeight() - showButton.getHeight() / 4 - showButton.getHeight());
                showButton.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        platformAPI.showVideo();
                        return true;
                    }
                });
                showButton.setOrigin(showButton.getWidth() / 2, showButton.getHeight() / 2);
                showButton.addAction(Actions.repeat(2,
                        Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.3f))));
                shareButton = new Image(new TextureRegionDrawable(new TextureRegion(
                        assetManager.get("textures/button-share.png", Texture.class))));
                shareButton.setSize(controlButtonSize, controlButtonSize);
                stage.addActor(shareButton);
                shareButton.setVisible(true);
                shareButton.setPosition(stage.getWidth() - shareButton.getWidth() / 4 - shareButton.getWidth()
                                - showButton.getWidth() / 4 - showButton.getWidth(),
                        stage.getHeight() - shareButton.getHeight() / 4 - shareButton.getHeight());
                shareButton.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        platformAPI.shareVideo();
                        return true;
                    }
                });
                shareButton.setOrigin(shareButton.getWidth() / 2, shareButton.getHeight() / 2);
                shareButton.addAction(Actions.sequence(Actions.delay(0.8f),
                        Actions.repeat(2,
                                Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.3f)))));
                if (fluidExporting) {
                    fluidExporting = false;
                    platformAPI.resetFluidShaderForDisplay();
                }
                if (stickerOverlayTexture != null) {
                    stickerOverlayTexture.dispose();
                    stickerOverlayTexture = null;
                }
                mode = 4;
            }
        } else if (mode == 19) {
            // Mode 19: free every result for the current frame, since a new trim range means a new
            // first frame, then open the trim view. Mode 20 waits until the done button or back
            // key sets mode 21.
            importedTexture.dispose();
            importedTexture = null;
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            maskPixmap.dispose();
            maskPixmap = null;
            blurredMaskPixmap.dispose();
            blurredMaskPixmap = null;
            // Audio for trim playback comes from the foreground file; false is passed as the
            // second argument.
            platformAPI.setAudioPlayer(foregroundVideoPath, false);
            openTrimView();
            mode = 20;
        } else if (mode == 21) {
            // Mode 21: request the frame at the current play position as the new source.
            // openTrimView cleared videoFramePixmapReady, so mode 1 waits for that decode.
            trimMode = TrimMode.TRIM_GET_FRAME_AS_PIXMAP;
            closeTrimView();
            // Marks the return so mode 3 keeps an already chosen background instead of asking the
            // gallery again.
            comingBackFromTrimView = true;
            mode = 1;
        } else if (mode == 22) {
            // Mode 22 runs in two steps. It waits for slot 1 to report its length, then sizes the
            // trimmer to the native frame and takes the whole video, capped at maxVideoLen, as the
            // range. After that it decodes the first frame into videoBgrPixmap until one arrives.
            if (videoBgrPixmap == null) {
                if (platformAPI.trimmerGetLastFramePresentationUs(1) != -1) {
                    Vector2 videoSize = platformAPI.trimmerGetOrigSize(1);
                    platformAPI.trimmerSetSize(1, (int) videoSize.x, (int) videoSize.y);
                    platformAPI.trimmerSetBegin(1, 0);
                    platformAPI.trimmerSetEnd(1,
                            Math.min(maxVideoLen, platformAPI.trimmerGetLastFramePresentationUs(1) / 1000000f));
                    videoBgrPixmap = new Pixmap((int) videoSize.x, (int) videoSize.y, Pixmap.Format.RGBA8888);
                    Gdx.app.debug(TAG, "videoBgrPixmap size: " + videoSize);
                }
            } else {
                apiResult = platformAPI.trimmerDecodeFrame(1, true, 0, -1, videoBgrPixmap);
                if (apiResult == 1) {
                    // Background tool for a video, with kind 1, showing the first decoded frame.
                    mainApp.setScreen(new BgrToolScreen(mainApp, this, maskPixmap, effectTexture, videoBgrPixmap, 1));
                    mode = 23;
                }
            }
        } else if (mode == 23) {
            // Mode 23: forget the cached frame time so the next composite decodes at the requested
            // time.
            videoBgrTime = -1;
            mode = 4;
        } else if (mode == 24) {
            // Slide the settings menu in
            settingsCatchAll.toFront();
            settingsTable.toFront();
            // Slides in at 4 screen heights per second, a quarter of a second: on a 1920-pixel
            // screen at 60 fps about 128 pixels per frame.
            settingsY += delta * 4 * Gdx.graphics.getHeight();
            if (settingsY >= 0) {
                settingsY = 0;
                mode = 25;
            }
            settingsTable.setPosition(0, settingsY);
        } else if (mode == 26) {
            // Slide the settings menu out and apply changed settings
            if (smoothSettingsClose) {
                // A non-smooth close jumps straight to hidden and applies the settings in the same
                // frame.
                settingsY -= delta * 4 * Gdx.graphics.getHeight();
            } else {
                settingsY = -Gdx.graphics.getHeight();
            }
            if (settingsY <= -Gdx.graphics.getHeight()) {
                settingsY = -Gdx.graphics.getHeight();
                settingsCatchAll.setVisible(false);
                settingsTable.setVisible(false);
                boolean resolutionChanged;
                // A resolution change matters only for the current input type. A new image
                // resolution in video mode is stored but triggers no recompute.
                if (LocalStats.getInstance().getImageModelResolution() != editedImageResolution) {
                    LocalStats.getInstance().setImageModelResolution(editedImageResolution);
                    resolutionChanged = inputMode == IMAGE_MODE;
                } else {
                    resolutionChanged = false;
                }
                if (LocalStats.getInstance().getVideoModelResolution() != editedVideoResolution) {
                    LocalStats.getInstance().setVideoModelResolution(editedVideoResolution);
                    if (inputMode == VIDEO_MODE) {
                        resolutionChanged = true;
                    }
                }
                boolean sensitivityChanged;
                if (LocalStats.getInstance().getModelSensitivity() != editedModelSensitivity) {
                    LocalStats.getInstance().setModelSensitivity(editedModelSensitivity);
                    sensitivityChanged = true;
                } else {
                    sensitivityChanged = false;
                }
                // Priority: a resolution change resets everything back to mode 0, where the model
                // is set up again; a sensitivity change alone recomputes masks through mode 8.
                if (resolutionChanged) {
                    effectTexture.dispose();
                    effectTexture = null;
                    effectPixmap.dispose();
                    effectPixmap = null;
                    maskPixmap.dispose();
                    maskPixmap = null;
                    blurredMaskPixmap.dispose();
                    blurredMaskPixmap = null;
                    comingBackFromSettingsMenu = true;
                    mode = 0;
                } else if (sensitivityChanged) {
                    maskMode = editedModelSensitivity;
                    comingBackFromSettingsMenu = true;
                    mode = 8;
                } else {
                    mode = 4;
                }
            }
            settingsTable.setPosition(0, settingsY);
        } else if (mode == 27) {
            // Slide the stickers menu in
            stickersCatchAll.toFront();
            stickersTable.toFront();
            // Same slide speed as the settings panel.
            stickersY += delta * 4 * Gdx.graphics.getHeight();
            if (stickersY >= 0) {
                stickersY = 0;
                mode = 28;
            }
            stickersTable.setPosition(0, stickersY);
        } else if (mode == 29) {
            // Slide the stickers menu out
            if (smoothStickersClose) {
                stickersY -= delta * 4 * Gdx.graphics.getHeight();
            } else {
                stickersY = -Gdx.graphics.getHeight();
            }
            if (stickersY <= -Gdx.graphics.getHeight()) {
                stickersY = -Gdx.graphics.getHeight();
                stickersCatchAll.setVisible(false);
                stickersTable.setVisible(false);
                mode = 4;
            }
            stickersTable.setPosition(0, stickersY);
        } else if (mode == 30) {
            // Mode 30, new sticker from the current result. Everything that needs the GL context
            // (sticker layer, fluid frame, shader frame) is read back here on the render thread
            // before the worker composes the sticker.
            Pixmap overlayPixmap = getStickerOverlayPixmap();
            // Capture the fluid effect from its frame buffer
            fluidAsPixmap = null;
            // The fluid frame buffer holds the current animated background at effect size; its
            // pixels are read while it is bound.
            if (fluidEffect && fluidFBO != null) {
                fluidAsPixmap = new Pixmap(effectPixmap.getWidth(), effectPixmap.getHeight(), Pixmap.Format.RGBA8888);
                fluidAsPixmap.setBlending(Pixmap.Blending.SourceOver);
                fluidAsPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                fluidFBO.begin();
                byte[] frameBufferPixels = ScreenUtils.getFrameBufferPixels(0, 0, fluidAsPixmap.getWidth(),
                        fluidAsPixmap.getHeight(), true);
                fluidFBO.end();
                BufferUtils.copy(frameBufferPixels, 0, fluidAsPixmap.getPixels(), frameBufferPixels.length);
            }
            // Render the shader effect into an off-screen buffer and read it back
            shaderAsPixmap = null;
            if (shaderEffect) {
                // One shader frame is rendered into a temporary buffer at the effect's size with
                // the same uniforms drawToFit sets, then read back.
                FrameBuffer buffer = new FrameBuffer(Pixmap.Format.RGBA8888, effectTexture.getWidth(),
                        effectTexture.getHeight(), false);
                SpriteBatch shaderBatch = new SpriteBatch();
                OrthographicCamera camera = new OrthographicCamera();
                camera.setToOrtho(false, buffer.getWidth(), buffer.getHeight());
                shaderBatch.setProjectionMatrix(camera.combined);
                buffer.begin();
                shaderBatch.begin();
                // The program is compiled from the builder's current sources, so it matches the
                // effect now shown.
                ShaderProgram program = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(),
                        SpriteBatchShaderBuilder.getInstance().getFragmentSource());
                shaderBatch.setShader(program);
                if (program.hasUniform("iAspect")) {
                    program.setUniformf("iAspect", (float) buffer.getWidth() / buffer.getHeight());
                }
                if (program.hasUniform("iGlobalTime")) {
                    program.setUniformf("iGlobalTime", shaderTime);
                }
                // The shorter side gets a factor below 1: a 1080 by 810 buffer gives u_resmult (1,
                // 0.75).
                if (buffer.getWidth() > buffer.getHeight()) {
                    float ratio = (float) buffer.getHeight() / buffer.getWidth();
                    if (program.hasUniform("u_resmult")) {
                        program.setUniformf("u_resmult", 1.0f, ratio);
                    }
                } else {
                    float ratio = (float) buffer.getWidth() / buffer.getHeight();
                    if (program.hasUniform("u_resmult")) {
                        program.setUniformf("u_resmult", ratio, 1.0f);
                    }
                }
                for (Map.Entry<String, Float> entry : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) {
                    if (program.hasUniform(entry.getKey())) {
                        program.setUniformf(entry.getKey(), entry.getValue().floatValue());
                    }
                }
                if (program.hasUniform("u_texture_fx")) {
                    program.setUniformi("u_texture_fx", 1);
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
                    kernelFxTexture.bind();
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                }
                if (program.hasUniform("u_texture_noise")) {
                    program.setUniformi("u_texture_noise", 2);
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
                    noiseTexture.bind();
                    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                }
                shaderBatch.draw(effectTexture, 0, 0, buffer.getWidth(), buffer.getHeight());
                shaderBatch.setShader(null);
                shaderAsPixmap = new Pixmap(effectPixmap.getWidth(), effectPixmap.getHeight(), Pixmap.Format.RGBA8888);
                shaderAsPixmap.setBlending(Pixmap.Blending.SourceOver);
                shaderAsPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                // Pixels are read while the buffer is still bound, before it ends and is disposed.
                byte[] frameBufferPixels = ScreenUtils.getFrameBufferPixels(0, 0, shaderAsPixmap.getWidth(),
                        shaderAsPixmap.getHeight(), true);
                shaderBatch.end();
                shaderBatch.dispose();
                buffer.end();
                buffer.dispose();
                BufferUtils.copy(frameBufferPixels, 0, shaderAsPixmap.getPixels(), frameBufferPixels.length);
            }
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        // The worker fits the result, layered over any captured animated
                        // background, into a 512 by 512 sticker.
                        newStickerPixmap = new Pixmap(512, 512, Pixmap.Format.RGBA8888);
                        newStickerPixmap.setBlending(Pixmap.Blending.None);
                        newStickerPixmap.setFilter(Pixmap.Filter.BiLinear);
                        Pixmap croppedAndOverlaidEffectPixmap = getCroppedAndOverlaidEffectPixmap(overlayPixmap);
                        Pixmap backgroundPixmap = null;
                        if (fluidAsPixmap != null) {
                            backgroundPixmap = fluidAsPixmap;
                        } else if (shaderAsPixmap != null) {
                            backgroundPixmap = shaderAsPixmap;
                        }
                        // With an animated background the cutout is drawn over it, and that
                        // background pixmap then becomes the image to fit.
                        if (backgroundPixmap != null) {
                            if (croppedAndOverlaidEffectPixmap != null) {
                                backgroundPixmap.drawPixmap(croppedAndOverlaidEffectPixmap, 0, 0);
                            } else {
                                backgroundPixmap.drawPixmap(effectPixmap, 0, 0);
                            }
                            if (croppedAndOverlaidEffectPixmap != null) {
                                croppedAndOverlaidEffectPixmap.dispose();
                            }
                            croppedAndOverlaidEffectPixmap = backgroundPixmap;
                        }
                        Pixmap sizeSource = croppedAndOverlaidEffectPixmap != null ? croppedAndOverlaidEffectPixmap
                                : effectPixmap;
                        // Fit the image centered into the 512x512 sticker
                        int drawHeight;
                        int drawX;
                        int drawWidth;
                        int drawY;
                        // Fits the longer side to 512 and centres the other: a 1600 by 900 image
                        // gives 512 by 288 at y 112, and a 900 by 1600 one gives 288 by 512 at x
                        // 112.
                        if (sizeSource.getWidth() > sizeSource.getHeight()) {
                            float aspect = (float) sizeSource.getHeight() / sizeSource.getWidth();
                            drawHeight = (int) (newStickerPixmap.getHeight() * aspect);
                            drawY = (512 - drawHeight) / 2;
                            drawX = 0;
                            drawWidth = 512;
                        } else {
                            float aspect = (float) sizeSource.getWidth() / sizeSource.getHeight();
                            drawWidth = (int) (newStickerPixmap.getWidth() * aspect);
                            drawX = (512 - drawWidth) / 2;
                            drawY = 0;
                            drawHeight = 512;
                        }
                        if (croppedAndOverlaidEffectPixmap != null) {
                            newStickerPixmap.drawPixmap(croppedAndOverlaidEffectPixmap, 0, 0,
                                    croppedAndOverlaidEffectPixmap.getWidth(), croppedAndOverlaidEffectPixmap.getHeight(),
                                    drawX, drawY, drawWidth, drawHeight);
                            croppedAndOverlaidEffectPixmap.dispose();
                        } else {
                            newStickerPixmap.drawPixmap(effectPixmap, 0, 0, sizeSource.getWidth(),
                                    sizeSource.getHeight(), drawX, drawY, drawWidth, drawHeight);
                        }
                        // Mode 31 polls this flag to store the sticker.
                        stickerSavingDone = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            mode = 31;
        } else if (mode == 31) {
            if (stickerSavingDone) {
                // The manager stores the pixmap and returns its files; the new cell is added and
                // the list scrolls to it after the next draw.
                addTableCustomStickerFromFile(customStickerManager.addStickerTexture(newStickerPixmap));
                updateStickersScrollPaneMaxY = true;
                stickerSavingDone = false;
                mode = 28;
            }
        } else if (mode == 32) {
            // Mode 32: the pack files are prepared off the render thread, and mode 33 polls for
            // completion, then registers the pack and returns to the open menu.
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        Array<String> defaultStickerPaths = new Array<>();
                        for (String sticker : defaultStickers) {
                            defaultStickerPaths.add("textures/stickers/" + sticker + ".png");
                        }
                        Array<String> stickerPaths = customStickerManager.getStickerPaths();
                        platformAPI.prepareStickerPackForWhatsApp(defaultStickerPaths, stickerPaths);
                        stickersPrepared = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            mode = 33;
        } else if (mode == 33 && stickersPrepared) {
            platformAPI.addStickerPackToWhatsApp("AI Green Screen Stickers", "1");
            stickersPrepared = false;
            mode = 28;
        }
    }

    /**
     * For image input the platform import is returned. For video input it is the decoded frame,
     * but only once it is ready; null tells mode 1 to keep waiting.
     */
    Pixmap getImportPixmap() {
        if (inputMode == IMAGE_MODE) {
            return platformAPI.getImportImagePixmap();
        }
        if (videoFramePixmapReady) {
            return videoFramePixmap;
        }
        return null;
    }

    /**
     * The model mask may run on a worker thread. The chroma path uploads the source as a texture
     * and renders through a frame buffer, so it needs the render thread.
     */
    public Pixmap calculateMask(Pixmap source) {


        if (masktech == 0) {
            return platformAPI.getMaskPixmap(source, maskMode);
        } else {
            Texture texture = new Texture(source);
            chromaKeyFBO = new ChromaKeyFBO(texture, chromakey, chromaSliderValue);
            chromaKeyFBO.update(chromakey, chromaSliderValue, chromaMaskColor, false);

            texture.dispose();
            Pixmap pixmap = chromaKeyFBO.getChromaPixmap();

            chromaKeyFBO.dispose();

            return pixmap;
        }
    }

    public boolean maskNeedsBlurring() {
        // The Chromakey technique just uses the mask pixmap
        if (masktech == 1)
            return false;

        return true;
    }

	/**
	 * Builds the pixmap for one effect name and returns a new pixmap that the caller owns, or null
	 * when no name matches. It first resets all effect flags and the shader builder and releases
	 * the fluid shader, and each branch then sets the flags its effect needs. With composite true,
	 * swap effects also draw their background; videoTime picks the background video frame.
	 */
	public Pixmap getEffectPixmap(Pixmap inputPixmap, String effect, Pixmap mask, Pixmap blurredMask,
			boolean composite, float videoTime) {
		SpriteBatchShaderBuilder.getInstance().undefineSymbols();
		reloadShader = true;
		shaderEffect = false;
		imageToVideoEffect = false;
		fluidEffect = false;
		fluidEffectNum = -1;
		platformAPI.disposeFluidShader();
		Pixmap outputPixmap = null;
		// Effect 0 uses the raw, unblurred mask both as the colour source and as the mask, blended
		// at opacity 192 of 255, so the mask is seen as a tint over the subject.
		if (effect.equalsIgnoreCase(effectNameArray[0])) {
			// plain greenscreen
			outputPixmap = overlay(inputPixmap, mask, mask, true, 192, false);
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[1])) {
			// greenscreen with blur source
			Pixmap filteredPixmap = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 50f,
					platformAPI.getImageProcessingSize() / 50f, 3).filter(inputPixmap, null);
			// Blur radius scales with processing size: 1000 gives 20 pixels over 3 passes.
			// Foreground effects pass true as the third argument, background effects false.
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, true, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[2])) {
			// greenscreen with pixelated source
			Pixmap filteredPixmap = new BlockFilter(platformAPI.getImageProcessingSize() / 30).filter(inputPixmap, null);
			// Block size also scales with processing size: 1000 gives blocks of 33 pixels.
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, true, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[3])) {
			// greenscreen with opaque green source
			Pixmap greenPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			greenPixmap.setColor(0x00ff00ff);
			greenPixmap.fill();
			// Solid fill sources replace the masked region with one flat colour.
			outputPixmap = overlay(inputPixmap, greenPixmap, blurredMask, true, 255, false);
			greenPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[4])) {
			// greenscreen with opaque black source
			Pixmap blackPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			blackPixmap.setColor(0x000000ff);
			blackPixmap.fill();
			outputPixmap = overlay(inputPixmap, blackPixmap, blurredMask, true, 255, false);
			blackPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[5])) {
			// only greenscreen
			outputPixmap = transparency(inputPixmap, blurredMask, true, false);
			// Covered pixels become transparent, so the saved image must keep its transparency.
			saveTransparent = true;
		} else if (effect.equalsIgnoreCase(effectNameArray[6])) {
			// greenscreen with grayscale source
			Pixmap filteredPixmap = new GrayscaleFilter().filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, true, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[7])) {
			// stacked greenscreen
			Pixmap stackedPixmap = new ScaleFilter(1.3f).filter(inputPixmap, null);
			// Three copies over the 1.3-scaled source: the cutout scaled 1.2 and 1.1, then the
			// cutout at its own size on top, giving repeated rings around the subject.
			final Pixmap transparentPixmap = transparency(inputPixmap, blurredMask, false, false);
			new ScaleFilter(1.2f).filter(transparentPixmap, stackedPixmap);
			new ScaleFilter(1.1f).filter(transparentPixmap, stackedPixmap);
			stackedPixmap.drawPixmap(transparentPixmap, 0, 0);
			transparentPixmap.dispose();
			outputPixmap = stackedPixmap;
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[8])) {
			// inverse greenscreen
			Pixmap invertedMask = new MaskInvertFilter(0xD47100C0).filter(mask, null);
			// The inverted mask again serves both as colour source and as mask.
			outputPixmap = overlay(inputPixmap, invertedMask, invertedMask, true, 255, false);
			invertedMask.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[9])) {
			// nogreenscreen with defocused source
			Pixmap filteredPixmap = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 50f,
					platformAPI.getImageProcessingSize() / 50f, 3).filter(inputPixmap, null);
			// Uncovered pixels are replaced, so the subject stays sharp and the background is
			// blurred.
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, false, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[10])) {
			// nogreenscreen with pixelated source
			Pixmap filteredPixmap = new BlockFilter(platformAPI.getImageProcessingSize() / 30).filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, false, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[11])) {
			// nogreenscreen with opaque green source
			Pixmap greenPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			greenPixmap.setColor(0x00ff00ff);
			greenPixmap.fill();
			outputPixmap = overlay(inputPixmap, greenPixmap, blurredMask, false, 255, false);
			greenPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[12])) {
			// nogreenscreen with opaque black source
			Pixmap blackPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			blackPixmap.setColor(0x000000ff);
			blackPixmap.fill();
			outputPixmap = overlay(inputPixmap, blackPixmap, blurredMask, false, 255, false);
			blackPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[13])) {
			// transparent
			outputPixmap = transparency(inputPixmap, blurredMask, false, false);
			// Background pixels become transparent, so the saved image keeps transparency.
			saveTransparent = true;
		} else if (effect.equalsIgnoreCase(effectNameArray[14])) {
			// opaque grayscale
			Pixmap filteredPixmap = new GrayscaleFilter().filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, false, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[INDEX_SWAP_BACKGROUND])) {
			// transparent with still background
			final Pixmap transparentPixmap = transparency(inputPixmap, blurredMask, false, false);
			// The composite is built only on request; in normal display the background is drawn
			// separately by render.
			if (composite) {
				Pixmap compositePixmap = new Pixmap(transparentPixmap.getWidth(), transparentPixmap.getHeight(),
						this.maskPixmap.getFormat());
				// Background first, then the cutout over it. The composite uses maskPixmap's
				// format, so maskPixmap must exist.
				if (this.croppedBackgroundPixmap != null) {
					compositePixmap.drawPixmap(this.croppedBackgroundPixmap, 0, 0);
				}
				compositePixmap.drawPixmap(transparentPixmap, 0, 0);
				transparentPixmap.dispose();
				outputPixmap = compositePixmap;
			} else {
				outputPixmap = transparentPixmap;
			}
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[INDEX_SWAP_BACKGROUND_VIDEO])) {
			// transparent with video background
			final Pixmap transparentPixmap = transparency(inputPixmap, blurredMask, false, false);
			if (composite) {
				Pixmap compositePixmap = new Pixmap(transparentPixmap.getWidth(), transparentPixmap.getHeight(),
						this.maskPixmap.getFormat());
				// A request for the same time reuses the frame already decoded.
				if (this.videoBgrPixmap != null && videoTime == this.videoBgrTime) {
					// the decoded frame for this time is still in videoBgrPixmap
					compositePixmap.drawPixmap(this.videoBgrPixmap, (int) this.videoCropRect.x, (int) this.videoCropRect.y,
							(int) this.videoCropRect.width, (int) this.videoCropRect.height, 0, 0,
							compositePixmap.getWidth(), compositePixmap.getHeight());
				} else {
					// The first decode after the pixmap is created seeks; later ones follow on.
					// The pixmap takes the video's native size.
					boolean firstFrame = this.videoBgrPixmap == null;
					if (this.videoBgrPixmap == null) {
						Vector2 videoSize = this.platformAPI.trimmerGetOrigSize(1);
						this.videoBgrPixmap = new Pixmap((int) videoSize.x, (int) videoSize.y, Pixmap.Format.RGBA8888);
					}
					// retry until the frame has been decoded
					while (true) {
						// Retries until the trimmer returns 1, yielding between attempts, so the
						// calling thread blocks until the frame exists.
						apiResult = this.platformAPI.trimmerDecodeFrame(1, firstFrame, videoTime, -1,
								this.videoBgrPixmap);
						Gdx.app.debug(TAG,
								"****** Video Background: API result: " + apiResult + ", time: " + videoTime
										+ ", seek: " + firstFrame);
						if (apiResult == 1) {
							break;
						} else {
							Thread.yield();
							continue;
						}
					}
					// Remembered so a repeat request for this time skips decoding.
					this.videoBgrTime = videoTime;
					compositePixmap.drawPixmap(this.videoBgrPixmap, (int) this.videoCropRect.x, (int) this.videoCropRect.y,
							(int) this.videoCropRect.width, (int) this.videoCropRect.height, 0, 0,
							compositePixmap.getWidth(), compositePixmap.getHeight());
				}
				compositePixmap.drawPixmap(transparentPixmap, 0, 0);
				transparentPixmap.dispose();
				outputPixmap = compositePixmap;
			} else {
				outputPixmap = transparentPixmap;
			}
			// Flags this effect as an export to video.
			shaderEffect = false;
			imageToVideoEffect = true;
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[17])) {
			// marble
			Pixmap filteredPixmap = new MarbleFilter(platformAPI.getImageProcessingSize() / 26f).filter(inputPixmap,
					null);
			// Marble scale follows processing size: 1000 gives 38.5.
			outputPixmap = overlay(inputPixmap, filteredPixmap, blurredMask, false, 255, false);
			filteredPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[18])) {
			// Each shader branch clears the builder and defines preprocessor symbols and named
			// float controls, then returns the cutout. drawToFit compiles the program from these
			// definitions and passes each control to the uniform of the same name when the program
			// declares it.
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWFULLZOOM");
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[19])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[20])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[21])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWFULLZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 0.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.8f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[22])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 0.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[23])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBLOWUP");
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[24])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.40f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.2f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 2f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 2f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[25])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWZOOMOUT");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 2f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[26])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTWOWAYZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWMONSTERWAVES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.67f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.6f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[27])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 2f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 2f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[28])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("HUEANIM");
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SPEED", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SCALE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[29])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWWAVES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("HUEANIM");
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SPEED", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SCALE", 0.1f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.88f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.85f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[30])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("LINEGLITCH");
			SpriteBatchShaderBuilder.getInstance().defineControl("LINEGLITCH_WIDTH", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("LINEGLITCH_HEIGHT", 0.6f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[31])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.125f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("MEDIUMSLOWPLASMA");
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[32])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.25f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("MIDDLESWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("MIDDLESWIRL_SPEED", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("MIDDLESWIRL_SCALE", 0.75f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ZOOMINGREPEATER");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ROTATE");
			SpriteBatchShaderBuilder.getInstance().defineControl("ROTATE_SPEED", 0.25f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[33])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 3f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 0.25f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[34])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ROTATE");
			SpriteBatchShaderBuilder.getInstance().defineControl("ROTATE_SPEED", 0.25f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SCALE");
			SpriteBatchShaderBuilder.getInstance().defineControl("SCALE_SPEED", 1f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SCALE_MAGNITUDE", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[35])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("RGBNOISE");
			SpriteBatchShaderBuilder.getInstance().defineControl("RGB_NOISE_LEVEL", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("RGB_NOISE_SIZE", 0.75f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[36])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SHAKE");
			SpriteBatchShaderBuilder.getInstance().defineControl("SHAKE_PLANAR", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SHAKE_ZOOM", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[37])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SEASICK");
			SpriteBatchShaderBuilder.getInstance().defineControl("SEASICK_SPEED", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SEASICK_SCALE", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, blurredMask);
		} else if (effect.equalsIgnoreCase(effectNameArray[38])) {
			// Name index 38 + n maps to fluid effect n, for n from 0 to 14. For example,
			// effectNameArray[45] gives 7.
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 0);
		} else if (effect.equalsIgnoreCase(effectNameArray[39])) {
			// Fluid branches differ only in the effect number passed on.
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 1);
		} else if (effect.equalsIgnoreCase(effectNameArray[40])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 2);
		} else if (effect.equalsIgnoreCase(effectNameArray[41])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 3);
		} else if (effect.equalsIgnoreCase(effectNameArray[42])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 4);
		} else if (effect.equalsIgnoreCase(effectNameArray[43])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 5);
		} else if (effect.equalsIgnoreCase(effectNameArray[44])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 6);
		} else if (effect.equalsIgnoreCase(effectNameArray[45])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 7);
		} else if (effect.equalsIgnoreCase(effectNameArray[46])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 8);
		} else if (effect.equalsIgnoreCase(effectNameArray[47])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 9);
		} else if (effect.equalsIgnoreCase(effectNameArray[48])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 10);
		} else if (effect.equalsIgnoreCase(effectNameArray[49])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 11);
		} else if (effect.equalsIgnoreCase(effectNameArray[50])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 12);
		} else if (effect.equalsIgnoreCase(effectNameArray[51])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 13);
		} else if (effect.equalsIgnoreCase(effectNameArray[52])) {
			outputPixmap = configFluidEffect(inputPixmap, blurredMask, 14);
		}

		return outputPixmap;
	}

	/**
	 * The program is compiled only when missing or when reloadShader is set, and the old one is
	 * disposed first. It must be called between batch begin and end, since it changes the batch
	 * shader used for the next draws.
	 */
	void setSpriteBatchShader() {
		if (effectShaderProgram == null || reloadShader) {
			if (effectShaderProgram != null) {
				effectShaderProgram.dispose(); 
			}
			
			effectShaderProgram = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(),SpriteBatchShaderBuilder.getInstance().getFragmentSource());
			reloadShader = false;			
		}
		
		batch.setShader(effectShaderProgram);
	
	}

	/**
	 * The shader supplies the moving background, so only the cutout is returned. shaderTime
	 * restarts at 0 so the animation begins from its start.
	 */
	Pixmap configShaderEffect(Pixmap target, Pixmap mask) {
    	saveTransparent = false;
		reloadShader = true;
		shaderEffect = true;
		shaderTime = 0;
		
		imageToVideoEffect = true;
				
		return transparency(target,mask,false,false);
    }
    
	/**
	 * colorDropCount becomes fluidEffectNum, which initFluidShader receives on the next fluid
	 * re-init that reloadFluid requests.
	 */
	Pixmap configFluidEffect(Pixmap target, Pixmap mask, int colorDropCount) {
    	saveTransparent = false;
		reloadFluid = true;
		randomizeColorScheme = false;
    	    	    	
		fluidEffect = true;
		fluidEffectNum = colorDropCount;	
				
		imageToVideoEffect = true;
    	
		return transparency(target,mask,false,false);
    }	
	
    /**
     * Per-pixel choice between target and source by mask coverage. It allocates a new pixmap of
     * the target's size, so source and mask must hold at least as many pixels as the target.
     */
    Pixmap compose(Pixmap target, Pixmap source, Pixmap mask, boolean inverse) {
        final int w, h;        
        final int[] result;
        final IntBuffer a, b, m;
        int ac, mc;
        
        w = target.getWidth(); h = target.getHeight();
        result = new int[w * h];
        // Duplicated buffers read with their own positions, so the pixmaps' own buffer positions
        // stay unchanged.
        a = target.getPixels().asIntBuffer().duplicate();
        b = source.getPixels().asIntBuffer().duplicate();
        m = mask.getPixels().asIntBuffer().duplicate();
        
        // With inverse, coverage 0 keeps the target and 255 takes the source; without it the roles
        // swap. Partial coverage keeps the target's top three bytes and puts the coverage byte
        // into the lowest byte.
        if (inverse) {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {            			
            		result[i] = a.get();
            		b.get();
            	} else if (mc == 0xff) {
            		result[i] = b.get();
            		a.get();
            	} else {
            		// Each branch reads one value from both buffers, so the three buffers stay at
            		// the same pixel.
            		ac = a.get() & 0xffffff00;
            		b.get(); // keep source in step with target
            		result[i] = ac | mc;
            	}
            }
        } else {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0xff) {            			
            		result[i] = a.get();
            		b.get();
            	} else if (mc == 0) {
            		result[i] = b.get();
            		a.get();
            	} else {
            		ac = a.get() & 0xffffff00;
            		b.get(); // keep source in step with target
            		result[i] = ac | mc;
            	}
            }
        }
            
        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
        IntBuffer resb = res.getPixels().asIntBuffer();
        resb.put(result);
        return res;
    }
    
    /**
     * Blends source into target weighted by mask coverage and opacity. Each of the top three bytes
     * moves toward the source by mix/255, and the lowest byte is forced to 255. Returns a new
     * pixmap, or null if anything throws.
     */
    Pixmap overlay(Pixmap target, Pixmap source, Pixmap mask, boolean inverseFill, int opacity,boolean removeMask) {
    	try {
	        final int w, h;        
	        final int[] result;
	        final IntBuffer a, b, m;
	        int ac, bc, mc;
	        	    	
	        w = target.getWidth(); h = target.getHeight();
	        result = new int[w * h];
	        // Duplicates leave the pixmaps' own buffers untouched; all three must hold at least
	        // width times height pixels.
	        a = target.getPixels().asIntBuffer().duplicate();
	        b = source.getPixels().asIntBuffer().duplicate();
	        m = mask.getPixels().asIntBuffer().duplicate();
	                
	        int la,lr,lg;
	        int ra,rr,rg;
	        int mix;
	        
	        // Inverse fill blends where coverage is high (the subject). Otherwise coverage is
	        // inverted first, so the uncovered background is blended.
	        if (inverseFill) {
	        	for (int i = 0, len = result.length; i < len; i++) {
	        		mc = m.get() & 0xff;
	           		// Coverage 0 keeps the target pixel. With removeMask, coverage below 248 is
	           		// skipped too, which drops soft edges.
	           		if (mc == 0 || (removeMask && mc < 248)) { //skip fully & almost transparent mask areas
	           			result[i] = a.get();  
	           			b.get();            			
	           		} else {               			
	           			ac = a.get(); //pixel of the target
	           			bc = b.get(); //pixel of the source
	           			la = ac>>24 & 255;
	           			lr = ac>>16 & 255;
	           			lg = ac>>8 & 255;
	           			ra = bc>>24 & 255;
	           			rr = bc>>16 & 255;
	           			rg = bc>>8 & 255;
	           			
	           			// Coverage is raised by 8 and capped at 255 to widen the blended area
	           			// slightly. Example: opacity 255 and coverage 128 give mix 136; a target
	           			// byte of 100 toward a source byte of 200 becomes 100 + 100 × 136 / 255 =
	           			// 153.
	           			if (!removeMask) mc += 8; //inflate remaining mask values by default
	           			if (mc > 255) mc = 255; //limit in case of addition of value (inflation)
	           			// removeMask makes every remaining pixel take the source completely.
	           			if (removeMask) mix = 255;
	           			else mix = opacity * mc / 255;
	           			la += ((ra-la)*mix) / 255;  //alpha
	           			lr += ((rr-lr)*mix) / 255;  //red
	           			lg += ((rg-lg)*mix) / 255;  //green
	                        
	           			result[i] = (la << 24) | (lr << 16) | (lg << 8) | 255;   
	           		}
	            }
	        } else {
	        	for (int i = 0, len = result.length; i < len; i++) { 
	        		// Inverted coverage: a mask value of 200 gives 55, so background pixels get
	        		// the strongest blend.
	        		mc = 255-(m.get()&0xff);
		           		if (mc == 0) { // skip fully transparent mask areas
		           			result[i] = a.get();  
		           			b.get();            			
		           		} else {                			
		           			ac = a.get(); //pixel of the target
		           			bc = b.get(); //pixel of the source
		           			la = ac>>24 & 255;
		           			lr = ac>>16 & 255;
		           			lg = ac>>8 & 255;
		           			ra = bc>>24 & 255;
		           			rr = bc>>16 & 255;
		           			rg = bc>>8 & 255;
		           			// With removeMask, weakly inverted coverage keeps the target byte
		           			// values unchanged.
		           			if (removeMask && mc < 248) { //skip almost transparent mask areas
		           				mix = 0; 		           				
		           			} else {
		           				mix = opacity*(mc&0xff) / 255;
		           			}		           			
		           			la += ((ra-la)*mix) / 255;  //alpha
		           			lr += ((rr-lr)*mix) / 255;  //red
		           			lg += ((rg-lg)*mix) / 255;  //green
		                        
		           			result[i] = (la << 24) | (lr << 16) | (lg << 8) | 255;   
		           		}
		        }
	        }
	            
	        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
	        IntBuffer resb = res.getPixels().asIntBuffer();
	        resb.put(result);
	        return res;
    	} catch (Exception ec) {
    		// Any failure, such as a buffer too short, is logged and reported as null, which
    		// callers receive as outputPixmap.
    		ec.printStackTrace();
    		return null;    		
    	}
    }
        
    /**
     * Writes mask coverage into the lowest byte of each pixel and keeps the top three bytes. With
     * inverseFill the coverage is inverted first. Returns a new pixmap of the target's size; the
     * mask must have at least as many pixels.
     */
    Pixmap transparency(Pixmap target, Pixmap mask, boolean inverseFill, boolean removeMask) {
		final int w, h;        
        final int[] result;
        final IntBuffer a, m;
        int ac, mc;
        
        w = target.getWidth(); h = target.getHeight();
        result = new int[w * h];
        a = target.getPixels().asIntBuffer().duplicate();
        m = mask.getPixels().asIntBuffer().duplicate();
        
        // Inverse: coverage 0 keeps the pixel, 255 zeroes the lowest byte, and partial coverage
        // stores 255 minus coverage, so a value of 200 becomes 55.
        if (inverseFill) {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {           			
            		result[i] = a.get();            		
            	} else if (mc == 255) {
            		// removeMask clears the whole pixel instead of only the lowest byte.
            		if (removeMask) {
            			result[i] = 0;
            			a.get();
            		} else {
            			result[i] = a.get() & 0xffffff00;
            		}
            	} else {
            		ac = a.get() & 0xffffff00;
            		if (removeMask) {
            			result[i] = ac | (255-mc);
            		} else {            		
            			result[i] = ac | (255-mc);
            		}
            	}
            }
        } else {
        	// Normal: coverage 0 zeroes the lowest byte, 255 keeps the pixel, and partial coverage
        	// is stored as it is, so 200 stays 200.
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {
           			if (removeMask) {
           				result[i] = 0;
           				a.get(); 
           			} else {
           				result[i] = a.get() & 0xffffff00;
           			}	
           		} else if (mc == 255) {
           			result[i] = a.get();
           		} else {
            		ac = a.get() & 0xffffff00;
           			if (removeMask) {
           				result[i] = ac | mc;
           			} else {	
           				result[i] = ac | mc;
           			}
            	}
            }
        }
            
        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
        IntBuffer resb = res.getPixels().asIntBuffer();
        resb.put(result);
        return res;
		
    }
    
    /**
     * Changes the pixmap in place: wherever mask coverage is 0 its lowest byte is cleared,
     * removing faint values outside the mask.
     */
    void limitMaskAlphaLeak(Pixmap pixmap,Pixmap mask)
    {
		final int w, h;        
        final IntBuffer a, m;
        int ac, mc;
        
        w = pixmap.getWidth(); h = pixmap.getHeight();
        // Not duplicated; relative reads move both buffers' positions, so the pixmaps' buffers end
        // at their limit.
        a = pixmap.getPixels().asIntBuffer();
        m = mask.getPixels().asIntBuffer();
        
    	ac = 0;
        mc = 0; 
        	
          	for (int i = 0, len = w * h; i < len; i++) {
         		ac = a.get();
        		mc = m.get() & 0xff;
	           	// The write uses the absolute index, so it does not disturb the relative read
	           	// position.
	           	if (mc <= 0x00) { // remove transparency *leaks* and noise
	           			a.put(i,ac & 0xffffff00);
	           	}    	
          	}
          	
    }
    
    /**
     * Removes show and share buttons only when the save button exists.
     */
    void resetSaveButton(boolean visible) {
    	//show or hide save button, remove show and share buttons
    	if (saveButton!=null) {
	    	saveButton.setVisible(visible);        	    		
	    	if (showButton!=null) showButton.remove();
	    	if (shareButton!=null) shareButton.remove();    	    	
    	}
    }

    /**
     * Letterboxes the texture to the screen. Example: a 1080x1920 screen and a 4000x3000 texture
     * give a height of 3000*1080/4000 = 810 and yOffset (1920-810)/2 = 555.
     */
    void drawToFit(Texture targetTexture,boolean gridBg,boolean shaderFx,boolean fluidFx) {
		int widthOnScreen = Gdx.graphics.getWidth();
		int heightOnScreen = Gdx.graphics.getHeight();
		
		int textureWidth = targetTexture.getWidth(); 
		int textureHeight = targetTexture.getHeight();		
		
		targetImageWidth = widthOnScreen; 
		targetImageHeight = heightOnScreen;		

		// A screen relatively wider than the texture fits by height and leaves side bars;
		// otherwise it fits by width and leaves top and bottom bars.
		if ((float)widthOnScreen/(float)heightOnScreen>(float)textureWidth/(float)textureHeight) {			
			targetImageWidth = (int)(textureWidth*((float)heightOnScreen)/((float)textureHeight));
		} else {
			targetImageHeight = (int)(textureHeight*((float)widthOnScreen)/((float)textureWidth));
		}
		
		
		// Integer division: an odd leftover pixel goes to the right or top margin.
		xOffset = (widthOnScreen-targetImageWidth)/2;
		yOffset = (heightOnScreen-targetImageHeight)/2; 						
		
		if (gridBg)
		{		
		transparencygridTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		// Uses the texel-size overload with repeat wrap, so the checkerboard tiles at its native
		// pixel size across the letterboxed area.
		batch.draw(transparencygridTexture, xOffset , yOffset, 0  ,0 ,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );
		}
				
		if (fluidFx)
		{
			// the fluid shader renders into fluidFBO outside of the sprite batch
	    	batch.end();				
	    	
        	// Re-init uses the current effect number, background type and colour options. The
        	// frame buffer keeps the size of the first texture it was created for.
        	if (reloadFluid) {
        	    platformAPI.disposeFluidShader();
        	    
        	    if (fluidFBO==null) {        	    	
        	    	fluidFBO = new FrameBuffer(Pixmap.Format.RGBA8888,  targetTexture.getWidth(), targetTexture.getHeight(),false);
        	    }
        	    
        	    platformAPI.initFluidShader(fluidFBO.getFramebufferHandle(), 
        	    		targetTexture.getWidth(), 
        	    		targetTexture.getHeight(), 
        	    		fluidEffectNum, 
        	    		fluidEffectLenth,
        	    		fluidEffectFadeoutLenth,
        	    		System.currentTimeMillis(),
        		        randomizeColorScheme,        		        		 
        		        targetTexture.getTextureObjectHandle(),
        		        bgrType,
        		        addColor
    	    		);
        	   
        	    reloadFluid = false;        	    
        	}
        	
        	// The fluid advances one fixed step per frame except during export, where the exporter
        	// drives it, and while the sticker menu is open.
        	if (!fluidExporting && !stickerMenuOpen()) {
        		platformAPI.renderFluidShader(fluidDelta, false);
        	}
        	
        	batch.begin();

        	// The frame buffer texture is drawn flipped vertically, since it is stored upside down
        	// relative to the batch.
        	batch.draw(fluidFBO.getColorBufferTexture(), 
        			(int)xOffset, (int)yOffset, 
        			(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2), 
        			0, 0, fluidFBO.getColorBufferTexture().getWidth(), fluidFBO.getColorBufferTexture().getHeight(), false, true);

		
		} 
		
		if (shaderFx)
		{
			// The shader draw makes the animated background; the plain draw after this block then
			// lays the cutout on top, since shader effects return a transparent cutout.
			setSpriteBatchShader();
			 if (effectShaderProgram.hasUniform("iAspect")) effectShaderProgram.setUniformf("iAspect",(float)targetImageWidth/(float)targetImageHeight);
			 if (effectShaderProgram.hasUniform("iGlobalTime")) effectShaderProgram.setUniformf("iGlobalTime", shaderTime);						
			
			// The shorter side gets a factor below 1, so the shader keeps square proportions on
			// non-square images.
			if (targetImageWidth > targetImageHeight )
			{
				if (effectShaderProgram.hasUniform("u_resmult")) effectShaderProgram.setUniformf("u_resmult",1.0f,(float)targetImageHeight/(float)targetImageWidth);
			}
			else
			{
				if (effectShaderProgram.hasUniform("u_resmult")) effectShaderProgram.setUniformf("u_resmult",(float)targetImageWidth/(float)targetImageHeight,1.0f);
			}

			// Every builder control is passed to the uniform of the same name when the program
			// declares it.
			for (Map.Entry<String, Float> e : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) 
			{
				if (effectShaderProgram.hasUniform(e.getKey())) effectShaderProgram.setUniformf(e.getKey(),e.getValue());
			}
			
	        if (effectShaderProgram.hasUniform("u_texture_fx"))
	        {
	        	// Extra textures go on units 1 and 2, then unit 0 is made active again so the
	        	// batch binds its texture where the shader expects it.
	        	effectShaderProgram.setUniformi("u_texture_fx", 1);    	
		        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
				kernelFxTexture.bind();
				Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
	        }

	        if (effectShaderProgram.hasUniform("u_texture_noise"))
	        {
	        	effectShaderProgram.setUniformi("u_texture_noise", 2);    	
		        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
				noiseTexture.bind();
				Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);				
	        }
	        
			 batch.draw(targetTexture, (int)xOffset, (int)yOffset,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );
			
			batch.setShader(null);			 		
		}
				 				 
		// Always drawn; for shader and fluid effects this is the cutout over the animated
		// background, otherwise the only image.
		batch.draw(targetTexture, (int)xOffset, (int)yOffset,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );		
		
		// maskDrawScale is texture pixels per screen pixel along the side that fills the screen.
		// Example: 4000/1080 ≈ 3.70. refreshCrop depends on this value from the last draw.
		if ((int)xOffset==0) maskDrawScale = (float)textureWidth/(float)widthOnScreen;
		else maskDrawScale = (float)textureHeight/(float)heightOnScreen;		
		
	}    
    

    /**
     * The crop rectangle is in zoom-camera world coordinates, so it follows pans and zooms like
     * the image.
     */
    void drawCropRect() {
    	
		if (cropRect != null) {
			batch.begin(); 
			shapeRenderer.setProjectionMatrix(zoomOpenGLCam.combined);			
	        Gdx.gl.glEnable(GL20.GL_BLEND);
		    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		    shapeRenderer.identity();	    	
	        shapeRenderer.setColor(1, 1, 1, 1);	        
	        shapeRenderer.rect(cropRect.x, cropRect.y, cropRect.width, cropRect.height);	        
	        shapeRenderer.end();	        
	        Gdx.gl.glDisable(GL20.GL_BLEND);    		
			batch.end(); 
		}    	
    }

	/**
	 * Takes a point with y measured from the bottom, flips it into the top-down window coordinates
	 * that Camera.unproject expects, and returns the world point under the zoom camera.
	 */
	Vector3 unproject(float x, float y)
	{
		Vector3 v = new Vector3(x, Gdx.graphics.getHeight() - y, 0 );
		return zoomOpenGLCam.unproject(v.cpy()).cpy();	  
	}

	/**
	 * Mirrors y about the screen height and then projects it through the zoom camera.
	 */
	Vector3 project(float x, float y)
	{
		Vector3 v = new Vector3(x, Gdx.graphics.getHeight() - y, 0 );
		return zoomOpenGLCam.project(v.cpy()).cpy();
	}
	
	/**
	 * Takes new mask settings. The old mask is disposed and replaced only when a new one is given,
	 * so passing null keeps it. Mode 10 then reblurs and reapplies the effect.
	 */
	public void refreshMask(Pixmap aMaskPixmap, int aMasktech, int aMaskMode, int aChromaKey, float aChromaSliderValue, float[] aChromaMaskColor) {		
		if (aMaskPixmap!=null) {
			if (maskPixmap!=null) maskPixmap.dispose();			
			maskPixmap = aMaskPixmap;
		}
		
		masktech = aMasktech;
		maskMode = aMaskMode;

		chromakey = aChromaKey;
		chromaSliderValue = aChromaSliderValue;
		chromaMaskColor = aChromaMaskColor;
		
		comingBackFromMaskEditor = true;
		mode = 10; 	
    }

	/**
	 * Stores the screen crop and converts it to mask pixels. Example: rect (100, 500, 880, 600) on
	 * a 1920-high stage flips to top-down y 820; with yOffset 555 and scale 3.70 it becomes (370,
	 * 980, 3256, 2220). The result depends on the offsets and scale from the last drawToFit.
	 */
	public void refreshCrop(Rectangle rect) {					
		//crop image
		//if rect!=null then this rectangle determines crop
		//if rect==null then crop is not used 
		
		cropRect = rect;	

		if (cropRect!=null)
		{
			Gdx.app.debug(TAG,"**** CROP RECT: " + cropRect);
			
			//convert cropRect into maskPixmap coordinates = scale rect by maskDrawScale			
			Rectangle scaledRect = new Rectangle(cropRect.x,stage.getHeight() - cropRect.height - cropRect.y ,cropRect.width ,cropRect.height);
			// Coordinates are truncated to whole pixels, since pixmap copies use integers.
			maskCropRect = new Rectangle((int)((scaledRect.x-xOffset)*maskDrawScale),(int)((scaledRect.y-yOffset)*maskDrawScale),(int)(scaledRect.width*maskDrawScale),(int)(scaledRect.height*maskDrawScale));			
			
			Gdx.app.debug(TAG,"**** MASK SIZE: " + maskPixmap.getWidth() + ", " + maskPixmap.getHeight());
			Gdx.app.debug(TAG,"**** MASK CROP RECT: " + maskCropRect);			
		}
		else
		{
			maskCropRect = null;
		}		
	}
	
	/**
	 * Takes ownership of the cropped pixmap and frees the platform's import copy and the previous
	 * background before replacing it.
	 */
	public void setBackgroundPixmap(Pixmap croppedPixmap) {					
		platformAPI.disposeImportBackgroundPixmap();
		
		disposeBackground();
		
		croppedBackgroundPixmap = croppedPixmap;
		croppedBackgroundTexture = new Texture(croppedBackgroundPixmap);
		croppedBackgroundTexture.setFilter(Texture.TextureFilter.Nearest,  Texture.TextureFilter.Nearest); //no bilinear filtering		
	}
	
	/**
	 * Also frees the decoded frame in videoBgrPixmap, so the next composite reallocates it and
	 * seeks to the requested time.
	 */
	public void setCroppedVideoBgrPixmap(Pixmap croppedPixmap,Rectangle playerRect) {		
		videoCropRect = playerRect;				
		
		disposeVideoBgr();
		
		croppedVideoBgrPixmap = croppedPixmap;
		croppedVideoBgrTexture = new Texture(croppedVideoBgrPixmap);
		croppedVideoBgrTexture.setFilter(Texture.TextureFilter.Nearest,  Texture.TextureFilter.Nearest); //no bilinear filtering		
	}
	
	
	/**
	 * Fields are nulled after disposal, so repeated calls are harmless.
	 */
	public void disposeBackground() {
		if (croppedBackgroundTexture !=null) { 
			croppedBackgroundTexture.dispose();
			croppedBackgroundTexture = null;
		}
		if (croppedBackgroundPixmap!=null) {
			croppedBackgroundPixmap.dispose(); 
			croppedBackgroundPixmap = null;
		}	
	}	

	public void disposeVideoBgr() {
		if (videoBgrPixmap!=null) {
			videoBgrPixmap.dispose(); 
			videoBgrPixmap = null;
		}
		
		if (croppedVideoBgrTexture !=null) { 
			croppedVideoBgrTexture.dispose();
			croppedVideoBgrTexture = null;
		}
		
		if (croppedVideoBgrPixmap!=null) {
			croppedVideoBgrPixmap.dispose(); 
			croppedVideoBgrPixmap = null;
		}
		
	}
	
    /**
     * Deselects first so the handles are hidden, then renders stickerStage into a frame buffer at
     * the effect's pixel size and returns its pixels. It must run on the render thread, and the
     * caller owns the pixmap.
     */
    Pixmap getStickerOverlayPixmap()
    { 
    	selectedActor = null;			    	
		setControlButtonsForSelectedActorState(false);			
    	closeImage.setVisible(false);
    	rotateImage.setVisible(false);
    	scaleImage.setVisible(false);
    	flipImage.setVisible(false);			
    	
    	StickerFBO fbo = new StickerFBO(effectPixmap.getWidth() , effectPixmap.getHeight());
    	
		// Update.
		fbo.update(stickerStage);	
		
		// Now we have an instance of the sticker FBO that
		// has a texture with the sticker overlay. We
		// get a pixmap from the texture:
		Pixmap p = fbo.getPixmap();
	
		// Free the FBO:
		fbo.dispose();
		
	    return p;
    	
    }
    
    /**
     * True for modes 27 to 33, covering the sliding, open, sticker creation and pack export states
     * of the sticker menu.
     */
    boolean stickerMenuOpen() {
    	return (mode == 27 || mode == 28 || mode == 29 || mode == 30 || mode == 31 || mode == 32|| mode == 33);
    }
	
	/**
	 * Layers are drawn in this order: background, then effect, then overlayPixmap. overlayPixmap is
	 * disposed once it is drawn. Returns null only when there is no crop, no background and no
	 * overlayPixmap. The caller owns the result.
	 */
	Pixmap getCroppedAndOverlaidEffectPixmap(Pixmap overlayPixmap)
	{			
		// drawPixmap with a source rectangle copies the area at maskCropRect to (0, 0). A crop at
		// (370, 980) of size 3256 by 2220 yields a pixmap of that size taken from each layer.
		// Background, effect and overlay must share the effect's pixel size.
		if (maskCropRect!=null) {
			Pixmap p = new Pixmap((int)maskCropRect.width,(int)maskCropRect.height,maskPixmap.getFormat());
			if (croppedBackgroundPixmap!=null) {			
				p.drawPixmap(croppedBackgroundPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y,(int)maskCropRect.width,(int)maskCropRect.height);
				p.drawPixmap(effectPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
				if (overlayPixmap!=null) {					
						p.drawPixmap(overlayPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
						overlayPixmap.dispose();					
				}				
			} else {				
				p.drawPixmap(effectPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
				if (overlayPixmap!=null) {					
					p.drawPixmap(overlayPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
					overlayPixmap.dispose();
				}
			}
			return p;
							
		} else {			
			// No crop: a full-size copy is made only when there is something to layer.
			if (croppedBackgroundPixmap!=null) {
				Pixmap p = new Pixmap(effectPixmap.getWidth(),effectPixmap.getHeight(),maskPixmap.getFormat());
				
				p.drawPixmap(croppedBackgroundPixmap,0,0);
				p.drawPixmap(effectPixmap,0,0);
			
				if (overlayPixmap!=null) {					
					p.drawPixmap(overlayPixmap,0,0);
					overlayPixmap.dispose();
				}				
				return p;
			} else {			
				if (overlayPixmap!=null) {
					Pixmap p = new Pixmap(effectPixmap.getWidth(),effectPixmap.getHeight(),maskPixmap.getFormat());
					p.drawPixmap(effectPixmap, 0, 0);
					p.drawPixmap(overlayPixmap,0, 0);

					overlayPixmap.dispose();
					
					return p;
				} else {					
					return null;
				}
			}
		}
	}

    /**
     * Text starts at the right edge and crosses the screen in three seconds. Travel ends once it
     * has fully left the left edge, so 540-pixel text on a 1080 screen runs (1080 + 540) / 360 =
     * 4.5 seconds.
     */
    void startScroller(String text) {
        drawScroller = true;
        scrollerX = Gdx.graphics.getWidth();
        scrollerXSpeed = Gdx.graphics.getWidth() / 3.0f;
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    void stopScroller() {
        drawScroller = false;
    }

    void drawScroller(float delta) {
        if (drawScroller) {
            if (getMainApp().fontNormal != null) {
                if (batch == null)
                    batch = new SpriteBatch();
                if (openGLCam == null) {
                    openGLCam = new OrthographicCamera();
                    openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                }

                // Moves by real frame time, so speed does not depend on frame rate.
                scrollerX = scrollerX - scrollerXSpeed * delta;

                GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);

                // Dark background
                shapeRenderer.setProjectionMatrix(openGLCam.combined);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(0, 0, 0, 0.80f);
                // Dark band three text heights tall along the top edge, behind the scrolling line.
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
        // Only the UI stage viewport follows the new size; a new ShapeRenderer replaces the
        // current one.
        stage.getViewport().update(width, height);
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void show() {
        Gdx.app.debug(TAG, "ImageEditScreen.show() called");
        // Each time the screen becomes active the input chain is rebuilt, since the screens opened
        // from here set their own processors.
        platformAPI.sendScreenEvent("ImageEditScreen");

        // Multiplexer holds all active input handlers. This screen first, overlay stage last.
        InputMultiplexer im = new InputMultiplexer();
        im.addProcessor(this);
        im.addProcessor(stage);
        im.addProcessor(stickerStage);
        im.addProcessor(overlayStage);

        Gdx.input.setInputProcessor(im);
        // Back key is caught so keyUp can handle it instead of the platform closing the app.
        Gdx.input.setCatchBackKey(true);
    }

    /**
     * Clears and disposes this screen and stops both trimmer slots. An incoming send exits the app
     * and finishes the platform task; otherwise the main menu is shown again.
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

    /**
     * Mode 17 restarts the trimmers and recomputes from a fresh frame after the video render
     * screen.
     */
    public void comingBackFromVideoRender(){
        comingBackFromVideoRender = true;
        mode = 17;
    }

    @Override
    public boolean keyUp(int keycode) {

        // Here we control back button and overlay pages
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            Gdx.app.debug(TAG, "Back button pressed");

            if (trimViewOpen) {
                if (mode == 20) {
                    mode = 21;
                }
                return true;
            }

            // During an image-to-video export back only stops the export; mode 18 then sees the
            // finished status.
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
            // Sticker creation cannot be cancelled; back is consumed and ignored.
            if (mode == 30 || mode == 31) {
                return true;
            }

            if (confirmActive) {
                // Cancel exit application
                confirmActive = false;

                setAllActorsTouchable(Touchable.enabled);
            } else {
                // Tap back once to get a chance to cancel it
                confirmActive = true;

                // All actors are disabled so only the dialog's polled hit areas in render respond.
                setAllActorsTouchable(Touchable.disabled);
            }
            return true;

        }
        return false;
    }

    /**
     * Sets the same touchability on every top-level actor of all three stages; child actors follow
     * their parents.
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
     * Returns null when the font is not loaded yet. FLOAT_UP drifts up, other non-zero directions
     * drift down, and FLOAT_NONE stays in place, each moving 8% of screen height.
     */
    Label addFloatText(String text, float posX, float posY, int floatDirection) {
        if (mainApp.fontNormal != null) {
            final LabelStyle lss = new LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
            final Label floatText = new Label(text, lss);
            floatText.setAlignment(Align.left);
            floatText.layout();

            final GlyphLayout gl = floatText.getGlyphLayout();

            // Centres the text on posX and clamps it between 5% and 95% of the width. On a 1080
            // screen, 400-pixel text at posX 1000 starts at 800, then shifts to 626 so it ends at
            // 1026.
            float x = posX - gl.width / 2;
            if (x + gl.width > Gdx.graphics.getWidth() * 0.95f)
                x = Gdx.graphics.getWidth() * 0.95f - gl.width;
            if (x < Gdx.graphics.getWidth() * 0.05f)
                x = Gdx.graphics.getWidth() * 0.05f;

            floatText.setPosition(x, posY);
            floatText.setTouchable(Touchable.disabled);

            if (floatDirection != FLOAT_NONE) {
                if (floatDirection == FLOAT_UP)
                    posY += Gdx.graphics.getHeight() * 0.08f;
                else
                    posY -= Gdx.graphics.getHeight() * 0.08f;
            }


            // Final values captured for the action, which runs over later frames.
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

    /**
     * Lays out the trim view and starts with the whole video selected, capped at maxVideoLen. The
     * strip takes 38% of the height rounded down to a multiple of 8, and the thumbnails fill the
     * top 3/8 of it. On a 1920-high screen that is 728, thumbnails 273 high at y 455; a 16:9 frame
     * makes them 485 wide, shown as 136-wide centre slices.
     */
    void trimViewInitialize(float lastFrameTimeIn, Vector2 frameSize) {
        Gdx.app.debug(TAG, "trimViewInitialize - lastFrameTimeIn: " + lastFrameTimeIn);
        trimViewOpen = false;
        frameW = (int) (frameSize.x);
        frameH = (int) (frameSize.y);


        trimViewInitialized = true;

        thumbXpos = 0;
        thumbXclip = Gdx.graphics.getWidth();

        trimThumbControlHeight = (int) (Gdx.graphics.getHeight() * 0.38f);
        trimThumbControlHeight = (trimThumbControlHeight / 8) * 8; // Trim to multiple of 8

        thumbYpos = (trimThumbControlHeight / 8) * 5;
        thumbH = (trimThumbControlHeight / 8) * 3;

        thumbW = (int) (thumbH * ((float) frameW / (float) frameH));
        thumbCroppedW = thumbH / 2;

        playPositionTexture = assetManager.get("textures/playposition.png", Texture.class);

        this.firstFrameTime = 0f;
        trimBegin = this.firstFrameTime;
        this.lastFrameTime = lastFrameTimeIn;
        trimViewStartTime = 0;
        trimEnd = Math.min(this.maxVideoLen, this.lastFrameTime);
        trimViewFullTime = trimEnd;
        // The first trimRenderLoop step decodes the opening frame into videoFramePixmap.
        trimMode = TrimMode.TRIM_GET_FRAME_AS_PIXMAP;

        activeTrimControl = 0;
    }

    /**
     * Stops audio and passes the final range to the foreground trimmer, with allOk deciding how
     * the trimmer treats it.
     */
    void trimViewClose(boolean allOk) {
        platformAPI.audioPlayerStop();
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

    /**
     * Locked on the list, the same lock as the strip drawing, so textures are not freed while
     * drawn.
     */
    void disposeTrimThumbnails() {
        synchronized (trimThumbnails) {
            for (int i = 0; i < trimThumbnails.size; ++i)
                trimThumbnails.get(i).dispose();

            trimThumbnails.clear();
        }
    }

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

	/**
	 * Performs one step of the trim state machine per frame, then draws the trim view when open.
	 * Decodes return 1 when done; other values leave trimMode unchanged, so the same step retries
	 * on the next frame.
	 */
	void trimRenderLoop(float delta, SpriteBatch batch) {

		switch (trimMode) {
			case TRIM_GET_FRAME_AS_PIXMAP:
				Gdx.app.debug(TAG, "TRIM_GET_FRAME_AS_PIXMAP");
				validateTrimVideoFrame();
				validateVideoFramePixmap();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				// Targets the pixmap, with -1 in place of a texture handle; the other cases pass a
				// texture handle and no pixmap.
				apiResult = platformAPI.trimmerDecodeFrame(0, true, elapsedPlaybackTime, -1, videoFramePixmap);
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.WAIT_FOR_USER;
					videoFramePixmapReady = true;
				}
				break;

			// Runs every frame while the left handle is held, so the preview follows the drag
			// without changing state.
			case TRIM_VIEW_FIRST:
				Gdx.app.debug(TAG, "TRIM_VIEW_FIRST");
				activeTrimControl = 0;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				break;

			case TRIM_CHANGE_FIRST:
				Gdx.app.debug(TAG, "TRIM_CHANGE_FIRST");
				activeTrimControl = 0;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				// Only after the new first frame shows are the thumbnails dropped and refilled one
				// per frame.
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.LOAD_THUMBNAILS;
					addFloatText("First frame", Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight() - (int)headerHeight - (Gdx.graphics.getHeight() - trimThumbControlHeight - (int)headerHeight)/2, FLOAT_UP);
				}
				break;

			case TRIM_VIEW_LAST:
				Gdx.app.debug(TAG, "TRIM_VIEW_LAST");
				activeTrimControl = 1;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimEnd;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimEnd, trimVideoFrame.getTextureObjectHandle(), null);
				break;

			case TRIM_CHANGE_LAST:
				Gdx.app.debug(TAG, "TRIM_CHANGE_LAST");
				activeTrimControl = 1;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimEnd;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimEnd, trimVideoFrame.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.LOAD_THUMBNAILS;
					addFloatText("Last frame", Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight() - (int)headerHeight - (Gdx.graphics.getHeight() - trimThumbControlHeight - (int)headerHeight)/2, FLOAT_UP);
				}
				break;

			case TRIM_EDIT_FIRST:
				Gdx.app.debug(TAG, "TRIM_EDIT_FIRST");
				removeTrimPlayButton();
				removeTrimStopButton();
				break;

			case TRIM_EDIT_LAST:
				Gdx.app.debug(TAG, "TRIM_EDIT_LAST");
				removeTrimPlayButton();
				removeTrimStopButton();
				break;



			case LOAD_THUMBNAILS: // trimming view
				Gdx.app.debug(TAG, "LOAD_THUMBNAILS");
				validateLoadThumb();
				platformAPI.trimmerSetSize(0, thumbW, thumbH);
				// Span from the left handle's left edge to the right handle's right edge.
				float trimWidth = trimRightButton.getX() + trimRightButton.getWidth() - trimLeftButton.getX();
				// One thumbnail per thumbCroppedW pixels of that span: 30 seconds over 1080 pixels
				// with 136-pixel slices gives about 3.78 seconds per thumbnail.
				float timeStep = (trimEnd - trimBegin) / trimWidth * thumbCroppedW; // time for each thumbnail
				// The next thumbnail's time comes from how many already exist, so a failed decode
				// repeats the same time.
				float thumbTime = trimBegin + trimThumbnails.size * timeStep;
				if (thumbTime > trimEnd) {
					trimMode = TrimMode.TRIM_VIEW_START_PLAYBACK;
					break;
				}
				apiResult = platformAPI.trimmerDecodeFrame(0, true, thumbTime, trimLoadThumb.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					trimThumbnails.add(trimLoadThumb);
					trimLoadThumb = null;
					Gdx.app.debug(TAG, "Num tuhubnails laoded now: " + trimThumbnails.size);
				}
				break;


			// Seeks to trimBegin and starts audio only once that frame has decoded, so sound and
			// picture start together.
			case TRIM_VIEW_START_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_START_PLAYBACK");
				removeTrimPlayButton();
				addTrimStopButton();
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					trimMode = TrimMode.TRIM_VIEW_PLAYBACK;
					elapsedPlaybackTime += delta;
					platformAPI.audioPlayerPlay(trimBegin, trimEnd);
					cumulativeDelta = 0;
				}
				break;



			case TRIM_VIEW_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_PLAYBACK");
				validateTrimVideoFrame();

				platformAPI.trimmerSetSize(0, frameW, frameH);

				apiResult = platformAPI.trimmerDecodeFrame(0, false, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);

				// Frame time builds up while decodes are pending and is applied in one step when a
				// frame arrives, so playback keeps real time even when decoding lags.
				cumulativeDelta += delta;
				if (apiResult == 1) {
					if (waitForRewind) {
						waitForRewind = false;

						// restart audio once the rewound frame has been decoded
						platformAPI.audioPlayerPlay(trimBegin, trimEnd);

						cumulativeDelta = delta;
					}

					elapsedPlaybackTime += cumulativeDelta;
					cumulativeDelta = 0;

					// Past the end, playback wraps to trimBegin with a seek; audio restarts once
					// that frame decodes.
					if (elapsedPlaybackTime > trimEnd) {
						elapsedPlaybackTime = trimBegin;
						platformAPI.trimmerDecodeFrame(0, true, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);
						waitForRewind = true; // audio restarts on the next decoded frame
						break;
					}

					platformAPI.trimmerDecodeFrame(0, false, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);
				}

				break;


			case TRIM_VIEW_STOP_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_STOP_PLAYBACK");

				platformAPI.audioPlayerStop();
				// Pausing shows the half-transparent play symbol; the tap area stays the control.
				playButton.setVisible(true);
				trimMode = TrimMode.WAIT_FOR_USER;
				break;

			case TRIM_VIEW_CONTINUE_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_CONTINUE_PLAYBACK");
				cumulativeDelta = 0;
				// Audio resumes from the current position, not from trimBegin.
				platformAPI.audioPlayerPlay(elapsedPlaybackTime, trimEnd);
				playButton.setVisible(false);
				trimMode = TrimMode.TRIM_VIEW_PLAYBACK;
				break;


		}

		if (trimViewOpen) {

			// Draw background bar
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 1f);
			shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), trimThumbControlHeight);
			shapeRenderer.end();

			batch.begin();

			if (trimVideoFrame != null) {

				int tex_w = trimVideoFrame.getWidth();
				int tex_h = trimVideoFrame.getHeight();
				Gdx.app.debug(TAG, "trimVideoFrame w: " + tex_w + ", h: " + tex_h);

				int screen_w =  Gdx.graphics.getWidth();
				// Preview area: the screen above the trim strip.
				int screen_h = Gdx.graphics.getHeight() - trimThumbControlHeight - (int) headerHeight;

				int wi, he;
				float x, y;
				// Fits the frame in the preview area by its longer side and centres it along the
				// other.
				if (tex_w > tex_h) {
					// horizontal
					he = (int)((float)tex_h / (float)tex_w * screen_w);
					x = 0f;
					y = (float)((screen_h - he)/2);
				} else {
					// vertical
					wi = (int)((float)tex_w / (float)tex_h * screen_h);
					x = (float)((screen_w - wi)/2);
					y = 0f;
				}
				batch.draw(trimVideoFrame, x, y + trimThumbControlHeight, (float)screen_w - x * 2, (float)screen_h - y * 2);
			}

			synchronized (trimThumbnails) {
				for (int i = 0; i < trimThumbnails.size; i++) {
					Texture tx = trimThumbnails.get(i);
					// Each thumbnail shows only its centre slice thumbCroppedW wide, placed side
					// by side from thumbXpos.
					batch.draw(tx,  thumbXpos + thumbCroppedW * i, thumbYpos, thumbCroppedW, thumbH, thumbW / 2 - thumbCroppedW / 2, 0,
							thumbCroppedW, thumbH, false, false);
				}
			}

			if (trimMode == TrimMode.TRIM_VIEW_PLAYBACK || trimMode == TrimMode.TRIM_VIEW_STOP_PLAYBACK || trimMode == TrimMode.WAIT_FOR_USER || trimMode == TrimMode.TRIM_VIEW_CONTINUE_PLAYBACK) {
				// Play position in pixels: 0.5 × thumbnail height... the marker sits at thumbXpos
				// + (time - trimBegin) × screen width / trimViewFullTime, and is 1/32 of the
				// thumbnail height wide.
				batch.draw(playPositionTexture, thumbXpos + (elapsedPlaybackTime - trimBegin) * (Gdx.graphics.getWidth() / trimViewFullTime), thumbYpos, thumbH/32, thumbH);
			}
			batch.end();


			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0f, 0f, 0f, 1f);
			// Black masks cover the strip outside the two handle positions.
			shapeRenderer.rect(thumbXclip, thumbYpos, Gdx.graphics.getWidth() - thumbXclip, thumbH);
			shapeRenderer.end();

			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0f, 0f, 0f, 1f);
			shapeRenderer.rect(0, thumbYpos, thumbXpos, thumbH);
			shapeRenderer.end();

			// Trim info text
			batch.begin();

			float pad = mainApp.fontNormal.getCapHeight() / 1.5f;

			mainApp.fontNormal.setColor(1,1,1,1);
			// Trimmed length and range in seconds, and the original length below.
			mainApp.fontNormal.draw(batch, String.format("Trimmed: %.2f sec (%.2f - %.2f)", trimEnd - trimBegin, trimBegin, trimEnd), pad, (int)(trimThumbControlHeight * 0.625) - pad);
			mainApp.fontNormal.draw(batch, String.format("Original: %.2f sec", lastFrameTime - firstFrameTime), pad, (int)(trimThumbControlHeight * 0.625) - pad * 4);

			batch.end();

		}
	}

    /**
     * Builds the trim controls on first use and only shows them again on later calls. It hides the
     * edit tools, disables catchAll, clears videoFramePixmapReady so mode 1 waits for a new frame
     * later, and starts with TRIM_CHANGE_FIRST to show the first frame and load thumbnails.
     */
    void openTrimView() {
        trimViewOpen = true;
        if (videoAreaTouch != null) {
            videoAreaTouch.setVisible(true);
        } else {
            videoAreaTouch = new Image();
            videoAreaTouch.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight() - trimThumbControlHeight);
            videoAreaTouch.setPosition(0, trimThumbControlHeight);
            videoAreaTouch.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (trimMode == TrimMode.TRIM_VIEW_PLAYBACK) {
                        trimMode = TrimMode.TRIM_VIEW_STOP_PLAYBACK;
                    } else if (trimMode == TrimMode.WAIT_FOR_USER) {
                        trimMode = TrimMode.TRIM_VIEW_CONTINUE_PLAYBACK;
                    }
                    return true;
                }
            });
            stage.addActor(videoAreaTouch);
        }
        if (trimLeftButton != null) { // then also trimRightButton is not null
            trimLeftButton.setVisible(true);
        } else {
            trimLeftButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/trimhandleleft.png", Texture.class))));
            trimLeftButton.setSize(thumbCroppedW * 0.75f, thumbH);
            stage.addActor(trimLeftButton);
            trimLeftButton.setPosition(0, thumbYpos);
            trimLeftButton.addListener(new ClickListener() {
                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    super.touchDragged(event, x, y, pointer);
                    Gdx.app.debug(TAG, "L touch dragged at (" + event.getStageX() + ", " + event.getStageY() + ")");
                    // The handle moves by the finger's movement since the last event and is kept
                    // between 0 and the right handle's x.
                    float newX = trimLeftButton.getX() + (event.getStageX() - leftButtonLastX);
                    leftButtonLastX = event.getStageX();
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > trimRightButton.getX()) {
                        newX = trimRightButton.getX();
                    }
                    trimLeftButton.setX(newX);
                    // x mapped to seconds: 30 seconds over 1080 pixels puts a handle at x 540 at
                    // 15 seconds.
                    trimBegin = trimViewStartTime + (trimViewFullTime / Gdx.graphics.getWidth()) * trimLeftButton.getX();
                    trimMode = TrimMode.TRIM_VIEW_FIRST;
                    platformAPI.audioPlayerStop();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    leftButtonLastX = event.getStageX();
                    trimMode = TrimMode.TRIM_VIEW_FIRST;
                    playButton.setVisible(false);
                    // Brought to the front so an overlapping handle does not take the touch.
                    trimLeftButton.setZIndex(trimLeftButton.getParent().getChildren().size - 1);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    trimMode = TrimMode.TRIM_CHANGE_FIRST;
                    trimBegin = trimViewStartTime + (trimViewFullTime / Gdx.graphics.getWidth()) * trimLeftButton.getX();
                    // Thumbnails start at the new left edge and are cleared for reloading.
                    thumbXpos = trimLeftButton.getX();
                    disposeTrimThumbnails();
                }
            });
        }
        if (trimRightButton != null) { // then also trimLeftButton is not null
            trimRightButton.setVisible(true);
        } else {
            trimRightButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/trimhandleright.png", Texture.class))));
            trimRightButton.setSize(thumbCroppedW * 0.75f, thumbH);
            stage.addActor(trimRightButton);
            trimRightButton.setPosition(Gdx.graphics.getWidth() - trimRightButton.getWidth(), thumbYpos);
            trimRightButton.addListener(new ClickListener() {
                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    super.touchDragged(event, x, y, pointer);
                    Gdx.app.debug(TAG, "R touch dragged at (" + event.getStageX() + ", " + event.getStageY() + ")");
                    float newX = trimRightButton.getX() + (event.getStageX() - rightButtonLastX);
                    rightButtonLastX = event.getStageX();
                    if (newX > Gdx.graphics.getWidth() - trimRightButton.getWidth()) {
                        newX = Gdx.graphics.getWidth() - trimRightButton.getWidth();
                    } else if (newX < trimLeftButton.getX()) {
                        newX = trimLeftButton.getX();
                    }
                    trimRightButton.setX(newX);
                    // The end time uses the right edge of the handle: x 880 with width 102 gives
                    // 982 × 30 / 1080 ≈ 27.3 seconds.
                    trimEnd = trimViewStartTime + (trimViewFullTime / Gdx.graphics.getWidth()) * (trimRightButton.getX() + trimRightButton.getWidth());
                    trimMode = TrimMode.TRIM_VIEW_LAST;
                    platformAPI.audioPlayerStop();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    rightButtonLastX = event.getStageX();
                    trimMode = TrimMode.TRIM_VIEW_LAST;
                    playButton.setVisible(false);
                    trimRightButton.setZIndex(trimRightButton.getParent().getChildren().size - 1);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    trimMode = TrimMode.TRIM_CHANGE_LAST;
                    trimEnd = trimViewStartTime + (trimViewFullTime / Gdx.graphics.getWidth()) * (trimRightButton.getX() + trimRightButton.getWidth());
                    // The strip is clipped at the handle's right edge, beyond which the black mask
                    // covers it.
                    thumbXclip = (int) (trimRightButton.getX() + trimRightButton.getWidth());
                    disposeTrimThumbnails();
                }
            });
        }
        if (trimDoneButton != null) {
            trimDoneButton.setVisible(true);
        } else {
            trimDoneButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-donescale.png", Texture.class))));
            trimDoneButton.setSize(controlButtonSize * 2.0f, controlButtonSize);
            stage.addActor(trimDoneButton);
            trimDoneButton.setPosition(stage.getWidth() / 2.0f - trimDoneButton.getWidth() / 2.0f, trimDoneButton.getHeight() / 4.0f);
            trimDoneButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (mode == 20) {
                        mode = 21;
                    }
                    event.stop();
                    return true;
                }
            });
        }
        if (soundOnOffButton != null) {
            soundOnOffButton.setVisible(true);
            soundOnOffButton.setChecked(false);
            // Trim playback always starts muted, with the button unchecked, on each opening.
            platformAPI.audioPlayerAudible(false);
        } else {
            platformAPI.audioPlayerAudible(false);
            soundOnOffButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundoff.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundon.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundon.png", Texture.class))));
            soundOnOffButton.setSize(thumbH / 3, thumbH / 3);
            stage.addActor(soundOnOffButton);
            soundOnOffButton.setPosition(thumbH / 6, trimThumbControlHeight + thumbH / 6);
            // Checked state switches audio on, unchecked switches it off.
            soundOnOffButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (((Button) actor).isChecked()) {
                        platformAPI.audioPlayerAudible(true);
                    } else {
                        platformAPI.audioPlayerAudible(false);
                    }
                }
            });
        }
        if (playButton == null) {
            playButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-play.png", Texture.class))));
            playButton.setSize(controlButtonSize, controlButtonSize);
            stage.addActor(playButton);
            playButton.setPosition(stage.getWidth() / 2.0f - playButton.getWidth() / 2.0f, trimThumbControlHeight + (stage.getHeight() - trimThumbControlHeight) / 2.0f - playButton.getHeight() / 2.0f);
            playButton.setColor(1.0f, 1.0f, 1.0f, 0.5f);
            // The play symbol is only a visual hint; taps go to videoAreaTouch beneath it.
            playButton.setTouchable(Touchable.disabled);
        }
        playButton.setVisible(false);
        scrollPane.setVisible(false);
        trimButton.setVisible(false);
        editButton.setVisible(false);
        settingsButton.setVisible(false);
        stickersButton.setVisible(false);
        saveButton.setVisible(false);
        catchAll.setTouchable(Touchable.disabled);
        videoFramePixmapReady = false;
        trimMode = TrimMode.TRIM_CHANGE_FIRST;
    }

    /**
     * Hides the trim controls and restores the edit tools and camera gestures.
     */
    void closeTrimView() {
        trimViewOpen = false;
        platformAPI.audioPlayerStop();
        trimLeftButton.setVisible(false);
        trimRightButton.setVisible(false);
        trimDoneButton.setVisible(false);
        soundOnOffButton.setVisible(false);
        videoAreaTouch.setVisible(false);
        playButton.setVisible(false);
        scrollPane.setVisible(true);
        trimButton.setVisible(true);
        editButton.setVisible(true);
        settingsButton.setVisible(true);
        stickersButton.setVisible(true);
        saveButton.setVisible(true);
        catchAll.setTouchable(Touchable.enabled);
    }

    /**
     * Frame texture allocated once at the video's native size and reused for every decode.
     */
    void validateTrimVideoFrame() {
        if (trimVideoFrame == null) {
            trimVideoFrame = new Texture(frameW, frameH, Pixmap.Format.RGBA8888);
        }
    }

    void validateVideoFramePixmap() {
        if (videoFramePixmap == null) {
            videoFramePixmapReady = false;
            videoFramePixmap = new Pixmap((int) (frameW * 1.0f), (int) (frameH * 1.0f), Pixmap.Format.RGBA8888);
            Gdx.app.debug(TAG, "frameW: " + frameW + ", frameH: " + frameH);
            Gdx.app.debug(TAG, "scaled-frameW: " + (int) (frameW * 1.0f) + ", scaled-frameH: " + (int) (frameH * 1.0f));
            // The processing size follows the larger frame side, which sets the blur radii and
            // filter sizes used for this video's effects.
            platformAPI.setImageProcessingSize(Math.max(frameW, frameH));
        }
    }

    /**
     * A fresh texture is allocated after each one moves into trimThumbnails.
     */
    void validateLoadThumb() {
        if (trimLoadThumb == null) {
            trimLoadThumb = new Texture(thumbW, thumbH, Pixmap.Format.RGBA8888);
        }
    }

    private void setControlButtonsForSelectedActorState(boolean toggle) {

    }

    void addTrimPlayButton() {

    }

    void addTrimStopButton() {

    }

    void removeTrimPlayButton() {

    }

    void removeTrimStopButton() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Invoked when your application is resumed after pause.
    }

    @Override
    public void hide() {
        // This method is called when another screen replaces this one.
    }
}
