/*
 * Application object that holds state shared by the app's activities. It reads three values from
 * asset files: the channel list URL, an optional image link and an optional analytics API key. It
 * also stores the downloaded channel list and builds a Retrofit API from the first channel's
 * like-API URL. The activity class to return to is kept here too. Crash reporting starts on every
 * launch, while analytics and the SSL socket setup start only when the key asset is non-empty.
 */
package ua.calteto.mgherman;

import android.app.Application;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.mirefen.MireFenApi;
import com.mirefen.Track;
import com.mirefen.WidgetSettings;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppCore extends Application {

    private static final String TAG = "AppCore";

    /**
     * Set only by parseLink; DownloadActivity passes it to its download task.
     */
    public String url;
    public String imageLink;

    private ArrayList<ChannelData> mChannels = new ArrayList<ChannelData>();
    /**
     * Becomes true on the first setChannels call and is never reset.
     */
    private boolean mGotChannels = false;
    private Class mCurrentActivity = null;

    private MireFenApi mApi;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Yandex metrica

        String api_key = getYandexMetrikaApiKey();
        if (api_key != null && api_key.length() > 0) {
            YandexMetrica.activate(getApplicationContext(), api_key);
            YandexMetrica.enableActivityAutoTracking(this);
            try {
                LinkDownloader.enableSSLSocket();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the first line of the "link" asset. An IOException logs and ends the process. An empty
     * file makes readLine return null, and the RuntimeException thrown then is not caught here, so
     * it reaches the caller.
     */
    public void parseLink() {
        Log.d(TAG, "parseLink");
        AssetManager assetManager = getAssets();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open("link")));
            String link = reader.readLine();
            reader.close();
            if (link != null) {
                url = link;
            } else {
                throw new RuntimeException("Empty link file");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            System.exit(-1);
        }
    }

    public String getImageLink() {
        Log.d(TAG, "parseImageLink");
        // The second line of the same asset is cached only when non-empty. When it is missing,
        // each call reads the asset again and returns null.
        if (imageLink == null) {
            AssetManager assetManager = getAssets();
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(assetManager.open("link")));
                reader.readLine();
                String placeholder = reader.readLine();
                reader.close();
                if (placeholder != null && placeholder.length() > 0) {
                    imageLink = placeholder;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return imageLink;
    }

    private String getYandexMetrikaApiKey() {
        Log.d(TAG, "parseApiKey");
        AssetManager assetManager = getAssets();
        BufferedReader reader;
        String api_key = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open("api_key")));
            api_key  = reader.readLine();
            reader.close();

            // An empty first line is turned into null, so a missing asset and an empty one look
            // the same to onCreate.
            if (api_key == null || api_key.length() == 0) {
                api_key = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return api_key;
    }

    public ArrayList<ChannelData> getChannels() {
        return mChannels;
    }

    public void setChannels(ArrayList<ChannelData> channels) {
        mChannels = channels;
        mGotChannels = true;
        // The list must not be empty, or get(0) throws; DownloadActivity calls this only with a
        // non-empty list.
        String apiUrl = mChannels.get(0).getmLikeApiUrl();
        if (!TextUtils.isEmpty(apiUrl)) {
            // Retrofit needs a base URL that ends in a slash, so "api" becomes "api/".
            if (!apiUrl.endsWith("/")) {
                apiUrl += "/";
            }

            final String baseUrl = apiUrl;
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            mApi = retrofit.create(MireFenApi.class);

            // Runs asynchronously. A response with a body sets the shared static placeholder image
            // from settings, resolved against baseUrl; a failure is only logged.
            mApi.getWidgetSettings(1L).enqueue(new Callback<WidgetSettings>() {
                @Override
                public void onResponse(Call<WidgetSettings> call, Response<WidgetSettings> response) {
                    WidgetSettings settings = response.body();
                    if (settings != null) {
                        Track.PLACEHOLDER_IMAGE = settings.getTrackPlaceholder(baseUrl);
                    }
                }

                @Override
                public void onFailure(Call<WidgetSettings> call, Throwable t) {
                    Log.e("AppCode", t.getMessage());
                }
            });
        } else {
            // Without a like-API URL, getMireFenApi returns null.
            mApi = null;
        }
    }

    /**
     * Stays null until setChannels sees a non-empty like-API URL on the first channel.
     */
    @Nullable
    public MireFenApi getMireFenApi() {
        return mApi;
    }

    public Class getCurrentActivity() {
        return mCurrentActivity;
    }
    public void setCurrentActivity(Class cls) {
        mCurrentActivity = cls;
    }

    public boolean gotChannels() {
        return mGotChannels;
    }
}
