/*
 * Drives PICOWrapper's static calls end to end under Robolectric against a PicoSensor and compares
 * every message sent to Unity. startUnity resets both singletons and the recorded messages and
 * builds an activity, so each test starts alike and then changes one condition. Work posted to the
 * main looper runs only at idle, so each step that waits for the sensor is followed by idle.
 */
package com.zenrotec.picoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalbevia.picoio.hardware.PicoConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PICOWrapperTest
{
    // Unity's part, on a phone with BLE, Bluetooth on and location allowed.
    static void startUnity() throws Exception
    {
        // The connector's singleton lives in a private static field, so reflection clears it;
        // otherwise its GATT state would carry over between tests.
        Field connector = PicoConnector.class.getDeclaredField("_instance");
        connector.setAccessible(true);
        connector.set(null, null);
        PICOWrapper.m_instance = null;
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ble(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void idle()
    {
        // Runs everything posted to the main looper, including the sensor's delayed connection and
        // its replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ble(boolean present)
    {
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
    }

    // A message without a method name is for CubeListener.
    private static void assertMessages(String... expected)
    {
        List<String> messages = new ArrayList<>();
        for (String message : expected)
            messages.add("CubeManager." + (message.contains(":") ? message : "CubeListener: " + message));
        // The whole list must match, so an extra, missing or reordered message fails.
        assertEquals(messages, UnityPlayer.messages);
    }

    private static PicoSensor connectedSensor()
    {
        PicoSensor sensor = new PicoSensor(50, 0, 0);
        // Tests built on this expect "Connected" as the first message.
        PICOWrapper.StartCube();
        idle();
        return sensor;
    }

    @Before
    public void setUp() throws Exception
    {
        startUnity();
    }

    @Test
    public void startCubeReportsNoBleAndBluetoothOff()
    {
        // BLE is missing for the first start and Bluetooth is off for the second; the calls that
        // follow must add no messages.
        ble(false);
        PICOWrapper.StartCube();
        ble(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PICOWrapper.StartCube();
        idle();
        PICOWrapper.GetColor();
        PICOWrapper.CalibrateCube();
        PICOWrapper.StopCube();

        assertMessages("NoBLE", "BTOff");
    }

    @Test
    public void connectionToASensorWithoutItsServicesFails()
    {
        // The sensor connects but offers no services; starting twice checks that a failed attempt
        // can be retried.
        new PicoSensor(50, 0, 0).offersServices = false;
        PICOWrapper.StartCube();
        idle();
        PICOWrapper.StartCube();
        idle();

        assertMessages("FailedToConnect", "FailedToConnect");
    }

    @Test
    public void getColorSendsTheSensorsColor()
    {
        new PicoSensor(62, 18, -24);
        PICOWrapper.StartCube();
        // This call comes before idle lets the link come up; the expected list holds a single
        // ColorReceiving and colour, both after Connected.
        PICOWrapper.GetColor();
        idle();
        PICOWrapper.GetColor();
        idle();

        // The expected colour is the sRGB form of the sensor's 62, 18, −24.
        assertMessages("Connected", "ColorReceiving", "CubeColorListener: 166,140,193");
    }

    @Test
    public void pushedColorReachesUnity()
    {
        connectedSensor().push(100, 0, 0);
        idle();

        // L 100 with zero a and b is CIELAB white, hence 255,255,255.
        assertMessages("Connected", "CubeColorListener: 255,255,255");
    }

    @Test
    public void calibrateCubeReportsTheSensorsResult()
    {
        PicoSensor sensor = connectedSensor();
        PICOWrapper.CalibrateCube();
        idle();
        // The sensor now answers calibration with a non-zero status, which CalibrationCommand
        // turns into Failed.
        sensor.calibrates = false;
        PICOWrapper.CalibrateCube();
        idle();

        assertMessages("Connected", "Calibrating", "Calibrated", "Calibrating", "CalibrationError");
    }

    @Test
    public void droppedLinkIsReportedAndCanReconnect()
    {
        // The GATT reports a disconnection, which the connector closes and reports as a lost Pico;
        // the next StartCube must connect from scratch.
        connectedSensor().dropLink();
        PICOWrapper.StartCube();
        idle();

        assertMessages("Connected", "Disconnected", "Connected");
    }

    @Test
    public void stopCubeClosesTheLinkAndRemovesTheFragment()
    {
        PicoSensor sensor = connectedSensor();
        PICOWrapper.StopCube();
        idle();

        // StopCube must close the GATT the sensor handed out and remove the wrapper's fragment
        // from the activity.
        assertTrue(shadowOf(sensor.gatt).isClosed());
        assertNull(UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(PICOWrapper.TAG));
    }

    @Test
    public void startCubeAsksForLocationAndActsOnTheAnswer()
    {
        // With location denied, StartCube must ask for it; Robolectric records the request as a
        // started activity with ACTION_REQUEST_PERMISSIONS.
        shadowOf(UnityPlayer.currentActivity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new PicoSensor(50, 0, 0);
        PICOWrapper.StartCube();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getAction());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        PICOWrapper fragment = PICOWrapper.m_instance;
        // An empty result array, as Android gives when the request is interrupted, counts as
        // denied like an explicit denial; only the grant goes on to connect.
        fragment.onRequestPermissionsResult(0, location, new int[0]);
        fragment.onRequestPermissionsResult(0, location, new int[]{PackageManager.PERMISSION_DENIED});
        fragment.onRequestPermissionsResult(0, location, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertMessages("PermissionDenied", "PermissionDenied", "Connected");
    }
}
