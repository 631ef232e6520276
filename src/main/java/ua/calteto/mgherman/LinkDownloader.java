/*
 * Fetches JSON over HTTP with Jsoup and reports the parsed results through listener interfaces
 * declared in the same class. Each download method blocks the calling thread for up to 60 seconds
 * and calls its listener on that same thread. A rating vote returns up and down counts with an
 * optional error, a picture lookup returns an image link and track id from the first search
 * result, and the guide download returns name and time entries. enableSSLSocket replaces the
 * process-wide default HTTPS socket factory.
 */
package ua.calteto.mgherman;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class LinkDownloader {

    /**
     * Posts to the given URL and expects a JSON body with integer up and down fields. Because HTTP
     * errors are ignored, the body of an error status is still parsed. An empty body calls no
     * listener method at all.
     */
    public static void sendLike(String url, final onRatingResultListener listener) {
        try {

            String ratingString = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .timeout(60000)
                    .userAgent("Chrome").post().text();

            if (ratingString != null && ratingString.length() > 0) {
                JSONObject jsonObj = new JSONObject(ratingString);
                int ratingUp = jsonObj.getInt("up");
                int ratingDown = jsonObj.getInt("down");
                String err = null;
                // The result field is optional. When it is absent, getString throws, err stays
                // null and the counts are reported as a success. A non-empty result turns the same
                // counts into an error.
                try {
                    err = jsonObj.getString("result");
                } catch (Exception ex) {
                }

                if (err != null && err.length() > 0) {
                    listener.onRatingError(ratingUp, ratingDown, err);
                } else {
                    listener.onRatingResult(ratingUp, ratingDown);
                }
            }

        } catch (Exception ex) {
            // Network failures, malformed JSON and a missing up or down field all end here and
            // report the no-argument error.
            ex.printStackTrace();
            listener.onRatingError();
        }
    }

    // Installs an SSL context that checks certificates with the platform's default trust
    // managers; host names stay checked by the platform's default verifier.
    public static void enableSSLSocket() throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(
                context.getSocketFactory());
    }

    /**
     * Reads a search result list and reports the medium image link and track id of the first entry
     * only.
     */
    public static void downloadPictureLink(String url, final onLinkDownloadedListener listener) {
        try {

            String jsonStr = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .timeout(60000)
                    .userAgent("Chrome").get().text();

            // An empty body leaves the listener uncalled.
            if (jsonStr != null && jsonStr.length() > 0) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray results = jsonObj.getJSONArray("results");
                // An empty results array makes this throw, which ends in the catch and reports
                // null for both values.
                JSONObject jo = results.getJSONObject(0);
                String imageUrl = jo.getString("img_medium_url");
                Long trackId = jo.getLong("all_music_id");
                // A blank or invalid link still reports the track id, with null in place of the
                // image. A missing key instead throws and reports null for both.
                if (imageUrl != null && imageUrl.length() > 0 && UrlValidator.isValidURL(imageUrl)) {
                    listener.onLinksDownloaded(imageUrl, trackId);
                } else {
                    listener.onLinksDownloaded(null, trackId);
                    Log.d("ContentValues", "downloadPictureLink: " + imageUrl);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.onLinksDownloaded(null, null);
        }
    }

    interface onLinkDownloadedListener {
        void onLinksDownloaded(String artWork, Long track_id);
    }

    interface onRatingResultListener {
        void onRatingResult(int ratingUp, int ratingDown);

        void onRatingError(int ratingUp, int ratingDown, String errMsg);

        void onRatingError();
    }

    interface onEpgDownloadedListener {
        void onEpgDownloaded(List<EpgItem> items);
    }

    /**
     * Loads the guide as a top-level JSON array. Every element must carry name and time strings,
     * or the whole list is dropped.
     */
    public static final void downloadEpg(final onEpgDownloadedListener listener) {
        try {

            // The system property "ua.calteto.mgherman.epg_url" points the guide at another server.
            String jsonStr = Jsoup.connect(System.getProperty("ua.calteto.mgherman.epg_url",
                    "https://a4.radioheart.ru/api/json?userlogin=demo_station&api=nexttrack&count=10"))
                    .ignoreContentType(true)
                    .timeout(60000)
                    .userAgent("Chrome").get().text();

            if (jsonStr != null && jsonStr.length() > 0) {

                JSONArray jsonObj = new JSONArray(jsonStr);
                List<EpgItem> epgs = new ArrayList<>();

                for (int i = 0; i < jsonObj.length(); i++) {
                    JSONObject jo = jsonObj.getJSONObject(i);
                    EpgItem item = new EpgItem();
                    item.setName(jo.getString("name"));
                    item.setTime(jo.getString("time"));
                    epgs.add(item);
                }

                // Reached only with a fully parsed list, which is empty for an empty array. On any
                // failure the exception is printed and the listener is never called.
                listener.onEpgDownloaded(epgs);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
