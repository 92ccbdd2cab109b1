/*
 * Shows a back button and two rows, each row opening its own settings screen through one onClick
 * switch on the view id.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * 设置--时间：主机时间校准和布防时间段两个入口
 */
public class TimeActivity extends Activity implements View.OnClickListener {

	private RelativeLayout timeAdjustTime;
	private RelativeLayout timeDefenceStartLayout;
	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_activity);
		timeAdjustTime = (RelativeLayout) findViewById(R.id.timeAdjustTime);
		timeDefenceStartLayout = (RelativeLayout) findViewById(R.id.timeDefenceStartLayout);
		back = (Button) findViewById(R.id.back);

		timeAdjustTime.setOnClickListener(this);
		timeDefenceStartLayout.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves all three views, so a new clickable view needs both a
		// setOnClickListener call in onCreate and a case here.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// 主机时间校准
		case R.id.timeAdjustTime:
			// This screen stays on the back stack under the one it starts, so pressing back
			// returns here.
			Intent intent = new Intent(this, TimeAdjustActivity.class);
			startActivity(intent);
			break;
		// 布防时间段
		case R.id.timeDefenceStartLayout:
			Intent intent2 = new Intent(this, TimeDefenceZoneActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}
}
