package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.Map;

/**
 * Extends InputAdapter so the InputMultiplexer built in the constructor can pass key events to
 * keyUp after the stage has had its turn. The Screen callbacks start and stop PCM playback with
 * the app lifecycle.
 */
public class EditScreen extends InputAdapter implements Screen {
    private final static String TAG = "EditScreen";
    /**
     * Supplies the platform API (PCM audio, trimmer decoding, export, analytics events), the
     * shared asset manager and the normal font used for all text drawn here.
     */
    final MainApp mainApp;
    /**
     * Screen that LeaveEditScreen switches back to.
     */
    final MainMenuScreen mainMenu;

    /**
     * Loaded in the constructor from the internal uiskin file and released in dispose.
     */
    Skin skin;
    /**
     * Uses a ScreenViewport, so one stage unit is one screen pixel; this is why layout code mixes
     * stage.getWidth() and Gdx.graphics.getWidth() freely.
     */
    private Stage stage;
    /**
     * Camera for the hand-made SpriteBatch and ShapeRenderer drawing. It is created lazily in
     * render or drawScroller and replaced with a fresh one when an export starts.
     */
    OrthographicCamera openGLCam;
    /**
     * Recorded gestures in order of presentation time. When an entry's reset flag is true, its
     * value is a PCM position applied with setPCMTime; otherwise it is a speed applied with
     * setPCMSpeed. The record button always adds a position entry at time 0 first, so playback
     * starts where the recording started.
     */
    Array<RecordingTimeStamp> recordingTimeStamps;
    /**
     * Together these give three states: idle (both false, record allowed), recording (active true)
     * and recorded (done true, playback running). The reset button and a finished export return to
     * idle.
     */
    boolean recordingActive, recordingDone;
    /**
     * Written by the effect button listeners and the constructor, read by setSpriteBatchShader on
     * the render thread, which recompiles the shader and clears the flag. Only symbol changes set
     * it; slider moves change uniform values and need no recompile.
     */
    volatile boolean   reloadShader;
    /**
     * Advances only in frames where a touchpad key is held, so idle time between gestures is left
     * out of both the timestamps and the maxRecordingTime limit.
     */
    float recordingTime;

    /**
     * While true, render takes the export branch and, until the export completes, returns before
     * any touch handling or normal drawing.
     */
    boolean exportVideoActive;

    /**
     * Set by endRecording; the recorded timestamps then loop in render until reset or export.
     */
    boolean playbackActive;
    /**
     * Shared clock: it walks the recording during playback and is also the time passed to the
     * preset sequence in mode 1.
     */
    float   playbackTime;
    /**
     * Index of the next timestamp to apply; rewound to 0 whenever playback loops.
     */
    int     playbackIndex;

    /**
     * True while touches drive the audio without recording. In mode 0, the touchpad is polled only
     * when this or recordingActive is set.
     */
    boolean freeplayActive;

    /**
     * Starts true, so the first frames show the mode selector, and the touchpad, header and record
     * controls stay inert until a mode is chosen.
     */
    boolean modeSelectorActive;

    SpriteBatch   batch;
    ShapeRenderer shapeRenderer;
    AssetManager  assetManager;

    int buttonSize;

    // Scale factor to get things full width in screen
    float scaleFactor;

    // Touch-catchall (modal behavior for overlays)
    Image catchAll;

    // Touchpad related
    Image   touchpad;
    /**
     * Touchpad image height is the stage width times the texture's aspect (734/1080). This value
     * also marks where the video area begins above the touchpad.
     */
    float   touchPadHeight;
    float   touchPadWidth;

    // Header related
    Image   header;
    /**
     * Header sized the same way (106/1080 of the stage width) and pinned to the top of the stage.
     */
    float   headerHeight;
    float   headerWidth;
    float   headerYpos;

    // Recording and playback buttons
    Button  recordButton;
    /**
     * Stop and reset share the record button's spot. The listeners and endRecording swap their
     * visibility so the three take turns in that place.
     */
    Button  stopButton;
    Button  resetButton;

    // Backtomenuconfirm (for modal behavior)
    Texture confirm;
    /**
     * Filled in the constructor: full stage width, the height from the texture aspect, vertically
     * centred.
     */
    float confirmHeight;
    float confirmWidth;
    float confirmYpos;
    /**
     * Modal flag. While set, render draws the confirm overlay and hit-tests confirmKeys instead of
     * handling the touchpad, header and record buttons.
     */
    boolean confirmActive;

    // Mode selector (for modal behavior)
    Texture modeSelector;
    /**
     * Sized and centred like the confirm dialog, from the mode-selector texture aspect.
     */
    float modeSelectorHeight;
    float modeSelectorWidth;
    float modeSelectorYpos;

    // Effect mixer
    Button gfxButton;
    /**
     * Toggles that open the country and liquid panels. Their ChangeListeners keep the three panels
     * mutually exclusive.
     */
    Button countryFxButton;
    Button liquidFxButton;
    /**
     * Both sliders range 0..1 in steps of 0.01, and each writes its value into
     * SpriteBatchShaderBuilder under the matching control name.
     */
    Slider effectSlider1, effectSlider2;
    /**
     * Control names the sliders write to. Each must be assigned before the slider's setValue,
     * because setValue fires the slider's ChangeListener, which reads this name.
     */
    String effectControlName1, effectControlName2;
    /**
     * Labels above each slider that display the raw control name.
     */
    Label  sliderLabel1,  sliderLabel2;
    /**
     * Built lazily the first time the panel opens. Entries come in pairs: an even index is the
     * checkable effect button and the following odd index is its untouchable overlay icon.
     * Mutual-exclusion indexes must therefore point at even slots.
     */
    Array<Button> shaderButtons;
    Array<Button> countryFxButtons;
    Array<Button> liquidFxButtons;
    float        confirmScaling;
    float        modeSelectorScaling;
    /**
     * Touch x of the speed band as a fraction of the touchpad width, used to place the white
     * marker.
     */
    float        drawSpeedIndicatorPosX;
    boolean      drawSpeedIndicator;
    boolean      touchedActor = false;
    /**
     * Signed squared speed from the last speed-band touch, drawn as text like "1.00x".
     */
    float        realSpeed;

    // Textures for the effect shaders
    Texture      kernelFxTexture;
    Texture      noiseTexture;

    // ---- Methods for effect mixer ------------------------------------------------------------
    void addShaderMixer() {
        // Sliders left from an earlier effect would otherwise show on top of the panel.
        removeSliders();
        if (shaderButtons != null) {
            for (int i = 0; i < shaderButtons.size; i++) {
                shaderButtons.get(i).setVisible(true);
                // Revealing actors does not relayout them, so each button is invalidated before it
                // is drawn again.
                shaderButtons.get(i).invalidate();
            }
        } else {
            shaderButtons = new Array<>();

            // Sets the layout cursor that addShaderButton reads and advances: it starts one button
            // to the right of gfxButton on its row, and every effect button gets gfxButton's size.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = gfxButton.getY();
            buttonWidth = gfxButton.getWidth();
            buttonHeight = gfxButton.getHeight();

            // Saturator
            addShaderButton("SATURATOR", "Updated: Saturator", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-saturator2.png", Texture.class),
                            new String[]{"SATURATOR_IMPACT"}, new float[]{ 0.5f }, null
            );

            // HDR effect
            addShaderButton("HDR", "Updated: HDR", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-hdr.png", Texture.class),
                            new String[]{"HDR_IMPACT"}, new float[]{ 0.5f }, null
            );

            // Vignette
            addShaderButton("VIGNETTE", "New: Vignette", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-vignette.png", Texture.class), new String[]{"VIGNETTE_IMPACT"}, new float[]{ 0.5f }, null
            );

            // HUENOISE
            addShaderButton("HUENOISE", "Updated: Hue noise", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-huenoise.png", Texture.class), new String[]{"HUE_NOISE_LEVEL", "HUE_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null
            );

            // VALUENOISE
            addShaderButton("VALUENOISE", "Updated: Lightness noise", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-valuenoise.png", Texture.class), new String[]{"LIGHTNESS_NOISE_LEVEL", "LIGHTNESS_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null
            );

            // RGBNOISE
            addShaderButton("RGBNOISE", "New: RGB noise", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-rgbnoise.png", Texture.class), new String[]{"RGB_NOISE_LEVEL", "RGB_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null
            );

            // Row break: X returns to the first column after gfxButton and Y drops by one button
            // height, so each block of six calls forms a row.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // HUEANIM
            addShaderButton("HUEANIM", "Updated: Hue animation", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-hueanimfast.png", Texture.class), new String[]{"HUE_ANIM_SPEED", "HUE_ANIM_SCALE"}, new float[]{0.25f, 1f}, null
            );

            // COLORLIMITER
            addShaderButton("COLORLIMITER", "New: Color limiter", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-colorlimiter.png", Texture.class), new String[]{"COLOR_LIMITER_HUE", "COLOR_LIMITER_LIGHTNESS"}, new float[]{0.25f, 0.15f}, null
            );

            // REDSKINPICK
            addShaderButton("REDSKINPICK", "Red skin pick", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-redskinpick.png", Texture.class), null, null, null
            );

            // GREENMONITOR
            addShaderButton("GREENMONITOR", "Green monitor", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-greenmonitor.png", Texture.class), null, null, null
            );

            // OPAQUECOUCHE
            addShaderButton("OPAQUECOUCHE", "Opaque Couche", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-opaquecouche.png", Texture.class), null, null, null
            );

            // STRANGEBW
            addShaderButton("STRANGEBW", "Strange BW", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-strangebw.png", Texture.class), null, null, null
            );

            // Row break before the distortion and flower effects.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // BUBBLE
            addShaderButton("BUBBLE", "Bubble", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-bubble.png", Texture.class), new String[]{"BUBBLE_SIZE"}, new float[]{0.5f}, null
            );

            // HCYLINDER
            addShaderButton("HCYLINDER", "Horizontal cylinder", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-hcylinder.png", Texture.class), new String[]{"CYLINDER_HEIGHT"}, new float[]{0.5f}, null
            );

            // VCYLINDER
            addShaderButton("VCYLINDER", "Vertical cylinder", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-vcylinder.png", Texture.class), new String[]{"CYLINDER_WIDTH"}, new float[]{0.5f}, null
            );

            // FLOWER 1
            addShaderButton("FLOWER1", "Delicate flower", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-flower1.png", Texture.class), new String[]{"FLOWER1_SIZE"}, new float[]{0.5f}, null
            );

            // FLOWER 2
            addShaderButton("FLOWER2", "Massive flower", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-flower2.png", Texture.class), new String[]{"FLOWER2_SIZE"}, new float[]{0.5f}, null
            );

            // FLOWER 3
            addShaderButton("FLOWER3", "Animated flower", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-flower3.png", Texture.class), new String[]{"FLOWER3_SIZE"}, new float[]{0.5f}, null
            );

            // Row break before the plasma effects and the neural effect.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // DELICATESLOWPLASMA
            addShaderButton("DELICATESLOWPLASMA", "Delicate slow plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-delicateslowplasma.png", Texture.class), null, null, null
            );

            // MEDIUMSLOWPLASMA
            addShaderButton("MEDIUMSLOWPLASMA", "Medium slow plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-mediumslowplasma.png", Texture.class), null, null, null
            );

            // HUGESLOWPLASMA
            addShaderButton("HUGESLOWPLASMA", "Huge slow plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-hugeslowplasma.png", Texture.class), null, null, null
            );

            // LIQUIDFASTPLASMA
            addShaderButton("LIQUIDFASTPLASMA", "Liquid fast plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-liquidfastplasma.png", Texture.class), null, null, null
            );

            // SLOWTIGHTCRAWL
            addShaderButton("SLOWTIGHTCRAWL", "Slow crawling plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-slowtightcrawl.png", Texture.class), null, null, null
            );

            // Neural
            addShaderButton("NEURAL", "New: Neural", assetManager.get("textures/button-shader.png", Texture.class),
                    assetManager.get("textures/button-shaderchecked.png", Texture.class),
                    assetManager.get("textures/overlay-neural.png", Texture.class),
                    new String[]{"NEURAL_DIRECTION", "NEURAL_DISTANCE" }, new float[] { 0.5f, 0.5f}, null
            );

            // Row break before the mirror, grid, kaleidoscope and repeater effects.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // MIRRORX
            addShaderButton("MIRRORX", "Mirror X", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-mirrorx.png", Texture.class), null, null, null
            );

            // GRID
            addShaderButton("GRID", "Updated: Grid", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-grid.png", Texture.class), new String[]{"GRID_COUNT"}, new float[]{0.125f}, null
            );

            // KALEIDOSCOPE 1
            addShaderButton("KALEIDOSCOPE1", "Rotating kaleidoscope", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-kaleidoscope1.png", Texture.class), new String[]{"KALEIDOSCOPE1_SIDES", "KALEIDOSCOPE1_SCALE"}, new float[]{0.0f, 0.125f}, null
            );

            // KALEIDOSCOPE 2
            addShaderButton("KALEIDOSCOPE2", "Closeup kaleidoscope", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-kaleidoscope3.png", Texture.class), new String[]{"KALEIDOSCOPE2_SIDES", "KALEIDOSCOPE2_SCALE"}, new float[]{0.25f, 0.125f}, null
            );

            // MIDDLEREPEATER
            addShaderButton("MIDDLEREPEATER", "Middle repeater", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-repeater.png", Texture.class), null, null, null
            );

            // ZOOMINGREPEATER
            addShaderButton("ZOOMINGREPEATER", "Zooming repeater", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-zoomedrepeater.png", Texture.class), null, null, null
            );

            // Row break before the motion and glitch effects.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // ROTATE
            addShaderButton("ROTATE", "Updated: Rotate", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-rotate.png", Texture.class), new String[]{"ROTATE_SPEED"}, new float[]{0.25f}, null
            );

            // SCALE
            addShaderButton("SCALE", "Updated: Scale", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-scale.png", Texture.class), new String[]{"SCALE_SPEED", "SCALE_MAGNITUDE"}, new float[]{0.125f, 0.5f}, null
            );

            // BIGSWIRL
            addShaderButton("BIGSWIRL", "Updated: Big Swirl", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-fastswirl.png", Texture.class), new String[]{"BIGSWIRL_SPEED", "BIGSWIRL_SCALE"}, new float[]{0.25f, 0.25f}, null
            );

            // MIDDLESWIRL
            addShaderButton("MIDDLESWIRL", "Updated: Middle swirl", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-middleswirl.png", Texture.class), new String[]{"MIDDLESWIRL_SPEED", "MIDDLESWIRL_SCALE"}, new float[]{0.25f, 0.5f}, null
            );

            // LINEGLITCH
            addShaderButton("LINEGLITCH", "New: Line glitch", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-lineglitch.png", Texture.class), new String[]{"LINEGLITCH_WIDTH", "LINEGLITCH_HEIGHT"}, new float[]{0.25f, 0.1f}, null
            );

            // CMYGLITCH
            addShaderButton("CMYGLITCH", "New: CMY glitch", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-cmyglitch.png", Texture.class), new String[]{"CMYGLITCH_WIDTH", "CMYGLITCH_HEIGHT"}, new float[]{0.25f, 0.1f}, null
            );

            // This row is mutually exclusive. The index arrays are computed before each call adds
            // its pair, and 36 effects (72 buttons) come first, so ORGANICPLASMA sees size 72 and
            // disables 74, 76, 78, 80 and 82: the effect buttons of the other five in the row.
            // JUNGLESPLASH then sees 74 and disables 72 plus 76 to 82.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // ORGANICPLASMA
            addShaderButton("ORGANICPLASMA", "New: Organic plasma", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-organicplasma.png", Texture.class), new String[]{"ORGANICPLASMA_SENSITIVITY", "ORGANICPLASMA_SCALING"}, new float[]{0.5f, 0.7f},
                            new int[]{shaderButtons.size+2, shaderButtons.size+4, shaderButtons.size+6, shaderButtons.size+8, shaderButtons.size+10}
            );

            // JUNGLESPLASH
            addShaderButton("JUNGLESPLASH", "New: Jungle splash", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-junglesplash.png", Texture.class), new String[]{"JUNGLESPLASH_SENSITIVITY", "JUNGLESPLASH_SCALING"}, new float[]{1.0f, 0.8f},
                            new int[]{shaderButtons.size-2, shaderButtons.size+2, shaderButtons.size+4, shaderButtons.size+6, shaderButtons.size+8}
            );

            // FLAMES
            addShaderButton("FLAMES", "New: Flames", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-flames.png", Texture.class), new String[]{"FLAMES_SENSITIVITY", "FLAMES_SCALING"}, new float[]{0.7f, 0.3f},
                            new int[]{shaderButtons.size-2, shaderButtons.size-4, shaderButtons.size+2, shaderButtons.size+4, shaderButtons.size+6}
            );

            // COLORPAINT
            addShaderButton("COLORPAINT", "Color paint", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-colorpaint.png", Texture.class), new String[]{"COLORPAINT_SENSITIVITY", "COLORPAINT_SCALING"}, new float[]{0.5f, 0.7f},
                            new int[]{shaderButtons.size-2, shaderButtons.size-4, shaderButtons.size-6, shaderButtons.size+2, shaderButtons.size+4}
            );

            // PLASTICS
            addShaderButton("PLASTICS", "New: Plastics", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-plastics.png", Texture.class), new String[]{"PLASTICS_SENSITIVITY", "PLASTICS_SCALING"}, new float[]{0.5f, 1.0f},
                            new int[]{shaderButtons.size-2, shaderButtons.size-4, shaderButtons.size-6, shaderButtons.size-8, shaderButtons.size+2}
            );

            // FLUIDY
            addShaderButton("FLUIDY", "New: Fluidy", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-fluidy.png", Texture.class), new String[]{"FLUIDY_SENSITIVITY", "FLUIDY_SCALING"}, new float[]{0.5f, 0.7f},
                            new int[]{shaderButtons.size-2, shaderButtons.size-4, shaderButtons.size-6, shaderButtons.size-8, shaderButtons.size-10}
            );

            // Last row holds four effects with two controls each, except the mix-in effect, which
            // has one.
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY -= gfxButton.getHeight();

            // Camera shake
            addShaderButton("SHAKE", "New: Camera shake", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-shake.png", Texture.class), new String[]{"SHAKE_PLANAR", "SHAKE_ZOOM" }, new float[]{ 0.3f, 0.1f }, null
            );

            // Trailer
            addShaderButton("TRAIL", "New: Trailer", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-traildelicate.png", Texture.class), new String[]{"TRAIL_SPEED", "TRAIL_SCALE" }, new float[]{ 0.5f, 0.3f }, null
            );

            // Seasick
            addShaderButton("SEASICK", "New: Seasick", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-seasick.png", Texture.class), new String[]{"SEASICK_SPEED", "SEASICK_SCALE" }, new float[]{ 0.5f, 0.5f }, null
            );

            // Mix in original
            addShaderButton("MIXORIGINAL", "New: Mix in original", assetManager.get("textures/button-shader.png", Texture.class),
                            assetManager.get("textures/button-shaderchecked.png", Texture.class),
                            assetManager.get("textures/overlay-mix.png", Texture.class), new String[]{"MIX_ORIGINAL_PERCENTAGE" }, new float[]{ 0.5f }, null
            );

        }
    }

    /**
     * Layout cursor shared by every add*Mixer and add*Button method: the mixer sets position and
     * size, each add*Button places a pair at (buttonX, buttonY) and moves buttonX one width right.
     */
    float  buttonX, buttonY, buttonWidth, buttonHeight;

    /**
     * Lays the effect panel out again from gfxButton's position, keeping the rows the buttons
     * already formed.
     */
    void repositionShaderMixer() {
        // Puts gfxButton a quarter of its width in from the left and a quarter of its height below
        // the stage top.
        gfxButton.setPosition(gfxButton.getWidth()/4.0f, stage.getHeight() - gfxButton.getHeight()/4.0f - gfxButton.getHeight() );
        Gdx.app.debug(TAG, "stage height: " + stage.getHeight());

        // Nothing to move until addShaderMixer has built the panel.
        if (shaderButtons == null) {
            return;
        }

        buttonX = gfxButton.getX() + gfxButton.getWidth();
        buttonY = gfxButton.getY();
        buttonWidth  = gfxButton.getWidth();
        buttonHeight = gfxButton.getHeight();

        // Y of the first row before anything moves; a row change is found by comparing stored Y
        // values against this.
        float prevButtonY = shaderButtons.get(0).getY();

        // buttons are organized two consecutive in y-pos for overlay
        for (int i = 0; i < shaderButtons.size; i+=2) {
            Button actualButton = shaderButtons.get(i);
            // Reads the button's Y before it is moved below, so the old layout still decides where
            // rows break.
            if (actualButton.getY() != prevButtonY) {
                buttonX = gfxButton.getX() + gfxButton.getWidth();
                buttonY -= gfxButton.getHeight();
                prevButtonY = actualButton.getY();
            }


            // The overlay at i + 1 gets the same spot, so it stays on top of its effect button.
            actualButton.setPosition(buttonX, buttonY);
            shaderButtons.get(i + 1).setPosition(buttonX, buttonY);
            buttonX += buttonWidth;
        }
    }

    /**
     * Adds one effect as a pair. The first button is a checkable toggle that, when checked, turns
     * off the buttons at disableIndex (absolute indexes into shaderButtons), shows up to two
     * sliders for controlParams with the matching values as defaults, defines the symbol and asks
     * for a recompile. The second button is its overlay icon.
     */
    void addShaderButton(String symbol, String name, Texture up, Texture checked, Texture overlay, String[] controlParams, float[] values, int[] disableIndex) {
            // Captured by the ChangeListener below, which runs each time the toggle changes state.
            final String effectName = symbol;
            final String visibleEffectName = name;
            final String[] controls   = controlParams;
            final float[] defaultControlValues = values;
            final int[] disableButtonIndex = disableIndex;

            // The down and checked states share the checked texture, so a pressed button already
            // looks checked.
            Button innerButton = new Button(new TextureRegionDrawable(new TextureRegion(up)),
                    new TextureRegionDrawable(new TextureRegion(checked)),
                    new TextureRegionDrawable(new TextureRegion(checked)));
            innerButton.setSize(buttonWidth, buttonHeight);
            stage.addActor(innerButton);
            // The add order fixes the indexes: the effect button goes first (even index) and its
            // overlay second.
            shaderButtons.add(innerButton);
            innerButton.setPosition(buttonX, buttonY);
            innerButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                    // Fires for taps and for programmatic setChecked calls alike, including those
                    // made by other effects that turn this one off.
                    if (((Button) actor).isChecked()) {

                        // Disable other effects
                        if (disableButtonIndex != null ) {
                            for (int i=0; i < disableButtonIndex.length; i++) {
                                // Unchecking another effect fires that button's own listener,
                                // which undefines its symbol. Buttons that are already unchecked
                                // do not change and fire nothing.
                                shaderButtons.get(disableButtonIndex[i]).setChecked(false);
                            }
                        }

                        // Use controls if available
                        if (controls != null) {
                            if (controls.length > 0) {
                                effectControlName1 = controls[0];
                                // The control name was assigned on the line above, so the change
                                // event this may fire writes the default under the right name.
                                effectSlider1.setValue(defaultControlValues[0]);
                                effectSlider1.setVisible(true);
                                sliderLabel1.setText(effectControlName1);
                                sliderLabel1.setVisible(true);

                                // Hides the panel so the sliders underneath are visible; this also
                                // unchecks gfxButton.
                                removeShaderMixer();
                                // Needed as well as setValue, because Slider.setValue fires no
                                // change event when the slider already holds this value.
                                SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, defaultControlValues[0]);
                            }
                            if (controls.length > 1) {
                                effectControlName2 = controls[1];
                                effectSlider2.setValue(defaultControlValues[1]);
                                effectSlider2.setVisible(true);
                                sliderLabel2.setText(effectControlName2);
                                sliderLabel2.setVisible(true);

                                SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, defaultControlValues[1]);
                            }
                        }

                        SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                        // The new symbol set only reaches the screen after setSpriteBatchShader
                        // recompiles on the next drawn frame.
                        reloadShader = true;

                        // Floating text
                        addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2.0f, actor.getY() + actor.getHeight() / 2.0f);

                    } else {
                        // Only the symbol is removed; any control values stay in the builder and
                        // are still sent to shaders that declare them.
                        SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                        reloadShader = true;
                    }
                }
            });

            // The overlay covers the effect button exactly. Because it is untouchable, taps fall
            // through to the effect button beneath.
            Button overlayButton = new Button(new TextureRegionDrawable(new TextureRegion(overlay)));
            overlayButton.setSize(buttonWidth, buttonHeight);
            stage.addActor(overlayButton);
            shaderButtons.add(overlayButton);
            overlayButton.setPosition(buttonX, buttonY);
            overlayButton.setTouchable(Touchable.disabled);


            // Moves the cursor to the next column for the following pair.
            buttonX += buttonWidth;

    }

    /**
     * Hides the effect panel; symbols and checked states stay as they are. Unchecking gfxButton
     * fires its listener, which calls this method again; that second pass finds gfxButton already
     * unchecked, fires nothing and just repeats the hiding.
     */
    void removeShaderMixer() {
        if (gfxButton != null) {
            gfxButton.setChecked(false);
        }

        if (shaderButtons != null) {
            for (int i = 0; i < shaderButtons.size; i++) {
                shaderButtons.get(i).setVisible(false);
            }
        }
    }

    // Methods for country fx mixer
    void addCountryFxMixer() {
        // Works like addShaderMixer: it builds on first use and only reveals afterwards. These
        // effects have no sliders and no mutual exclusion, in three rows of five.
        removeSliders();
        if (countryFxButtons != null) {
            for (int i = 0; i < countryFxButtons.size; i++) {
                countryFxButtons.get(i).setVisible(true);
                countryFxButtons.get(i).invalidate();
            }
        } else {
            countryFxButtons = new Array<>();

            // Cursor starts to the right of countryFxButton.
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY = countryFxButton.getY();
            buttonWidth = countryFxButton.getWidth();
            buttonHeight = countryFxButton.getHeight();

            // BRAZIL1
            addCountryFxButton("BRAZIL1", "Brazil", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-brazil.png", Texture.class)
            );

            // BRAZIL2
            addCountryFxButton("BRAZIL2", "Brazil poster ", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-brazilposter.png", Texture.class)
            );

            // BRAZIL3
            addCountryFxButton("BRAZIL3", "Brazil animated poster", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-brazilanimatedposter.png", Texture.class)
            );

            // BRAZIL4
            addCountryFxButton("BRAZIL4", "Brazil glitch", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-brazilglitch.png", Texture.class)
            );

            // BRAZIL5
            addCountryFxButton("BRAZIL5", "Brazil stripes", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-brazilstripes.png", Texture.class)
            );

            // Row break: the India variants form the second row.
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY -= countryFxButton.getHeight();

            // INDIA1
            addCountryFxButton("INDIA1", "India", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-india.png", Texture.class)
            );

            // INDIA2
            addCountryFxButton("INDIA2", "India poster ", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-indiaposter.png", Texture.class)
            );

            // INDIA3
            addCountryFxButton("INDIA3", "India animated poster", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-indiaanimatedposter.png", Texture.class)
            );

            // INDIA4
            addCountryFxButton("INDIA4", "India glitch", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-indiaglitch.png", Texture.class)
            );

            // INDIA5
            addCountryFxButton("INDIA5", "India ovals", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-indiaovals.png", Texture.class)
            );

            // Row break: the USA variants form the third row.
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY -= countryFxButton.getHeight();

            // USA1
            addCountryFxButton("USA1", "USA", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-usa.png", Texture.class)
            );

            // USA2
            addCountryFxButton("USA2", "USA poster ", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-usaposter.png", Texture.class)
            );

            // USA3
            addCountryFxButton("USA3", "USA animated poster", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-usaanimatedposter.png", Texture.class)
            );

            // USA4
            addCountryFxButton("USA4", "USA glitch", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-usaglitch.png", Texture.class)
            );

            // USA5
            addCountryFxButton("USA5", "USA ovals", assetManager.get("textures/button-shader.png", Texture.class),
                               assetManager.get("textures/button-shaderchecked.png", Texture.class),
                               assetManager.get("textures/overlay-usaovals.png", Texture.class)
            );
        }
    }

    /**
     * Adds one country effect as an effect button plus an untouchable overlay, using the same pair
     * layout as the shader panel. Checking it defines the symbol and unchecking it undefines it;
     * there are no controls and no other buttons are turned off.
     */
    void addCountryFxButton(String symbol, String name, Texture up, Texture checked, Texture overlay) {
        final String effectName = symbol;
        final String visibleEffectName = name;

        Button innerButton = new Button(new TextureRegionDrawable(new TextureRegion(up)),
                new TextureRegionDrawable(new TextureRegion(checked)),
                new TextureRegionDrawable(new TextureRegion(checked)));
        innerButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(innerButton);
        countryFxButtons.add(innerButton);
        innerButton.setPosition(buttonX, buttonY);
        innerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                if (((Button) actor).isChecked()) {
                    SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                    reloadShader = true;

                    // Floating text
                    addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2.0f, actor.getY() + actor.getHeight());

                } else {
                    SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                    reloadShader = true;
                }
            }
        });

        // Overlay icon on top of the effect button; touches pass through it.
        Button overlayButton = new Button(new TextureRegionDrawable(new TextureRegion(overlay)));
        overlayButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(overlayButton);
        countryFxButtons.add(overlayButton);
        overlayButton.setPosition(buttonX, buttonY);
        overlayButton.setTouchable(Touchable.disabled);


        // Moves the cursor to the next column.
        buttonX += buttonWidth;
    }

    /**
     * Hides the country panel and unchecks its toggle. The toggle's listener re-enters here once,
     * with no further effect.
     */
    void removeCountryFxMixer() {
        if (countryFxButton != null) {
            countryFxButton.setChecked(false);
        }

        if (countryFxButtons != null) {
            for (int i = 0; i < countryFxButtons.size; i++) {
                countryFxButtons.get(i).setVisible(false);
            }
        }

    }

    /**
     * Works like addShaderMixer for the flow effects. Each of the first four rows is mutually
     * exclusive; the last row holds two modifiers with sliders that combine with any flow effect.
     */
    void addLiquidFxMixer() {
        removeSliders();
        if (liquidFxButtons != null) {
            for (int i = 0; i < liquidFxButtons.size; i++) {
                liquidFxButtons.get(i).setVisible(true);
                liquidFxButtons.get(i).invalidate();
            }
        } else {
            liquidFxButtons = new Array<>();

            // Cursor starts to the right of liquidFxButton.
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = liquidFxButton.getY();
            buttonWidth = liquidFxButton.getWidth();
            buttonHeight = liquidFxButton.getHeight();

            // FLOWFULLZOOM
            addLiquidFxButton("FLOWFULLZOOM", "Flow Full Zoom", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowfullzoom.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6, liquidFxButtons.size+8, liquidFxButtons.size+10}
            );

            // FLOWBGRZOOM
            addLiquidFxButton("FLOWBGRZOOM", "Flow Background Zoom", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowbackgroundzoom.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6, liquidFxButtons.size+8}
            );

            // FLOWBUBBLEZOOM
            addLiquidFxButton("FLOWBUBBLEZOOM", "Flow Bubble Zoom", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowbubblezoom.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6}
            );

            // FLOWDREAMZOOM
            addLiquidFxButton("FLOWDREAMZOOM", "Flow Dream Zoom", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowdreamzoom.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size+2, liquidFxButtons.size+4}
            );

            // FLOWTWOWAYZOOM
            addLiquidFxButton("FLOWTWOWAYZOOM", "Flow Two Way Zoom", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowtwowayzoom.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size-8, liquidFxButtons.size+2}
            );

            // FLOWZOOMOUT
            addLiquidFxButton("FLOWZOOMOUT", "Flow Zoom Out", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowzoomout.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size-8, liquidFxButtons.size-10}
            );

            // Row break. The indexes restart their pattern: FLOWHORIZONTALWIDEEXPANDER is added at
            // size 12, so it turns off 14, 16, 18, 20 and 22, the rest of its row.
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY -= liquidFxButton.getHeight();

            // FLOWHORIZONTALWIDEEXPANDER
            addLiquidFxButton("FLOWHORIZONTALWIDEEXPANDER", "Flow Horizontal Wide Expander", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowhorizontalwideexpander.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6, liquidFxButtons.size+8, liquidFxButtons.size+10}
            );

            // FLOWHORIZONTALNARROWEXPANDER
            addLiquidFxButton("FLOWHORIZONTALNARROWEXPANDER", "Flow Horizontal Narrow Expander", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowhorizontalnarrowexpander.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6, liquidFxButtons.size+8}
            );

            // FLOWHORIZONTALCOMPRESSOR
            addLiquidFxButton("FLOWHORIZONTALCOMPRESSOR", "Flow Horizontal Compressor", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowhorizontalcompressor.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6}
            );

            // FLOWVERTICALEXPANDER
            addLiquidFxButton("FLOWVERTICALEXPANDER", "Flow Vertical Expander", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowverticalexpander.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size+2, liquidFxButtons.size+4}
            );

            // FLOWVERTICALWILDEXPANDER
            addLiquidFxButton("FLOWVERTICALWILDEXPANDER", "Flow Vertical Wild Expander", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowverticalwildexpander.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size-8, liquidFxButtons.size+2}
            );

            // FLOWVERTICALCOMPRESSOR
            addLiquidFxButton("FLOWVERTICALCOMPRESSOR", "Flow Vertical Compressor", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowverticalcompressor.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6, liquidFxButtons.size-8, liquidFxButtons.size-10}
            );

            // Row break: a row of four waves, each turning off the other three.
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY -= liquidFxButton.getHeight();

            // FLOWWAVES
            addLiquidFxButton("FLOWWAVES", "Flow Waves", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowwaves.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size+2, liquidFxButtons.size+4, liquidFxButtons.size+6}
            );

            // FLOWBUSYWAVES
            addLiquidFxButton("FLOWBUSYWAVES", "Flow Busy Waves", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowbusywaves.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size+2, liquidFxButtons.size+4}
            );

            // FLOWMONSTERWAVES
            addLiquidFxButton("FLOWMONSTERWAVES", "Flow Monster Waves", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowmonsterwaves.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size+2}
            );

            // FLOWTINYRIPPLES
            addLiquidFxButton("FLOWTINYRIPPLES", "Flow Tiny Ripples", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowtinyripples.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2, liquidFxButtons.size-4, liquidFxButtons.size-6}
            );

            // Row break: melt down and blow up exclude only each other.
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY -= liquidFxButton.getHeight();

            // FLOWMELTDOWN
            addLiquidFxButton("FLOWMELTDOWN", "Flow Melt Down", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowmeltdown.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size+2}
            );

            // FLOWBLOWUP
            addLiquidFxButton("FLOWBLOWUP", "Flow Blow Up", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowblowup.png", Texture.class), null, null,
                              new int[]{liquidFxButtons.size-2}
            );

            // Row break: the two modifiers take no index array, so they can stay on together with
            // a flow effect.
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY -= liquidFxButton.getHeight();

            // FLOWIMPACTMOD
            addLiquidFxButton("FLOWIMPACTMOD", "Impact Mod for Flow Filters", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowimpactmod.png", Texture.class), new String[]{"FLOW_SPEED", "FLOW_DISTANCE" }, new float[]{ 0.5f, 0.5f }, null
            );

            // FLOWHUEMOD
            addLiquidFxButton("FLOWHUEMOD", "Hue Mod for Flow Filters", assetManager.get("textures/button-shadernew.png", Texture.class),
                              assetManager.get("textures/button-shaderchecked.png", Texture.class),
                              assetManager.get("textures/overlay-flowhuemod.png", Texture.class), new String[]{"FLOW_HUE_SELECT", "FLOW_HUE_DISPLACEMENT"}, new float[]{ 0.5f, 0.5f }, null
            );



        }
    }
    /**
     * Same pair construction and listener logic as addShaderButton, working on liquidFxButtons;
     * disableIndex values index that list.
     */
    void addLiquidFxButton(String symbol, String name, Texture up, Texture checked, Texture overlay, String[] controlParams, float[] values, int[] disableIndex) {
        final String effectName = symbol;
        final String visibleEffectName = name;
        final String[] controls   = controlParams;
        final float[] defaultControlValues = values;
        final int[] disableButtonIndex = disableIndex;

        Button innerButton = new Button(new TextureRegionDrawable(new TextureRegion(up)),
                                        new TextureRegionDrawable(new TextureRegion(checked)),
                                        new TextureRegionDrawable(new TextureRegion(checked)));
        innerButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(innerButton);
        liquidFxButtons.add(innerButton);
        innerButton.setPosition(buttonX, buttonY);
        innerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                if (((Button) actor).isChecked()) {

                    // Disable other effects
                    if (disableButtonIndex != null ) {
                        for (int i=0; i < disableButtonIndex.length; i++) {
                            // Programmatic unchecking fires the other button's listener, which
                            // undefines its symbol.
                            liquidFxButtons.get(disableButtonIndex[i]).setChecked(false);
                        }
                    }

                    // Use controls if available
                    if (controls != null) {
                        if (controls.length > 0) {
                            effectControlName1 = controls[0];
                            effectSlider1.setValue(defaultControlValues[0]);
                            effectSlider1.setVisible(true);
                            sliderLabel1.setText(effectControlName1);
                            sliderLabel1.setVisible(true);

                            // Hides the flow panel so the sliders are not covered.
                            removeLiquidFxMixer();
                            // Also written directly, because setValue fires nothing when the
                            // slider already sits at the default.
                            SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, defaultControlValues[0]);
                        }
                        if (controls.length > 1) {
                            effectControlName2 = controls[1];
                            effectSlider2.setValue(defaultControlValues[1]);
                            effectSlider2.setVisible(true);
                            sliderLabel2.setText(effectControlName2);
                            sliderLabel2.setVisible(true);

                            SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, defaultControlValues[1]);
                        }
                    }

                    SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                    reloadShader = true;
                    // Floating text
                    addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2.0f, actor.getY() + actor.getHeight() / 2.0f);

                } else {
                    SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                    reloadShader = true;
                }
            }
        });

        Button overlayButton = new Button(new TextureRegionDrawable(new TextureRegion(overlay)));
        overlayButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(overlayButton);
        liquidFxButtons.add(overlayButton);
        overlayButton.setPosition(buttonX, buttonY);
        overlayButton.setTouchable(Touchable.disabled);


        buttonX += buttonWidth;
    }

    /**
     * Hides the flow panel and unchecks its toggle.
     */
    void removeLiquidFxMixer() {
        if (liquidFxButton != null) {
            liquidFxButton.setChecked(false);
        }

        if (liquidFxButtons != null) {
            for (int i = 0; i < liquidFxButtons.size; i++) {
                liquidFxButtons.get(i).setVisible(false);
            }
        }
    }

    /**
     * Hides both sliders and their labels. The null checks let it run even before the constructor
     * has created them.
     */
    void removeSliders()
    {
        if (sliderLabel1 != null) {
            sliderLabel1.setVisible(false);
        }
        if (sliderLabel2 != null) {
            sliderLabel2.setVisible(false);
        }
        if (effectSlider1 != null) {
            effectSlider1.setVisible(false);
        }
        if (effectSlider2 != null) {
            effectSlider2.setVisible(false);
        }
    }

    /** Back to menu confirm size and key positions */
    final int CONFIRM_ORIGINAL_WIDTH = 1080;
    /**
     * Size of the confirm texture, used to derive the drawn height from the stage width.
     */
    final int CONFIRM_ORIGINAL_HEIGHT = 545;
    /**
     * Normalized keys: index 0 is the right half (return to the main menu in render), index 1 is
     * the left half (keep editing).
     */
    Rectangle[] confirmKeys = new Rectangle[] { new Rectangle(0.5f,0,0.5f,1), new Rectangle(0,0,0.5f,1) };

    /* Mode selector size and key positions */
    final int MODESELECTOR_ORIGINAL_WIDTH  = 1080;
    /**
     * Size of the mode-selector texture.
     */
    final int MODESELECTOR_ORIGINAL_HEIGHT = 545;
    /**
     * Index 0, the left half, picks free jam (mode 0); index 1, the right half, picks presets
     * (mode 1).
     */
    Rectangle[] modeSelectorKeys = new Rectangle[] { new Rectangle(0,0,0.5f,1), new Rectangle(0.5f,0,0.5f,1) };
    /**
     * 0 is free jam with touchpad and recording; 1 is preset playback. It is set when the mode
     * selector is touched.
     */
    int         mode;

    /* Maximum duration of a single recording in seconds */
    float       maxRecordingTime;

    /* Returns the hit button and the relative touch position within it, null if no button is hit. */
    TouchHitInfo resolveTouchHit(int touch, Rectangle[] buttons, float origWidth, float origHeight, float actorX, float actorY)
    {
        // Scales each normalized key rectangle by the given size and tests the pointer against it;
        // the first key that contains the pointer wins.
        TouchHitInfo result = new TouchHitInfo();
        // Gdx input y counts down from the top, while the keys are laid out from the bottom like
        // GL coordinates, so y is flipped first.
        float   convertedY = Gdx.graphics.getHeight()-Gdx.input.getY(touch);
        for(int j=0;j<buttons.length;j++) {
            // Example: the touchpad's speed key (0,0,1,0.335) with a 1080x734 pad becomes a
            // 1080x245.9 rectangle at the origin.
            Rectangle r = new Rectangle(buttons[j].x * origWidth, buttons[j].y * origHeight,
                                        buttons[j].width * origWidth, buttons[j].height * origHeight);
            // The actor offset moves the pointer into the actor's local space, so keys of a header
            // or dialog placed higher on screen still match.
            if (r.contains(Gdx.input.getX(touch)-actorX, convertedY-actorY)) {
                result.button = j;
                // The relative values skip the actor offset; only the touchpad reads them, and it
                // passes zero offsets. Example: x=810 on a 1080-wide speed key gives xRelative
                // 0.75.
                result.xRelative = (Gdx.input.getX(touch)-(buttons[j].x * origWidth)) / (buttons[j].width* origWidth);
                result.yRelative = (convertedY-(buttons[j].y * origHeight)) / (buttons[j].height * origHeight);
                Gdx.app.debug(TAG, "xRelative "+result.xRelative);
                Gdx.app.debug(TAG, "yRelative "+result.yRelative);
                return result;
            }
        }
        // No key contains this pointer; every caller checks for null before using the result.
        return null;
    }

    /* Preset panel size */
    final int PRESETPANEL_ORIGINAL_WIDTH  = 1080;
    /**
     * Size of the preset panel texture; its height is scaled by scaleFactor in setPresetMode.
     */
    final int PRESETPANEL_ORIGINAL_HEIGHT = 734;

    /* Realtime playback feature for preset effects */
    PresetEffects presetEffects;

    Color darkGreen  = new Color(0x3cd144ff);
    Color darkOrange = new Color(0xd1953cff);
    Color darkBlue   = new Color(0x3c70d1ff);
    Color darkRed    = new Color(0xd14c3cff);
    /**
     * Starting at -pi/2 makes sin equal -1, so the lerp factor is 0 and each corner begins at its
     * fromColor. At 0.5 rad per second, a full there-and-back cycle takes about 12.6 seconds.
     */
    float[] lerpPhase     = new float[] { -0.5f*(float)Math.PI, -0.5f*(float)Math.PI, -0.5f*(float)Math.PI, -0.5f*(float)Math.PI };
    float[] lerpFreq      = new float[] { 0.5f, 0.5f, 0.5f, 0.5f };
    /**
     * Corner i of the export background fades between fromColor[i] and toColor[i]; each pair is a
     * different combination of the four colours.
     */
    Color[] fromColor     = new Color[] { darkOrange, darkGreen, darkBlue, darkRed };
    Color[] toColor       = new Color[] { darkBlue, darkRed, darkGreen, darkOrange };
    /**
     * Refilled with new Color objects every export frame in render.
     */
    Color[] currentColor  = new Color[4];

    final int                        STENCIL_REFERENCE_SIZE      = 200;
    final int                        HEADER_ORIGINAL_WIDTH       = 1080;
    final int                        HEADER_ORIGINAL_HEIGHT      = 106;
    /**
     * Left key (about 10% of the header width) opens the leave confirmation; the right key,
     * starting at 89.9%, starts the export.
     */
    Rectangle[] headerKeys = new Rectangle[] { new Rectangle(0,0,0.098f,1) ,  new Rectangle(0.899f,0 ,0.098f,1), };


    /**
     * Reloaded from the platform's cache frame file every frame, disposing the previous texture
     * first. It is also released before an export starts.
     */
    Texture                          previewVideoFrame       = null;
    /**
     * Target texture that the trimmer decodes into through its GL handle. validateFullVideoFrame
     * creates it once, at the first decoded frame's size.
     */
    Texture                          fullVideoFrame;

    final int                        TOUCHPAD_ORIGINAL_WIDTH     = 1080;
    final int                        TOUCHPAD_ORIGINAL_HEIGHT    = 734;
    /**
     * Array order is the case number in render's touchpad switch and the index into both touched
     * arrays; keys 3 and 4 also give the shape of their highlight bars.
     */
    Rectangle[] touchPadKeys = new Rectangle[] { new Rectangle(0,0,1,0.335f) ,                      // speed button
                                                 new Rectangle(0,0.335f,0.231f,0.329f),             // start button
                                                 new Rectangle(0.770f,0.335f,0.229f,0.326f),        // end button
                                                 new Rectangle(0.229f,0.335f,0.270f,0.662f),        // vibrato button
                                                 new Rectangle(0.5f,0.335f,0.270f,0.662f) };        // warp button

    /**
     * Touched state of this frame and the last one. Comparing them lets the start and end keys act
     * only on the frame a touch begins.
     */
    boolean[] touchPadButtonTouched = new boolean[touchPadKeys.length];
    boolean[] touchPadButtonTouchedPrevious = new boolean[touchPadKeys.length];
    /**
     * The first frame of a vibrato or warp hold only sets running and zeroes the phase; the effect
     * begins on the next frame.
     */
    boolean vibratoRunning = false;
    /**
     * Touch height (yRelative) of the vibrato or warp finger, drawn as the fill height of that
     * key.
     */
    float warpVisualFeedback, vibratoVisualFeedback;
    float vibratoPhase = 0,  warpPhase = 0;
    boolean warpRunning = false;
    /**
     * Set on a touch-down edge and cleared after one frame of highlight.
     */
    boolean drawToStartIndicator, drawToEndIndicator;
    /**
     * Covers the vibrato and warp keys together: x 0.229 to 0.769, y 0.335 to 0.997 of the
     * touchpad.
     */
    Rectangle   hideRect = new Rectangle(0.229f,0.335f,0.54f,0.662f);
    /**
     * Set in frames where the speed band is not held, so render dims the vibrato and warp area.
     */
    boolean hideInsertEffects;


    /**
     * True while a scroller message is moving; drawScroller clears it once the text has left the
     * screen.
     */
    boolean drawScroller;

    Label fpsLabel;

    int     orientation;

    /**
     * Original trimmer frame size, read each frame a frame is available; it sizes fullVideoFrame
     * only when that texture is created.
     */
    int     frameW, frameH;
    /**
     * Result of the last trimmerDecodeFrame; only 1 leads to drawing.
     */
    int     apiResult;

    /**
     * Because of the post-decrement in render, 3 counts down through 3, 2, 1 and 0 without drawing
     * and first draws on the fifth successful decode.
     */
    int     fullFrameDelay = 3; // Frames to skip before drawing decoded video

    /**
     * Built from SpriteBatchShaderBuilder sources by setSpriteBatchShader; disposed and nulled
     * when an export starts.
     */
    ShaderProgram effectShaderProgram;

    /**
     * Message text and its x position; the speed is set so the text crosses the screen width in
     * three seconds.
     */
    StringBuffer scrollerText;
    float        exportProgressRotation, scrollerX, scrollerXSpeed;

    /**
     * Ball image rotated on the export progress view.
     */
    Texture      progress;

    /**
     * Seconds left to show "repeated" after a preset loops; it is negative or zero when idle.
     */
    float drawRepeatTextTime = -1;

    Image            presetPanel;
    /**
     * Built only by setPresetMode; drawPresetPlayPosIndicator reads presetSpeedUpDownButton, so it
     * needs that setup first.
     */
    float            presetPanelHeight, presetPanelWidth;

    /**
     * Each button passes its own effect number (1 to 15, in declaration order) to
     * handlePresetEffectSelection.
     */
    Button           preset05xButton, preset075xButton, preset085xButton, preset1xButton, preset125xButton, preset15xButton, preset2xButton;
    Button           presetMinus075xButton, presetMinus1xButton, presetMinus15xButton;
    Button           presetSpeedUpDownButton, presetRandomButton, presetVibratoButton, presetLoopBackButton, presetEndAndBackButton;
    GlyphLayout sliderLabelLayout1, sliderLabelLayout2;

    /**
     * Used by drawing helpers to reach the shared font.
     */
    public MainApp getMainApp() {
		return mainApp;
	}

	/**
	 * Builds every actor except the effect panels and preset buttons, which are made on demand,
	 * and sets the start state: mode selector up, free play on, 30 seconds of touch time per
	 * recording. Every texture comes from the app's common AssetManager, which must already hold
	 * them, since AssetManager.get fails for unloaded assets.
	 */
	public EditScreen(final MainApp mainApp, final MainMenuScreen mainMenu) {
        this.mainApp = mainApp;
        this.mainMenu = mainMenu;

        this.skin = new Skin(Gdx.files.internal("data/uiskin.json"));

        // One stage unit per pixel, which lets the layout below use stage and screen sizes
        // interchangeably.
        this.stage = new Stage(new ScreenViewport());

        recordingTimeStamps = new Array<RecordingTimeStamp>();

        recordingActive = false;
        recordingDone   = false;

        recordingTime   = 0.0f;

        exportVideoActive = false;

        playbackActive    = false;

        freeplayActive    = true;

        // The mode selector is the first thing shown; render hit-tests it until a mode is picked.
        modeSelectorActive = true;

        // allow realtime records for fixed time between recordings
        maxRecordingTime = 30 ;


        // Owned here for the video and text drawing; render and drawScroller recreate it if it is
        // null.
        batch      = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();

        // Shared with the rest of the app; the textures are only fetched, never loaded, here.
        assetManager = mainApp.getCommonAssetManager();

        // Fetched now so the export progress view has it without asset access.
        progress = assetManager.get("textures/progress.png", Texture.class);


        // The stage sees input first, then this screen, so keyUp receives back and escape keys the
        // stage does not use.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(this); // the screen itself
        Gdx.input.setInputProcessor( inputMultiplexer );

        // Clears any symbols left from an earlier session; the flag makes the first drawn frame
        // compile a shader.
        SpriteBatchShaderBuilder.getInstance().undefineSymbols();
        reloadShader = true;

        buttonSize = Gdx.graphics.getWidth()/8;
        
        // Size the stage to the portrait width
        scaleFactor = Gdx.graphics.getWidth()/(float)TOUCHPAD_ORIGINAL_WIDTH;

        /* Catch-all overlay, handles touches not processed elsewhere.. so controls are modeless */
        catchAll = new Image();
        // Full screen and added to the stage first, so it sits beneath every other actor and only
        // receives touches that no other actor takes.
        catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        catchAll.addListener(new ClickListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {

                // A touch on empty space closes every panel and slider, so these controls never
                // block the screen.
                removeSliders();

                removeShaderMixer();
                removeCountryFxMixer();
                removeLiquidFxMixer();
                return true;

            }
        });

        // Actors added later are drawn above it and are hit-tested before it.
        stage.addActor(catchAll);

        touchpad  =  new Image(assetManager.get("textures/controlpanel.png", Texture.class));
        // Example: a 720 px wide stage gives a 720x489.3 touchpad, the height kept in the
        // texture's 734/1080 ratio.
        touchPadHeight = stage.getWidth()/(float)TOUCHPAD_ORIGINAL_WIDTH * TOUCHPAD_ORIGINAL_HEIGHT;
        touchPadWidth = stage.getWidth();
        touchpad.setSize(touchPadWidth, touchPadHeight);
        stage.addActor(touchpad);
        // The touchpad image is still touchable, so touches on it are hit-tested to it instead of
        // the catch-all; its keys are read by polling Gdx.input in render.
        touchpad.addListener(new InputListener() {
                                });

        header = new Image(assetManager.get("textures/header.png", Texture.class));
        headerHeight = stage.getWidth()/(float)HEADER_ORIGINAL_WIDTH * HEADER_ORIGINAL_HEIGHT;
        headerWidth = stage.getWidth();
        header.setSize(stage.getWidth(), headerHeight);
        stage.addActor(header);
        // Pinned to the top; this y also offsets header hit-tests in render.
        headerYpos = stage.getHeight()-headerHeight;
        header.setPosition(0, headerYpos);

        // Buttons
        recordButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-record.png", Texture.class))));
        // Texture size scaled by scaleFactor; for example, on a 540 px screen the factor is 0.5,
        // so a 200 px texture becomes 100 px.
        recordButton.setSize(recordButton.getWidth() * scaleFactor, recordButton.getHeight() * scaleFactor);
        stage.addActor(recordButton);
        // Centred horizontally, 5% above the top of the touchpad.
        recordButton.setPosition( Gdx.graphics.getWidth()/2-recordButton.getWidth()/2.0f, touchPadHeight*1.05f);
        recordButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.debug(TAG, "touch started at (" + x + ", " + y + ")");

                // Returning false leaves the touch unhandled while a modal overlay is up.
                if (confirmActive || modeSelectorActive) {
                    Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                    return false;
                }

                // Recording can only start from idle, never during a recording or after one is
                // done.
                if (recordingActive==false && recordingDone==false) {
                    // Time 0 position entry holding the current PCM position, so playback restarts
                    // from the same spot.
                    recordingTimeStamps.add(new RecordingTimeStamp(0.0f, mainApp.getPlatformAPI().getPCMTime(), true));

                    freeplayActive  = false;
                    playbackActive  = false;
                    recordingActive = true;

                    recordButton.setVisible(false);
                    stopButton.setVisible(true);
                    stopButton.invalidate();

                    // Closes panels and sliders so they do not cover the recording.
                    removeSliders();
                    removeShaderMixer();
                    removeCountryFxMixer();
                    removeLiquidFxMixer();
                }
                return true;
            }
        });
        stopButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-stop.png", Texture.class))));
        stopButton.setSize(stopButton.getWidth() * scaleFactor, stopButton.getHeight() * scaleFactor);
        stage.addActor(stopButton);
        stopButton.setVisible(false);
        // Same spot as the record button; shown only while recording.
        stopButton.setPosition( Gdx.graphics.getWidth()/2-stopButton.getWidth()/2.0f, touchPadHeight*1.05f);
        stopButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.debug(TAG, "stopButton touch started at (" + x + ", " + y + ")");

                if (confirmActive || modeSelectorActive) {
                    Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                    return false;
                }

                if (recordingActive) {

                    // Same transition as reaching the time limit: playback of the recording
                    // starts.
                    endRecording();

                }
                return true;
            }
        });

        resetButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-reset.png", Texture.class))));
        resetButton.setSize(resetButton.getWidth() * scaleFactor, resetButton.getHeight() * scaleFactor);
        stage.addActor(resetButton);
        resetButton.setVisible(false);
        // Same spot again; shown while the recording plays back.
        resetButton.setPosition( Gdx.graphics.getWidth()/2-resetButton.getWidth()/2.0f, touchPadHeight*1.05f);
        resetButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.debug(TAG, "resetButton touch started at (" + x + ", " + y + ")");

                // Only acts during playback; in other states the touch is taken but ignored.
                if (playbackActive) {
                    Gdx.app.debug(TAG, "resetButton when playbackactive");
                    if (confirmActive || modeSelectorActive) {
                        Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                        return false;
                    }

                    // Drops the recording and rewinds the PCM to the start, back to idle free
                    // play.
                    recordingTimeStamps = new Array<RecordingTimeStamp>();
                    recordingActive = false;
                    recordingDone   = false;
                    recordingTime   = 0.0f;
                    mainApp.getPlatformAPI().setPCMTime(0.0f, true);

                    playbackActive = false;
                    freeplayActive = true;

                    resetButton.setVisible(false);
                    recordButton.setVisible(true);
                    recordButton.invalidate();

                }

                return true;
            }
        });

        // BackToMainMenuConfirm
        confirm = assetManager.get("textures/backtomainmenuconfirm.png", Texture.class);
        // Local; it scales the dialog to the full stage width, keeping the 1080x545 aspect.
        float confirmScaling = stage.getWidth()/(float)CONFIRM_ORIGINAL_WIDTH;
        confirmHeight  = CONFIRM_ORIGINAL_HEIGHT * confirmScaling;
        confirmWidth   = CONFIRM_ORIGINAL_WIDTH * confirmScaling;
        // Centres the dialog vertically.
        confirmYpos = (stage.getHeight()-confirmHeight)/2.0f;

        // Mode selector
        modeSelector = assetManager.get("textures/modeselector.png", Texture.class);
        float modeSelectorScaling = stage.getWidth()/(float)MODESELECTOR_ORIGINAL_WIDTH;
        modeSelectorHeight  = MODESELECTOR_ORIGINAL_HEIGHT * modeSelectorScaling;
        modeSelectorWidth   = MODESELECTOR_ORIGINAL_WIDTH * modeSelectorScaling;
        // Centres the mode selector vertically.
        modeSelectorYpos = (stage.getHeight()-modeSelectorHeight)/2.0f;

        // Mid-row feature buttons
        // ShaderMixer
        gfxButton = new Button(  new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-off.png", Texture.class))),
                                 new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-on.png", Texture.class))),
                                 new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-on.png", Texture.class ))));

        // Scaled like the other buttons, and it is the size template for every effect button in
        // the shader panel.
        gfxButton.setSize(gfxButton.getWidth() * scaleFactor, gfxButton.getHeight() * scaleFactor);
        stage.addActor(gfxButton);
        // Placed a quarter width from the left, 1.5 header heights below the stage top.
        gfxButton.setPosition(gfxButton.getWidth()/4.0f, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight());
        gfxButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                // Opening one panel closes the other two. Their remove methods uncheck their
                // toggles, which keeps only one toggle checked.
                if (((Button) actor).isChecked()) {
                    removeCountryFxMixer();
                    removeLiquidFxMixer();
                    addShaderMixer();
                } else {
                    removeShaderMixer();
                }
            }});

        // CountryFxMixer
        countryFxButton = new Button( new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-off.png", Texture.class))),
                                      new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-on.png", Texture.class))),
                                      new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-on.png", Texture.class))));

        countryFxButton.setSize(countryFxButton.getWidth() * scaleFactor, countryFxButton.getHeight() * scaleFactor);
        stage.addActor(countryFxButton);
        // Stacked under gfxButton with a gap of a quarter button height.
        countryFxButton.setPosition(countryFxButton.getWidth()/4.0f, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight() - countryFxButton.getHeight()/4.0f - countryFxButton.getHeight());
        countryFxButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                if (((Button) actor).isChecked()) {
                    removeShaderMixer();
                    removeLiquidFxMixer();
                    addCountryFxMixer();
                } else {
                    removeCountryFxMixer();
                }
            }});

        // FlowFxMixer
        liquidFxButton  = new Button( new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-off.png", Texture.class))),
                                      new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-on.png", Texture.class))),
                                      new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-on.png", Texture.class))));

        liquidFxButton.setSize(liquidFxButton.getWidth() * scaleFactor, liquidFxButton.getHeight() * scaleFactor);
        stage.addActor(liquidFxButton);
        // Third in the stack, with the same quarter-height gap.
        liquidFxButton.setPosition(liquidFxButton.getWidth()/4.0f, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight() - countryFxButton.getHeight()/4.0f - countryFxButton.getHeight() - liquidFxButton.getHeight()/4.0f - liquidFxButton.getHeight());
        liquidFxButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                if (((Button) actor).isChecked()) {
                    removeShaderMixer();
                    removeCountryFxMixer();
                    addLiquidFxMixer();
                } else {
                    removeLiquidFxMixer();
                }
            }});

        // Shared by both sliders: background track and knob textures.
        Slider.SliderStyle sliderStyle =  new Slider.SliderStyle(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-bgr.png", Texture.class))),
                                                                 new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-knob.png", Texture.class))));

        // Control 1 for vfx effects
        effectSlider1 = new Slider(0, 1, 0.01f, false, sliderStyle);
        // Width leaves 1.5 toggle widths free on each side; the height matches the toggle.
        effectSlider1.setSize(Gdx.graphics.getWidth() - gfxButton.getWidth()*3, gfxButton.getHeight());
        effectSlider1.setVisible(false);
        // Since the slider is as tall as gfxButton (g), the rows below 0.75 header heights from
        // the top fall at 1.25g steps: label 1 at 1.25g, slider 1 at 2.5g, label 2 at 3.75g,
        // slider 2 at 5g.
        effectSlider1.setPosition(Gdx.graphics.getWidth()/2-effectSlider1.getWidth()/2.0f,
                Gdx.graphics.getHeight()-headerHeight*0.75f-effectSlider1.getHeight()*2.0f-gfxButton.getHeight()*2.0f/4.0f);

        effectSlider1.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                // Changes only a control value; render passes it to the shader as a uniform next
                // frame, so no recompile is needed.
                SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, ((Slider) actor).getValue());
            }
        });

        stage.addActor(effectSlider1);

        effectSlider2 = new Slider(0, 1, 0.01f, false, sliderStyle);
        effectSlider2.setSize(Gdx.graphics.getWidth()-gfxButton.getWidth()*3, gfxButton.getHeight());
        effectSlider2.setVisible(false);
        effectSlider2.setPosition(Gdx.graphics.getWidth()/2-effectSlider2.getWidth()/2.0f,
                Gdx.graphics.getHeight()-headerHeight*0.75f-effectSlider2.getHeight()*4.0f-gfxButton.getHeight()*4.0f/4.0f);

        effectSlider2.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                // Writes the second control; its name is set by the effect listener before the
                // slider is shown.
                SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, ((Slider) actor).getValue());
            }
        });

        stage.addActor(effectSlider2);

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        // Labels use the app's normal font in white.
        labelStyle.font = mainApp.fontNormal;
        labelStyle.fontColor = new Color( 0xffffffff);

        sliderLabel1 = new Label("temp", labelStyle);
        sliderLabel1.setAlignment(Align.left);
        sliderLabel1.layout();

        // Labels never take touches, so the slider under or near them stays reachable.
        sliderLabel1.setTouchable(Touchable.disabled);
        sliderLabel1.setVisible(false);
        stage.addActor( sliderLabel1 );
        sliderLabel1.setPosition(Gdx.graphics.getWidth()/2-effectSlider1.getWidth()/2.0f,
                Gdx.graphics.getHeight()-headerHeight*0.75f-effectSlider1.getHeight()-gfxButton.getHeight()/4.0f);

        sliderLabel2 = new Label("temp", labelStyle);
        sliderLabel2.setAlignment( Align.left );
        sliderLabel2.layout();

        sliderLabel2.setTouchable(Touchable.disabled);
        sliderLabel2.setVisible(false);
        stage.addActor( sliderLabel2 );
        sliderLabel2.setPosition(Gdx.graphics.getWidth()/2-effectSlider2.getWidth()/2.0f,
                Gdx.graphics.getHeight()-headerHeight*0.75f-effectSlider2.getHeight()*3.0f-gfxButton.getHeight()*3.0f/4.0f);

        // Effect shader helper textures, bound in render when the shader declares u_texture_fx or
        // u_texture_noise.
        kernelFxTexture = assetManager.get("textures/kernel256.png", Texture.class);
        noiseTexture    = assetManager.get("textures/noise.png", Texture.class);

        // Initialize the trimmer
        mainApp.getPlatformAPI().trimmerRun(0, null);
    }

    /**
     * Ends a recording from three places: the stop button, the time limit, and a failed export in
     * free jam mode. It switches to looped playback from the first stamp, stops the speed and puts
     * the reset button where the stop button was.
     */
    void endRecording() {
        recordingActive = false;
        recordingDone = true;
        playbackActive = true;
        playbackTime = 0;
        playbackIndex = 0;
        // Speed 0 halts the audio until playback applies the first recorded stamps.
        mainApp.getPlatformAPI().setPCMSpeed(0.0f, true);
        stopButton.setVisible(false);
        resetButton.setVisible(true);
        resetButton.invalidate();
    }

    @Override
    public void dispose() {
        // Only the skin is released here; LeaveEditScreen calls this after clearing the stage.
        Gdx.app.log(TAG, "EditScreen: dispose");

        skin.dispose();
    }

    /**
     * Runs in this order each frame: the export state machine (which may return early), stage
     * actions, touchpad input and recording in free jam, recording playback or preset playback,
     * header keys, the video frames through the effect shader, status text, the stage, then one
     * overlay branch and the scroller. Overlays come after stage.draw so they cover the actors.
     */
    @Override
    public void render(float deltaTime) {
        // Clears to black each frame before drawing.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        // Exporting
        if (exportVideoActive)  {
            // Draw the "loading" screen background
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            // Each corner phase advances by freq times delta; the sine is mapped from -1..1 to a
            // 0..1 lerp factor.
            for(int i=0;i<4;i++) {
                lerpPhase[i]+=lerpFreq[i]*deltaTime;
                currentColor[i] = new Color(fromColor[i]);
                currentColor[i].lerp( toColor[i], MathUtils.sin(lerpPhase[i])*0.5f+0.5f );
            }
            // ShapeRenderer's four-colour rect takes bottom-left, bottom-right, top-right and
            // top-left corner colours, giving a shifting gradient.
            shapeRenderer.rect(0,0,stage.getWidth(), stage.getHeight(), currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
            shapeRenderer.end();

            // Status 0 means no export is running yet, so it is started on this frame.
            if (mainApp.getPlatformAPI().getExportStatus()==0) {
                // Start export if not running yet
                Gdx.app.debug(TAG, "Starting video export");

                // Release effect shader, if any
                if (effectShaderProgram != null) {
                    // GL objects are released before the export begins; setSpriteBatchShader
                    // rebuilds the shader from scratch once normal drawing resumes.
                    effectShaderProgram.dispose();
                    effectShaderProgram = null;
                }

                if (previewVideoFrame != null) {
                    previewVideoFrame.dispose();
                    previewVideoFrame = null;
                }
                if (fullVideoFrame != null) {
                    fullVideoFrame.dispose();
                    fullVideoFrame = null;
                }

                // Passes the recording or preset plus the current symbols, controls and effect
                // textures, so the export can reproduce the same effect setup.
                mainApp.getPlatformAPI().exportVideo(30, recordingTimeStamps, presetEffects, SpriteBatchShaderBuilder.getInstance().getSymbolArray(),
                                                     SpriteBatchShaderBuilder.getInstance().getControls(), kernelFxTexture, noiseTexture);

                // A fresh camera sized to the screen for the progress view.
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

                exportProgressRotation = 0;

                startScroller("Exporting high quality video to the gallery.. Please wait, this will take a while..");
                // Nothing else is drawn on the frame an export starts.
                return;
            } else if (mainApp.getPlatformAPI().getExportStatus()== 3) {
                // Export failed
                exportVideoActive = false;
                // The recording plays again, with the sound the export start stopped.
                if (mode==0) {
                    // In free jam the recording still exists, so endRecording puts the screen back
                    // into looped playback.
                    endRecording();
                }
                // Audio was stopped when the export was requested.
                mainApp.getPlatformAPI().startPCMplayback();
                startScroller("Error exporting video - check storage space.");
                // Zero means idle, so a later export starts cleanly.
                mainApp.getPlatformAPI().setExportStatus(0);
                // A details message the runner set just before failing must not replace this one.
                mainApp.getPlatformAPI().setExportStatusDetails(0);
                // Reports the failure to the platform's event tracking.
                mainApp.getPlatformAPI().sendErrorEvent("export_failed");
            }


            // After a failure the status was reset to 0, so this branch still draws one progress
            // frame; later frames skip the export block since exportVideoActive is false.
            if (mainApp.getPlatformAPI().getExportStatus()!= 2) {
                // Export not completed yet - show the progress
                if (mainApp.getPlatformAPI().getExportStatusDetails()==1) {
                    // Detail 1 shows a one-time message; it is reset to 0 so the message and the
                    // event happen once.
                    startScroller("Speed optimizations work on this hardware.. Great!");
                    mainApp.getPlatformAPI().setExportStatusDetails(0);
                    mainApp.getPlatformAPI().sendStatusEvent("optimized_export");
                } else if (mainApp.getPlatformAPI().getExportStatusDetails()==2) {
                    // Detail 2 is the slow-path notice, also shown once.
                    startScroller("Speed optimizations not applicable on this hardware.. Export works but will be very slow. Sorry!");
                    mainApp.getPlatformAPI().setExportStatusDetails(0);
                    mainApp.getPlatformAPI().sendStatusEvent("failover_export");
                }

                // Guard for a missing batch before drawing progress.
                if (batch==null) {
                    batch = new SpriteBatch();
                }

                openGLCam.update();
                batch.setProjectionMatrix(openGLCam.combined);

                batch.begin();
                mainApp.fontNormal.setColor(1,1,1,1);
                // -1 means the exporter has no progress yet and shows "Analyzing.."; otherwise a
                // fraction such as 0.427 shows as "42%", truncated.
                float progressValue = mainApp.getPlatformAPI().getExportProgress();
                String shownProgress = "Analyzing..";
                if (progressValue!=-1) {
                    shownProgress = Integer.toString((int)(progressValue*100.0f))+"%";
                }
                mainApp.fontNormal.draw( batch, shownProgress , Gdx.graphics.getWidth()/2-Gdx.graphics.getWidth()*0.4f, Gdx.graphics.getHeight()/2.0f, Gdx.graphics.getWidth()*0.8f, Align.center, true);

                // The ball is scaled to half the shorter screen side. On 1080x1920 with a 512 px
                // texture the scale is 0.5*1080/512, about 1.05, applied around the texture centre
                // so it stays centred.
                float progressScale = 0.5f*Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight())/(float)progress.getWidth();

                // Rotate the export progress ball
                batch.draw(progress, Gdx.graphics.getWidth()/2-progress.getWidth()/2, Gdx.graphics.getHeight()/2-progress.getHeight()/2,
                           progress.getWidth()/2, progress.getHeight()/2,
                           progress.getWidth(), progress.getHeight(),
                           progressScale, progressScale, exportProgressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false );

                batch.end();
                // batch.draw takes rotation in degrees, so the ball turns 120 degrees per second
                // clockwise.
                exportProgressRotation-=deltaTime*120.0f;

                // The scroller is drawn over the progress view, because the early return skips the
                // scroller call at the end.
                drawScroller(deltaTime);
                // While exporting, no input or video drawing takes place.
                return;

            } else {
                // Export completed
                mainApp.getPlatformAPI().setExportStatus(0);
                // Export finished: the recording is discarded and the state goes back to idle.
                recordingTimeStamps.clear();
                recordingActive = false;
                recordingDone   = false;
                exportVideoActive = false;
                recordingTime   = 0.0f;
                // Free jam returns to the record button; in preset mode the exported preset is
                // dropped, so a new one must be chosen.
                if (mode==0) {
                    // Free jam - reset controls
                    playbackActive = false;
                    freeplayActive = true;
                    resetButton.setVisible(false);
                    stopButton.setVisible(false);
                    recordButton.setVisible(true);
                    recordButton.invalidate();
                } else {
                    // Preset mode - forget the preset
                    presetEffects = null;
                }

                // Audio resumes from the start after the export.
                mainApp.getPlatformAPI().startPCMplayback();
                mainApp.getPlatformAPI().setPCMTime(0.0f, true);

                startScroller("Video exported to the gallery - check notifications for the link. Now make another warp!");

                // Counted in local statistics, then reported as an event.
                LocalStats.getInstance().submitVideoExported();

                mainApp.getPlatformAPI().sendStatusEvent("export_done");
            }
        }

        // Action time steps are capped at 1/30 s, so after a 0.2 s hitch floating texts move by
        // only 0.033 s of their animation.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));

        // Only proceed with user input handling if no modal window is open
        hideInsertEffects = false;
        // Touchpad polling runs only in free jam while recording or free-playing; during playback
        // of a recording the pad is ignored.
        if (mode==0 && ( recordingActive || freeplayActive ) ) {

        	// Control parameter update from touchpad touches
            // Reset all
            for (int i = 0; i < touchPadButtonTouched.length; i++) {
                // Cleared every frame; while a modal is up nothing gets marked, so the checks
                // after the loop hold the speed at 0 and stop vibrato and warp.
                touchPadButtonTouched[i]=false;
            }
            if (!confirmActive && !modeSelectorActive) {
                boolean recordingTimeIncreased = false;
                // Polls up to five pointers; several fingers can hold different keys at once.
                for (int touchIndex = 0; touchIndex < 5; touchIndex++) {
                    if (Gdx.input.isTouched(touchIndex)) {
                        // Touchpad sits at the screen origin, so zero offsets are passed and the
                        // relative values are within the hit key.
                        touchHitInfo = resolveTouchHit(touchIndex, touchPadKeys, touchPadWidth, touchPadHeight, 0, 0);
                        if (touchHitInfo!=null)
                        {
                            // Marks the key as held for this frame; the release checks and edge
                            // detection below read this.
                            touchPadButtonTouched[touchHitInfo.button] = true;

                            // Only add recording time once, despite concurrent events
                            if (recordingActive && recordingTimeIncreased==false) {
                                // Several fingers in one frame still add the frame time only once.
                                recordingTime += deltaTime;
                                recordingTimeIncreased = true;
                            }

                            switch (touchHitInfo.button)
                            {
                                // The speed band maps xRelative 0..1 to -2..2, then squares it
                                // while keeping the sign: x 0.75 gives 1.0 and speed 1, x 0.25
                                // gives speed -1, the right edge gives 4, the middle gives 0.
                                case 0:
                                    {
                                        // Speed is input through the full band
                                        float speedInput = (touchHitInfo.xRelative-0.5f)*4.0f;
                                        // Nonlinear (squared) speed
                                        mainApp.getPlatformAPI().setPCMSpeed( Math.signum(speedInput)*speedInput*speedInput, false);

                                        // Save the speed event to timestamps if in record mode
                                        if (recordingActive) {
                                            // Records the speed the platform reports after the
                                            // set, which is what playback will re-apply at this
                                            // recording time.
                                            recordingTimeStamps.add(new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMSpeed(), false));
                                        }

                                        // Marker position and shown speed for the overlay drawn
                                        // later this frame.
                                        drawSpeedIndicator = true;
                                        drawSpeedIndicatorPosX = touchHitInfo.xRelative;
                                        realSpeed = Math.signum(speedInput)*speedInput*speedInput;

                                    }
                                    break;
                                case 1:
                                    // Time to start - only allow in touching down
                                    if (!touchPadButtonTouchedPrevious[1]) {
                                        // Only on the frame the touch begins; holding the key does
                                        // not keep rewinding.
                                        mainApp.getPlatformAPI().setPCMTime(0.0f, true);
                                        if (recordingActive) {
                                            // Position entry with value 0, so playback rewinds at
                                            // the same point.
                                            recordingTimeStamps.add(new RecordingTimeStamp(recordingTime, 0.0f, true));
                                        }
                                        drawToStartIndicator = true;
                                    }
                                    break;
                                case 2:
                                    // Time to end -  only allow in touching down
                                    if (!touchPadButtonTouchedPrevious[2]) {
                                        // Slightly less than 1
                                        mainApp.getPlatformAPI().setPCMTime(0.9999f, true);
                                        if (recordingActive) {
                                            // Position entry, matching the jump just made.
                                            recordingTimeStamps.add(new RecordingTimeStamp(recordingTime, 0.9999f, true));
                                        }
                                        drawToEndIndicator = true;
                                    }
                                    break;
                                case 3:
                                    // Vibrato
                                    if (!vibratoRunning) {
                                        // The first frame only starts the oscillator at phase 0.
                                        vibratoRunning = true;
                                        vibratoPhase = 0.0f;
                                    } else {
                                        // Phase advances 5 per second and wraps at 1, giving five
                                        // cycles per second.
                                        vibratoPhase += deltaTime * 5.0f;
                                        if (vibratoPhase >= 1.0f) {
                                            vibratoPhase -= 1.0f;
                                        }

                                        // Multiplies the current speed by 1 + 0.1 * yRelative *
                                        // sin(2 pi phase). For example, speed 1 with a full-height
                                        // touch at phase 0.25 becomes 1.1. Since the band-release
                                        // check below sets speed 0 when the speed band is not
                                        // held, vibrato only has an audible effect while a speed
                                        // is held.
                                        mainApp.getPlatformAPI().setPCMSpeed(mainApp.getPlatformAPI().getPCMSpeed() + MathUtils.sin(vibratoPhase * (float) Math.PI * 2.0f) * (touchHitInfo.yRelative * 0.1f) * mainApp.getPlatformAPI().getPCMSpeed(), false);
                                        vibratoVisualFeedback = touchHitInfo.yRelative;

                                        // Save the speed event to timestamps if recording is active
                                        if (recordingActive) {
                                            // Every vibrato step is stored, so playback repeats
                                            // the oscillation frame by frame.
                                            recordingTimeStamps.add(new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMSpeed(), false));
                                        }
                                    }
                                    break;
                                case 4:
                                    // Warp
                                    if (!warpRunning) {
                                        // The first frame only starts the warp timer.
                                        warpRunning = true;
                                        warpPhase = 0.0f;
                                    } else {
                                        // Input phase
                                        warpPhase += deltaTime;

                                        // Jumps once per full second of holding. The jump goes
                                        // back by speed * 1.25 * yRelative seconds, divided by the
                                        // buffer length to stay in position units: position 0.5,
                                        // speed 1, yRelative 0.8 and a 10 s buffer give 0.5 - 0.1
                                        // = 0.4.
                                        if (warpPhase >= 1.0f) {
                                            // Wrap the warp phase
                                            warpPhase -= 1.0f;

                                            // Jump in time relative to the speed and the touch height
                                            float currentPos = mainApp.getPlatformAPI().getPCMTime() - mainApp.getPlatformAPI().getPCMSpeed() * ((1.25f * touchHitInfo.yRelative) / mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());

                                            // Wrap to 0.0 .. 0.99
                                            float wrapped;
                                            // Wrap negative values into the same range
                                            if (currentPos < 0.0f) {
                                                // A negative result wraps from the end: -0.1 becomes
                                                // 0.9.
                                                wrapped = 1.0f - Math.abs(currentPos) % 1.0f;
                                            } else {
                                                wrapped = currentPos % 1.0f;
                                            }

                                            // Applied as a jump, in the same way as the start and
                                            // end keys.
                                            mainApp.getPlatformAPI().setPCMTime(wrapped, true);

                                            // Save the warp event to timestamps if recording is active
                                            if (recordingActive) {
                                                // Stores the position after the jump, as reported by
                                                // the platform.
                                                recordingTimeStamps.add(new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMTime(), true));
                                            }
                                        }
                                        // Updated on every held frame, including those without a
                                        // jump.
                                        warpVisualFeedback = touchHitInfo.yRelative;
                                        Gdx.app.debug(TAG, "WARPING");
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

            // Stop speed event if nothing is touched anymore
            if (touchPadButtonTouched[0]==false) {
                // Releasing the speed band halts the audio and dims the vibrato and warp area.
                mainApp.getPlatformAPI().setPCMSpeed(0.0f, false);
                hideInsertEffects = true;
                drawSpeedIndicator = false;
            }


            // Stop vibrato event if nothing is touched anymore
           if (touchPadButtonTouched[3]==false) {
               // Lifting the finger ends vibrato; the next touch starts over at phase 0.
               vibratoRunning = false;
           }

           // Stop warp event if nothing is touched anymore
           if (touchPadButtonTouched[4]==false) {
               // Lifting the finger ends warp; the next hold waits another full second before
               // jumping.
               warpRunning = false;
           }

           // The limit counts touch time only; at 30 seconds of held keys the recording ends and
           // playback starts.
           if (recordingActive && recordingTime >= maxRecordingTime) {
               endRecording();
           }

           // Save touch states for edge detection
           for(int i=0;i<touchPadButtonTouched.length;i++) {
               // Copied last, so the next frame can tell a new touch from a held one.
               touchPadButtonTouchedPrevious[i] = touchPadButtonTouched[i];
           }

        }

        // Playback
        if (mode==0 && playbackActive) {
            // Replay runs only while no overlay is up.
            if (!confirmActive && !modeSelectorActive) {
                // Play back from recording timestamps
                playbackTime += deltaTime;

                // Loops once playback passes the last stamp. This relies on the list holding the
                // start stamp that the record button always adds first.
                if (playbackTime > recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime) {
                    playbackTime = 0.0f;
                    playbackIndex = 0;
                }

                // Applies every stamp due since the last frame, in order. For stamps at 0.0
                // (position), 0.5 (speed 1) and 1.0 (speed 0), the first frame applies the
                // position, a frame at 0.6 applies the speed 1 entry, and past 1.0 the loop
                // rewinds and re-applies the position at time 0.
                for (int i = playbackIndex; i < recordingTimeStamps.size && recordingTimeStamps.get(i).presentationTime <= playbackTime; i++) {
                    if (recordingTimeStamps.get(i).resetTime) {
                        // A flagged stamp is a position jump; any other stamp stores a speed in
                        // the same field.
                        mainApp.getPlatformAPI().setPCMTime(recordingTimeStamps.get(i).pcmTime, true);
                    } else {
                        mainApp.getPlatformAPI().setPCMSpeed(recordingTimeStamps.get(i).pcmTime, false);
                    }
                    playbackIndex++;
                }
            }
        }


        // Preset effects
        if (mode==1) {
            // Nothing plays until a preset button is checked, which creates presetEffects.
            if (!confirmActive && !modeSelectorActive && presetEffects!=null) {
                // The preset turns its own clock, the current position and the buffer's wrap
                // limits into one event: either a position or a speed, plus a flag saying the
                // sequence ended.
                PresetEvent presetEvent = presetEffects.getSourceTimeFloat(playbackTime, mainApp.getPlatformAPI().getPCMTime(), mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds(), mainApp.getPlatformAPI().wrappedBegin(), mainApp.getPlatformAPI().wrappedEnd());
                if (presetEvent.time) {
                    mainApp.getPlatformAPI().setPCMTime(presetEvent.pcmSpeedOrTime, true);
                } else {
                    mainApp.getPlatformAPI().setPCMSpeed(presetEvent.pcmSpeedOrTime, false);
                }
                // The preset clock advances after the event is read, so the first event uses time
                // 0.
                playbackTime += deltaTime;
                // At the end of the sequence the clock and position go back to the preset start
                // and "repeated" is shown for one second.
                if (presetEvent.reset) {
                    playbackTime = 0.0f;
                    mainApp.getPlatformAPI().setPCMTime(presetEffects.getSourceStartTimeFloat(), true);
                    drawRepeatTextTime = 1.0f;
                }
            }

        }

        // Header keys are polled whenever no overlay is up, in both modes.
        if (!confirmActive && !modeSelectorActive) {
            for (int touchIndex = 0; touchIndex < 5; touchIndex++) {
                if (Gdx.input.isTouched(touchIndex)) {

                    // header buttons
                    touchHitInfo = resolveTouchHit(touchIndex, headerKeys, headerWidth, headerHeight, 0, headerYpos);
                    if (touchHitInfo!=null)
                    {
                        // Hit-tested with the header's y offset, since it sits at the top of the
                        // screen.
                        switch (touchHitInfo.button) {
                            case 0:
                                // Opens the leave dialog and stops the audio speed.
                                confirmActive = true;
                                mainApp.getPlatformAPI().setPCMSpeed(0.0f, false);
                                break;
                            case 1:
                                // Export needs something to export: a chosen preset in mode 1 or
                                // at least one timestamp in mode 0. These breaks leave the switch
                                // with only a message shown.
                                if (mode==1) {
                                    // Preset mode
                                    if (presetEffects==null) {
                                        startScroller("Select preset first!");
                                        break;
                                    }
                                } else if (mode==0) {
                                    if (recordingTimeStamps.size==0) {
                                        startScroller("Record something first!");
                                        break;
                                    }
                                }

                                // Audio is halted before the export takes over; export completion
                                // or failure starts it again.
                                mainApp.getPlatformAPI().stopPCMplayback();
                                mainApp.getPlatformAPI().setPCMSpeed(0.0f, true);
                                if (mode==0) {
                                    // Essentially end recording
                                    recordingActive = false;
                                    // In free jam the recording stops, but its timestamps are kept
                                    // for the export.
                                    playbackActive  = false;
                                } else {
                                    // Export from a copy of the preset effects
                                    presetEffects = presetEffects.duplicate();
                                }

                                // From the next frame render runs the export branch and starts it
                                // with status 0.
                                exportVideoActive = true;

                                if (mode==0) {
                                    mainApp.getPlatformAPI().sendFeatureEvent("start_export");
                                } else if (mode==1) {
                                    mainApp.getPlatformAPI().sendFeatureEvent("start_export");
                                }

                                break;
                        }

                    }
                }
            }
        }

        /* Batch for video etc... */
        if (batch == null) {
            // Guards against a missing batch, for example on the first frame.
            batch = new SpriteBatch();
        }
        // Created lazily the first time normal drawing runs.
        if (openGLCam == null) {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);

        // Video frames are drawn in this batch pass with the effect shader; text follows in a
        // second pass.
        batch.begin();
                
        // The previous frame's texture is freed before loading a new one, so only one preview
        // texture is alive.
        if (previewVideoFrame != null) {
            previewVideoFrame.dispose();
            previewVideoFrame = null;
        }

        // Load the preview frame if available
        FileHandle f = Gdx.files.absolute(mainApp.getPlatformAPI().getVideoCacheFramePath());
        // The cache frame is optional; without the file, only the trimmer frame can appear.
        if (f.exists()) {
            previewVideoFrame  = new Texture(f);
            // Linear filtering and mirrored wrap suit shaders that sample outside 0..1.
            previewVideoFrame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            previewVideoFrame.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        }

        if (previewVideoFrame != null) {
            int frameW = previewVideoFrame.getWidth();
            int frameH = previewVideoFrame.getHeight();

            int drawableSizeW = Gdx.graphics.getWidth();
            // Video area is the screen between the touchpad and the header.
            int drawableSizeH = Gdx.graphics.getHeight()-(int)touchPadHeight-(int)headerHeight;

            // Check frame dimensions and rescale accordingly
            float targetX=0.0f;
            float targetY=0.0f;

            int targetW;
            int targetH;


            // Landscape fills the width and centres vertically. A 1920x1080 frame in a 1080x1080
            // area gets targetH 607 and targetY 236; portrait frames fill the height and centre
            // horizontally.
            if (frameW>frameH) {
                targetW = drawableSizeW;
                targetH = (int)(frameH/(float)frameW*(float)drawableSizeW);
                targetY = (drawableSizeH-targetH)/2;
            } else {
                targetW = (int)(frameW/(float)frameH*(float)drawableSizeH);
                targetH = drawableSizeH;
                targetX = (drawableSizeW-targetW)/2;
            }
            // This runs first because SpriteBatch.setShader inside begin binds the program, so the
            // uniform calls below reach it.
            setSpriteBatchShader();

            // Update LOTS of uniforms if available for the shader
            if (effectShaderProgram.hasUniform("iAspect")) {
                // Every uniform is checked first, since the program varies with the chosen effects
                // and setting an undeclared uniform fails with ShaderProgram's default pedantic
                // mode.
                effectShaderProgram.setUniformf("iAspect", targetW/(float)targetH);
            }
            if (effectShaderProgram.hasUniform("iGlobalTime")) {
                // PCM position times buffer length gives seconds, so time-based effects follow the
                // audio position, including when it runs backwards.
                effectShaderProgram.setUniformf("iGlobalTime", mainApp.getPlatformAPI().getPCMTime()*mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());
            }

            // Scales the shorter side: 1080x607 gives (1, 0.562), and a portrait area gives (w/h,
            // 1).
            if (targetW>targetH) {
                if (effectShaderProgram.hasUniform("u_resmult")) {
                    effectShaderProgram.setUniformf("u_resmult", 1.0f, (float)targetH/(float)targetW );
                }
            } else {
                if (effectShaderProgram.hasUniform("u_resmult")) {
                    effectShaderProgram.setUniformf("u_resmult", (float)targetW/(float)targetH, 1.0f );
                }
            }
            // Update controller variables
            for (Map.Entry<String, Float> entry : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) {
                // Sends every control the shader declares, including current slider values, every
                // frame.
                if (effectShaderProgram.hasUniform(entry.getKey())) {
                    effectShaderProgram.setUniformf(entry.getKey(), entry.getValue());
                }
            }

            if (effectShaderProgram.hasUniform("u_texture_fx")) {
                // Samplers use units 1 and 2 so unit 0 stays free for the batch's own video
                // texture.
                effectShaderProgram.setUniformi("u_texture_fx", 1);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
                kernelFxTexture.bind();
                // Reactivates unit 0, since the batch binds its texture on the active unit.
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            }

            if (effectShaderProgram.hasUniform("u_texture_noise")) {
                effectShaderProgram.setUniformi("u_texture_noise", 2);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
                noiseTexture.bind();
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            }
            // Width and height are derived from the margins, so the frame stays centred in the
            // video area.
            batch.draw(previewVideoFrame, targetX, touchPadHeight+targetY, drawableSizeW-targetX*2.0f, drawableSizeH-targetY*2.0f);
        }

        // Decode and draw the full video frame if the trimmer has a frame
        if (mainApp.platformAPI.trimmerGetLastFramePresentationUs(0) != -1) {
            // A frame presentation time other than -1 means the trimmer has produced a frame; its
            // original size sizes the texture.
            frameW = (int)mainApp.getPlatformAPI().trimmerGetOrigSize(0).x;
            frameH = (int)mainApp.getPlatformAPI().trimmerGetOrigSize(0).y;

            // Creates the decode target only once, at this first size.
            validateFullVideoFrame();
            mainApp.getPlatformAPI().trimmerSetSize(0, frameW, frameH);

            // Decodes at trimmer begin plus the PCM position in seconds, so the video frame
            // follows the audio position, writing straight into the texture's GL handle.
            apiResult = mainApp.getPlatformAPI().trimmerDecodeFrame(0, true, mainApp.getPlatformAPI().trimmerGetBegin(0) + mainApp.getPlatformAPI().getPCMTime()*mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds(), fullVideoFrame.getTextureObjectHandle(), null);

            // Only a result of 1 draws; any other result restarts the warm-up count below.
            if (apiResult == 1) {
                // Skip the first decoded frames
                if (fullFrameDelay--<0) {
                    // The texture size, rather than the trimmer size, sets the aspect here.
                    int drawableSizeW = fullVideoFrame.getWidth();
                    int drawableSizeH = fullVideoFrame.getHeight();
                    int visibleWidth = Gdx.graphics.getWidth();
                    int visibleHeight = Gdx.graphics.getHeight() - (int) touchPadHeight-(int)headerHeight;
                    // Scale video frames to the screen size area
                    int frameWindowW, frameWindowH;
                    float windowX = 0.0f, windowY = 0.0f;
                    // Same fit rule as the preview: landscape fills the width, portrait fills the
                    // height, centred in the free axis.
                    if (drawableSizeW > drawableSizeH) {
                        frameWindowW = visibleWidth;
                        frameWindowH = (int) ((float) drawableSizeH / (float) drawableSizeW * (float) visibleWidth);
                        windowY = (visibleHeight - frameWindowH)/2;
                    } else {
                        frameWindowW = (int) ((float) drawableSizeW / (float) drawableSizeH * (float) visibleHeight);
                        frameWindowH = visibleHeight;
                        windowX = (visibleWidth - frameWindowW)/2;
                    }
                    // Same shader and uniforms as the preview, since this may be the only frame
                    // drawn.
                    setSpriteBatchShader();

                    // Update LOTS of uniforms if available for the shader
                    if (effectShaderProgram.hasUniform("iAspect")) {
                        effectShaderProgram.setUniformf("iAspect", frameWindowW / (float) frameWindowH);
                    }
                    if (effectShaderProgram.hasUniform("iGlobalTime")) {
                        effectShaderProgram.setUniformf("iGlobalTime", mainApp.getPlatformAPI().getPCMTime()*mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());
                    }

                    if (frameWindowW > frameWindowH) {
                        if (effectShaderProgram.hasUniform("u_resmult")) {
                            effectShaderProgram.setUniformf("u_resmult", 1.0f, (float) frameWindowH / (float) frameWindowW );
                        }
                    } else {
                        if (effectShaderProgram.hasUniform("u_resmult")) {
                            effectShaderProgram.setUniformf("u_resmult", (float) frameWindowW / (float) frameWindowH, 1.0f );
                        }
                    }

                    // Update controller variables
                    for (Map.Entry<String, Float> entry : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) {
                        if (effectShaderProgram.hasUniform(entry.getKey())) {
                            effectShaderProgram.setUniformf(entry.getKey(), entry.getValue());
                        }
                    }

                    // Drawn after the preview in the same batch, so it covers the preview once
                    // decoding works.
                    batch.draw(fullVideoFrame, windowX, touchPadHeight+windowY, visibleWidth-windowX*2.0f, visibleHeight-windowY*2.0f);

                }

            } else {
                // A failed decode restarts the warm-up, so the next successful decodes are skipped
                // again.
                fullFrameDelay = 3;
            }

        }

        // Default shader for everything drawn after the video.
        batch.setShader(null);

        batch.end();

        // Second pass for status text without the effect shader.
        batch.begin();

        if (recordingActive) {
            // Shows time left in red, for example "Recording - 12.50 sec left".
            String recordingMsg = String.format("Recording - %.2f sec left", maxRecordingTime-recordingTime);

            mainApp.fontNormal.setColor(1.0f,0.0f,0.0f,1.0f);
            mainApp.fontNormal.draw( batch, recordingMsg , Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.4f, recordButton.getY() + recordButton.getHeight() * 1.2f + mainApp.fontNormal.getCapHeight(), Gdx.graphics.getWidth() * 0.8f, Align.center, true);
        } else if (playbackActive) {
            // Shows the loop clock in white during playback.
            String playbackMsg = String.format("Playback - %.2f sec", playbackTime);

            mainApp.fontNormal.setColor(1.0f,1.0f,1.0f,1.0f);
            mainApp.fontNormal.draw( batch, playbackMsg , Gdx.graphics.getWidth()/2-Gdx.graphics.getWidth()*0.4f, recordButton.getY() + recordButton.getHeight()*1.2f+mainApp.fontNormal.getCapHeight(), Gdx.graphics.getWidth()*0.8f, Align.center, true);
        }


        batch.end();

        // Actors are drawn above the video; the overlays below are drawn above the actors.
        stage.draw();

        // Only one overlay branch runs; the order gives the confirm dialog priority over the mode
        // selector, then preset mode, then playback.
        if (confirmActive) {
            // Dim the screen behind the confirm dialog
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            // Blending is needed for the 80% black dim to show the scene through it.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.8f);
            shapeRenderer.rect(0.0f, 0.0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            batch.begin();
            // The dialog is drawn and hit-tested in the same pass.
            batch.draw(confirm, 0, confirmYpos, confirmWidth, confirmHeight);
            for (int touchIndex = 0; touchIndex < 5; touchIndex++) {
                if (Gdx.input.isTouched(touchIndex)) {
                    // Confirm keys are tested with the dialog's y offset.
                    touchHitInfo = resolveTouchHit(touchIndex, confirmKeys, confirmWidth, confirmHeight, 0, confirmYpos);
                    if (touchHitInfo!=null){
                        switch (touchHitInfo.button) {
                            // The right half leaves the screen; the left half closes the dialog.
                            case 0:
                                // Return to main menu
                                LeaveEditScreen();
                                break;
                            case 1:
                                // Continue editing
                                confirmActive = false;
                                break;
                        }
                    }
                }
            }
            batch.end();
        } else if (modeSelectorActive) {
            // Same dimming as the confirm dialog.
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.8f);
            shapeRenderer.rect(0.0f, 0.0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            batch.begin();
            batch.draw(modeSelector, 0, modeSelectorYpos, modeSelectorWidth, modeSelectorHeight);
            for (int touchIndex = 0; touchIndex < 5; touchIndex++) {
                if (Gdx.input.isTouched(touchIndex)) {
                    touchHitInfo = resolveTouchHit(touchIndex, modeSelectorKeys, modeSelectorWidth, modeSelectorHeight, 0, modeSelectorYpos);
                    if (touchHitInfo!=null) {
                        switch (touchHitInfo.button) {
                            case 0:
                                // Free jam allows the PCM position to wrap; preset mode gets its
                                // wrap setting from each preset.
                                mainApp.getPlatformAPI().setAllowWrapping(true);
                                // Freejam
                                modeSelectorActive = false;
                                // Mode 0 enables the touchpad and the record button.
                                mode = 0;

                                // Hides any message still scrolling.
                                stopScroller();

                                mainApp.getPlatformAPI().sendFeatureEvent("freejam");

                                break;
                            case 1:
                                // Presets
                                setPresetMode();
                                // setPresetMode builds the preset panel before the selector
                                // closes.
                                modeSelectorActive = false;
                                stopScroller();

                                mainApp.getPlatformAPI().sendFeatureEvent("presets");

                                break;
                        }
                    }
                }
            }
            batch.end();
        } else if (mode==1) {
            // Preset mode .. Draw play position indicator always
            drawPresetPlayPosIndicator(deltaTime);
        } else if (playbackActive) {
            // During playback the touchpad is dimmed, because touchpad input is ignored.
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.8f);
            shapeRenderer.rect(0.0f, 0.0f, Gdx.graphics.getWidth(), touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

        } else {
            // The speed band is not held, so vibrato and warp are dimmed as inactive.
            if (hideInsertEffects) {
                // Semitransparent rect to visualize insert mode
                shapeRenderer.setProjectionMatrix(openGLCam.combined);

                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.25f);
                // Key-relative rectangle scaled to touchpad pixels.
                shapeRenderer.rect(hideRect.x*touchPadWidth, hideRect.y*touchPadHeight, hideRect.width*touchPadWidth, hideRect.height*touchPadHeight);
                shapeRenderer.end();
                Gdx.gl.glDisable(GL20.GL_BLEND);

                // The start and end highlights and the position marker still show in either case.
                drawToStartAndtoEndIndicators();

                // ..Draw play position indicator always
                drawFreePlayPosIndicator();


            } else
            {
                drawToStartAndtoEndIndicators();

                // ..Draw play position indicator always
                drawFreePlayPosIndicator();


                // Marker for the speed touch: a bar 2% of the pad wide over the speed band, plus
                // the speed as text.
                if (drawSpeedIndicator) {
                    shapeRenderer.setProjectionMatrix(openGLCam.combined);

                    Gdx.gl.glEnable(GL20.GL_BLEND);
                    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                    shapeRenderer.setColor(1f, 1f, 1, 0.5f);
                    // Bar centred on the touch x, from the pad bottom to the top of the speed key.
                    shapeRenderer.rect((drawSpeedIndicatorPosX - 0.01f) * touchPadWidth, 0.0f, touchPadWidth * 0.02f, touchPadHeight * 0.335f);
                    shapeRenderer.end();
                    Gdx.gl.glDisable(GL20.GL_BLEND);

                    String realSpeedStr = String.format("%.2fx", realSpeed);
                    GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, realSpeedStr);
                    batch.begin();
                    mainApp.fontNormal.setColor(new Color(0xffffffff));
                    // Text centred in the right column (0.77 to 0.999 of the width) at 0.831 of
                    // the pad height, the middle of the position widget.
                    mainApp.fontNormal.draw(batch, realSpeedStr, touchPadWidth * 0.77f + (touchPadWidth * 0.229f - layout.width) * 0.5f, touchPadHeight * 0.831f + layout.height * 0.5f);
                    batch.end();

                }

                // Vibrato key fills from the bottom to the finger's height.
                if (vibratoRunning) {
                    shapeRenderer.setProjectionMatrix(openGLCam.combined);

                    Gdx.gl.glEnable(GL20.GL_BLEND);
                    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                    shapeRenderer.setColor(1f, 1f, 1, 0.5f);
                    shapeRenderer.rect(touchPadKeys[3].x * touchPadWidth, touchPadKeys[3].y * touchPadHeight, touchPadKeys[3].width * touchPadWidth, touchPadKeys[3].height * vibratoVisualFeedback * touchPadHeight);
                    shapeRenderer.end();
                    Gdx.gl.glDisable(GL20.GL_BLEND);
                }

                // Warp key fills the same way.
                if (warpRunning) {
                    shapeRenderer.setProjectionMatrix(openGLCam.combined);

                    Gdx.gl.glEnable(GL20.GL_BLEND);
                    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                    shapeRenderer.setColor(1f, 1f, 1, 0.5f);
                    shapeRenderer.rect(touchPadKeys[4].x * touchPadWidth, touchPadKeys[4].y * touchPadHeight, touchPadKeys[4].width * touchPadWidth, touchPadKeys[4].height * warpVisualFeedback * touchPadHeight);
                    shapeRenderer.end();
                    Gdx.gl.glDisable(GL20.GL_BLEND);
                }
            }
        }
        // Scrolling status messages (drawn after the modal views so they stay visible)
        drawScroller(deltaTime);

    }

    /** Input representation for touches and clicks */
    TouchHitInfo touchHitInfo;

    // Highlight the start/end buttons for one frame after they are touched
    void drawToStartAndtoEndIndicators() {

        if (drawToStartIndicator) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1f, 1f, 1, 0.5f);
            shapeRenderer.rect(touchPadKeys[1].x * touchPadWidth, touchPadKeys[1].y * touchPadHeight, touchPadKeys[1].width * touchPadWidth, touchPadKeys[1].height * touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            // Cleared right after drawing; because the flag is set only on touch-down, the
            // highlight lasts one frame.
            drawToStartIndicator = false;
        }

        if (drawToEndIndicator) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1f, 1f, 1, 0.5f);
            shapeRenderer.rect(touchPadKeys[2].x * touchPadWidth, touchPadKeys[2].y * touchPadHeight, touchPadKeys[2].width * touchPadWidth, touchPadKeys[2].height * touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            // Same one-frame highlight for the end key.
            drawToEndIndicator = false;
        }
    }


    /**
     * Scratch values shared by the two play-position indicators.
     */
    float widgetX, widgetY, widgetWidth, widgetHeight, indicatorMiddle, indicatorWidth;

    /**
     * Draws the free-jam position marker inside the upper right widget of the touchpad; a negative
     * PCM time draws nothing.
     */
    void drawFreePlayPosIndicator() {
        if (mainApp.getPlatformAPI().getPCMTime()>=0.0f) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1f, 1f, 1f, 1f);
            // On a 1080-wide pad, the widget starts at x 842.4 and is 226.8 wide; position 0.5
            // puts the marker centre 113.4 px in.
            widgetX = touchPadWidth * 0.78f;
            widgetY = touchPadHeight * 0.67f;
            widgetWidth = touchPadWidth * 0.21f;
            widgetHeight = touchPadHeight * 0.32f;
            indicatorMiddle = mainApp.getPlatformAPI().getPCMTime() * widgetWidth;
            // Marker is 1/40 of the widget width, but at least 1 px: 5.67 px in the example.
            indicatorWidth = Math.max(1.0f, widgetWidth / 40.0f);
            shapeRenderer.rect(widgetX + indicatorMiddle - indicatorWidth / 2.0f, widgetY, indicatorWidth, widgetHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
    }

    /**
     * Draws the preset position marker across nearly the whole pad width, and fades in "repeated"
     * after a loop.
     */
    void drawPresetPlayPosIndicator(float deltaTime) {
        if (mainApp.getPlatformAPI().getPCMTime()>=0.0f) {

            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1f, 1f, 1f, 1f);
            widgetX = touchPadWidth * 0.01f;
            widgetY = touchPadHeight * 0.01f;
            widgetWidth = touchPadWidth * 0.98f;
            // Reaches up to the bottom of the third preset row, so it relies on setPresetMode
            // having built that button.
            widgetHeight = presetSpeedUpDownButton.getY() * 0.98f;
            indicatorMiddle = mainApp.getPlatformAPI().getPCMTime() * widgetWidth;
            // Half as wide, relative to the widget, as the free-jam marker.
            indicatorWidth = Math.max(1.0f, widgetWidth / 80.0f);
            shapeRenderer.rect(widgetX + indicatorMiddle - indicatorWidth / 2.0f, widgetY, indicatorWidth, widgetHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            if (drawRepeatTextTime>0.0f) {
                // Counts down from 1.0, so the text fades out linearly over one second.
                drawRepeatTextTime-=deltaTime;

                GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, "repeated");

                batch.begin();
                // Alpha follows the remaining time, capped at 1.
                mainApp.fontNormal.setColor(new Color(1.0f, 1.0f, 1.0f, Math.min(drawRepeatTextTime, 1.0f)));
                mainApp.fontNormal.draw(batch, "repeated", widgetX + (widgetWidth - layout.width) * 0.5f, widgetY + (widgetHeight - layout.height) * 0.5f + layout.height);
                batch.end();

            }
        }
    }


    // Starts the scroller with new text
    void startScroller(String text) {
        drawScroller = true;

        // Starts just past the right edge.
        scrollerX = Gdx.graphics.getWidth();
        // One third of the screen width per second. On a 1080 px screen, text 2000 px wide travels
        // 3080 px in about 8.6 s before it stops.
        scrollerXSpeed = ((float)Gdx.graphics.getWidth())/3.0f;

        // Replaces any message already scrolling.
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    /**
     * Hides the message at once without waiting for it to leave.
     */
    void stopScroller() {
        drawScroller = false;
    }


    /**
     * Moves and draws the message over a dark band at the top of the screen; it does nothing until
     * the font exists.
     */
    void drawScroller(float delta) {
        if (drawScroller && getMainApp().fontNormal!=null)
        {
            // Creates the batch and camera if needed, since this can be called before normal
            // drawing has set them up.
            if (batch == null) {
                batch = new SpriteBatch();
            }
            if (openGLCam == null) {
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
            // Moves the text left by speed times frame time.
            scrollerX = scrollerX - scrollerXSpeed*delta;
            GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);

            shapeRenderer.setProjectionMatrix(openGLCam.combined);

            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.8f);
            // Band height is three text heights.
            shapeRenderer.rect(0.0f, Gdx.graphics.getHeight() - layout.height*3, Gdx.graphics.getWidth(), layout.height*3);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            openGLCam.update();
            batch.setProjectionMatrix(openGLCam.combined);

            batch.begin();

            getMainApp().fontNormal.setColor(new Color(0xffffffff));
            // Baseline one text height below the top edge.
            getMainApp().fontNormal.draw( batch, scrollerText, scrollerX, Gdx.graphics.getHeight()-layout.height);

            // Ends once the text's right end has passed the left edge.
            if ( -scrollerX > layout.width ) {
                Gdx.app.debug(TAG, "End scroll");
                drawScroller = false;
            }
            batch.end();
        }
    }


    /**
     * Switches to preset mode: it hides the record controls and touchpad and builds the panel with
     * 15 preset buttons in three rows of five.
     */
    void setPresetMode() {

        mode = 1;

        recordButton.setVisible(false);
        stopButton.setVisible(false);
        resetButton.setVisible(false);
        // The polled touchpad code only runs in mode 0, and the panel takes its place.
        touchpad.setVisible(false);

        presetPanel  =  new Image(assetManager.get("textures/presetpanel.png", Texture.class));
        // Panel height uses the same width-based scale as the other art.
        presetPanelHeight = (int)(scaleFactor* PRESETPANEL_ORIGINAL_HEIGHT);
        presetPanelWidth = stage.getWidth();

        presetPanel.setSize(presetPanelWidth, presetPanelHeight);

        stage.addActor(presetPanel);

        Gdx.app.debug(TAG, "Stage Width:"+stage.getWidth()+", Stage Height:"+stage.getHeight());
        Gdx.app.debug(TAG, "Screen Width:"+Gdx.graphics.getWidth()+", Screen Height:"+Gdx.graphics.getHeight());

        // Add the preset effect buttons
        TextureRegionDrawable trd  = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-05xchecked.png", Texture.class)));
        preset05xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-05x.png", Texture.class))),
                trd, trd);

        // Top row: 0.5x, 0.75x, 0.85x, 1x and 1.25x use effects 1 to 5.
        preset05xButton.setSize((int)(preset05xButton.getWidth()*scaleFactor), (int)(preset05xButton.getHeight()*scaleFactor));
        stage.addActor(preset05xButton);
        preset05xButton.setPosition(0, presetPanelHeight-preset05xButton.getHeight());
        // Column step shared by every preset button, taken from the first button's width.
        final float buttonWidth = preset05xButton.getWidth();
        preset05xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset05xButton changelistener");
                // The listener fires on check and on uncheck; handlePresetEffectSelection decides
                // based on the new state.
                handlePresetEffectSelection(preset05xButton, 1);
            }
        });
        Gdx.app.debug(TAG, "Button X: "+preset05xButton.getX()+", Y:"+preset05xButton.getY());
        Gdx.app.debug(TAG, "Button origin X: "+preset05xButton.getOriginX()+", origin Y:"+preset05xButton.getOriginY());

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-075xchecked.png", Texture.class)));
        preset075xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-075x.png", Texture.class))),
                                      trd, trd);

        preset075xButton.setSize(preset075xButton.getWidth()*scaleFactor, preset075xButton.getHeight()*scaleFactor);
        stage.addActor(preset075xButton);
        preset075xButton.setPosition(buttonWidth, presetPanelHeight-preset075xButton.getHeight());
        preset075xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset075xButton changelistener");
                handlePresetEffectSelection(preset075xButton, 2);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-085xchecked.png", Texture.class)));
        preset085xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-085x.png", Texture.class))),
                                      trd, trd);

        preset085xButton.setSize(preset085xButton.getWidth()*scaleFactor, preset085xButton.getHeight()*scaleFactor);
        stage.addActor(preset085xButton);
        preset085xButton.setPosition(buttonWidth*2, presetPanelHeight-preset085xButton.getHeight());
        preset085xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset1xButton changelistener");
                handlePresetEffectSelection(preset085xButton, 3);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1xchecked.png", Texture.class)));
        preset1xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1x.png", Texture.class))),
                trd, trd);

        preset1xButton.setSize(preset1xButton.getWidth()*scaleFactor, preset1xButton.getHeight()*scaleFactor);
        stage.addActor(preset1xButton);
        preset1xButton.setPosition(buttonWidth*3, presetPanelHeight-preset1xButton.getHeight());
        preset1xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset1xButton changelistener");
                handlePresetEffectSelection(preset1xButton, 4);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-125xchecked.png", Texture.class)));
        preset125xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-125x.png", Texture.class))),
                trd, trd);

        preset125xButton.setSize(preset125xButton.getWidth()*scaleFactor, preset125xButton.getHeight()*scaleFactor);
        stage.addActor(preset125xButton);
        preset125xButton.setPosition(buttonWidth*4, presetPanelHeight-preset125xButton.getHeight());
        preset125xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset125xButton changelistener");
                handlePresetEffectSelection(preset125xButton, 5);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-15xchecked.png", Texture.class)));
        preset15xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-15x.png", Texture.class))),
                trd, trd);

        preset15xButton.setSize(preset15xButton.getWidth()*scaleFactor, preset15xButton.getHeight()*scaleFactor);
        stage.addActor(preset15xButton);
        // Second row, effects 6 to 10: 1.5x, 2x and the three reverse speeds.
        preset15xButton.setPosition(0, presetPanelHeight-preset15xButton.getHeight()*2);
        preset15xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset15xButton changelistener");
                handlePresetEffectSelection(preset15xButton, 6);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-2xchecked.png", Texture.class)));
        preset2xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-2x.png", Texture.class))),
                trd, trd);

        preset2xButton.setSize(preset2xButton.getWidth()*scaleFactor, preset2xButton.getHeight()*scaleFactor);
        stage.addActor(preset2xButton);
        preset2xButton.setPosition(buttonWidth, presetPanelHeight-preset2xButton.getHeight()*2);
        preset2xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "preset2xButton changelistener");
                handlePresetEffectSelection(preset2xButton, 7);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus075xchecked.png", Texture.class)));
        presetMinus075xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus075x.png", Texture.class))),
                trd, trd);

        presetMinus075xButton.setSize(presetMinus075xButton.getWidth()*scaleFactor, presetMinus075xButton.getHeight()*scaleFactor);
        stage.addActor(presetMinus075xButton);
        presetMinus075xButton.setPosition(buttonWidth*2, presetPanelHeight-presetMinus075xButton.getHeight()*2);
        presetMinus075xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetMinus075xButton changelistener");
                handlePresetEffectSelection(presetMinus075xButton, 8);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus1xchecked.png", Texture.class)));
        presetMinus1xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus1x.png", Texture.class))),
                trd, trd);

        presetMinus1xButton.setSize(presetMinus1xButton.getWidth()*scaleFactor, presetMinus1xButton.getHeight()*scaleFactor);
        stage.addActor(presetMinus1xButton);
        presetMinus1xButton.setPosition(buttonWidth*3, presetPanelHeight-presetMinus1xButton.getHeight()*2);
        presetMinus1xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetMinus1xButton changelistener");
                handlePresetEffectSelection(presetMinus1xButton, 9);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus15xchecked.png", Texture.class)));
        presetMinus15xButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus15x.png", Texture.class))),
                trd, trd);

        presetMinus15xButton.setSize(presetMinus15xButton.getWidth()*scaleFactor, presetMinus15xButton.getHeight()*scaleFactor);
        stage.addActor(presetMinus15xButton);
        presetMinus15xButton.setPosition(buttonWidth*4, presetPanelHeight-presetMinus15xButton.getHeight()*2);
        presetMinus15xButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetMinus15xButton changelistener");
                handlePresetEffectSelection(presetMinus15xButton, 10);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-speedupdownchecked.png", Texture.class)));
        presetSpeedUpDownButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-speedupdown.png", Texture.class))),
                trd, trd);

        presetSpeedUpDownButton.setSize(presetSpeedUpDownButton.getWidth()*scaleFactor, presetSpeedUpDownButton.getHeight()*scaleFactor);
        stage.addActor(presetSpeedUpDownButton);
        // Third row, effects 11 to 15. Its y also limits the height of the preset position marker.
        presetSpeedUpDownButton.setPosition(0, presetPanelHeight-presetSpeedUpDownButton.getHeight()*3);
        presetSpeedUpDownButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetSpeedUpDownButton changelistener");
                handlePresetEffectSelection(presetSpeedUpDownButton, 11);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-randomchecked.png", Texture.class)));
        presetRandomButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-random.png", Texture.class))),
                trd, trd);

        presetRandomButton.setSize(presetRandomButton.getWidth()*scaleFactor, presetRandomButton.getHeight()*scaleFactor);
        stage.addActor(presetRandomButton);
        presetRandomButton.setPosition(buttonWidth, presetPanelHeight-presetRandomButton.getHeight()*3);
        presetRandomButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetRandomButton changelistener");
                handlePresetEffectSelection(presetRandomButton, 12);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-vibratochecked.png", Texture.class)));
        presetVibratoButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-vibrato.png", Texture.class))),
                trd, trd);

        presetVibratoButton.setSize(presetVibratoButton.getWidth()*scaleFactor, presetVibratoButton.getHeight()*scaleFactor);
        stage.addActor(presetVibratoButton);
        presetVibratoButton.setPosition(buttonWidth*2, presetPanelHeight-presetVibratoButton.getHeight()*3);
        presetVibratoButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetVibratoButton changelistener");
                handlePresetEffectSelection(presetVibratoButton, 13);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-loopbackchecked.png", Texture.class)));
        presetLoopBackButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-loopback.png", Texture.class))),
                trd, trd);

        presetLoopBackButton.setSize(presetLoopBackButton.getWidth()*scaleFactor, presetLoopBackButton.getHeight()*scaleFactor);
        stage.addActor(presetLoopBackButton);
        presetLoopBackButton.setPosition(buttonWidth*3, presetPanelHeight-presetLoopBackButton.getHeight()*3);
        presetLoopBackButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetLoopBackButton changelistener");
                handlePresetEffectSelection(presetLoopBackButton, 14);
            }
        });

        trd = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-endandbackchecked.png", Texture.class)));
        presetEndAndBackButton = new Button(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-endandback.png", Texture.class))),
                trd, trd);

        presetEndAndBackButton.setSize(presetEndAndBackButton.getWidth()*scaleFactor, presetEndAndBackButton.getHeight()*scaleFactor);
        stage.addActor(presetEndAndBackButton);
        presetEndAndBackButton.setPosition(buttonWidth*4, presetPanelHeight-presetEndAndBackButton.getHeight()*3);
        presetEndAndBackButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, com.badlogic.gdx.scenes.scene2d.Actor actor) {
                Gdx.app.debug(TAG, "presetEndAndBackButton changelistener");
                handlePresetEffectSelection(presetEndAndBackButton, 15);
            }
        });

    }

    /**
     * Checking a preset builds a new PresetEffects for that effect and puts the audio at its start
     * with its wrap rule; unchecking drops the preset and stops the speed.
     */
    void handlePresetEffectSelection(Button button, int effect) {
        if (button.isChecked()) {
            // Must come first: each uncheck fires that button's listener, whose else branch clears
            // presetEffects, so the new preset is created afterwards and survives.
            unCheckOtherPresetButtons(button);

            // Stops speed before the new sequence takes over.
            mainApp.getPlatformAPI().setPCMSpeed( 0.0f, true);
            // The preset is sized to the current buffer length.
            presetEffects = new PresetEffects(effect, mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());
            playbackTime = 0.0f;
            mainApp.getPlatformAPI().setPCMTime(presetEffects.getSourceStartTimeFloat(), true);
            // Each preset decides whether the PCM position may wrap.
            mainApp.getPlatformAPI().setAllowWrapping(presetEffects.allowWrapping());
        } else {
            // Without a preset, render's preset block does nothing.
            presetEffects = null;
            mainApp.getPlatformAPI().setPCMSpeed( 0.0f, false);
        }
    }

    /**
     * Unchecks every preset button except the one clicked, giving radio-button behaviour.
     */
    void unCheckOtherPresetButtons(Button clicked) {
        if (clicked!=preset05xButton) {
            preset05xButton.setChecked(false);
        }
        if (clicked!=preset075xButton) {
            preset075xButton.setChecked(false);
        }
        if (clicked!=preset085xButton) {
            preset085xButton.setChecked(false);
        }
        if (clicked!=preset1xButton) {
            preset1xButton.setChecked(false);
        }
        if (clicked!=preset125xButton) {
            preset125xButton.setChecked(false);
        }
        if (clicked!=preset15xButton) {
            preset15xButton.setChecked(false);
        }
        if (clicked!=preset2xButton) {
            preset2xButton.setChecked(false);
        }
        if (clicked!=presetMinus075xButton) {
            presetMinus075xButton.setChecked(false);
        }
        if (clicked!=presetMinus1xButton) {
            presetMinus1xButton.setChecked(false);
        }
        if (clicked!=presetMinus15xButton) {
            presetMinus15xButton.setChecked(false);
        }
        if (clicked!=presetSpeedUpDownButton) {
            presetSpeedUpDownButton.setChecked(false);
        }
        if (clicked!=presetRandomButton) {
            presetRandomButton.setChecked(false);
        }
        if (clicked!=presetVibratoButton) {
            presetVibratoButton.setChecked(false);
        }
        if (clicked!=presetLoopBackButton) {
            presetLoopBackButton.setChecked(false);
        }
        if (clicked!=presetEndAndBackButton) {
            presetEndAndBackButton.setChecked(false);
        }
    }

    @Override
    public void resize(int width, int height) {
        // Keeps the stage at one unit per pixel for the new size.
        stage.getViewport().update(width, height);
        // A new renderer is made on every resize.
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void pause() {
        // Audio stops while the app is paused.
        Gdx.app.log(TAG, "pause called, stopping PCM");
        mainApp.getPlatformAPI().stopPCMplayback();
    }

    @Override
    public void resume() {
        // Audio restarts on resume.
        Gdx.app.log(TAG, "resume called, restarting PCM");
        mainApp.getPlatformAPI().startPCMplayback();
    }

    @Override
    public void show() {
        // Catching the back key routes it to keyUp instead of leaving the app.
        Gdx.input.setCatchBackKey(true);

        Gdx.app.log(TAG, "show called, starting PCM");
        // Stopping first means start always begins fresh, even if playback was already running.
        mainApp.getPlatformAPI().stopPCMplayback();
        mainApp.getPlatformAPI().startPCMplayback();
        mainApp.getPlatformAPI().sendScreenEvent("EditScreen");
    }

    @Override
    public void hide() {
        Gdx.app.log(TAG, "hide called, stopping PCM");
        mainApp.getPlatformAPI().stopPCMplayback();
    }

    /**
     * Leaves for the main menu: it clears actors, releases the skin, stops audio and the trimmer,
     * then switches screens.
     */
    public void LeaveEditScreen() {
        stage.clear();
        dispose();
        mainApp.getPlatformAPI().stopPCMplayback();

        // Stops trimmer 0, started in the constructor.
        mainApp.getPlatformAPI().trimmerStop(0, false, 0f, 0f);
        mainApp.setScreen(mainMenu);
    }

    // Override methods for back button events
    @Override
    public boolean keyUp (int keycode) {
        // Back and escape are handled by priority: the mode selector leaves the screen, the
        // confirm dialog closes, open sliders close, open panels close, otherwise the leave dialog
        // opens.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {

            Gdx.app.debug(TAG, "Back button pressed");

            // Back at the mode selector leaves directly, without a confirm.
            if (modeSelectorActive) {
                LeaveEditScreen();
                return true;
            } else if (confirmActive) {
                // Back become cancel
                confirmActive = false;
                return true;
            } else {
                // Open sliders close first, even if a panel is checked.
                if (effectSlider1.isVisible()) {
                    removeSliders();
                    return true;
                } else if (
                    gfxButton.isChecked() ||
                    countryFxButton.isChecked() ||
                    liquidFxButton.isChecked()
                    ) {
                    removeShaderMixer();
                    removeCountryFxMixer();
                    removeLiquidFxMixer();
                    return true;
                } else {
                    // Nothing else open: the leave dialog is shown and the audio stops.
                    confirmActive = true;
                    mainApp.getPlatformAPI().setPCMSpeed( 0.0f, true);
                    return true;
                }
            }
        }
        // Other keys stay unhandled.
        return false;
    }

    /**
     * Compiles a new program from the builder's current sources when there is none or reloadShader
     * is set, then puts it on the batch.
     */
    void setSpriteBatchShader() {
        if (effectShaderProgram == null || reloadShader) {

            if (effectShaderProgram != null) {
                // The old program is disposed before being replaced, so only one is alive.
                effectShaderProgram.dispose();
            }

            // Compile errors are not checked here.
            effectShaderProgram = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(), SpriteBatchShaderBuilder.getInstance().getFragmentSource());
            reloadShader = false;
        }
        // Called inside begin, so the batch binds the program at once.
        batch.setShader(effectShaderProgram);
    }

    /**
     * Creates the decode target the first time a trimmer frame arrives.
     */
    void validateFullVideoFrame() {
        if (fullVideoFrame==null) {
            // Sized from frameW and frameH as read this frame; later size changes do not recreate
            // it.
            fullVideoFrame = new Texture(frameW, frameH, Pixmap.Format.RGBA8888 );

            fullVideoFrame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            fullVideoFrame.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        }
    }

    /* Floating label that rises and fades out */
    void addFloatText(String text, float centerX, float y) {

        // Floating text needs the font; without it nothing is added.
        if (mainApp.fontNormal != null) {
            Label.LabelStyle labelStyle = new Label.LabelStyle();
            labelStyle.font = mainApp.fontNormal;
            labelStyle.fontColor = new Color(0xffffffff);

            Label label = new Label(text, labelStyle);
            label.setAlignment(Align.left);
            // Layout gives the glyph width before the label is positioned.
            label.layout();
            GlyphLayout gl = label.getGlyphLayout();
            Gdx.app.debug(TAG, " GlyphLayout.width: " + gl.width);

            // Centres on the given x, then keeps the text inside 5% to 95% of the screen width. On
            // 1080 px, a 300 px text centred at 1000 starts at 850, which would end at 1150, past
            // 1026, so it moves to 726.
            float xPos = centerX - gl.width / 2.0f;
            if ((xPos + gl.width) > (float) (Gdx.graphics.getWidth()) * 0.95f) {
                xPos = ((float) (Gdx.graphics.getWidth()) * 0.95f) - gl.width;
            }
            if (xPos < (float) (Gdx.graphics.getWidth()) * 0.05f) {
                xPos = (float) (Gdx.graphics.getWidth()) * 0.05f;
            }

            label.setPosition(xPos, y);
            label.setTouchable(Touchable.disabled);
            // Over 2.5 s the label rises 8% of the screen height while its colour fades to
            // transparent black (slowly at first, then fast), then a final action removes it.
            label.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(xPos, y + (float) (Gdx.graphics.getHeight()) * 0.08f, 2.5f), Actions.color(new Color(0x00000000), 2.5f, Interpolation.pow5In)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    // Removing the label keeps finished float texts from piling up on the stage.
                    label.remove();
                }
            })
            ));
            stage.addActor(label);
        }
    }

}
