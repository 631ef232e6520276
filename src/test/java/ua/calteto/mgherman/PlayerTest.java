/*
 * Robolectric tests of the player screen, run against the local station server that WithStation
 * keeps in the station field. Each test opens the player through Host, waits on a condition or
 * runs the main looper for a set time, then checks views, dialogs and the static fields of
 * PlayerService such as playerStarted, title and currentChannelNum. station.getListeners tells how
 * many clients hold a given stream open, so a test can see a switch or a stop reach the server.
 * The track data in stubs/server/station.txt is read directly to check that a shown title is a
 * real track of the channel.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends WithStation {

    /** The tracks of a channel in the stand-in's data. */
    private static boolean isTrackOf(String channel, String meta) throws Exception {
        // Each track line is tab-separated, starting with "track" and the channel name and ending
        // with the track's meta text, so a title matches only if some line of that channel ends
        // with exactly that text.
        List<String> lines = Files.readAllLines(Paths.get("stubs", "server", "station.txt"), StandardCharsets.UTF_8);
        return lines.stream().anyMatch(line -> line.startsWith("track\t" + channel + "\t") && line.endsWith("\t" + meta));
    }

    @Test
    public void playsShowsTitleAndTimeThenStopsWithoutDialog() throws Exception {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        // The title is first set to the loading string; waiting past both empty and loading keeps
        // that placeholder from being checked as a track.
        Host.waitFor("the title", () -> !Host.text(player, R.id.title).isEmpty()
                && !Host.text(player, R.id.title).equals(player.getString(R.string.loading)));
        assertTrue(Host.text(player, R.id.title), isTrackOf("rock", Host.text(player, R.id.title)));
        // After 1.5 s of play the elapsed time reads about "0:01"; the pattern accepts "0:00" to
        // "0:09", leaving slack for a slow start.
        Host.run(1500);
        assertTrue(Host.text(player, R.id.time).matches("0:0\\d"));

        player.findViewById(R.id.stop).performClick();
        Host.waitFor("stopped", () -> player.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // Stop clears the flag and the time text but shows no dialog, unlike the loss of a
        // connection.
        assertFalse(PlayerService.playerStarted);
        assertEquals("", Host.text(player, R.id.time));
        assertNull(Host.dialog());
        // The stream closes on the server side too: the listener count of rock128 goes back to 0.
        Host.waitFor("the stream closed", () -> station.getListeners("rock128") == 0);
    }

    @Test
    public void titlesAreDecodedWithTheStreamsEncoding() throws Exception {
        PlayerActivity player = Host.openPlayer(1);
        Host.waitForPlaying(player);
        // The title is read from the service's static field, which holds it decoded with the
        // stream's charset; the match against the UTF-8 track data fails if the bytes are read
        // wrongly.
        Host.waitFor("the title", () -> PlayerService.title.length() > 0);
        assertTrue(PlayerService.title, isTrackOf("retro", PlayerService.title));
    }

    @Test
    public void droppedStreamReconnectsThenShowsNoConnection() {
        // Every data source gets a long duration and a server-died error 500 ms into play, so the
        // running stream drops soon after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE / 2, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        // The URL of the first stream of the first channel, which the player is playing.
        String url = ((AppCore) Host.app()).getChannels().get(0).getStreams().get(0).get("stream");
        // From now on preparing that URL throws, so every reconnect attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        // While retrying, the title shows the reconnecting text and stop stays visible, as the
        // player still counts as running.
        Host.waitFor("reconnecting", () -> Host.text(player, R.id.title)
                .equals(player.getString(R.string.reconnecting_message)));
        assertEquals(View.VISIBLE, player.findViewById(R.id.stop).getVisibility());

        // Once the retries give up, the no-connection dialog appears, the service is stopped and
        // play is offered again.
        Host.waitFor("the dialog", () -> Host.dialog() != null);
        assertEquals(player.getString(R.string.no_connection), shadowOf(Host.dialog()).getMessage());
        assertFalse(PlayerService.playerStarted);
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void streamWithoutUrlShowsServerErrorThenPlayWorksAgain() {
        AppCore app = (AppCore) Host.app();
        Host.startApp();
        // Removing the "stream" entry leaves the stream with no URL; the old value is kept to put
        // back later.
        String url = app.getChannels().get(0).getStreams().get(0).remove("stream");
        // The autostart extra makes the player start playing on launch, which fails at once
        // without a URL.
        PlayerActivity player = Host.launch(PlayerActivity.class, new Intent().putExtra("autostart", true));
        Host.waitFor("the dialog", () -> Host.dialog() != null);
        AlertDialog dialog = Host.dialog();
        assertEquals(player.getString(R.string.try_later), shadowOf(dialog).getMessage());
        // OK on the try-later dialog leaves the player idle with play visible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

        // With the URL restored, a tap on play starts normally, so the failed attempt left no
        // state that blocks a new one.
        app.getChannels().get(0).getStreams().get(0).put("stream", url);
        player.findViewById(R.id.play).performClick();
        Host.waitForPlaying(player);
    }

    @Test
    public void choosesAStreamByName() {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        player.findViewById(R.id.change).performClick();
        AlertDialog dialog = Host.dialog();
        // The chooser lists the channel's streams by name, in their order.
        assertEquals("MP3 128 kbps", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("MP3 64 kbps", dialog.getListView().getAdapter().getItem(1).toString());
        // Picking the second stream moves the one listener from rock128 to rock64.
        shadowOf(dialog).clickOnItem(1);
        Host.waitFor("the second stream", () -> station.getListeners("rock64") == 1
                && station.getListeners("rock128") == 0);
        Host.waitForPlaying(player);
    }

    @Test
    public void drawerListsTheChannelsAndPlaysThePickedOne() {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        ListView drawer = player.findViewById(R.id.left_drawer);
        // Three drawer rows: the all-channels row first, then the two channels.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals(player.getString(R.string.all_channels),
                ((NavigationMenuActivity.DrawerItem) drawer.getAdapter().getItem(0)).getItemName());
        assertEquals("Ретро", ((NavigationMenuActivity.DrawerItem) drawer.getAdapter().getItem(2)).getItemName());

        // Row 2 is the second channel, so currentChannelNum becomes 1 (zero-based) and only
        // retro128 is listened to.
        shadowOf(drawer).performItemClick(2);
        Host.waitFor("the picked channel", () -> station.getListeners("retro128") == 1
                && station.getListeners("rock128") == 0);
        assertEquals(1, PlayerService.currentChannelNum);

        // The all-channels row leaves the player for the tile menu.
        shadowOf(drawer).performItemClick(0);
        assertTrue(Host.next() instanceof TileMenuActivity);
    }

    @Test
    public void sleepTimerCountsDownCancelsAndClosesThePlayer() {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        // The picker opens on the time now, which has passed: the timer is set a day ahead.
        player.findViewById(R.id.image_view_timer).performClick();
        Host.run(100);
        SwitchDateTimeDialogFragment picker = (SwitchDateTimeDialogFragment)
                player.getSupportFragmentManager().findFragmentByTag("dialog_time");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1100);
        // A day minus about one second remains, so the countdown reads 23:59:58 or so; the pattern
        // allows 23:50:00 to 23:59:59.
        assertTrue(Host.text(player, R.id.text_view_timer), Host.text(player, R.id.text_view_timer).matches("23:5\\d:\\d\\d"));

        // Tapping the timer while it runs asks to cancel it; OK clears the countdown text.
        player.findViewById(R.id.image_view_timer).performClick();
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1100);
        assertEquals("", Host.text(player, R.id.text_view_timer));

        // A time one second ahead, which the picker's minutes can't give.
        player.findViewById(R.id.image_view_timer).performClick();
        Host.run(100);
        picker = (SwitchDateTimeDialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog_time");
        // The picker's own listener is called through reflection with a time one second ahead, as
        // a tap could not give it.
        ReflectionHelpers.<SwitchDateTimeDialogFragment.OnButtonClickListener>getField(picker, "mListener")
                .onPositiveButtonClick(new Date(System.currentTimeMillis() + 1000));
        // When the timer runs out the player finishes and the service stops.
        Host.waitFor("the end of the timer", player::isFinishing);
        Host.waitFor("the service stopped", () -> !PlayerService.playerStarted);
        // The closed player counts the playing time no more.
        long ticks = timeTicks();
        Host.run(1000);
        assertEquals(ticks, timeTicks());
    }

    @Test
    public void volumeBarAndKeysFollowTheMusicVolume() {
        PlayerActivity player = Host.openPlayer(0);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = player.findViewById(R.id.volume_bar);
        // The bar's range is the full range of the music stream volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        // Moving the bar sets the music volume to the same step.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The volume was set to 5 from outside the bar; the key handler brings the bar to the
        // stream's current volume.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void showsTheListenersOfTheIcecastAndShoutcastStreams() {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        // The Icecast stream's listener text is padded, so it is trimmed before the compare; the
        // Shoutcast text below is compared as is.
        Host.waitFor("icecast listeners", () -> Host.text(player, R.id.listener).trim().equals("-1"));

        player.findViewById(R.id.change).performClick();
        // The second stream is the Shoutcast one; the wait also checks that the switch reached the
        // server.
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.waitFor("shoutcast listeners", () -> station.getListeners("rock64") == 1
                && Host.text(player, R.id.listener).equals("-1"));
    }

    @Test
    public void showsTheCoverAndVotesForTheTrackOnce() {
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        Host.waitFor("vote buttons", () -> player.findViewById(R.id.mLikeImageView).getVisibility() == View.VISIBLE);
        ImageView cover = player.findViewById(R.id.imageView1);
        // The cover has loaded once the image is a bitmap other than the channel logo shown before
        // it.
        Host.waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() != ((AppCore) Host.app()).getChannels().get(0).getLogo());
        player.findViewById(R.id.mLikeImageView).performClick();
        Host.run(200);
        // A like raises the "for" count to 1, leaves "against" at 0 and hides the dislike button.
        assertEquals("За : 1", Host.text(player, R.id.text_view_like));
        assertEquals("Против : 0", Host.text(player, R.id.text_view_dislike));
        assertEquals(View.GONE, player.findViewById(R.id.mDislikeImageView).getVisibility());

        // Stopping and playing again shows both vote buttons for the same track.
        player.findViewById(R.id.stop).performClick();
        Host.run(200);
        player.findViewById(R.id.play).performClick();
        Host.waitFor("vote buttons", () -> player.findViewById(R.id.mDislikeImageView).getVisibility() == View.VISIBLE);
        // A second vote on that track is refused with a toast and the counts stay unchanged, so
        // the earlier vote is remembered across a restart of play.
        player.findViewById(R.id.mDislikeImageView).performClick();
        Host.run(200);
        assertEquals("Вы уже проголосовали за эту песню.", ShadowToast.getTextOfLatestToast());
        assertEquals("За : 1", Host.text(player, R.id.text_view_like));
        assertEquals("Против : 0", Host.text(player, R.id.text_view_dislike));
    }

    @Test
    public void showsTheSiteAndOpensItInTheBrowser() {
        PlayerActivity player = Host.openPlayer(0);
        Host.run(300);
        assertEquals("example.org/rock", Host.text(player, R.id.text_view_link));
        player.findViewById(R.id.text_view_link).performClick();
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/rock", browser.getDataString());
    }

    @Test
    public void backWithSeveralChannelsStopsAndOpensTheMenu() {
        // Threads named "Timer-" started while the player opens are the listener poll; the set
        // taken before lets the new ones be found.
        Set<Thread> before = Host.threads("Timer-");
        PlayerActivity player = Host.openPlayer(0);
        Host.waitForPlaying(player);
        Set<Thread> listenerPoll = Host.threads("Timer-");
        listenerPoll.removeAll(before);
        // With several channels, back goes to the tile menu, finishes the player and stops the
        // service with checkCall cleared.
        player.onBackPressed();
        assertTrue(Host.next() instanceof TileMenuActivity);
        assertTrue(player.isFinishing());
        Host.waitFor("stopped", () -> !PlayerService.playerStarted);
        assertFalse(PlayerService.checkCall);

        // The poll threads must end once the player is gone.
        Host.waitFor("the listener poll ended", () -> listenerPoll.stream().noneMatch(Thread::isAlive));
    }

    private static long timeTicks() {
        // Counts the log lines the player writes on each tick of its elapsed-time updater.
        return ShadowLog.getLogsForTag("PlayerActivity").stream().filter(log -> log.msg.equals("run: updateTimerThread")).count();
    }

    @Test
    public void oneChannelLocksTheDrawerAndBackAsksToExit() {
        AppCore app = (AppCore) Host.app();
        Host.startApp();
        // Leaving a single channel makes the player lock its drawer closed.
        app.getChannels().remove(1);
        PlayerActivity player = Host.launch(PlayerActivity.class, new Intent());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) player.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        // With one channel there is no menu to return to, so back asks to exit and keeps the
        // player open.
        player.onBackPressed();
        assertEquals(player.getString(R.string.exit2),
                shadowOf(Host.dialog()).getMessage());
        assertFalse(player.isFinishing());
    }
}
