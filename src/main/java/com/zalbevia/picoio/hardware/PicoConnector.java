/*
 * Connects one sensor as a process-wide singleton: connect scans for the colour service, the first
 * result gets connectGatt, and services are discovered once the link is up. Both services must be
 * present; then the UART notify and LAB data notifications are enabled in turn, each step started
 * from the previous GATT callback. A Pico exists only after the second descriptor write, and from
 * then on changed values go to it. Failures after connectGatt close the GATT before reporting, and
 * setListener must come before connect.
 */
package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.UUID;

// Scans for a Pico, connects its GATT and turns on the notifications that the Pico reads.
public final class PicoConnector
{
    // region Private Members

    private static PicoConnector _instance;
    /**
     * The application context, so the singleton keeps no activity alive.
     */
    private final Context _context;
    private PicoConnectorListener _listener;
    private BluetoothLeScanner _scanner;
    /**
     * Null while idle; the scan callback also uses it to connect only once.
     */
    private BluetoothGatt _gatt;
    /**
     * Set only after both notifications are on and cleared by close, so a disconnect can tell a
     * lost link from an unfinished attempt.
     */
    private Pico _pico;

    // endregion

    // region Public Members

    private PicoConnector(Context context)
    {
        _context = context;
    }

    public static synchronized PicoConnector getInstance(Context context)
    {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument.
        if (_instance == null)
            _instance = new PicoConnector(context.getApplicationContext());

        return _instance;
    }

    public void setListener(PicoConnectorListener listener)
    {
        _listener = listener;
    }

    public void connect()
    {
        // The scanner can be null, for example with Bluetooth off, which ends the attempt as
        // BluetoothUnavailable without scanning.
        _scanner = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (_scanner == null)
        {
            _listener.onConnectFail(PicoError.BluetoothUnavailable);
            return;
        }

        // Only devices advertising the colour service UUID are reported.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Pico.COLOR_SERVICE_UUID)).build();
        _scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), _scanCallback);
    }

    // endregion

    // region Callbacks

    private final ScanCallback _scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Only the first result is connected to.
            if (_gatt != null)
                return;

            // Stopped before connecting so no further results arrive; autoConnect false asks for a
            // direct connection attempt.
            _scanner.stopScan(this);
            _gatt = result.getDevice().connectGatt(_context, false, _gattCallback);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            // Nothing is closed here, as no GATT exists yet.
            _listener.onConnectFail(PicoError.ScanFailed);
        }
    };

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // False means discovery was not started, so no onServicesDiscovered would follow
                // and the attempt fails at once.
                if (!gatt.discoverServices())
                    fail(PicoError.ConnectionFailed);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Read before close clears it: a Pico means an established link was lost, none
                // means setup never finished.
                Pico pico = _pico;
                // Closed first, as the listener may disconnect again.
                close();
                if (pico != null)
                    _listener.onDisconnect(pico);
                else
                    _listener.onConnectFail(PicoError.ConnectionFailed);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Any of the three conditions gives ServiceNotFound; only the UART notification is
            // enabled here, the LAB one waits for its descriptor write to finish.
            if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(Pico.UART_SERVICE_UUID) == null
                    || gatt.getService(Pico.COLOR_SERVICE_UUID) == null)
                fail(PicoError.ServiceNotFound);
            else
                enableNotification(gatt, Pico.UART_SERVICE_UUID, Pico.UART_NOTIFY_CHAR_UUID);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // The UART notify UUID marks the first write; any other successful write is the LAB
            // one, the last step, which creates the Pico.
            if (status != BluetoothGatt.GATT_SUCCESS)
                fail(PicoError.NotificationFailed);
            else if (descriptor.getCharacteristic().getUuid().equals(Pico.UART_NOTIFY_CHAR_UUID))
                enableNotification(gatt, Pico.COLOR_SERVICE_UUID, Pico.COLOR_SERVICE_LAB_DATA_CHAR_UUID);
            else
            {
                // The Pico shares this GATT, so its writes and disconnect act on this link.
                _pico = new Pico(gatt);
                _listener.onConnectSuccess(_pico);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Values arriving before setup finishes are dropped.
            if (_pico != null)
                _pico.onCharacteristicChanged(characteristic);
        }
    };

    // One descriptor write at a time, as a GATT takes them.
    private void enableNotification(BluetoothGatt gatt, UUID service, UUID uuid)
    {
        // getService is not checked for null here, as onServicesDiscovered has already confirmed
        // both services.
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(uuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(Pico.CLIENT_CONFIG_DESCRIPTOR_UUID);
        // setCharacteristicNotification only turns on local delivery and the descriptor write
        // tells the device; the checks stop at the first false, which gives NotificationFailed.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)
                || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !gatt.writeDescriptor(descriptor))
            fail(PicoError.NotificationFailed);
    }

    private void fail(PicoError error)
    {
        // Closed before the listener runs, so a connect started from onConnectFail is not ignored
        // by the scan callback's GATT check.
        close();
        _listener.onConnectFail(error);
    }

    private void close()
    {
        // Needs a GATT; every caller runs inside a GATT callback, where one exists.
        _gatt.close();
        _gatt = null;
        _pico = null;
    }

    // endregion
}
