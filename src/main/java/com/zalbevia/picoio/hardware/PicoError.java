/*
 * Each constant marks the step at which a connection attempt stopped.
 */
package com.zalbevia.picoio.hardware;

// Why PicoConnector.connect failed.
public enum PicoError
{
    BluetoothUnavailable,
    ScanFailed,
    ConnectionFailed,
    ServiceNotFound,
    NotificationFailed
}
