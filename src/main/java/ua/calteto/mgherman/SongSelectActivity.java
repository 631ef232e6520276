/*
 * Hosts a two-screen song picker in one container: a paged grid of tracks, and after a pick, a
 * request screen for that track. The top bar's buttons, title and search box are reset by hand
 * each time the screen changes. Picking a track puts the request screen on the back stack. The
 * close/back button pops it, or ends the activity with a canceled result when only the list shows.
 * The search box sends queries to the list fragment, and mSearchIsOn records whether the box was
 * open so back navigation and resume can restore the bar and the query.
 */
package ua.calteto.mgherman;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirefen.Track;

public class SongSelectActivity extends AppCompatActivity
        implements SongSelectFragment.OnItemSelectListener {

    public static final int REQUEST_CODE = 42;

    private TextInputLayout mSearchBox;
    private TextInputEditText mSearchField;

    private AppCompatImageButton mCancelButton;
    private AppCompatImageButton mSearchButton;

    private AppCompatTextView mTitleView;

    private FrameLayout mContainer;

    /**
     * True while the search box is open. onBackPressed reopens the box from it after leaving the
     * request screen, and onResume uses it to choose between the typed query and an empty one.
     */
    private boolean mSearchIsOn;

    /**
     * The list fragment, tagged LIST in the fragment manager, kept here so the search controls can
     * reload it.
     */
    private SongSelectFragment mSelectFragment;

    @Override
    public void OnItemSelected(Track track) {
        // Called by the list fragment when a grid slot is tapped. The track reaches the request
        // screen only as its id, image URL and meta text.
        Fragment f = SongRequestFragment.newInstance(track.getId(), track.getImageUrl(), track.getMeta());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing with addToBackStack keeps the list fragment recoverable. Popping this entry
        // brings the list back, which onBackPressed relies on before it resets the bar.
        transaction.replace(R.id.la_sr_container, f)
                            .addToBackStack("REQUEST")
                            .commit();

        // Update UI for the fragment
        mCancelButton.setImageResource(R.drawable.ic_baseline_arrow_back_24);
        // The bar is set for the request screen. onBackPressed restores the icon and the search
        // button, and reopens the search box if it was open.
        mTitleView.setVisibility(View.VISIBLE);
        mSearchBox.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_song_select);

        // Find the views
        mSearchBox = findViewById(R.id.la_sr_search_box);
        mTitleView = findViewById(R.id.tv_sr_title);
        mSearchField = findViewById(R.id.if_sr_search_field);
        mCancelButton = findViewById(R.id.btn_sr_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set first so that, when there is nothing to pop and the activity
                // finishes, the caller sees a cancel. On the request screen the same press only
                // returns to the list.
                setResult(RESULT_CANCELED);

                // Works as back press
                onBackPressed();
            }
        });

        mSearchButton = findViewById(R.id.btn_sr_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's visibility is the toggle state. Opening it hides the title. Closing it
                // also clears the field and reloads the list with an empty query, so no filter
                // lingers.
                if (mSearchBox.getVisibility() == View.GONE) {
                    mSearchIsOn = true;

                    mSearchBox.setVisibility(View.VISIBLE);
                    mTitleView.setVisibility(View.GONE);
                }
                else {
                    mSearchIsOn = false;

                    mTitleView.setVisibility(View.VISIBLE);
                    mSearchBox.setVisibility(View.GONE);
                    mSearchField.setText("");
                    mSelectFragment.createDataSource("");
                }
            }
        });

        // Listen to search queries
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query, and returning true consumes it.
                // Other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSelectFragment.createDataSource(mSearchField.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Find the container for fragment
        mContainer = findViewById(R.id.la_sr_container);

        // Create the song select fragment, or take back the one the system restored with the
        // back stack
        Fragment restored = getSupportFragmentManager().findFragmentByTag("LIST");
        // After recreation the system restores the fragment itself, so creating a new instance
        // would add a second list. The listener is set again in both cases because it is a plain
        // field that is not restored.
        mSelectFragment = restored != null ? (SongSelectFragment) restored : SongSelectFragment.newInstance();
        mSelectFragment.setOnItemSelected(this);

        // Only a fresh list needs adding, and its tag lets a later recreation find it.
        if (restored == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.la_sr_container, mSelectFragment, "LIST")
                    .commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The restored request screen shows, so the bar is set for it as in OnItemSelected
            mCancelButton.setImageResource(R.drawable.ic_baseline_arrow_back_24);
            mSearchButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // createDataSource touches the fragment's views, so it runs only while the list's view
        // exists, and keeps the query that the open search box shows.
        if (mSelectFragment.getView() != null) {
            mSelectFragment.createDataSource(mSearchIsOn ? mSearchField.getText().toString() : "");
        }
    }

    @Override
    public void onBackPressed() {
        // super pops the request screen when the back stack holds it, and otherwise finishes the
        // activity. The bar changes below therefore assume the list is showing again.
        super.onBackPressed();

        /**
         * Upon back pressed I am compeletely aware which fragment we're going to
         * so I change top bar like this
         */
        if (mSearchIsOn) {
            mSearchBox.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);
        }

        // Restore the search button and the close icon
        mSearchButton.setVisibility(View.VISIBLE);
        mCancelButton.setImageResource(R.drawable.ic_baseline_close_24);
    }
}
