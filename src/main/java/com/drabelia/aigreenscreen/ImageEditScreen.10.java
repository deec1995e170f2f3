package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class ImageEditScreen extends InputAdapter implements Screen {

    private static final String TAG;
    private Stage stage;
    PlatformAPI platformAPI;

    // trim related
    Pixmap videoFramePixmap;
    boolean videoFramePixmapReady;
    int frameW, frameH;
    // trim related
    AssetManager assetManager;
    Button trimLeftButton;
    Button trimRightButton;
    float leftButtonLastX;
    float rightButtonLastX;
    Image playButton;
    Image trimDoneButton;
    Button soundOnOffButton;
    Texture trimVideoFrame;
    Texture trimLoadThumb;
    int thumbYpos;
    int thumbW, thumbCroppedW, thumbH;
    float thumbXpos;
    int thumbXclip;
    volatile TrimMode trimMode;
    int trimThumbControlHeight;
    float trimViewStartTime;
    float trimViewFullTime;
    float trimBegin;
    float trimEnd;
    boolean trimViewOpen;
    volatile int mode;
    Image videoAreaTouch;
    ScrollPane scrollPane;
    Button saveButton;
    Image trimButton;
    Image editButton;
    Image stickersButton;
    Image settingsButton;
    float controlButtonSize;
    Image catchAll;

    /**
     * Widgets are built on the first call only and just re-shown on later calls, so sizes and
     * positions come from thumbH, thumbCroppedW and controlButtonSize as they were at that first
     * call.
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
                    // Tapping the video area toggles playback: stop while playing, continue while
                    // waiting. Other modes ignore the tap, but it is still consumed.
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
                    // Moves by the change in stage X since the last event. The local x would shift
                    // as the handle moves under the finger.
                    float newX = trimLeftButton.getX() + (event.getStageX() - leftButtonLastX);
                    leftButtonLastX = event.getStageX();
                    // The left handle stays between 0 and the right handle's x. Since trimEnd is
                    // taken at the right handle's far edge, trimBegin always stays at least one
                    // handle width of time before trimEnd.
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > trimRightButton.getX()) {
                        newX = trimRightButton.getX();
                    }
                    trimLeftButton.setX(newX);
                    // Maps pixels across the full screen width to time. Example: width 1080,
                    // trimViewFullTime 10, x 270 gives trimViewStartTime + 2.5.
                    trimBegin = trimViewStartTime + (trimViewFullTime / (float) Gdx.graphics.getWidth()) * trimLeftButton.getX();
                    trimMode = TrimMode.TRIM_VIEW_FIRST;
                    platformAPI.audioPlayerStop();
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    leftButtonLastX = event.getStageX();
                    trimMode = TrimMode.TRIM_VIEW_FIRST;
                    playButton.setVisible(false);
                    // Moves the handle to the top of its parent's children so it draws over the
                    // other handle and gets touches first where they overlap.
                    trimLeftButton.setZIndex(trimLeftButton.getParent().getChildren().size - 1);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    trimMode = TrimMode.TRIM_CHANGE_FIRST;
                    trimBegin = trimViewStartTime + (trimViewFullTime / (float) Gdx.graphics.getWidth()) * trimLeftButton.getX();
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
            // The right handle starts flush with the right screen edge, so the initial trimEnd
            // covers the whole view.
            trimRightButton.setPosition(Gdx.graphics.getWidth() - trimRightButton.getWidth(), thumbYpos);
            trimRightButton.addListener(new ClickListener() {
                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    super.touchDragged(event, x, y, pointer);
                    Gdx.app.debug(TAG, "R touch dragged at (" + event.getStageX() + ", " + event.getStageY() + ")");
                    float newX = trimRightButton.getX() + (event.getStageX() - rightButtonLastX);
                    rightButtonLastX = event.getStageX();
                    // The right handle stays between the left handle's x and the right screen edge
                    // minus its own width.
                    if (newX > Gdx.graphics.getWidth() - trimRightButton.getWidth()) {
                        newX = Gdx.graphics.getWidth() - trimRightButton.getWidth();
                    } else if (newX < trimLeftButton.getX()) {
                        newX = trimLeftButton.getX();
                    }
                    trimRightButton.setX(newX);
                    // Uses the handle's right edge, so the end includes the handle's own width.
                    // Example: x 980, width 100, screen 1080 gives the full trimViewFullTime.
                    trimEnd = trimViewStartTime + (trimViewFullTime / (float) Gdx.graphics.getWidth()) * (trimRightButton.getX() + trimRightButton.getWidth());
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
                    trimEnd = trimViewStartTime + (trimViewFullTime / (float) Gdx.graphics.getWidth()) * (trimRightButton.getX() + trimRightButton.getWidth());
                    // Right edge in pixels, truncated to int.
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
                    // Only moves from 20 to 21, so extra taps while in another mode change
                    // nothing.
                    if (mode == 20) {
                        mode = 21;
                    }
                    // Stops the touch from reaching parents.
                    event.stop();
                    return true;
                }
            });
        }
        if (soundOnOffButton != null) {
            soundOnOffButton.setVisible(true);
            soundOnOffButton.setChecked(false);
            // Sound is muted every time the view opens, keeping the audio in step with the
            // unchecked button.
            platformAPI.audioPlayerAudible(false);
        } else {
            platformAPI.audioPlayerAudible(false);
            // Unchecked shows the sound-off image; pressed and checked show sound-on.
            soundOnOffButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundoff.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundon.png", Texture.class))), new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/buttonsoundon.png", Texture.class))));
            // Integer division. Example: thumbH 200 gives a 66 px button placed 33 px in from the
            // left and above the control strip.
            soundOnOffButton.setSize(thumbH / 3, thumbH / 3);
            stage.addActor(soundOnOffButton);
            soundOnOffButton.setPosition(thumbH / 6, trimThumbControlHeight + thumbH / 6);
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
            // Half transparent. With touch disabled, taps reach videoAreaTouch underneath.
            playButton.setColor(1.0f, 1.0f, 1.0f, 0.5f);
            playButton.setTouchable(Touchable.disabled);
        }
        playButton.setVisible(false);
        scrollPane.setVisible(false);
        trimButton.setVisible(false);
        editButton.setVisible(false);
        settingsButton.setVisible(false);
        stickersButton.setVisible(false);
        saveButton.setVisible(false);
        // Disabled while the trim view is open; closeTrimView enables it again.
        catchAll.setTouchable(Touchable.disabled);
        // Cleared so the frame pixmap is not treated as ready when the view opens.
        videoFramePixmapReady = false;
        // The view opens in the same state a release of the left handle sets.
        trimMode = TrimMode.TRIM_CHANGE_FIRST;
    }

    /**
     * Assumes openTrimView has already run; the handles and other trim widgets are dereferenced
     * without null checks.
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
     * Allocated once at frameW x frameH; a later size change does not reallocate it.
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
            // The longer side sets the processing size. Example: 1920x1080 passes 1920. This only
            // happens when the pixmap is first allocated.
            platformAPI.setImageProcessingSize(Math.max(frameW, frameH));
        }
    }

    /**
     * Allocated once at thumbW x thumbH; a later size change does not reallocate it.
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
        TRIM_EDIT_LAST,
    }

}
