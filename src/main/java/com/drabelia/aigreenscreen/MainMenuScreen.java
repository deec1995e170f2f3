package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Start screen, built on the shared stage of MainApp. The menu panel picks a photo or a video from
 * the gallery for ImageEditScreen, or a video for the speed-warp EditScreen; the shutter records a
 * video with the camera, and the last button promotes Video Face Blender in the store. A pick is
 * polled in render() and opens its editor once the platform has imported it. When the app was
 * started for a sent item, that item is imported right away.
 */
public class MainMenuScreen extends InputAdapter implements Screen {
    private static final String TAG = MainMenuScreen.class.getSimpleName();
    private static final String VIDEOFACEBLENDER_HREF = "market://details?id=com.drabelia.videofaceblender";

    // Import states polled in render(): nothing, a photo, a video for ImageEditScreen, a video for
    // EditScreen.
    static final int IDLE = 0;
    static final int IMPORT_IMAGE = 1;
    static final int IMPORT_VIDEO = 2;
    static final int IMPORT_WARP = 3;

    final MainApp mainApp;
    final PlatformAPI platformAPI;
    final Stage stage;
    final int handlingIntentSend;
    final boolean hardwareSupportsFluidEffects;
    final Texture background;
    final Texture progress;

    int mode = IDLE;
    float progressRotation;
    String message;
    float messageTime;

    public MainMenuScreen(final MainApp mainApp, int handlingIntentSend) {
        this.mainApp = mainApp;
        this.handlingIntentSend = handlingIntentSend;
        platformAPI = mainApp.getPlatformAPI();
        stage = mainApp.stage;
        background = mainApp.getCommonAssetManager().get("textures/menubgr.jpg", Texture.class);
        progress = mainApp.getCommonAssetManager().get("textures/progress.png", Texture.class);
        // The constructor runs in MainApp.create(), on the GL thread, before any FluidShader exists.
        hardwareSupportsFluidEffects = platformAPI.testFluidShaderCompatibility();

        // Everything is laid out in fractions of the screen width, from the top down.
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        addImage("textures/menubgr.jpg", 0, 0, w, h);
        Image icon = addImage("textures/icon192x192.png", w * 0.425f, h - w * 0.2f, w * 0.15f, w * 0.15f);
        Image logo = addImage("textures/logo.png", w * 0.1f, 0, w * 0.8f, 0);
        logo.setY(icon.getY() - logo.getHeight() - w * 0.03f);

        // The panel artwork holds three equal rows, top to bottom: photo, video, speed warp.
        final Image menuPanel = addImage("textures/mainmenu.png", w * 0.05f, 0, w * 0.9f, 0);
        menuPanel.setY(logo.getY() - menuPanel.getHeight() - w * 0.05f);
        menuPanel.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mode == IDLE) {
                    int row = (int) ((1f - y / menuPanel.getHeight()) * 3f);
                    if (row == 0) {
                        platformAPI.getImageFromGalleryInitiate(false);
                        mode = IMPORT_IMAGE;
                    } else {
                        platformAPI.getVideoFromGalleryInitiate(false);
                        mode = row == 1 ? IMPORT_VIDEO : IMPORT_WARP;
                    }
                }
                return true;
            }
        });

        addImage("textures/button-shutter.png", w * 0.1f, w * 0.05f, w * 0.2f, w * 0.2f).addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mode == IDLE) {
                    platformAPI.getVideoFromCameraInitiate();
                    mode = IMPORT_VIDEO;
                }
                return true;
            }
        });

        addImage("textures/button-videofaceblender.png", w * 0.5f, w * 0.05f, w * 0.4f, w * 0.2f).addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mode == IDLE) {
                    LocalStats.getInstance().submitVideoFaceBlenderRequestAccepted();
                    platformAPI.promoteInStore(VIDEOFACEBLENDER_HREF);
                }
                return true;
            }
        });

        // A sent item is already the platform's pick result, so the first frame starts its import.
        if (handlingIntentSend > 0) {
            mode = platformAPI.getImageResult() != null ? IMPORT_IMAGE : IMPORT_VIDEO;
        }
    }

    /**
     * Adds a common texture to the stage at the given place. A height of 0 keeps the texture's
     * aspect at the given width.
     */
    Image addImage(String path, float x, float y, float width, float height) {
        Texture texture = mainApp.getCommonAssetManager().get(path, Texture.class);
        Image image = new Image(texture);
        image.setBounds(x, y, width, height > 0 ? height : width * texture.getHeight() / texture.getWidth());
        stage.addActor(image);
        return image;
    }

    /**
     * Follows the pick protocol: status 0 without a result is a cancel, 0 with a result starts
     * processing into slot 0, 3 (or 5, a cancelled trim) fails and 2 opens the editor.
     */
    void pollImport() {
        boolean image = mode == IMPORT_IMAGE;
        String result = image ? platformAPI.getImageResult() : platformAPI.getVideoResult();
        int status = image ? platformAPI.getProcessImageStatus() : platformAPI.getProcessVideoStatus();
        if ((status == 0 && result == null) || status == 5) {
            endImport("Import canceled");
        } else if (status == 0) {
            if (image) {
                platformAPI.processImage(result, 0);
            } else {
                // Slot 2 copies the video into slot 0 and imports it for the speed warp.
                platformAPI.processVideo(mode == IMPORT_WARP ? 2 : 0, result, false);
            }
        } else if (mode == IMPORT_WARP && status == 1 && platformAPI.trimmerGetLastFramePresentationUs(0) != -1
                && !platformAPI.trimmerIsAcceptedResult(0)) {
            // The import waits for a trim; the menu takes the clip from the start, at most 30 s.
            platformAPI.trimmerStop(0, true, 0, Math.min(30f, platformAPI.trimmerGetLastFramePresentationUs(0) / 1000000f));
        } else if (status == 3) {
            platformAPI.sendErrorEvent(image ? "image_imp_failed" : "video_imp_failed");
            endImport("Import failed");
        } else if (status == 2) {
            int importMode = mode;
            mode = IDLE;
            if (importMode == IMPORT_WARP) {
                mainApp.setScreen(new EditScreen(mainApp, this));
            } else {
                mainApp.setScreen(new ImageEditScreen(mainApp, this, handlingIntentSend,
                        image ? ImageEditScreen.IMAGE_MODE : ImageEditScreen.VIDEO_MODE, hardwareSupportsFluidEffects));
            }
        }
    }

    void endImport(String text) {
        platformAPI.clearInternalPaths();
        message = text;
        messageTime = 3f;
        mode = IDLE;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (mode != IDLE) {
            pollImport();
            if (mainApp.getScreen() != this) {
                return;
            }
        }

        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        Batch batch = stage.getBatch();
        if (mode == IDLE) {
            stage.act(delta);
            stage.draw();
            if (message == null) {
                return;
            }
            batch.begin();
            mainApp.fontNormal.setColor(1, 1, 1, 1);
            mainApp.fontNormal.draw(batch, message, w * 0.1f, w * 0.35f, w * 0.8f, 1, true);
            batch.end();
            messageTime -= delta;
            if (messageTime <= 0) {
                message = null;
            }
        } else {
            // While importing, a spinner on the background replaces the menu, with the frame
            // extraction (speed warp) or video processing progress when known.
            float p = mode == IMPORT_WARP ? platformAPI.getFrameExtractorProgress()
                    : mode == IMPORT_VIDEO ? platformAPI.getProcessVideoProgress() : -1f;
            float spinSize = Math.min(w, h) * 0.5f;
            batch.setProjectionMatrix(stage.getCamera().combined);
            batch.begin();
            batch.draw(background, 0, 0, w, h);
            batch.draw(progress, w / 2 - spinSize / 2, h / 2 - spinSize / 2, spinSize / 2, spinSize / 2, spinSize, spinSize,
                    1f, 1f, progressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);
            mainApp.fontNormal.setColor(1, 1, 1, 1);
            mainApp.fontNormal.draw(batch, p > 0 ? "Importing.. " + (int) (p * 100) + "%" : "Importing..",
                    w * 0.1f, h / 2 - spinSize * 0.6f, w * 0.8f, 1, true);
            batch.end();
            progressRotation -= 120f * delta;
        }
    }

    /**
     * Takes the input back from the editor that was left; they replace it and catch Back.
     */
    @Override
    public void show() {
        Gdx.app.debug(TAG, "MainMenuScreen.show() called");
        platformAPI.sendScreenEvent("MainMenuScreen");
        Gdx.input.setInputProcessor(new InputMultiplexer(stage, this));
        Gdx.input.setCatchBackKey(true);
    }

    /**
     * Back on the idle menu leaves the app; during an import it is ignored.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (mode == IDLE) {
                Gdx.app.exit();
            }
            return true;
        }
        return false;
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    /**
     * The stage and the textures belong to MainApp, which disposes them.
     */
    @Override
    public void dispose() {
    }
}
