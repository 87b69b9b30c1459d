/*
 * Headless Fragment that links Unity to a Pico colour sensor over Bluetooth LE. The static entry
 * points share m_instance. StartCube checks BLE support and the adapter, adds the fragment and
 * posts InitializeCube. InitializeCube either requests location permission, with the answer
 * arriving in onRequestPermissionsResult, or calls Connect. The PicoConnector callbacks store the
 * connected Pico and register this object for its events. Each state change goes to the Unity
 * object as a fixed status string, and each LAB reading goes as an "r,g,b" string.
 */
package com.zenrotec.picoplugin;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalbevia.picoio.color.LAB;
import com.zalbevia.picoio.color.SensorData;
import com.zalbevia.picoio.hardware.Pico;
import com.zalbevia.picoio.hardware.PicoConnector;
import com.zalbevia.picoio.hardware.PicoConnectorListener;
import com.zalbevia.picoio.hardware.PicoError;
import com.zalbevia.picoio.hardware.PicoListener;
import com.unity3d.player.UnityPlayer;

public class PICOWrapper extends Fragment implements PicoConnectorListener, PicoListener {
    /**
     * Unity object that receives every message; status strings go to UNITY_CALLBACK_METHOD_NAME
     * and colour strings go to UNITY_COLOR_CALLBACK_METHOD_NAME.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "CubeManager";
    private static final String UNITY_CALLBACK_METHOD_NAME = "CubeListener";

    private static final String UNITY_COLOR_CALLBACK_METHOD_NAME = "CubeColorListener";

    public static final String TAG = "Cube_Fragment";
    /**
     * Shared by the static entry points; it is assigned only when StartCube adds a new fragment.
     */
    public static PICOWrapper m_instance;
    private Pico m_pico;
    private static final int REQUEST_PERMISSION_LOCATION = 0;
    /**
     * Prevents a second connect() while one is still pending. It is cleared on success or failure.
     */
    private boolean m_isWaitingForConnection = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("Unity", "onCreate");

        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the main thread after StartCube. If permission is already held it connects at once;
     * otherwise the answer arrives in onRequestPermissionsResult.
     */
    private void InitializeCube()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        if (!hasLocationPermission(context))
        {
            requestLocationPermission();
        }
        else
        {
            Connect();
        }
    }

    private boolean hasLocationPermission(Context context)
    {
        // Before Android 6.0, permissions are granted at install time, so there is nothing to
        // check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return
                  context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // REQUEST_PERMISSION_LOCATION lets onRequestPermissionsResult recognise this request;
            // the call is made from the fragment, so it must already be attached.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_LOCATION:
            {
                // An empty result array, which Android returns when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("Unity", "-- Permission denied");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "PermissionDenied");
                }
                else
                {
                    Log.d("Unity", "-- Permission granted");
                    Connect();
                }
            }
        }
    }

    private void Connect()
    {
        // Does nothing when a Pico is already held or a connect() is still pending.
        if (m_pico == null)
        {
            if (!m_isWaitingForConnection)
            {
                Log.d("Unity", "-- WaitingForConnection...");
                // The listener is set before connect() so that onConnectSuccess or onConnectFail
                // reaches this fragment.
                PicoConnector.getInstance(UnityPlayer.currentActivity.getApplicationContext()).setListener(this);
                PicoConnector.getInstance(UnityPlayer.currentActivity.getApplicationContext()).connect();
                m_isWaitingForConnection = true;
            }
        }
    }

    private void DeinitializeCube()
    {
        if (m_pico != null)
        {
            m_pico.disconnect();
            // Clearing m_pico lets a later Connect() start a new connection.
            m_pico = null;
        }
    }

    // Pico listener

    @Override
    public void onConnectSuccess(Pico cube)
    {
        Log.d("Unity", "Pico connected");
        m_pico = cube;
        // Registers this object for the data, calibration and battery callbacks below.
        m_pico.setListener(this);

        // Cube is connected here and ready to go
        // Send the event to Unity
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "Connected");
        m_isWaitingForConnection = false;
    }

    @Override
    public void onConnectFail(PicoError error)
    {
        Log.d("Unity", "Failed to connect to Pico: " + error.name());
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "FailedToConnect");
        m_isWaitingForConnection = false;
    }

    @Override
    public void onDisconnect(Pico cube)
    {
        Log.d("Unity", "Pico disconnected");
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "Disconnected");

        // Disconnects and drops the stored Pico so that the next StartCube can connect again.
        m_instance.DeinitializeCube();
    }

    @Override
    public void onFetchLabData(Pico pico, LAB labData)
    {
        Log.d("Unity", "Received LAB: " + labData.toString());
        // Converts the LAB reading to an Android colour int and sends its channels as decimal
        // text, for example "255,128,0".
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_COLOR_CALLBACK_METHOD_NAME, Color.red(labData.getColor()) +
               "," + Color.green(labData.getColor()) + "," + Color.blue(labData.getColor()));
    }

    @Override
    public void onFetchSensorData(Pico pico, SensorData sensorData)
    {
        Log.d("Unity", "Received sensor data: " + sensorData.toString());
    }

    @Override
    public void onCalibrationComplete(Pico pico, Pico.CalibrationResult result)
    {
        Log.d("Unity", "Calibration complete: " + result.name());
        // Every result other than Success is reported as CalibrationError.
        if (result == Pico.CalibrationResult.Success)
        {
            // Success
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "Calibrated");
        }
        else
        {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "CalibrationError");
        }
    }

    @Override
    public void onFetchBatteryLevel(Pico pico, int level)
    {
        Log.d("Unity", "Battery level: " + level);
    }

    @Override
    public final void onFetchBatteryStatus(Pico pico, Pico.BatteryStatus batteryStatus)
    {
        Log.d("Unity", "Battery status: " + batteryStatus);
    }

    public static void StartCube()
    {
        Log.d("Unity", "-- StartCube");
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();

        // Each failed check sends one status string and returns before any fragment is added.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Log.d("Unity", "-- NoBLE");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "NoBLE");
            return;
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = manager.getAdapter();
        // A missing adapter and a disabled one both report BTOff.
        if (adapter == null || !adapter.isEnabled())
        {
            Log.d("Unity", "-- BT Off");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "BTOff");
            return;
        }

        Fragment fragment = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(TAG);

        // When a fragment with TAG is already attached, it is reused and m_instance keeps the
        // value set when it was added.
        if (fragment == null)
        {
            Log.d("Unity", "-- ADD FRAGMENT");
            m_instance = new PICOWrapper();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(m_instance, TAG).commit();
        }

        // Runs after the commit, as asking for a permission needs the fragment attached.
        new Handler(Looper.getMainLooper()).post(m_instance::InitializeCube);
    }

    public static void StopCube()
    {
        Log.d("Unity", "-- StopCube");
        if (m_instance != null)
        {
            m_instance.DeinitializeCube();
        }


        // Removes the fragment only while it is still attached under TAG, so a second StopCube
        // skips this step.
        if (UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(TAG) != null)
        {
            Log.d("Unity", "-- REMOVE FRAGMENT");
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(m_instance).commit();
        }
    }

    public static void CalibrateCube()
    {
        // Does nothing until a connection has succeeded; the outcome arrives in
        // onCalibrationComplete.
        if (m_instance != null && m_instance.m_pico != null)
        {
            Log.d("Unity", "-- calibrateDevice");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "Calibrating");
            m_instance.m_pico.sendCalibrationRequest();
        }
    }

    public static void GetColor()
    {
        // Same guard as CalibrateCube; the reading comes back through onFetchLabData.
        if (m_instance != null && m_instance.m_pico != null)
        {
            Log.d("Unity", "-- GetColor");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "ColorReceiving");
            m_instance.m_pico.sendLabDataRequest();
        }
    }
}
