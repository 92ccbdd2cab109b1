/*
 * About screen with four headings. Tapping a heading shows or hides its own content text, and the
 * back button closes the screen.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class MoreAboutActivity extends Activity {

	/**
	 * The content views are kept as fields because the click listeners read and change them after
	 * onCreate returns. The heading views are only needed inside onCreate.
	 */
	private TextView aboutCompanyContent;
	private TextView aboutContactContent;
	private TextView aboutHardwareContent;
	private TextView aboutSoftwareContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_activity);
		Button back = (Button) findViewById(R.id.back);
		TextView aboutCompany = (TextView) findViewById(R.id.aboutCompany);
		aboutCompanyContent = (TextView) findViewById(R.id.aboutCompanyContent);
		TextView aboutContact = (TextView) findViewById(R.id.aboutContact);
		aboutContactContent = (TextView) findViewById(R.id.aboutContactContent);
		TextView aboutHardware = (TextView) findViewById(R.id.aboutHardware);
		aboutHardwareContent = (TextView) findViewById(R.id.aboutHardwareContent);
		TextView aboutSoftware = (TextView) findViewById(R.id.aboutSoftware);
		aboutSoftwareContent = (TextView) findViewById(R.id.aboutSoftwareContent);

		aboutCompany.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE. A shown
				// section becomes GONE, which also frees its layout space. The other three
				// listeners follow the same rule for their own section.
				if (aboutCompanyContent.getVisibility() == View.VISIBLE)
					aboutCompanyContent.setVisibility(View.GONE);
				else
					aboutCompanyContent.setVisibility(View.VISIBLE);
			}
		});
		aboutContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aboutContactContent.getVisibility() == View.VISIBLE)
					aboutContactContent.setVisibility(View.GONE);
				else
					aboutContactContent.setVisibility(View.VISIBLE);

			}
		});
		aboutHardware.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aboutHardwareContent.getVisibility() == View.VISIBLE)
					aboutHardwareContent.setVisibility(View.GONE);
				else
					aboutHardwareContent.setVisibility(View.VISIBLE);

			}
		});
		aboutSoftware.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aboutSoftwareContent.getVisibility() == View.VISIBLE)
					aboutSoftwareContent.setVisibility(View.GONE);
				else
					aboutSoftwareContent.setVisibility(View.VISIBLE);

			}
		});

		// Finishing returns to whichever screen started this one.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
