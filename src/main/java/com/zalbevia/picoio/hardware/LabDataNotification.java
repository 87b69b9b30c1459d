/*
 * Handles LAB readings the device sends unprompted. execute writes nothing and returns false, and
 * hasRequestsRemaining is always false, so all the work happens in handleResponse. That method
 * accepts only the LAB data characteristic and reads three big-endian floats at offsets 0, 4 and
 * 8, with no header bytes. It applies the same 30x - 15 raw adjustment as LabDataCommand and
 * passes the LAB to the listener, if one is set.
 */
package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbevia.picoio.color.LAB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class LabDataNotification implements PicoCommand
{
    // region Private Members

    private final OnCommandCompleteListener _listener;
    private final RawAdjustment _rawAdjustment;

    // endregion

    // region Construction

    /*package*/ LabDataNotification(RawAdjustment rawAdjustment, OnCommandCompleteListener listener)
    {
        _rawAdjustment = rawAdjustment;
        _listener = listener;
    }

    // endregion

    // region PicoCommand Members


    @Override
    public final int requestCount()
    {
        // Reports one request even though execute sends nothing.
        return 1;
    }

    @Override
    public final boolean execute(BluetoothGatt gatt)
    {
        return false;
    }

    @Override
    public final boolean handleResponse(BluetoothGattCharacteristic characteristic)
    {
        // Notifications from any other characteristic return false and fall through to other
        // handlers.
        if (!characteristic.getUuid().equals(Pico.COLOR_SERVICE_LAB_DATA_CHAR_UUID))
            return false;

        byte[] data = characteristic.getValue();
        float[] lab = new float[3];
        for (int i = 0; i < lab.length; ++i)
        {
            lab[i] = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getFloat(i * 4);
        }

        // Example: an adjustment l of 0.25 gives 30 × 0.25 - 15 = -7.5, which is added to L.
        lab[0] += 30.0f * _rawAdjustment.l - 15.0f;  // L
        lab[1] += 30.0f * _rawAdjustment.a - 15.0f;  // A
        lab[2] += 30.0f * _rawAdjustment.b - 15.0f;  // B

        if (_listener != null)
            _listener.onCommandComplete(new LAB(lab[0], lab[1], lab[2]));

        return true;
    }

    @Override
    public final boolean hasRequestsRemaining()
    {
        return false;
    }

    // endregion

    // region LabDataNotification.OnCommandCompleteListener

    interface OnCommandCompleteListener
    {
        void onCommandComplete(LAB result);
    }

    // endregion
}
