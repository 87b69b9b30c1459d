package com.zalbevia.picoio.hardware;

/**
 * Factors that shift the sensor's L, a and b by 30 × factor − 15, so 0.5 changes nothing.
 */
final class RawAdjustment
{
    float l = 0.5f;
    float a = 0.5f;
    float b = 0.5f;
}
