/*
 * Screen with no content: onCreate only calls the superclass and sets no layout.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;

public class MoreCompanyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
