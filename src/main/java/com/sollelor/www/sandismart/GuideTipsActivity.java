/*
 * Shows the guide tips screen and opens the BluetoothChat activity when its next button is tapped.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class GuideTipsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_tips_activity);
		
		Button guideTipsNext = (Button) findViewById(R.id.guideTipsNext);
		guideTipsNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideTipsActivity.this, BluetoothChat.class);
				// This activity is not finished here, so pressing Back from BluetoothChat returns
				// to the tips screen.
				startActivity(intent);
			}
		});
	}
	
}
