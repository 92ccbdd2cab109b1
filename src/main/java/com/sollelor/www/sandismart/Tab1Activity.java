/*
 * Shows the sandi_activity layout with a fixed example sentence in its example_tv view and does
 * nothing else.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Tab1Activity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sandi_activity);
		((TextView) findViewById(R.id.example_tv))
				.setText("This is Example 1 Activity");
	}

}
