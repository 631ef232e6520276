/*
 * Shows tracks as a horizontally scrolled grid of pages, three columns by four rows, loaded
 * through a paged list over a music data source. A seek bar and a text indicator move between
 * pages. createDataSource builds a fresh data source and paged list for a query and swaps it into
 * the adapter; it needs the views from onCreateView and runs again on every resume with the last
 * query. The adapter remaps grid slots so each page reads row by row and pads the count to whole
 * pages. The snap helper snaps only to one marked slot in each page's middle column. Taps go to
 * the listener set with setOnItemSelected.
 */
package ua.calteto.mgherman;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mirefen.MainThreadExecutor;
import com.mirefen.MusicDataSource;
import com.mirefen.Track;

import java.util.Locale;

public class SongSelectFragment extends Fragment {

    /**
     * Creates the list with an empty arguments bundle; the query is supplied later through
     * createDataSource.
     */
    public static SongSelectFragment newInstance() {
        SongSelectFragment fragment = new SongSelectFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    private MusicAdapter mMusicAdapter;

    /**
     * Used by every paged list built in createDataSource for both fetching and notifying. It is
     * created in onCreateView.
     */
    private MainThreadExecutor mPagedListExecutor;

    private AppCompatSeekBar mSeekBar;
    private AppCompatTextView mPageIndicator;

    /**
     * The last query passed to createDataSource, which onResume reuses. It stays null until the
     * first call sets it.
     */
    private String mSearchQuery;

    /**
     * The current data source's page count. It is kept so its observer can be removed when the
     * source is replaced.
     */
    private MutableLiveData<Integer> mTotalPages;

    private OnItemSelectListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on each resume with the last query, so onCreateView must already have
        // created the adapter and views.
        createDataSource(mSearchQuery);
    }

    /**
     * Tracks count as the same item when their ids are equal. Contents are never compared, so a
     * slot shows a change only when the id at that index differs.
     */
    public static final DiffUtil.ItemCallback<Track> DIFF_CALLBACK = new DiffUtil.ItemCallback<Track>() {

        @Override
        public boolean areItemsTheSame(@NonNull Track oldItem, @NonNull Track newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull Track oldItem, @NonNull Track newItem) {
            // contents always the same, cause the data cannot change
            return true;
        }
    };

    /**
     * Each call builds a new data source and paged list; nothing from the old list is reused. The
     * indicator stays hidden until the new source reports its page count, so an old total never
     * shows.
     */
    public void createDataSource(String query) {
        mPageIndicator.setVisibility(View.INVISIBLE);
        mSearchQuery = query;
        // The API client comes from the application object, so the fragment must be attached to an
        // activity when this runs.
        AppCore app = (AppCore) getActivity().getApplicationContext();
        MusicDataSource dataSource =
                new MusicDataSource(app.getMireFenApi(), 1L);
        dataSource.setQuery(mSearchQuery);

        // A page size of 12 matches the adapter's 3 by 4 page, and the first load asks for 24, two
        // pages. Placeholders let slots exist before their items load; the adapter shows these as
        // "...".
        PagedList.Config config = new PagedList.Config.Builder().setPageSize(12)
                .setInitialLoadSizeHint(24)
                .setEnablePlaceholders(true)
                .build();
        // Fetch and notify both run on mPagedListExecutor.
        PagedList<Track> musicPaged = new PagedList.Builder<>(dataSource, config)
                .setFetchExecutor(mPagedListExecutor)
                .setNotifyExecutor(mPagedListExecutor)
                .build();
        // The previous data source's count no longer applies, so its observer goes.
        if (mTotalPages != null) {
            mTotalPages.removeObservers(this);
        }
        mTotalPages = dataSource.getTotalPages();
        mTotalPages.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer totalPages) {
                // Progress runs from 0 to the last page's index. The indicator shows progress + 1
                // over the total; for example 5 total pages at progress 0 reads "1 / 5".
                mSeekBar.setMax(totalPages - 1);
                String pageText = String.format(Locale.getDefault(),
                                    "%d / %d",
                                    mSeekBar.getProgress() + 1,
                                    totalPages);
                mPageIndicator.setText(pageText);
                mPageIndicator.setVisibility(View.VISIBLE);
            }
        });

        // Submitting null first empties the adapter, so the new list is not diffed against the old
        // one, whose items came from another query.
        mMusicAdapter.submitList(null);
        mMusicAdapter.submitList(musicPaged);
    }

    /**
     * A PagerSnapHelper that snaps to the marked slot nearest the list's center instead of to any
     * child, so a settled scroll lines up one whole page.
     */
    private class SongPageSnapHelper extends PagerSnapHelper {
        private OrientationHelper mOrientationHelper = null;

        @NonNull
        private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager lm) {
            // Built once from the first layout manager it is given and reused after that; the
            // helper is attached to a single RecyclerView.
            if (mOrientationHelper == null) {
                mOrientationHelper = OrientationHelper.createHorizontalHelper(lm);
            }
            return mOrientationHelper;
        }

        @Nullable
        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            OrientationHelper helper = getHorizontalHelper(layoutManager);
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;
            // The center of the list's usable width, measured between its paddings.
            int startCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            int absClosest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                // Every bound slot carries a Boolean tag from onBindViewHolder. Only the top slot
                // of each page's middle column is true.
                boolean markedView = ((Boolean) child.getTag()).booleanValue();
                if (markedView) {
                    int childCenter = helper.getDecoratedStart(child)
                            + (helper.getDecoratedMeasurement(child) / 2);
                    int absDistance = Math.abs(childCenter - startCenter);
                    if (absDistance < absClosest) {
                        absClosest = absDistance;
                        closestChild = child;
                    }
                }
            }
            // Returns null when no marked slot is laid out, which leaves the list where it stopped
            // instead of snapping.
            return closestChild;
        }
    }

    /**
     * Pads the list to whole 12-slot pages and fills each page row by row across three columns.
     */
    public class MusicAdapter extends PagedListAdapter<Track, SongViewHolder> {
        private final int mColCount = 3;
        private final int mRowCount = 4;
        private final int mPageSize = mColCount * mRowCount;
        public MusicAdapter() {
            super(DIFF_CALLBACK);
        }

        @NonNull
        @Override
        public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_item_song, parent, false);
            // Each slot is a third of the list's width, so three columns fill the visible area.
            return new SongViewHolder(v, parent.getWidth() / mColCount);
        }

        @Override
        public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
            // Remaps the grid's column-major order to row-major order within a page
            int posOffset = mPageSize * (position / mPageSize);
            int col = (position * mColCount) % mPageSize;
            int row = (position % mPageSize) / mRowCount;
            int posInd;
            boolean markedView = false;
            // Slot 4 of each page is the top of the middle column. Both the snap helper and the
            // seek bar's scrollToPosition(progress * 12 + 4) target it.
            if (position % mPageSize == mRowCount) {
                markedView = true;
            }
            posInd = posOffset + row + col;
            holder.mRootView.setTag(new Boolean(markedView));

            // unmark this item first, binding in this context might take significat time
            // because we could have already visible or tagged
            holder.mItem = null;
            // The check uses the remapped index because the last page's slots map out of order.
            // With 25 tracks, slot 25 maps to 24 + 0 + 3 = 27 and is hidden, even though 25 is
            // below the padded count of 36.
            if (posInd < super.getItemCount()) {
                // A null item is a placeholder whose data has not loaded yet.
                Track item = getItem(posInd);
                holder.mRootView.setVisibility(View.VISIBLE);
                if (item == null) {
                    // An empty PLACEHOLDER_IMAGE falls back to the bundled placeholder drawable;
                    // otherwise Glide loads that image.
                    if (TextUtils.isEmpty(Track.PLACEHOLDER_IMAGE)) {
                        holder.mImageView.setImageResource(R.drawable.placeholder_song);
                    }
                    else {
                        Glide.with(getActivity())
                             .load(Track.PLACEHOLDER_IMAGE)
                             .into(holder.mImageView);
                    }
                    holder.mTitleview.setText("...");
                }
                else {
                    holder.mItem = item;
                    if (TextUtils.isEmpty(item.getImageUrl())) {
                        if (TextUtils.isEmpty(Track.PLACEHOLDER_IMAGE)) {
                            holder.mImageView.setImageResource(R.drawable.placeholder_song);
                        }
                        else {
                            Glide.with(getActivity())
                                 .load(Track.PLACEHOLDER_IMAGE)
                                 .into(holder.mImageView);
                        }
                    }
                    else {
                        Glide.with(getActivity())
                             .load(item.getImageUrl())
                             .into(holder.mImageView);
                    }
                    holder.mTitleview.setText(item.getMeta());
                }
            }
            else {

                // hide the view, we have run out of list items
                holder.mRootView.setVisibility(View.INVISIBLE);
                // Reset so a recycled holder shows nothing of the track it last bound.
                holder.mImageView.setImageResource(R.drawable.placeholder_song);
                holder.mTitleview.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            // The count must be divided by amount of songs like this so there's no
            // excessive views inflated, thus potential view flickering

            return mPageSize * (int) Math.ceil(super.getItemCount() / (double) mPageSize);
        }
    }

    /**
     * Holds one grid slot. Its width is fixed when it is created, and its image is a square half
     * that width.
     */
    private class SongViewHolder extends RecyclerView.ViewHolder {

        private final View mRootView;
        private final AppCompatImageView mImageView;
        private final AppCompatTextView mTitleview;
        /**
         * The track bound to this slot, set by onBindViewHolder and passed to the listener on
         * click. It is null for placeholder and padding slots.
         */
        public Track mItem;

        public SongViewHolder(@NonNull View itemView, int width) {
            super(itemView);
            mRootView = itemView;

            // The listener is read at click time, so a listener set after the holder exists still
            // receives taps.
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnItemSelected(mItem);
                    }
                }
            });

            mRootView.getLayoutParams().width = width;

            mImageView = mRootView.findViewById(R.id.song_icon);
            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
            imageParams.height = imageParams.width = width / 2;
            mTitleview = mRootView.findViewById(R.id.song_title);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_select, container, false);

        RecyclerView songPagesContainer = view.findViewById(R.id.vp_song_list);
        // With no item animator, swapping lists and rebinding remapped slots happen without
        // animations.
        songPagesContainer.setItemAnimator(null);

        mPageIndicator = view.findViewById(R.id.tv_song_list);
        mSeekBar = view.findViewById(R.id.sb_song_list);
        // Four spans on a horizontal grid make four rows, filled column by column; the adapter
        // remaps this order.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, RecyclerView.HORIZONTAL, false);
        songPagesContainer.setLayoutManager(layoutManager);

        SongPageSnapHelper songPageSnapHelper = new SongPageSnapHelper();
        songPageSnapHelper.attachToRecyclerView(songPagesContainer);

        mPagedListExecutor = new MainThreadExecutor();
        mMusicAdapter = new MusicAdapter();
        songPagesContainer.setAdapter(mMusicAdapter);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves to the marked slot of the chosen page; progress 2 gives position 28. Calls
                // to setProgress from the scroll listener also arrive here, not only user drags.
                songPagesContainer.scrollToPosition(progress * 12 + 4);
                String newText = String.format(Locale.getDefault(),
                                                "%d / %d", progress + 1, seekBar.getMax() + 1);
                mPageIndicator.setText(newText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        songPagesContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                    int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
                    // The page of the first fully visible slot: slot 24 gives page 2. When no slot
                    // is fully visible, the position is -1, and -1 / 12 gives page 0.
                    mSeekBar.setProgress(firstVisible / 12, true);
                }
            }
        });
        return view;
    }

    /**
     * Must be called again after recreation, because the listener is a plain field.
     */
    public void setOnItemSelected(OnItemSelectListener listener) {
        mListener = listener;
    }

    public interface OnItemSelectListener {
        void OnItemSelected(Track track);
    }
}
