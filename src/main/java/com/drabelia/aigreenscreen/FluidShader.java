/*
 * Runs a grid-based fluid simulation on the GPU with OpenGL ES through libGDX and draws its
 * coloured dye as an animated effect. The constructor reads shader sources from the app's internal
 * assets and compiles one GLProgram per pass. It then allocates ping-pong half-float framebuffers
 * for velocity, dye and pressure, single ones for divergence and curl, and a full-screen quad, and
 * fills fluidEmitters with the preset picked by the effect number. Each update() advances the
 * emitters, runs step() (curl, vorticity, divergence, pressure solve, gradient subtraction, then
 * advection of velocity and dye), and then render() composites the dye onto a target framebuffer.
 * All passes share the gl handle, the quad buffers and fixed texture units, and the methods that
 * draw save and restore the viewport and reset bindings afterwards. supportsOpenGLFeatures() sets
 * the static half-float flag that SingleFBO reads, so it has to run before a FluidShader is built
 * for its result to apply.
 */
package com.drabelia.aigreenscreen;

import static com.badlogic.gdx.graphics.GL20.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FluidShader {
	private static final String TAG = "FluidShader";
	Activity act;
	int effectNum;
	float effectLength, fadeoutLength;

	static final int FLOAT_SIZE_BYTES = 4;
	static final int SHORT_SIZE_BYTES = 2;

	/**
	 * Cell count of the shorter side of the velocity grid; getResolution scales the longer side by
	 * the screen aspect ratio, and DYE_RESOLUTION does the same for the dye grid.
	 */
	int SIM_RESOLUTION = 128;
	int DYE_RESOLUTION = 512;
	float DENSITY_DISSIPATION = 0.997f;
	float VELOCITY_DISSIPATION = 0.999f;
	float PRESSURE_DISSIPATION = 0.8f;
	int PRESSURE_ITERATIONS = 20;
	int CURL = 2;
	float SPLAT_RADIUS = 0.25f;
	/**
	 * When true, render draws the dye with displayShadingProgram instead of displayProgram; the
	 * constructor forces it off if linear filtering is unavailable.
	 */
	boolean SHADING = true;
	boolean COLORFUL = true;
	boolean PAUSED = false;
	Vector3 BACK_COLOR = new Vector3(0, 0, 0);
	/**
	 * When false, render paints backColor under the dye first; when true and drawing into an
	 * offscreen target, blending is switched off for the dye pass instead.
	 */
	boolean TRANSPARENT = false;

	int resWidth, resHeight;
	GL20 gl;
	FileHandle file;
	String projVertexShader;
	String baseVertexShader, copyShader, clearShader, colorShader,
			backgroundShader, displayShader, displayShadingShader, splatShader,
			advectionShader, advectionManualFilteringShader, divergenceShader,
			curlShader, vorticityShader, pressureShader,
			gradientSubtractShader;

	GLProgram copyProgram, clearProgram, colorProgram, backgroundProgram,
			displayProgram, displayShadingProgram, splatProgram,
			advectionProgram, divergenceProgram, curlProgram,
			vorticityProgram, pressureProgram, gradienSubtractProgram;

	int simWidth, simHeight, dyeWidth, dyeHeight;
	/**
	 * Read only in the constructor and step: false swaps in the manual-filtering advection shader,
	 * nearest filtering for velocity and dye, turns SHADING off, and makes step upload
	 * dyeTexelSize.
	 */
	boolean supportLinearFiltering = true;

	/**
	 * Texture units are fixed at allocation: velocity 0 and 1, density 2 and 3, divergence 4, curl
	 * 5, pressure 6 and 7; the own render target also uses unit 0, which is harmless because every
	 * pass rebinds its textures first.
	 */
	DoubleFBO density, velocity, pressure;
	SingleFBO divergence, curl, renderFBO;

	/**
	 * Framebuffer that render draws into: either the caller's firstFBO or the id of renderFBO
	 * created here.
	 */
	int renderFBOHandle;
	int vbo, ibo;

    /**
     * Set by supportsOpenGLFeatures; when true, SingleFBO allocates GLES 3 RGBA16F textures
     * instead of the OES half-float type passed by callers.
     */
    static boolean useGLES30HalfFloats;
    static final int NUM_EFFECTS = 14;
	/**
	 * One entry per effect number 0 to 14; each value selects a column of the five parameter
	 * arrays below, which have eight entries. Example: effect 3 maps to column 2, giving curl 30,
	 * velocity dissipation 0.98, pressure value 0.5 and 20 pressure iterations.
	 */
	int[] fluidSpec = {1,1,1,2,3,3,2,4,4,4,1,2,5,6,7};
	float[] densityDissipation = {0.97f,0.997f,0.997f,0.997f,1f,1f,1f,1f};
	float[] velocityDissipation = {0.98f,0.999f,0.98f,0.9f,1f,1f,1f,1f};
	float[] pressureDissipation = {0.8f,0.8f,0.5f,1f,1f,0.4f,0.2f,0.5f};
	int[] pressureIterations = {20,20,20,20,20,20,1,5};
	int[] curls = {30,2,30,1,10,50,1,1};

	Array<FluidEmitter> fluidEmitters = new Array<>();

	Random rand;
	/**
	 * Seconds of simulation advanced so far; step adds dt after each run, so it stands still while
	 * PAUSED.
	 */
	float globalTime;
	/**
	 * When true, the dye advection uses dissipation 1 until the fade-out window starts.
	 */
	boolean maintainFluid;

	boolean randomizeColorScheme;
	/**
	 * Background colour painted by render; set to black or white from fluidMode in the
	 * constructor.
	 */
	Vector3 backColor;

	/**
	 * With STRICT false the error helpers never throw, and with VERBOSE false isGLError logs
	 * nothing.
	 */
	private static final boolean STRICT = false;
	private static final boolean VERBOSE = false;

	/**
	 * Pixel type token from the OES half-float texture extension, used because GL20 has no named
	 * constant for it.
	 */
	static final int GL_HALF_FLOAT_OES = 0x8D61;

	/**
	 * Uniform float in [min, max) from the seeded generator, so the same initSeed repeats the same
	 * sequence of values from these helpers.
	 */
	public float random(float min, float max) {
		return min + rand.nextFloat() * (max - min);
	}

	/**
	 * Both bounds are inclusive: min 2, max 5 gives nextInt(4), that is 0 to 3, shifted to 2 to 5.
	 * min equal to max returns min, and max below min makes nextInt throw
	 * IllegalArgumentException.
	 */
	public int random(int min, int max) {
		return min + rand.nextInt(max - min + 1);
	}

	public float random() {
		return rand.nextFloat();
	}

	/**
	 * firstFBO below 0 makes the shader own its render target, 0 draws to the default framebuffer,
	 * any other value is the caller's framebuffer. fluidMode 0 may seed the dye from textureHandle
	 * (skipped when it is -1), and mode 2 selects a white background.
	 */
	public FluidShader(Activity act, int firstFBO, int thisWidth, int thisHeight,
					   int thisEffectNum, float thisEffectLength, float thisFadeoutLength, long initSeed,
					   boolean randomizeColorScheme, int textureHandle, int fluidMode, boolean addColor)
	{

		this.act = act;
		this.rand = new Random(initSeed);
		this.randomizeColorScheme = randomizeColorScheme;

		this.effectLength = thisEffectLength;
		this.fadeoutLength = thisFadeoutLength;

		gl = Gdx.graphics.getGL20();
		// SingleFBO constructors change the viewport and leave their framebuffer bound, so the
		// caller's viewport is captured here and restored at the end.
		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);

		this.resWidth = thisWidth;
		this.resHeight = thisHeight;

		this.effectNum = thisEffectNum;

		if (!supportLinearFiltering)
			SHADING = false;

		// Every pass shares BaseVertexShader; readString throws if an asset is absent, so
		// construction stops before any program is compiled.
		file = Gdx.files.internal("shaders/BaseVertexShader");
		baseVertexShader = file.readString();
		file = Gdx.files.internal("shaders/CopyShader");
		copyShader = file.readString();
		file = Gdx.files.internal("shaders/ClearShader");
		clearShader = file.readString();
		file = Gdx.files.internal("shaders/ColorShader");
		colorShader = file.readString();
		file = Gdx.files.internal("shaders/BackgroundShader");
		backgroundShader = file.readString();
		file = Gdx.files.internal("shaders/DisplayShader");
		displayShader = file.readString();
		file = Gdx.files.internal("shaders/DisplayShadingShader");
		displayShadingShader = file.readString();
		file = Gdx.files.internal("shaders/SplatShader");
		splatShader = file.readString();
		file = Gdx.files.internal("shaders/AdvectionShader");
		advectionShader = file.readString();
		file = Gdx.files.internal("shaders/AdvectionManualFilteringShader");
		advectionManualFilteringShader = file.readString();
		file = Gdx.files.internal("shaders/DivergenceShader");
		divergenceShader = file.readString();
		file = Gdx.files.internal("shaders/CurlShader");
		curlShader = file.readString();
		file = Gdx.files.internal("shaders/VorticityShader");
		vorticityShader = file.readString();
		file = Gdx.files.internal("shaders/PressureShader");
		pressureShader = file.readString();
		file = Gdx.files.internal("shaders/GradientSubtractShader");
		gradientSubtractShader = file.readString();

		copyProgram = new GLProgram(baseVertexShader, copyShader);
		clearProgram = new GLProgram(baseVertexShader, clearShader);
		colorProgram = new GLProgram(baseVertexShader, colorShader);
		backgroundProgram = new GLProgram(baseVertexShader, backgroundShader);
		displayProgram = new GLProgram(baseVertexShader, displayShader);
		displayShadingProgram = new GLProgram(baseVertexShader,
				displayShadingShader);
		splatProgram = new GLProgram(baseVertexShader, splatShader);
		// Without hardware linear filtering of half-float textures, the advection pass needs the
		// variant that interpolates samples itself.
		advectionProgram = new GLProgram(
				baseVertexShader,
				supportLinearFiltering ? advectionShader
						: advectionManualFilteringShader);
		divergenceProgram = new GLProgram(baseVertexShader, divergenceShader);
		curlProgram = new GLProgram(baseVertexShader, curlShader);
		vorticityProgram = new GLProgram(baseVertexShader, vorticityShader);
		pressureProgram = new GLProgram(baseVertexShader, pressureShader);
		gradienSubtractProgram = new GLProgram(baseVertexShader,
				gradientSubtractShader);

		// The velocity, pressure, divergence and curl grids use the coarse simulation size; only
		// the dye uses the finer size, so the velocity is sampled at a lower resolution than the
		// dye it moves.
		Vector2 simRes = getResolution(SIM_RESOLUTION);
		Vector2 dyeRes = getResolution(DYE_RESOLUTION);

		simWidth = (int) simRes.x;
		simHeight = (int) simRes.y;
		dyeWidth = (int) dyeRes.x;
		dyeHeight = (int) dyeRes.y;

		// Each buffer is cleared to transparent black on creation, so the fluid starts at rest
		// with no dye.
		density = new DoubleFBO(2, dyeWidth, dyeHeight, GL_RGBA, GL_RGBA,
				GL_HALF_FLOAT_OES, supportLinearFiltering ? GL_LINEAR
						: GL_NEAREST);
		velocity = new DoubleFBO(0, simWidth, simHeight, GL_RGBA, GL_RGBA,
				GL_HALF_FLOAT_OES, supportLinearFiltering ? GL_LINEAR
						: GL_NEAREST);
		divergence = new SingleFBO(4, simWidth, simHeight, GL_RGBA, GL_RGBA,
				GL_HALF_FLOAT_OES, GL_NEAREST);
		curl = new SingleFBO(5, simWidth, simHeight, GL_RGBA, GL_RGBA,
				GL_HALF_FLOAT_OES, GL_NEAREST);
		pressure = new DoubleFBO(6, simWidth, simHeight, GL_RGBA, GL_RGBA,
				GL_HALF_FLOAT_OES, GL_NEAREST);

		// The own render target is an 8-bit RGBA texture at full screen size; renderFBO stays null
		// when the caller supplies a framebuffer, which keeps dispose from deleting it.
		if (firstFBO < 0) {
			renderFBO = new SingleFBO(0, resWidth, resHeight, GL_RGBA, GL_RGBA,
					GL_UNSIGNED_BYTE, GL_LINEAR);
			renderFBOHandle = renderFBO.fboId;
		} else
			renderFBOHandle = firstFBO;

		// Four clip-space corners as x,y pairs that cover the whole viewport; blit reads them as a
		// two-component attribute with no stride.
		float[] vertices = { -1f, -1f, -1f, 1f, 1f, 1f, 1f, -1f };
		FloatBuffer floatBuffer = ByteBuffer
				.allocateDirect(vertices.length * FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinding to 0 is needed so glBufferData uploads from the first vertex rather than from
		// the position left by put.
		floatBuffer.put(vertices).position(0);

		/*
		 * First Triangle: 0 - Bottom Left 1 - Top Left 2 - Top Right Second
		 * Triangle: 0 - Bottom Left 2 - Top Right 3 - Bottom Right
		 */
		short[] indices = { 0, 1, 2, 0, 2, 3 };
		ShortBuffer indexBuffer = ByteBuffer
				.allocateDirect(indices.length * SHORT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);

		// Both buffers stay bound until the reset at the end of the constructor; blit binds them
		// again before each draw.
		vbo = gl.glGenBuffer();
		ibo = gl.glGenBuffer();

		gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
		gl.glBufferData(GL_ARRAY_BUFFER,
				floatBuffer.capacity() * FLOAT_SIZE_BYTES, floatBuffer,
				GL_STATIC_DRAW);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
		gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER,
				indexBuffer.capacity() * SHORT_SIZE_BYTES, indexBuffer,
				GL_STATIC_DRAW);

		// Each case replaces the emitter list with one preset; when randomizeColorScheme is set
		// the colour argument becomes -1 instead of the preset number. An effect number outside 0
		// to 14 leaves the list empty, and step then throws when indexing fluidSpec.
		switch(this.effectNum) {
		case 0:

			fluidEmitters.clear();
			fluidEmitters.add(new FluidEmitter(this,0.2f,1000f,
					(randomizeColorScheme)?-1:0,addColor,
					new Vector2(resWidth / 2, resHeight / 2), 0,0.5f, Vector2.Zero, 0,0f,10,false,true));

			break;
		case 1:

			fluidEmitters.clear();
			fluidEmitters.add(new FluidEmitter(this,0.1f,800f,
					(randomizeColorScheme)?-1:13,addColor,
					new Vector2(resWidth / 2, resHeight / 2), 0,0.25f, Vector2.Zero, 0,0f,10,true,true));

			break;
		case 2:

			fluidEmitters.clear();
			fluidEmitters.add(new FluidEmitter(this,0.5f,800f,
					(randomizeColorScheme)?-1:1,addColor,
					new Vector2(resWidth / 2, resHeight / 2), 0,0.25f, Vector2.Zero, 0,0f,10,false,true));
			break;

		case 3:
			fluidEmitters.clear();
			// One colour choice shared by four emitters placed at the quarter points of the
			// screen.
			int thisColor = (randomizeColorScheme)?-1:14;
			fluidEmitters.add(new FluidEmitter(this,0.15f,200f,thisColor,addColor,
					new Vector2(resWidth / 4, resHeight / 4), 0,0.25f, Vector2.Zero, 2,0f,10,false,false));
			fluidEmitters.add(new FluidEmitter(this,0.15f,200f,thisColor,addColor,
					new Vector2(resWidth - resWidth / 4, resHeight / 4), 1,0.25f, Vector2.Zero, -2,0f,10,false,false));
			fluidEmitters.add(new FluidEmitter(this,0.15f,200f,thisColor,addColor,
					new Vector2(resWidth / 4, resHeight - resHeight / 4), 2,0.25f, Vector2.Zero, 2,0f,10,false,false));
			fluidEmitters.add(new FluidEmitter(this,0.15f,200f,thisColor,addColor,
					new Vector2(resWidth - resWidth / 4, resHeight - resHeight / 4), 3,0.25f, Vector2.Zero, -2,0f,10,false,false));

			break;

		case 4: // all from the bottom


			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:12;
			// Three emitters on the bottom edge at the centre and the quarter points, each with
			// its own vertical offset vector.
			fluidEmitters.add(new FluidEmitter(this,0.5f,1000f,thisColor,addColor,
					new Vector2(resWidth / 2,0), (float) (3 * Math.PI / 2),0.25f, new Vector2(0,resHeight/7f), 0,0f,10,false,true));
			fluidEmitters.add(new FluidEmitter(this,0.5f,1000f,thisColor,addColor,
					new Vector2(resWidth / 4,0), (float) (3 * Math.PI / 2),0.25f, new Vector2(0,resHeight/6f), 0,0f,10,false,true));
			fluidEmitters.add(new FluidEmitter(this,0.5f,1000f,thisColor,addColor,
					new Vector2(resWidth - resWidth / 4,0), (float) (3 * Math.PI / 2),0.25f, new Vector2(0,resHeight/9f), 0,0f,10,false,true));
			break;
		case 5:
			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:3;

			FluidEmitter thisEmitter = new FluidEmitter(this, 0.15f, 1000f, thisColor, addColor,
					new Vector2(0, 0), (float) Math.PI, 0.3f, Vector2.Zero, 0,0f,10,false, false);
			Vector2[] thesePoints = {new Vector2(resWidth * 0.15f, resHeight * 0.15f), new Vector2(resWidth * 0.15f, resHeight * 0.85f),
					new Vector2(resWidth * 0.85f, resHeight * 0.85f), new Vector2(resWidth * 0.85f, resHeight * 0.15f)};
			// A continuous Catmull-Rom spline closes the loop, so the emitter circles through the
			// four points of the inner square repeatedly.
			CatmullRomSpline<Vector2> thisPath = new CatmullRomSpline<Vector2>(thesePoints, true);
			thisEmitter.setPath(thisPath, 3f, true, null, true);
			fluidEmitters.add(thisEmitter);
			thisColor = (randomizeColorScheme)?-1:4;
			thisEmitter = new FluidEmitter(this, 0.15f, 1000f, thisColor, addColor,
					new Vector2(0, 0), (float) Math.PI, 0.15f, Vector2.Zero, 0,0f,10,false, false);
			Vector2[] thesePoints2 = {new Vector2(resWidth * 0.65f, resHeight * 0.65f), new Vector2(resWidth * 0.65f, resHeight * 0.35f),
					new Vector2(resWidth * 0.35f, resHeight * 0.35f), new Vector2(resWidth * 0.35f, resHeight * 0.65f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints2, true);
			thisEmitter.setPath(thisPath, 3f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;

		case 6:
			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:4;

			thisEmitter = new FluidEmitter(this, 0.15f, 1000f, thisColor, addColor,
					new Vector2(0, 0), (float) Math.PI, 0.3f, Vector2.Zero, 0,0f,10,false, true);
			Vector2[] thesePoints6 = {new Vector2(resWidth * 0.15f, resHeight * 0.15f), new Vector2(resWidth * 0.15f, resHeight * 0.85f),
					new Vector2(resWidth * 0.85f, resHeight * 0.85f), new Vector2(resWidth * 0.85f, resHeight * 0.15f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints6, true);
			thisEmitter.setPath(thisPath, 3f, true, null, true);
			fluidEmitters.add(thisEmitter);
			break;

		case 7:

			fluidEmitters.clear();

			thisColor = (randomizeColorScheme)?-1:0;
			thisEmitter = new FluidEmitter(this, 0.15f, 800f, thisColor, addColor,
					Vector2.Zero, 0, 0.05f, Vector2.Zero, 0,0f,10,false, false);
			// In a non-continuous Catmull-Rom spline the first and last control points only shape
			// the ends, so repeating them gives a straight run from 95% to 25% of the height at
			// 15% of the width.
			Vector2[] thesePoints7 = {new Vector2(resWidth * 0.15f, resHeight * 0.95f), new Vector2(resWidth * 0.15f, resHeight * 0.95f),
					new Vector2(resWidth * 0.15f, resHeight * 0.25f), new Vector2(resWidth * 0.15f, resHeight * 0.25f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints7, false);
			thisEmitter.setPath(thisPath, 1f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;

		case 8:

			fluidEmitters.clear();

			thisColor = (randomizeColorScheme)?-1:6;
			thisEmitter = new FluidEmitter(this, 0.08f, 50f, thisColor, addColor,
					Vector2.Zero, 0, 0.15f, Vector2.Zero, 0,0f,10,false, false);
			Vector2[] thesePoints8 = {new Vector2(resWidth * 0.5f, resHeight * 0.95f), new Vector2(resWidth * 0.5f, resHeight * 0.95f),
					new Vector2(resWidth * 0.5f, resHeight * 0.25f), new Vector2(resWidth * 0.5f, resHeight * 0.25f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints8, false);
			thisEmitter.setPath(thisPath, 1f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;
		case 9:

			fluidEmitters.clear();

			thisColor = (randomizeColorScheme)?-1:7;

			thisEmitter = new FluidEmitter(this, 0.08f, 50f, thisColor, addColor,
					Vector2.Zero, 0, 0.15f, Vector2.Zero, 0,0f,10,false, false);
			// Two closed paths mirrored left to right, so the two emitters cross near the centre
			// of the screen.
			Vector2[] thesePoints9 = {new Vector2(resWidth * 0.05f, resHeight * 0.05f), new Vector2(resWidth * 0.4f, resHeight * 0.5f),
					new Vector2(resWidth * 0.95f, resHeight * 0.95f), new Vector2(resWidth * 0.6f, resHeight * 0.5f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints9, true);
			thisEmitter.setPath(thisPath, 4f, true, null, true);
			fluidEmitters.add(thisEmitter);


			thisEmitter = new FluidEmitter(this, 0.08f, 50f, thisColor, addColor,
					Vector2.Zero, 0, 0.15f, Vector2.Zero, 0,0f,10,false, false);
			Vector2[] thesePoints10 = {new Vector2(resWidth * 0.95f, resHeight * 0.05f), new Vector2(resWidth * 0.6f, resHeight * 0.5f),
					new Vector2(resWidth * 0.05f, resHeight * 0.95f), new Vector2(resWidth * 0.4f, resHeight * 0.5f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints10, true);
			thisEmitter.setPath(thisPath, 4f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;
		case 10:

			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:14;
			thisEmitter = new FluidEmitter(this,0.1f,15f,thisColor,addColor,
					new Vector2(resWidth / 2, resHeight / 2), 0,0.2f, Vector2.Zero, 0,0f,10,true,true);
			fluidEmitters.add(thisEmitter);

			break;
		case 11:

			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:4;

			thisEmitter = new FluidEmitter(this, 0.05f, 50f, thisColor, addColor,
					new Vector2(0, 0), (float) Math.PI, 0.15f, Vector2.Zero, 0,0f,10,false, true);
			Vector2[] thesePoints11 = {new Vector2(resWidth * 0.15f, resHeight * 0.15f), new Vector2(resWidth * 0.15f, resHeight * 0.85f),
					new Vector2(resWidth * 0.85f, resHeight * 0.85f), new Vector2(resWidth * 0.85f, resHeight * 0.15f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints11, true);
			thisEmitter.setPath(thisPath, 3f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;
		case 12:

			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:7;

			thisEmitter = new FluidEmitter(this, 0.2f, 250f, thisColor, addColor,
					Vector2.Zero, (float) (3 * Math.PI / 2), 0.15f, Vector2.Zero, 0,0f,10,false, false);
			// Same doubled-endpoint trick as case 7: a straight pass along the top edge from 5% to
			// 95% of the width.
			Vector2[] thesePoints12 = {new Vector2(resWidth * 0.05f, resHeight * 0.95f), new Vector2(resWidth * 0.05f, resHeight * 0.95f),
					new Vector2(resWidth * 0.95f, resHeight * 0.95f), new Vector2(resWidth * 0.95f, resHeight * 0.95f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints12, false);
			thisEmitter.setPath(thisPath, 2f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;
		case 13:

			fluidEmitters.clear();
			thisColor = (randomizeColorScheme)?-1:12;
			thisEmitter = new FluidEmitter(this, 0.2f, 600f, thisColor, addColor,
					Vector2.Zero, (float) (3 * Math.PI / 2), 0.1f, Vector2.Zero, 0,0f,10,false, false);
			Vector2[] thesePoints13 = {new Vector2(resWidth * 0.95f, resHeight * 0.05f), new Vector2(resWidth * 0.95f, resHeight * 0.05f),
					new Vector2(resWidth * 0.05f, resHeight * 0.05f), new Vector2(resWidth * 0.05f, resHeight * 0.05f)};
			thisPath = new CatmullRomSpline<Vector2>(thesePoints13, false);
			thisEmitter.setPath(thisPath, 2f, true, null, true);
			fluidEmitters.add(thisEmitter);

			break;

		case 14 :
			fluidEmitters.clear();
			fluidEmitters.add(new FluidEmitter(this,1f,250f,
					(randomizeColorScheme)?-1:0,addColor,
					new Vector2(resWidth / 2, resHeight / 2), 0,0.5f, Vector2.Zero, 0,0f,10,false,true));
			break;

		}

		// In mode 0 without added colour, the dye keeps full strength (dissipation 1) until the
		// fade-out window begins.
		if (fluidMode == 0 && !addColor)
			maintainFluid = true;

		// The background colour is fixed here; render reads it on every frame.
		if (fluidMode == 2)
			backColor = new Vector3(1,1,1);
		else
			backColor = new Vector3(0,0,0);

		// Only mode 0 copies the external texture into the dye, so the simulation starts from that
		// picture instead of an empty field.
		if (fluidMode == 0 && textureHandle != -1)
			densityfromTexture(textureHandle);


		// Leave the default framebuffer, texture unit 0 and no bound buffers behind, so later
		// libGDX drawing is not affected by state set here.
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2), oldViewPort.get(3));

	}

	/**
	 * Returns width and height of a grid whose shorter side is resolution. Example for 1920x1080
	 * and 128: aspect 1.78, long side round(227.6) is 228, landscape gives (228, 128); the same
	 * screen in portrait gives (128, 228) and a square one (128, 128).
	 */
	Vector2 getResolution(int resolution) {
		float aspectRatio = (float) resWidth / (float) resHeight;
		if (aspectRatio < 1)
			aspectRatio = 1 / aspectRatio;

		float min = Math.round(resolution);
		float max = Math.round(resolution * aspectRatio);

		if (resWidth > resHeight)
			return new Vector2(max, min);
		else
			return new Vector2(min, max);
	}

	/**
	 * Order matters: vorticity needs the curl just computed, the pressure solve needs the
	 * divergence of the confined velocity, and the dye is advected by the velocity after gradient
	 * subtraction. Every write goes to a write buffer followed by swap, so no pass samples the
	 * texture it renders into.
	 */
	void step(float dt) {
		gl.glDisable(GL_BLEND);
		gl.glViewport(0, 0, simWidth, simHeight);

		float texelSizeX = (float) (1.0 / simWidth);
		float texelSizeY = (float) (1.0 / simHeight);

		// Curl of the current velocity into the single curl buffer; blit clears it first, so
		// nothing from the last frame remains.
		curlProgram.bind();
		velocity.read().bindTexture();
		gl.glUniform2f(curlProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);
		gl.glUniform1i(curlProgram.uniforms.get("uVelocity").location,
				velocity.read().texUnit);
		blit(curl.fboId, true, false);

		// The vorticity pass samples velocity and curl on their own units in the same draw.
		vorticityProgram.bind();
		velocity.read().bindTexture();
		curl.bindTexture();

		gl.glUniform2f(vorticityProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);

		gl.glUniform1i(vorticityProgram.uniforms.get("uVelocity").location,
				velocity.read().texUnit);

		gl.glUniform1i(vorticityProgram.uniforms.get("uCurl").location,
				curl.texUnit);

		// Strength comes from the effect's column: effect 0 uses column 1, curl 2; effect 6 uses
		// column 2, curl 30.
		gl.glUniform1f(vorticityProgram.uniforms.get("curl").location,
				curls[fluidSpec[effectNum]]);

		gl.glUniform1f(vorticityProgram.uniforms.get("dt").location, dt);
		blit(velocity.write().fboId, true, false);
		// After swap, read() is the buffer just written, and its texUnit is the other one of the
		// pair, which is why later passes fetch texUnit again.
		velocity.swap();

		divergenceProgram.bind();
		velocity.read().bindTexture();
		gl.glUniform2f(divergenceProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);
		gl.glUniform1i(divergenceProgram.uniforms.get("uVelocity").location,
				velocity.read().texUnit);
		blit(divergence.fboId, true, false);

		// The last pressure is drawn through clearProgram with a scalar from pressureDissipation,
		// for example 0.5 for column 2, and the result becomes the input of the iterations below.
		clearProgram.bind();
		int pressureTexId = pressure.read().texUnit;
		gl.glActiveTexture(GL_TEXTURE0 + pressureTexId);
		gl.glBindTexture(GL_TEXTURE_2D, pressure.read().fboTexture);
		gl.glUniform1i(clearProgram.uniforms.get("uTexture").location,
				pressureTexId);
		gl.glUniform1f(clearProgram.uniforms.get("value").location,
				pressureDissipation[fluidSpec[effectNum]]);
		blit(pressure.write().fboId, true, false);
		pressure.swap();

		pressureProgram.bind();
		divergence.bindTexture();

		gl.glUniform2f(pressureProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);
		gl.glUniform1i(pressureProgram.uniforms.get("uDivergence").location,
				divergence.texUnit);
		// The sampler uniform is set once to this unit; each iteration binds whichever texture is
		// now read() onto that same unit, so the loop keeps working although the two buffers swap
		// roles.
		int pressureReadTexId = pressure.read().texUnit;
		gl.glUniform1i(pressureProgram.uniforms.get("uPressure").location,
				pressureReadTexId);
		gl.glActiveTexture(GL_TEXTURE0 + pressureReadTexId);
		// Example: column 6 runs one iteration, most columns run 20; after an odd count the result
		// sits in the other buffer of the pair, which swap hides from callers of read().
		for (int i = 0; i < pressureIterations[fluidSpec[effectNum]]; i++) {
			gl.glBindTexture(GL_TEXTURE_2D, pressure.read().fboTexture);
			blit(pressure.write().fboId, true, false);
			pressure.swap();
		}

		// Subtracting the pressure gradient writes the corrected velocity, still at the simulation
		// resolution.
		gradienSubtractProgram.bind();
		pressure.read().bindTexture();
		velocity.read().bindTexture();
		gl.glUniform2f(gradienSubtractProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);
		gl.glUniform1i(gradienSubtractProgram.uniforms.get("uPressure").location,
				pressure.read().texUnit);
		gl.glUniform1i(gradienSubtractProgram.uniforms.get("uVelocity").location,
				velocity.read().texUnit);
		blit(velocity.write().fboId, true, false);
		velocity.swap();

		// advectionProgram stays bound for both advection passes below; only the uniforms that
		// differ are set again.
		advectionProgram.bind();
		velocity.read().bindTexture();

		gl.glUniform2f(advectionProgram.uniforms.get("texelSize").location,
				texelSizeX, texelSizeY);
		if (!supportLinearFiltering)
			gl.glUniform2f(advectionProgram.uniforms.get("dyeTexelSize").location,
					texelSizeX, texelSizeY);

		int velocityId = velocity.read().texUnit;
		gl.glUniform1i(advectionProgram.uniforms.get("uVelocity").location,
				velocityId);
		// Source and velocity are the same texture here, so the velocity field carries itself
		// along.
		gl.glUniform1i(advectionProgram.uniforms.get("uSource").location,
				velocityId);
		gl.glUniform1f(advectionProgram.uniforms.get("dt").location, dt);
		gl.glUniform1f(advectionProgram.uniforms.get("dissipation").location,
				velocityDissipation[fluidSpec[effectNum]]);
		blit(velocity.write().fboId, true, false);
		velocity.swap();

		// The dye pass renders at dye resolution while still sampling the coarser velocity
		// texture; texelSize keeps the simulation value set above.
		gl.glViewport(0, 0, dyeWidth, dyeHeight);

		velocity.read().bindTexture();
		density.read().bindTexture();
		if (!supportLinearFiltering)
			gl.glUniform2f(
					advectionProgram.uniforms.get("dyeTexelSize").location,
					(float) (1.0 / dyeWidth), (float) (1.0 / dyeHeight));

		gl.glUniform1i(advectionProgram.uniforms.get("uVelocity").location,
				velocity.read().texUnit);
		gl.glUniform1i(advectionProgram.uniforms.get("uSource").location,
				density.read().texUnit);

		// keep the dye while the effect runs, fade it out at the end
		gl.glUniform1f(
				advectionProgram.uniforms.get("dissipation").location,
				globalTime < effectLength - fadeoutLength ? maintainFluid ? 1f
						: densityDissipation[fluidSpec[effectNum]] : 0.9f);

		// Example with effectLength 10 and fadeoutLength 2: up to globalTime 8 the dye uses 1
		// under maintainFluid or its column's value (0.997 for column 1), and from 8 on every step
		// multiplies it by 0.9.
		blit(density.write().fboId, true, false);
		density.swap();

		// Time advances only here, so paused frames never move the fade-out closer.
		globalTime += dt;
	}

	/**
	 * Draws the full-screen quad with whatever program is bound into fbo (0 is the default
	 * framebuffer). Each call rebinds the quad buffers because other code may have changed the
	 * buffer bindings.
	 */
	void blit(int fbo, boolean autoClear, boolean doSaveDebug) {
		gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
		// Location 0 is assumed for the vertex position; the attribute locations gathered in
		// GLProgram are not consulted, so every vertex shader must use location 0.
		gl.glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0);
		gl.glEnableVertexAttribArray(0);
		gl.glBindFramebuffer(GL_FRAMEBUFFER, fbo);
		// Clearing to opaque black is harmless for the simulation passes, which overwrite every
		// pixel; render turns it off for the dye pass so the background drawn before survives.
		if (autoClear) {
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GL_COLOR_BUFFER_BIT);
		}
		gl.glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0);

		// Reads back resWidth by resHeight pixels from the framebuffer just drawn, after the draw
		// call.
		if (doSaveDebug) {
			saveFrame(
					act.getExternalFilesDir(null) + "/debug.png",
					resWidth, resHeight);
		}


	}

	/**
	 * Emitters are updated before the solver step, and rendering happens even while PAUSED, so a
	 * paused effect keeps showing its last state.
	 */
	public void update(float dt, boolean doSaveDebug) {
		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);

		if (!PAUSED) {
			for (FluidEmitter f : fluidEmitters) {
				f.update(dt);
			}
			step(dt);
		}

		// The else branch covers a handle of 0, which draws to the default framebuffer.
		if (renderFBOHandle > 0) {
			render(renderFBOHandle, doSaveDebug);
		} else {
			render(0, doSaveDebug);
		}
		// Same reset as in the constructor, so each frame leaves the GL state as it found it apart
		// from the drawn pixels.
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2),
				oldViewPort.get(3));
	}

	/**
	 * Fills the current dye buffer with one flat colour and shows it on the default framebuffer,
	 * bypassing the simulation.
	 */
	public void debug() {
		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);
		checkGlError("get oldViewPort");

		gl.glDisable(GL_BLEND);
		gl.glViewport(0, 0, dyeWidth, dyeHeight);

		colorProgram.bind();
		// Divided by 255 below, this gives roughly (1, 0.125, 0.5), a pink.
		Vector3 c = new Vector3(255, 32, 128);
		gl.glUniform4f(colorProgram.uniforms.get("color").location, c.x / 255f,
				c.y / 255f, c.z / 255f, 1f);

		// Writes straight into read() without a swap, so the next step advects this colour.
		blit(density.read().fboId, true, false);

		gl.glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL_BLEND);
		gl.glViewport(0, 0, resWidth, resHeight);

		displayProgram.bind();
		density.read().bindTexture();
		gl.glUniform1i(displayProgram.uniforms.get("uTexture").location,
				density.read().texUnit);
		blit(0, true, false);
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2),
				oldViewPort.get(3));
	}

	/**
	 * Draws the background, if any, then the dye into target. Blending with ONE and
	 * ONE_MINUS_SRC_ALPHA treats the dye as premultiplied alpha over what is already in the
	 * target.
	 */
	private void render(int target, boolean doSaveDebug) {

		// Only an opaque offscreen target skips blending; the default framebuffer always blends.
		if (target != 0 && TRANSPARENT)
			gl.glDisable(GL_BLEND);
		else {
			gl.glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL_BLEND);
		}

		int width = resWidth;
		int height = resHeight;
		gl.glViewport(0, 0, width, height);

		// The background pass clears and fills the target with backColor at full alpha, so the dye
		// blends onto a known colour.
		if (!TRANSPARENT) {
			colorProgram.bind();

			gl.glUniform4f(colorProgram.uniforms.get("color").location,
					backColor.x, backColor.y, backColor.z, 1);
			blit(target, true, false);
		}

		if (target == 0 && TRANSPARENT) {
			backgroundProgram.bind();
			gl.glUniform1f(
					backgroundProgram.uniforms.get("aspectRatio").location,
					(float) resWidth / resHeight);
			blit(0, true, false);
		}
		// texelSize here is one pixel of the render target, not of the dye texture the shader
		// samples.
		if (SHADING) {
			displayShadingProgram.bind();
			density.read().bindTexture();
			gl.glUniform2f(
					displayShadingProgram.uniforms.get("texelSize").location,
					(float) (1.0 / width), (float) (1.0 / height));
			gl.glUniform1i(displayShadingProgram.uniforms.get("uTexture").location,
					density.read().texUnit);

		} else {
			displayProgram.bind();
			density.read().bindTexture();
			gl.glUniform1i(displayProgram.uniforms.get("uTexture").location,
					density.read().texUnit);
		}

		// No clear on the dye pass so the background drawn above is kept.
		blit(target, false, doSaveDebug);
	}

	/**
	 * x and y are screen pixels with y growing downward; dx and dy are the velocity impulse, and
	 * color is used only when useColor is set.
	 */
	void splat(int x, int y, float dx, float dy, float radius, Vector3 color,
			boolean useColor) {
		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);
		checkGlError("get oldViewPort");

		gl.glViewport(0, 0, simWidth, simHeight);

		splatProgram.bind();
		checkGlError("splatProgram.bind()");
		velocity.read().bindTexture();
		checkGlError("velocity.read().bindTexture()");

		gl.glUniform1i(splatProgram.uniforms.get("uTarget").location,
				velocity.read().texUnit);
		gl.glUniform1f(splatProgram.uniforms.get("aspectRatio").location,
				(float) resWidth / (float) resHeight);
		// Converts to texture space with y flipped: on a 1080x1920 screen, x 540 and y 480 give
		// (0.5, 0.75).
		gl.glUniform2f(splatProgram.uniforms.get("point").location, (float) x
				/ (float) resWidth, 1.0f - (float) y / (float) resHeight);
		// In the velocity pass the colour uniform carries the impulse; dy is negated to match the
		// flipped y axis.
		gl.glUniform3f(splatProgram.uniforms.get("color").location, dx, -dy, 1f);
		// radius is scaled down by 100, so SPLAT_RADIUS 0.25 reaches the shader as 0.0025.
		gl.glUniform1f(splatProgram.uniforms.get("radius").location,
				radius / 100f);
		blit(velocity.write().fboId, true, false);
		checkGlError("blit(velocity.write().fboId)");
		velocity.swap();

		// The dye pass reuses the bound splat program, so the point, radius and aspect ratio set
		// for the velocity pass still apply; only target and colour change, and the viewport
		// switches to dye size.
		if (useColor) {
			gl.glViewport(0, 0, dyeWidth, dyeHeight);
			density.read().bindTexture();
			checkGlError("density.read().bindTexture();");

			gl.glUniform1i(splatProgram.uniforms.get("uTarget").location,
					density.read().texUnit);
			gl.glUniform3f(splatProgram.uniforms.get("color").location, color.x,
					color.y, color.z);
			blit(density.write().fboId, true, false);
			checkGlError("blit(density.write().fboId)");
			density.swap();
		}

		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2),
				oldViewPort.get(3));

	}

	// Copies an external texture into the density field.
	void densityfromTexture(int textureHandle) {

		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);
		checkGlError("get oldViewPort");
		gl.glViewport(0, 0, dyeWidth, dyeHeight);
		copyProgram.bind();

		checkGlError("copyProgram.bind()");
		// The external texture goes on unit 0, which velocity also uses; that is fine because
		// velocity passes rebind their own texture. The handle must name a GL_TEXTURE_2D texture.
		gl.glActiveTexture(GL_TEXTURE0);
		checkGlError("glActiveTexture");
		gl.glBindTexture(GL_TEXTURE_2D, textureHandle);
		checkGlError("glBindTexture");

		gl.glUniform1i(copyProgram.uniforms.get("uTexture").location, 0);
		// The copy is flipped vertically and multiplied by 1.5.
		gl.glUniform1i(copyProgram.uniforms.get("uFlipY").location, 1);
		gl.glUniform1f(copyProgram.uniforms.get("uMult").location, 1.5f);

		// Written to the write buffer and swapped, so the copy becomes the dye that step advects
		// next.
		blit(density.write().fboId, true, false);
		checkGlError("blit(density.write().fboId)");
		density.swap();

		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2),
				oldViewPort.get(3));
	}

	// Adds several randomly coloured splats at the centre of the screen.
	void multipleSplats(int amount) {
		int i = 0;
		IntBuffer oldViewPort = BufferUtils.newIntBuffer(4);
		gl.glGetIntegerv(GL_VIEWPORT, oldViewPort);
		checkGlError("get oldViewPort");
		// amount 0 or less adds nothing; each splat restores the viewport itself, and the outer
		// save covers the calls made here.
		for (i = 0; i < amount; i++) {
			Vector3 c = generateColor();
			int x = resWidth / 2;
			int y = resHeight / 2;
			// Each component is +800 or -800 with a random sign from Math.random rather than the
			// seeded generator, so these splats do not repeat with initSeed.
			float dx = (float) (800.0  * (Math.random() - .5  > 0 ? 1 : -1));
			float dy = (float) (800.0 * (Math.random() - .5 > 0 ? 1 : -1));
			splat(x, y, dx, dy, SPLAT_RADIUS,c,true);
		}
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		gl.glActiveTexture(GL_TEXTURE0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glViewport(oldViewPort.get(0), oldViewPort.get(1), oldViewPort.get(2),
				oldViewPort.get(3));
	}

	/**
	 * Full saturation and value with a random hue, so each colour is a pure bright hue.
	 */
	private Vector3 generateColor() {
		return HSVtoRGB((float) Math.random(), 1.0f, 1.0f);
	}

	/**
	 * Standard six-sector HSV conversion with h in [0, 1]. Example h 0.5: i 3, f 0, p 0, q 1,
	 * gives (0, 1, 1), cyan; h 1.0 gives i 6, sector 0, red.
	 */
	Vector3 HSVtoRGB(float h, float s, float v) {
		float r, g, b;

		int i = (int) Math.floor(h * 6);
		float f = h * 6 - i;
		float p = v * (1 - s);
		float q = v * (1 - f * s);
		float t = v * (1 - (1 - f) * s);

		switch (i % 6) {
		case 0:
			r = v;
			g = t;
			b = p;
			break;
		case 1:
			r = q;
			g = v;
			b = p;
			break;
		case 2:
			r = p;
			g = v;
			b = t;
			break;
		case 3:
			r = p;
			g = q;
			b = v;
			break;
		case 4:
			r = t;
			g = p;
			b = v;
			break;
		case 5:
			r = v;
			g = p;
			b = q;
			break;
		// Reached only for negative h, where Java's % gives a negative sector, for instance h -0.1
		// gives i -1; it returns 255 per channel, not a value in 0 to 1.
		default:
			r = 255;
			g = 255;
			b = 255;
			break;
		}

		return new Vector3(r, g, b);
	}

	/**
	 * Frees every program, texture, framebuffer and buffer made here; a framebuffer passed in as
	 * firstFBO is left to the caller. The object cannot draw after this.
	 */
	public void dispose() {
		copyProgram.dispose();
		clearProgram.dispose();
		colorProgram.dispose();
		backgroundProgram.dispose();
		displayProgram.dispose();
		displayShadingProgram.dispose();
		splatProgram.dispose();
		advectionProgram.dispose();
		divergenceProgram.dispose();
		curlProgram.dispose();
		vorticityProgram.dispose();
		pressureProgram.dispose();
		gradienSubtractProgram.dispose();

		density.dispose();
		velocity.dispose();
		divergence.dispose();
		curl.dispose();
		pressure.dispose();
		if (renderFBO != null)
			renderFBO.dispose();
		gl.glDeleteBuffer(vbo);
		gl.glDeleteBuffer(ibo);
	}

	/**
	 * The OES half-float path is tried first; the GLES 3 RGBA16F path is used only when it fails,
	 * and false means neither could render to a half-float texture.
	 */
	public static boolean supportsOpenGLFeatures() {
		if (supportsOpenGLFeaturesES2()) {
			useGLES30HalfFloats = false;
			return true;
		}
		else if (supportsOpenGLFeaturesES3()) {
			useGLES30HalfFloats = true;
			return true;
		}
		return false;
	}

	/**
	 * Builds a throwaway 128x128 half-float texture and framebuffer, clears it, and reports
	 * whether any step raised a GL error or left the framebuffer incomplete.
	 */
	public static boolean supportsOpenGLFeaturesES2() {
		// check some OpenGL-based features before trying to initialize the FluidRenderer
		IntBuffer viewport = BufferUtils.newIntBuffer(4);
		GLES20.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		// The first check also drains errors queued before the probe, and any of those count as a
		// failure.
		boolean error = isGLError(false, "glGenTextures");
		int textureObjectHandle = handle[0];
		GLES20.glActiveTexture(GL20.GL_TEXTURE1);
		error = isGLError(error, "glActiveTexture");
		GLES20.glBindTexture(GL20.GL_TEXTURE_2D, textureObjectHandle);
		error = isGLError(error, "glBindTexture");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, 128, 128, 0, GL20.GL_RGBA, GL_HALF_FLOAT_OES, null);
		error = isGLError(error, "glTexImage2D");
		GLES20.glGenFramebuffers(1, handle, 0);
		error = isGLError(error, "glGenFramebuffers");
		int fboObjectHandle = handle[0];
		GLES20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fboObjectHandle);
		error = isGLError(error, "glBindFramebuffer");
		GLES20.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, textureObjectHandle, 0);
		error = isGLError(error, "glFramebufferTexture2D");
		// An incomplete framebuffer raises no GL error, so its status is checked separately.
		if (GLES20.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
			error = true;
		GLES20.glViewport(0, 0, 128, 128);
		error = isGLError(error, "glViewport");
		GLES20.glClearColor(0, 0, 0, 0);
		error = isGLError(error, "glClearColor");
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		error = isGLError(error, "glClear");
		// restore state
		GLES20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
		error = isGLError(error, "restore glBindFramebuffer");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		error = isGLError(error, "restore glActiveTexture");
		GLES20.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		error = isGLError(error, "restore glViewport");
		// clean up
		handle[0] = fboObjectHandle;
		GLES20.glDeleteFramebuffers(1, handle, 0);
		error = isGLError(error, "glDeleteFramebuffers");
		handle[0] = textureObjectHandle;
		GLES20.glDeleteTextures(1, handle, 0);
		error = isGLError(error, "glDeleteTextures");
		// The probe's texture and framebuffer are deleted and binding, unit and viewport restored
		// whether or not it succeeded.
		return !error;
	}

	/**
	 * Identical to the ES2 probe except that the texture is allocated as RGBA16F with the GLES 3
	 * half-float type.
	 */
	public static boolean supportsOpenGLFeaturesES3() {
		// check some OpenGL-based features before trying to initialize the FluidRenderer
		IntBuffer viewport = BufferUtils.newIntBuffer(4);
		GLES20.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		boolean error = isGLError(false, "glGenTextures");
		int textureObjectHandle = handle[0];
		GLES20.glActiveTexture(GL20.GL_TEXTURE1);
		error = isGLError(error, "glActiveTexture");
		GLES20.glBindTexture(GL20.GL_TEXTURE_2D, textureObjectHandle);
		error = isGLError(error, "glBindTexture");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
		error = isGLError(error, "glTexParameteri");
		GLES20.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 128, 128, 0, GL20.GL_RGBA, GL30.GL_HALF_FLOAT, null);
		error = isGLError(error, "glTexImage2D");
		GLES20.glGenFramebuffers(1, handle, 0);
		error = isGLError(error, "glGenFramebuffers");
		int fboObjectHandle = handle[0];
		GLES20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fboObjectHandle);
		error = isGLError(error, "glBindFramebuffer");
		GLES20.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, textureObjectHandle, 0);
		error = isGLError(error, "glFramebufferTexture2D");
		if (GLES20.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
			error = true;
		GLES20.glViewport(0, 0, 128, 128);
		error = isGLError(error, "glViewport");
		GLES20.glClearColor(0, 0, 0, 0);
		error = isGLError(error, "glClearColor");
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		error = isGLError(error, "glClear");
		// restore state
		GLES20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
		error = isGLError(error, "restore glBindFramebuffer");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		error = isGLError(error, "restore glActiveTexture");
		GLES20.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		error = isGLError(error, "restore glViewport");
		// clean up
		handle[0] = fboObjectHandle;
		GLES20.glDeleteFramebuffers(1, handle, 0);
		error = isGLError(error, "glDeleteFramebuffers");
		handle[0] = textureObjectHandle;
		GLES20.glDeleteTextures(1, handle, 0);
		error = isGLError(error, "glDeleteTextures");
		return !error;
	}

	/**
	 * Drains all pending GL errors; returns true if there were any or oldError was set.
	 *
	 */

	private static boolean isGLError(boolean oldError, String tag) {
		// Starting from oldError lets callers chain checks so one failure stays set through the
		// rest of the probe.
		boolean error = oldError;
		int glError;
		// GL can hold several error flags at once, so the loop reads until none remain.
		while ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			if (VERBOSE){
				if (tag!=null)
					Log.e(TAG, tag + ": " + glError);
				else
					Log.e(TAG, ""+ glError);
			}
			error = true;
			if (STRICT)
				throw new RuntimeException(tag + ": " + glError);
		}
		return error;
	}

	/**
	 * Logs all pending GL errors, if any.
	 *
	 */
	public void checkGlError(String tag) {
		int glError;
		// Drains every queued error; with STRICT false it only logs and never throws.
		while ((glError = gl.glGetError()) != GL20.GL_NO_ERROR) {
			Log.e(TAG, tag + ": " + "glError" + " " + glError);
			if (STRICT)
				throw new RuntimeException(tag + ": " + "glError" + " " + glError);
		}
	}

	/**
	 * Reads width by height pixels from the origin of the bound framebuffer. Rows come from
	 * glReadPixels bottom row first and are handed to the Bitmap in that order.
	 */
	public void saveFrame(String filename, int width, int height) {
		// glReadPixels gives us a ByteBuffer filled with what is essentially big-endian RGBA data
		// (i.e. lowest addressed byte is red component).  We use an int[] rather than a ByteBuffer
		// to avoid concerns about endianness.
		int numPixels = width * height;
		ByteBuffer buf = ByteBuffer.allocateDirect(numPixels * 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);  // let glReadPixels() do the swap when filling buf
		gl.glReadPixels(0, 0, width, height, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buf);
		buf.rewind();
		int pixelData[] = new int[numPixels];
		buf.asIntBuffer().get(pixelData);
		// Convert the pixel data from little-endian ABGR to ARGB (so Android can work with it).
		for (int i = 0; i < numPixels; i++) {
			int pix = pixelData[i];
			int blue = pix & 0xff;
			int red = (pix >> 16) & 0xff;
			// Keeps alpha and green and swaps the lowest and third bytes: bytes R 0x10, G 0x20, B
			// 0x30, A 0xFF read as 0xFF302010 and become 0xFF102030, the ARGB form Bitmap expects.
			pix = (pix & 0xff00ff00) | (blue << 16) | red;
			pixelData[i] = pix;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			Bitmap bmp = Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_8888);
			// PNG is lossless, so Android ignores the quality argument of 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			bmp.recycle();
		} catch (IOException ioe) {
			Log.e(TAG, "Could not save frame as '" + filename + "'", ioe);
			return;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException ioe2) {}
		}
		Log.d(TAG, "Saved " + width + "x" + height + " frame as '" + filename + "'");
	}

	/**
	 * Wraps one linked program and a name-to-uniform map filled from the program's active
	 * uniforms.
	 */
	class GLProgram {
		int programId;

		private Attribute[] attribs;

		/**
		 * Returns the shader handle, or 0 after logging the info log and deleting the shader when
		 * compilation fails.
		 */
		private int loadShader(int shaderType, String source) {
			int shader = gl.glCreateShader(shaderType);
			gl.glShaderSource(shader, source);
			gl.glCompileShader(shader);

			IntBuffer intbuf = BufferUtils.newIntBuffer(1);
			gl.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, intbuf);
			int compiled = intbuf.get();

			// The compile status is 0 on failure.
			if (compiled == 0) {
				Log.e(TAG, "Could not compile shader " + shaderType + ":");
				Log.e(TAG, " " + gl.glGetShaderInfoLog(shader));
				gl.glDeleteShader(shader);
				shader = 0;
			}

			return shader;
		}

		/**
		 * Returns 0 when either shader fails to compile or linking fails; the caller then holds
		 * program 0.
		 */
		private int createProgram(String vertexSource, String fragmentSource) {
			int vertexShader = loadShader(GL_VERTEX_SHADER, vertexSource);
			if (vertexShader == 0) {
				return 0;
			}

			int pixelShader = loadShader(GL_FRAGMENT_SHADER, fragmentSource);
			if (pixelShader == 0) {
				return 0;
			}

			// A failed glCreateProgram is only logged; the steps below still run with handle 0.
			int program = gl.glCreateProgram();
			if (program == 0) {
				Log.e(TAG, "Could not create program");
			}
			gl.glAttachShader(program, vertexShader);

			gl.glAttachShader(program, pixelShader);

			gl.glLinkProgram(program);
			// The shaders are only flagged here; GL deletes them with the program.
			gl.glDeleteShader(vertexShader);
			gl.glDeleteShader(pixelShader);
			IntBuffer linkStatus = BufferUtils.newIntBuffer(1);
			gl.glGetProgramiv(program, GL20.GL_LINK_STATUS, linkStatus);
			// On link failure the program is deleted and 0 returned.
			if (linkStatus.get() != GL20.GL_TRUE) {
				Log.e(TAG, "Could not link program: ");
				Log.e(TAG, gl.glGetProgramInfoLog(program));
				gl.glDeleteProgram(program);
				program = 0;
			}
			return program;
		}

		public void checkGlError(String op) {
			int error;
			while ((error = gl.glGetError()) != GL20.GL_NO_ERROR) {
				Log.e(TAG, op + ": glError " + error);
			}
		}

		/**
		 * Builds the program and caches its active attributes and uniforms. Each uniform name used
		 * elsewhere must be active here, since the compiler drops unused ones and uniforms.get
		 * then returns null, failing at .location.
		 */
		GLProgram(String vertexSource, String fragmentSource) {
			programId = createProgram(vertexSource, fragmentSource);

			int program = programId;
			IntBuffer intbuf = BufferUtils.newIntBuffer(1);
			gl.glGetProgramiv(programId, GL20.GL_ACTIVE_ATTRIBUTES, intbuf);
			int numAttributes = intbuf.get(0);
			attribs = new Attribute[numAttributes];
			intbuf = BufferUtils.newIntBuffer(1);
			IntBuffer type = BufferUtils.newIntBuffer(1);
			for (int i = 0; i < attribs.length; i++) {
				String name = gl.glGetActiveAttrib(programId, i, intbuf, type);
				int location = gl.glGetAttribLocation(programId, name);
				attribs[i] = new Attribute(this, name, type.get(), location);
				// get() advanced the buffer; flip sets position back to 0 so the next query writes
				// the type into the same slot.
				type.flip();
			}

			IntBuffer numUniformsBuffer = BufferUtils.newIntBuffer(1);
			gl.glGetProgramiv(program, GL_ACTIVE_UNIFORMS, numUniformsBuffer);
			int numUniforms = numUniformsBuffer.get(0);
			Uniform[] uniforms = new Uniform[numUniforms];
			IntBuffer sizeBuffer = BufferUtils.newIntBuffer(1);
			IntBuffer typeBuffer = BufferUtils.newIntBuffer(1);
			for (int i = 0; i < uniforms.length; i++) {
				String name = gl.glGetActiveUniform(program, i, sizeBuffer, typeBuffer);
				int index = gl.glGetUniformLocation(program, name);
				uniforms[i] = new Uniform(this, name, typeBuffer.get(), index);
				typeBuffer.flip();
			}
			// The local array shadows the field, so this.uniforms is named explicitly; a repeated
			// name keeps the last entry.
			for (Uniform uniform : uniforms) {
				this.uniforms.put(uniform.name, uniform);
			}
		}

		public void bind() {
			gl.glUseProgram(programId);
		}

		public void dispose() {
			gl.glDeleteProgram(programId);
		}

		/**
		 * Field initializers run before the constructor body, so this map exists when the
		 * constructor fills it even though it is declared after.
		 */
		private Map<String, Uniform> uniforms = new HashMap<String, Uniform>();
	}

	/**
	 * Name, GL type and location of one active uniform as queried at link time.
	 */
	class Uniform {
		public final GLProgram program;
		public final String name;
		public final int type;
		public final int location;

		public Uniform(GLProgram program, String name, int type, int location) {
			this.program = program;
			this.name = name;
			this.type = type;
			this.location = location;
		}
	}

	/**
	 * Same record for one active vertex attribute; blit uses fixed location 0 instead.
	 */
	class Attribute {
		public final GLProgram program;
		public final String name;
		public final int type;
		public final int location;

		public Attribute(GLProgram program, String name, int type, int location) {
			this.program = program;
			this.name = name;
			this.type = type;
			this.location = location;
		}
	}

	/**
	 * One texture plus a framebuffer that renders into it, tied to a fixed texture unit that
	 * bindTexture selects.
	 */
	class SingleFBO {
		int texUnit, fboId, fboTexture;
		SingleFBO(int texUnit, int width, int height, int internalFormat, int format, int type, int param) {
			this.texUnit = texUnit;

			fboTexture = gl.glGenTexture();

			gl.glActiveTexture(GL_TEXTURE0 + texUnit);
			gl.glBindTexture(GL_TEXTURE_2D, fboTexture);
			gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, param);
			gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, param);
			gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

			// With the GLES 3 flag, internalFormat and type are ignored in favour of RGBA16F and
			// GL_HALF_FLOAT.
			if (useGLES30HalfFloats)
				gl.glTexImage2D(GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, format, GL30.GL_HALF_FLOAT, null);
			else
				gl.glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null);

			// The status returned by glCheckFramebufferStatus is discarded.
			fboId = gl.glGenFramebuffer();
			gl.glBindFramebuffer(GL_FRAMEBUFFER, fboId);
			gl.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, fboTexture, 0);
			gl.glCheckFramebufferStatus(GL_FRAMEBUFFER);

			// Clearing leaves the new texture at transparent black, and leaves this framebuffer
			// bound and the viewport at its size for the caller to restore.
			gl.glViewport(0, 0, width, height);
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL_COLOR_BUFFER_BIT);
		}

		void bindTexture() {
			gl.glActiveTexture(GL_TEXTURE0 + texUnit);
			gl.glBindTexture(GL_TEXTURE_2D, fboTexture);
		}

		void dispose() {
			gl.glDeleteFramebuffer(fboId);
			gl.glDeleteTexture(fboTexture);
		}
	}

	/**
	 * Ping-pong pair: passes sample read() and render into write(), then call swap, because GL
	 * cannot sample a texture while rendering into it in the same draw.
	 */
	class DoubleFBO  {
		SingleFBO fbo1, fbo2;

		DoubleFBO(int texUnit, int width, int height, int internalFormat, int format, int type, int param)  {
			fbo1 = new SingleFBO(texUnit, width, height, internalFormat, format, type, param);
			// The second buffer takes the next unit, so the pair occupies texUnit and texUnit plus
			// 1.
			fbo2 = new SingleFBO(texUnit + 1, width, height, internalFormat, format, type, param);
		}

		SingleFBO read() {
			return fbo1;
		}

		SingleFBO write() {
			return fbo2;
		}

		/**
		 * Swaps the objects, not their units, so each buffer keeps its own unit and read().texUnit
		 * alternates between the two values.
		 */
		void swap() {
			SingleFBO temp = fbo1;
			fbo1 = fbo2;
			fbo2 = temp;
		}

		void dispose() {
			fbo1.dispose();
			fbo2.dispose();
		}
	}
}
