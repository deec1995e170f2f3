package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * Edit screen with three stages: stage for the fixed UI, stickerStage for stickers drawn through
 * the zoom camera, and overlayStage for the full-screen gesture catcher. The screen also sits
 * first in the input chain as its own processor.
 */
public class ImageEditScreen extends InputAdapter implements Screen {

	static private final String TAG;

	/**
	 * Holds the most recently constructed screen. Each new instance overwrites it.
	 */
	static private ImageEditScreen instance;

	int defaultEffectTableIndex;
	Actor selectedActor;

	boolean addColor = true;
	int bgrType = 0;

	public ImageEditScreen(final MainApp mainApp, final MainMenuScreen mainMenu, int handlingIntentSend, int inputMode, boolean hardwareSupportsFluidEffects) {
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
		zoomOpenGLCam = new OrthographicCamera();
		zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// This stage's viewport shares zoomOpenGLCam, so stickers pan and zoom with the image
		// while the other two stages stay fixed to the screen.
		stickerStage = new Stage(new ScreenViewport(zoomOpenGLCam));
		stickersAssetManager = new AssetManager();
		overlayStage = new Stage(new ScreenViewport());
		assetManager = this.mainApp.getCommonAssetManager();
		platformAPI = this.mainApp.getPlatformAPI();

		progress = assetManager.get("textures/progress.png", Texture.class);
		transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);

		// Processor order matters: this screen, then the UI stage, then stickerStage, then
		// overlayStage. A later processor sees a touch only if every earlier one returned false.
		// So catchAll on overlayStage gets only the touches that no button or sticker took.
		InputMultiplexer inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(this);
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(stickerStage);
		inputMultiplexer.addProcessor(overlayStage);
		Gdx.input.setInputProcessor(inputMultiplexer);

		SpriteBatchShaderBuilder.getInstance().undefineSymbols();
		reloadShader = true;

		buttonSize = Gdx.graphics.getWidth() / 8;

		// 1080 px is the reference width. At 720 px the factor is 0.667, so a 192 px button
		// becomes 128 px.
		scaleFactor = Gdx.graphics.getWidth() / 1080f;

		catchAll = new Image();
		catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		catchAll.addListener(new ActorGestureListener() {
			float lastDistance = 0;
			float lastInitialDistance = 0;
			Vector2 lastVector = null;
			Actor lastActor = null;
			Vector2 lastMiddlePoint = null;

			@Override
			public void tap(InputEvent event, float x, float y, int count, int button) {
				// touchedActor makes one tap be swallowed after it is set. Otherwise a tap on
				// empty space clears the selection, hides the four sticker handles and stops the
				// event.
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
				if (selectedActor != null) {
					touchedActor = false;

					// Unprojecting (0,0) and (-deltaX, deltaY) and taking the difference turns the
					// screen delta into world units. It works out to (deltaX, deltaY) × zoom, so
					// the sticker follows the finger at any zoom.
					Vector3 prevPos = zoomOpenGLCam.unproject(new Vector3(0, 0, 0));
					Vector3 newPos = zoomOpenGLCam.unproject(new Vector3(-deltaX, deltaY, 0));

					Vector3 diffPos = prevPos.cpy().add(newPos.scl(-1));

					selectedActor.moveBy(diffPos.x, diffPos.y);
				} else {
					// Pans that arrive within 100 ms of a pinch event are ignored, so lifting one
					// finger after a pinch does not make the camera jump.
					if (TimeUtils.millis() - pinchTime > 100) {
						panTime = TimeUtils.millis();
						zoomOpenGLCam.update();
						Vector3 prevPos = zoomOpenGLCam.unproject(new Vector3(0, 0, 0));
						Vector3 newPos = zoomOpenGLCam.unproject(new Vector3(deltaX, -deltaY, 0));

						// The difference is -(deltaX, deltaY) × zoom, so the camera moves against
						// the drag and the image follows the finger.
						Vector3 diffPos = prevPos.cpy().add(newPos.scl(-1));

						zoomOpenGLCam.position.add(diffPos);
					}
				}
			}

			@Override
			public void zoom(InputEvent event, float initialDistance, float distance) {
				if (selectedActor != null) {
					touchedActor = false;

					float rawDelta = 0;
					// A different initial distance marks a new zoom gesture. Its first event uses
					// a delta of 0, so the scale does not jump by the whole finger distance.
					if (lastInitialDistance != initialDistance) {
						//a new zoom gesture has started
						lastInitialDistance = initialDistance;
					} else {
						rawDelta = distance - lastDistance;
					}
					// The step is proportional to the current scale. At scale 1, spreading the
					// fingers 30 px adds 0.1. Scale never goes below 1/8.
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
				if (selectedActor != null) {
					touchedActor = false;

					// The first pinch event after a touch, or after a different sticker is
					// selected, only records the baselines and returns. Rotating then would
					// measure against a stale vector.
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
					double angle = Math.atan2(vector1.y, vector1.x) - Math.atan2(vector2.y, vector2.x);

					// -57.295776 is -180/π. It converts the radian difference between the old and
					// new finger vectors into degrees, with the sign matching the actor's rotation
					// direction.
					selectedActor.rotateBy(((float)angle) * -57.295776f);

					Vector2 newMiddlePoint = new Vector2((pointer1.x + pointer2.x) / 2f, (pointer1.y + pointer2.y) / 2f);
					Vector2 shift = new Vector2(newMiddlePoint).sub(lastMiddlePoint);

					// Midpoint movement is in screen pixels. Multiplying by the camera zoom turns
					// it into world units for the sticker.
					selectedActor.moveBy(shift.x  * zoomOpenGLCam.zoom,  shift.y  * zoomOpenGLCam.zoom);
					lastMiddlePoint = newMiddlePoint;

					lastVector = new Vector2(pointer1).sub(pointer2);
				} else {
					pinchTime = TimeUtils.millis();
					initialPointer1.y = stage.getHeight() - initialPointer1.y;
					initialPointer2.y = stage.getHeight() - initialPointer2.y;
					pointer1.y = stage.getHeight() - pointer1.y;
					pointer2.y = stage.getHeight() - pointer2.y;

					// Changed initial pointers mean a new pinch has begun, so the zoom at that
					// moment becomes the baseline. Both old pointers start null, and equals(null)
					// is false, so the first pinch always records a baseline.
					if (!initialPointer1.equals(oldInitialFirstPointer) ||
							!initialPointer2.equals(oldInitialSecondPointer)) {
						oldInitialFirstPointer = initialPointer1.cpy();
						oldInitialSecondPointer = initialPointer2.cpy();
						oldScale = zoomOpenGLCam.zoom;
					}

					// Flipping y turns the stage coordinates (y up) into screen coordinates (y
					// down), which is what unproject expects. This changes the caller's vectors in
					// place. New zoom = zoom at gesture start × start distance / current distance;
					// fingers going from 200 to 400 px apart at zoom 1 give 0.5.
					zoomCamera(new Vector3((pointer1.x + initialPointer2.x) / 2f, (pointer1.y + initialPointer2.y) / 2f, 0),
							oldScale * initialPointer1.dst(initialPointer2) / pointer1.dst(pointer2));
				}
			}

			// Keeps the world point under the anchor fixed on screen while the zoom changes. The
			// anchor is unprojected before and after the change, and the camera is shifted by the
			// difference.
			private void zoomCamera(Vector3 anchor, float newZoom) {

				// unproject uses the combined matrix, so update() must run before each unproject,
				// both before and after the zoom changes.
				zoomOpenGLCam.update();

				Vector3 anchorWorldPos = zoomOpenGLCam.unproject(anchor.cpy()).cpy();

				// Zoom is clamped to 0.004..1.5 whatever the finger distances give, including when
				// the current distance is near zero.
				zoomOpenGLCam.zoom = Math.min(1.5f, Math.max(newZoom, 0.004f));

				zoomOpenGLCam.update();

				Vector3 newAnchorWorldPos = zoomOpenGLCam.unproject(anchor.cpy()).cpy();

				zoomOpenGLCam.position.add(anchorWorldPos.cpy().add(newAnchorWorldPos.cpy().scl(-1)));
			}

			@Override
			public void fling(InputEvent event, float vX, float vY, int button) {
				// A fling pans the camera only when no sticker is selected, the mode is not 14,
				// and no pinch happened in the last 100 ms. Velocity is stored negated and scaled
				// by 0.01 × zoom.
				if (selectedActor == null && mode != 14 && TimeUtils.millis() - pinchTime > 100) {
					int mul=-1;
					velX = mul* vX * 0.01f * zoomOpenGLCam.zoom;
					velY = mul* vY * 0.01f * zoomOpenGLCam.zoom;
				}
			}

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Clearing lastVector on every touch down and up makes the next pinch start from a
				// fresh baseline.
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
				// The selected actor must be an Image whose drawable is a TextureRegionDrawable,
				// or the casts throw. The flip changes that region object in place.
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
				if (selectedActor != null) {
					setControlButtonsForSelectedActorState(false);
					closeImage.setVisible(false);
					rotateImage.setVisible(false);
					scaleImage.setVisible(false);
					flipImage.setVisible(false);

					// The handles are hidden before removal, and selectedActor is cleared last, so
					// no handle is left pointing at a removed actor.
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
				prevX = event.getStageX();
				prevY = event.getStageY();
				Gdx.app.debug("AI Green Screen", "Touchdown x: " + event.getStageX() + ", y: " + event.getStageY());

				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float stageX, float stageY, int pointer) {
				if (selectedActor != null) {

					// Rotation is set to 0 for a moment so that localToStageCoordinates gives the
					// unrotated corner. Adding half the scaled size then gives the center. The
					// original rotation is restored before anything else reads it.
					float originalRotation = selectedActor.getRotation();
					selectedActor.setRotation(0);

					//unrotated bottom-left corner in stage coordinates...
					Vector2 rotationOrigin = selectedActor.localToStageCoordinates(new Vector2(0, 0));

					//...moved to the scaled center
					rotationOrigin.x += selectedActor.getWidth() / 2f * selectedActor.getScaleX();
					rotationOrigin.y += selectedActor.getHeight() / 2f * selectedActor.getScaleY();//uses bottom-left as 0,0
					selectedActor.setRotation(originalRotation);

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

					float prevDist = new Vector2(prevX - rotationOrigin.x, prevY - rotationOrigin.y).len();
					float currentDist = new Vector2(event.getStageX() - rotationOrigin.x, event.getStageY() - rotationOrigin.y).len();

					// prevDist > 1 avoids dividing by a near-zero distance when the touch is on
					// the center. The scale is multiplied by the distance ratio: dragging from 100
					// px to 150 px from the center scales by 1.5. The minimum is 1/8.
					if (prevDist > 1) {
						selectedActor.setScale(((float) (currentDist / (double) prevDist)) * selectedActor.getScaleX());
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

		// The confirm image is scaled to the stage width and centered vertically. At 720 px width
		// the scale is 0.667 and the height is about 363 px.
		float confirmScale = stage.getWidth() / (float) CONFIRM_ORIGINAL_WIDTH;
		confirmHeight = confirmScale * CONFIRM_ORIGINAL_HEIGHT;
		confirmWidth = confirmScale * CONFIRM_ORIGINAL_WIDTH;
		confirmYpos = (stage.getHeight() - confirmHeight)/2;

		// This local shadows the buttonSize field from here to the end of the constructor.
		// Everything below uses 192 × scaleFactor, while the sticker handles above used the field
		// (width / 8). At 1080 px width: local 192, field 135, handle 75.
		int buttonSize = (int) (192 * scaleFactor);

		scrollTable = new Table();
		scrollPane = new ScrollPane(scrollTable, skin);
		scrollPane.getStyle().background = new TiledDrawable(new TextureRegion(assetManager.get("textures/transparent.png", Texture.class)));
		scrollPane.setScrollingDisabled(false,true);

		if (inputMode == 0) {
			currentEffectIndex = 0;
		} else {
			currentEffectIndex = 0;
		}

		currentEffectName = effectNameArray[currentEffectIndex];

		loadEffectImages(buttonSize,currentEffectIndex);

		scrollPane.setPosition(0, 0);
		scrollPane.setSize(Gdx.graphics.getWidth(),buttonSize);
		scrollPane.setOrigin(Gdx.graphics.getWidth() / 2, buttonSize / 2);
		stage.addActor(scrollPane);
		scrollPane.setVisible(false);
		// validate() must come before setScrollX. The scroll amount is clamped to the pane's
		// computed maximum, which is 0 before layout.
		scrollPane.validate();
		// Uses defaultEffectTableIndex as it stands after loadEffectImages. With index 5 and 192
		// px buttons, the scroll is 3.75 × 192 = 720 px.
		scrollPane.setScrollX((float) (Math.max(0, defaultEffectTableIndex - 1.25f)) * buttonSize);//always show a bit of the list to the left
		//start scroller at default effect index


		controlButtonSize = buttonSize * 0.75f;

		saveButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-save.png",
				Texture.class))));
		saveButton.setSize(controlButtonSize, controlButtonSize);

		stage.addActor(saveButton);
		saveButton.setPosition(stage.getWidth() - saveButton.getWidth() / 4f - saveButton.getWidth(), stage.getHeight() - saveButton.getHeight() / 4f - saveButton.getHeight());

		saveButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// The save button works only in mode 4. It hides itself and moves to mode 6 or
				// mode 15, depending on inputMode.
				if (mode == 4) {
					Gdx.app.debug(TAG, "Shutter button touchdown");

					if (saveButton != null) {
						saveButton.setVisible(false);
					}

					if (inputMode == 0) {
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
		// trimButton, cropButton and bgrTypeButton are placed at the same position, one control
		// slot above editButton.
		trimButton.setPosition(stage.getWidth() - trimButton.getWidth() / 4f - trimButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f + editButton.getHeight() + editButton.getHeight() / 4f);

		trimButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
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
				// bgrType cycles 0 → 1 → 2 → 0: photo, black, white. Every step sets addColor back
				// to true and requests a fluid reload. The add-color button is visible only for
				// the photo type.
				if (mode == 4) {
					bgrType++;
					if (bgrType > 2) {
						bgrType = 0;
					}

					if (bgrType == 0) {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrphoto.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("photo background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), 1);
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-addcolor.png",
								Texture.class))));
						addColorButton.setVisible(true);
						addColor = true;
						reloadFluid = true;
					} else if (bgrType == 1) {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrblack.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("black background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), 1);
						addColorButton.setVisible(false);
						addColor = true;
						reloadFluid = true;
					} else {
						bgrTypeButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-bgrwhite.png",
								Texture.class))));
						randomizeColorScheme = false;
						addFloatText("white background", bgrTypeButton.getX(), bgrTypeButton.getY() + bgrTypeButton.getHeight(), 1);
						addColorButton.setVisible(false);
						addColor = true;
						reloadFluid = true;
					}

					// event.stop() keeps other listeners from seeing this touch. touchDown still
					// returns true in every mode, so the touch is always consumed.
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
		// Placed one slot above the shared trim/crop/background slot.
		addColorButton.setPosition(stage.getWidth() - addColorButton.getWidth() / 4f - addColorButton.getWidth(), scrollPane.getHeight() + controlButtonSize / 2f
				+ editButton.getHeight() + editButton.getHeight() / 4f + bgrTypeButton.getHeight() + bgrTypeButton.getHeight() / 4f);

		addColorButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mode == 4) {
					// Toggling changes the icon and the float text, requests a fluid reload and
					// turns off colour randomizing.
					if (addColor) {
						addColor = false;
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-dontaddcolor.png",
								Texture.class))));
						reloadFluid = true;
						randomizeColorScheme = false;
						addFloatText("don't add color", addColorButton.getX(), addColorButton.getY() + addColorButton.getHeight(), 1);
					} else {
						addColor = true;
						addColorButton.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-addcolor.png",
								Texture.class))));
						reloadFluid = true;
						randomizeColorScheme = false;
						addFloatText("add color", addColorButton.getX(), addColorButton.getY() + addColorButton.getHeight(), 1);
					}

					event.stop();
				} else {
					return true;
				}
				return true;
			}
		});
		addColorButton.setVisible(false);


		// Color(0) makes this full-screen image fully transparent. Its listener returns true, so
		// it blocks touches to the controls beneath while visible.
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
		// The table starts one screen height below the visible area. 0xf8 alpha keeps it nearly
		// opaque.
		settingsTable.setPosition(0, -Gdx.graphics.getHeight());
		settingsTable.setVisible(false);
		settingsTable.setTouchable(Touchable.enabled);
		// Returning true consumes touches on the panel so they do not reach actors behind it.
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
					openSettings();
				}
				return true;
			}
		});
		settingsButton.setVisible(false);


		// Same transparent full-screen touch blocker as settingsCatchAll, used for the stickers
		// menu.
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
		// Starts off-screen, one screen height down, like settingsTable.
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
					openStickersMenu();
				}
				return true;
			}
		});
		stickersButton.setVisible(false);
		maskMode = LocalStats.getInstance().getModelSensitivity();

		noiseTexture = assetManager.get("textures/noise.png", Texture.class);
	}

	final int CONFIRM_ORIGINAL_WIDTH = 1080;
	final int CONFIRM_ORIGINAL_HEIGHT = 545;

	boolean confirmActive = false;
	/**
	 * Rectangles are in fractions of the confirm image: the first covers the right half, the
	 * second the left half.
	 */
	Rectangle[] confirmKeys = new Rectangle[]{
			new Rectangle(0.5f, 0f, 0.5f, 1f),
			new Rectangle(0, 0f, 0.5f, 1f)
	};

	Color darkGreen = new Color(0x3CD144FF);
	Color darkOrange = new Color(0xD1953CFF);
	Color darkBlue = new Color(0x3C70D1FF);
	Color darkRed = new Color(0xD14C3CFF);

	/**
	 * Four parallel entries each. Every entry starts at phase -π/2 with frequency 0.5 and has its
	 * own pair of colours.
	 */
	float[] lerpPhase = new float[]{-(float) (Math.PI / 2d), -(float) (Math.PI / 2d), -(float) (Math.PI / 2d), -(float) (Math.PI / 2d)};
	float[] lerpFreq = new float[]{0.5f, 0.5f, 0.5f, 0.5f};
	Color[] fromColor = new Color[]{darkOrange, darkGreen, darkBlue, darkRed};
	Color[] toColor = new Color[]{darkBlue, darkRed, darkGreen, darkOrange};
	Color[] currentColor = new Color[4];

	final MainApp mainApp;
	final MainMenuScreen mainMenu;
	SpriteBatch batch;
	ShapeRenderer shapeRenderer;
	int handlingIntentSend;
	OrthographicCamera zoomOpenGLCam;
	private Stage stage;
	Stage stickerStage;
	AssetManager stickersAssetManager;
	Stage overlayStage;
	Skin skin;
	float videoBgrTime = -1f;
	AssetManager assetManager;
	PlatformAPI platformAPI;
	/**
	 * These flags are volatile so a change made on one thread is seen on the render thread.
	 */
	volatile boolean savingDone;
	int masktech;
	Texture progress, transparencygridTexture;
	int fullFrameDelay = 3;

	boolean startupActionsDone;
	volatile boolean reloadShader, reloadFluid;
	int buttonSize;
	float scaleFactor;

	Image catchAll, closeImage, rotateImage, scaleImage, flipImage;
	Texture confirm;
	float confirmHeight, confirmWidth, confirmYpos;
	Table scrollTable;
	ScrollPane scrollPane;
	int currentEffectIndex;
	String currentEffectName;
	float controlButtonSize;
	Button saveButton;
	Image editButton, trimButton, cropButton,
			bgrTypeButton, addColorButton, settingsButton, settingsCatchAll, stickersButton, stickersCatchAll;
	Table settingsTable, stickersTable;

	/**
	 * volatile because mode is read and written from more than one thread. Buttons act only in
	 * mode 4, and flings are ignored in mode 14.
	 */
	volatile int mode = 14;

	float xOffset, yOffset, maskDrawScale = 1f;

	/**
	 * This array and effectFlyerArray, effectAvailableForVideo, effectSupportsCrop and
	 * effectRequiresFluidHardware are parallel, indexed 0..52 by effect index. Adding or moving an
	 * effect means changing all five at the same index.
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

	int inputMode;
	boolean hardwareSupportsFluidEffects;

	Array<EffectImage> effectImages = new Array<EffectImage>();

	int maskMode;
	Texture noiseTexture;

	boolean saveTransparent = false;
	boolean shaderEffect = false;
	boolean imageToVideoEffect = false;
	float exportedImageToVideoLength = -1f;

	boolean fluidEffect = false;
	boolean randomizeColorScheme = false;
	int fluidEffectNum = -1;
	float fluidEffectLenth = 14f;
	float fluidEffectFadeoutLenth = 1f;
	float fluidDelta=0;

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
	 * null until the first camera pinch. They hold copies of the initial pointers, so later
	 * changes to the gesture's vectors do not alter them.
	 */
	private Vector2 oldInitialFirstPointer = null;
	private Vector2 oldInitialSecondPointer = null;
	private float oldScale;
	private long panTime, pinchTime;
	/**
	 * Set by fling in world units per event, negated and scaled by zoom.
	 */
	float velX = 0, velY = 0;
	boolean comingBackFromMaskEditor = false;
	boolean comingBackFromVideoRender = false;
	boolean comingBackFromTrimView = false;
	boolean comingBackFromSettingsMenu = false;
	boolean comingBackFromStickersMenu = false;

	boolean trimViewInitialized = false;
	float maxVideoLen = 180f;
	long frameTimeEstimate = 0;
	boolean touchedActor = false;

	String[] defaultStickers = new String[]{"bluehelmet", "christmashat", "mask-clown", "glasses-posh", "glasses-snakeskin", "glasses-dealwithit", "heart"};
	boolean updateStickersScrollPaneMaxY = false;
	volatile boolean stickerSavingDone = false;

	String stopText = "Tap back to trim end";

	float headerHeight = 0;
	float lastFrameTime = -1;

	Array<Texture> trimThumbnails = new Array<Texture>();

	boolean videoFramePixmapReady = false;
	long advancedFrameTime = -1;
}
