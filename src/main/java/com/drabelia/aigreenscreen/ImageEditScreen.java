package com.drabelia.aigreenscreen;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

/**
 * One object serves both as the Screen, getting lifecycle calls, and as an input processor,
 * getting touch and key events once registered.
 */
public class ImageEditScreen extends InputAdapter implements Screen {
    private static final String TAG = ImageEditScreen.class.getSimpleName();
    /**
     * A static reference keeps the screen and everything it holds, textures included, reachable
     * until it is cleared.
     */
    private static ImageEditScreen instance;

    float line1Y, line2Y;

    
    static final int IMAGE_MODE = 0;
    static final int VIDEO_MODE = 1;



    private float oldScale;
    private long panTime, pinchTime;
    
    Image trimDoneButton;
    Skin skin;

    static final int INDEX_SWAP_BACKGROUND = 15;
    static final int INDEX_SWAP_BACKGROUND_VIDEO = 16;

    /**
     * This flag, like reloadFluid, readyForEffects, savingDone and stickerSavingDone, is volatile,
     * so a write on one thread is seen by the next read on another; a check followed by a clear is
     * still two steps, and a set landing between them is lost.
     */
    volatile boolean reloadShader;

    /** The button size. */
    int buttonSize;

    /** The scale factor. */
    float scaleFactor;


    /**
     * Final, so this screen keeps the same menu for its whole lifetime.
     */
    final MainMenuScreen mainMenu;

    private Stage stage;
    SpriteBatch batch;
    OrthographicCamera openGLCam;
    ShapeRenderer shapeRenderer;
    Image catchAll;
    Image flipImage, closeImage, rotateImage, scaleImage;
    Texture confirm;
    float confirmWidth, confirmHeight, confirmYpos;
    /**
     * Final, so every constructor must assign both exactly once before it returns.
     */
    final int CONFIRM_ORIGINAL_WIDTH;
    final int CONFIRM_ORIGINAL_HEIGHT;
    boolean confirmActive;
    Rectangle[] confirmKeys;
    boolean drawScroller;
    float scrollerXSpeed, scrollerX, cumulativeDelta;

    Color darkGreen;
    Color darkOrange;
    Color darkBlue;
    Color darkRed;
    

    float[] lerpPhase;
    float[] lerpFreq;

    Color[] fromColor;
    Color[] toColor;
    Color[] currentColor;
    float videoBgrTime;



    long effectStartTime;
    Texture importedTexture;
    private Vector2 oldInitialFirstPointer, oldInitialSecondPointer;

    int numSelectedStickers;
    float confirmScaling;
    int editedModelSensitivity;
    boolean comingBackFromTrimView;
    boolean comingBackFromSettingsMenu;
    boolean comingBackFromStickersMenu;
    boolean comingBackFromVideoRender;
    boolean updateStickersScrollPaneMaxY;
    boolean trimViewInitialized;


    float firstFrameTime, lastFrameTime;

    Label fpsLabel;
    
    long advancedFrameTime;

    float progressRotation;

    AssetManager stickersAssetManager;
    Image videoAreaTouch;



    boolean fluidExporting;

    boolean saveTransparent;

    
    TouchHitInfo touchHitInfo;

    
    Array<Texture> trimThumbnails;
    Texture trimLoadThumb;
    int thumbW, thumbH, thumbCroppedW, thumbYpos, thumbXclip;
    int targetImageWidth, targetImageHeight;
    int trimThumbControlHeight;
    float xOffset, yOffset;
    float trimBegin, trimEnd, thumbXpos;
    float leftButtonLastX, rightButtonLastX;
    int frameW, frameH;
    static final int FLOAT_NONE = 0, FLOAT_UP = 1, FLOAT_DOWN = 2;

    boolean touchedActor;
    ShaderProgram effectShaderProgram;
    Texture effectTexture;
    enum TrimMode {
        TRIM_GET_FRAME_AS_PIXMAP, WAIT_FOR_USER, TRIM_VIEW_FIRST,
        TRIM_CHANGE_FIRST, TRIM_VIEW_LAST, TRIM_CHANGE_LAST, LOAD_THUMBNAILS,
        TRIM_VIEW_START_PLAYBACK, TRIM_VIEW_STOP_PLAYBACK, TRIM_VIEW_PLAYBACK,
        TRIM_VIEW_CONTINUE_PLAYBACK, TRIM_EDIT_FIRST, TRIM_EDIT_LAST };
    /**
     * Volatile so a state change made on another thread is seen at the next read; reading the
     * state and then moving it on is not atomic.
     */
    volatile TrimMode trimMode;
    int activeTrimControl;
    float elapsedPlaybackTime;
    Texture croppedBackgroundTexture;
    Pixmap croppedBackgroundPixmap, croppedVideoBgrPixmap;
    Texture croppedVideoBgrTexture;
    Texture stickerOverlayTexture;
    boolean trimViewOpen;
    float trimViewStartTime, trimViewFullTime;
    boolean waitForRewind;

    float scrollLastXpos;
    volatile boolean stickerSavingDone;
    Pixmap newStickerPixmap;

    Button trimLeftButton, trimRightButton;

    int editedImageResolution;

    float[] chromaMaskColor;
    float chromaSliderValue;

    boolean hardwareSupportsFluidEffects;
    boolean fluidEffect;
    int fluidEffectNum;
    float fluidEffectLenth, exportedImageToVideoLength, fluidEffectFadeoutLenth;
    float fluidDelta;
    FrameBuffer fluidFBO;
    Rectangle unprojectedCropRect;
    Rectangle videoCropRect;
    OrthographicCamera zoomOpenGLCam;

    /**
     * Starts as null, so any reader must handle null until a path is assigned.
     */
    String foregroundVideoPath = null;
    String backgroundVideoPath = null;

    boolean addColor = true;
    int bgrType = 0;
    /**
     * Starts as null, so any code using either rectangle must handle null until one is assigned.
     */
    Rectangle cropRect = null;
    Rectangle maskCropRect = null;

    boolean imageToVideoEffect;

    int fullFrameDelay;
    boolean startupActionsDone;
    /**
     * Volatile for the same cross-thread visibility as trimMode.
     */
    volatile int mode;
    int inputMode;
    boolean shaderEffect;
    boolean stickersPrepared;
    int handlingIntentSend;
    Texture kernelFxTexture;
    Table scrollTable;
    ScrollPane scrollPane;
    /**
     * StringBuffer locks on each call, so single appends from different threads do not interleave,
     * but a sequence of calls can.
     */
    StringBuffer scrollerText;
    /**
     * Volatile covers only the Pixmap reference: a new reference becomes visible to other threads,
     * but a reader can still get a Pixmap whose pixels another thread is filling.
     */
    volatile Pixmap effectPixmap, blurredMaskPixmap;
    Pixmap shaderAsPixmap, videoFramePixmap, videoBgrPixmap;
    /**
     * Same rule as effectPixmap: only swapping the reference is visible across threads.
     */
    volatile Pixmap maskPixmap;

    String stopText;
    int chromakey;

    boolean videoFramePixmapReady;
    int masktech;
    int maskMode;
    
    static final int numStickerColumns = 3;
    boolean comingBackFromMaskEditor;
    
    
    CustomStickerManager customStickerManager;

    /**
     * Final, fixed once the constructor has run.
     */
    final MainApp mainApp;

    Pixmap fluidAsPixmap;

    boolean smoothStickersClose;


    int defaultEffectTableIndex;
    Texture playPositionTexture;
    Image playButton;

    int orientation;
    
    volatile boolean savingDone;
    

    float velX, velY;
    String[] defaultStickers;
    boolean smoothSettingsClose;
    boolean selectedActorIsCocreateSticker;
    Actor selectedActor;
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
    ChromaKeyFBO chromaKeyFBO;
    Table stickersScrollTable;
    ScrollPane stickersScrollPane;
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
    float controlButtonSize;
    volatile boolean reloadFluid;
    volatile boolean readyForEffects;
    Image masktechMode0Button;
    Image masktechMode1Button;
    Image masktechMode2Button;


    PlatformAPI platformAPI;

    Stage overlayStage;
    AssetManager assetManager;
    Texture progress;
    Texture transparencygridTexture;
    Texture noiseTexture;
    int modelResolution;
    int apiResult;
    long startTime;
    float shaderTime;
    float maskDrawScale;
    float headerHeight;
    float maxVideoLen;
    long frameTimeEstimate;

    protected String[] effectNameArray;
    protected String[] effectFlyerArray;
    Array<EffectImage> effectImages;
    boolean randomizeColorScheme;
    boolean[] effectAvailableForVideo;
    boolean[] effectSupportsCrop;
    boolean[] effectRequiresFluidHardware;
    int currentEffectIndex;
    String currentEffectName;

}
