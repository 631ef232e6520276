/*
 * Value object for one channel: name, description, site, like-API and history-API URLs, and its
 * stream list. The constructor also downloads and decodes the channel logo, which blocks the
 * calling thread.
 */
package ua.calteto.mgherman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelData {

    private static final String TAG = "ChannelData";

    /**
     * One map per stream, built by JSONParsingChannel with the keys stream, type, name, bitrate,
     * encoding and, for some types, listener.
     */
    private ArrayList<HashMap<String,String>> mStreams;
    private String mName;
    private String mSiteUrl;
    private String mDescription;
    private String mLikeApiUrl;
    private String mHistoryApiUrl;
    private Bitmap mLogo;

    public String getName() {
        return mName;
    }

    public String getmSiteUrl() {
        return mSiteUrl;
    }

    public void setmSiteUrl(String mSiteUrl) {
        this.mSiteUrl = mSiteUrl;
    }

    public ChannelData (String name, String logourl,
                        String description, String history_api_url, String api_url, String site_url,
                        ArrayList<HashMap<String,String>> streams)
    {
        mName = name;
        mStreams = streams;
        mDescription = description;
        mLikeApiUrl = api_url;
        mHistoryApiUrl = history_api_url;
        mSiteUrl = site_url;

        try {
            // A network read on the calling thread; DownloadActivity builds channels inside
            // doInBackground. Any failure is logged and leaves mLogo null.
            InputStream logoStream = new URL(logourl).openStream();
            mLogo = BitmapFactory.decodeStream(logoStream);
            logoStream.close();
            Log.d(TAG, "Channel logo (" + logourl + ") has been downloaded");
        } catch (Exception e) {
            Log.e("Error getting Logo", e.getMessage());
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap<String, String>> getStreams() {
        return mStreams;
    }

    public String getmHistoryApiUrl() {
        return mHistoryApiUrl;
    }

    public void setmHistoryApiUrl(String mHistoryApiUrl) {
        this.mHistoryApiUrl = mHistoryApiUrl;
    }

    public String getmLikeApiUrl() {
        return mLikeApiUrl;
    }

    public void setmLikeApiUrl(String mLikeApiUrl) {
        this.mLikeApiUrl = mLikeApiUrl;
    }

    /**
     * Null when the download failed or the data could not be decoded as an image.
     */
    public Bitmap getLogo() {
        return mLogo;
    }

    public String getDescription() {
        return mDescription;
    }
}
