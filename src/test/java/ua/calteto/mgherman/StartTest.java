/*
 * Tests of the start flow: ChangeActivity opens DownloadActivity, which loads the channel feed
 * from the station and then opens the tile menu. With the app already started, ChangeActivity
 * brings back the menu instead of loading again, and the autostart preference sends the start to
 * the player. A feed that cannot be reached or read ends in an error dialog whose OK closes the
 * loader with no channels.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirefen.Track;

import java.net.ServerSocket;

import org.junit.Test;

public class StartTest extends WithStation {

    @Test
    public void loadsTheChannelsAndOpensTheMenu() {
        Host.launch(ChangeActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity download = Host.next();
        // The first start shows the loader, which finishes once the channels are in.
        assertTrue(download instanceof DownloadActivity);
        Host.waitFor("the channels", download::isFinishing);
        Activity menu = Host.next();
        assertTrue(menu instanceof TileMenuActivity);
        TableRow tiles = (TableRow) ((TableLayout) menu.findViewById(R.id.content_frame)).getChildAt(0);
        // The first tile row holds two tiles, the first titled with the rock channel's name.
        assertEquals(2, tiles.getChildCount());
        assertEquals("Рок FM", ((TextView) tiles.getChildAt(0).findViewById(R.id.tile_text)).getText().toString());
        AppCore app = (AppCore) Host.app();
        assertNotNull(app.getChannels().get(1).getLogo());
        assertNotNull(app.getMireFenApi());
        // The track placeholder URL is set in the background after loading, so it is waited for.
        Host.waitFor("the track placeholder", () -> Track.PLACEHOLDER_IMAGE != null);
        assertEquals("http://127.0.0.1:8089/img/placeholder.png", Track.PLACEHOLDER_IMAGE);
    }

    @Test
    public void comingBackReturnsToTheRecordedScreen() {
        Host.startApp();
        Host.launch(ChangeActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent back = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(TileMenuActivity.class.getName(), back.getComponent().getClassName());
        // The menu is brought back with CLEAR_TOP and SINGLE_TOP; other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Only that one activity is started, so the feed is not loaded again.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void autostartOpensThePlayerAndPlays() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("autostart", true).commit();
        Activity player = Host.startApp();
        assertTrue(player instanceof PlayerActivity);
        Host.waitForPlaying(player);
    }

    @Test
    public void unreachableOrUnusableFeedShowsTheErrorAndOkCloses() throws Exception {
        int closedPort;
        // Opening and closing a server socket gives a free port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] feeds = {"http://127.0.0.1:" + closedPort + "/feed.json",
                "http://127.0.0.1:8089/stream/rock128/status.xsl"};
        for (String feed : feeds) {
            ((AppCore) Host.app()).url = feed;
            Activity download = Host.launch(DownloadActivity.class, new Intent());
            Host.waitFor("the error", () -> Host.dialog() != null
                    && shadowOf(Host.dialog()).getTitle().equals(download.getString(R.string.error_channels_loading)));
            Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(100);
            assertTrue(download.isFinishing());
            // OK closes the loader with the channel list still empty.
            assertEquals(0, ((AppCore) Host.app()).getChannels().size());
        }
    }
}
