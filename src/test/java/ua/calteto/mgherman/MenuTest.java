/*
 * Drives the channel menu against the inherited station: a tile shows its channel's name and logo
 * and a tap opens the player on that channel, and the drawer opens a channel while Back asks
 * before exiting. Each test starts the app through Host and runs the main looper until the
 * expected state appears.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

public class MenuTest extends WithStation {

    @Test
    public void tileShowsLogoAndNameAndATapPlaysItsChannel() {
        Activity menu = Host.startApp();
        TableRow row = (TableRow) ((TableLayout) menu.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals("Ретро", ((TextView) row.getChildAt(1).findViewById(R.id.tile_text)).getText().toString());
        // The tile shows the very bitmap that the loaded channel list holds for channel 1.
        assertEquals(((AppCore) Host.app()).getChannels().get(1).getLogo(),
                ((BitmapDrawable) ((ImageView) row.getChildAt(1).findViewById(R.id.tile_icon)).getDrawable()).getBitmap());

        row.getChildAt(1).performClick();
        Activity player = Host.next();
        assertTrue(player instanceof PlayerActivity);
        // Opening the player finishes the menu.
        assertTrue(menu.isFinishing());
        assertEquals(1, PlayerService.currentChannelNum);
        Host.waitForPlaying(player);
        // Waits until the station counts one listener on "retro128", so the stream really
        // connected.
        Host.waitFor("the channel's stream", () -> station.getListeners("retro128") == 1);
    }

    @Test
    public void drawerOpensThePickedChannelAndBackAsksToExit() {
        Activity menu = Host.startApp();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        // Drawer item 0 starts no activity.
        shadowOf(drawer).performItemClick(0);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        menu.onBackPressed();
        assertEquals(menu.getString(R.string.exit2), shadowOf(Host.dialog()).getMessage());
        // The negative button dismisses the dialog and keeps the menu running.
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertFalse(menu.isFinishing());

        // Drawer item 2 opens channel 1, so drawer positions run one ahead of channel numbers.
        shadowOf(drawer).performItemClick(2);
        assertTrue(Host.next() instanceof PlayerActivity);
        assertEquals(1, PlayerService.currentChannelNum);
    }
}
