/*
 * Keeps one MediaPlayer for the stream named by a "play" broadcast, retries it after errors, and
 * reads its titles on a separate thread. A play releases whatever was open, stores the PlayData
 * and calls open(), which prepares asynchronously; onPrepared starts the sound, attaches the
 * shared visualizer and starts a MetadataReader, while an error or completion goes to failed(),
 * which either posts a delayed open() or gives up. release() is the teardown used by stop, switch,
 * failure and onDestroy. Screens read the public static fields, and retries and title updates are
 * posted to the main looper.
 */
package ua.calteto.mgherman;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mirefen.BarVisualizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

/**
 * Plays the chosen stream and reads its ICY title. The screens drive it with the broadcasts "play",
 * "stop" and "stop_serice", and it answers with "play_started", "metadata", "stopped" and
 * "exception".
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";

    /** Retries of a dropped or failed stream while the user still wants it playing. */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2000;

    /** The channel shown. */
    public static int currentChannelNum = 0;
    /** Sound is playing. */
    public static boolean playerStarted = false;
    /** The user wants the stream playing: set on play, cleared on stop. */
    public static boolean checkCall = false;
    /** SystemClock.uptimeMillis() when playback started. */
    public static long startTime = 0;
    /** The stream's current title. */
    public static String title = "";
    /** The last stop came from the user, so it is no error. */
    public static boolean stoppedByUser = false;

    /**
     * Static so a screen can hand its view over without binding; it may be null, and each use
     * checks for that.
     */
    private static BarVisualizer sVisualizer;

    /**
     * Retries and title updates are posted here, so they change the player and the static fields
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private PlayData mPlayData;
    /**
     * Failed attempts since the last successful prepare; play() and onPrepared reset it.
     */
    private int mRetries;
    private MetadataReader mMetadataReader;

    /**
     * Posted by failed() and removed by release(), so a stop or a new play cancels a pending
     * reopen.
     */
    private final Runnable mRetry = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("play".equals(intent.getAction())) {
                play((PlayData) intent.getParcelableExtra("play_data"));
            } else {
                // "stop" from the stop button, "stop_serice" from the server-error dialog.
                checkCall = false;
                stoppedByUser = true;
                // Cancels any pending retry, closes the title socket and frees the player before
                // the screens hear "stopped".
                release();
                send("stopped", false);
            }
        }
    };

    public static void setVisualizer(BarVisualizer visualizer) {
        sVisualizer = visualizer;
    }

    /**
     * Stops playback and the service.
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, PlayerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only these three actions arrive, so the else branch of mReceiver handles both stop
        // actions.
        IntentFilter filter = new IntentFilter("play");
        filter.addAction("stop");
        filter.addAction("stop_serice");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late "play" cannot open a new player after release().
        unregisterReceiver(mReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void play(PlayData playData) {
        // Checked before release() nulls mPlayer; a switch sends "stopped" with reconnect true,
        // while the user's stop sends false.
        boolean replacing = mPlayer != null;
        release();
        if (replacing) {
            send("stopped", true);
        }
        stoppedByUser = false;
        mPlayData = playData;
        mRetries = 0;
        open();
    }

    private void open() {
        // Captured so this attempt's reader uses the PlayData it was opened with, even if a later
        // play() replaces mPlayData.
        final PlayData playData = mPlayData;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // A successful prepare gives a later drop a fresh set of MAX_RETRIES.
                mRetries = 0;
                playerStarted = true;
                startTime = SystemClock.uptimeMillis();
                if (sVisualizer != null) {
                    // The visualizer follows each new player's session; release() freed the
                    // previous one.
                    sVisualizer.setAudioSessionId(mp.getAudioSessionId());
                }
                // Titles are read over a second connection, opened only once sound plays.
                mMetadataReader = new MetadataReader(playData);
                mMetadataReader.start();
                send("play_started", false);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Stream error " + what + "/" + extra);
                failed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and failed() runs once per error.
                return true;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A live stream that ends counts as a drop and takes the same retry path.
                failed();
            }
        });
        try {
            mPlayer.setDataSource(playData.url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + playData.url, e);
            // A throw from setDataSource or prepareAsync takes the same path as an asynchronous
            // error.
            failed();
        }
    }

    /**
     * The stream dropped or could not be opened: it is tried again while the user wants it, and
     * given up after MAX_RETRIES.
     */
    private void failed() {
        // Releasing first means a retry starts from no player, and it removes any older mRetry
        // before a new one is posted.
        release();
        // With checkCall set, failures 1 to 3 each send "exception" with reconnect true and reopen
        // after 2 s, and the fourth sends reconnect false and stops; without checkCall it gives up
        // at once.
        if (checkCall && mRetries < MAX_RETRIES) {
            mRetries++;
            send("exception", true);
            mHandler.postDelayed(mRetry, RETRY_DELAY_MS);
        } else {
            send("exception", false);
        }
    }

    /**
     * Each part checks for null, so a second call does nothing for parts already released.
     */
    private void release() {
        mHandler.removeCallbacks(mRetry);
        if (mMetadataReader != null) {
            // Closing the reader's socket ends its blocked read, so the thread exits.
            mMetadataReader.finish();
            mMetadataReader = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (sVisualizer != null) {
            sVisualizer.release();
        }
        playerStarted = false;
    }

    private void send(String action, boolean reconnect) {
        // Every broadcast carries "reconnect"; true marks a retry or a switch in progress.
        sendBroadcast(new Intent(action).putExtra("reconnect", reconnect));
    }

    /**
     * Reads the titles of a stream as an ICY client does: asks for metadata with "Icy-MetaData: 1",
     * then after every icy-metaint bytes of audio reads one length byte and that many 16-byte
     * blocks holding StreamTitle='…'; in the stream's character encoding. A plain socket, as
     * SHOUTcast answers "ICY 200 OK", and closing it ends a blocked read at once.
     */
    private class MetadataReader extends Thread {

        private final PlayData mData;
        /**
         * Volatile because finish() runs on the main thread while run() stores the socket on this
         * thread.
         */
        private volatile Socket mSocket;
        private volatile boolean mFinished;

        MetadataReader(PlayData data) {
            super("MetadataReader");
            mData = data;
        }

        void finish() {
            // Set before mSocket is read: if run() has not stored its socket yet, it sees
            // mFinished right after storing it and returns, and its finally closes the socket.
            mFinished = true;
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(TAG, "Closing " + mData.url + ": " + e);
                }
            }
        }

        @Override
        public void run() {
            try {
                URL url = new URL(mData.url);
                mSocket = url.getProtocol().equals("https") ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                if (mFinished) {
                    return;
                }
                // getPort() is -1 when the URL names no port, so http falls back to 80 and https
                // to 443.
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                mSocket.connect(new InetSocketAddress(url.getHost(), port), 10000);
                // getFile() keeps the query; an address with no path requests "/".
                String path = url.getFile().isEmpty() ? "/" : url.getFile();
                OutputStream out = mSocket.getOutputStream();
                // Icy-MetaData: 1 asks the server to interleave title blocks with the audio.
                out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getAuthority()
                        + "\r\nIcy-MetaData: 1\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                // Headers and audio are read through this one buffered stream; a second reader
                // would lose the bytes already buffered past the headers.
                DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                int metaInt = 0;
                // The status line passes through this loop as well and matches nothing; the first
                // empty line ends the headers.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("icy-metaint:")) {
                        // A value that is not a number throws NumberFormatException, which the
                        // catch below takes.
                        metaInt = Integer.parseInt(line.substring("icy-metaint:".length()).trim());
                    }
                }
                if (metaInt <= 0) {
                    Log.d(TAG, "The stream sends no titles");
                    return;
                }
                Charset charset = charset(mData.metadataCharEnc);
                byte[] audio = new byte[metaInt];
                String lastTitle = null;
                while (!mFinished) {
                    in.readFully(audio);
                    // A length byte of 2 means 32 bytes follow; 0 means none and gives no title;
                    // the most is 255 × 16 = 4080.
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    final String streamTitle = parseTitle(new String(metadata, charset));
                    // Only changes are posted, so repeated blocks with the same title send one
                    // "metadata".
                    if (streamTitle != null && !streamTitle.equals(lastTitle)) {
                        lastTitle = streamTitle;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, since a stop may come between
                                // the post and its run.
                                if (!mFinished) {
                                    title = streamTitle;
                                    send("metadata", false);
                                }
                            }
                        });
                    }
                }
            } catch (IOException | RuntimeException e) {
                // After finish() the closed socket makes the read throw; that is expected and not
                // logged.
                if (!mFinished) {
                    Log.w(TAG, "Titles of " + mData.url + " ended: " + e);
                }
            } finally {
                // Closes the socket and marks the reader finished on every exit.
                finish();
            }
        }
    }

    /** One header line, read as ISO-8859-1, without its line end. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Each byte becomes one char, which reads the line as ISO-8859-1; dropping "\r" lets both
        // CRLF and LF end a line.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException("The stream ended in its headers");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Charset charset(String name) {
        try {
            // Unknown, unsupported, malformed or null names throw runtime exceptions here and fall
            // back to UTF-8.
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return Charset.forName("UTF-8");
        }
    }

    /**
     * The title in "StreamTitle='Artist - Title';", or null when the block holds none.
     */
    static String parseTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        // "StreamTitle='A - B';StreamUrl='';" gives "A - B"; without a closing "';", the rest is
        // taken and trim() strips trailing padding such as NUL bytes.
        return end < 0 ? metadata.substring(start).trim() : metadata.substring(start, end);
    }
}
