package ua.calteto.mgherman;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * Tests of the app against the station stand-in, on the port that assets/link names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStation {

    static StationServer station;

    @Rule
    public final Host.Process process = new Host.Process();

    @BeforeClass
    public static void startStation() throws Exception {
        station = Host.startStation();
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }
}
