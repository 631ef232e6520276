/*
 * Tests of the smaller screens: channel info, settings, the programme guide and the notification
 * target. The guide reads its URL from the system property ua.calteto.mgherman.epg_url, so each
 * guide test sets it before launch, pointing either at the station server or at a hand-run socket
 * that answers only after the screen is open. Links and mail addresses are checked through the
 * next intent the app starts.
 */
package ua.calteto.mgherman;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ScreensTest extends WithStation {

    @Test
    public void infoShowsTheChannelAndOpensMailAndSite() {
        // Channel 1 is the retro channel, whose description the info screen shows.
        PlayerActivity player = Host.openPlayer(1);
        player.findViewById(R.id.info).performClick();
        Activity info = Host.next();
        assertEquals("Песни прошлых лет.", Host.text(info, R.id.info));

        info.findViewById(R.id.email_second).performClick();
        // The mail link opens a mailto: intent for the channel's address.
        assertEquals("mailto:example@example.com", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        info.findViewById(R.id.copyright_notice).performClick();
        Intent site = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://example.com/", site.getDataString());
    }

    @Test
    public void settingsStoreAutostart() {
        PlayerActivity player = Host.openPlayer(0);
        player.findViewById(R.id.settings).performClick();
        Setting setting = (Setting) Host.next();
        CheckBoxPreference autostart = (CheckBoxPreference) setting.findPreference("autostart");
        assertFalse(autostart.isChecked());
        ListView list = setting.getListView();
        // Clicking row 0 of the preference list toggles the autostart box and saves it in the
        // default shared preferences.
        list.performItemClick(null, 0, 0);
        assertTrue(autostart.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("autostart", false));
    }

    @Test
    public void guideListsTheNextTracksAndBackCloses() {
        System.setProperty("ua.calteto.mgherman.epg_url",
                "http://127.0.0.1:8089/api/json?userlogin=rock&api=nexttrack&count=10");
        Activity guide = Host.launch(EpgActivity.class, new Intent());
        ListView list = guide.findViewById(R.id.list_view);
        Host.waitFor("the guide", () -> list.getAdapter() != null);
        assertEquals(10, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Each row shows a time as HH:MM and a title of the form "artist - song".
        assertTrue(((TextView) row.findViewById(R.id.text_view_date)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) row.findViewById(R.id.text_view_title)).getText().toString().contains(" - "));

        guide.findViewById(R.id.text_view_back).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideScreenOpensBeforeTheGuideArrives() throws Exception {
        // A loopback server on a free port with a backlog of 1; accept waits at most 15 s for the
        // guide's request.
        try (ServerSocket guideServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            guideServer.setSoTimeout(15000);
            System.setProperty("ua.calteto.mgherman.epg_url", "http://127.0.0.1:" + guideServer.getLocalPort() + "/");
            // The screen is launched before the request is answered, so launch must not wait on
            // the network.
            ListView list = Host.launch(EpgActivity.class, new Intent()).findViewById(R.id.list_view);
            try (Socket client = guideServer.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
                // The request head ends with an empty line; the body of the request is not needed.
                while (!request.readLine().isEmpty()) {
                    // reads the request's head
                }
                // A minimal HTTP/1.0 answer with one guide entry; closing the socket ends the
                // body.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[{\"name\":\"A - B\",\"time\":\"10:00\"}]".getBytes(UTF_8));
            }
            Host.waitFor("the guide", () -> list.getAdapter() != null);
            assertEquals(1, list.getAdapter().getCount());
        }
    }

    @Test
    public void notificationTargetClosesAtOnce() {
        // The notification target finishes during launch.
        assertTrue(Host.launch(Notifications.class, new Intent()).isFinishing());
    }
}
