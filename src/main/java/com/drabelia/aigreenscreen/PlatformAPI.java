/*
 * Declares the platform-side operations the shared libGDX code calls through one interface: image
 * and video import, trimming, export and sharing, PCM audio timing, the fluid shader, TensorFlow
 * setup and mask pixmaps, analytics events, and store or web links. The interface offers no
 * callbacks, so work started by a call such as processImage, processVideo or an export is followed
 * by reading the status ints and float progress values through their getters. Much of the state is
 * exposed as get/set pairs, among them the current state, the image and video processing statuses,
 * the export status and its details, and the image processing size. The implementation holds all
 * of that state.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.drabelia.aigreenscreen.spritefx.FxComponentManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public interface PlatformAPI
{
    void disposeGraphics();

    /**
     * State and status values are plain ints; this interface gives them no meaning of their own.
     */
    int getCurrentState();
    void setCurrentState( int newState );

    /**
     * The preset is passed as an object, so an implementation can call its duplicate() to replay
     * it from the same seed without touching the caller's copy. shaderControls is a
     * ConcurrentHashMap, so it can be read and changed from different threads.
     */
    void exportImageToVideo( Texture sourceImage, int videoBgrId, Rectangle videoBgrCropRect, int fps, Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffect, Array<String> shaderSymbolArray, ConcurrentHashMap<String,Float> shaderControls, Texture kernelFxTexture, Texture noiseTexture, boolean fluidEffect, Texture stickerOverlayTexture );

    /**
     * createVideoFile is the only member that declares a checked exception, so callers must handle
     * IOException here.
     */
    File createVideoFile() throws IOException;
    void getVideoFromGalleryInitiate( boolean checkOnlyPermissionGranted );
    void getVideoFromCameraInitiate();

    void removeTmpSourceCameraMovies();

    boolean testFluidShaderCompatibility();

    /**
     * Each analytics method takes at most one String and returns nothing, so a caller gets no
     * result to check.
     */
    void initFirebaseAnalytics();
    void sendLoadEvent();
    void sendErrorEvent( String description );
    void sendFeatureEvent( String id );
    void sendScreenEvent( String id );
    void sendStatusEvent( String description );
    void sendShareEvent( String description );

    void getImageFromGalleryInitiate( boolean checkOnlyPermissionGranted );
    /**
     * processImage takes a path and a slot number; its status and results are read back through
     * the getters around it.
     */
    int getProcessImageStatus();
    void setProcessImageStatus( int newStatus );
    public Pixmap getImportImagePixmap();
    public Pixmap getImportBackgroundPixmap();
    public String getImageResult();
    public void processImage( String path, int slot );
    /**
     * Takes the same rate, timestamp, preset and shader arguments as exportImageToVideo, but no
     * source image, background id, crop rectangle, fluid flag or sticker overlay.
     */
    void exportVideo( int frameRate, Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffect, Array<String> shaderSymbolArray , ConcurrentHashMap<String,Float> shaderControls, Texture kernelFxTexture, Texture noiseTexture );
    /**
     * Export, video processing and frame extraction progress are returned as floats. With no
     * callback in this interface, callers read them repeatedly.
     */
    public float getExportProgress();
    public int getProcessVideoStatus();
    public void setProcessVideoStatus( int newStatus );

    public void stopExport();


    /**
     * Videos are addressed by an int index, and getVideoPath takes the same kind of index.
     */
    public void processVideo( int videoNum, String path, boolean hasAlpha );
    public float getProcessVideoProgress();
    public String getVideoResult();
    public void shareVideo();

    public String getVersionAsString();
    public void showVideo();

    public void galleryAddVideo();
    public void galleryAddItem( String itemFile );

    public void forgetVideoFile();

    void shareFrame( String itemFileShared );
    void showFrame( String itemFileShown );
    String getLastFrameSavedToGallery();


    /**
     * saveFrame takes a Pixmap and a transparency flag, while shareImage takes raw int pixels with
     * their width and height.
     */
    void saveFrame( Pixmap pixmap, boolean saveTransparent );
    public void deleteVideoFile();

    /**
     * Every trimmer method is keyed by an int id (trimmerStop names it trimmerNumber).
     * trimmerDecodeFrame takes a render-thread flag, a target time, a desired size and a
     * caller-supplied Pixmap, and returns an int.
     */
    public int trimmerDecodeFrame( int trimmerId, boolean isVideoRenderThread, float targetFrameTime, int desiredImageSize, Pixmap returnPixmap );
    public float trimmerGetBegin( int trimmerId );
    public void trimmerSetBegin( int trimmerId, float frameTime );
    public float trimmerGetEnd( int trimmerId );
    public void trimmerSetEnd( int trimmerId, float frameTime );
    public void trimmerStop( int trimmerNumber, boolean save, float beginTime, float endTime );
    public void openWebPage( String webPage );
    public void rateInStore();
    public void promoteInStore( String hrefPromo );
    public void shareImage( String sharedPictureFile, String title, int[] sharedArray, int width, int height, boolean isTransparent );
    public void shareSocial( String link, String message );
    public void sendExceptionLog( Throwable exception );
    public void fatalException( Throwable exception );
    /**
     * These presentation times are longs, unlike the float times of the other trimmer methods.
     */
    public long trimmerGetLastFramePresentationUs( int trimmerId );
    public long trimmerGetCurrentFramePresentationUs( int trimmerId );
    public void setSourceVideoBitRate( int movSourceId, int bitsPerSecond );

    public void setFxOverlayComponentManager( FxComponentManager fxComponentManager );

    public float getFrameExtractorProgress();

    public void trimmerSetSize( int trimmerId, int width, int height );

    boolean trimmerIsAcceptedResult( int trimmerId );
    Vector2 trimmerGetOrigSize( int trimmerId );
    public String getOSVersion();

    public void setExportStatus( int exportStatus );
    public int getExportStatus();

    public void trimmerRun( int trimmerId, String videoPathString );

    public void setExportStatusDetails( int exportStatusDetails );
    public int getExportStatusDetails();

    public int getImageProcessingSize();
    public void setImageProcessingSize( int size );

    void setNumFramesExtracted( int numFramesExtracted );
    /**
     * PCM speed and time each have a getter and a setter; the setters also take a setLock flag.
     */
    float getPCMSpeed();
    float getPCMTime();
    float getPCMbufferLenghtInSeconds();
    void setPCMSpeed( float speed, boolean setLock );
    void setPCMTime( float time, boolean setLock );

    public void disposeTensorFlow();

    /**
     * getOpenGLDrawSync is typed as plain Object, so callers can only compare it or synchronize on
     * it; it sits beside the draw-done flag.
     */
    public boolean getOpenGLDrawDone();
    public void setOpenGLDrawDone( boolean newOpenGLDrawDone );
    public Object getOpenGLDrawSync();

    public void disposeImportBackgroundPixmap();

    public void prepareStickerPackForWhatsApp( Array<String> justWrittenStickerPacks, Array<String> packedStickerItems );
    void setAllowWrapping( boolean allowWrapping );
    public void addStickerPackToWhatsApp( String packName, String packIdentifier );
    public void setDefaultCameraBackground( String defaultCameraBackground );
    public void setDefaultGalleryBackground( String defaultGalleryBackground );
    void clearInternalPaths();

    /**
     * The fluid shader has init, render, reset for display, reset for export, multi-splat and
     * dispose calls. initFluidShader takes a seed and effect and fadeout lengths, and returns an
     * int.
     */
    public void multiSplatFluidShader( int splatNumber );
    public void resetFluidShaderForDisplay();
    public int initFluidShader( int firstFBO, int width, int height, int effectNum, float effectLength, float fadeoutLength, long seed, boolean randomizeColorScheme, int textureHandle, int fluidMode, boolean addColor );
    public void renderFluidShader( float dt, boolean doSaveDebug );
    public int resetFluidShaderForExport();
    public String getVideoPath( int videoNum );

    /**
     * setAudioPlayer takes a song path and an auto-play flag; playback then runs between beginSec
     * and endSec, with stop and dispose as separate calls.
     */
    void setAudioPlayer( String songPath, boolean autoPlay );
    void audioPlayerAudible( boolean audible );
    boolean audioPlayerIsPlaying();
    void audioPlayerStop();
    void audioPlayerDispose();
    void audioPlayerPlay( float beginSec, float endSec );

    /**
     * getMaskPixmap takes an image and a mask mode; getEffectPixmap takes an image together with a
     * mask pixmap.
     */
    void initializeTensorFlow( int resolution );

    Pixmap getMaskPixmap( Pixmap pixmap, int maskMode );
    Pixmap getEffectPixmap( Pixmap pixmap, Pixmap maskPixmap );

    public void disposeFluidShader();

    public void startPCMplayback();
    public void stopPCMplayback();

    String getVideoCacheFramePath();

    boolean videoFileExists();

    boolean wrappedBegin();
    boolean wrappedEnd();

    public boolean importedImagePixmapHasAlpha();

    public String getScreenResolution();

    void finishTask( boolean finish );
}
