package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        return ((SongSelectFragment.MusicAdapter) grid(songs).getAdapter()).getCurrentList().size();
    }

    /** Searches the track and taps it, as the only one found; returns the request form. */
    private static View request(Activity songs, String search) {
        if (songs.findViewById(R.id.la_sr_search_box).getVisibility() != View.VISIBLE) {
            songs.findViewById(R.id.btn_sr_search).performClick();
        }
        EditText field = songs.findViewById(R.id.if_sr_search_field);
        field.setText(search);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("the track", () -> loaded(songs) == 1 && grid(songs).findViewHolderForAdapterPosition(0) != null);
        grid(songs).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run(200);
        return songs.findViewById(R.id.song_request_submit).getRootView();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing()
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    @Test
    public void pagesSearchesAndSendsARequest() {
        SongSelectActivity songs = openSongSelect();
        Host.waitFor("the first page", () -> Host.text(songs, R.id.tv_song_list).equals("1 / 3") && loaded(songs) == 25);

        songs.findViewById(R.id.btn_sr_search).performClick();
        EditText search = songs.findViewById(R.id.if_sr_search_field);
        search.setText("queen");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("the search", () -> loaded(songs) == 2 && Host.text(songs, R.id.tv_song_list).equals("1 / 1"));
        songs.findViewById(R.id.btn_sr_search).performClick();
        Host.waitFor("all tracks again", () -> loaded(songs) == 25);

        View form = request(songs, "smoke");
        assertEquals("Deep Purple - Smoke on the Water", Host.text(songs, R.id.track_meta));
        assertEquals("Осталось символов: 250", Host.text(songs, R.id.song_request_message_counter));
        ((EditText) form.findViewById(R.id.song_request_name)).setText("Аня");
        ((EditText) form.findViewById(R.id.song_request_message)).setText("Привет!");
        assertEquals("Осталось символов: 243", Host.text(songs, R.id.song_request_message_counter));
        form.findViewById(R.id.song_request_submit).performClick();

        Host.waitFor("the answer", () -> !dialogText().isEmpty());
        assertEquals(songs.getString(R.string.track_request_successfull), dialogText());
        Map<String, String> request = station.getRequests().get(0).fields;
        assertEquals("101", request.get("music_id"));
        assertEquals("Аня", request.get("person"));
        assertEquals("Привет!", request.get("message"));
        ShadowDialog.getLatestDialog().dismiss();
        Host.run(100);
        assertTrue(songs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
    }

    @Test
    public void unreachableApiShowsTheFailureAndKeepsTheForm() throws Exception {
        SongSelectActivity songs = openSongSelect();
        View form = request(songs, "smoke");
        ((EditText) form.findViewById(R.id.song_request_message)).setText("Привет!");
        station.stop();
        try {
            form.findViewById(R.id.song_request_submit).performClick();
            Host.waitFor("the answer", () -> !dialogText().isEmpty());
            assertEquals(songs.getString(R.string.track_request_failure), dialogText());
            assertFalse(songs.isFinishing());
            assertEquals("Привет!", Host.text(songs, R.id.song_request_message));
        } finally {
            station = Host.startStation();
        }
    }
}
