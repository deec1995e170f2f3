/*
 * Drives one moving source of splats for a FluidShader. Each update(dt) advances the emitter's
 * clock, moves, spins and resizes it, optionally follows a Catmull-Rom path, and every splatDelay
 * seconds sends one colored splat to the shader. A splat lands at pos plus the current path offset
 * and pushes along the path angle plus rotation with strength splatPower. Its color comes from one
 * of fifteen schemes: some draw from the shader's random helpers and some step through fixed
 * palettes. Path wraps set the colorSwitch flag, which ties the color choice to the path; setPath
 * is optional and may be called after construction.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

class FluidEmitter {
    private static final String TAG = "FluidEmitter";
    private static final boolean VERBOSE = false;
    /**
     * Upper bound for the random scheme drawn when splatColorScheme is -1; update handles schemes
     * 0 to 14.
     */
    static final int NUM_COLOR_SCHEMES = 15;

    //general properties MOVEMENT ATTRIBUTES
    public FluidShader fluidShader;
    public Vector2 pos;
    public Vector2 velocity;
    public float rotation;//these are always radians!!!
    public float rotationSpeed;
    public float size;
    public float sizeSpeed;
    /**
     * Zero or less means the emitter never expires; otherwise it goes inactive on the first update
     * after totalTimeElapsed passes this value.
     */
    public float lifeTime;
    public boolean isActive;
    /**
     * Scales only the velocity step, not the rotation or size changes.
     */
    public float scaleFactor = 1;
    public float totalTimeElapsed;
    public float fadeOutTime;
    //MOVEMENT FLAGS
    public boolean randomPos;
    public boolean randomRot;
    public boolean randomSize;

    //PATH RELATED
    CatmullRomSpline<Vector2> path = null;
    /**
     * Seconds for one full pass along the path; the phase is elapsed time modulo this value,
     * divided by it.
     */
    float pathTime;
    float tempPhase;
    Interpolation interpolation;
    boolean loopPath;
    boolean usePathRotation;//use path direction as emitter rotation
    float previousPathPhase = 0;

    Interpolation fadeOutInterpolator = null;

    /**
     * Only added to pos at splat time; the path never moves pos itself.
     */
    Vector2 pathPos = new Vector2(0,0);//offset from pos given by the path
    float pathRotation = 0f;

    /**
     * Starts true so that scheme 6 picks a palette color on its first splat and scheme 1 starts
     * with red; update sets it true again whenever the path phase wraps.
     */
    boolean colorSwitch = true;


    int[] colorMap1 = {
            0xBCECE0,
            0x36EEE0,
            0xF652A0,
            0x4C5270
    };
    int[] colorMap2 = {
            0x1B1919,
            0x616F39,
            0xA7D129,
            0xF8EEB4
    };
    int[] colorMap3 = {
            0x6F0765,
            0x4C0045,
            0xBD512F,
            0xFFB228
    };
    int[] colorMap4 = {
            0xF68787,
            0xF8A978,
            0xF1EB9A,
            0xA4F6A5
    };
    int[] colorMap5 = {
            0xCF0207,
            0x365B7D,
            0xE5F2FA,
            0x00417D,
            0xCF0207,
            0x298AC8,
            0xCF0207,
            0xE5F2FA
    };
    int[] colorMap6 = {
            0xFFF15D,
            0xFFA14E,
            0xF99198,
            0xED63A6,
            0xD85059,
    };
    int[] colorMap7 = {
            0x873C7D,
            0xFD6939,
            0xE24185,
            0x0A3667,
            0x2D788D
    };
    int[] colorMap8 = {
            0xEE419D,
            0xFF8971,
            0x9AFADF,
            0xF3F361,
            0x9054F2,
            0xEE55A7,
            0x08D5B6,
            0xDFF971,
            0x64B0FF,
            0xFFACF6,
            0xFFAF6E,
            0x087CEB,
    };
    /**
     * Index into whichever palette the current scheme reads; it advances after each use and resets
     * to 0 past the end.
     */
    int colorPointer = 0;

    Vector3 color = new Vector3(0,0,0);
    /**
     * In scheme 6 this refers to the same Vector3 as color, whose components that scheme writes in
     * place.
     */
    Vector3 savedColor;

    float splatDelay;
    float splatPower;
    /**
     * Starts at 0, so the first update with a positive dt already splats.
     */
    float splatTimer;
    int splatColorScheme;
    boolean addColor;


    public FluidEmitter(FluidShader fluidShader,
                        float splatDelay,
                        float splatPower,
                        int splatColorScheme,
                        boolean addColor,
                        Vector2 pos,
                        float rotation,
                        float size,
                        Vector2 velocity,
                        float rotationSpeed,
                        float sizeSpeed,
                        float lifeTime,
                        boolean randomPos,
                        boolean randomRot){


        this.fluidShader = fluidShader;
        this.splatDelay = splatDelay;
        this.splatPower = splatPower;
        this.splatColorScheme = splatColorScheme;
        this.addColor=addColor;
        this.lifeTime = lifeTime;
        // A null position becomes the origin; a given vector is kept by reference until the first
        // velocity step replaces pos with a new Vector2.
        if(pos != null){
            this.pos = pos;
        }else{
            this.pos = new Vector2(0,0);
        }
        this.rotation = rotation;
        this.size = size;
        this.velocity = velocity;
        this.rotationSpeed = rotationSpeed;
        this.sizeSpeed = sizeSpeed;

        this.randomPos = randomPos;
        this.randomRot = randomRot;

        totalTimeElapsed = 0;
        isActive = true;
    }




    //PATH METHODS
    public void setPath(CatmullRomSpline<Vector2> path,
                        float pathTime,
                        boolean loopPath,
                        Interpolation interpolation,
                        boolean usePathRotationPlease){
        this.path = path;
        this.pathTime = pathTime;
        this.loopPath = loopPath;
        this.interpolation = interpolation;
        this.usePathRotation = usePathRotationPlease;
    }


    /**
     * Call once per frame with the elapsed seconds; it does nothing once isActive is false.
     */
    public void update(float dt) {

        if(isActive){
            this.totalTimeElapsed += dt;

            if(lifeTime>0&&totalTimeElapsed>lifeTime){
                isActive = false;
                return;
            }

            //also going to decide here which one is the splat position
            //if its on path or with regular position

            if(path!=null){

                if(loopPath||totalTimeElapsed<=pathTime){


                    // Example: pathTime 4 with 5 seconds elapsed gives (5 % 4) / 4 = 0.25. Without
                    // loopPath this block stops once time passes pathTime, so pathPos and
                    // pathRotation keep their last values.
                    tempPhase = (totalTimeElapsed%pathTime) /pathTime;

                    if(interpolation!=null){
                        tempPhase = interpolation.apply(tempPhase);
                    }

                    if(usePathRotation){
                        // The tangent goes into pathPos only so its angle can be read; valueAt
                        // below then overwrites pathPos with the position, so these two calls must
                        // stay in this order.
                        path.derivativeAt(pathPos,tempPhase );
                        pathRotation = pathPos.angleRad();
                    }

                    path.valueAt(pathPos,tempPhase );

                    //path cycle detection
                    if(tempPhase < previousPathPhase ){
                        // A phase smaller than the previous one means the path went back to its
                        // start, for example 0.98 followed by 0.02.
                        colorSwitch = true;
                    }

                    previousPathPhase = tempPhase;

                }
            }

            // This compares references, so only the shared Vector2.Zero instance skips the step
            // and any other zero vector still runs it. A new Vector2 is made each time, so the
            // object passed in as pos stops being updated.
            if(velocity!=Vector2.Zero){
                pos = new Vector2(pos.x + velocity.x * dt*scaleFactor, pos.y + velocity.y * dt*scaleFactor);
            }

            // With path rotation on, rotation stays fixed and serves as a constant offset added to
            // the path angle when splatting.
            if(rotationSpeed !=0&&!usePathRotation){
                rotation += rotationSpeed*dt;
            }

            if(sizeSpeed != 0){
                size += sizeSpeed*dt;
            }

            splatTimer -=dt;
            // The timer is reset to splatDelay rather than having the delay added, so any
            // overshoot is dropped: with splatDelay 0.1 and dt 0.016 the timer reaches -0.012 on
            // the seventh frame, giving one splat every 0.112 seconds.
            if(splatTimer < 0){
                if(randomPos){
                    // Random positions are truncated to whole pixels on the shader's resWidth by
                    // resHeight grid.
                    pos.x = (int) (fluidShader.resWidth * fluidShader.random());
                    pos.y = (int) (fluidShader.resHeight * fluidShader.random());
                }

                if(randomRot){
                    rotation = fluidShader.random(0, MathUtils.PI2);
                }



                //AUTO COLOR INSERT

                if(splatColorScheme == -1){
                    // The chosen scheme is stored back into the field, so the random pick happens
                    // only once and every later splat of this emitter uses it.
                    splatColorScheme = fluidShader.random(0, NUM_COLOR_SCHEMES-1);
                }

                //SCHEME FOR RGB
                if(splatColorScheme == 0){
                    // Hue is random at full saturation and value, then scaled by 1.5 so components
                    // can exceed 1; schemes 2 and 5 follow the same pattern with factors of 0.5
                    // and 2.5.
                    color = fluidShader.HSVtoRGB( fluidShader.random() , 1f , 1f);
                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;
                }

                //RED AND WHITE
                else if(splatColorScheme == 1){
                    // Alternates red and white on each splat; because a path wrap also sets
                    // colorSwitch, the first splat after a wrap is always red.
                    if(colorSwitch){
                        color = new Vector3 (1, 0, 0);
                    }else{
                        color = new Vector3 (1, 1, 1);
                    }
                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;

                    colorSwitch = !colorSwitch;
                }

                else if(splatColorScheme == 2){
                    color = fluidShader.HSVtoRGB( fluidShader.random() , 1f , 1f);
                    color.x *=.5f;
                    color.y *=.5f;
                    color.z *=.5f;
                }
                else if(splatColorScheme == 3){
                    // Hue is limited to the range 0.3 to 0.75 before the 1.5 brightening.
                    color = fluidShader.HSVtoRGB( fluidShader.random(0.3f,0.75f) , 1f , 1f);
                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;
                }
                else if(splatColorScheme == 4){
                    //RED TO YELLOW ONLY
                    color = fluidShader.HSVtoRGB( fluidShader.random(0.0f,0.2f) , 1f , 1f);
                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;
                }
                else if(splatColorScheme == 5){
                    //RGB COLOR
                    color = fluidShader.HSVtoRGB( fluidShader.random(0.0f,1.0f) , 1f , 1f);
                    color.x *=2.5f;
                    color.y *=2.5f;
                    color.z *=2.5f;
                }

                //ONE PALETTE COLOR PER PATH CYCLE
                else if(splatColorScheme == 6){
                    // A new palette color is taken only when colorSwitch is true, that is on the
                    // first splat and after each path wrap; every other splat reuses savedColor,
                    // so without a path the emitter keeps a single color.
                    if(colorSwitch){
                        // Channels are unpacked from 0xRRGGBB by shift and mask, then divided by
                        // 255; for example 0x336699 gives 0.2, 0.4 and 0.6.
                        color.x = (float)((colorMap1[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                        color.y = (float)((colorMap1[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                        color.z = (float)(colorMap1[colorPointer] & 0xFF) / 255.0f;  //b

                        savedColor = color;
                        colorSwitch = false;

                        colorPointer ++;
                        if(colorPointer > colorMap1.length-1){
                            colorPointer = 0;
                        }
                    }else{
                        color = savedColor;
                    }
                }
                //RANDOM RED OR CYAN
                else if(splatColorScheme == 7){
                    // The first hue is used when random() is below 0.5 and the second otherwise,
                    // with a random value from 0.25 to 1 and no brightening.
                    color = fluidShader.HSVtoRGB((fluidShader.random()<0.5 ? 0.038f : 0.483f) , 1f , fluidShader.random(.25f ,1) );
                }
                //ELEMENTAL
                else if(splatColorScheme == 8){

                    // Schemes 8 to 14 step through their palette once per splat whatever
                    // colorSwitch holds; 11, 12 and 13 also scale by 1.5, while 8, 9, 10 and 14
                    // keep the raw palette values.
                    color.x = (float)((colorMap2[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap2[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap2[colorPointer] & 0xFF) / 255.0f;  //b

                    colorPointer ++;
                    if(colorPointer > colorMap2.length-1){
                        colorPointer = 0;
                    }
                }
                else if(splatColorScheme == 9){

                    color.x = (float)((colorMap3[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap3[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap3[colorPointer] & 0xFF) / 255.0f;  //b

                    colorPointer ++;
                    if(colorPointer > colorMap3.length-1){
                        colorPointer = 0;
                    }

                }
                else if(splatColorScheme == 10){

                    color.x = (float)((colorMap4[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap4[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap4[colorPointer] & 0xFF) / 255.0f;  //b

                    colorPointer ++;
                    if(colorPointer > colorMap4.length-1){
                        colorPointer = 0;
                    }

                }
                else if(splatColorScheme == 11){

                    color.x = (float)((colorMap5[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap5[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap5[colorPointer] & 0xFF) / 255.0f;  //b

                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;

                    colorPointer ++;
                    if(colorPointer > colorMap5.length-1){
                        colorPointer = 0;
                    }

                }
                else if(splatColorScheme == 12){

                    color.x = (float)((colorMap6[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap6[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap6[colorPointer] & 0xFF) / 255.0f;  //b

                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;

                    colorPointer ++;
                    if(colorPointer > colorMap6.length-1){
                        colorPointer = 0;
                    }

                }
                else if(splatColorScheme == 13){

                    color.x = (float)((colorMap7[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap7[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap7[colorPointer] & 0xFF) / 255.0f;  //b

                    color.x *=1.5f;
                    color.y *=1.5f;
                    color.z *=1.5f;

                    colorPointer ++;
                    if(colorPointer > colorMap7.length-1){
                        colorPointer = 0;
                    }

                }
                else if(splatColorScheme == 14){

                    color.x = (float)((colorMap8[colorPointer] >> 16) & 0xFF) / 255.0f;//r
                    color.y = (float)((colorMap8[colorPointer] >> 8) & 0xFF) / 255.0f; //g
                    color.z = (float)(colorMap8[colorPointer] & 0xFF) / 255.0f;  //b

                    colorPointer ++;
                    if(colorPointer > colorMap8.length-1){
                        colorPointer = 0;
                    }
                }

                // The force direction is pathRotation plus rotation in radians, and pathRotation
                // stays 0 unless path rotation is on; with splatPower 100 and a total angle of 0
                // the splat gets xv 100 and yv 0.
                float xv = splatPower * MathUtils.cos (pathRotation+rotation);
                float yv = splatPower * MathUtils.sin (pathRotation+rotation);

                // The position is pos plus pathPos, truncated to int. A scheme outside 0 to 14
                // matches no branch above, so color keeps its previous value, which starts as
                // black.
                fluidShader.splat((int)(pos.x + pathPos.x) , (int)(pos.y + pathPos.y) , xv ,yv, size, color, addColor);

                splatTimer = splatDelay;

            }

        }
    }



}
