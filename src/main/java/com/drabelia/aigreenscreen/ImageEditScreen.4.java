package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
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

public class ImageEditScreen extends InputAdapter implements Screen {
	private static final String TAG = ImageEditScreen.class.getSimpleName();

	boolean touchedActor;
	protected String[] effectNameArray;
	protected String[] effectFlyerArray;
	int defaultEffectTableIndex;
	boolean [] effectAvailableForVideo;
	
	final MainApp mainApp;
	Skin skin;
	Texture progress;
	int inputMode;
	Table scrollTable;
	ScrollPane scrollPane;
	Cell plusAndTrashcanCell;
	Table stickersScrollTable;
	ScrollPane stickersScrollPane;
	CustomStickerManager customStickerManager;
	int numSelectedStickers;
	
	AssetManager assetManager;
	AssetManager stickersAssetManager;
	String [] defaultStickers;
	float stickersY;
	boolean smoothStickersClose;
	
	// Data
	volatile Pixmap maskPixmap;
	/**
	 * volatile only makes swaps of these references visible across threads, not changes to pixel
	 * data.
	 */
	volatile Pixmap blurredMaskPixmap;

	Pixmap videoFramePixmap;	// Decoded video frame pixmap
	
	int stickersAddedInRow;

	/** Array of effect images. */
	Array<EffectImage> effectImages;
	float exportedImageToVideoLength; // Keeps total length of the video
	
	int currentEffectIndex;
	String currentEffectName;
	boolean fluidEffect;
	volatile boolean reloadFluid;
	boolean randomizeColorScheme;
	int bgrType = 0;
	float controlButtonSize;
	Image cropButton;
	Image bgrTypeButton;
	Image addColorButton;
	Image stickersCatchAll;
	Table stickersTable;
	Actor selectedActor;
	boolean [] effectSupportsCrop;
	boolean [] effectRequiresFluidHardware;
	boolean hardwareSupportsFluidEffects;

	volatile int mode;
	private Stage stage;
	Stage stickerStage;
	PlatformAPI platformAPI;
	SpriteBatch batch;
	float progressRotation;
	Texture importedTexture; // Imported image
	Texture effectTexture; // Effect frame texture
	volatile Pixmap effectPixmap;

	String stopText;
	OrthographicCamera zoomOpenGLCam;
	FrameBuffer fluidFBO;

	public MainApp getMainApp() {
		return mainApp;
	}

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

		disposeBackground();
		platformAPI.disposeTensorFlow();
		platformAPI.disposeGraphics();
		platformAPI.disposeFluidShader();
		if (fluidFBO != null) {
			fluidFBO.dispose();
			fluidFBO = null;
		}
		
		// Disposing this manager frees every sticker texture it loaded, including those shown in
		// the grid.
		stickersAssetManager.dispose();
		stickersAssetManager = null;
	}

	/**
	 * Returns the first hit area that contains the touch, or null if none does. Areas are scaled
	 * by the multipliers before testing, and the relative coordinates run from 0 to 1 across the
	 * scaled area. Example: x=10, width=20, multiplier 2 and offset 0 covers screen x 20..60, so a
	 * touch at 40 gives xRelative (40-20)/40 = 0.5.
	 */
	TouchHitInfo resolveTouchHit(int pointer, Rectangle [] hitAreas, float xMultiplier, float yMultiplier, float xOffset, float yOffset) {
		TouchHitInfo touch = new TouchHitInfo();
		// Flip Y:
		float unprojectedY = Gdx.graphics.getHeight() - Gdx.input.getY(pointer);

		for (int i = 0; i < hitAreas.length; i++) {
			Rectangle r = new Rectangle(hitAreas[i].x * xMultiplier, hitAreas[i].y * yMultiplier, hitAreas[i].width * xMultiplier, hitAreas[i].height * yMultiplier);
			if (r.contains(Gdx.input.getX(pointer) - xOffset, unprojectedY - yOffset)) {
				touch.button = i;
				
				touch.xRelative = (Gdx.input.getX(pointer) - hitAreas[i].x * xMultiplier) / (hitAreas[i].width * xMultiplier);
				touch.yRelative = (unprojectedY - hitAreas[i].y * yMultiplier) / (hitAreas[i].height * yMultiplier);
				
				Gdx.app.debug(TAG, "xRelative " + touch.xRelative);
				Gdx.app.debug(TAG, "yRelative " + touch.yRelative);
				
				return touch;
			}
		}
		return null;
	}

	void drawProgress(float delta, String text) {
		// Spinner fills half of the smaller screen dimension
		float spinScale = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) * 0.5f / progress.getWidth();
		
		batch.draw(progress, Gdx.graphics.getWidth() / 2 - progress.getWidth() / 2, Gdx.graphics.getHeight() / 2 - progress.getHeight() / 2, progress.getWidth() / 2, progress.getHeight() / 2, progress.getWidth(),
				progress.getHeight(), spinScale, spinScale, progressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);

		mainApp.fontNormal.setColor(1, 1, 1, 1.0f);
		mainApp.fontNormal.draw(batch, text, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.4f, Gdx.graphics.getHeight() / 2.0f,
				Gdx.graphics.getWidth() * 0.8f, 1, true);
		// Turns 120 degrees per second. Since the angle decreases, the spinner turns clockwise.
		progressRotation -= 120.0f * delta;
	}

	void drawInfoImageToVideo(float delta, float progress) {
		GlyphLayout layout = new GlyphLayout(mainApp.fontNormal, stopText);
		mainApp.fontNormal.setColor(1, 1, 1, 1);
		mainApp.fontNormal.draw(batch, stopText, stage.getWidth() / 2 - layout.width / 2, stage.getHeight() - controlButtonSize * 2);

		// progress is a fraction of the total length. Example: 0.5 of 10 s shows "5.00/10.00".
		String savedText = String.format("Video saved: %.2f/%.2f sec", progress * exportedImageToVideoLength,
				exportedImageToVideoLength);
		layout = new GlyphLayout(mainApp.fontNormal, savedText);
		mainApp.fontNormal.draw(batch, savedText, stage.getWidth() / 2 - layout.width / 2,
				stage.getHeight() - controlButtonSize * 2 + layout.height * 2);
	}
	
	void openStickersMenu() {
		populateStickersMenu();
		mode = 27;
		// The menu's vertical position starts one screen height below zero.
		stickersY = -Gdx.graphics.getHeight();
		stickersCatchAll.setVisible(true);
		stickersCatchAll.toFront();
		stickersTable.setVisible(true);
		stickersTable.toFront();
	}
	
	public void closeStickersMenu(boolean smoothClose) {	// Called by the back button and after adding a sticker
		mode = 29;
		// The flag is only stored here. Mode 29 is what carries out the close.
		smoothStickersClose = smoothClose;
	}
	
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
				// Only acts in mode 28. In other modes the touch is still consumed.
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
		// Disables horizontal scrolling and keeps vertical scrolling.
		stickersScrollPane.setScrollingDisabled(true, false);
		stickersTable.add(stickersScrollPane).colspan(2).align(Align.topLeft).expandY();
		
		// A new manager is created every time the menu is populated, both on open and after a
		// delete.
		customStickerManager = new CustomStickerManager();
		loadStickers();
		
		// ROW
		stickersTable.row();
		
		// BOTTOM ROW
		Image plusImage = makePlusButton();
		
		// The bottom cell is kept so controlTrashcan can swap its actor between the plus and
		// trashcan buttons.
		plusAndTrashcanCell = stickersTable.add(plusImage).colspan(2).minWidth(controlButtonSize).minHeight(controlButtonSize)
				.prefWidth(controlButtonSize).prefHeight(controlButtonSize).align(Align.center).padTop(pad).expandX();
	}
	
	Image makePlusButton() {
		Image plusImage = new Image(new TextureRegionDrawable(new TextureRegion(
				assetManager.get("textures/button-plus.png", Texture.class))));
		plusImage.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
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
				// Rebuilding the menu reloads the stickers and resets numSelectedStickers to 0, so
				// controlTrashcan then shows the plus button again.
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
	
	public void loadStickers() {
		// The table is rebuilt from empty, so the row and selection counters restart at zero.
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

		// Blocks until every queued texture is loaded, so the get calls in createStickers cannot
		// fail for a name queued here.
		stickersAssetManager.finishLoading();
	}
	
	// First add stickers with status 1, then those with status -1 or 2
	public void createStickers(String[] assetFiles) {
		int stickerSize = calcStickerSize();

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
			// Custom stickers use status -2 and are always added as available. The thumbnail is
			// shown in the grid, and the full sticker path is kept for placement.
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
	
	public int calcStickerSize() {
		// Three columns fit between two pads of a quarter button size. Example: stage width 1080
		// and button size 120 give (1080 - 60) / 3 = 340.
		return (int) ((stickerStage.getWidth() - (controlButtonSize / 4.0f) * 2) / 3);
	}
	
	public void addStickerImageToTable(StickerImage stickerImg, boolean available) {
		int stickerSize = calcStickerSize();
		
		stickerImg.setScaling(Scaling.fit);
		stickerImg.setOrigin(stickerImg.getWidth() / 2.0f, stickerImg.getHeight() / 2.0f);

		// Arguments are half tap square size 20, tap count interval 0.4 s, long press duration
		// 0.25 s and max fling delay 0.15 s.
		stickerImg.addListener(new ActorGestureListener(20f, 0.4f, 0.25f, 0.15f) {
			@Override
			public void tap(InputEvent event, float x, float y, int count, int button) {
				// With nothing selected, a tap places the sticker. Once any sticker is selected,
				// taps only toggle selection.
				if (numSelectedStickers == 0) {
					// Add sticker at middle of screen
					
					StickerImage stickerImg = (StickerImage) event.getTarget();
					
					
					Texture tex;
					// Stickers with a file path are loaded at full size from local storage. The
					// others reuse the texture already shown in the grid.
					if(stickerImg.getFilePath() != null) {
						tex = customStickerManager.createStickerTextureFromFile(Gdx.files.local(stickerImg.getFilePath()));
					}
					else
						tex = ((TextureRegionDrawable)stickerImg.getDrawable()).getRegion().getTexture();
					
					ItemImage itemImg = new ItemImage(tex);
					itemImg.setOrigin(itemImg.getWidth() / 2.0f, itemImg.getHeight() / 2.0f);
					Vector3 worldPos = unproject(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);
					itemImg.setPosition(worldPos.x, worldPos.y, Align.center);
					itemImg.setPinned(false);
					// Scale so the sticker fits in half the screen in both directions, then
					// multiply by the camera zoom so its on-screen size does not depend on zoom.
					// Example: a 512x512 texture on a 1080x1920 screen gives min(540/512, 960/512)
					// ≈ 1.05, and at zoom 2 that becomes ≈ 2.11.
					float scale = Math.min((Gdx.graphics.getWidth() * 0.5f) / tex.getWidth(), (Gdx.graphics.getHeight() * 0.5f) / tex.getHeight());
					scale *= zoomOpenGLCam.zoom;
					itemImg.setScale(scale, scale);
					itemImg.addListener(new InputListener() {
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							// Pinned items ignore touches. Returning false means this listener
							// does not claim the touch, so it gets no later events for it.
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
					touchedActor = true;
					setControlButtonsForSelectedActorState(true);
					
					closeStickersMenu(true);
				} else {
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
				} else if(((StickerImage)image).getFilePath() != null) {
					image.setSelected(true);
					numSelectedStickers++;
				}
				controlTrashcan();
				return true;
			}
		});

		stickersScrollTable.add(stickerImg).size(stickerSize);
		
		stickersAddedInRow++;
		// Wrap after three stickers so rows match the three columns that calcStickerSize assumes.
		if (stickersAddedInRow == 3) {
			stickersAddedInRow = 0;
			stickersScrollTable.row();
		}
		// Keeps the pane scrolled to its bottom after each addition.
		stickersScrollPane.setScrollY(stickersScrollPane.getMaxY());
	}

	public void loadEffectImages(int size, int defaultEffectIndex) {
		Texture underlineTex = assetManager.get("textures/overlay-effectselected-underline.png", Texture.class);
		
		// Only the second pass adds images, so the first pass has no effect.
		for (int effectCategoryIndex = 0; effectCategoryIndex < 2; effectCategoryIndex++) {
		for (int effectIndex = 0; effectIndex < effectNameArray.length; effectIndex++) {
			if(effectCategoryIndex == 1) {	// Only the second pass adds effect images
				// In input mode 1, effects not available for video are skipped. This makes
				// positions in effectImages and scrollTable differ from indices in
				// effectNameArray.
				if (inputMode == 1 && effectAvailableForVideo[effectIndex] == false)
					continue;
	
				if(effectRequiresFluidHardware[effectIndex] && !hardwareSupportsFluidEffects)
					continue;
				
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
					// Stores the position within scrollTable's children, which may differ from
					// defaultEffectIndex once effects are skipped.
					defaultEffectTableIndex = scrollTable.getChildren().size - 1;
				}
			}
		}
		}
	}

	void selectEffect(String effectName) {
		
		// Selection only acts in mode 4 or 10. Taps in any other mode are ignored.
		if (mode == 4 || mode == 10) {
			// Same effect selected again
			if (currentEffectName.equalsIgnoreCase(effectName)) {
				// A second tap on the effect at index 15 or 16 of effectNameArray starts a
				// background change through mode 5.
				if (currentEffectName.equals(effectNameArray[15])) {
					resetSaveButton(false);
					addFloatText("changing image background", stage.getWidth() / 2, scrollPane.getHeight(), Align.center);
					mode = 5;
				}
				if (currentEffectName.equals(effectNameArray[16])) {
					resetSaveButton(false);
					addFloatText("changing video background", stage.getWidth() / 2, scrollPane.getHeight(), Align.center);
					mode = 5;
				}
				
				// A second tap on a fluid effect requests a reload with a random colour scheme,
				// without changing mode.
				if (fluidEffect) {
					reloadFluid = true;
					randomizeColorScheme = true;
					addFloatText("changing random parameters", stage.getWidth() / 2, scrollPane.getHeight(), Align.center);
				}
				return;
			}

			// Select the new effect and deselect the others:
			for (int i = 0; i < effectImages.size; i++) {
				if (effectName.equals(effectImages.get(i).getName())) {
					effectImages.get(i).setSelected(true);
					
					currentEffectName = effectName;
					currentEffectIndex = i;
					resetSaveButton(false);

					addFloatText(effectImages.get(i).getHelpText(), stage.getWidth() / 2, scrollPane.getHeight(), Align.center);
					if (inputMode == 0) {
						cropButton.setVisible(effectSupportsCrop[i]); 
						Gdx.app.debug(TAG, "Effect Name: " + effectName);
						bgrTypeButton.setVisible(effectRequiresFluidHardware[i]); 
						// The add-color button is only updated while bgrType is 0.
						if(bgrType == 0)
							addColorButton.setVisible(effectRequiresFluidHardware[i]); 
					}
					
				} else {
					effectImages.get(i).setSelected(false);
				}
			}
			// Mode 5 is set after any new selection, even when no name matches.
			mode = 5;
		}
	}

}
