package com.drabelia.aigreenscreen;

/**
 * The trimmer engine the platform registers for each trimmer id (ImportRunner, trimmerRun). It
 * decodes the frames the trim view and the effect screens ask for, as ExtractVideoFramesToTexture
 * does.
 */
public class EffectExtractVideoFramesToTexture extends ExtractVideoFramesToTexture {
}
