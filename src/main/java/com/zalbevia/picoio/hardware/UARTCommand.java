/*
 * Subclasses supply only the bytes; handleResponse accepts any value from the UART notify
 * characteristic, so subclasses call super and then check the echoed code. Reporting no requests
 * remaining lets Pico drop the command after its first accepted reply.
 */
package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

// One request written to the sensor's UART write characteristic, answered on the notify one.
abstract class UARTCommand implements PicoCommand
{
    protected final Pico _pico;

    /*package*/ UARTCommand(Pico pico)
    {
        _pico = pico;
    }

    // region PicoCommand Members

    @Override
    public int requestCount()
    {
        return 1;
    }

    @Override
    public boolean execute(BluetoothGatt gatt)
    {
        BluetoothGattCharacteristic characteristic = gatt.getService(Pico.UART_SERVICE_UUID).getCharacteristic(Pico.UART_WRITE_CHAR_UUID);
        characteristic.setValue(getBytes());
        // False means the write was not started; Pico then drops this command and tries the next.
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean handleResponse(BluetoothGattCharacteristic characteristic)
    {
        return characteristic.getUuid().equals(Pico.UART_NOTIFY_CHAR_UUID);
    }

    @Override
    public boolean hasRequestsRemaining()
    {
        return false;
    }

    protected abstract byte[] getBytes();

    // endregion
}
