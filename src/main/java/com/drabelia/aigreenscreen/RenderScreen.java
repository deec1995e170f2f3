/*
 * Runs the video export step as a libGDX screen that is driven each frame by render() and an
 * integer mode. The stage's buttons only change fields: fps buttons set videoFPS, and start, stop
 * and view move mode on. The close button and back key raise a confirmation. render() then acts on
 * mode: it starts or stops the export through platformAPI, polls its status, draws progress text
 * and the latest preview, and leaves through leaveRenderScreen. Preview frames arrive through
 * updatePreviewTexture as a pixmap copy that render() uploads to a texture and then disposes.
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Doubles as the input processor for keys the stage does not handle. The static instance is set by
 * the constructor so other code can reach the live screen.
 */
public class RenderScreen extends InputAdapter implements Screen {

	/**
	 * Pixel size of the confirmation texture, used to scale it to the stage width while keeping
	 * its 1080:545 aspect.
	 */
	final int CONFIRM_ORIGINAL_WIDTH = 1080;
	final int CONFIRM_ORIGINAL_HEIGHT = 545;

	/**
	 * Set by the close button and the back key. While true and rendering, render() draws the dim
	 * overlay and confirm texture. In any other mode it leaves the screen at once.
	 */
	boolean confirmActive = false;

	private static final String TAG = RenderScreen.class.getSimpleName();
	/**
	 * Holds the most recently constructed screen, so getInstance returns null until one has been
	 * built.
	 */
	private static RenderScreen instance;

	public static synchronized RenderScreen getInstance() {
		return instance;
	}

	final MainApp mainApp;
	final ImageEditScreen editScreen;
	/**
	 * Seconds; trimEnd - trimBegin is the clip length used in every estimate and progress line.
	 */
	float trimBegin;
	float trimEnd;
	/**
	 * Seconds per output frame; setup shows length * fps * estimate as the expected render time.
	 */
	float frameRenderTimeEstimate;
	Skin skin;
	private Stage stage;

	SpriteBatch batch;
	ShapeRenderer shapeRenderer;
	AssetManager assetManager;
	PlatformAPI platformAPI;

	Texture transparencygridTexture;

	int buttonSize;
	/**
	 * Screen width relative to a 1080-pixel reference; for example 720 wide gives about 0.667.
	 */
	float scaleFactor;
	/**
	 * Full-screen actor added before the others so it lies beneath them and swallows taps on empty
	 * space.
	 */
	Image catchAll;

	/**
	 * Truncated to whole pixels before the 0.75 factor: width 1080 gives 192 * 0.75 = 144, and
	 * width 720 gives 128 * 0.75 = 96.
	 */
	float controlButtonSize;

	Image closeButton;
	Image startButton;
	Image stopButton;
	Image viewButton;

	float frameRateX, frameRateY;
	/**
	 * Chosen output frame rate, set by the fps buttons and passed to exportVideo when rendering
	 * starts.
	 */
	int videoFPS;
	Image fps1Button;
	Image fps3Button;
	Image fps5Button;
	Image fps10Button;
	Image fps30Button;

	float renderTimeX;
	float renderTimeY;
	float videoFramesX;
	float videoFramesY;
	float videoLengthX;
	float videoLengthY;

	float controlAreaHeight;

	float renderingX;
	float renderingY;
	Color maskTransparencyColor = new Color(0xffffff80);
	String infoText1 = "*** Creating new video ***";
	float infoText1X, infoText1Y;
	String infoText2 = "Select video frame rate";
	float infoText2X, infoText2Y;
	String infoText3 = "and tap \"Start Render\"";
	float infoText3X, infoText3Y;
	float renderDoneText1X, renderDoneText1Y;
	float renderDoneText2X, renderDoneText2Y;

	String renderingText = "Rendering video..";

	String renderDoneText1 = "Video render done!";
	String renderDoneText2 = "Tap \"View Video\" to see the result";

	/**
	 * Incremented once per updatePreviewTexture call, so it counts preview frames delivered, not
	 * frames drawn.
	 */
	int numFramesRendered = 0;
	/**
	 * Both times come from System.currentTimeMillis; their difference over 1000 is the total shown
	 * when done.
	 */
	long renderStartTime;
	long renderStopTime;

	Texture confirm;
	float confirmHeight;
	float confirmWidth;
	float confirmYpos;
	/**
	 * Has no drawable; it only catches touches over the area where render() draws the confirm
	 * texture.
	 */
	Image confirmImage;

	/**
	 * Builds every actor and precomputes all text positions once, using the stage size at
	 * construction time. It also installs input so the stage sees events first and this screen
	 * only gets what the stage leaves unhandled. This is how Escape and Back reach keyUp.
	 */
	public RenderScreen(MainApp mainApp, ImageEditScreen editScreen, float trimBegin, float trimEnd, float frameRenderTimeEstimate) {
		instance = this;
		this.mainApp = mainApp;
		this.editScreen = editScreen;
		this.trimBegin = trimBegin;
		this.trimEnd = trimEnd;
		this.frameRenderTimeEstimate = frameRenderTimeEstimate;

		skin = new Skin(Gdx.files.internal("data/uiskin.json"));
		stage = new Stage(new ScreenViewport());
		batch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		assetManager = mainApp.getCommonAssetManager();
		platformAPI = mainApp.getPlatformAPI();

		// AssetManager.get throws if the texture is not already loaded, so the shared manager must
		// have loaded it before this screen is built.
		transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);

		InputMultiplexer multiplexer = new InputMultiplexer();
		multiplexer.addProcessor(stage);
		multiplexer.addProcessor(this);
		// Replaces any previous input processor; order matters because a touch consumed by the
		// stage never reaches this object.
		Gdx.input.setInputProcessor(multiplexer);

		buttonSize = Gdx.graphics.getWidth() / 8;

		scaleFactor = Gdx.graphics.getWidth() / 1080f;

		catchAll = new Image();
		catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Returns true from touchDown so taps anywhere not on a button stop at the stage.
		catchAll.addListener(new ActorGestureListener() {});
		catchAll.addListener(new ClickListener() {
			@Override
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}
		});
		stage.addActor(catchAll);



		controlButtonSize = (int)(scaleFactor * 192f) * 0.75f;

		closeButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-back.png", Texture.class))));
		closeButton.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(closeButton);
		// Sits a quarter button in from the left edge and a quarter button below the top.
		closeButton.setPosition(closeButton.getWidth() / 4, stage.getHeight() - closeButton.getHeight() / 4 - closeButton.getHeight());
		closeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Only raises the confirmation; the decision to stop or leave is made in render()
				// and the confirmImage listener.
				confirmActive = true;
				confirmImage.setVisible(true);
				return true;
			}
		});
		closeButton.setVisible(true);

		startButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-startrender.png", Texture.class))));
		// Start, stop and view share one spot centred near the bottom, and the listeners keep only
		// one of them visible at a time.
		startButton.setSize(controlButtonSize * 2, controlButtonSize);
		stage.addActor(startButton);
		startButton.setPosition(stage.getWidth()/2 - startButton.getWidth()/2, startButton.getHeight()/4f);
		startButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Only switches mode; the export itself is started by render() on the next frame.
				// Taps in other modes are ignored.
				if (mode == MODE_SETUP) {
					mode = MODE_START_RENDER;
					startButton.setVisible(false);
					stopButton.setVisible(true);
				}
				return true;
			}
		});
		startButton.setVisible(true);

		stopButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-stoprender.png", Texture.class))));
		stopButton.setSize(controlButtonSize * 2, controlButtonSize);
		stage.addActor(stopButton);
		stopButton.setPosition(stage.getWidth()/2 - stopButton.getWidth()/2, stopButton.getHeight()/4f);
		stopButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Stops without the confirmation dialog, unlike the close button, and only while
				// an export is running.
				if (mode == MODE_START_RENDER_OK) {
					mode = MODE_STOP_RENDER_OK;
					stopButton.setVisible(false);
				}
				return true;
			}
		});
		stopButton.setVisible(false);

		viewButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-viewvideo.png", Texture.class))));
		viewButton.setSize(controlButtonSize * 2, controlButtonSize);
		stage.addActor(viewButton);
		viewButton.setPosition(stage.getWidth()/2 - viewButton.getWidth()/2, viewButton.getHeight()/4f);
		viewButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Moves to MODE_SHOW_VIDEO, which render() handles on the next frame by opening
				// the video and leaving the screen.
				if (mode == MODE_RENDER_READY) {
					mode = MODE_SHOW_VIDEO;
					viewButton.setVisible(false);
					startButton.setVisible(true);
				}
				return true;
			}
		});
		viewButton.setVisible(false);

		// Measures renderingText; its height serves as the line spacing for all the text rows
		// placed below.
		GlyphLayout layout = new GlyphLayout(mainApp.fontNormal, renderingText);
		// Left edge of the fps row: five buttons at 1.25-button spacing, left edges at centre - 3,
		// -1.75, -0.5, +0.75 and +2 button sizes. This keeps the row symmetric about the centre.
		frameRateX = stage.getWidth()/2 - controlButtonSize*0.5f - controlButtonSize*1.25f*2;
		// The row sits half a button above the top of the start button.
		frameRateY = startButton.getY() + startButton.getHeight()*1.5f;
		// Starting rate; each following if picks the On texture only for the matching button, so 5
		// fps is shown selected.
		videoFPS = 5;
		if (videoFPS == 1)
			fps1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOn.png", Texture.class))));
		else
			fps1Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOff.png", Texture.class))));
		fps1Button.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(fps1Button);
		fps1Button.setPosition(stage.getWidth()/2 - controlButtonSize*0.5f - controlButtonSize*1.25f*2, frameRateY);
		// The other fps buttons are assigned later in this constructor but are only touched on a
		// tap, after all exist. The handler sets the rate and swaps textures so just one reads On,
		// and event.stop keeps the tap from propagating further.
		fps1Button.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				videoFPS = 1;
				fps1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOn.png", Texture.class))));
				fps3Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOff.png", Texture.class))));
				fps5Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOff.png", Texture.class))));
				fps10Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOff.png", Texture.class))));
				fps30Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOff.png", Texture.class))));
				event.stop();
				return true;
			}
		});
		if (videoFPS == 3)
			fps3Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOn.png", Texture.class))));
		else
			fps3Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOff.png", Texture.class))));
		fps3Button.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(fps3Button);
		fps3Button.setPosition(stage.getWidth()/2 - controlButtonSize*0.5f - controlButtonSize*1.25f*1, frameRateY);
		fps3Button.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				videoFPS = 3;
				fps3Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOn.png", Texture.class))));
				fps1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOff.png", Texture.class))));
				fps5Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOff.png", Texture.class))));
				fps10Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOff.png", Texture.class))));
				fps30Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOff.png", Texture.class))));
				event.stop();
				return true;
			}
		});
		if (videoFPS == 5)
			fps5Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOn.png", Texture.class))));
		else
			fps5Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOff.png", Texture.class))));
		fps5Button.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(fps5Button);
		fps5Button.setPosition(stage.getWidth()/2 - controlButtonSize*0.5f - controlButtonSize*1.25f*0, frameRateY);
		fps5Button.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				videoFPS = 5;
				fps5Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOn.png", Texture.class))));
				fps1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOff.png", Texture.class))));
				fps3Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOff.png", Texture.class))));
				fps10Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOff.png", Texture.class))));
				fps30Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOff.png", Texture.class))));
				event.stop();
				return true;
			}
		});
		if (videoFPS == 10)
			fps10Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOn.png", Texture.class))));
		else
			fps10Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOff.png", Texture.class))));
		fps10Button.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(fps10Button);
		fps10Button.setPosition(stage.getWidth()/2 + controlButtonSize*0.75f, frameRateY);
		fps10Button.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				videoFPS = 10;
				fps10Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOn.png", Texture.class))));
				fps1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOff.png", Texture.class))));
				fps3Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOff.png", Texture.class))));
				fps5Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOff.png", Texture.class))));
				fps30Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOff.png", Texture.class))));
				event.stop();
				return true;
			}
		});

		if (videoFPS == 30)
			fps30Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOn.png", Texture.class))));
		else
			fps30Button = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOff.png", Texture.class))));
		fps30Button.setSize(controlButtonSize, controlButtonSize);
		stage.addActor(fps30Button);
		fps30Button.setPosition(stage.getWidth()/2 + controlButtonSize*0.75f + controlButtonSize*1.25f, frameRateY);
		fps30Button.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				videoFPS = 30;
				fps30Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-30fpsOn.png", Texture.class))));
				fps1Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1fpsOff.png", Texture.class))));
				fps3Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-3fpsOff.png", Texture.class))));
				fps5Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-5fpsOff.png", Texture.class))));
				fps10Button.setDrawable(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-10fpsOff.png", Texture.class))));
				event.stop();
				return true;
			}
		});

		// Three text rows stacked above the fps row, each two line heights apart. For example,
		// with a 144-pixel button and 30-pixel lines, renderTimeY is frameRateY + 216 + 30.
		renderTimeX = frameRateX;
		renderTimeY = frameRateY + controlButtonSize * 1.5f + layout.height;
		videoFramesX = frameRateX;
		videoFramesY = renderTimeY + layout.height*2;
		videoLengthX = frameRateX;
		videoLengthY = videoFramesY + layout.height*2;

		// Height of the dark band at the bottom holding controls and stats; the preview and
		// messages use the space above it.
		controlAreaHeight = videoLengthY + layout.height*2;

		renderingX = stage.getWidth()/2 - layout.width/2;
		// Vertical midpoint of the area above the control band, shared by the centred messages
		// below.
		renderingY = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2;


		GlyphLayout layout1 = new GlyphLayout(mainApp.fontNormal, infoText1);
		infoText1X = stage.getWidth()/2 - layout1.width/2;
		// Three setup lines are centred horizontally and placed two line heights above, at and
		// below that midpoint.
		infoText1Y = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2 + layout1.height*2f;
		GlyphLayout layout2 = new GlyphLayout(mainApp.fontNormal, infoText2);
		infoText2X = stage.getWidth()/2 - layout2.width/2;
		infoText2Y = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2;
		GlyphLayout layout3 = new GlyphLayout(mainApp.fontNormal, infoText3);
		infoText3X = stage.getWidth()/2 - layout3.width/2;
		infoText3Y = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2 - layout3.height*2f;

		GlyphLayout layout4 = new GlyphLayout(mainApp.fontNormal, renderDoneText1);
		renderDoneText1X = stage.getWidth()/2 - layout4.width/2;
		renderDoneText1Y = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2 + 0;
		GlyphLayout layout5 = new GlyphLayout(mainApp.fontNormal, renderDoneText2);
		renderDoneText2X = stage.getWidth()/2 - layout5.width/2;
		renderDoneText2Y = controlAreaHeight + (stage.getHeight() - controlAreaHeight) / 2 - layout5.height*2f;


		confirm = assetManager.get("textures/stoprenderconfirm.png", Texture.class);
		// For example, a 720-wide stage gives scale 0.667, a height of about 363, and a top-left
		// placement that centres it vertically.
		float scale = stage.getWidth() / (float)CONFIRM_ORIGINAL_WIDTH;
		confirmHeight = CONFIRM_ORIGINAL_HEIGHT * scale;
		confirmWidth = CONFIRM_ORIGINAL_WIDTH * scale;
		confirmYpos = (stage.getHeight() - confirmHeight) / 2;

		confirmImage = new Image();
		confirmImage.setSize(confirmWidth, confirmHeight);
		stage.addActor(confirmImage);
		confirmImage.setPosition(0, confirmYpos);
		confirmImage.addListener(new InputListener() {
			@Override
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				// Right half confirms stopping, left half cancels
				if (x > stage.getWidth()/2) {
					confirmActive = false;
					confirmImage.setVisible(false);
					// Uses the same stop path as the stop button, and render() picks it up next
					// frame.
					mode = MODE_STOP_RENDER_OK;
					stopButton.setVisible(false);
				} else {
					confirmActive = false;
					confirmImage.setVisible(false);
				}
				event.stop();
				return true;
			}
		});
		confirmImage.setVisible(false);
	}

	public MainApp getMainApp() {
		return this.mainApp;
	}

	@Override
	public void show () {
		// Makes the Android back key arrive as a key event for keyUp instead of closing the app.
		Gdx.input.setCatchBackKey(true);
		platformAPI.sendScreenEvent("RenderScreen");
	}

	@Override
	public void resize (int width, int height) {
		// Updates the viewport only; cameras and precomputed positions keep their
		// construction-time values.
		stage.getViewport().update(width, height);
		shapeRenderer = new ShapeRenderer();
	}

	@Override
	public void render (float delta) {

		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// Caps the step at 1/30 s so stage actions do not jump after a long frame.
		stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));

		if (batch == null)
			batch = new SpriteBatch();

		// Cameras are built lazily from the current graphics size the first time render runs.
		if (openGLCam == null) {
			openGLCam = new OrthographicCamera();
			openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}

		if (zoomOpenGLCam == null) {
			zoomOpenGLCam = new OrthographicCamera();
			zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			zoomOpenGLCam.zoom = 1.1f;
		}

		zoomOpenGLCam.update();
		batch.setProjectionMatrix(zoomOpenGLCam.combined);

		batch.begin();
		batch.end();


		openGLCam.update();
		batch.setProjectionMatrix(openGLCam.combined);
		shapeRenderer.setProjectionMatrix(openGLCam.combined);

		// Filled before stage.draw so the buttons appear on top of the dark band.
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 1);
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), controlAreaHeight);
		shapeRenderer.end();

		if (mode == MODE_SETUP) {
			batch.begin();
			mainApp.fontNormal.setColor(new Color(0xffffffff));
			mainApp.fontNormal.draw(batch, infoText1, infoText1X, infoText1Y);
			mainApp.fontNormal.draw(batch, infoText2, infoText2X, infoText2Y);
			mainApp.fontNormal.draw(batch, infoText3, infoText3X, infoText3Y);

			// Estimated output frames are round(length * fps) + 1; for example 2.5 s at 5 fps
			// gives round(12.5) = 13, plus 1, for 14.
			mainApp.fontNormal.draw(batch, String.format("Video length: %.2fs", (trimEnd - trimBegin)),
				videoLengthX, videoLengthY);
			mainApp.fontNormal.draw(batch, "Video frames: " + (Math.round((trimEnd - trimBegin) * videoFPS) + 1),
				videoFramesX, videoFramesY);
			mainApp.fontNormal.draw(batch, String.format("Render time: %.2fs", (trimEnd - trimBegin) * videoFPS * frameRenderTimeEstimate),
				renderTimeX, renderTimeY);

			batch.end();


		} else if (mode == MODE_BACK) {
			leaveRenderScreen();
			mode = MODE_SETUP;
		} else if (mode == MODE_START_RENDER) {
			// One-shot step: hides the fps row so the rate cannot change mid-export, then starts
			// the export and moves on.
			platformAPI.sendFeatureEvent("save_video");
			renderStartTime = System.currentTimeMillis();
			fps1Button.setVisible(false);
			fps3Button.setVisible(false);
			fps5Button.setVisible(false);
			fps10Button.setVisible(false);
			fps30Button.setVisible(false);
			// Resets the status before starting; the poll in MODE_START_RENDER_OK ends the run
			// only when it reads 2 or 3.
			platformAPI.setExportStatus(0);
			platformAPI.exportVideo(videoFPS, null, new PresetEffects(4, trimEnd - trimBegin),
				new Array<>(), new ConcurrentHashMap<>(),null,null);
			mode = MODE_START_RENDER_OK;
		} else if (mode == MODE_START_RENDER_OK) {
			batch.begin();
			mainApp.fontNormal.setColor(new Color(0xffffffff));
			mainApp.fontNormal.draw(batch, String.format("Video length done: %.2fs/%.2fs", (numFramesRendered * (1f/videoFPS)), (trimEnd - trimBegin)),
				videoLengthX, videoLengthY);
			mainApp.fontNormal.draw(batch, "Video frames done: " + numFramesRendered + "/" + (Math.round((trimEnd - trimBegin) * videoFPS) + 1),
				videoFramesX, videoFramesY);
			// Time left uses length * fps without the +1 of the frame count, clamped at zero once
			// delivered frames reach it.
			mainApp.fontNormal.draw(batch, String.format("Render time left: %.2fs/%.2fs", Math.max(0f, ((trimEnd - trimBegin) * videoFPS) - numFramesRendered) * frameRenderTimeEstimate,
					(trimEnd - trimBegin) * videoFPS * frameRenderTimeEstimate),
				renderTimeX, renderTimeY);
			batch.end();

			// Takes the pending pixmap: the first one creates the texture, and later ones are
			// drawn into it at 0,0, so they must fit its size. The pixmap is then disposed and
			// cleared so it is uploaded once.
			if (newPreviewPixmap != null) {
				if (previewTexture == null) {
					previewTexture = new Texture(newPreviewPixmap);
					previewTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
				} else
					previewTexture.draw(newPreviewPixmap, 0, 0);
				newPreviewPixmap.dispose();
				newPreviewPixmap = null;
			}

			if (previewTexture != null) {
				batch.begin();
				drawToFit(previewTexture, false, Color.WHITE);
				batch.end();
			}

			batch.begin();
			mainApp.fontNormal.draw(batch, renderingText, renderingX, renderingY);
			batch.end();

			// Export status 2 or 3 means the export has finished
			if (platformAPI.getExportStatus() == 2 || platformAPI.getExportStatus() == 3) {
				mode = MODE_RENDER_READY;
				stopButton.setVisible(false);
				viewButton.setVisible(true);
				renderStopTime = System.currentTimeMillis();
			}
		} else if (mode == MODE_STOP_RENDER_OK) {
			// One-shot step: asks the platform to stop, then waits in MODE_STOP_RENDER until the
			// status reports completion.
			platformAPI.sendFeatureEvent("stop_video_render");
			platformAPI.stopExport();
			mode = MODE_STOP_RENDER;
		} else if (mode == MODE_STOP_RENDER) {
			if (platformAPI.getExportStatus() == 2 || platformAPI.getExportStatus() == 3) {
				// A stopped export that still left a file is shown as done with what was rendered;
				// with no file the screen is left.
				if (platformAPI.videoFileExists()) {
					mode = MODE_RENDER_READY;
					viewButton.setVisible(true);
					renderStopTime = System.currentTimeMillis();
				} else {
					leaveRenderScreen();
					mode = MODE_FINISHED;
				}
			}
		} else if (mode == MODE_RENDER_READY) {
			batch.begin();
			mainApp.fontNormal.setColor(new Color(0xffffffff));
			// Length is frames over fps; for example 14 frames at 5 fps shows 2.80 s.
			mainApp.fontNormal.draw(batch, String.format("Video length rendered: %.2fs", numFramesRendered * (1f/videoFPS)),
				videoLengthX, videoLengthY);
			mainApp.fontNormal.draw(batch, "Video frames rendered: " + numFramesRendered,
				videoFramesX, videoFramesY);
			mainApp.fontNormal.draw(batch, String.format("Total render time: %.2fs", (renderStopTime - renderStartTime) / 1000f),
				renderTimeX, renderTimeY);
			batch.end();
			if (previewTexture != null) {
				batch.begin();
				drawToFit(previewTexture, false, Color.WHITE);
				batch.end();
			}
			batch.begin();
			mainApp.fontNormal.draw(batch, renderDoneText1, renderDoneText1X, renderDoneText1Y);
			mainApp.fontNormal.draw(batch, renderDoneText2, renderDoneText2X, renderDoneText2Y);
			batch.end();
		} else if (mode == MODE_SHOW_VIDEO) {
			platformAPI.sendFeatureEvent("show_video");
			// Hands off to the platform player, then returns to the edit screen; MODE_FINISHED
			// keeps later frames idle.
			platformAPI.showVideo();
			leaveRenderScreen();
			mode = MODE_FINISHED;
		} else if (mode == MODE_FINISHED) {    // No actions here, wait for the screen change to complete
		}

		// Leaving disposed the stage, so it is drawn only while the screen stays.
		if (mode != MODE_FINISHED)
			stage.draw();

		// Drawn after the stage so the 80% black overlay and confirm texture cover the buttons;
		// blending is on only for this fill.
		if (confirmActive) {
			if (mode == MODE_START_RENDER_OK) {
				shapeRenderer.setProjectionMatrix(openGLCam.combined);
				Gdx.gl.glEnable(GL20.GL_BLEND);
				shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
				shapeRenderer.setColor(0, 0, 0, 0.8f);
				shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				shapeRenderer.end();
				Gdx.gl.glDisable(GL20.GL_BLEND);
				batch.begin();
				batch.draw(confirm, 0, confirmYpos, confirmWidth, confirmHeight);
				batch.end();
			} else {
				// Outside an active export, the confirmation is not shown and is treated as
				// leaving right away.
				confirmActive = false;
				confirmImage.setVisible(false);
				leaveRenderScreen();
				mode = MODE_FINISHED;
			}
		}
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	@Override
	public void hide () {
	}

	/**
	 * Disposes this screen's stage and skin before switching, so callers set mode to MODE_FINISHED
	 * to keep the rest of render() from drawing the stage.
	 */
	public void leaveRenderScreen() {
		dispose();
		platformAPI.forgetVideoFile();
		editScreen.comingBackFromVideoRender();
		mainApp.setScreen(editScreen);
	}

	@Override
	public void dispose () {
		Gdx.app.log(TAG, "EditScreen: dispose");
		stage.clear();
		stage.clear();
		stage.dispose();
		skin.dispose();
	}

	@Override
	public boolean keyUp (int keycode) {
		// ESCAPE and BACK both toggle the confirmation; render() then either shows the dialog or
		// leaves.
		if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
			Gdx.app.debug(TAG, "Back button pressed");
			if (confirmActive) {
				confirmActive = false;
				confirmImage.setVisible(false);
			} else {
				confirmActive = true;
				confirmImage.setVisible(true);
			}
			// Consumes the key so no later processor sees it; any other key returns false and
			// passes on.
			return true;
		}
		return false;
	}


	/**
	 * Direction codes for addFloatText; any value other than FLOAT_NONE or FLOAT_UP moves the
	 * label down.
	 */
	final static int FLOAT_NONE = 0;
	final static int FLOAT_UP = 1;
	final static int FLOAT_DOWN = 2;

	/**
	 * Adds a short-lived label centred on x and clamped to 5%-95% of the screen width. It drifts
	 * 8% of the screen height over the duration while fading to transparent, then removes itself.
	 * It returns null when no font is set. For example, on a 1000-wide screen a 200-wide label at
	 * x=950 starts at 850, overflows 950, and is moved to 750.
	 */
	Label addFloatText(String text, float x, float y, int direction, float duration) {

		if (mainApp.fontNormal != null) {
			Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xffffffff));
			final Label label = new Label(text, labelStyle);
			label.setAlignment(Align.left);
			label.layout();
			GlyphLayout glyphLayout = label.getGlyphLayout();
			float labelX = x - glyphLayout.width / 2f;
			if (labelX + glyphLayout.width > Gdx.graphics.getWidth() * 0.95f)
				labelX = Gdx.graphics.getWidth() * 0.95f - glyphLayout.width;
			if (labelX < Gdx.graphics.getWidth() * 0.05f)
				labelX = Gdx.graphics.getWidth() * 0.05f;
			label.setPosition(labelX, y);
			// Disabled so the floating text never intercepts taps meant for the buttons beneath
			// it.
			label.setTouchable(Touchable.disabled);
			if (direction == FLOAT_NONE)
				;
			else if (direction == FLOAT_UP)
				y += Gdx.graphics.getHeight() * 0.08f;
			else
				y -= Gdx.graphics.getHeight() * 0.08f;
			// Move and fade run together; the fade uses pow5In, so the label stays visible most of
			// the time and vanishes near the end.
			label.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(labelX, y, duration),
					Actions.color(new Color(0x00000000), duration, Interpolation.pow5In)),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						label.remove();
					}
				})));
			stage.addActor(label);
			return label;
		}
		return null;
	}

	/**
	 * Compared only for equality, so the numeric values carry no ordering.
	 */
	final static int MODE_SETUP = 0;
	final static int MODE_START_RENDER = 2;
	final static int MODE_START_RENDER_OK = 3;
	final static int MODE_STOP_RENDER_OK = 4;
	final static int MODE_STOP_RENDER = 5;
	final static int MODE_RENDER_READY = 6;
	final static int MODE_SHOW_VIDEO = 7;
	final static int MODE_FINISHED = 8;
	final static int MODE_BACK = 1;

	int mode = MODE_SETUP;
	/**
	 * Written by drawToFit each time it draws: the letterbox offsets and image pixels per screen
	 * pixel.
	 */
	float xOffset = 0;
	float yOffset = 0;
	float maskDrawScale = 1;
	TouchHitInfo touchHitInfo;
	OrthographicCamera openGLCam;
	OrthographicCamera zoomOpenGLCam;

	/**
	 * Written by updatePreviewTexture and consumed in render(); volatile makes a newly stored
	 * reference visible to another thread reading it.
	 */
	volatile Pixmap newPreviewPixmap;
	Texture previewTexture;
	Texture stickerOverlayTexture;

	/**
	 * Copies the caller's pixmap into a new RGBA8888 pixmap with blending off, so alpha is copied
	 * unchanged and the caller keeps ownership of its own. A copy still waiting from an earlier
	 * call is disposed and replaced, but the frame counter still rises.
	 */
	public void updatePreviewTexture(Pixmap pixmap) {
		Gdx.app.log(TAG, "updatePreviewTexture called");
		if (newPreviewPixmap != null)
			newPreviewPixmap.dispose();
		newPreviewPixmap = new Pixmap(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);
		newPreviewPixmap.setBlending(Pixmap.Blending.None);
		newPreviewPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
		newPreviewPixmap.drawPixmap(pixmap, 0, 0);
		numFramesRendered++;
	}


	/**
	 * Scales a texture to fit the area above the control band, keeping its aspect and centring it.
	 * For example, on 1080x1920 with a 600 band the area is 1080x1320; a 1920x1080 image fits to
	 * width as 1080x607, with yOffset 356.5, and is drawn 600 higher.
	 */
	void drawToFit(Texture image, boolean drawTransparencyGrid, Color color) {
		int drawWidth, drawHeight;
		int stageWidth = Gdx.graphics.getWidth();
		int stageHeight = Gdx.graphics.getHeight() - (int)controlAreaHeight;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// A wider area than image means height is the limiting side, so the image fills the height
		// and is centred horizontally.
		if ((float)stageWidth / (float)stageHeight > (float)imageWidth / (float)imageHeight) {    // Fit to height
			drawHeight = stageHeight;
			drawWidth = (int)(imageWidth * stageHeight / (float)imageHeight);
		} else {        // Fit to width
			drawWidth = stageWidth;
			drawHeight = (int)(imageHeight * stageWidth / (float)imageWidth);
		}

		xOffset = (stageWidth - drawWidth) / 2f;
		yOffset = (stageHeight - drawHeight) / 2f;

		if (drawTransparencyGrid) {
			// Repeat wrap with a source region the size of the destination tiles the grid at its
			// native pixel size.
			transparencygridTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
			batch.draw(transparencygridTexture, xOffset, yOffset, 0, 0, (int)(stageWidth - xOffset * 2), (int)(stageHeight - yOffset * 2));
		}

		// Tints the image; the colour is reset to white afterwards so later batch draws are not
		// tinted.
		batch.setColor(color);
		batch.draw(image, xOffset, yOffset + (int)controlAreaHeight, stageWidth - xOffset * 2, stageHeight - yOffset * 2);
		batch.setColor(Color.WHITE);

		// Image pixels per screen pixel along the fitted side; for example a 1920-wide image
		// fitted to 1080 gives about 1.778.
		if ((int)xOffset == 0) {
			maskDrawScale = (float)imageWidth / (float)stageWidth;
		} else {
			maskDrawScale = (float)imageHeight / (float)stageHeight;
		}
	}
}
