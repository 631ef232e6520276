/*
 * Loading screen that downloads the channel list from AppCore.url in a background task, showing a
 * progress dialog meanwhile. It parses the list with JSONParsingChannel and stores it in AppCore,
 * then opens the player or the tile menu. On failure it shows an error dialog and closes. It also
 * starts PlayerService on creation.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DownloadActivity extends Activity {

	AppCore mAppCore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// requestWindowFeature must come before setContentView, or the platform throws.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

    	mAppCore = (AppCore)getApplicationContext();
    	// AppCore.url must already be set; ChangeActivity calls parseLink before it starts this
    	// activity.
    	new RequestTask().execute(mAppCore.url);
    	
    	Intent intent = new Intent(this, PlayerService.class);
        startService(intent);
    }
    
    class RequestTask extends AsyncTask<String, String, String>{
    	
    	JSONParsingChannel Parse;    	
    	ProgressDialog mProgressDialog;
    	/**
    	 * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
    	 */
    	boolean ERROR = false;

    	@Override
    	protected void onPreExecute() {
    		mProgressDialog = new ProgressDialog(DownloadActivity.this);
            mProgressDialog.setMessage(getString(R.string.channels_loading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
    		super.onPreExecute();
    	}

    	
        @Override
        protected String doInBackground(String... url) {

            String response = null;

            try {

            	Log.d("Main", String.format("Loading data from: %s", url[0]));

            	mProgressDialog.setProgress(5);
                
            	HttpPost post = new HttpPost(url[0]);
            	post.setHeader("Content-type", "application/json");
            	
            	mProgressDialog.setProgress(20);

            	// Jsoup fetches the page whatever its content type, with a 60 second timeout, and
            	// text() reduces it to plain text.
            	Document doc = Jsoup.connect(url[0]).ignoreContentType(true).timeout(60000).userAgent("Chrome").get();

            	mProgressDialog.setProgress(40);

            	response = doc.text();

            	mProgressDialog.setProgress(60);
            	
            	JSONArray obj = null;
            	try {
					// Keeps the text from the first '[' to the last ']' inclusive, so "a[{..}]b"
					// becomes "[{..}]". With no '[', substring(-1, 0) throws, and the outer catch
					// sets ERROR. Invalid JSON leaves obj null, and ParseChannels then throws
					// inside the same outer catch.
					obj = new JSONArray(response.substring(
                            response.indexOf("["),
                            response.lastIndexOf("]") + 1
                    ));
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            	mProgressDialog.setProgress(80);
            	
            	ArrayList<ChannelData> channels = JSONParsingChannel.ParseChannels(obj);
            	
            	// An empty list counts as an error, which also keeps setChannels from calling
            	// get(0) on an empty list.
            	if (channels.size() != 0) {
            		mAppCore.setChannels(channels);
            	} else {
            		ERROR = true;
            	}

                
            } catch (Exception e) {
            	Log.e("Main", "Error String Pars: "+e);
            	ERROR = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String t) {
        	mProgressDialog.setProgress(100);
        	mProgressDialog.cancel();

        	if (ERROR) {
        		new AlertDialog.Builder(DownloadActivity.this)
                .setTitle(R.string.error_channels_loading)
                .setMessage(R.string.check_internet_connection)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                })
                .show();
        	} else {
                boolean autostart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("autostart", false);
                // Goes straight to the player when the autostart preference is on or there is only
                // one channel; otherwise it opens the tile menu.
                Intent intent = (autostart || mAppCore.getChannels().size() == 1)?
                        new Intent(DownloadActivity.this.getBaseContext(), PlayerActivity.class)
                        : new Intent(DownloadActivity.this.getBaseContext(), TileMenuActivity.class);
                startActivity(intent);
	            finish();
        	}
            super.onPostExecute(t);
        }
    }

    /**
     * Installs an SSL socket factory that uses the platform's default trust managers.
     */
    private void installDefaultSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Null key and trust managers make SSLContext use the platform defaults. The factory then
        // becomes the default for every later HttpsURLConnection in the process.
        Log.w("MAIN", "Installing default SSL socket factory");

        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
