package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * Editing screen that holds the sticker stage and the sliding settings panel. It is also an
 * InputAdapter, so it can take raw input alongside the stage. Only one copy is reachable, through
 * getInstance().
 */
public class ImageEditScreen extends InputAdapter implements Screen {

    Table settingsTable;

    /**
     * Animation state, read from another thread, so writes must stay visible across threads. 24
     * and 26 are set below for the settings slide-in and slide-out.
     */
    volatile int mode;
    final MainApp mainApp;
    private static ImageEditScreen instance;
    /**
     * Returns whatever was last stored in instance and may be null until it is set.
     */
    public static synchronized ImageEditScreen getInstance() {
        return instance;
    }

    Stage stickerStage;
    Image closeImage;
    Image rotateImage;
    Image scaleImage;
    Image flipImage;
    Actor selectedActor;
    boolean touchedActor;
    OrthographicCamera zoomOpenGLCam;
    AssetManager assetManager;
    PlatformAPI platformAPI;
    int editedImageResolution;
    int editedVideoResolution;
    int editedModelSensitivity;
    Image imageFastButton;
    Image imageAccurateButton;
    Image videoFastButton;
    Image videoAccurateButton;
    Image masktechMode2Button;
    Image masktechMode1Button;
    Image masktechMode0Button;
    Image settingsCatchAll;
    float controlButtonSize;
    float settingsY;
    boolean smoothSettingsClose;

    /**
     * Places a new sticker centred on the touched screen point and makes it the selected actor.
     * Stickers are not pinned when created.
     */
    void addSticker(float screenX, float screenY) {
        // Screen pixels are turned into stage world coordinates, so the sticker lands under the
        // finger at any camera zoom or pan.
        Vector3 actorWorldLocation = unproject(screenX, screenY);
        Actor actor = new ItemImage(assetManager.get("textures/noise.png", Texture.class));
        // A centred origin makes later rotation and scaling pivot on the sticker's middle rather
        // than its bottom-left corner.
        actor.setOrigin(actor.getWidth() / 2, actor.getHeight() / 2);
        actor.setPosition(actorWorldLocation.x, actorWorldLocation.y, Align.center);
        // The sticker fits within half the stage in both directions, whichever limit is tighter.
        // For example, a 1080x1920 stage and a 512x512 texture give min(540/512, 960/512) ≈ 1.05.
        // Multiplying by the camera zoom keeps that on-screen size when the view is zoomed out
        // (zoom 2 gives about 2.1 in world units).
        float scale = Math.min((stickerStage.getWidth() * .5f / actor.getWidth()),
                (stickerStage.getHeight() * .5f / actor.getHeight())) * zoomOpenGLCam.zoom;
        actor.setScale(scale);
        actor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Pinned stickers ignore touches, so they cannot be selected or manipulated.
                if (((ItemImage) (event.getTarget())).getPinned()) return false;

                selectedActor = (Image)event.getTarget();
                setControlButtonsForSelectedActorState(true);
                touchedActor = true;
                // Returning false means this listener takes no drag or touch-up for this touch.
                // The touch is still marked through touchedActor, and the selection has already
                // changed.
                return false;
            }
        });
        // The sticker must be added before the control buttons are raised, or it would be drawn
        // over them.
        stickerStage.addActor(actor);
        // setZIndex clamps a too-large index to the last position, so each call moves that button
        // to the top. After the four calls the order is close, rotate, scale, flip, with flip
        // topmost.
        closeImage.setZIndex(10000);
        rotateImage.setZIndex(10000);
        scaleImage.setZIndex(10000);
        flipImage.setZIndex(10000);
        selectedActor = actor;
        setControlButtonsForSelectedActorState(true);
    }


    /**
     * Rebuilds the panel from stored settings on every open, so it never shows choices left
     * unsaved from an earlier session.
     */
    void openSettings() {
        populateSetting();
        // settings panel is sliding in
        mode = 24;
        // The panel starts one full screen height below the visible area, then slides up from
        // there.
        settingsY = -Gdx.graphics.getHeight();
        // The catch-all is brought to front before the table, so the table ends up above it. It
        // receives taps that miss the panel. Reversing the order would hide the panel behind it.
        settingsCatchAll.setVisible(true);
        settingsCatchAll.toFront();
        settingsTable.setVisible(true);
        settingsTable.toFront();
    }

    /**
     * Only switches mode and records whether the close animates. Nothing is hidden here.
     */
    void closeSettings(boolean smoothClose) {
        // settings panel is closing
        mode = 26;
        smoothSettingsClose = smoothClose;
    }


    /**
     * Builds a two-column panel: icons sit right-aligned in the first column and labels in the
     * second. The back button and the nested tables span both columns. For example,
     * controlButtonSize 128 gives pad 32, icons 64x64 and labels 384 wide.
     */
    void populateSetting() {
        // This method runs on every open, so old cells are removed first. Without this, each open
        // would append another full set of rows.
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
                // Stopping the event keeps the tap from also reaching the stage or catch-all
                // underneath. Returning true claims the rest of the touch.
                event.stop();
                return true;
            }
        });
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
        // This listener does nothing except swallow touches on the label, so they do not pass
        // through the panel.
        label.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                event.stop();
                return true;
            }
        });
        leftTable.add(label).prefHeight(size).padTop(pad).padBottom(pad).align(Align.center).align(Align.left);
        // Only 257 and 513 are recognised. Any other stored value leaves both buttons shown as off
        // until one is tapped.
        editedImageResolution = LocalStats.getInstance().getImageModelResolution();
        if (editedImageResolution == 257) {
            imageFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-faston.png", Texture.class))));
        } else {
            imageFastButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-fastoff.png", Texture.class))));
        }
        // A tap changes only editedImageResolution and the two button images. Nothing is written
        // back to LocalStats here.
        imageFastButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int p, int b) {
                editedImageResolution = 257;
                // The pair acts like a radio group: selecting one must also switch the other to
                // its off image.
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
        // Uses the same 257/513 rule as the image setting, kept in its own field so image and
        // video can differ.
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

        // Sensitivity is 2, 1 or 0, listed top to bottom in that order. Any other stored value
        // leaves all three deselected.
        editedModelSensitivity = LocalStats.getInstance().getModelSensitivity();
        settingsTable.row();
        Table maskModeTable = new Table();
        settingsTable.add(maskModeTable).colspan(2).fillX();
        if (editedModelSensitivity == 2) {
            masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-selected.png", Texture.class))));
        } else {
            masktechMode2Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-deselected.png", Texture.class))));
        }
        // This handler reaches masktechMode0Button and masktechMode1Button, which are only created
        // further down. That works because touches arrive after this method has finished. Any
        // early return added before they are built would leave these fields null or stale when
        // tapped.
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
        // The label repeats its button's handler so the whole row is tappable. Any change to the
        // selection logic has to be made in both places.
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
        // Rows after the first get an extra half-pad on top, so the three options sit evenly
        // spaced.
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

}
