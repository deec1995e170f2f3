package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.drabelia.aigreenscreen.effects.image.BlockFilter;
import com.drabelia.aigreenscreen.effects.image.BoxBlurFilter;
import com.drabelia.aigreenscreen.effects.image.GrayscaleFilter;
import com.drabelia.aigreenscreen.effects.image.MarbleFilter;
import com.drabelia.aigreenscreen.effects.image.MaskInvertFilter;
import com.drabelia.aigreenscreen.effects.image.ScaleFilter;

/**
 * Screen that turns an input image into an effect image, chosen by name from effectNameArray, and
 * records in its fields how the result should be shown and saved.
 */
public class ImageEditScreen extends InputAdapter implements Screen {
	private static final String TAG;
	int fluidEffectNum;
	protected String[] effectNameArray;
	boolean shaderEffect;
	boolean imageToVideoEffect;
	boolean fluidEffect;
	boolean saveTransparent;
	PlatformAPI platformAPI;
	volatile Pixmap maskPixmap;
	Pixmap croppedBackgroundPixmap;
	Pixmap videoBgrPixmap;
	Rectangle videoCropRect;
	float videoBgrTime;
	int apiResult;
	volatile boolean reloadShader;

	/**
	 * Returns the pixmap for the effect whose name matches, or null if no name matches. Names are
	 * compared ignoring case, and the first matching index wins, so the order of effectNameArray
	 * decides which branch runs. If no earlier entry matches, the array must hold at least 53
	 * names, or the lookup throws ArrayIndexOutOfBoundsException. Each call also resets
	 * shaderEffect, imageToVideoEffect, fluidEffect, fluidEffectNum and saveTransparent, so
	 * callers should read them only after this returns.
	 */
	public Pixmap getEffectPixmap(Pixmap inputPixmap, String effect, Pixmap trimmedPixmap, Pixmap croppedPixmap,
			boolean composite, float videoTimelinePercent) {
		// Every call starts from an empty symbol set and a disposed fluid shader, so settings from
		// the previous effect never carry over into the next one.
		SpriteBatchShaderBuilder.getInstance().undefineSymbols();
		// The field is volatile, so another thread can see this flag without extra locking.
		reloadShader = true;
		shaderEffect = false;
		imageToVideoEffect = false;
		fluidEffect = false;
		fluidEffectNum = -1;
		platformAPI.disposeFluidShader();
		Pixmap outputPixmap = null;
		if (effect.equalsIgnoreCase(effectNameArray[0])) {
			// plain greenscreen
			outputPixmap = overlay(inputPixmap, trimmedPixmap, trimmedPixmap, true, 192, false);
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[1])) {
			// greenscreen with blur source
			Pixmap outputPixmap0 = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 50f,
					platformAPI.getImageProcessingSize() / 50f, 3).filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, true, 255, false);
			// The temporary source is released once overlay has returned.
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[2])) {
			// greenscreen with pixelated source
			Pixmap outputPixmap0 = new BlockFilter(platformAPI.getImageProcessingSize() / 30).filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, true, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[3])) {
			// greenscreen with opaque green source
			Pixmap greenPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			// setColor(int) takes RGBA8888, so 0x00ff00ff is fully opaque pure green.
			greenPixmap.setColor(0x00ff00ff);
			greenPixmap.fill();
			outputPixmap = overlay(inputPixmap, greenPixmap, croppedPixmap, true, 255, false);
			greenPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[4])) {
			// greenscreen with opaque black source
			Pixmap blackPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			// 0x000000ff in RGBA8888 is fully opaque black.
			blackPixmap.setColor(0x000000ff);
			blackPixmap.fill();
			outputPixmap = overlay(inputPixmap, blackPixmap, croppedPixmap, true, 255, false);
			blackPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[5])) {
			// only greenscreen
			outputPixmap = transparency(inputPixmap, croppedPixmap, true, false);
			// saveTransparent is true only for this branch and for index 13. All other non-shader
			// branches set it to false.
			saveTransparent = true;
		} else if (effect.equalsIgnoreCase(effectNameArray[6])) {
			// greenscreen with grayscale source
			Pixmap outputPixmap0 = new GrayscaleFilter().filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, true, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[7])) {
			// stacked greenscreen
			Pixmap outputPixmap0 = new ScaleFilter(1.3f).filter(inputPixmap, null);
			// The first pass keeps the unchanged input as the base. The keyed image is then
			// layered over it.
			final Pixmap transparentPixmap = transparency(inputPixmap, croppedPixmap, false, false);
			new ScaleFilter(1.2f).filter(transparentPixmap, outputPixmap0);
			new ScaleFilter(1.1f).filter(transparentPixmap, outputPixmap0);
			outputPixmap0.drawPixmap(transparentPixmap, 0, 0);
			transparentPixmap.dispose();
			outputPixmap = outputPixmap0;
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[8])) {
			// inverse greenscreen
			Pixmap outputPixmap0 = new MaskInvertFilter(-730791744).filter(trimmedPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, outputPixmap0, true, 255, false);
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[9])) {
			// nogreenscreen with defocused source
			Pixmap outputPixmap0 = new BoxBlurFilter(platformAPI.getImageProcessingSize() / 50f,
					platformAPI.getImageProcessingSize() / 50f, 3).filter(inputPixmap, null);
			// Indices 9 to 12 mirror indices 1 to 4 but pass false as the fourth argument of
			// overlay.
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, false, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[10])) {
			// nogreenscreen with pixelated source
			Pixmap outputPixmap0 = new BlockFilter(platformAPI.getImageProcessingSize() / 30).filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, false, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[11])) {
			// nogreenscreen with opaque green source
			Pixmap greenPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			greenPixmap.setColor(0x00ff00ff);
			greenPixmap.fill();
			outputPixmap = overlay(inputPixmap, greenPixmap, croppedPixmap, false, 255, false);
			greenPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[12])) {
			// nogreenscreen with opaque black source
			Pixmap blackPixmap = new Pixmap(inputPixmap.getWidth(), inputPixmap.getHeight(), Pixmap.Format.RGBA8888);
			blackPixmap.setColor(0x000000ff);
			blackPixmap.fill();
			outputPixmap = overlay(inputPixmap, blackPixmap, croppedPixmap, false, 255, false);
			blackPixmap.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[13])) {
			// transparent
			outputPixmap = transparency(inputPixmap, croppedPixmap, false, false);
			saveTransparent = true;
		} else if (effect.equalsIgnoreCase(effectNameArray[14])) {
			// opaque grayscale
			Pixmap outputPixmap0 = new GrayscaleFilter().filter(inputPixmap, null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, false, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[15])) {
			// transparent with still background
			final Pixmap transparentPixmap = transparency(inputPixmap, croppedPixmap, false, false);
			if (composite) {
				// The format comes from maskPixmap, so maskPixmap must be set whenever composite
				// is true.
				Pixmap outputPixmap0 = new Pixmap(transparentPixmap.getWidth(), transparentPixmap.getHeight(),
						this.maskPixmap.getFormat());
				// Without a background image, only the keyed foreground is drawn onto the new
				// pixmap.
				if (this.croppedBackgroundPixmap != null) {
					outputPixmap0.drawPixmap(this.croppedBackgroundPixmap, 0, 0);
				}
				outputPixmap0.drawPixmap(transparentPixmap, 0, 0);
				transparentPixmap.dispose();
				outputPixmap = outputPixmap0;
			} else {
				// When composite is false, the keyed pixmap itself is returned, so it is not
				// disposed here.
				outputPixmap = transparentPixmap;
			}
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[16])) {
			// transparent with video background
			final Pixmap transparentPixmap = transparency(inputPixmap, croppedPixmap, false, false);
			if (composite) {
				Pixmap outputPixmap0 = new Pixmap(transparentPixmap.getWidth(), transparentPixmap.getHeight(),
						this.maskPixmap.getFormat());
				// The exact float comparison reuses the cached frame only for the same timeline
				// value. Any other value decodes a new frame.
				if (this.videoBgrPixmap != null && videoTimelinePercent == this.videoBgrTime) {
					// the decoded frame for this time is still in videoBgrPixmap
					outputPixmap0.drawPixmap(this.videoBgrPixmap, (int) this.videoCropRect.x, (int) this.videoCropRect.y,
							(int) this.videoCropRect.width, (int) this.videoCropRect.height, 0, 0,
							outputPixmap0.getWidth(), outputPixmap0.getHeight());
				} else {
					// This is true only on the call that allocates the buffer, and it is passed as
					// the flag logged as "seek".
					boolean firstFrame = (this.videoBgrPixmap == null ? true : false);
					if (this.videoBgrPixmap == null) {
						// The buffer is sized from the video's original size once and reused by
						// later calls. videoCropRect picks the part of it to use.
						Vector2 videoSize = this.platformAPI.trimmerGetOrigSize(1);
						this.videoBgrPixmap = new Pixmap((int) videoSize.x, (int) videoSize.y, Pixmap.Format.RGBA8888);
					}
					// retry until the frame has been decoded
					while (true) {
						apiResult = this.platformAPI.trimmerDecodeFrame(1, firstFrame, videoTimelinePercent, -1,
								this.videoBgrPixmap);
						Gdx.app.debug(TAG,
								"****** Video Background: API result: " + apiResult + ", time: " + videoTimelinePercent
										+ ", seek: " + firstFrame);
						if (apiResult == 1) {
							break;
						} else {
							Thread.currentThread();
							Thread.yield();
							continue;
						}
					}
					// The time is stored only after a successful decode, so the next call with the
					// same value takes the cached path above.
					this.videoBgrTime = videoTimelinePercent;
					// The source rectangle is the crop and the destination is the whole output, so
					// the crop is scaled to the output size.
					outputPixmap0.drawPixmap(this.videoBgrPixmap, (int) this.videoCropRect.x, (int) this.videoCropRect.y,
							(int) this.videoCropRect.width, (int) this.videoCropRect.height, 0, 0,
							outputPixmap0.getWidth(), outputPixmap0.getHeight());
				}
				// The keyed foreground is drawn last so it sits on top of the background.
				outputPixmap0.drawPixmap(transparentPixmap, 0, 0);
				transparentPixmap.dispose();
				outputPixmap = outputPixmap0;
			} else {
				outputPixmap = transparentPixmap;
			}
			// This is the only branch here that sets imageToVideoEffect, and it is cleared again
			// at the start of every call.
			shaderEffect = false;
			imageToVideoEffect = true;
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[17])) {
			// marble
			Pixmap outputPixmap0 = new MarbleFilter(platformAPI.getImageProcessingSize() / 26f).filter(inputPixmap,
					null);
			outputPixmap = overlay(inputPixmap, outputPixmap0, croppedPixmap, false, 255, false);
			outputPixmap0.dispose();
			saveTransparent = false;
		} else if (effect.equalsIgnoreCase(effectNameArray[18])) {
			// The symbol set is cleared again so the shader gets exactly the symbols and controls
			// listed below. Controls are set after the symbol they go with.
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWFULLZOOM");
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[19])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[20])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[21])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWFULLZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			// FLOW_SPEED and FLOW_DISTANCE are set only alongside FLOWIMPACTMOD in these branches.
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 0.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.8f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[22])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 0.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[23])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBLOWUP");
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[24])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.40f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.2f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 2f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 2f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[25])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWZOOMOUT");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 2f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[26])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTWOWAYZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWMONSTERWAVES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.67f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.6f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[27])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWDREAMZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 2f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 2f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[28])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWBUBBLEZOOM");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 3.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWVALUEMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_VALUE_BOOST", 2.0f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("HUEANIM");
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SPEED", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SCALE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[29])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWWAVES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("HUEANIM");
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SPEED", 1.0f);
			SpriteBatchShaderBuilder.getInstance().defineControl("HUE_ANIM_SCALE", 0.1f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.88f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 0.85f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[30])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWTINYRIPPLES");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SATURATOR");
			SpriteBatchShaderBuilder.getInstance().defineControl("SATURATOR_IMPACT", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("LINEGLITCH");
			SpriteBatchShaderBuilder.getInstance().defineControl("LINEGLITCH_WIDTH", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("LINEGLITCH_HEIGHT", 0.6f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("FLOWIMPACTMOD");
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_SPEED", 1.34f);
			SpriteBatchShaderBuilder.getInstance().defineControl("FLOW_DISTANCE", 1.0f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[31])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.125f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("MEDIUMSLOWPLASMA");
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[32])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("GRID");
			SpriteBatchShaderBuilder.getInstance().defineControl("GRID_COUNT", 0.25f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("MIDDLESWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("MIDDLESWIRL_SPEED", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("MIDDLESWIRL_SCALE", 0.75f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ZOOMINGREPEATER");
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ROTATE");
			SpriteBatchShaderBuilder.getInstance().defineControl("ROTATE_SPEED", 0.25f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[33])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("BIGSWIRL");
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SPEED", 3f);
			SpriteBatchShaderBuilder.getInstance().defineControl("BIGSWIRL_SCALE", 0.25f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[34])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("ROTATE");
			SpriteBatchShaderBuilder.getInstance().defineControl("ROTATE_SPEED", 0.25f);
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SCALE");
			SpriteBatchShaderBuilder.getInstance().defineControl("SCALE_SPEED", 1f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SCALE_MAGNITUDE", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[35])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("RGBNOISE");
			SpriteBatchShaderBuilder.getInstance().defineControl("RGB_NOISE_LEVEL", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("RGB_NOISE_SIZE", 0.75f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[36])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SHAKE");
			SpriteBatchShaderBuilder.getInstance().defineControl("SHAKE_PLANAR", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SHAKE_ZOOM", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[37])) {
			SpriteBatchShaderBuilder.getInstance().undefineSymbols();
			SpriteBatchShaderBuilder.getInstance().defineSymbol("SEASICK");
			SpriteBatchShaderBuilder.getInstance().defineControl("SEASICK_SPEED", 0.5f);
			SpriteBatchShaderBuilder.getInstance().defineControl("SEASICK_SCALE", 0.5f);
			outputPixmap = configShaderEffect(inputPixmap, croppedPixmap);
		} else if (effect.equalsIgnoreCase(effectNameArray[38])) {
			// This local int shadows the boolean field fluidEffect. Name index 38 + n maps to
			// fluid effect n, for n from 0 to 14. For example, effectNameArray[45] gives 7.
			int fluidEffect = 0;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[39])) {
			int fluidEffect = 1;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[40])) {
			int fluidEffect = 2;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[41])) {
			int fluidEffect = 3;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[42])) {
			int fluidEffect = 4;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[43])) {
			int fluidEffect = 5;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[44])) {
			int fluidEffect = 6;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[45])) {
			int fluidEffect = 7;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[46])) {
			int fluidEffect = 8;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[47])) {
			int fluidEffect = 9;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[48])) {
			int fluidEffect = 10;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[49])) {
			int fluidEffect = 11;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[50])) {
			int fluidEffect = 12;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[51])) {
			int fluidEffect = 13;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		} else if (effect.equalsIgnoreCase(effectNameArray[52])) {
			int fluidEffect = 14;
			outputPixmap = configFluidEffect(inputPixmap, croppedPixmap, fluidEffect);
		}

		// This is null when the effect matched no name.
		return outputPixmap;
	}
}
