/*
 * Maps a preset number to a playback speed for each timestamp, and supplies that preset's start
 * position, estimated output length, wrap permission and display name. getSourceTimeFloat is
 * called with successive target times. It measures the step between calls in shared fields, and
 * for the timed presets adds that step to a timer that drives jumps or oscillation. Run state
 * (previous time, timer, random generator and preset 15's speed) lives in the instance.
 * initialize() rebuilds it; the constructors call initialize(), and so do presets on their first
 * or last step. The seed is kept so that duplicate() can rebuild the same random sequence.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

public class PresetEffects
{
    /**
     * Preset index 0..15. getEffectName throws ArrayIndexOutOfBoundsException outside that range,
     * while the other switches fall to their default.
     */
    int effectNum;

    /**
     * The value -1 means there was no previous call, so the next getSourceTimeFloat sees a
     * timeDiff of 0; initialize() sets it back to -1.
     */
    float previousTargetTime;
    /**
     * Difference between this target time and the previous one; it is negative if the targets go
     * backwards.
     */
    float timeDiff;
    float pcmBufferLenghtInSeconds;
    /**
     * Accumulates timeDiff for the timed presets 12, 13 and 14.
     */
    float timer;
    /**
     * initialize() recreates this from randomSeed, so every reset replays the same sequence.
     */
    Random random;
    long randomSeed;
    float direction;
    /**
     * Running speed for preset 15; initialize() sets it back to 0.75.
     */
    float speedMem;
    float speed;

    /**
     * Seeds from the clock, so instances made in different milliseconds draw different random
     * sequences.
     */
    public PresetEffects(  int myEffectNumber, float myPcmBufferLengthInSeconds )
    {
        this.effectNum = myEffectNumber;
        this.pcmBufferLenghtInSeconds = myPcmBufferLengthInSeconds;
        this.randomSeed = System.currentTimeMillis();

        this.initialize();
    }

    /**
     * Fixed-seed constructor, used by duplicate() to rebuild an identical preset.
     */
    public PresetEffects( int myEffectNumber, float myPcmBufferLengthInSeconds, long myRandomSeed )
    {
        this.effectNum = myEffectNumber;
        this.pcmBufferLenghtInSeconds = myPcmBufferLengthInSeconds;
        this.randomSeed = myRandomSeed;

        this.initialize();
    }

    /**
     * Copies only the effect number, buffer length and seed. The timer, previousTargetTime and
     * speedMem start fresh, so the copy behaves as this preset did right after construction.
     */
    public PresetEffects duplicate()
    {
        return new PresetEffects(this.effectNum, this.pcmBufferLenghtInSeconds, this.randomSeed);
    }

    /**
     * Resets all per-run state and leaves effectNum, the seed and the buffer length untouched.
     */
    public void initialize()
    {
        previousTargetTime = -1;
        timer = 0;

        random = new Random( randomSeed );
        speedMem = 0.75f;
    }

    /**
     * Returns a PresetEvent whose pcmSpeedOrTime is a speed for most presets. Its reset flag is
     * set when a preset starts or finishes, and its time flag marks a timed event, which only
     * presets 12 and 14 raise. An unknown effectNum returns -1 with both flags false.
     */
    public PresetEvent getSourceTimeFloat( float sourceTargetSeconds, float pcmNormalizedTime, float sourceTotalSeconds, boolean lastTimeStamp, boolean initialize )
    {
        float pcmSpeedOrTime = -1;
        boolean time = false;
        boolean reset=false;

        // timeDiff is measured before the switch, so an initialize() inside the switch makes the
        // following call start again from a timeDiff of 0.
        if ( previousTargetTime == -1 )
        {
            previousTargetTime = sourceTargetSeconds;
            timeDiff = 0;
        }
        else
        {
            timeDiff = sourceTargetSeconds - previousTargetTime;
            previousTargetTime = sourceTargetSeconds;
        }

        switch ( effectNum )
        {
            // Constant-speed presets 0 to 7 return their fixed speed; on the initialize call they
            // reset and return 0 instead.
            case 0:
                pcmSpeedOrTime = 1f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 1:
                pcmSpeedOrTime = 0.5f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 2:
                pcmSpeedOrTime = 0.75f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 3:
                pcmSpeedOrTime = 0.85f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 4:
                pcmSpeedOrTime = 1f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 5:
                pcmSpeedOrTime = 1.25f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 6:
                pcmSpeedOrTime = 1.50f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 7:
                pcmSpeedOrTime = 2f;
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            // Reverse presets 8 to 10 keep a negative speed until the last timestamp, where they
            // reset and return 0.
            case 8:
                pcmSpeedOrTime = -0.75f;
                if ( lastTimeStamp )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 9:
                // -1x
                pcmSpeedOrTime = -1f;
                if ( lastTimeStamp )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 10:
                // -1.5x
                pcmSpeedOrTime = -1.5f;
                if ( lastTimeStamp )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                break;

            case 11:
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                else
                {
                    // Speed ramps from 0.5 to 1.5 over the first half of the buffer and back to
                    // 0.5 over the second half. With a 4 s buffer, t=1 gives 1.0, t=2 gives 1.5
                    // and t=3 gives 1.0. Values are not clamped, so t=5 gives 0.0.
                    if ( sourceTargetSeconds < this.pcmBufferLenghtInSeconds / 2f )
                    {
                        // 0.5 ... 1.5
                        pcmSpeedOrTime = 0.5f + MathUtils.lerp( 0.0f, 1.0f, (sourceTargetSeconds) / ((this.pcmBufferLenghtInSeconds / 2f)) );
                    }
                    else
                    {
                        // 1.5 .... 0.5
                        pcmSpeedOrTime = 1.5f - MathUtils.lerp( 0.0f, 1.0f, (sourceTargetSeconds - (this.pcmBufferLenghtInSeconds / 2f)) / ((this.pcmBufferLenghtInSeconds / 2f)) );
                    }
                }
                break;

            case 12:
                // Logs every call; libGDX prints debug messages only when the application log
                // level allows debug.
                Gdx.app.debug( "Random Jumber", "targetTime: " + sourceTargetSeconds + "previousTargetTime: " + this.previousTargetTime + " timer: " + timer + ", timeDiff:" + timeDiff );
                // This preset finishes on sourceTotalSeconds rather than on the lastTimeStamp
                // flag.
                if ( sourceTargetSeconds >= sourceTotalSeconds )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                else
                {
                    timer += timeDiff;

                    // at 0.25f timer event
                    if ( timer > 0.25f )
                    {
                        time = true;

                        timer = 0;
                        pcmSpeedOrTime = random.nextFloat();
                    }
                    else
                    {
                        pcmSpeedOrTime = 1f;
                    }
                }
                break;

            case 13:
                // This initialize branch has no else, so the range check below still runs. A first
                // call under the buffer length therefore returns reset true with speed 1 (timer 0,
                // sin 0) rather than 0.
                if ( initialize )
                {
                    // first run
                    initialize();

                    reset = true;

                    pcmSpeedOrTime = 0;
                }

                if ( sourceTargetSeconds >= this.pcmBufferLenghtInSeconds )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                else
                {
                    timer += timeDiff;

                    // speed oscillates between 0.9x and 1.1x at 6 Hz
                    pcmSpeedOrTime = 1 + (0.10f * MathUtils.sin( timer * 6 * MathUtils.PI2 ));
                }
                break;

            case 14:
                if ( initialize )
                {
                    // first run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                else
                {
                    timer += timeDiff;

                    // at 0.5f timer event
                    if ( timer > 0.5f )
                    {
                        time = true;

                        timer = 0;
                        // Moves the current normalized position back by 0.25 s. For a 10 s total
                        // at position 0.5 this gives (5-0.25)/10 = 0.475. Positions under 0.25 s
                        // give a negative value, and a total of 0 gives a non-finite one.
                        pcmSpeedOrTime = (pcmNormalizedTime * sourceTotalSeconds - 0.25f) / sourceTotalSeconds;
                    }
                    else
                    {
                        pcmSpeedOrTime = 1f;
                    }
                }
                break;

            case 15:
                if ( lastTimeStamp )
                {
                    // last run
                    initialize();
                    reset = true;
                    pcmSpeedOrTime = 0;
                }
                else
                {
                    if ( initialize )
                    {
                        // first run: flip direction
                        speedMem = -speedMem;
                    }

                    // Positive speeds grow by 0.5% per call and negative ones shrink toward 0.
                    // After 100 calls, 0.75 becomes about 1.235 and -0.75 becomes about -0.454.
                    if ( speedMem > 0 )
                    {
                        speedMem *= 1.005f;
                    }
                    else
                    {
                        speedMem *= 0.995f;
                    }

                    pcmSpeedOrTime = speedMem;
                }
                break;

            default:
                break;
        }

        return new PresetEvent( pcmSpeedOrTime, time, reset );
    }


    /**
     * Start position as a fraction of the source: 0 for forward presets, just below 1 for reverse
     * presets 8 to 10, and a random fraction for preset 12.
     */
    public float getSourceStartTimeFloat()
    {
        float startTime;
        switch ( this.effectNum )
        {
            case 0:
                startTime = 0;
                break;

            case 1:
                startTime = 0;
                break;

            case 2:
                startTime = 0;
                break;

            case 3:
                startTime = 0;
                break;

            case 4:
                startTime = 0;
                break;

            case 5:
                startTime = 0;
                break;

            case 6:
                startTime = 0;
                break;

            case 7:
                startTime = 0;
                break;

            case 8:
                // backwards effects start from the end
                startTime = 0.99999f;
                break;
            case 9:
                // backwards effects start from the end
                startTime = 0.99999f;
                break;
            case 10:
                // backwards effects start from the end
                startTime = 0.99999f;
                break;

            case 11:
                startTime = 0;
                break;

            case 12:
                // random spot
                startTime = random.nextFloat();
                break;

            case 13:
                startTime = 0;
                break;

            case 14:
                startTime = 0;
                break;

            case 15:
                startTime = 0;
                break;

            default:
                startTime = 0;
                break;
        }

        return startTime;
    }

    /**
     * Output length is the buffer length divided by the preset's speed magnitude, so a 6 s buffer
     * gives 12 s at 0.5x and 3 s at 2x. Presets 11 to 13 use the buffer length, presets 14 and 15
     * use 1.5 times it, and unknown presets give 0.
     */
    public float getEstimatedRunningTime()
    {
        float time;
        switch ( this.effectNum )
        {
            case 0:
                time = pcmBufferLenghtInSeconds;
                break;
            case 1:
                time = (pcmBufferLenghtInSeconds / 0.5f);
                break;
            case 2:
                time = (pcmBufferLenghtInSeconds / 0.75f);
                break;
            case 3:
                time = (pcmBufferLenghtInSeconds / 0.85f);
                break;
            case 4:
                time = (pcmBufferLenghtInSeconds / 1);
                break;
            case 5:
                time = (pcmBufferLenghtInSeconds / 1.25f);
                break;
            case 6:
                time = (pcmBufferLenghtInSeconds / 1.50f);
                break;
            case 7:
                time = (pcmBufferLenghtInSeconds / 2);
                break;
            case 8:
                time = (pcmBufferLenghtInSeconds / 0.75f);
                break;
            case 9:
                time = (pcmBufferLenghtInSeconds / 1f);
                break;
            case 10:
                time = (pcmBufferLenghtInSeconds / 1.5f);
                break;
            case 11:
                time = pcmBufferLenghtInSeconds;
                break;
            case 12:
                time = pcmBufferLenghtInSeconds;
                break;
            case 13:
                time = pcmBufferLenghtInSeconds;
                break;
            case 14:
                time = pcmBufferLenghtInSeconds * 1.5f;
                break;
            case 15:
                time = pcmBufferLenghtInSeconds * 1.5f;
                break;
            default:
                time = 0;
                break;
        }
        return time;
    }

    /**
     * Only preset 12 and unknown effect numbers allow wrapping; every other listed preset returns
     * false.
     */
    public boolean allowWrapping()
    {
        boolean allowWrapping;
        switch ( this.effectNum )
        {
            case 0:
                allowWrapping = false;
                break;

            case 1:
                allowWrapping = false;
                break;

            case 2:
                allowWrapping = false;
                break;

            case 3:
                allowWrapping = false;
                break;

            case 4:
                allowWrapping = false;
                break;

            case 5:
                allowWrapping = false;
                break;

            case 6:
                allowWrapping = false;
                break;

            case 7:
                allowWrapping = false;
                break;

            case 8:
                allowWrapping = false;
                break;

            case 9:
                allowWrapping = false;
                break;

            case 10:
                allowWrapping = false;
                break;

            case 11:
                allowWrapping = false;
                break;

            case 12:
                allowWrapping = true;
                break;
            case 13:
                allowWrapping = false;
                break;
            case 14:
                allowWrapping = false;
                break;
            case 15:
                allowWrapping = false;
                break;

            default:
                allowWrapping = true;
                break;
        }

        return allowWrapping;
    }

    public String getEffectName()
    {
        // Indexed by effectNum; entries 0 and 4 both read "1x".
        String[] effects = {"1x", "0.5x", "0.75x", "0.85x", "1x", "1.25x", "1.5x", "2x", "-0.75x", "-1x", "-1.5x", "Speed-up-and-down", "Random-jumper", "Vibrato", "Loop-shortly-back", "End-and-back" };
        return effects[effectNum];
    }
}
