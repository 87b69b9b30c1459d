/*
 * Runs the whole plug-in once against a PicoSensor reading the L, a, b given in the lab property,
 * each step followed by idle so its replies arrive, while UnityPlayer prints each message sent.
 */
package com.zenrotec.picoplugin;

import static com.zenrotec.picoplugin.PICOWrapperTest.idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start, Unity's part: mvn -q test -Dtest=PicoPluginExample -Dlab="62 18 -24"
@RunWith(RobolectricTestRunner.class)
public class PicoPluginExample
{
    @Test
    public void run() throws Exception
    {
        String[] lab = System.getProperty("lab", "62 18 -24").trim().split("\\s+");
        PICOWrapperTest.startUnity();
        new PicoSensor(Float.parseFloat(lab[0]), Float.parseFloat(lab[1]), Float.parseFloat(lab[2]));

        PICOWrapper.StartCube();
        idle();
        PICOWrapper.GetColor();
        idle();
        PICOWrapper.CalibrateCube();
        idle();
        PICOWrapper.StopCube();
        idle();
    }
}
