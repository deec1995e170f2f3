package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.nio.IntBuffer;
import java.util.Map;

public class ImageEditScreen extends InputAdapter implements Screen {
	
	static private final String TAG;

	volatile Pixmap maskPixmap;	
	volatile Pixmap effectPixmap;
	volatile int mode; 
	private Stage stage;
	SpriteBatch batch;
	PlatformAPI platformAPI;
	ShaderProgram effectShaderProgram; 
	
	Actor selectedActor = null;	
	Image  closeImage; 
	Image  rotateImage; 
	Image  scaleImage; 
	Image  flipImage; 
	Image showButton;
	Image shareButton;
	Button saveButton;
	
	Texture transparencygridTexture;
	ShapeRenderer shapeRenderer;
	
	int targetImageWidth;
	int targetImageHeight;
	
	float xOffset = 0; 
	float yOffset = 0; 
	
	float maskDrawScale; 
  
	int masktech ;
	float[] chromaMaskColor;
		
	boolean saveTransparent; 
	boolean shaderEffect;
	boolean imageToVideoEffect;
	
	boolean fluidExporting;
	
	OrthographicCamera zoomOpenGLCam;
	
	boolean fluidEffect;
	int fluidEffectNum;		
	FrameBuffer fluidFBO; 
	
	Stage stickerStage;
	int maskMode;
	float shaderTime; 
	
	float fluidEffectLenth;
	float fluidEffectFadeoutLenth;
	float fluidDelta;
		
	Texture noiseTexture;
	Texture kernelFxTexture;
	
	int chromakey;
	float chromaSliderValue;
	
	boolean randomizeColorScheme;
	volatile boolean reloadShader; 
	volatile boolean reloadFluid; 
	
	Texture croppedBackgroundTexture;
	Pixmap croppedBackgroundPixmap; 
	
	Pixmap croppedVideoBgrPixmap; 
	Texture croppedVideoBgrTexture; 
	Pixmap videoBgrPixmap; 
	
	boolean comingBackFromMaskEditor;
	
	Rectangle videoCropRect;		

	/**
	 * The program is rebuilt only when it is missing or reloadShader was set. The old one is
	 * disposed first so its GL program is freed. This must run on the GL thread.
	 */
	void setSpriteBatchShader() {
		if (effectShaderProgram == null || reloadShader) {
			if (effectShaderProgram != null) {
				effectShaderProgram.dispose(); 
			}
			
			effectShaderProgram = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(),SpriteBatchShaderBuilder.getInstance().getFragmentSource());
			reloadShader = false;			
		}
		
		batch.setShader(effectShaderProgram);
	
	}
	
	Rectangle cropRect = null;
	Rectangle maskCropRect = null;	
	

	boolean addColor = true; // default addColor mode
	int bgrType = 0; // default BgrType
	
	/**
	 * Sets reloadShader so the next draw builds a fresh program, and restarts shader time from 0.
	 */
	Pixmap configShaderEffect(Pixmap target, Pixmap mask) {
    	saveTransparent = false;
		reloadShader = true;
		shaderEffect = true;
		shaderTime = 0;
		
		imageToVideoEffect = true;
				
		return transparency(target,mask,false,false);
    }
    
	Pixmap configFluidEffect(Pixmap target, Pixmap mask, int colorDropCount) {
    	saveTransparent = false;
		reloadFluid = true;
		randomizeColorScheme = false;
    	    	    	
		fluidEffect = true;
		fluidEffectNum = colorDropCount;	
				
		imageToVideoEffect = true;
    	
		return transparency(target,mask,false,false);
    }	
	
    /**
     * Pixels are read as big-endian ints, so the low byte of each RGBA8888 int is alpha and the
     * mask value comes from the mask's alpha byte. Every branch reads exactly one int from each
     * buffer so target, source and mask stay on the same pixel. All three pixmaps need at least
     * target width × height pixels.
     */
    Pixmap compose(Pixmap target, Pixmap source, Pixmap mask, boolean inverse) {
        final int w, h;        
        final int[] result;
        final IntBuffer a, b, m;
        int ac, mc;
        
        w = target.getWidth(); h = target.getHeight();
        result = new int[w * h];
        // duplicate() gives private read positions, so the pixmaps' own buffers are left
        // untouched.
        a = target.getPixels().asIntBuffer().duplicate();
        b = source.getPixels().asIntBuffer().duplicate();
        m = mask.getPixels().asIntBuffer().duplicate();
        
        if (inverse) {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {            			
            		result[i] = a.get();
            		int dummy = b.get();
            	} else if (mc == 0xff) {
            		result[i] = b.get();
            		int dummy = a.get();
            	} else {
            		// Partial mask values take neither pixmap: the target's RGB is kept and its
            		// alpha becomes the mask value.
            		ac = a.get() & 0xffffff00;
            		b.get(); // keep source in step with target
            		result[i] = ac | mc;
            	}
            }
        } else {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0xff) {            			
            		result[i] = a.get();
            		int dummy = b.get();
            	} else if (mc == 0) {
            		result[i] = b.get();
            		int dummy = a.get();
            	} else {
            		ac = a.get() & 0xffffff00;
            		b.get(); // keep source in step with target
            		result[i] = ac | mc;
            	}
            }
        }
            
        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
        IntBuffer resb = res.getPixels().asIntBuffer();
        resb.put(result);
        return res;
    }
    
    /**
     * Blends source into target by mask weight. The three upper bytes are blended and the low byte
     * is forced to 255, so every output pixel is opaque. Any exception returns null, so callers
     * must handle null.
     */
    Pixmap overlay(Pixmap target, Pixmap source, Pixmap mask, boolean inverseFill, int opacity,boolean removeMask) {
    	try {
	        final int w, h;        
	        final int[] result;
	        final IntBuffer a, b, m;
	        int ac, bc, mc;
	        	    	
	        w = target.getWidth(); h = target.getHeight();
	        result = new int[w * h];
	        a = target.getPixels().asIntBuffer().duplicate();
	        b = source.getPixels().asIntBuffer().duplicate();
	        m = mask.getPixels().asIntBuffer().duplicate();
	                
	        int la,lr,lg;
	        int ra,rr,rg;
	        int mix;
	        
	        if (inverseFill) {
	        	for (int i = 0, len = result.length; i < len; i++) {
	        		mc = m.get() & 0xff;
	           		// With removeMask, only mask values of 248 or more count, and those take the
	           		// source fully (mix = 255).
	           		if (mc == 0 || (removeMask && mc < 248)) { //skip fully & almost transparent mask areas
	           			result[i] = a.get();  
	           			int dummy = b.get();            			
	           		} else {               			
	           			ac = a.get(); //pixel of the target
	           			bc = b.get(); //pixel of the source
	           			// The & 255 masks off the sign bits that >> carries in from negative ints.
	           			la = ac>>24 & 255;
	           			lr = ac>>16 & 255;
	           			lg = ac>>8 & 255;
	           			ra = bc>>24 & 255;
	           			rr = bc>>16 & 255;
	           			rg = bc>>8 & 255;
	           			
	           			// Example of inflation: a mask value of 250 becomes 258, which is clamped
	           			// to 255.
	           			if (!removeMask) mc += 8; //inflate remaining mask values by default
	           			if (mc > 255) mc = 255; //limit in case of addition of value (inflation)
	           			if (removeMask) mix = 255;
	           			else mix = opacity * mc / 255;
	           			la += ((ra-la)*mix) / 255;  //alpha
	           			lr += ((rr-lr)*mix) / 255;  //red
	           			lg += ((rg-lg)*mix) / 255;  //green
	                        
	           			result[i] = (la << 24) | (lr << 16) | (lg << 8) | 255;   
	           		}
	            }
	        } else {
	        	for (int i = 0, len = result.length; i < len; i++) { 
	        		// In this branch the mask is inverted, so 255 in the mask means the target is
	        		// kept as it is.
	        		mc = 255-(m.get()&0xff);
		           		if (mc == 0) { // skip fully transparent mask areas
		           			result[i] = a.get();  
		           			int dummy = b.get();            			
		           		} else {                			
		           			ac = a.get(); //pixel of the target
		           			bc = b.get(); //pixel of the source
		           			la = ac>>24 & 255;
		           			lr = ac>>16 & 255;
		           			lg = ac>>8 & 255;
		           			ra = bc>>24 & 255;
		           			rr = bc>>16 & 255;
		           			rg = bc>>8 & 255;
		           			// Mix 0 leaves the target's colour as it is, but its low byte still
		           			// becomes 255 below.
		           			if (removeMask && mc < 248) { //skip almost transparent mask areas
		           				mix = 0; 		           				
		           			} else {
		           				mix = opacity*(mc&0xff) / 255;
		           			}		           			
		           			la += ((ra-la)*mix) / 255;  //alpha
		           			lr += ((rr-lr)*mix) / 255;  //red
		           			lg += ((rg-lg)*mix) / 255;  //green
		                        
		           			result[i] = (la << 24) | (lr << 16) | (lg << 8) | 255;   
		           		}
		        }
	        }
	            
	        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
	        IntBuffer resb = res.getPixels().asIntBuffer();
	        resb.put(result);
	        return res;
    	} catch (Exception ec) {
    		ec.printStackTrace();
    		return null;    		
    	}
    }
        
    /**
     * Returns the target's RGB with alpha taken from the mask, or 255 minus the mask when
     * inverseFill is set. Example: mask 0x80 gives alpha 0x80, or 0x7F when inverted. With
     * removeMask, fully masked-out pixels become 0 instead of keeping their RGB at alpha 0.
     */
    Pixmap transparency(Pixmap target, Pixmap mask, boolean inverseFill, boolean removeMask) {
		final int w, h;        
        final int[] result;
        final IntBuffer a, m;
        int ac, mc;
        
        w = target.getWidth(); h = target.getHeight();
        result = new int[w * h];
        a = target.getPixels().asIntBuffer().duplicate();
        m = mask.getPixels().asIntBuffer().duplicate();
        
        if (inverseFill) {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {           			
            		result[i] = a.get();            		
            	} else if (mc == 255) {
            		if (removeMask) {
            			result[i] = 0;
            			int dummy = a.get();
            		} else {
            			result[i] = a.get() & 0xffffff00;
            		}
            	} else {
            		ac = a.get() & 0xffffff00;
            		if (removeMask) {
            			result[i] = ac | (255-mc);
            		} else {            		
            			result[i] = ac | (255-mc);
            		}
            	}
            }
        } else {
        	for (int i = 0, len = result.length; i < len; i++) {
        		mc = m.get() & 0xff;
           		if (mc == 0) {
           			if (removeMask) {
           				result[i] = 0;
           				int dummy = a.get(); 
           			} else {
           				result[i] = a.get() & 0xffffff00;
           			}	
           		} else if (mc == 255) {
           			result[i] = a.get();
           		} else {
            		ac = a.get() & 0xffffff00;
           			if (removeMask) {
           				result[i] = ac | mc;
           			} else {	
           				result[i] = ac | mc;
           			}
            	}
            }
        }
            
        Pixmap res = new Pixmap(w, h, Pixmap.Format.RGBA8888);        	
        IntBuffer resb = res.getPixels().asIntBuffer();
        resb.put(result);
        return res;
		
    }
    
    void limitMaskAlphaLeak(Pixmap pixmap,Pixmap mask)
    {
		final int w, h;        
        final IntBuffer a, m;
        int ac, mc;
        
        w = pixmap.getWidth(); h = pixmap.getHeight();
        // Unlike the other helpers, this writes into the pixmap in place. put(i, ...) is absolute,
        // so it does not move the read position used by get().
        a = pixmap.getPixels().asIntBuffer();
        m = mask.getPixels().asIntBuffer();
        
    	ac = 0;
        mc = 0; 
        	
          	for (int i = 0, len = w * h; i < len; i++) {
         		ac = a.get();
        		mc = m.get() & 0xff;
	           	if (mc < 0x00) { // remove transparency *leaks* and noise
	           			a.put(i,ac & 0xffffff00);
	           	}    	
          	}
          	
    }
    
    /**
     * Show and share buttons are removed only when a save button exists.
     */
    void resetSaveButton(boolean visible) {
    	//show or hide save button, remove show and share buttons
    	if (saveButton!=null) {
	    	saveButton.setVisible(visible);        	    		
	    	if (showButton!=null) showButton.remove();
	    	if (shareButton!=null) shareButton.remove();    	    	
    	}
    }

    /**
     * Letterboxes the texture to the screen. Example: a 1080x1920 screen and a 4000x3000 bitmap
     * give a height of 3000*1080/4000 = 810 and yOffset (1920-810)/2 = 555.
     */
    void drawToFit(Texture targetTexture,boolean gridBg,boolean shaderFx,boolean fluidFx) {
		int widthOnScreen = Gdx.graphics.getWidth();
		int heightOnScreen = Gdx.graphics.getHeight();
		
		int bmpWidth = targetTexture.getWidth(); 
		int bmpHeight = targetTexture.getHeight();		
		
		targetImageWidth = widthOnScreen; 
		targetImageHeight = heightOnScreen;		

		if ((float)widthOnScreen/(float)heightOnScreen>(float)bmpWidth/(float)bmpHeight) {			
			targetImageWidth = (int)(bmpWidth*((float)heightOnScreen)/((float)bmpHeight));
		} else {
			targetImageHeight = (int)(bmpHeight*((float)widthOnScreen)/((float)bmpWidth));
		}
		
		
		// The integer division happens before the assignment to float, so offsets are whole
		// pixels. The drawn size is screen minus twice the offset, which can differ from
		// targetImageWidth/Height by one pixel.
		xOffset = (widthOnScreen-targetImageWidth)/2;
		yOffset = (heightOnScreen-targetImageHeight)/2; 						
		
		if (gridBg)
		{		
		transparencygridTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		batch.draw(transparencygridTexture, xOffset , yOffset, 0  ,0 ,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );
		}
				
		if (fluidFx)
		{
			// the fluid shader renders into fluidFBO outside of the sprite batch
	    	batch.end();				
	    	
        	if (reloadFluid) {
        	    platformAPI.disposeFluidShader();
        	    
        	    // The FBO is created only once, at the size of the first texture, and later
        	    // reloads reuse it.
        	    if (fluidFBO==null) {        	    	
        	    	fluidFBO = new FrameBuffer(Pixmap.Format.RGBA8888,  targetTexture.getWidth(), targetTexture.getHeight(),false);
        	    }
        	    
        	    platformAPI.initFluidShader(fluidFBO.getFramebufferHandle(), 
        	    		targetTexture.getWidth(), 
        	    		targetTexture.getHeight(), 
        	    		fluidEffectNum, 
        	    		fluidEffectLenth,
        	    		fluidEffectFadeoutLenth,
        	    		System.currentTimeMillis(),
        		        randomizeColorScheme,        		        		 
        		        targetTexture.getTextureObjectHandle(),
        		        bgrType,
        		        addColor
    	    		);
        	   
        	    reloadFluid = false;        	    
        	}
        	
        	// While exporting or while a sticker menu is open, the fluid is not advanced, and the
        	// FBO's last frame is drawn again.
        	if (!fluidExporting && !stickerMenuOpen()) {
        		platformAPI.renderFluidShader(fluidDelta, false);
        	}
        	
        	batch.begin();

        	// flipY is true because frame buffer textures are stored upside down relative to
        	// SpriteBatch.
        	batch.draw(fluidFBO.getColorBufferTexture(), 
        			(int)xOffset, (int)yOffset, 
        			(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2), 
        			0, 0, fluidFBO.getColorBufferTexture().getWidth(), fluidFBO.getColorBufferTexture().getHeight(), false, true);

		
		} 
		
		if (shaderFx)
		{
			setSpriteBatchShader();
			 // Each uniform is set only if the current shader declares it. libGDX can throw on
			 // unknown uniforms when pedantic mode is on.
			 if (effectShaderProgram.hasUniform("iAspect")) effectShaderProgram.setUniformf("iAspect",(float)targetImageWidth/(float)targetImageHeight);
			 if (effectShaderProgram.hasUniform("iGlobalTime")) effectShaderProgram.setUniformf("iGlobalTime", shaderTime);						
			
			// The longer side gets 1. Example: 1000x500 gives u_resmult (1, 0.5).
			if (targetImageWidth > targetImageHeight )
			{
				if (effectShaderProgram.hasUniform("u_resmult")) effectShaderProgram.setUniformf("u_resmult",1.0f,(float)targetImageHeight/(float)targetImageWidth);
			}
			else
			{
				if (effectShaderProgram.hasUniform("u_resmult")) effectShaderProgram.setUniformf("u_resmult",(float)targetImageWidth/(float)targetImageHeight,1.0f);
			}

			for (Map.Entry<String, Float> e : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) 
			{
				if (effectShaderProgram.hasUniform(e.getKey())) effectShaderProgram.setUniformf(e.getKey(),e.getValue());
			}
			
	        if (effectShaderProgram.hasUniform("u_texture_fx"))
	        {
	        	effectShaderProgram.setUniformi("u_texture_fx", 1);    	
		        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
				kernelFxTexture.bind();
				// Unit 0 is restored so the batch binds its own texture to unit 0 and not over the
				// fx or noise texture.
				Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
	        }

	        if (effectShaderProgram.hasUniform("u_texture_noise"))
	        {
	        	effectShaderProgram.setUniformi("u_texture_noise", 2);    	
		        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
				noiseTexture.bind();
				Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);				
	        }
	        
			 batch.draw(targetTexture, (int)xOffset, (int)yOffset,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );
			
			batch.setShader(null);			 		
		}
				 				 
		// This is drawn over the shaded pass with normal blending, so the effect shows only where
		// this texture is transparent.
		batch.draw(targetTexture, (int)xOffset, (int)yOffset,(int)(widthOnScreen - xOffset*2), (int)(heightOnScreen - yOffset*2) );		
		
		// maskDrawScale is bitmap pixels per screen pixel along the side that fills the screen.
		// Example: 4000/1080 ≈ 3.70. refreshCrop depends on this value from the last draw.
		if ((int)xOffset==0) maskDrawScale = (float)bmpWidth/(float)widthOnScreen;
		else maskDrawScale = (float)bmpHeight/(float)heightOnScreen;		
		
	}    
    

    void drawCropRect() {
    	
		if (cropRect != null) {
			// This begins and ends the batch itself, so it must be called while the batch is not
			// drawing.
			batch.begin(); 
			shapeRenderer.setProjectionMatrix(zoomOpenGLCam.combined);			
	        Gdx.gl.glEnable(GL20.GL_BLEND);
		    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		    shapeRenderer.identity();	    	
	        shapeRenderer.setColor(1, 1, 1, 1);	        
	        shapeRenderer.rect(cropRect.x, cropRect.y, cropRect.width, cropRect.height);	        
	        shapeRenderer.end();	        
	        Gdx.gl.glDisable(GL20.GL_BLEND);    		
			batch.end(); 
		}    	
    }

	Vector3 unproject(float x, float y)
	{
		// The y value is flipped against the screen height before the camera conversion. cpy()
		// gives the caller its own vector.
		Vector3 v = new Vector3(x, Gdx.graphics.getHeight() - y, 0 );
		return zoomOpenGLCam.unproject(v.cpy()).cpy();	  
	}

	Vector3 project(float x, float y)
	{
		Vector3 v = new Vector3(x, Gdx.graphics.getHeight() - y, 0 );
		return zoomOpenGLCam.project(v.cpy()).cpy();
	}
	
	/**
	 * Takes ownership of aMaskPixmap and disposes the previous mask. A null argument keeps the
	 * current mask.
	 */
	public void refreshMask(Pixmap aMaskPixmap, int aMasktech, int aMaskMode, int aChromaKey, float aChromaSliderValue, float[] aChromaMaskColor) {		
		if (aMaskPixmap!=null) {
			if (maskPixmap!=null) maskPixmap.dispose();			
			maskPixmap = aMaskPixmap;
		}
		
		masktech = aMasktech;
		maskMode = aMaskMode;

		chromakey = aChromaKey;
		chromaSliderValue = aChromaSliderValue;
		chromaMaskColor = aChromaMaskColor;
		
		comingBackFromMaskEditor = true;
		mode = 10; 	
    }

	public void refreshCrop(Rectangle rect) {					
		//crop image
		//if rect!=null then this rectangle determines crop
		//if rect==null then crop is not used 
		
		cropRect = rect;	

		if (cropRect!=null)
		{
			Gdx.app.debug(TAG,"**** CROP RECT: " + cropRect);
			
			//convert cropRect into maskPixmap coordinates = scale rect by maskDrawScale			
			Rectangle scaledRect = new Rectangle(cropRect.x,stage.getHeight() - cropRect.height - cropRect.y ,cropRect.width ,cropRect.height);
			maskCropRect = new Rectangle((int)((scaledRect.x-xOffset)*maskDrawScale),(int)((scaledRect.y-yOffset)*maskDrawScale),(int)(scaledRect.width*maskDrawScale),(int)(scaledRect.height*maskDrawScale));			
			
			// maskPixmap must be non-null here.
			Gdx.app.debug(TAG,"**** MASK SIZE: " + maskPixmap.getWidth() + ", " + maskPixmap.getHeight());
			Gdx.app.debug(TAG,"**** MASK CROP RECT: " + maskCropRect);			
		}
		else
		{
			maskCropRect = null;
		}		
	}
	
	/**
	 * Takes ownership of croppedPixmap. The earlier background is freed first.
	 */
	public void setBackgroundPixmap(Pixmap croppedPixmap) {					
		platformAPI.disposeImportBackgroundPixmap();
		
		disposeBackground();
		
		croppedBackgroundPixmap = croppedPixmap;
		croppedBackgroundTexture = new Texture(croppedBackgroundPixmap);
		croppedBackgroundTexture.setFilter(Texture.TextureFilter.Nearest,  Texture.TextureFilter.Nearest); //no bilinear filtering		
	}
	
	public void setCroppedVideoBgrPixmap(Pixmap croppedPixmap,Rectangle playerRect) {		
		videoCropRect = playerRect;				
		
		disposeVideoBgr();
		
		croppedVideoBgrPixmap = croppedPixmap;
		croppedVideoBgrTexture = new Texture(croppedVideoBgrPixmap);
		croppedVideoBgrTexture.setFilter(Texture.TextureFilter.Nearest,  Texture.TextureFilter.Nearest); //no bilinear filtering		
	}
	
	
	public void disposeBackground() {
		if (croppedBackgroundTexture !=null) { 
			croppedBackgroundTexture.dispose();
			croppedBackgroundTexture = null;
		}
		if (croppedBackgroundPixmap!=null) {
			croppedBackgroundPixmap.dispose(); 
			croppedBackgroundPixmap = null;
		}	
	}	

	/**
	 * Fields are nulled after dispose, so repeated calls skip objects that are already freed.
	 */
	public void disposeVideoBgr() {
		if (videoBgrPixmap!=null) {
			videoBgrPixmap.dispose(); 
			videoBgrPixmap = null;
		}
		
		if (croppedVideoBgrTexture !=null) { 
			croppedVideoBgrTexture.dispose();
			croppedVideoBgrTexture = null;
		}
		
		if (croppedVideoBgrPixmap!=null) {
			croppedVideoBgrPixmap.dispose(); 
			croppedVideoBgrPixmap = null;
		}
		
	}
	
    Pixmap getStickerOverlayPixmap()
    { 
    	// Deselects the actor and hides the handles so they are not rendered into the overlay. The
    	// caller owns the returned pixmap.
    	selectedActor = null;			    	
		setControlButtonsForSelectedActorState(false);			
    	closeImage.setVisible(false);
    	rotateImage.setVisible(false);
    	scaleImage.setVisible(false);
    	flipImage.setVisible(false);			
    	
    	StickerFBO fbo = new StickerFBO(effectPixmap.getWidth() , effectPixmap.getHeight());
    	
		// Update.
		fbo.update(stickerStage);	
		
		// Now we have an instance of the sticker FBO that
		// has a texture with the sticker overlay. We
		// get a pixmap from the texture:
		Pixmap p = fbo.getPixmap();
	
		// Free the FBO:
		fbo.dispose();
		
	    return p;
    	
    }
    
    boolean stickerMenuOpen() {
    	// Sticker menu modes are 27 to 33 inclusive.
    	return (mode == 27 || mode == 28 || mode == 29 || mode == 30 || mode == 31 || mode == 32|| mode == 33);
    }
	
	/**
	 * Layers are drawn in this order: background, then effect, then realPixmap. realPixmap is
	 * disposed once it is drawn. Returns null only when there is no crop, no background and no
	 * realPixmap. The caller owns the result.
	 */
	Pixmap getCroppedAndOverlaidEffectPixmap(Pixmap realPixmap)
	{			
		if (maskCropRect!=null) {
			Pixmap p = new Pixmap((int)maskCropRect.width,(int)maskCropRect.height,maskPixmap.getFormat());
			if (croppedBackgroundPixmap!=null) {			
				p.drawPixmap(croppedBackgroundPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y,(int)maskCropRect.width,(int)maskCropRect.height);
				p.drawPixmap(effectPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
				if (realPixmap!=null) {					
						p.drawPixmap(realPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
						realPixmap.dispose();					
				}				
			} else {				
				p.drawPixmap(effectPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
				if (realPixmap!=null) {					
					p.drawPixmap(realPixmap,0,0,(int)maskCropRect.x,(int)maskCropRect.y, (int)maskCropRect.width,(int)maskCropRect.height);
					realPixmap.dispose();
				}
			}
			return p;
							
		} else {			
			if (croppedBackgroundPixmap!=null) {
				Pixmap p = new Pixmap(effectPixmap.getWidth(),effectPixmap.getHeight(),maskPixmap.getFormat());
				
				p.drawPixmap(croppedBackgroundPixmap,0,0);
				p.drawPixmap(effectPixmap,0,0);
			
				if (realPixmap!=null) {					
					p.drawPixmap(realPixmap,0,0);
					realPixmap.dispose();
				}				
				return p;
			} else {			
				if (realPixmap!=null) {
					Pixmap p = new Pixmap(effectPixmap.getWidth(),effectPixmap.getHeight(),maskPixmap.getFormat());
					p.drawPixmap(effectPixmap, 0, 0);
					p.drawPixmap(realPixmap,0, 0);

					realPixmap.dispose();
					
					return p;
				} else {					
					return null;
				}
			}
		}
	}

}
