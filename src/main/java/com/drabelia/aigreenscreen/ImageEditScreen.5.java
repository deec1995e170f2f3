package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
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
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.drabelia.aigreenscreen.effects.image.BoxBlurFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Editing screen driven by a frame-polled state machine in `mode`. Each render call runs at most
 * one mode branch. Worker threads report back only through volatile fields, which later frames
 * poll. Modes with no branch here (4, 20, 25, 28) are idle states that other code leaves.
 */
public class ImageEditScreen extends InputAdapter implements Screen {
    private static final String TAG = ImageEditScreen.class.getName();
    private Stage stage;

    /* Class attributes */
    final MainApp mainApp;

    /* Screen rendering related attributes */
    OrthographicCamera openGLCam;
    SpriteBatch batch;
    OrthographicCamera zoomOpenGLCam;
    ShapeRenderer shapeRenderer;
    Stage stickerStage;
    Stage overlayStage;
    AssetManager assetManager;

    /* Image handling related attributes */
    int inputMode;
    Pixmap videoFramePixmap;
    boolean videoFramePixmapReady;

    /* API related attributes */
    PlatformAPI platformAPI;
    String foregroundVideoPath = null;
    String backgroundVideoPath = null;

    /* GUI related attributes */
    Image flipImage;
    Image closeImage;
    Image rotateImage;
    Image scaleImage;
    Table stickersTable;
    float stickersY;
    Image stickersButton;
    Image stickersCatchAll;
    boolean stickersPrepared;
    Table settingsTable;
    float settingsY;
    Image settingsButton;
    Image settingsCatchAll;
    boolean confirmActive;
    float confirmYpos;
    float confirmWidth;
    float confirmHeight;
    Rectangle[] confirmKeys;
    Texture confirm;
    int apiResult;
    float videoBgrTime;
    Image cropButton;
    float controlButtonSize;
    Button saveButton;
    Image trimButton;
    Image editButton;

    Image shareButton;
    Image showButton;
    Rectangle videoCropRect;
    boolean smoothSettingsClose;
    int editedModelSensitivity;
    boolean smoothStickersClose;
    CustomStickerManager customStickerManager;


    /* Image related scrollers */
    ScrollPane scrollPane;
    int currentEffectIndex;
    String currentEffectName;
    protected String[] effectNameArray;
    ScrollPane stickersScrollPane;
    boolean drawScroller;

    /* Image related attributes */
    volatile int mode;
    int masktech;
    int maskMode;
    int modelResolution;
    volatile Pixmap maskPixmap;
    float velX;
    float velY;
    boolean updateStickersScrollPaneMaxY;
    private long pinchTime;
    float chromaSliderValue;
    float[] chromaMaskColor;
    int chromakey;
    int editedImageResolution;
    int editedVideoResolution;
    private long panTime;
    boolean saveTransparent;
    boolean shaderEffect;
    boolean imageToVideoEffect;
    boolean fluidEffect;
    float fluidDelta;
    boolean fluidExporting;
    FrameBuffer fluidFBO;
    Pixmap fluidAsPixmap;
    Pixmap newStickerPixmap;
    Pixmap shaderAsPixmap;
    ChromaKeyFBO chromaKeyFBO;
    Texture noiseTexture;
    Texture kernelFxTexture;
    float shaderTime;
    boolean startupActionsDone;
    String[] defaultStickers;
    volatile boolean stickerSavingDone;
    volatile boolean savingDone;
    float exportedImageToVideoLength;
    float fluidEffectLenth;
    Actor selectedActor;
    boolean effectSupportsCrop[];

    /* Background picture related attributes */
    Texture importedTexture;
    Texture stickerOverlayTexture;
    Texture croppedBackgroundTexture;
    Texture effectTexture;
    boolean comingBackFromMaskEditor;
    boolean comingBackFromVideoRender;
    boolean comingBackFromTrimView;
    boolean comingBackFromSettingsMenu;
    boolean comingBackFromStickersMenu;
    Pixmap videoBgrPixmap;
    Texture croppedVideoBgrTexture;

    /* Trim view related attributes */
    boolean trimViewInitialized;
    boolean trimViewOpen;
    float trimBegin;
    float trimEnd;
    volatile TrimMode trimMode;

    /* Image related attributes */
    volatile Pixmap blurredMaskPixmap;
    volatile Pixmap effectPixmap;
    volatile boolean readyForEffects;
    long startTime;
    long effectStartTime;
    float maxVideoLen;
    long frameTimeEstimate;
    TouchHitInfo touchHitInfo;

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

    /**
     * Order matters: clear, advance actors, update cameras, draw the image layers, stickers and
     * selection handles, then overlays, the stage, the confirm dialog and the scroller. The mode
     * step runs last.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // The actor delta is capped at 1/30 s, so a long stall (for example 0.5 s) advances
        // actions by only 0.0333 s instead of jumping ahead.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stickerStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        overlayStage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        if (!stickerMenuOpen()) {
            // Shader animation time is frozen while the sticker menu is open.
            shaderTime += delta;
        }
        // The fluid step is fixed per frame and does not follow the real frame delta.
        fluidDelta = 0.016f;
        if (batch == null) {
            // Created lazily here, on the render thread, because GL objects need the context.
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
            // Decays 5% per frame once 100 ms have passed since the last pinch. From zoom 2.0 it
            // is clamped back to 1.0 on the 14th frame.
            zoomOpenGLCam.zoom = zoomOpenGLCam.zoom * 0.95f;
            if (zoomOpenGLCam.zoom < 1.0f) {
                // The clamp sets exactly 1.0f, so the equality test below can become true and
                // recentering can start.
                zoomOpenGLCam.zoom = 1.0f;
            }
        }
        // Recenter the camera when not zoomed and not panning
        if (zoomOpenGLCam.zoom == 1.0f && TimeUtils.millis() - panTime > 100) {
            // Moves 10% of the remaining offset each frame. A 100 px offset becomes 90, then 81,
            // approaching the stage center.
            Vector3 toCenter = new Vector3(stage.getWidth() / 2 - zoomOpenGLCam.position.x,
                    stage.getHeight() / 2 - zoomOpenGLCam.position.y, 0);
            zoomOpenGLCam.position.add(toCenter.scl(0.1f));
        }
        if (velX != 0 || velY != 0) {
            // Fling velocity decays 5% per frame, and each axis is zeroed below 1 px per frame. A
            // start of 20 px stops after 59 frames.
            Vector3 vel = new Vector3(velX, velY, 0);
            zoomOpenGLCam.position.add(vel);
            velX *= 0.95f;
            if (Math.abs(velX) < 1) velX = 0;
            velY *= 0.95f;
            if (Math.abs(velY) < 1) velY = 0;
        }
        // The unzoomed camera is used for the trim view; the zoom camera is set up after the trim
        // view has been drawn.
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        if (inputMode == 1) {
            if (!trimViewInitialized) {
                // -1 means trimmer 0 has not reported its last frame yet, so initialization is
                // retried next frame. Microseconds are divided by 1e6 to give seconds.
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
        if (importedTexture == null && getImportPixmap() != null) {
            // The texture is built only once the import pixmap exists. Until then the "Loading.."
            // text below is shown.
            importedTexture = new Texture(getImportPixmap());
            importedTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        batch.begin();
        // Both background layers are drawn before the foreground, so the foreground image sits on
        // top of any chosen background.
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
            // The effect result is preferred; the imported image is shown only until the first
            // effect texture exists.
            drawToFit(effectTexture, saveTransparent, shaderEffect, fluidEffect);
        } else if (importedTexture != null) {
            drawToFit(importedTexture, saveTransparent, shaderEffect, fluidEffect);
        }
        batch.end();
        // effectSupportsCrop must have an entry for every effect index that currentEffectIndex can
        // take.
        if (effectSupportsCrop[currentEffectIndex] && !trimViewOpen) {
            drawCropRect();
        }
        stickerStage.draw();
        if (selectedActor != null) {
            // Outline the selected sticker and place its handles on the corners
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Outline transform order (translate, scale, rotate) matches actorTransform below, so
            // the handles land on the outline's corners.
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
            // A very high z-index keeps the four handles above every sticker actor.
            closeImage.setZIndex(10000);
            rotateImage.setZIndex(10000);
            scaleImage.setZIndex(10000);
            flipImage.setZIndex(10000);
            Matrix4 actorTransform = new Matrix4();
            actorTransform.translate(actorOrigin.x, actorOrigin.y, 0);
            actorTransform.scale(selectedActor.getScaleX(), selectedActor.getScaleY(), 1);
            actorTransform.rotate(0, 0, 1, selectedActor.getRotation());
            Vector3 topRight = new Vector3(selectedActor.getWidth(), selectedActor.getHeight(), 0).mul(actorTransform);
            // Handles are scaled by the camera zoom and offset by half their scaled size. This
            // keeps them centered on each corner at a constant size on screen. The layout is:
            // close top-right, rotate top-left, scale bottom-left, flip bottom-right.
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
            resetSaveButton(true);
        }
        // Modes 6, 7, 17 and 18 show save progress. An export progress of -1 keeps the plain text;
        // 0.42 shows "Saving 42%".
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
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        // The stage is drawn after the AI, render and blur overlays but before the sticker and
        // WhatsApp overlays, so only the latter cover the UI buttons.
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
        if (updateStickersScrollPaneMaxY) {
            // Set by mode 31. It scrolls the sticker list to the end of its range, where the newly
            // added sticker is, on a later frame.
            updateStickersScrollPaneMaxY = false;
            stickersScrollPane.setScrollY(stickersScrollPane.getMaxY());
        }
        if (confirmActive) {
            // Dims the whole screen with 80% black, then draws the dialog at confirmYpos.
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
            // Polls up to five touch pointers every frame. While a finger is held on a key, its
            // action runs again each frame. Key 0 leaves the screen; key 1 closes the dialog and
            // makes the actors touchable again.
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
            // Mode 0 reads the settings and initializes the model. The resolution comes from the
            // image or video setting depending on inputMode. frameTimeEstimate is cleared so that
            // mode 3 measures it again.
            maskMode = LocalStats.getInstance().getModelSensitivity();
            if (inputMode == 0) {
                modelResolution = LocalStats.getInstance().getImageModelResolution();
            } else {
                modelResolution = LocalStats.getInstance().getVideoModelResolution();
            }
            platformAPI.initializeTensorFlow(modelResolution);
            frameTimeEstimate = 0;
            mode = 1;
        } else if (mode == 1) {
            // startTime is stamped every frame while waiting for the import pixmap. The estimate
            // in mode 3 therefore starts from the frame the pixmap appeared.
            startTime = System.currentTimeMillis();
            if (getImportPixmap() != null) {
                // Cleared before the worker starts; mode 2 will not start effects until the worker
                // sets it at the end.
                readyForEffects = false;
                mode = 2;
                // The chroma key mask needs the GL context, so it is calculated here
                if (masktech == 1) {
                    maskPixmap = calculateMask(getImportPixmap());
                }
                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            if (masktech == 0) {
                                // Model masks (masktech 0) are computed on the worker; chroma
                                // masks were already made above on the render thread.
                                maskPixmap = calculateMask(getImportPixmap());
                            }
                            if (masktech == 1) {
                                // A chroma mask is copied unblurred, matching maskNeedsBlurring().
                                blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        Pixmap.Format.RGBA8888);
                                blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                                blurredMaskPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                                blurredMaskPixmap.drawPixmap(maskPixmap, 0, 0);
                            } else {
                                // Pad the mask by one pixel on each side before blurring
                                Pixmap paddedMask = new Pixmap(maskPixmap.getWidth() + 2, maskPixmap.getHeight() + 2,
                                        Pixmap.Format.RGBA8888);
                                // The first draw stretches the whole mask over the padded image,
                                // filling the 1 px border with content from near the edges. The
                                // second draw puts the mask 1:1 at (1,1). The blur then sees
                                // edge-like values at the border instead of transparency. A
                                // 640x480 mask is padded to 642x482.
                                paddedMask.setBlending(Pixmap.Blending.None);
                                paddedMask.setFilter(Pixmap.Filter.BiLinear);
                                paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        0, 0, paddedMask.getWidth(), paddedMask.getHeight());
                                paddedMask.drawPixmap(maskPixmap, 0, 0, maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        1, 1, paddedMask.getWidth() - 2, paddedMask.getHeight() - 2);
                                // The blur radius scales with the processing size; for example,
                                // 1000 gives 2.0.
                                Pixmap blurredPadded = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 500f,
                                        platformAPI.getImageProcessingSize() / 500f, 2).filter(paddedMask, null);
                                paddedMask.dispose();
                                blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                        Pixmap.Format.RGBA8888);
                                blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                                blurredMaskPixmap.setFilter(Pixmap.Filter.BiLinear);
                                // Crops the 1 px border back off, so blurredMaskPixmap has the
                                // mask's exact size.
                                blurredMaskPixmap.drawPixmap(blurredPadded, 1, 1, blurredPadded.getWidth() - 2,
                                        blurredPadded.getHeight() - 2, 0, 0, blurredMaskPixmap.getWidth(),
                                        blurredMaskPixmap.getHeight());
                                blurredPadded.dispose();
                            }
                            // Set last, after blurredMaskPixmap is assigned, because mode 2 polls
                            // this flag.
                            readyForEffects = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } else if (mode == 2) {
            effectStartTime = System.currentTimeMillis();
            // Mode 2 starts a single effect worker and moves straight to mode 3, so only one
            // worker is launched per pass.
            if (readyForEffects) {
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
                // Polled until the effect worker publishes effectPixmap. The texture is made here
                // because GL calls must stay on the render thread.
                effectTexture = new Texture(effectPixmap);
                effectTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                effectTexture.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
                if (frameTimeEstimate == 0) {
                    // Only the first pass after mode 0 sets this; it spans mask and effect time
                    // from startTime. Mode 15 passes it on for masktech 0.
                    frameTimeEstimate = System.currentTimeMillis() - startTime;
                }
                Gdx.app.debug(TAG, "Full effect time: " + (System.currentTimeMillis() - effectStartTime));
                resetSaveButton(true);
                scrollPane.setVisible(true);
                // First-time controls: crop for images, trim for videos.
                if (!startupActionsDone) {
                    if (inputMode == 0) {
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
                // Entries 15 and 16 are the image and video background effects. Any other effect
                // drops a chosen background.
                if (!currentEffectName.equals(effectNameArray[15]) && !currentEffectName.equals(effectNameArray[16])) {
                    disposeBackground();
                    disposeVideoBgr();
                    mode = 4;
                } else if (!comingBackFromMaskEditor && !comingBackFromVideoRender && !comingBackFromTrimView
                        && !comingBackFromSettingsMenu && !comingBackFromStickersMenu) {
                    // Background effects ask for a background image or video from the gallery
                    disposeBackground();
                    disposeVideoBgr();
                    // The background is requested from the gallery only on a fresh effect
                    // selection. Returning from another screen or menu keeps the current
                    // background.
                    if (currentEffectName.equals(effectNameArray[15])) {
                        platformAPI.getImageFromGalleryInitiate(false);
                    } else {
                        platformAPI.getVideoFromGalleryInitiate(false);
                    }
                    mode = 13;
                } else {
                    mode = 4;
                }
                // These return flags are consumed once, whichever branch ran.
                comingBackFromMaskEditor = false;
                comingBackFromVideoRender = false;
                comingBackFromTrimView = false;
                comingBackFromSettingsMenu = false;
                comingBackFromStickersMenu = false;
            }
        } else if (mode == 5) {
            // Mode 5 re-runs only the effect: the mask is kept, but the background and background
            // trimmer are dropped.
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            disposeBackground();
            disposeVideoBgr();
            platformAPI.trimmerStop(1, false, 0, 0);
            mode = 2;
        } else if (mode == 6) {
            if (!imageToVideoEffect) {
                platformAPI.sendFeatureEvent("save_image");
                // The sticker overlay is taken on the render thread before the worker starts.
                Pixmap overlayPixmap = getStickerOverlayPixmap();
                new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            Pixmap croppedAndOverlaidEffectPixmap = getCroppedAndOverlaidEffectPixmap(overlayPixmap);
                            // Falls back to saving the raw effect result when there is nothing to
                            // crop or overlay. savingDone is polled by mode 7.
                            if (croppedAndOverlaidEffectPixmap != null) {
                                platformAPI.saveFrame(croppedAndOverlaidEffectPixmap, saveTransparent);
                                croppedAndOverlaidEffectPixmap.dispose();
                            } else {
                                platformAPI.saveFrame(effectPixmap, saveTransparent);
                            }
                            savingDone = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                mode = 7;
            } else {
                platformAPI.sendFeatureEvent("save_image_to_video");
                platformAPI.setExportStatus(0);
                int bgrId = -1;
                // Background video 1 is used only when a path exists; -1 exports without it.
                if (platformAPI.getVideoPath(1) != null) {
                    bgrId = 1;
                }
                Array symbolArray = shaderEffect ? SpriteBatchShaderBuilder.getInstance().getSymbolArray() : new Array<>();
                ConcurrentHashMap controls = shaderEffect ? SpriteBatchShaderBuilder.getInstance().getControls()
                        : new ConcurrentHashMap<>();
                // Without a background video the length is fixed; with one it is the background
                // trim end. The fluid effect overrides both with its own length.
                exportedImageToVideoLength = bgrId == -1 ? 6.243185f : platformAPI.trimmerGetEnd(1);
                if (fluidEffect) {
                    exportedImageToVideoLength = fluidEffectLenth;
                    fluidExporting = true;
                }
                Gdx.app.debug(TAG, "exportImageToVideo - bgrId:" + bgrId);
                // The fluid shader is reset for display again in mode 18 once the export ends.
                platformAPI.disposeFluidShader();
                // The overlay texture lives until mode 18 disposes it after the export finishes.
                stickerOverlayTexture = new Texture(getStickerOverlayPixmap());
                platformAPI.exportImageToVideo(effectTexture, bgrId, videoCropRect, 30, null,
                        new PresetEffects(4, exportedImageToVideoLength), symbolArray, controls, null, noiseTexture,
                        fluidEffect, stickerOverlayTexture);
                mode = 18;
            }
        } else if (mode == 7) {
            if (savingDone) {
                addFloatText("saved to gallery", saveButton.getX() + saveButton.getWidth() / 2,
                        saveButton.getY() - saveButton.getHeight() / 2, 2);
                if (saveButton != null) {
                    saveButton.setVisible(false);
                }
                if (showButton != null) {
                    // Any earlier show and share buttons are removed, so repeated saves do not
                    // stack actors.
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
                // Placed at the top-right with a quarter-width margin. The share button goes to
                // its left with the same margin.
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
                // Each pulse lasts 0.1 + 0.3 s, and two pulses take 0.8 s. The share button's 0.8
                // s delay starts its pulses as these end.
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
                // Cleared before returning to idle, so the next image save waits again.
                savingDone = false;
                mode = 4;
            }
        } else if (mode == 8) {
            // Mode 8 discards everything derived from the mask and recomputes from mode 1. It is
            // used after a sensitivity change.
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
            // Opens the mask editor with the current mask. This screen idles in mode 4 until it
            // comes back.
            mainApp.setScreen(new MaskEditScreen(mainApp, this, maskPixmap, importedTexture, zoomOpenGLCam,
                    masktech, maskMode, chromakey, inputMode == 1));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 10) {
            // Nulled on the render thread before the worker starts, so mode 11 cannot pick up the
            // old blurred mask.
            if (blurredMaskPixmap != null) {
                blurredMaskPixmap.dispose();
                blurredMaskPixmap = null;
            }
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        if (masktech == 1) {
                            blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    Pixmap.Format.RGBA8888);
                            blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                            blurredMaskPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                            blurredMaskPixmap.drawPixmap(maskPixmap, 0, 0);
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
                            blurredMaskPixmap = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(),
                                    Pixmap.Format.RGBA8888);
                            blurredMaskPixmap.setBlending(Pixmap.Blending.None);
                            blurredMaskPixmap.setFilter(Pixmap.Filter.BiLinear);
                            blurredMaskPixmap.drawPixmap(blurredPadded, 1, 1, blurredPadded.getWidth() - 2,
                                    blurredPadded.getHeight() - 2, 0, 0, blurredMaskPixmap.getWidth(),
                                    blurredMaskPixmap.getHeight());
                            blurredPadded.dispose();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Reselect the current effect so that it is applied again
            String effectName = currentEffectName;
            // Mode 10 re-blurs only the existing mask and then redoes the effect through modes 11
            // and 2.
            currentEffectName = "";
            selectEffect(effectName);
            effectTexture.dispose();
            effectTexture = null;
            effectPixmap.dispose();
            effectPixmap = null;
            mode = 11;
        } else if (mode == 11) {
            if (blurredMaskPixmap != null) {
                // Waits for the re-blur worker to publish a new blurred mask.
                mode = 2;
            }
        } else if (mode == 12) {
            mainApp.setScreen(new CropToolScreen(mainApp, this, maskPixmap, effectTexture, croppedBackgroundTexture));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 13) {
            // Polls the gallery pick each frame. Status 0 with no result is treated as a cancel;
            // status 0 with a result starts processing. Status 3 ends as a failure, and status 2
            // opens the background tool.
            if (currentEffectName.equals(effectNameArray[15])) {
                if (platformAPI.getImageResult() == null) {
                    if (platformAPI.getProcessImageStatus() == 0) {
                        Gdx.app.debug(TAG, "Source file import canceled");
                        platformAPI.clearInternalPaths();
                        platformAPI.sendStatusEvent("bgr_image_imp_cancel");
                        mode = 4;
                    }
                } else if (platformAPI.getProcessImageStatus() == 0) {
                    Gdx.app.debug(TAG, "Got image uri, processing this now: " + platformAPI.getImageResult());
                    platformAPI.sendStatusEvent("bgr_image_imp_got_uri");
                    platformAPI.processImage(platformAPI.getImageResult(), 1);
                } else if (platformAPI.getProcessImageStatus() == 3) {
                    platformAPI.clearInternalPaths();
                    platformAPI.sendErrorEvent("bgr_image_imp_failed");
                    mode = 4;
                } else if (platformAPI.getProcessImageStatus() == 2) {
                    // The last argument 0 marks an image background; mode 22 passes 1 for a video.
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
                // The video background runs on trimmer 1; mode 22 waits for it before opening the
                // tool.
                backgroundVideoPath = platformAPI.getVideoResult();
                platformAPI.trimmerRun(1, backgroundVideoPath);
                platformAPI.clearInternalPaths();
                platformAPI.sendStatusEvent("bgr_video_imp_done");
                mode = 22;
            }
        } else if (mode == 14) {
            if (inputMode == 1) {
                // Mode 14 restarts everything from model setup; for video input, trimmer 0 is
                // started on the foreground file first.
                foregroundVideoPath = platformAPI.getVideoPath(0);
                platformAPI.trimmerRun(0, foregroundVideoPath);
            }
            mode = 0;
        } else if (mode == 15) {
            platformAPI.trimmerStop(0, true, trimBegin, trimEnd);
            // For chroma masks the per-frame time passed is 1.0. Otherwise the measured time is
            // given in seconds; 850 ms gives 0.85.
            mainApp.setScreen(new RenderScreen(mainApp, this, trimBegin, trimEnd,
                    masktech == 0 ? frameTimeEstimate / 1000f : 1.0f));
            resetSaveButton(true);
            mode = 4;
        } else if (mode == 16) {
            // Mode 16 only logs progress; it stays here until other code changes mode.
            Gdx.app.debug(TAG, "EXPORT: " + platformAPI.getExportProgress());
        } else if (mode == 17) {
            // Mode 17 drops all derived images and restarts foreground trimmer 0 before
            // recomputing from mode 1.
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
            // Export statuses 2 and 3 both end the wait; the status is reset to 0 for the next
            // export.
            if (platformAPI.getExportStatus() == 2 || platformAPI.getExportStatus() == 3) {
                platformAPI.setExportStatus(0);
                addFloatText("saved to gallery", saveButton.getX() + saveButton.getWidth() / 2,
                        saveButton.getY() - saveButton.getHeight() / 2, 2);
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
                // Undoes disposeFluidShader() from mode 6 once the export is over.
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
            // importedTexture is dropped too, so render rebuilds it from the next import pixmap
            // once the trim view closes.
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
            platformAPI.setAudioPlayer(foregroundVideoPath, false);
            openTrimView();
            mode = 20;
        } else if (mode == 21) {
            // Mode 21 closes the trim view. The return flag makes mode 3 keep the current
            // background.
            trimMode = TrimMode.TRIM_GET_FRAME_AS_PIXMAP;
            closeTrimView();
            comingBackFromTrimView = true;
            mode = 1;
        } else if (mode == 22) {
            if (videoBgrPixmap == null) {
                // Waits until trimmer 1 reports its last frame. The background is then kept at
                // full size, starting at 0 and ending at the shorter of maxVideoLen and the video
                // length. A 45 s video with maxVideoLen 30 ends at 30.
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
                // Decodes into videoBgrPixmap each frame until the call returns 1; only then does
                // the background tool open.
                apiResult = platformAPI.trimmerDecodeFrame(1, true, 0, -1, videoBgrPixmap);
                if (apiResult == 1) {
                    mainApp.setScreen(new BgrToolScreen(mainApp, this, maskPixmap, effectTexture, videoBgrPixmap, 1));
                    mode = 23;
                }
            }
        } else if (mode == 23) {
            videoBgrTime = -1;
            mode = 4;
        } else if (mode == 24) {
            // Slide the settings menu in
            settingsCatchAll.toFront();
            // Slides at four screen heights per second. From -height to 0 that takes 0.25 s; on a
            // 1920 px screen at delta 0.016 it moves about 123 px per frame.
            settingsTable.toFront();
            settingsY += delta * 4 * Gdx.graphics.getHeight();
            if (settingsY >= 0) {
                settingsY = 0;
                mode = 25;
            }
            settingsTable.setPosition(0, settingsY);
        } else if (mode == 26) {
            // Slide the settings menu out and apply changed settings
            if (smoothSettingsClose) {
                // A non-smooth close jumps straight to the hidden position on this frame.
                settingsY -= delta * 4 * Gdx.graphics.getHeight();
            } else {
                settingsY = -Gdx.graphics.getHeight();
            }
            if (settingsY <= -Gdx.graphics.getHeight()) {
                settingsY = -Gdx.graphics.getHeight();
                settingsCatchAll.setVisible(false);
                settingsTable.setVisible(false);
                boolean resolutionChanged;
                // Both resolutions are stored. A change counts as a resolution change only when it
                // matches the current inputMode.
                if (LocalStats.getInstance().getImageModelResolution() != editedImageResolution) {
                    LocalStats.getInstance().setImageModelResolution(editedImageResolution);
                    resolutionChanged = inputMode == 0;
                } else {
                    resolutionChanged = false;
                }
                if (LocalStats.getInstance().getVideoModelResolution() != editedVideoResolution) {
                    LocalStats.getInstance().setVideoModelResolution(editedVideoResolution);
                    if (inputMode == 1) {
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
                if (resolutionChanged) {
                    // A resolution change needs a new model, so everything is rebuilt from mode 0.
                    // A sensitivity-only change just recomputes the mask in mode 8.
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
            // Same slide speed as the settings menu. Mode 28 is the open, idle state.
            stickersTable.toFront();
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
            Pixmap overlayPixmap = getStickerOverlayPixmap();
            // Capture the fluid effect from its frame buffer
            fluidAsPixmap = null;
            // Reads the fluid frame buffer at the effect's size, flipped to Pixmap row order.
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
                FrameBuffer buffer = new FrameBuffer(Pixmap.Format.RGBA8888, effectTexture.getWidth(),
                        effectTexture.getHeight(), false);
                SpriteBatch shaderBatch = new SpriteBatch();
                OrthographicCamera camera = new OrthographicCamera();
                camera.setToOrtho(false, buffer.getWidth(), buffer.getHeight());
                shaderBatch.setProjectionMatrix(camera.combined);
                buffer.begin();
                shaderBatch.begin();
                ShaderProgram program = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(),
                        SpriteBatchShaderBuilder.getInstance().getFragmentSource());
                // Setting the shader after begin binds it, so the uniforms below go to this
                // program.
                shaderBatch.setShader(program);
                if (program.hasUniform("iAspect")) {
                    program.setUniformf("iAspect", (float) buffer.getWidth() / buffer.getHeight());
                }
                if (program.hasUniform("iGlobalTime")) {
                    program.setUniformf("iGlobalTime", shaderTime);
                }
                if (buffer.getWidth() > buffer.getHeight()) {
                    // The shorter side is given as a ratio of the longer. 1920x1080 gives (1,
                    // 0.5625); 1080x1920 gives (0.5625, 1).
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
                    // Extra textures go on units 1 and 2. The active unit is set back to 0,
                    // because the batch binds the drawn texture on the active unit.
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
                // Setting the shader while drawing flushes the pending draw, so the pixels read
                // next contain the shaded image.
                shaderBatch.setShader(null);
                shaderAsPixmap = new Pixmap(effectPixmap.getWidth(), effectPixmap.getHeight(), Pixmap.Format.RGBA8888);
                shaderAsPixmap.setBlending(Pixmap.Blending.SourceOver);
                shaderAsPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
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
                        newStickerPixmap = new Pixmap(512, 512, Pixmap.Format.RGBA8888);
                        newStickerPixmap.setBlending(Pixmap.Blending.None);
                        newStickerPixmap.setFilter(Pixmap.Filter.BiLinear);
                        Pixmap croppedAndOverlaidEffectPixmap = getCroppedAndOverlaidEffectPixmap(overlayPixmap);
                        Pixmap backgroundPixmap = null;
                        if (fluidAsPixmap != null) {
                            // The fluid capture takes precedence over the shader capture as the
                            // layer under the effect image.
                            backgroundPixmap = fluidAsPixmap;
                        } else if (shaderAsPixmap != null) {
                            backgroundPixmap = shaderAsPixmap;
                        }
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
                        // Letterboxes the image into the 512x512 sticker. A 1600x900 source draws
                        // 512x288 at y = 112. The literal 512 must match the sticker size above.
                        int drawX;
                        int drawWidth;
                        int drawY;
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
                            // In this branch sizeSource is effectPixmap, so the source rectangle
                            // covers the whole effect.
                            newStickerPixmap.drawPixmap(effectPixmap, 0, 0, sizeSource.getWidth(),
                                    sizeSource.getHeight(), drawX, drawY, drawWidth, drawHeight);
                        }
                        stickerSavingDone = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            mode = 31;
        } else if (mode == 31) {
            if (stickerSavingDone) {
                // The finished sticker goes to the custom sticker list, and the menu returns to
                // its open state.
                addTableCustomStickerFromFile(customStickerManager.addStickerTexture(newStickerPixmap));
                updateStickersScrollPaneMaxY = true;
                stickerSavingDone = false;
                mode = 28;
            }
        } else if (mode == 32) {
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        Array<String> defaultStickerPaths = new Array<>();
                        for (String sticker : defaultStickers) {
                            defaultStickerPaths.add("textures/stickers/" + sticker + ".png");
                        }
                        Array<String> stickerPaths = customStickerManager.getStickerPaths();
                        // Builds asset paths for the default stickers; mode 33 waits for
                        // stickersPrepared before adding the pack.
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
     * Image input comes from the platform. Video input returns a frame only once
     * videoFramePixmapReady is set; until then it is null.
     */
    Pixmap getImportPixmap() {
        if (inputMode == 0) {
            return platformAPI.getImportImagePixmap();
        }
        if (videoFramePixmapReady) {
            return videoFramePixmap;
        }
        return null;
    }

    /**
     * masktech 0 asks the platform model. Any other value runs the chroma key through a frame
     * buffer, which needs the GL context and so must run on the render thread.
     */
    public Pixmap calculateMask(Pixmap source) {


        if (masktech == 0) {
            return platformAPI.getMaskPixmap(source, maskMode);
        } else {
            Texture texture = new Texture(source);
            chromaKeyFBO = new ChromaKeyFBO(texture, chromakey, chromaSliderValue);
            chromaKeyFBO.update(chromakey, chromaSliderValue, chromaMaskColor, false);

            // The source texture and the FBO are disposed here. Only the read-back pixmap is
            // returned, and the caller owns it.
            texture.dispose();
            Pixmap pixmap = chromaKeyFBO.getChromaPixmap();

            chromaKeyFBO.dispose();

            return pixmap;
        }
    }

    /**
     * Must agree with the masktech branches in render, which copy the mask without blurring when
     * masktech is 1.
     */
    public boolean maskNeedsBlurring() {
        // The Chromakey technique just uses the mask pixmap
        if (masktech == 1)
            return false;

        return true;
    }
}
