/*
 * Entry screen that reloads the list URL from assets and then forwards the user. If channels are
 * already loaded, it brings the remembered activity to the front; otherwise it starts
 * DownloadActivity. Either way it closes itself.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChangeActivity extends Activity {

   AppCore mAppCore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppCore = (AppCore)getApplicationContext();
        mAppCore.parseLink();
        Intent intent;
        if (mAppCore.gotChannels()) {
            intent = new Intent(getBaseContext(), mAppCore.getCurrentActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(getBaseContext(), DownloadActivity.class);
        }
        startActivity(intent);
        finish();
    }

}
