package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static StationServer server;

    @BeforeClass
    public static void startStation() throws Exception {
        server = new StationServer(Paths.get("stubs", "server"), 8089);
        server.start();
    }

    @AfterClass
    public static void stopStation() {
        server.stop();
    }

    @Rule
    public final Host.Process process = new Host.Process();

    @Test
    public void loadsTheChannelsAndOpensTheMenu() {
        Host.launch(ChangeActivity.class, new Intent());
        Activity download = Host.next();
        assertTrue(download instanceof DownloadActivity);
        Host.waitFor("the channels", download::isFinishing);
        Activity menu = Host.next();
        assertTrue(menu instanceof TileMenuActivity);
        TableLayout table = menu.findViewById(R.id.content_frame);
        assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
    }
}
