package ua.calteto.mgherman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener {

	private Button btnEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Orientation and the no-title feature are set before setContentView, which the window
		// feature requires.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_avtivity);
		
		AppCore appCore = (AppCore)getApplicationContext();

		// PlayerService.currentChannelNum must be a valid index into the loaded list, or get
		// throws and the screen fails to open.
		ChannelData chanel = appCore.getChannels().get(PlayerService.currentChannelNum);

		this.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

		btnEmail = findViewById(R.id.email_second);
		btnEmail.setOnClickListener(this);
		TextView textViewInfo = findViewById(R.id.info);
		textViewInfo.setText(chanel.getDescription());
        final TextView textViewCopyright = findViewById(R.id.copyright_notice);
        textViewCopyright.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
        // One handler serves both views, chosen by view id; clicks from other ids do nothing.
        switch (v.getId()) {
            case R.id.email_second:
                Intent email= new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mailto:" + getString(R.string.brand_email)));
                startActivity(email);
                break;
            case R.id.copyright_notice:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mirefen_website)));
                startActivity(intent);
                break;
        }
	}

}
