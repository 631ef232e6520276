/*
 * Shows a portrait preference screen with no title bar, built from the setting XML resource. On
 * creation it also takes the stream list of the channel whose number
 * PlayerService.currentChannelNum holds, from the application's AppCore channel list.
 */
package ua.calteto.mgherman;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

public class Setting extends PreferenceActivity {

	private SharedPreferences prefs;
	private AppCore ChannelManager = null;
	private String Stream;
	private ArrayList<HashMap<String, String>> Streams = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ChannelManager = ((AppCore) this.getApplicationContext());
		
		Streams = ChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Window features must be requested before any content is installed, so this has to run
		// ahead of addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
	}

}
