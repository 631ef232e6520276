/*
 * Activity that finishes itself right in onCreate, so launching it leaves no screen of its own.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.os.Bundle;

public class Notifications extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }
}
