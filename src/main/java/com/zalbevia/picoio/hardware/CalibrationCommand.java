package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Asks the sensor to calibrate, and reports whether it succeeded.
 */
final class CalibrationCommand extends UARTCommand
{
    private static final byte CODE = 0x43;
    private final OnCommandCompleteListener _listener;

    /*package*/ CalibrationCommand(Pico pico, OnCommandCompleteListener listener)
    {
        super(pico);
        _listener = listener;
    }

    // region UARTCommand Members

    @Override
    public final boolean handleResponse(BluetoothGattCharacteristic characteristic)
    {
        if (!super.handleResponse(characteristic))
            return false;

        byte[] data = characteristic.getValue();
        // Byte 1 echoes the command code, and byte 2 is the status: 0 for success.
        if (data[1] != CODE)
            return false;

        _listener.onCommandComplete(data[2] == 0 ? Pico.CalibrationResult.Success : Pico.CalibrationResult.Failed);
        return true;
    }

    @Override
    protected final byte[] getBytes()
    {
        // LabDataCommand's frame, with this code.
        byte[] ret = new byte[14];
        ret[0] = 0x4c; // 'L'
        ret[1] = CODE;
        return ret;
    }

    // endregion

    interface OnCommandCompleteListener
    {
        void onCommandComplete(Pico.CalibrationResult result);
    }
}
