// Stand-in for the Pico sensor, on Robolectric's Bluetooth shadows.
package com.zenrotec.picoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.zalbevia.picoio.hardware.Pico;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class PicoSensor
{
    private static final String ADDRESS = "00:11:22:33:44:55";

    public boolean offersServices = true;
    public boolean calibrates = true;
    public BluetoothGatt gatt;

    private final float[] m_lab;
    private final BluetoothGattCharacteristic m_uartNotify = notifying(Pico.UART_NOTIFY_CHAR_UUID);
    private final BluetoothGattCharacteristic m_labData = notifying(Pico.COLOR_SERVICE_LAB_DATA_CHAR_UUID);

    // In range of the scanner, reading the given L, a, b.
    public PicoSensor(float l, float a, float b)
    {
        m_lab = new float[]{l, a, b};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);

        UUID service = Pico.COLOR_SERVICE_UUID;
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07);
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    public void push(float l, float a, float b)
    {
        send(m_labData, ByteBuffer.allocate(12).putFloat(l).putFloat(a).putFloat(b).array());
    }

    public void dropLink()
    {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void onConnect(BluetoothGatt connecting)
    {
        gatt = connecting;
        ShadowBluetoothGatt shadow = shadowOf(connecting);
        if (offersServices)
        {
            BluetoothGattService uart = new BluetoothGattService(Pico.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Each request is the value set on the UART write characteristic.
            uart.addCharacteristic(new BluetoothGattCharacteristic(Pico.UART_WRITE_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            {
                @Override
                public boolean setValue(byte[] request)
                {
                    // Replies as soon as the value is set locally, even before any write;
                    // Android's setValue only stores the value, and a real device answers only a
                    // written request.
                    answer(request);
                    return super.setValue(request);
                }
            });
            uart.addCharacteristic(m_uartNotify);
            BluetoothGattService color = new BluetoothGattService(Pico.COLOR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            color.addCharacteristic(m_labData);
            shadow.addDiscoverableService(uart);
            shadow.addDiscoverableService(color);
            shadow.allowCharacteristicNotification(m_uartNotify);
            shadow.allowCharacteristicNotification(m_labData);
        }
        // Connects later, as a radio would.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    // Echoes the request's code, then the L, a, b for a LAB request or the calibration status.
    private void answer(byte[] request)
    {
        ByteBuffer reply = ByteBuffer.allocate(14).put(request[0]).put(request[1]);
        if (request[1] == 0x40)
            reply.putFloat(m_lab[0]).putFloat(m_lab[1]).putFloat(m_lab[2]);
        else
            reply.put((byte) (calibrates ? 0 : 1));
        send(m_uartNotify, reply.array());
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Pico.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }
}
