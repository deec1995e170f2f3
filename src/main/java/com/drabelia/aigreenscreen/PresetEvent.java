/*
 * Result of PresetEffects.getSourceTimeFloat: a speed-or-time value plus the time and reset flags.
 */
package com.drabelia.aigreenscreen;

class PresetEvent
{
    public float pcmSpeedOrTime;
    public boolean time;
    boolean reset;

    public PresetEvent(float pcmSpeedOrTime, boolean time, boolean reset)
    {
        this.pcmSpeedOrTime = pcmSpeedOrTime;
        this.time = time;
        this.reset = reset;
    }
}
