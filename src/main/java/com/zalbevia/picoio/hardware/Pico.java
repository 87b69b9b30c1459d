/*
 * Runs commands for one connected sensor through its GATT, queued so that only the head has a
 * request outstanding. Each changed characteristic goes first to the always-active LAB
 * notification reader and then to the head command, which is removed once it accepts a reply and
 * has no requests left. Results reach the listener without a null check, so setListener must come
 * first.
 */
package com.zalbevia.picoio.hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbevia.picoio.color.LAB;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

// A connected Pico: it runs its commands one at a time, and hands them each value it gets.
public final class Pico
{
    // region Public Members

    // Assumed: the Nordic UART service, and a colour service of this plug-in's own.
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID COLOR_SERVICE_UUID = UUID.fromString("5996e965-0001-4680-9f69-5b236958704a");
    public static final UUID COLOR_SERVICE_LAB_DATA_CHAR_UUID = UUID.fromString("5996e965-0002-4680-9f69-5b236958704a");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum CalibrationResult
    {
        Success,
        Failed
    }

    public enum BatteryStatus
    {
        Charging,
        Discharging
    }

    // endregion

    // region Private Members

    private final BluetoothGatt _gatt;
    private final RawAdjustment _rawAdjustment = new RawAdjustment();
    /**
     * Never queued: it sees every changed value, so LAB data the sensor sends unasked still
     * arrives between commands.
     */
    private final PicoCommand _labDataNotification = new LabDataNotification(_rawAdjustment, this::onLabData);
    private final Queue<PicoCommand> _commands = new ArrayDeque<>();
    private PicoListener _listener;

    // endregion

    // region Commands

    /*package*/ Pico(BluetoothGatt gatt)
    {
        _gatt = gatt;
    }

    public void setListener(PicoListener listener)
    {
        _listener = listener;
    }

    public void disconnect()
    {
        _gatt.disconnect();
    }

    public void sendLabDataRequest()
    {
        send(new LabDataCommand(this, _rawAdjustment, this::onLabData));
    }

    public void sendCalibrationRequest()
    {
        // The listener is read when the reply arrives, not when the request is sent.
        send(new CalibrationCommand(this, result -> _listener.onCalibrationComplete(this, result)));
    }

    /*package*/ synchronized void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        // Its result is ignored and the value still goes to the head command, which turns away
        // other characteristics by UUID.
        _labDataNotification.handleResponse(characteristic);

        PicoCommand command = _commands.peek();
        // A reply the head rejects leaves it waiting; UARTCommand reports no requests remaining,
        // so one accepted reply ends it.
        if (command != null && command.handleResponse(characteristic) && !command.hasRequestsRemaining())
        {
            _commands.remove();
            executeNext();
        }
    }

    private void onLabData(LAB lab)
    {
        _listener.onFetchLabData(this, lab);
    }

    private synchronized void send(PicoCommand command)
    {
        _commands.add(command);
        // Size 1 means the queue was empty and nothing is in flight, so this command starts now;
        // otherwise it waits behind the head.
        if (_commands.size() == 1)
            executeNext();
    }

    private void executeNext()
    {
        // An unwritten request gets no reply, so its command is dropped.
        while (!_commands.isEmpty() && !_commands.peek().execute(_gatt))
            _commands.remove();
    }

    // endregion
}
