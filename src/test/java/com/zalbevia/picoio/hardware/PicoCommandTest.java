/*
 * Checks that the command and the notification reader each accept LAB values only from their own
 * characteristic and code, and apply the shared adjustment. Under Robolectric, value builds a
 * characteristic holding a code and fixed L, a, b floats.
 */
package com.zalbevia.picoio.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PicoCommandTest
{
    /**
     * Both readers append here, so the count and order of entries show which calls were accepted.
     */
    private final List<Object> _results = new ArrayList<>();

    // Code at byte 1, then L 50, a 10, b -20 as big-endian floats from the offset.
    private static BluetoothGattCharacteristic value(UUID uuid, int code, int offset)
    {
        ByteBuffer value = ByteBuffer.allocate(14).put(1, (byte) code);
        // Offset 2 leaves bytes 0 and 1 and fills bytes 2 to 13; offset 0 lets the floats
        // overwrite the code byte.
        value.position(offset);
        value.putFloat(50).putFloat(10).putFloat(-20);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value.array());
        return characteristic;
    }

    @Test
    public void labValuesAreTakenOnlyFromTheirCharacteristicAndCodeWithTheAdjustment()
    {
        RawAdjustment adjustment = new RawAdjustment();
        adjustment.l = 1;
        adjustment.a = 0;
        // Factors 1, 0 and 0.5 shift by +15, −15 and 0 under 30 × factor − 15, so 50, 10, −20
        // become 65, −5, −20. No Pico is given, as only handleResponse is called.
        PicoCommand command = new LabDataCommand(null, adjustment, _results::add);
        PicoCommand notification = new LabDataNotification(adjustment, _results::add);

        // 0x43 is CalibrationCommand's code, so a UART reply carrying it is not LAB data.
        assertFalse(command.handleResponse(value(Pico.UART_NOTIFY_CHAR_UUID, 0x43, 2)));
        assertFalse(command.handleResponse(value(Pico.COLOR_SERVICE_LAB_DATA_CHAR_UUID, 0x40, 2)));
        assertFalse(notification.handleResponse(value(Pico.UART_NOTIFY_CHAR_UUID, 0x40, 2)));
        assertTrue(command.handleResponse(value(Pico.UART_NOTIFY_CHAR_UUID, 0x40, 2)));
        assertTrue(notification.handleResponse(value(Pico.COLOR_SERVICE_LAB_DATA_CHAR_UUID, 0, 0)));
        assertEquals("[LAB(65.0, -5.0, -20.0), LAB(65.0, -5.0, -20.0)]", _results.toString());
    }
}
