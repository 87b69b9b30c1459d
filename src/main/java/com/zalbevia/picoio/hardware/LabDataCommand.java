/*
 * Reads the device's reply to a LAB data request. handleResponse accepts a characteristic only if
 * the base UARTCommand check passes and byte 1 equals CODE. It then reads three big-endian floats,
 * shifts each by the raw adjustment and hands the resulting LAB to the listener, if one is set.
 * getBytes builds the matching request, which carries the same code byte.
 */
package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbevia.picoio.color.LAB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class LabDataCommand extends UARTCommand
{
    // region Private Members

    private static final byte CODE = 0x40;
    private final RawAdjustment _rawAdjustment;
    private final OnCommandCompleteListener _listener;

    // endregion

    // region Construction

    /*package*/ LabDataCommand(Pico pico, RawAdjustment rawAdjustment, OnCommandCompleteListener listener)
    {
        super(pico);
        _rawAdjustment = rawAdjustment;
        _listener = listener;
    }

    // endregion

    // region UARTCommand Members

    @Override
    public final boolean handleResponse(BluetoothGattCharacteristic characteristic)
    {
        if (!super.handleResponse(characteristic))
            return false;

        byte[] data = characteristic.getValue();
        if (data[1] != CODE)
            return false;

        float[] lab = new float[3];
        // The floats follow the two header bytes at offsets 2, 6 and 10, so a reply must hold at
        // least 14 bytes.
        for (int i = 0, idx = 2; i < lab.length; ++i, idx += 4)
        {
            lab[i] = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getFloat(idx);
        }

        // Each adjustment component x becomes an offset of 30x - 15: x = 0 gives -15, 0.5 gives 0
        // and 1 gives +15.
        lab[0] += 30.0f * _rawAdjustment.l - 15.0f;  // L
        lab[1] += 30.0f * _rawAdjustment.a - 15.0f;  // A
        lab[2] += 30.0f * _rawAdjustment.b - 15.0f;  // B

        if (_listener != null)
            _listener.onCommandComplete(new LAB(lab[0], lab[1], lab[2]));

        return true;
    }

    @Override
    protected final byte[] getBytes()
    {
        // Only the two header bytes are set; bytes 2 to 13 stay zero.
        byte[] ret = new byte[14];
        ret[0] = 0x4c; // 'L'

        ret[1] = CODE;
        return ret;
    }

    // endregion

    // region LabDataCommand.OnCommandCompleteListener

    interface OnCommandCompleteListener
    {
        void onCommandComplete(LAB result);
    }

    // endregion
}
