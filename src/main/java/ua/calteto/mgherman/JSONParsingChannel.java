/*
 * Turns a JSON array of channel objects into ChannelData objects. Each object's "channels" array
 * is parsed into stream maps, and streams missing a field are skipped. Channels that lack a
 * required field, or end up with no streams, are left out. Building each ChannelData also
 * downloads its logo.
 */
package ua.calteto.mgherman;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsingChannel {

    private static final String TAG = "JSONParsingChannel";

    private static final String TAG_STREAMS = "channels";
    private static final String TAG_CHANNEL_NAME = "title";
    private static final String TAG_LOGO_URL = "logo_url";
    private static final String TAG_CHANNEL_DESCRIPTION = "description";
    private static final String TAG_STREAM_URL = "stream_url";
    private static final String TAG_TYPE = "s_type";
    private static final String TAG_FORMAT = "s_format";
    private static final String TAG_BITRATE = "bitrate";
    private static final String TAG_ENCODING = "encoding";
    private static final String TAG_URL = "url";

	public JSONParsingChannel() {

	}

    /**
     * title, logo_url, description and channels are required; if one is missing, a JSONException
     * skips only that channel. history_url, url and api_url are optional and become null when
     * absent. A null array throws to the caller.
     */
    public static ArrayList<ChannelData> ParseChannels(JSONArray jsonArrayChannels) {
        ArrayList<ChannelData> channels = new ArrayList<>();
        JSONObject jsonObjectChannel = null;
        for (int i = 0; i < jsonArrayChannels.length(); i++) {
            try {
                jsonObjectChannel = jsonArrayChannels.getJSONObject(i);
                String history_api_url = null;
                try {
                    // getString throws when the key is missing, so each optional field falls back
                    // to null.
                    history_api_url = jsonObjectChannel.getString("history_url");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String url = null;
                try {
                    url = jsonObjectChannel.getString(TAG_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String api_url = null;
                try {
                    api_url = jsonObjectChannel.getString("api_url");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ChannelData channel = new ChannelData(
                        jsonObjectChannel.getString(TAG_CHANNEL_NAME),
                        jsonObjectChannel.getString(TAG_LOGO_URL),
                        jsonObjectChannel.getString(TAG_CHANNEL_DESCRIPTION),
                        history_api_url,
                        api_url,
                        url,
                        ParseStreams(jsonObjectChannel.getJSONArray(TAG_STREAMS))
                );
                // A channel whose streams all failed to parse is dropped.
                if (channel.getStreams().size() != 0) {
                    channels.add(channel);
                }
                Log.d(TAG,
                        "Channel " +  jsonObjectChannel.getString(TAG_CHANNEL_NAME) + " has been parsed");
            } catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        return channels;
    }
    
    private static ArrayList<HashMap<String, String>> ParseStreams(JSONArray jsonArrayStreams) {

        ArrayList<HashMap<String, String>> listHashMapStreams = new ArrayList<>();
		
		// A stream that fails to parse is skipped silently, so a channel keeps only its complete
		// streams.
		for (int i = 0; i < jsonArrayStreams.length(); i++) {
			try {
				listHashMapStreams.add(
                        ParseStream(jsonArrayStreams.getJSONObject(i))
                );
			} catch (JSONException e) {

			}
		}
		
		return listHashMapStreams;
	}
    
    /**
     * Every one of stream_url, s_type, s_format, bitrate and encoding must be present, or the
     * JSONException discards the whole stream. The display name joins format and bitrate, so "mp3"
     * and "128" give "mp3 128 kbps".
     */
    private static HashMap<String, String> ParseStream(JSONObject jsonObjectStream) throws JSONException {

        HashMap<String,String> stream = new HashMap<String, String>();
		
		try {
            stream.put("stream", jsonObjectStream.getString(TAG_STREAM_URL));
            stream.put("type", jsonObjectStream.getString(TAG_TYPE));
            stream.put("name", jsonObjectStream.getString(TAG_FORMAT)
                    + " " + jsonObjectStream.getString(TAG_BITRATE)
                    + " " + "kbps");
            stream.put("type", jsonObjectStream.getString(TAG_TYPE));
            stream.put(TAG_BITRATE, jsonObjectStream.getString(TAG_BITRATE));
            stream.put(TAG_ENCODING, jsonObjectStream.getString(TAG_ENCODING));
            // Adds a status-page URL for two server types: an icecast stream URL ending in "/live"
            // gets "/live/status.xsl", and shoutcast1 gets "/7.html". Other types get no listener
            // key.
            if (jsonObjectStream.getString(TAG_TYPE).equals("icecast")) {
                stream.put("listener", jsonObjectStream.getString(TAG_STREAM_URL) +
                        "/status.xsl");
            } else if (jsonObjectStream.getString(TAG_TYPE).equals("shoutcast1")) {
                stream.put("listener", jsonObjectStream.getString(TAG_STREAM_URL) +
                        "/7.html");
            }
            Log.d(TAG, "Stream " + stream.get("name") + " has been parsed");
		} catch (JSONException e) {
			throw e;
		}
		
		return stream;
	}
}
