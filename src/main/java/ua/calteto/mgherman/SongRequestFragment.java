/*
 * Lets the user send a song request for one track. newInstance packs the track id, image and meta
 * text into the arguments, onCreate reads them back, and onCreateView shows the image and meta
 * text and wires up the name and message fields. A live counter shows how many message characters
 * remain. Submitting sends the request asynchronously through the API that AppCore provides.
 * Success shows a dialog whose dismissal finishes the host activity with RESULT_OK; any other
 * answer shows a failure dialog.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.mirefen.Track;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SongRequestFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_TRACK_ID = "ARG_TRACK_ID";
    private static final String ARG_TRACK_IMAGE = "ARG_TRACK_IMAGE";
    private static final String ARG_TRACK_META = "ARG_TRACK_META";
    /**
     * Used only by the remaining-characters counter: a 30-character message shows 220 left.
     */
    private static final int MAX_MESSAGE_LENGTH = 250;

    private AppCompatTextView mCharacterCounter;
    private TextInputEditText mMessageField;
    private TextInputEditText mNameField;
    private AppCompatTextView mTrackMetaView;
    private AppCompatImageView mTrackImageView;

    private String mTrackImage;
    private String mTrackMeta;
    private long mTrackId;

    public SongRequestFragment() {
        // Required empty public constructor
    }

    public static SongRequestFragment newInstance(long trackId, String trackImage, String trackMeta) {
        SongRequestFragment fragment = new SongRequestFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TRACK_ID, trackId);
        args.putString(ARG_TRACK_IMAGE, trackImage);
        args.putString(ARG_TRACK_META, trackMeta);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: id 0, and null image and meta, so the
        // image view falls back to the placeholder.
        if (getArguments() != null) {
            mTrackId = getArguments().getLong(ARG_TRACK_ID);
            mTrackImage = getArguments().getString(ARG_TRACK_IMAGE);
            mTrackMeta = getArguments().getString(ARG_TRACK_META);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_request, container, false);

        mTrackImageView = view.findViewById(R.id.track_image);
        // Picks the first available image: the track's own image, then the shared Track
        // placeholder URL through Glide, then the bundled placeholder drawable.
        if (TextUtils.isEmpty(mTrackImage)) {
            if (TextUtils.isEmpty(Track.PLACEHOLDER_IMAGE)) {
                mTrackImageView.setImageResource(R.drawable.placeholder_song);
            } else {
                Glide.with(getActivity()).load(Track.PLACEHOLDER_IMAGE).into(mTrackImageView);
            }
        } else {
            Glide.with(getActivity()).load(mTrackImage).into(mTrackImageView);
        }

        mTrackMetaView = view.findViewById(R.id.track_meta);
        mTrackMetaView.setText(mTrackMeta);

        mNameField = view.findViewById(R.id.song_request_name);
        mMessageField = view.findViewById(R.id.song_request_message);
        // The watcher reads mCharacterCounter, which is assigned a few lines below. It fires only
        // on edits, and those come after this method returns.
        mMessageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than s; both hold the same text here.
                mCharacterCounter.setText(getString(R.string.track_request_characters_left, MAX_MESSAGE_LENGTH - mMessageField.getText().length()));
            }
        });

        mCharacterCounter = view.findViewById(R.id.song_request_message_counter);
        // Sets the starting value, because the watcher does not fire for the initial text; an
        // empty field shows 250.
        mCharacterCounter.setText(getString(R.string.track_request_characters_left, MAX_MESSAGE_LENGTH - mMessageField.getText().length()));

        // The fragment itself handles the submit tap in onClick.
        view.findViewById(R.id.song_request_submit).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        ((AppCore) getActivity().getApplicationContext()).getMireFenApi()
                .requestMusic(1, mNameField.getText().toString(), mMessageField.getText().toString(), mTrackId, 0, 0).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx response is wrapped as an HttpException and routed to onFailure,
                    // so HTTP errors and network errors show the same failure dialog.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The screen may be gone by the time the answer arrives.
                if (!isAdded()) {
                    return;
                }
                new MaterialDialog.Builder(getContext())
                        .content(R.string.track_request_successfull)
                        .neutralText(R.string.button_close)
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Runs however the dialog is dismissed (button, back or outside
                                // tap), so the caller always receives RESULT_OK after a successful
                                // request.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }).show();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // This is the same detached-fragment guard as in onResponse, and it also covers
                // the unsuccessful-response path, since getContext is unusable once the fragment
                // is gone.
                if (!isAdded()) {
                    return;
                }
                new MaterialDialog.Builder(getContext())
                        .content(R.string.track_request_failure)
                        .neutralText(R.string.button_close)
                        .show();
            }
        });
    }
}
