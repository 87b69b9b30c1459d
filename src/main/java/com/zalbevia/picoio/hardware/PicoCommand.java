package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

interface PicoCommand
{
    int requestCount();

    boolean execute(BluetoothGatt gatt);

    // True when the value was this command's reply.
    boolean handleResponse(BluetoothGattCharacteristic characteristic);

    boolean hasRequestsRemaining();
}
