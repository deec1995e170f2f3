/*
 * Starts the libGDX application and owns the resources that every screen shares. create makes a
 * Stage that receives all input, starts analytics only outside developer mode and reports a load
 * event to the platform. It then builds one AssetManager, hands it to TextureFactory, and queues
 * and synchronously loads every shared texture. Next it generates the normal font from the screen
 * size and finally opens MainMenuScreen. The stage, the manager and the font stay reachable
 * through this object, and the platform bridge from the constructor is used both at startup and
 * for cleanup in dispose.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.drabelia.aigreenscreen.spritefx.TextureFactory;

/**
 * Game subclass, so rendering and lifecycle events go to whichever Screen was last passed to
 * setScreen, starting with MainMenuScreen in create.
 */
public class MainApp extends Game {
    /**
     * Log tag for the Gdx.app.debug and Gdx.app.log calls below; it evaluates to "MainApp".
     */
    private static final String TAG = MainApp.class.getSimpleName();

    /**
     * Created in create and set as the input processor there, so actors added to it receive touch
     * and key events; released in dispose.
     */
    public Stage stage;
    /**
     * Single manager for the common textures: created in create, handed to TextureFactory,
     * returned by getCommonAssetManager and disposed, with everything it loaded, in dispose.
     */
    AssetManager assetManager;
    /**
     * Platform bridge from the constructor, used for analytics, the load event and the cleanup
     * calls in dispose, and exposed through getPlatformAPI.
     */
    PlatformAPI platformAPI;
    /**
     * Kept unchanged from the constructor and passed on only to the first MainMenuScreen built in
     * create.
     */
    int handlingIntentSend;

    /**
     * Null until generateFonts first runs; each later call disposes the previous font and replaces
     * it, so a reference held from before a regeneration must not be used afterwards.
     */
    public BitmapFont fontNormal;

    /**
     * Only stores its arguments; no Gdx calls happen here because the libGDX backend makes Gdx
     * usable only from create onward.
     */
    public MainApp(PlatformAPI pl, int handlingIntentSend) {
        this.platformAPI = pl;
        this.handlingIntentSend = handlingIntentSend;
    }

    /**
     * Called once by the backend when the GL context is ready. The steps follow a fixed order:
     * TextureFactory gets the manager before any texture is queued, loading finishes before the
     * font is generated, and the first screen is created last, when the stage, manager and font
     * all exist.
     */
    @Override
    public void create() {
        Gdx.app.setLogLevel(Application.LOG_DEBUG);
        Gdx.app.setLogLevel(Application.LOG_NONE);
        // Analytics is initialised only when LocalStats reports developer mode as off; in
        // developer mode the load event below is still sent.
        if (!LocalStats.getInstance().getDeveloperMode()) {
            platformAPI.initFirebaseAnalytics();
        }
        stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);
        platformAPI.sendLoadEvent();
        assetManager = new AssetManager();
        // TextureFactory is given the manager before LoadCommonAssets queues anything, so both
        // work against one set of loaded textures.
        TextureFactory.setAssetManager(assetManager);
        LoadCommonAssets();
        // The font size is one eighteenth of the shorter screen side in pixels, using integer
        // division. A 1080x1920 screen gives 1080/18 = 60. Any side shorter than 144 gives less
        // than 8, which generateFonts raises to 8.
        generateFonts(Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight())/18);
        // Game.setScreen calls the new screen's show and makes it the target of every following
        // render call; the screen receives this app and the intent value from the constructor.
        setScreen(new MainMenuScreen(this, handlingIntentSend));
    }

    /**
     * Queues every shared texture and then blocks until all are loaded, so lookups by path succeed
     * as soon as create continues. Paths are resolved by the manager's default internal-file
     * resolver, that is, relative to the bundled assets.
     */
    private void LoadCommonAssets() {
        // One parameter object serves all UI textures: linear minification and magnification, so
        // scaled buttons are interpolated rather than blocky.
        TextureParameter param = new TextureParameter();
        param.minFilter = TextureFilter.Linear;
        param.magFilter = TextureFilter.Linear;
        assetManager.load("textures/transparent.png", Texture.class, param);
        assetManager.load("textures/white.png", Texture.class, param);
        assetManager.load("textures/button-shutter.png", Texture.class, param);
        assetManager.load("textures/button-save.png", Texture.class, param);
        assetManager.load("textures/button-record.png", Texture.class, param);
        assetManager.load("textures/button-show.png", Texture.class, param);
        assetManager.load("textures/button-share.png", Texture.class, param);
        assetManager.load("textures/button-menu.png", Texture.class, param);
        assetManager.load("textures/button-privacy.png", Texture.class, param);
        assetManager.load("textures/button-rate.png", Texture.class, param);
        assetManager.load("textures/button-tellfriend.png", Texture.class, param);
        assetManager.load("textures/icon192x192.png", Texture.class, param);
        assetManager.load("textures/button-accurateon.png", Texture.class, param);
        assetManager.load("textures/button-accurateoff.png", Texture.class, param);
        assetManager.load("textures/button-faston.png", Texture.class, param);
        assetManager.load("textures/button-fastoff.png", Texture.class, param);
        assetManager.load("textures/progress.png", Texture.class, param);
        assetManager.load("textures/trimhandleleft.png", Texture.class, param);
        assetManager.load("textures/trimhandleright.png", Texture.class, param);
        assetManager.load("textures/playposition.png", Texture.class, param);
        assetManager.load("textures/button-trim.png", Texture.class, param);
        assetManager.load("textures/buttonsoundon.png", Texture.class, param);
        assetManager.load("textures/buttonsoundoff.png", Texture.class, param);
        assetManager.load("textures/button-play.png", Texture.class, param);
        assetManager.load("textures/button-bgrphoto.png", Texture.class, param);
        assetManager.load("textures/button-bgrblack.png", Texture.class, param);
        assetManager.load("textures/button-bgrwhite.png", Texture.class, param);
        assetManager.load("textures/button-addcolor.png", Texture.class, param);
        assetManager.load("textures/button-dontaddcolor.png", Texture.class, param);
        assetManager.load("textures/overlay-effectselected.png", Texture.class, param);
        assetManager.load("textures/overlay-effectselected-underline.png", Texture.class, param);
        assetManager.load("textures/button-edit.png", Texture.class, param);
        assetManager.load("textures/button-back.png", Texture.class, param);
        assetManager.load("textures/button-reset.png", Texture.class, param);
        assetManager.load("textures/edit-panandzoom.png", Texture.class, param);
        assetManager.load("textures/edit-scale.png", Texture.class, param);
        assetManager.load("textures/edit-masktech.png", Texture.class, param);
        assetManager.load("textures/button-donescale.png", Texture.class, param);
        assetManager.load("textures/button-cancelscale.png", Texture.class, param);
        assetManager.load("textures/button-aion.png", Texture.class, param);
        assetManager.load("textures/button-aioff.png", Texture.class, param);
        assetManager.load("textures/button-selected.png", Texture.class, param);
        assetManager.load("textures/button-deselected.png", Texture.class, param);
        assetManager.load("textures/button-chromaon.png", Texture.class, param);
        assetManager.load("textures/button-chromaoff.png", Texture.class, param);
        assetManager.load("textures/button-greenon.png", Texture.class, param);
        assetManager.load("textures/button-greenoff.png", Texture.class, param);
        assetManager.load("textures/button-redon.png", Texture.class, param);
        assetManager.load("textures/button-redoff.png", Texture.class, param);
        assetManager.load("textures/button-blueon.png", Texture.class, param);
        assetManager.load("textures/button-blueoff.png", Texture.class, param);
        assetManager.load("textures/button-alphaon.png", Texture.class, param);
        assetManager.load("textures/button-alphaoff.png", Texture.class, param);
        assetManager.load("textures/scale-slider-bgr.png", Texture.class, param);
        assetManager.load("textures/edit-penciltiny.png", Texture.class, param);
        assetManager.load("textures/edit-pencilsmall.png", Texture.class, param);
        assetManager.load("textures/edit-pencilmedium.png", Texture.class, param);
        assetManager.load("textures/edit-pencillarge.png", Texture.class, param);
        assetManager.load("textures/edit-erasertiny.png", Texture.class, param);
        assetManager.load("textures/edit-erasersmall.png", Texture.class, param);
        assetManager.load("textures/edit-erasermedium.png", Texture.class, param);
        assetManager.load("textures/edit-eraserlarge.png", Texture.class, param);
        assetManager.load("textures/pointer-control.png", Texture.class, param);
        assetManager.load("textures/pointer-dot.png", Texture.class, param);
        assetManager.load("textures/darkgray.png", Texture.class, param);
        assetManager.load("textures/button-crop.png", Texture.class, param);
        assetManager.load("textures/crop-reset.png", Texture.class, param);
        assetManager.load("textures/crop-11.png", Texture.class, param);
        assetManager.load("textures/crop-43.png", Texture.class, param);
        assetManager.load("textures/crop-34.png", Texture.class, param);
        assetManager.load("textures/crop-1610.png", Texture.class, param);
        assetManager.load("textures/crop-1016.png", Texture.class, param);
        assetManager.load("textures/crop-169.png", Texture.class, param);
        assetManager.load("textures/crop-916.png", Texture.class, param);
        assetManager.load("textures/effect-fg-visualized.png", Texture.class, param);
        assetManager.load("textures/effect-fg-green.png", Texture.class, param);
        assetManager.load("textures/effect-fg-black.png", Texture.class, param);
        assetManager.load("textures/effect-fg-blurred.png", Texture.class, param);
        assetManager.load("textures/effect-fg-tiled.png", Texture.class, param);
        assetManager.load("textures/effect-fg-transparent.png", Texture.class, param);
        assetManager.load("textures/effect-fg-bw.png", Texture.class, param);
        assetManager.load("textures/effect-fg-repeat.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-visualized.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-blurred.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-tiled.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-green.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-black.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-transparent.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-bw.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-replaced.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-replaced-video.png", Texture.class, param);
        assetManager.load("textures/effect-bgr-marble.png", Texture.class, param);
        assetManager.load("textures/effect-animation1.png", Texture.class, param);
        assetManager.load("textures/effect-animation2.png", Texture.class, param);
        assetManager.load("textures/effect-animation3.png", Texture.class, param);
        assetManager.load("textures/effect-animation4.png", Texture.class, param);
        assetManager.load("textures/effect-animation5.png", Texture.class, param);
        assetManager.load("textures/effect-animation6.png", Texture.class, param);
        assetManager.load("textures/effect-animation7.png", Texture.class, param);
        assetManager.load("textures/effect-animation8.png", Texture.class, param);
        assetManager.load("textures/effect-animation9.png", Texture.class, param);
        assetManager.load("textures/effect-animation10.png", Texture.class, param);
        assetManager.load("textures/effect-animation11.png", Texture.class, param);
        assetManager.load("textures/effect-animation12.png", Texture.class, param);
        assetManager.load("textures/effect-animation13.png", Texture.class, param);
        assetManager.load("textures/effect-animation14.png", Texture.class, param);
        assetManager.load("textures/effect-animation15.png", Texture.class, param);
        assetManager.load("textures/effect-animation16.png", Texture.class, param);
        assetManager.load("textures/effect-animation17.png", Texture.class, param);
        assetManager.load("textures/effect-animation18.png", Texture.class, param);
        assetManager.load("textures/effect-animation19.png", Texture.class, param);
        assetManager.load("textures/effect-animation20.png", Texture.class, param);
        assetManager.load("textures/effect-fluid1.png", Texture.class, param);
        assetManager.load("textures/effect-fluid2.png", Texture.class, param);
        assetManager.load("textures/effect-fluid3.png", Texture.class, param);
        assetManager.load("textures/effect-fluid4.png", Texture.class, param);
        assetManager.load("textures/effect-fluid5.png", Texture.class, param);
        assetManager.load("textures/effect-fluid6.png", Texture.class, param);
        assetManager.load("textures/effect-fluid7.png", Texture.class, param);
        assetManager.load("textures/effect-fluid8.png", Texture.class, param);
        assetManager.load("textures/effect-fluid9.png", Texture.class, param);
        assetManager.load("textures/effect-fluid10.png", Texture.class, param);
        assetManager.load("textures/effect-fluid11.png", Texture.class, param);
        assetManager.load("textures/effect-fluid12.png", Texture.class, param);
        assetManager.load("textures/effect-fluid13.png", Texture.class, param);
        assetManager.load("textures/effect-fluid14.png", Texture.class, param);
        assetManager.load("textures/effect-fluid15.png", Texture.class, param);
        assetManager.load("textures/backtomainmenuconfirm.png", Texture.class, param);
        assetManager.load("textures/mainmenu.png", Texture.class, param);
        assetManager.load("textures/logo.png", Texture.class, param);
        assetManager.load("textures/menubgr.jpg", Texture.class, param);
        assetManager.load("textures/button-videofaceblender.png", Texture.class, param);
        assetManager.load("textures/detection-slider-bgr.png", Texture.class, param);
        assetManager.load("textures/slider-knob.png", Texture.class, param);
        assetManager.load("textures/button-1fpsOn.png", Texture.class, param);
        assetManager.load("textures/button-1fpsOff.png", Texture.class, param);
        assetManager.load("textures/button-3fpsOn.png", Texture.class, param);
        assetManager.load("textures/button-3fpsOff.png", Texture.class, param);
        assetManager.load("textures/button-5fpsOn.png", Texture.class, param);
        assetManager.load("textures/button-5fpsOff.png", Texture.class, param);
        assetManager.load("textures/button-10fpsOn.png", Texture.class, param);
        assetManager.load("textures/button-10fpsOff.png", Texture.class, param);
        assetManager.load("textures/button-30fpsOn.png", Texture.class, param);
        assetManager.load("textures/button-30fpsOff.png", Texture.class, param);
        assetManager.load("textures/button-startrender.png", Texture.class, param);
        assetManager.load("textures/button-stoprender.png", Texture.class, param);
        assetManager.load("textures/button-viewvideo.png", Texture.class, param);
        assetManager.load("textures/stoprenderconfirm.png", Texture.class, param);
        assetManager.load("textures/sticker-close.png", Texture.class, param);
        assetManager.load("textures/sticker-flip.png", Texture.class, param);
        assetManager.load("textures/sticker-rotate.png", Texture.class, param);
        assetManager.load("textures/sticker-scale.png", Texture.class, param);
        assetManager.load("textures/button-sticker.png", Texture.class, param);
        assetManager.load("textures/sticker-bgr.png", Texture.class, param);
        assetManager.load("textures/sticker-selected.png", Texture.class, param);
        assetManager.load("textures/button-plus.png", Texture.class, param);
        assetManager.load("textures/button-trashcan.png", Texture.class, param);
        assetManager.load("textures/overlay-customsticker.png", Texture.class, param);
        assetManager.load("textures/button-whatsapp.png", Texture.class, param);
        // EditScreen: the 15 preset buttons with their checked states, its panels, mixer buttons
        // and slider, and the overlays of its GFX, Country and Flow mixers.
        for (String name : ("05x 075x 085x 1x 125x 15x 2x minus075x minus1x minus15x speedupdown random"
                + " vibrato loopback endandback").split(" ")) {
            // Each name yields a normal and a checked texture. For example, "05x" loads
            // textures/button-05x.png and textures/button-05xchecked.png, so the fifteen names
            // give thirty textures.
            assetManager.load("textures/button-" + name + ".png", Texture.class, param);
            assetManager.load("textures/button-" + name + "checked.png", Texture.class, param);
        }
        for (String name : ("controlpanel header modeselector presetpanel slider-bgr kernel256 button-stop"
                + " button-gfx-off button-gfx-on button-countryfxmixer-off button-countryfxmixer-on"
                + " button-flowfxmixer-off button-flowfxmixer-on button-shader button-shaderchecked"
                + " button-shadernew").split(" ")) {
            // These names carry their own prefix, button- or none, so only the folder and the
            // extension are added. For example, "button-stop" becomes textures/button-stop.png and
            // "header" becomes textures/header.png.
            assetManager.load("textures/" + name + ".png", Texture.class, param);
        }
        for (String name : ("saturator2 hdr vignette huenoise valuenoise rgbnoise hueanimfast colorlimiter"
                + " redskinpick greenmonitor opaquecouche strangebw bubble hcylinder vcylinder flower1"
                + " flower2 flower3 delicateslowplasma mediumslowplasma hugeslowplasma liquidfastplasma"
                + " slowtightcrawl neural mirrorx grid kaleidoscope1 kaleidoscope3 repeater zoomedrepeater"
                + " rotate scale fastswirl middleswirl lineglitch cmyglitch organicplasma junglesplash"
                + " flames colorpaint plastics fluidy shake traildelicate seasick mix brazil brazilposter"
                + " brazilanimatedposter brazilglitch brazilstripes india indiaposter indiaanimatedposter"
                + " indiaglitch indiaovals usa usaposter usaanimatedposter usaglitch usaovals"
                + " flowbackgroundzoom flowblowup flowbubblezoom flowbusywaves flowdreamzoom flowfullzoom"
                + " flowhorizontalcompressor flowhorizontalnarrowexpander flowhorizontalwideexpander"
                + " flowhuemod flowimpactmod flowmeltdown flowmonsterwaves flowtinyripples flowtwowayzoom"
                + " flowverticalcompressor flowverticalexpander flowverticalwildexpander flowwaves"
                + " flowzoomout").split(" ")) {
            // Each name receives the overlay- prefix. For example, "hdr" loads
            // textures/overlay-hdr.png.
            assetManager.load("textures/overlay-" + name + ".png", Texture.class, param);
        }

        // Transparency grid, repeatable and linear.
        TextureParameter gridParam = new TextureParameter();
        // Repeat wrapping makes texture coordinates outside 0 to 1 tile the image instead of
        // clamping to its edge pixels, which the default parameters would do.
        gridParam.wrapU = TextureWrap.Repeat;
        gridParam.wrapV = TextureWrap.Repeat;
        gridParam.minFilter = TextureFilter.Linear;
        gridParam.magFilter = TextureFilter.Linear;
        assetManager.load("textures/transparencygrid.png", Texture.class, gridParam);

        // Noise, repeatable and nearest.
        TextureParameter noiseParam = new TextureParameter();
        noiseParam.wrapU = TextureWrap.Repeat;
        noiseParam.wrapV = TextureWrap.Repeat;
        // Nearest filtering returns exact texel values with no blending between neighbours, unlike
        // the linear settings used for every other texture here.
        noiseParam.minFilter = TextureFilter.Nearest;
        noiseParam.magFilter = TextureFilter.Nearest;
        assetManager.load("textures/noise.png", Texture.class, noiseParam);
        // Blocks the calling thread until every queued texture, including the grid and noise
        // textures, is loaded; startup time grows with the length of this list.
        assetManager.finishLoading();
    }

    /**
     * Builds fontNormal at the given pixel size from the bundled TrueType file with linear
     * filtering, replacing and disposing any earlier font. It can be called again later with a
     * different size.
     */
    void generateFonts(int fontSize) {
        // Sizes below 8 pixels are clamped, so a computed size of 5 becomes 8; larger sizes are
        // used as given.
        if (fontSize < 8) {
            fontSize = 8;   //min size
        }
        // The old font is disposed before the new one is assigned, so its glyph textures are freed
        // rather than leaked when the font is regenerated.
        if (fontNormal != null) {
            fontNormal.dispose();
            fontNormal = null;
        }

        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/opensanscondbold.ttf")); //load from internal data
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = fontSize;
        parameter.minFilter = TextureFilter.Linear;
        parameter.magFilter = TextureFilter.Linear;
        fontNormal = generator.generateFont(parameter);
        // The generator holds native FreeType data that is needed only while generating, so it is
        // released at once; the generated BitmapFont stays usable.
        generator.dispose();
        // Logged at debug level, so it appears only when the application log level allows debug
        // output.
        Gdx.app.debug(TAG, "Generated font with size: " + parameter.size);
    }

    /**
     * Releases the stage, the font and every texture held by the asset manager. It then asks the
     * platform to delete temporary camera movies, stop PCM playback, clear internal paths and free
     * the fluid shader.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "main app dispose");
        stage.dispose();
        // fontNormal is assigned in create, so it is non-null here whenever create has run to
        // completion.
        fontNormal.dispose();
        // Disposing the manager unloads every texture it loaded, including those reached through
        // TextureFactory, so nothing may draw with them afterwards.
        assetManager.dispose();
        platformAPI.removeTmpSourceCameraMovies();
        platformAPI.stopPCMplayback();
        platformAPI.clearInternalPaths();
        platformAPI.disposeFluidShader();
    }

    /**
     * Game.render forwards each frame, with its delta time, to the current screen; this override
     * adds nothing else.
     */
    @Override
    public void render() {
        super.render();
    }

    /**
     * Returns the same manager that was given to TextureFactory; it is null before create runs.
     */
    public AssetManager getCommonAssetManager() {
        return assetManager;
    }

    public PlatformAPI getPlatformAPI() {
        return platformAPI;
    }
}
