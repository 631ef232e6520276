/*
 * Runs the radio player screen. It sends "play" and "stop" broadcasts carrying stream data to
 * PlayerService, and reacts to the service's "play_started", "stopped", "metadata" and "exception"
 * broadcasts by updating buttons, title, elapsed time, site link and cover. The stream being
 * played is an index (value) into the current channel's stream list, which comes from AppCore at
 * PlayerService.currentChannelNum. Cover lookups and votes go through LinkDownloader callbacks,
 * which set mCurrentId and show or hide the vote and rating views. A background Timer polls
 * listener counts, and a handler-driven tick counts down to an optional shutdown time. The service
 * receiver is registered in onResume and unregistered in onPause, so events only reach the screen
 * while it is in front.
 */
package ua.calteto.mgherman;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.Glide;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mirefen.BarVisualizer;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;

public class PlayerActivity extends NavigationMenuActivity
        implements
        View.OnClickListener,
        LinkDownloader.onLinkDownloadedListener,
        LinkDownloader.onRatingResultListener
{
    private static final String TAG = "PlayerActivity";
    /**
     * Static, so every instance shares it; it holds the base context assigned in onCreate.
     */
    static Context cntx;
    private String Stream;

    private Handler uiHandler;

    private ImageButton btnPlay, btnStop, btnChange, btnInfo, btnSettings;
    private TextView info, txtMetaTitle, time;
    private ImageView imgLogo;

    long currentDuration = 0;
    /**
     * Id of the playing track from the history lookup; -1 means none is known, and while it is -1
     * the like and dislike clicks do nothing. It is set only in onLinksDownloaded when id > 0, and
     * reset on stop and at the start of each metadata lookup.
     */
    private long mCurrentId = -1;

    /**
     * Set to false when the settings screen opens and back to true in onResume.
     */
    boolean status = true;

    long timeInMilliseconds = 0L;
    /**
     * Index of the chosen stream in mStreamList. Settings resets it to 0; Dialoge and the
     * per-stream getters overwrite it with the index they were given.
     */
    int value;
    /**
     * True after onStop and false again in onResume.
     */
    boolean firstLauncher = false;
    /**
     * Marks a user-chosen stream or channel switch, so the next reconnecting state in updateUI
     * shows the loading text once instead of the reconnecting message; updateUI and the "stopped"
     * event clear it.
     */
    private boolean channelChanged = false;

    private String Title = "";

    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    private boolean auto_start;
    /**
     * Drives the elapsed-time tick (updateTimerThread); kept apart from uiHandler so that tick can
     * be removed on its own.
     */
    private Handler customHandler = new Handler();

    /**
     * Acquired in onCreate and released in onDestroy; those two calls must stay paired.
     */
    PowerManager.WakeLock wl;

    private AppCore mChannelManager;
    /**
     * Each entry describes one stream of the current channel. The keys read here are "name",
     * "stream", "encoding", "bitrate", "samplerate", "type" and "listener".
     */
    private ArrayList<HashMap<String, String>> mStreamList = new ArrayList<HashMap<String, String>>();

    private ImageView mEpgImageView;
    private ImageView mLikeImageView;
    private ImageView mDislikeImageView;

    private TextView mLikeTextView;
    private TextView mDislikeTextView;

    private TextView mLinkTextView;
    private AppCompatImageButton mSongRequest;

    private BarVisualizer mVisualizer;

    private BroadcastReceiver serviceEventsBroadcastReceiver;

    /**
     * Shows the time since PlayerService.startTime on the uptime clock and reposts itself every
     * 300 ms. Callers remove it before posting so only one chain runs. Example: 125000 ms elapsed
     * is shown as "2:05".
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            Log.i(TAG, "run: updateTimerThread" );
            timeInMilliseconds = SystemClock.uptimeMillis() - PlayerService.startTime;
            time.setText(milliSecondsToTimer(timeInMilliseconds));
            customHandler.postDelayed(this, 300);
        }
    };

    private SharedPreferences prefs;

    /**
     * Listener-count poller, created in onCreate and cancelled in onDestroy.
     */
    private Timer IcecastTimer;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is showing, in addition to the wake lock below.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK , "My Tag");
        wl.acquire();

        // Locks the screen to portrait; the autostart check further down also requires portrait
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        mEpgImageView = findViewById(R.id.image_view_epg);
        mLikeImageView = findViewById(R.id.mLikeImageView);
        mLikeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClicked();
            }
        });
        mDislikeImageView = findViewById(R.id.mDislikeImageView);
        mDislikeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDislikeClicked();
            }
        });
        mLikeTextView = findViewById(R.id.text_view_like);
        mDislikeTextView = findViewById(R.id.text_view_dislike);

        mLinkTextView = findViewById(R.id.text_view_link);
        // The application object is AppCore; it records which activity is current and supplies the
        // channel list. PlayerService.currentChannelNum must already be a valid index into that
        // list.
        mChannelManager = (AppCore)this.getApplicationContext();
        mChannelManager.setCurrentActivity(this.getClass());
        mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();

        mEpgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEpg();
            }
        });

        mDrawer = findViewById(R.id.drawer_layout);

        mSongRequest = findViewById(R.id.song_request);
        // Without the song-request API the button is hidden, and the click handler checks again
        // before opening the song picker.
        if (mChannelManager.getMireFenApi() == null) {
            mSongRequest.setVisibility(View.INVISIBLE);
        }
        mSongRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChannelManager.getMireFenApi() != null) {
                    Intent intent = new Intent(PlayerActivity.this, SongSelectActivity.class);
                    startActivityForResult(intent, SongSelectActivity.REQUEST_CODE);
                }
            }
        });

        // Permits every operation on this thread, so blocking calls made here are not reported by
        // StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();

        StrictMode.setThreadPolicy(policy);
        // A URL stream handler factory can be installed only once per process, and a second call
        // throws an Error, for example when the activity is created again; catching Throwable
        // keeps that from crashing. The factory returns null for every protocol, so the default
        // handlers stay in use and each request is only logged.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d(TAG, "Asking for stream handler for protocol: '"
                            + protocol + "'");
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w(TAG,
                    "Cannot set the ICY URLStreamHandler - maybe already set ? - "
                            + t);
        }
        btnPlay = findViewById(R.id.play);
        btnStop = findViewById(R.id.stop);
        btnInfo = findViewById(R.id.info);
        btnSettings = findViewById(R.id.settings);
        imgLogo = findViewById(R.id.imageView1);
        imgLogo.setImageBitmap( mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo() );

        mTimerImageView = findViewById(R.id.image_view_timer);
        mTimerTextView = findViewById(R.id.text_view_timer);

        mVisualizer = findViewById(R.id.visualizer);
        // Hands the visualizer view to the service; the broadcast receiver shows and hides it as
        // playback starts and stops.
        PlayerService.setVisualizer(mVisualizer);

        btnChange = findViewById(R.id.change);
        txtMetaTitle = findViewById(R.id.title);
        info = findViewById(R.id.listener);
        time = findViewById(R.id.time);

        // Sets up the volume bar from the current music volume before the button listeners are
        // attached.
        initControls();
        btnInfo.setOnClickListener(this);
        btnChange.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        uiHandler = new Handler();
        cntx = getBaseContext();
        Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/CaviarDreams.ttf");
        txtMetaTitle.setTypeface(font);
        // The EPG icon starts out hidden.
        mEpgImageView.setVisibility(View.GONE);
        // Reads the autostart flag and resets value to 0; the autostart block below depends on
        // both.
        Settings();

        // Starts the service first so it is running when the delayed "play" broadcast is sent 200
        // ms later.
        startService(new Intent(this, PlayerService.class));
        if (auto_start) {
            // Autostart happens only in portrait and only if the service is not already playing,
            // so coming back to a playing screen does not restart the stream.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !PlayerService.playerStarted) {
                customHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.i(TAG, "Autostart");
                        PlayerService.checkCall = true;
                        start(value); {
                            prefs.edit().putBoolean("autostart", false);
                        }
                    }
                }, 200);
            }
        }

        txtMetaTitle.setSelected(true);

        mTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerView();
            }
        });

        // Polls the listener count of the current stream every 5 seconds, until onDestroy
        IcecastTimer = new Timer();
        IcecastTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The TimerTask runs on the Timer's own thread, so the network fetch happens
                    // there and only the text update is posted to uiHandler. When nothing is
                    // playing the label is cleared. If value is out of range or the entry has no
                    // "listener" URL, the exception is swallowed and that round is skipped.
                    final String result = PlayerService.playerStarted ? people_say(mStreamList.get(value).get("listener")) : "";
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            info.setText(result);
                        }
                    });
                } catch (Exception e){e.getMessage();}
            }
        }, 0, 5000);
    }

    private void showEpg() {
        startActivity(new Intent(this, EpgActivity.class));
    }

    void Dialoge() {
        // Builds the dialog items from each stream's "name", in list order, so the index of the
        // chosen item matches its index in mStreamList.
        final CharSequence[] items = new CharSequence[mStreamList.size()];

        for (int i = 0; i < mStreamList.size(); i++) {
            items[i] = mStreamList.get(i).get("name");
        }

        new AlertDialog.Builder(PlayerActivity.this)
                .setTitle(R.string.choose_stream_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int item) {
                        // The choice is posted to uiHandler. It sets channelChanged so the
                        // following reconnecting state shows the loading text, then starts the
                        // chosen stream.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                channelChanged = true;
                                PlayerService.checkCall = true;
                                value = item;
                                start(value);
                            }
                        });
                    }
                }).show();
    }

    /**
     * Splits the span into whole hours, then minutes of the remainder, then seconds of what is
     * left. Example: 3725000 ms gives 1 h, 2 min, 5 s, formatted as "01:02:05". Hours do not wrap
     * at 24.
     */
    private static String formatInterval(final long millis) {
        final long hr = TimeUnit.MILLISECONDS.toHours(millis);
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    private ImageView mTimerImageView;
    private TextView mTimerTextView;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Shutdown timer tick. It reposts every 500 ms while the target time is in the future. Once
     * the target is reached, it finishes the activity, and onDestroy then stops the service.
     * Setting mTimerDate to null ends the chain at the next tick.
     */
    private Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimerDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                long diff = mTimerDate.getTime() - cal.getTimeInMillis();
                if (diff > 0) {
                    mTimerTextView.setText(formatInterval(diff));
                    uiHandler.postDelayed(mUpdateTimeRunnable, 500);
                }
                else {
                    finish();
                }
            }
        }
    };

    /**
     * Target time of the shutdown timer; null means no timer is set. This also decides which
     * dialog showTimerView opens.
     */
    private Date mTimerDate = null;

    /**
     * With no timer set, this opens a 24-hour date/time picker to set one. With a timer running,
     * it asks whether to cancel it instead.
     */
    private void showTimerView() {
        if (mTimerDate == null) {
            SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                    "Выберите время выключения",
                    "Ок",
                    "Отменить"
                    );

            dateTimeFragment.set24HoursMode(true);

            dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(Date date) {
                    mTimerDate = date;
                    long timerMilliseconds = date.getTime();
                    long currentMilliseconds = Calendar.getInstance().getTimeInMillis();
                    // A picked moment that has already passed is moved one day forward. Example:
                    // picking 01:00 today at 23:00 yields 01:00 tomorrow.
                    if (currentMilliseconds > timerMilliseconds) {
                        // next day
                        mTimerDate = new Date(timerMilliseconds + (24 * 60 * 60 * 1000));
                    }
                    // The first countdown tick runs after 500 ms and then keeps reposting itself.
                    uiHandler.postDelayed(mUpdateTimeRunnable, 500);
                }
                @Override
                public void onNegativeButtonClick(Date date) {
                }
            });

            // Show
            dateTimeFragment.show(getSupportFragmentManager(), "dialog_time");
        }
        else {
            DialogInterface.OnClickListener dialogInterface = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Pending ticks are removed before the date is cleared, so no tick already
                        // queued redraws the countdown.
                        uiHandler.removeCallbacks(mUpdateTimeRunnable);
                        mTimerDate = null;
                        mTimerTextView.setText("");
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Отключить таймер")
                    .setPositiveButton("Да", dialogInterface)
                    .setNegativeButton("Нет", dialogInterface).show();

        }
    }


    /**
     * Fetches the page at url (8 s timeout) and reduces it to plain text. For "icecast", it keeps
     * the text between "Listeners:" and "Peak"; the offset of 11 skips the 10-character label plus
     * one space. For "shoutcast1", it keeps the first comma-separated field. Other types return
     * the whole text. If parsing throws (missing label or missing type), the full plain text is
     * returned. If the fetch itself fails, an empty string is returned.
     */
    public String people_say(String url) {
        String result = "";
        try {
            // This is a blocking network call; it is only made from the listener-poll Timer
            // thread.
            Document doc = Jsoup.connect(url).timeout(8000).userAgent("Mozilla").get();
            HtmlToPlainText formatter = new HtmlToPlainText();
            String plainText = formatter.getPlainText(doc);
            result = plainText;
            if (mStreamList.get(value).get("type").equals("icecast")) {
                int first = plainText.indexOf("Listeners:");
                int last = plainText.indexOf("Peak");
                // Example: in the text "Listeners: 42 Peak", first + 11 lands just after
                // "Listeners: ", so the result is "-42 ", keeping the space that precedes "Peak".
                result = "-" + plainText.substring(first + 11, last);
            }
            else if (mStreamList.get(value).get("type").equals("shoutcast1"))
                result = "-" + plainText.split(",")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private void Settings() {
        // Values from the launching intent win over the stored preference. If the intent has
        // extras but no "autostart" key, getBoolean returns false.
        prefs = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                auto_start = extras.getBoolean("autostart");
            } else {
                auto_start = prefs.getBoolean("autostart", false);
            }
            // Resets the selection to the first stream on every call; onStart and selectDrawerItem
            // also call this, so returning to the screen or switching channels starts from stream
            // 0.
            value = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initControls() {
        try {
            volumeSeekbar = findViewById(R.id.volume_bar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar spans 0 to the music stream's maximum volume and starts at the current
            // level.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, including ones set in code by onKeyDown, is written
                    // straight to the music stream volume with no flags, so no system volume panel
                    // is shown.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playerStartedEvent() {
        // Restarts the elapsed-time tick from scratch; removing first keeps a second chain from
        // running.
        customHandler.removeCallbacks(updateTimerThread);
        customHandler.post(updateTimerThread);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                currentDuration = 0;
            }
        });
    }

    public void playerStoppedEvent(final boolean reconnecting) {
        // Clears the track id right away so a vote click cannot target a track that has stopped.
        mCurrentId = -1;
        customHandler.removeCallbacks(updateTimerThread);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                hideVoteButtons();
                hideRating();

                time.setText("");
                mLinkTextView.setText("");

                // Puts the channel's own logo back in place of any cover that Glide loaded.
                imgLogo.setImageBitmap( mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo() );
            }
        });
    }

    private void onLikeClicked() {
        if (mCurrentId != -1) {
            // Builds the vote URL from the channel's like API base. Example: id 1234 gives
            // "<base>/music/1234/like/". The reply comes back through onRatingResult or
            // onRatingError on this activity.
            String url = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl();
            url += "/music/" + mCurrentId + "/like/";
            LinkDownloader.sendLike(url, PlayerActivity.this);
        }
    }

    private void onDislikeClicked() {
        if (mCurrentId != -1) {
            String url = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl();
            // Same URL pattern as a like, ending in "/dislike/" instead.
            url += "/music/" + mCurrentId + "/dislike/";
            LinkDownloader.sendLike(url, PlayerActivity.this);
        }
    }

    private void showVoteButtons() {
        // The show and hide helpers post to uiHandler, so they can be called from any thread,
        // including LinkDownloader callbacks.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeImageView.setVisibility(View.VISIBLE);
                mDislikeImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideVoteButtons() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeImageView.setVisibility(View.GONE);
                mDislikeImageView.setVisibility(View.GONE);
            }
        });
    }

    private void showRating(final int likeCount, final int dislikeCount) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeTextView.setVisibility(View.VISIBLE);
                // Shows both counts with fixed labels, for example "За : 3" and "Против : 1".
                mLikeTextView.setText("За : " + likeCount);
                mDislikeTextView.setVisibility(View.VISIBLE);
                mDislikeTextView.setText("Против : " + dislikeCount);
            }
        });
    }

    private void hideRating() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeTextView.setVisibility(View.GONE);
                mDislikeTextView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Formats elapsed time as [h:]m:ss. The hour part appears only when it is above 0, minutes are
     * not zero-padded, and seconds are padded to two digits. Examples: 125000 ms gives "2:05" and
     * 3725000 ms gives "1:2:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }

    public void playerExceptionEvent(final boolean reconnecting) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // The no-connection dialog appears only for a final failure that the user did not
                // cause; during a reconnect it stays silent.
                if (!reconnecting && !PlayerService.stoppedByUser) {
                    new AlertDialog.Builder(PlayerActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.no_connection)
                            .setPositiveButton(R.string.action_settings,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            // The intent is given the new-task flag and opens the
                                            // system wireless settings screen.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                }

                // If the service still reports playback as started, the usual stop cleanup runs
                // here as well.
                if (PlayerService.playerStarted) {
                    playerStoppedEvent(reconnecting);
                }

                // While reconnecting, the stop button and the current title are kept, because
                // playback is expected to resume.
                if (!reconnecting) {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.INVISIBLE);
                }

                if (!reconnecting) {
                    txtMetaTitle.setText("");
                }

                // Always stops the elapsed-time tick and clears the time and link fields, whether
                // or not a reconnect follows.
                customHandler.removeCallbacks(updateTimerThread);
                time.setText("");
                mLinkTextView.setText("");
            }
        });
    }

    /**
     * Sets the site link label from the current channel, using the same rules as
     * playerMetadataEvent. A null URL blanks the label; an empty one is kept as an empty link with
     * its click handler.
     */
    private void updateSiteName() {
        try {
            String mSiteUrl = ((AppCore) this.getApplicationContext()).getChannels().get(PlayerService.currentChannelNum).getmSiteUrl();
            final String finalSiteUrl;
            if (mSiteUrl!= null && mSiteUrl.length() > 0) {
                finalSiteUrl = Utils.getClearedUrl(mSiteUrl);
            }
            else {
                finalSiteUrl = mSiteUrl;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "playerMetadataEvent()");
                    if (finalSiteUrl != null) {
                        mLinkTextView.setText(finalSiteUrl);
                        mLinkTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + finalSiteUrl));
                                startActivity(browserIntent);
                            }
                        });
                        mLinkTextView.setPaintFlags(mLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else {
                        mLinkTextView.setText("");
                        mLinkTextView.setPaintFlags(mLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears votes and rating first, so a new track never shows the previous track's counts. If
     * the channel has a history API, the track id is reset and a cover/id lookup starts. The
     * answer arrives in onLinksDownloaded.
     */
    private void playerMetadataEvent() {
        hideVoteButtons();
        hideRating();

        String mHistoryApiUrl = ((AppCore) this.getApplicationContext()).getChannels().get(PlayerService.currentChannelNum).getmHistoryApiUrl();
        String mSiteUrl = ((AppCore) this.getApplicationContext()).getChannels().get(PlayerService.currentChannelNum).getmSiteUrl();
        if (mSiteUrl!= null && mSiteUrl.length() > 0) {
            mSiteUrl = Utils.getClearedUrl(mSiteUrl);
        }
        // The cover and track-id lookup runs only for channels that have a history API; other
        // channels keep their logo and never show vote buttons.
        if (mHistoryApiUrl != null && mHistoryApiUrl.length() > 0) {
            mCurrentId = -1;
            LinkDownloader.downloadPictureLink(mHistoryApiUrl, this);
        }
        final String finalSiteUrl = mSiteUrl;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "playerMetadataEvent()");
                if (finalSiteUrl != null) {
                    mLinkTextView.setText(finalSiteUrl);
                    mLinkTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + finalSiteUrl));
                            startActivity(browserIntent);
                        }
                    });
                }
                else {
                    mLinkTextView.setText("");
                }

                // The title is only replaced when it has changed, so the marquee is not restarted
                // on every metadata event for the same track.
                if (txtMetaTitle.getText() != null
                        && !txtMetaTitle.getText().toString().equals(PlayerService.title)) {
                    txtMetaTitle.setText(PlayerService.title);
                    txtMetaTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    txtMetaTitle.setMarqueeRepeatLimit(-1);
                    txtMetaTitle.setSelected(true);
                } else if (txtMetaTitle.getText() == null) {
                    txtMetaTitle.setText(PlayerService.title + PlayerService.title);
                    txtMetaTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    txtMetaTitle.setMarqueeRepeatLimit(-1);
                    txtMetaTitle.setSelected(true);
                }
            }
        });
    }

    @Override
    public void onClick(View src) {
        try {
            switch (src.getId()) {
                case R.id.play:
                    // checkCall is set to true before every start made by the user and to false on
                    // stop. The same pattern is used in the autostart, stream-change and drawer
                    // paths.
                    PlayerService.checkCall = true;
                    start(value);
                    break;
                case R.id.stop:
                    PlayerService.checkCall = false;
                    mVisualizer.hide();
                    stop();
                    break;
                case R.id.info:
                    Intent infoIntent = new Intent(this, InfoActivity.class);
                    // Info and settings are both opened with request code 100.
                    startActivityForResult(infoIntent, 100);
                    break;
                case R.id.change:
                    Dialoge();
                    break;
                case R.id.settings:
                    status = false;
                    Intent settingsIntent = new Intent(getApplicationContext(), Setting.class);
                    startActivityForResult(settingsIntent, 100);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a button action is logged and ignored, so a failed action leaves
            // the screen running.
            Log.e("AACPlayerActivity", "exc", e);
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Moves the volume bar to the music volume read now, then passes the key on so its
                // normal handling still happens.
                volumeSeekbar.setProgress(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
                return super.onKeyDown(key, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeSeekbar.setProgress(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
                return super.onKeyDown(key, event);
            default:
                return super.onKeyDown(key, event);
        }
    }

    @Override
    public void onBackPressed() {
        ArrayList<ChannelData> channels = ((AppCore)this.getApplicationContext()).getChannels();
        // With at most one channel there is no channel menu to return to, so Back asks whether to
        // exit. On confirm it finishes the activity and ends the process with System.exit. With
        // more channels, Back opens the tile menu.
        if (channels == null || channels.size() <= 1 ) {
            final PlayerActivity thisActivity = this;
            AlertDialog.Builder adb = new AlertDialog.Builder(this)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.exit2)
                    .setNegativeButton(R.string.noo, null)
                    .setPositiveButton(R.string.yess,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    thisActivity.finish();
                                    System.exit(0);
                                }
                            });
            adb.create().show();
        }
        else {
            openTileMenuActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        firstLauncher = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        firstLauncher = false;
        status = true;
        // The receiver is built once and reused; it is registered on every resume and unregistered
        // in onPause, and those two calls must stay paired.
        if (serviceEventsBroadcastReceiver == null) {
            serviceEventsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("stopped".equals(intent.getAction())) {
                        mVisualizer.hide();
                        boolean reconnecting = intent.getBooleanExtra("reconnect", false);
                        playerStoppedEvent(reconnecting);
                        updateUI(reconnecting);
                        // Cleared after updateUI has used it, so the loading text appears for only
                        // one stop cycle after a switch.
                        channelChanged = false;
                    } else if ("metadata".equals(intent.getAction())) {
                        playerMetadataEvent();
                    } else if ("exception".equals(intent.getAction())) {
                        boolean reconnecting = intent.getBooleanExtra("reconnect", false);
                        playerExceptionEvent(reconnecting);
                        updateUI(reconnecting);
                    } else if ("play_started".equals(intent.getAction())) {
                        // A started stream shows the visualizer, starts the elapsed-time tick and
                        // switches the buttons to the playing state.
                        mVisualizer.show();
                        playerStartedEvent();
                        updateUI(false);
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter("stopped");
        filter.addAction("metadata");
        filter.addAction("exception");
        filter.addAction("play_started");
        registerReceiver(serviceEventsBroadcastReceiver, filter);
        // Resyncs the buttons, title and link with the service state, since events sent while the
        // screen was paused were missed.
        updateUI(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(serviceEventsBroadcastReceiver);
    }

    /**
     * Leaving this screen for good stops playback, the listener poll and the time displays, and
     * releases the wake lock taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        IcecastTimer.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        uiHandler.removeCallbacks(mUpdateTimeRunnable);
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        PlayerService.stopService(this);
        wl.release();
        prefs.edit().putBoolean("autostart", true);
        super.onDestroy();
    }

    private void start(int val) {
        // A null URL means the index is out of range or the entry has no "stream". In that case an
        // error dialog is shown, and its OK button broadcasts "stop_serice" and puts the play
        // button back.
        if (getUrl(val) == null) {
            new AlertDialog.Builder(PlayerActivity.this)
                    .setTitle(R.string.server_error)
                    .setMessage(R.string.try_later)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendBroadcast(new Intent("stop_serice"));
                                    btnPlay.setVisibility(View.VISIBLE);
                                    btnStop.setVisibility(View.INVISIBLE);
                                }
                            }).create().show();
        } else {
            txtMetaTitle.setText(R.string.loading);
            int sampleRate = getSampleRate(val);
            // When no sample rate is given, it is guessed from the stream. An MP3 stream under 64
            // kbps gets 22050 Hz and all others get 44100 Hz. Example: name "MP3 32k" with bitrate
            // "32" gives 22050; a missing bitrate parses as -1, which also gives 22050 for MP3.
            if (sampleRate == -1) {
                Log.d(TAG, "No sample rate specified");
                sampleRate = 44100;
                int bitrate = getBitrate(val);
                Log.d(TAG, "Bitrate is " + bitrate);
                if (isMp3Stream(val)) {
                    if (bitrate < 64) {
                        sampleRate = 22050;
                    } else {
                        sampleRate = 44100;
                    }
                } else {
                    sampleRate = 44100;
                }
            }
            PlayData playData = new PlayData(
                    getUrl(val),
                    getCharacterEncoding(val),
                    sampleRate);


            // The play data travels to the service in a "play" broadcast; the service answers with
            // "play_started", "exception" or "stopped".
            Intent playIntent = new Intent("play");
            playIntent.putExtra("play_data", playData);
            sendBroadcast(playIntent);
        }
    }

    private void update() {
        sendBroadcast(new Intent("metadata"));
    }

    private void stop() {
        sendBroadcast(new Intent("stop"));
    }

    private void updateUI(boolean reconnecting) {
        // The playing or stopped state sets the buttons first; the reconnecting branch below can
        // then override them and the title.
        if (PlayerService.playerStarted) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);

            customHandler.removeCallbacks(updateTimerThread);
            customHandler.post(updateTimerThread);

            playerMetadataEvent();
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
        }

        if (reconnecting) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            if (channelChanged) {
                txtMetaTitle.setText(R.string.loading);
                channelChanged = false;
            } else {
                String str = getString(R.string.reconnecting_message);
                // The reconnecting message is only written when it is not already shown, so the
                // marquee is not restarted each time.
                if (!str.equals(txtMetaTitle.getText().toString())) {
                    txtMetaTitle.setText(str);
                }
            }
        } else {
            txtMetaTitle.setText("");
        }

        // Clears the time and link fields; the elapsed-time tick redraws the time on its next run,
        // and updateSiteName refills the link.
        info.setText("");
        time.setText("");
        mLinkTextView.setText("");
        updateSiteName();
    }

    /**
     * Each getter returns its own default when the lookup throws, for example when the index is
     * out of range, and it stores val into value on success.
     */
    private String getUrl(int val) {
        String str = null;
        try {
            str = mStreamList.get(val).get("stream");
             value = val;
        } catch (Exception e) { e.getMessage();}
        return str;
    }
    private String getCharacterEncoding(int val) {
        String str = "utf-8";
        try {
            // A missing "encoding" key yields null, not "utf-8"; the default is kept only when the
            // lookup throws.
            str = mStreamList.get(val).get("encoding");
            value = val;
        } catch (Exception e) {
            e.getMessage();
        }
        return str;
    }

    private int getBitrate(int val) {
        int bitrate = -1;
        try {
            // A missing or non-numeric "bitrate" makes parseInt throw, so -1 is returned.
            bitrate = Integer.parseInt(mStreamList.get(val).get("bitrate"));
            value = val;
        } catch (Exception e) {
            e.getMessage();
        }
        return bitrate;
    }

    private int getSampleRate(int val) {
        int sampleRate = -1;
        try {
            sampleRate = Integer.parseInt(mStreamList.get(val).get("samplerate"));
            value = val;
        } catch (Exception e) {
            e.getMessage();
        }
        return sampleRate;
    }

    private boolean isMp3Stream(int val) {
        // The check ignores case, so "MP3 128" matches. It requires the entry to have a "name".
        String name = mStreamList.get(val).get("name").toLowerCase();
        return name.startsWith("mp3");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the navigation drawer from the start edge.
        if (item.getItemId() == android.R.id.home) {
            mDrawer.openDrawer(Gravity.START);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on every start, so returning from another screen resets the selection to
        // stream 0.
        Settings();
    }

    private void openTileMenuActivity() {
        ((AppCore)this.getApplicationContext()).setCurrentActivity(TileMenuActivity.class);
        // Playback stops before the menu opens, and this activity finishes, so its onDestroy also
        // stops the service.
        PlayerService.checkCall = false;
        stop();
        Intent intent = new Intent(this, TileMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void selectDrawerItem(DrawerItem item) {
        // The "all channels" item goes back to the tile menu; any other item is looked up by
        // channel name.
        if (getString(R.string.all_channels).equals(item.getItemName())) {
            openTileMenuActivity();
            return;
        }

        for (int i = 0; i < mChannelManager.getChannels().size(); i++) {
            // The first channel whose name matches is chosen. If none matches, currentChannelNum
            // stays as it was and the same channel is reloaded.
            if (mChannelManager.getChannels().get(i).getName().equals(item.getItemName())) {
                PlayerService.currentChannelNum = i;
                Log.d(DRAWER_TAG, String.format("%d channel item has been selected", i));
                break;
            }
        }
        mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();
        imgLogo.setImageBitmap( mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo() );
        channelChanged = true;
        PlayerService.checkCall = true;
        // Settings resets value to 0, so a new channel always starts with its first stream.
        Settings();
        start(value);
        mDrawer.closeDrawers();
    }

    @Override
    public void onLinksDownloaded(final String mPictureLink, Long id) {
        // With no cover link, the channel logo is restored; a cover is only loaded while playback
        // is running.
        if (mPictureLink == null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    imgLogo.setImageBitmap( mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo() );
                }
            });
        }
        else {
            if (PlayerService.playerStarted) {
                try {
                    Glide.with(this).load(mPictureLink).into(imgLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (id != null) {
            // Vote buttons appear only for a positive id on a channel that has a like API; an id
            // of 0 or below leaves mCurrentId unchanged.
            if (id > 0) {
                mCurrentId = id;
                if (mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl() != null) {
                    showVoteButtons();
                }
            }
        }
    }

    @Override
    public void onRatingResult(int like, int dislike) {
        // Once a vote is counted, the buttons are hidden and the totals are shown, so each track
        // can be voted on only once from this screen.
        hideVoteButtons();
        showRating(like, dislike);
    }

    @Override
    public void onRatingError(int like, int dislike, String message) {
        // Tells the user they have already voted on this song, then still shows the counts it
        // received.
        hideVoteButtons();
        showToast("Вы уже проголосовали за эту песню.");
        showRating(like, dislike);
    }

    void showToast(final String message) {
        // Posted to uiHandler so the toast can be requested from any thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerActivity.this, message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRatingError() {

        // In this form no counts are available, so both the rating and the vote buttons are hidden
        // before the same message is shown.
        hideRating();
        hideVoteButtons();
        showToast("Вы уже проголосовали за эту песню.");
    }
}
