/*
 * Reads every warning row from the database once in onCreate and shows each row's time and name
 * through a SimpleAdapter; the list is not reloaded while the screen stays open.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sollelor.www.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多--报警记录：列出UrgencyHandlerActivity记下的报警时间和位置
 */
public class UrgencyRecordActivity extends Activity {

	private final String TAG = "UrgencyRecordActivity";
	private ListView personQueryNomal;
	private DatabaseUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urgency_record_activity);
		dbUtil = DatabaseUtil.getInstance();
		personQueryNomal = (ListView) findViewById(R.id.personQueryNomal);
		Button back = (Button) findViewById(R.id.back);

		// Keys and view ids pair up by position: KEY_WARN_TIME goes to actionTimeTitle and
		// KEY_WARN_NAME to urgencyPosition, so the map keys built in getWarnData must match these.
		SimpleAdapter adapter = new SimpleAdapter(this, getWarnData(), R.layout.urgency_record_adapter,
				new String[] { DatabaseUtil.KEY_WARN_TIME, DatabaseUtil.KEY_WARN_NAME },
				new int[] { R.id.actionTimeTitle, R.id.urgencyPosition });
		personQueryNomal.setAdapter(adapter);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 报警记录数据源
	 */
	private List<Map<String, Object>> getWarnData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The database is opened here and closed after the cursor, so each call opens and closes
		// its own connection.
		dbUtil.open(this);
		Cursor cursor = dbUtil.queryWarnAll();
		// moveToNext starts before the first row, so an empty table gives an empty list and an
		// empty screen.
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(DatabaseUtil.KEY_WARN_TIME, cursor.getString(cursor.getColumnIndex(DatabaseUtil.KEY_WARN_TIME)));
			map.put(DatabaseUtil.KEY_WARN_NAME, cursor.getString(cursor.getColumnIndex(DatabaseUtil.KEY_WARN_NAME)));
			list.add(map);
		}
		cursor.close();
		dbUtil.close();
		Log.i(TAG, "报警记录:" + list.size());
		return list;
	}
}
