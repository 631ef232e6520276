/*
 * Tests of song requests. The player's request button opens SongSelectActivity, whose fragment
 * pages the station's track list in a RecyclerView with a page SeekBar and a "page / pages"
 * indicator, filters it through a search box and opens a request form when a track is tapped.
 * Submitting posts the form to the station, which records it in station.getRequests(); the outcome
 * shows in a MaterialDialog that dialogText() reads. The helpers keep the order the screen needs:
 * search opens the box before typing, and request waits for a single result before tapping it.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import station.StationServer;

public class SongRequestTest extends WithStation {

    private static SongSelectActivity openSongSelect() {
        PlayerActivity player = Host.openPlayer(0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.song_request).getVisibility());
        player.findViewById(R.id.song_request).performClick();
        return (SongSelectActivity) Host.next();
    }

    private static RecyclerView grid(Activity songs) {
        return songs.findViewById(R.id.vp_song_list);
    }

    private static int loaded(Activity songs) {
        // The number of tracks the adapter holds now, on the current page or search result.
        return ((SongSelectFragment.MusicAdapter) grid(songs).getAdapter()).getCurrentList().size();
    }

    /** Whether the list shows a loaded result with its page count. */
    private static boolean listed(Activity songs) {
        View indicator = songs.findViewById(R.id.tv_song_list);
        // The indicator may be absent while the form is shown, hence the null check.
        return indicator != null && indicator.getVisibility() == View.VISIBLE && loaded(songs) > 0;
    }

    /** Opens the search box if it is closed and runs the query from the keyboard. */
    private static void search(Activity songs, String query) {
        if (songs.findViewById(R.id.la_sr_search_box).getVisibility() != View.VISIBLE) {
            songs.findViewById(R.id.btn_sr_search).performClick();
        }
        EditText field = songs.findViewById(R.id.if_sr_search_field);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches the track and taps it, as the only one found; returns the request form. */
    private static View request(Activity songs, String search) {
        search(songs, search);
        // The tap needs a bound view holder, not just data in the adapter.
        Host.waitFor("the track", () -> loaded(songs) == 1 && grid(songs).findViewHolderForAdapterPosition(0) != null);
        grid(songs).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run(200);
        // The form is not a separate activity; its root view is reached through the submit button.
        return songs.findViewById(R.id.song_request_submit).getRootView();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no MaterialDialog is showing, so waits can poll for any answer.
        return dialog instanceof MaterialDialog && dialog.isShowing()
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    @Test
    public void pagesSearchesAndSendsARequest() {
        SongSelectActivity songs = openSongSelect();
        // The full list has 3 pages of 25 tracks each.
        Host.waitFor("the first page", () -> Host.text(songs, R.id.tv_song_list).equals("1 / 3") && loaded(songs) == 25);
        SeekBar pages = songs.findViewById(R.id.sb_song_list);
        // The last SeekBar step is page 3.
        pages.setProgress(pages.getMax());
        assertEquals("3 / 3", Host.text(songs, R.id.tv_song_list));
        pages.setProgress(0);

        search(songs, "queen");
        // "queen" finds 2 tracks, all on one page.
        Host.waitFor("the search", () -> loaded(songs) == 2 && Host.text(songs, R.id.tv_song_list).equals("1 / 1"));
        // Tapping search again while the box is open closes it and brings back the full list.
        songs.findViewById(R.id.btn_sr_search).performClick();
        Host.waitFor("all tracks again", () -> loaded(songs) == 25);

        View form = request(songs, "smoke");
        assertEquals("Deep Purple - Smoke on the Water", Host.text(songs, R.id.track_meta));
        // The message allows 250 characters; "Привет!" has 7, leaving 243.
        assertEquals("Осталось символов: 250", Host.text(songs, R.id.song_request_message_counter));
        ((EditText) form.findViewById(R.id.song_request_name)).setText("Аня");
        ((EditText) form.findViewById(R.id.song_request_message)).setText("Привет!");
        assertEquals("Осталось символов: 243", Host.text(songs, R.id.song_request_message_counter));
        form.findViewById(R.id.song_request_submit).performClick();

        Host.waitFor("the answer", () -> !dialogText().isEmpty());
        assertEquals(songs.getString(R.string.track_request_successfull), dialogText());
        List<StationServer.Request> requests = station.getRequests();
        Map<String, String> request = requests.get(requests.size() - 1).fields;
        // The server receives the track's id and the form's name and message fields.
        assertEquals("101", request.get("music_id"));
        assertEquals("Аня", request.get("person"));
        assertEquals("Привет!", request.get("message"));
        // Dismissing the success dialog finishes the screen with RESULT_OK.
        ShadowDialog.getLatestDialog().dismiss();
        Host.run(100);
        assertTrue(songs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
    }

    @Test
    public void refusedOrUnsentRequestShowsTheFailureAndKeepsTheForm() throws Exception {
        SongSelectActivity songs = openSongSelect();
        View form = request(songs, "smoke");
        ((EditText) form.findViewById(R.id.song_request_message)).setText("Привет!");
        // A copy of the track data without the requested track, so a restarted station refuses
        // that request.
        Path withoutTheTrack = Files.createTempDirectory("station");
        Files.write(withoutTheTrack.resolve("station.txt"), Files.readAllLines(Paths.get("stubs", "server", "station.txt"))
                .stream().filter(line -> !line.endsWith("Smoke on the Water")).collect(Collectors.toList()));
        // With the station down, the first submit fails to send and shows the failure text.
        station.stop();
        try {
            form.findViewById(R.id.song_request_submit).performClick();
            Host.waitFor("the answer", () -> !dialogText().isEmpty());
            assertEquals(songs.getString(R.string.track_request_failure), dialogText());
            ShadowDialog.getLatestDialog().dismiss();

            // The new station lacks the track and refuses the request; the same failure text is
            // shown.
            station = Host.startStation(withoutTheTrack);
            form.findViewById(R.id.song_request_submit).performClick();
            Host.waitFor("the refusal", () -> !dialogText().isEmpty());
            assertEquals(songs.getString(R.string.track_request_failure), dialogText());
            assertFalse(songs.isFinishing());
            // After either failure the form and its text stay for another try.
            assertEquals("Привет!", Host.text(songs, R.id.song_request_message));
        } finally {
            station.stop();
            // The default station is restored even if an assertion fails, for the tests that
            // follow.
            station = Host.startStation();
        }
    }

    @Test
    public void leavingBeforeTheAnswerShowsNothing() {
        SongSelectActivity songs = openSongSelect();
        int sent = station.getRequests().size();
        request(songs, "smoke").findViewById(R.id.song_request_submit).performClick();
        // Cancelling right after submit: the request still reaches the server, but no dialog is
        // shown and the screen stays open.
        songs.findViewById(R.id.btn_sr_cancel).performClick();
        Host.waitFor("the request", () -> station.getRequests().size() == sent + 1);
        Host.run(300);
        assertEquals("", dialogText());
        assertFalse(songs.isFinishing());
    }

    @Test
    public void resumingKeepsTheSearch() {
        SongSelectActivity songs = openSongSelect();
        Host.waitFor("the first page", () -> loaded(songs) == 25);
        search(songs, "queen");
        Host.waitFor("the search", () -> loaded(songs) == 2);
        // Pausing and resuming keeps the search result of 2 tracks.
        Host.controller(songs).pause().resume();
        Host.waitFor("the list again", () -> listed(songs));
        assertEquals(2, loaded(songs));

        request(songs, "smoke");
        // Resuming on the form and then cancelling returns to the last search, for "smoke", with
        // its 1 track and the box still open.
        Host.controller(songs).pause().resume();
        songs.findViewById(R.id.btn_sr_cancel).performClick();
        Host.waitFor("the list again", () -> listed(songs));
        assertEquals(1, loaded(songs));
        assertEquals(View.VISIBLE, songs.findViewById(R.id.la_sr_search_box).getVisibility());
    }

    @Test
    public void recreationKeepsTheRequestScreenAndBackReturnsToTheList() {
        SongSelectActivity songs = openSongSelect();
        request(songs, "smoke");
        // The form survives recreation with its track, and the search button stays hidden while
        // the form is shown.
        Activity again = Host.controller(songs).recreate().get();
        Host.run(200);
        assertEquals("Deep Purple - Smoke on the Water", Host.text(again, R.id.track_meta));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_sr_search).getVisibility());

        again.findViewById(R.id.btn_sr_cancel).performClick();
        // Cancel returns to the full first page, and the form's views are gone.
        Host.waitFor("the list", () -> listed(again) && loaded(again) == 25);
        assertNull(again.findViewById(R.id.song_request_submit));
        assertFalse(again.isFinishing());
    }
}
