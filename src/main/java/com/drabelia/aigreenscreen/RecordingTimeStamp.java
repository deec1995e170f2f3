/*
 * Pairs a presentation time with a PCM time and a reset flag; arrays of these go to the
 * PlatformAPI export calls.
 */
package com.drabelia.aigreenscreen;

class RecordingTimeStamp
{
    public boolean resetTime;
    public float presentationTime;
    public float pcmTime;

    public RecordingTimeStamp(float presentationTime, float pcmTime, boolean resetTime)
    {
        this.presentationTime = presentationTime;
        this.pcmTime = pcmTime;
        this.resetTime = resetTime;
    }
}
