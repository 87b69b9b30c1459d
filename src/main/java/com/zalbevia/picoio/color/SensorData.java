package com.zalbevia.picoio.color;

// Raw sensor readings, which nothing requests yet.
public final class SensorData
{
}
