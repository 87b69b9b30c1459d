/*
 * Pico calls only onFetchLabData and onCalibrationComplete; each callback receives the Pico that
 * produced the result.
 */
package com.zalbevia.picoio.hardware;

import com.zalbevia.picoio.color.LAB;
import com.zalbevia.picoio.color.SensorData;

public interface PicoListener
{
    void onFetchLabData(Pico pico, LAB labData);

    void onFetchSensorData(Pico pico, SensorData sensorData);

    void onCalibrationComplete(Pico pico, Pico.CalibrationResult result);

    void onFetchBatteryLevel(Pico pico, int level);

    void onFetchBatteryStatus(Pico pico, Pico.BatteryStatus batteryStatus);
}
