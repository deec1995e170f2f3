/*
 * Lets the user slide and zoom a background image behind a fixed frame, then crops the background
 * to that frame. The background pixmap is drawn through a zoomable camera. The effect image is
 * drawn in a screen-space rectangle that is converted to world coordinates every frame, so
 * panning, pinching and flinging move the background under a frame that stays still on screen.
 * Gesture callbacks on a full-screen actor change the camera and velocity fields that render
 * reads. Render keeps the frame inside the background and, once the back button or key raises a
 * flag, calls LeaveBgrToolScreen, which cuts the matching region from the background, hands it to
 * the edit screen, disposes this screen and switches back.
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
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
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class BgrToolScreen extends InputAdapter implements Screen{
    private final static String TAG = BgrToolScreen.class.getSimpleName();

    final MainApp mainApp;

    final static int IMAGE_MODE = 0;
    final static int VIDEO_MODE = 1;
    /**
     * Direction codes for addFloatText: FLOAT_UP and FLOAT_DOWN move the label by 8% of the screen
     * height while it fades, and FLOAT_NONE fades it in place.
     */
    final static int FLOAT_NONE = 0;
    final static int FLOAT_UP = 1;
    final static int FLOAT_DOWN = 2;

    final ImageEditScreen editScreen;
    Skin skin;
    /** Stage for stage UI usage */
    private Stage stage;
    SpriteBatch batch;
    OrthographicCamera openGLCam;
    /**
     * Camera that pan, pinch and fling move. Both the background and the frame are drawn with it,
     * and pinching keeps its zoom between 0.1 and 1.1.
     */
    OrthographicCamera zoomOpenGLCam;
    ShapeRenderer shapeRenderer;
    AssetManager assetManager;
    PlatformAPI platformAPI;
    /**
     * Chooses which edit-screen setter gets the cropped background. IMAGE_MODE calls
     * setBackgroundPixmap; any other value calls setCroppedVideoBgrPixmap and also passes the crop
     * rectangle.
     */
    int inputMode;
    volatile Pixmap maskPixmap;
    Texture effectImageTexture;
    Pixmap bgrPixmap;
    Label fpsLabel;
    Image catchAll;
    Texture maskTexture;
    Texture bgrTexture;
    Texture transparencygridTexture;
    TouchHitInfo touchHitInfo;
    float controlButtonSize;
    Image closeButton;
    /**
     * Frame rectangle in screen coordinates, computed on the first render and never changed after
     * that. Camera moves only change its world-space form, unprojectedCropRect.
     */
    Rectangle cropRect;
    Rectangle imageRect;
    int buttonSize;
    float scaleFactor;
    boolean confirmActive = false;
    Color darkGreen = new Color(0x3cd144ff);
    Color darkOrange = new Color(0xd1953cff);
    Color darkBlue = new Color(0x3c70d1ff);
    Color darkRed =  new Color(0xd14c3cff);
    float[] lerpPhase = {-MathUtils.PI/2f, -MathUtils.PI/2f, -MathUtils.PI/2f, -MathUtils.PI/2f};
    float[] lerpFreq = {0.5f, 0.5f, 0.5f, 0.5f};
    Color[] fromColor = {darkOrange ,darkGreen, darkBlue, darkRed};
    Color[] toColor = {darkBlue,  darkRed, darkGreen, darkOrange};
    Color[] currentColor = new Color[4];
    /**
     * Time of the latest pinch callback. Pan and fling ignore input within 100 ms of it, so the
     * end of a two-finger gesture does not also drag or throw the background.
     */
    private long pinchTime;
    private long panTime;
    /**
     * Zoom at the start of the current pinch. The two stored initial pointers are compared on each
     * callback to detect when a new pinch has begun.
     */
    private float oldScale;
    private Vector2 oldInitialFirstPointer = null;
    private Vector2 oldInitialSecondPointer = null;
    /**
     * Fling velocity in world units per frame. Render adds it to the camera position and decays
     * it.
     */
    float velX = 0.0f;
    float velY = 0.0f;
    Rectangle unprojectedCropRect = new Rectangle();
    /**
     * World bounds of the background, set on the first render. scrollCameraToCrop pushes the
     * camera so the frame stays inside it.
     */
    Rectangle unprojectedImageRect = new Rectangle();
    Color maskTransparencyColor = new Color(0xffffff80);
    boolean cropModified = false;
    /**
     * Holds IMAGE_MODE while the user is adjusting. Render leaves the screen as soon as it reads
     * VIDEO_MODE, which a touch on the close button sets.
     */
    int mode = IMAGE_MODE;
    /**
     * Margins and texel scale written by drawToFit on every frame. The first-frame frame setup and
     * LeaveBgrToolScreen both read them.
     */
    float xOffset = 0;
    float yOffset = 0;
    float maskDrawScale = 1;

    public BgrToolScreen(MainApp mainApp, ImageEditScreen editScreen, Pixmap maskPixmap, Texture effectImageTexture, Pixmap bgrPixmap, int inputMode) {
        this.mainApp = mainApp;
        this.editScreen = editScreen;
        this.maskPixmap = maskPixmap;
        this.effectImageTexture = effectImageTexture;
        this.bgrPixmap = bgrPixmap;
        this.inputMode = inputMode;

        this.skin = new Skin(Gdx.files.internal("data/uiskin.json"));
        // create a new stage and set it as input processor
        stage = new Stage(new ScreenViewport());
        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        zoomOpenGLCam = new OrthographicCamera();
        // A zoom of 1.1 is the upper clamp used by pinching. The view shows 10% more world than
        // the screen, so the fitted background starts with a small margin.
        zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        zoomOpenGLCam.zoom = 1.1f;

        assetManager = mainApp.getCommonAssetManager();
        platformAPI = mainApp.getPlatformAPI();
        transparencygridTexture = assetManager.get("textures/transparencygrid.png", Texture.class);
        maskTexture = new Texture(this.maskPixmap);
        maskTexture.setFilter(Texture.TextureFilter.Nearest , Texture.TextureFilter.Nearest);
        bgrTexture = new Texture(this.bgrPixmap);
        bgrTexture.setFilter(Texture.TextureFilter.Nearest , Texture.TextureFilter.Nearest);
        // The stage comes first so touches on UI actors are handled there. Key events the stage
        // does not consume fall through to keyUp on this screen.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(multiplexer);

        buttonSize = Gdx.graphics.getWidth() / 8;
        // Size scale relative to a 1080-pixel-wide screen. It sets the button size below.
        scaleFactor = (float) Gdx.graphics.getWidth() /1080f ;

        catchAll = new Image();
        catchAll.setSize(Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
        catchAll.addListener(new ActorGestureListener(){
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                if (TimeUtils.millis() - pinchTime > 100) {
                    panTime = TimeUtils.millis();
                    zoomOpenGLCam.update();
                    // Moves the camera by the world distance between screen points (0,0) and
                    // (deltaX,-deltaY), so the background follows the finger at any zoom. deltaY
                    // is negated because stage y points up while unproject takes y pointing down.
                    zoomOpenGLCam.position.add(zoomOpenGLCam.unproject(new Vector3(0,0,0)).add(zoomOpenGLCam.unproject(new Vector3(deltaX,-deltaY,0)).scl(-1f)));
                    cropModified = true;
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            }

            @Override
            public void pinch(InputEvent event, Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
                pinchTime =  TimeUtils.millis();
                // Flips the pointers from the stage's y-up coordinates to the y-down screen
                // coordinates that zoomCamera passes to the camera's unproject.
                initialPointer1.y = stage.getHeight() - initialPointer1.y;
                initialPointer2.y = stage.getHeight() - initialPointer2.y;
                pointer1.y = stage.getHeight() - pointer1.y;
                pointer2.y = stage.getHeight() - pointer2.y;
                // A new pinch starts from different initial pointers. The zoom at that moment
                // becomes the base for the whole gesture.
                if (!initialPointer1.equals(oldInitialFirstPointer) || !initialPointer2.equals(oldInitialSecondPointer)){
                    oldInitialFirstPointer = initialPointer1.cpy();
                    oldInitialSecondPointer = initialPointer2.cpy();
                    oldScale = zoomOpenGLCam.zoom;
                }
                // The new zoom is the base zoom times the initial finger distance over the current
                // one. For example, base 1.0 with fingers that start 200 px apart and are now 400
                // px apart gives 0.5, which shows the background twice as large.
                zoomCamera(new Vector3((pointer1.x + pointer2.x) / 2, (pointer1.y + pointer2.y) / 2, 0), oldScale * initialPointer1.dst(initialPointer2) / pointer1.dst(pointer2));
                cropModified = true;
            }

            // Zooms about a screen point. It unprojects the point before and after the zoom change
            // and shifts the camera by the difference, so the world point under the fingers stays
            // put.
            private void zoomCamera(Vector3 center, float scale){
                zoomOpenGLCam.update();
                Vector3 unprojectedBefore = zoomOpenGLCam.unproject(center.cpy()).cpy();
                zoomOpenGLCam.zoom = Math.min(1.1f, Math.max(scale, 0.1f));
                zoomOpenGLCam.update();
                Vector3 unprojectedAfter = zoomOpenGLCam.unproject(center.cpy()).cpy();
                zoomOpenGLCam.position.add(unprojectedBefore.cpy().add(unprojectedAfter.cpy().scl(-1)));
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                if (TimeUtils.millis() - pinchTime > 100) {
                    // Negated, scaled by 0.01 and scaled by the zoom, so a fling moves the view
                    // the same way as a pan. For example, velocityX 2000 at zoom 1 gives velX -20.
                    velX = -velocityX * 0.01f * zoomOpenGLCam.zoom;
                    velY = -velocityY * 0.01f * zoomOpenGLCam.zoom;
                }
            }
        });
        catchAll.addListener(new ClickListener(){
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button){
                // Returning true claims every touch down on the full-screen catch-all, so the
                // stage reports it as handled.
                return true;
            }
        });
        stage.addActor(catchAll);

        // On a 1080-wide screen scaleFactor is 1, so this is 0.75 × 192 = 144 px.
        controlButtonSize = 0.75f * ((int) (192f  * scaleFactor));
        closeButton = new Image(new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-back.png" , Texture.class))));
        closeButton.setSize(controlButtonSize, controlButtonSize);
        stage.addActor(closeButton);
        // Places the button a quarter of its size in from the top-left corner.
        closeButton.setPosition(closeButton.getWidth() / 4, stage.getHeight() - closeButton.getHeight() / 4 - closeButton.getHeight());
        closeButton.addListener(new InputListener(){
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button){
                // Only raises the flag here. The actual exit happens in render after the frame is
                // drawn.
                mode = VIDEO_MODE;
                return true;
            }
        });
        closeButton.setVisible(true);
        // Shows a centred title for 4 s and a usage hint near the bottom for 8 s, each fading out.
        this.addFloatText("Background Adjust Tool", stage.getWidth()/2, stage.getHeight()/2, FLOAT_NONE, 4);
        this.addFloatText("pan & zoom to adjust background,\ntap back when done", stage.getWidth()/2, controlButtonSize/4, FLOAT_NONE, 8);

    }

    public MainApp getMainApp() {
        return mainApp;
    }

    /**
     * Frees the stage, the skin, the batch, the shape renderer and the two textures built from the
     * pixmaps. The asset-manager textures, the effect texture and the pixmaps passed in are not
     * disposed here.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "EditScreen: dispose");
        stage.clear();
        stage.clear();
        stage.dispose();
        skin.dispose();
        batch.dispose();
        shapeRenderer.dispose();

        // Nulling each texture after disposal lets these checks skip it if dispose runs again.
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (bgrTexture != null) {
            bgrTexture.dispose();
            bgrTexture = null;
        }
    }

    /**
     * Maps a bottom-left-origin screen point to world coordinates. The y flip here cancels the
     * camera's own top-left-origin flip inside unproject.
     */
    Vector3 unproject(float screenX, float screenY){
        Vector3 unprojected;
        Vector3 projected;
        projected = new Vector3(screenX, Gdx.graphics.getHeight() - screenY , 0);
        unprojected = zoomOpenGLCam.unproject(projected.cpy()).cpy();
        return unprojected;
    }

    /**
     * Projects a world point to screen after mirroring its y to height - 1 - worldY. Because of
     * that mirror, a rectangle's upper world corner comes out with the smaller y.
     */
    Vector3 project(float worldX, float worldY){
        Vector3 unprojected;
        Vector3 projected;
        unprojected = new Vector3(worldX, Gdx.graphics.getHeight() - 1 - worldY , 0);
        projected = zoomOpenGLCam.project(unprojected.cpy()).cpy();
        return projected;
    }

    /**
     * For each side where the world-space frame sticks out of the background bounds, it moves the
     * camera by a quarter of the overshoot. Moving the camera moves the frame's world rectangle
     * the same way, so each call cuts the overshoot on that side to three quarters.
     */
    void scrollCameraToCrop(){
        Vector3 v;
        if (unprojectedCropRect.x < unprojectedImageRect.x){
            float o = Math.max(unprojectedImageRect.x - unprojectedCropRect.x, 4);
            v = new Vector3(unprojectedImageRect.x - unprojectedCropRect.x, 0 ,0);
            zoomOpenGLCam.position.add(v.scl(0.25f));
        }
        if (unprojectedCropRect.x + unprojectedCropRect.width > unprojectedImageRect.x + unprojectedImageRect.width){
            float o = Math.min(unprojectedImageRect.x + unprojectedImageRect.width -
                                         (unprojectedCropRect.x + unprojectedCropRect.width), -4);
            v = new Vector3(unprojectedImageRect.x + unprojectedImageRect.width -
                                     (unprojectedCropRect.x + unprojectedCropRect.width), 0 ,0);
            zoomOpenGLCam.position.add(v.scl(0.25f));
        }
        if (unprojectedCropRect.y < unprojectedImageRect.y){
            v = new Vector3(0, unprojectedImageRect.y - unprojectedCropRect.y ,0);
            zoomOpenGLCam.position.add(v.scl(0.25f));
        }
        if (unprojectedCropRect.y + unprojectedCropRect.height > unprojectedImageRect.y + unprojectedImageRect.height){
            v = new Vector3(0, unprojectedImageRect.y + unprojectedImageRect.height -
                                     (unprojectedCropRect.y + unprojectedCropRect.height) ,0);
            zoomOpenGLCam.position.add(v.scl(0.25f));
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        // The step is capped at 1/30 s, so a long frame does not make the float-text animations
        // jump.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        // lazily (re)create the batch and cameras if missing
        if (batch == null)
            batch = new SpriteBatch();
        if (openGLCam == null) {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        if (zoomOpenGLCam == null) {
            zoomOpenGLCam = new OrthographicCamera();
            zoomOpenGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            zoomOpenGLCam.zoom = 1.1f;
        }
        // Applies fling momentum with 5% decay per frame. Each axis is zeroed once it falls below
        // 1. For example, velX 20 becomes 20·0.95^k after k frames and first drops below 1 at k =
        // 59.
        if (velX != 0 || velY != 0) {
            Vector3 vel = new Vector3(velX, velY, 0);
            zoomOpenGLCam.position.add(vel);
            velX *= 0.95f;
            if (Math.abs(velX) < 1) velX = 0;
            velY *= 0.95f;
            if (Math.abs(velY) < 1) {
                velY = 0;
                velY = 0;
            }
            cropModified = true;
        }
        zoomOpenGLCam.update();

        batch.setProjectionMatrix(zoomOpenGLCam.combined);
        batch.begin();
        // drawToFit must run before the first-frame block below, because it sets xOffset, yOffset
        // and maskDrawScale, which that block reads.
        drawToFit(this.bgrTexture , false , Color.WHITE);
        batch.end();

        // Runs only on the first frame. It records the background's bounds and builds the frame as
        // the effect image's aspect fitted inside the fitted background, then stores that frame in
        // screen coordinates.
        if (cropRect == null){
            imageRect = new Rectangle(xOffset, yOffset, (int) (stage.getWidth() - xOffset * 2), (int) (stage.getHeight() - yOffset * 2));
            Vector3 lbp = project(imageRect.x , imageRect.y);
            Vector3 rtp = project(imageRect.x + imageRect.width - 1, imageRect.y + imageRect.height -1);
            // Because project mirrors y, y comes from the upper corner and the height is lbp.y -
            // rtp.y + 1.
            imageRect = new Rectangle(lbp.x ,rtp.y, rtp.x - lbp.x + 1 , lbp.y - rtp.y + 1);
            Vector3 ulbp = unproject(imageRect.x, imageRect.y );
            Vector3 urtp = unproject(imageRect.x + imageRect.width - 1, imageRect.y + imageRect.height -1);
            unprojectedImageRect = new Rectangle( ulbp.x , ulbp.y ,urtp.x - ulbp.x + 1 , urtp.y - ulbp.y + 1);
            cropRect = new Rectangle(xOffset , yOffset, (int) (stage.getWidth() - xOffset * 2), (int) (stage.getHeight() - yOffset * 2));
            Rectangle textureRect = new Rectangle (0, 0, effectImageTexture.getWidth(), effectImageTexture.getHeight());
            // fitInside scales the effect-size rectangle to the background area while keeping its
            // aspect ratio, then positions it within that area.
            textureRect.fitInside(cropRect);
            cropRect = textureRect;
            lbp = project(cropRect.x , cropRect.y);
            rtp = project(cropRect.x + cropRect.width - 1, cropRect.y + cropRect.height -1);
            cropRect = new Rectangle(lbp.x ,rtp.y, rtp.x - lbp.x + 1 , lbp.y - rtp.y + 1);
        }
        // Re-derives the frame's world rectangle from the fixed screen rectangle under the current
        // camera. Drawing the effect image there keeps it still on screen while the background
        // moves.
        Vector3 lbp = unproject(cropRect.x , cropRect.y);
        Vector3 rtp = unproject(cropRect.x + cropRect.width -1, cropRect.y + cropRect.height -1);
        unprojectedCropRect = new Rectangle(lbp.x , lbp.y , rtp.x - lbp.x+1 , rtp.y - lbp.y + 1);
        scrollCameraToCrop();


        batch.begin();
        batch.draw(effectImageTexture, unprojectedCropRect.x ,unprojectedCropRect.y ,unprojectedCropRect.width , unprojectedCropRect.height);
        batch.end();

        batch.begin();
        shapeRenderer.setProjectionMatrix(zoomOpenGLCam.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(1f,1f,1f, 1f);
        // White outline marking the frame edge over the background.
        shapeRenderer.rect(unprojectedCropRect.x , unprojectedCropRect.y , unprojectedCropRect.width , unprojectedCropRect.height);

        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        batch.end();

        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        stage.draw();

        // Set by the ESCAPE or BACK key in keyUp. Leaving happens here so it follows a drawn
        // frame.
        if (confirmActive){
            LeaveBgrToolScreen();
            confirmActive = false;
        }
        if (mode == IMAGE_MODE){

        } else if (mode == VIDEO_MODE){
            LeaveBgrToolScreen();
            mode = IMAGE_MODE;
        }
    }

    /**
     * Scales a texture to fit the screen while keeping its aspect ratio, and centres it. For
     * example, a 1920×1080 texture on a 1080×1920 screen gives width 1080, height
     * (int)(1080·1080/1920) = 607, xOffset 0, yOffset 656.5 and maskDrawScale 1920/1080 ≈ 1.78.
     */
    void drawToFit (Texture tex,boolean drawBackground, Color tint) {
        int screenWidth = Gdx.graphics.getWidth();
        int screenHeight = Gdx.graphics.getHeight();
        int texWidth = tex.getWidth();
        int texHeight = tex.getHeight();
        int actualWidth;
        int actualHeight;

        float actualAspectRatio = (float) screenWidth / screenHeight;
        float textureAspectRatio = (float) texWidth / texHeight;

        if (actualAspectRatio > textureAspectRatio) {
            actualWidth = (int) (texWidth * screenHeight / (float)texHeight);
            actualHeight = screenHeight;
        } else {
            actualWidth = screenWidth;
            actualHeight = (int) (texHeight * screenWidth / (float)texWidth);
        }

        // Writes the offsets into the fields as a side effect. The first-frame setup and
        // LeaveBgrToolScreen both depend on them.
        float x = xOffset = (screenWidth - actualWidth) / 2.0f;
        float y = yOffset = (screenHeight - actualHeight) / 2.0f;
        if (drawBackground){
            transparencygridTexture.setWrap(Texture.TextureWrap.Repeat , Texture.TextureWrap.Repeat);
            batch.draw(transparencygridTexture, x, y, 0, 0, (int) (screenWidth - xOffset * 2), (int) (screenHeight - yOffset * 2));
        }
        batch.setColor(tint);
        batch.draw(tex, x, y, screenWidth - xOffset * 2, screenHeight - yOffset * 2);
        batch.setColor(Color.WHITE);
        // maskDrawScale is texels per screen pixel, taken along whichever axis fills the screen.
        // An offset below one pixel truncates to 0 and counts as filling the width.
        if ((int) xOffset == 0){
            maskDrawScale =  (float) texWidth / screenWidth;
        } else {
            maskDrawScale = (float) texHeight / screenHeight;
        }
    }

    @Override
    public void resize(int width, int height) {
        // The shape renderer is recreated on every resize. The zoom camera keeps its viewport
        // size.
        stage.getViewport().update(width, height);
        shapeRenderer.dispose();
        shapeRenderer = new ShapeRenderer();
    }

    @Override
    public void show() {
        // Catching the back key lets Android's BACK reach keyUp here instead of leaving the app.
        Gdx.input.setCatchBackKey(true);
        platformAPI.sendScreenEvent("BgrToolScreen");
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Builds the cropped background from the frame's final position and returns to the edit
     * screen. It relies on render having set cropRect, xOffset, yOffset and maskDrawScale at least
     * once.
     */
    public void LeaveBgrToolScreen(){
        // let the camera settle onto the crop, then cut the background to the crop area
        for (int i = 0; i<60; i++){
            // Each pass leaves three quarters of any overshoot, so after 60 passes about 0.75^60 ≈
            // 3e-8 of it remains.
            scrollCameraToCrop();
            Vector3 lbp = unproject(cropRect.x , cropRect.y);
            Vector3 rtp = unproject(cropRect.x + cropRect.width -1, cropRect.y + cropRect.height -1);
            unprojectedCropRect = new Rectangle(lbp.x , lbp.y , rtp.x - lbp.x+1 , rtp.y - lbp.y + 1);
            zoomOpenGLCam.update();
        }
        // World coordinates here match the ones drawToFit placed the background in. Flipping y
        // with the stage height gives the top-left origin that Pixmap uses.
        Rectangle cropScreenRect = new Rectangle(unprojectedCropRect.x , stage.getHeight() - unprojectedCropRect.height - unprojectedCropRect.y , unprojectedCropRect.width , unprojectedCropRect.height);
        // Removes the fit margins and scales to texels. In the 1080×1920 example, a frame at y
        // 656.5 with width 1080 maps to texel y 0 and a width near 1920.
        Rectangle cropTextureRect = new Rectangle((int) ((cropScreenRect.x - xOffset) * maskDrawScale), (int) ((cropScreenRect.y - yOffset) * maskDrawScale), (int) (cropScreenRect.width * maskDrawScale), (int) (cropScreenRect.height * maskDrawScale));
        // The chosen region is stretched into a new pixmap the size of the effect image. The edit
        // screen receives this pixmap, and this screen does not dispose it.
        Pixmap bgrPixmapCropped = new Pixmap(effectImageTexture.getWidth(), effectImageTexture.getHeight(), bgrPixmap.getFormat());
        bgrPixmapCropped.drawPixmap(bgrPixmap, (int) cropTextureRect.x, (int) cropTextureRect.y, (int) cropTextureRect.width, (int) cropTextureRect.height, 0, 0 ,effectImageTexture.getWidth() , effectImageTexture.getHeight());
        if (inputMode == IMAGE_MODE){
            editScreen.setBackgroundPixmap(bgrPixmapCropped);
        } else {
            editScreen.setCroppedVideoBgrPixmap(bgrPixmapCropped, cropTextureRect);
        }
        // Disposal runs before the screen switch. It frees this screen's stage and textures but
        // not bgrPixmap or maskPixmap.
        dispose();
        mainApp.setScreen(editScreen);
    }

    @Override
    public boolean keyUp(int keycode) {
        // Only ESCAPE and BACK are handled. All other keys return false so other processors can
        // see them.
        if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) {
            return false;
        }
        Gdx.app.debug(TAG, "Back button pressed");
        // A second press before render reads the flag cancels the request to leave.
        if (confirmActive) {
            confirmActive = false;
            return true;
        }
        confirmActive = true;
        return true;
    }

    /**
     * Shows a label that moves and fades to transparent over the given duration, then removes
     * itself. Returns null without adding anything when mainApp.fontNormal is null.
     */
    Label addFloatText(String text , float x , float y , int floatDirection , float duration) {
        if (mainApp.fontNormal != null) {
            Label.LabelStyle floattextStyle = new Label.LabelStyle(mainApp.fontNormal,  new Color(0xFFFFFFFF));
            final Label floattextLabel = new Label(text, floattextStyle);
            floattextLabel.setAlignment(Align.left);
            floattextLabel.layout();
            GlyphLayout g = floattextLabel.getGlyphLayout();
            float xpos = x - g.width/2;
            // Keeps the text within 5% to 95% of the screen width. For example, on a 1080-wide
            // screen a label 800 wide centred at x 1000 starts at 600, its right edge at 1400
            // exceeds 1026, so it moves to 226.
            if ((g.width + xpos) > Gdx.graphics.getWidth()*0.95f){
                xpos = Gdx.graphics.getWidth()*0.95f - g.width;
            }
            if (xpos < Gdx.graphics.getWidth()*0.05f){
                xpos = Gdx.graphics.getWidth()*0.05f;
            }
            floattextLabel.setPosition(xpos, y);
            // Disabled touch keeps the label from blocking gestures on the catch-all behind it.
            floattextLabel.setTouchable(Touchable.disabled);
            float yfinal = y;
            if (floatDirection != FLOAT_NONE){
                if (floatDirection == FLOAT_UP){
                    yfinal += Gdx.graphics.getHeight() * 0.08f;
                } else {
                    yfinal -= Gdx.graphics.getHeight() * 0.08f;
                }
            }
            // Movement and the pow5In fade run in parallel. The label removes itself only after
            // both finish.
            floattextLabel.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(xpos,yfinal, duration),Actions.color(new Color(0x00000000),duration, Interpolation.pow5In)), Actions.run(new Runnable() {@Override public void run() {floattextLabel.remove();}})));
            stage.addActor(floattextLabel);
            return floattextLabel;
        } else {
            return null;
        }
    }
}
