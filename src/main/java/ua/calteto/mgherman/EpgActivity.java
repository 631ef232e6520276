/*
 * Screen that shows the program guide as a list with a back control. onCreate starts
 * LinkDownloader.downloadEpg on a new thread, and the items come back through onEpgDownloaded.
 * That callback stores them in mEpg and attaches an adapter that reads rows straight from mEpg.
 */
package ua.calteto.mgherman;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class EpgActivity extends AppCompatActivity implements LinkDownloader.onEpgDownloadedListener {

    private ListView mListView;
    private ImageView mBackImageView;
    private TextView mBackTextView;

    /**
     * Null until the download callback runs, and no adapter exists before then.
     */
    List<EpgItem> mEpg;

    /**
     * One listener shared by the back image and the back text.
     */
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epg);
        mListView = findViewById(R.id.list_view);
        mBackImageView = findViewById(R.id.image_view_back);
        mBackTextView = findViewById(R.id.text_view_back);

        mBackImageView.setOnClickListener(mBackListener);
        mBackTextView.setOnClickListener(mBackListener);

        // The download blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkDownloader.downloadEpg(EpgActivity.this);
            }
        }).start();
    }

    @Override
    public void onEpgDownloaded(final List<EpgItem> epgItems) {
        // mEpg must be set before the adapter is attached, because the adapter reads its count and
        // items only from mEpg. A null list makes getCount throw. setAdapter touches the view, so
        // it runs on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEpg = epgItems;
                // The ArrayAdapter's own item list stays empty; count and items come from the
                // overrides below, so add or clear on this adapter would not change the rows
                // shown.
                EpgAdapter adapter = new EpgAdapter(EpgActivity.this, R.layout.epg_item);
                mListView.setAdapter(adapter);
            }
        });
    }

    private class EpgAdapter extends ArrayAdapter<EpgItem> {

        public EpgAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return mEpg.size();
        }

        @Nullable
        @Override
        public EpgItem getItem(int position) {
            return mEpg.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the list supplies one and inflates a new row only when
            // none is given.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.epg_item, parent, false);
            }

            TextView dateTextView = view.findViewById(R.id.text_view_date);
            dateTextView.setText(getItem(position).getTime());
            TextView titleTextView = view.findViewById(R.id.text_view_title);
            titleTextView.setText(getItem(position).getName());

            return view;
        }
    }

}
