package com.talberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talberex.qgbftoy.App;

/** The start: the app opened by the attach intent sends RC frames with a good CRC to the module. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void rcFramesReachTheModule() throws Exception {
        host = new AppHost(true).start();
        // Set once the application object has been created for the attached start.
        assertNotNull(App.instance);
        // App.attachBaseContext set up the crash log catcher.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("xcrash."));
        // One second of sending by the RC thread.
        AppHost.run(1000);
        // The module counts only frames whose CRC-8 checks out.
        assertTrue(host.module.received(0x16) > 5);
        // Channel values from the last frame the module accepted.
        int[] channels = host.module.channels();
        // Default config: sticks centred, channel 5 low, sliders at 820 + 172, 3-way switches
        // in the middle, the six switches off.
        assertArrayEquals(new int[]{172, 992, 992, 992, 992, 0, 172, 172, 172, 172, 172, 172},
                Arrays.copyOfRange(channels, 4, 16));
        // The four sticks only need to be near the centre 992, within 50 either way.
        for (int i = 0; i < 4; i++) assertEquals(992, channels[i], 50);
    }
}
