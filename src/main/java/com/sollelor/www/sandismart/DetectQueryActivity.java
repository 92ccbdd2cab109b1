/*
 * Shows the detectors stored in the local database and opens the screens for adding or deleting
 * them. Each onStart clears and refills detectList from a database query, then refreshes the
 * adapter, so returning from either screen shows the current rows. The delete screen receives the
 * list as an intent extra. composeSearchData turns a received field array into a quoted code list.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sollelor.www.adapter.DetectAlterListAdapter;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetectQueryActivity extends Activity implements View.OnClickListener {

	private DetectQueryActivity context;
	private int i = 0;
	private BluetoothChatService service;
	private final String TAG = "DetectQueryActivity";
	private final boolean D = true;
	/**
	 * Field value that composeSearchData matches against each examined element of the received
	 * array.
	 */
	private String ALREADYCONFIG = "01";
	private ListView personQueryNomal;
	private DetectAlterListAdapter queryListAdapter;
	private String pwd;
	private Button personQueryAdd, personQueryDel;
	private DatabaseUtil dbUtil;

	/**
	 * Each entry is a HashMap with keys id, name, num and detectType. DetectDelActivity casts the
	 * extra back to a list of HashMaps and reads these keys, so both the type and the keys must
	 * stay.
	 */
	ArrayList<Map<String, Object>> detectList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_query_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		dbUtil = DatabaseUtil.getInstance();

		personQueryNomal = (ListView) findViewById(R.id.personQueryNomal);
		personQueryAdd = (Button) findViewById(R.id.personQueryAdd);
		personQueryDel = (Button) findViewById(R.id.personQueryDel);
		queryListAdapter = new DetectAlterListAdapter(this, detectList);
		personQueryNomal.setAdapter(queryListAdapter);

		Button back = (Button) findViewById(R.id.back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		personQueryAdd.setOnClickListener(this);
		personQueryDel.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		
		// Clearing first keeps rows from being added twice each time the activity restarts.
		if (detectList.size() > 0) {
			detectList.clear();
		}
		dbUtil.open(DetectQueryActivity.this);
		Cursor cursor = dbUtil.queryDetectWithCondition();
		// A null cursor leaves the list empty, but the adapter is still refreshed below.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String code = cursor.getString(cursor
						.getColumnIndex("detectcode"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String num = cursor.getString(cursor
						.getColumnIndex("detectnum"));
				String detectType = cursor.getString(cursor
						.getColumnIndex("detecttype"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("name", name);
				map.put("num", num);
				map.put("detectType", detectType);
				System.out.println("map:"+map);
				detectList.add(map);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		dbUtil.close();
		
		queryListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.personQueryAdd:
			Intent addIntent = new Intent(DetectQueryActivity.this,
					CaptureActivity.class);
			addIntent.putExtra("DetectQueryActivity", true);
			startActivity(addIntent);
			break;
		case R.id.personQueryDel:
			Intent delIntent = new Intent(DetectQueryActivity.this,
					DetectDelActivity.class);
			// The whole list goes to the delete screen as a Serializable extra; the reload in
			// onStart then shows any deletions made there.
			delIntent.putExtra("list", detectList);
			startActivity(delIntent);
			break;

		default:
			break;
		}
	}

	/**
	 * Requires receive to hold non-null elements up to index end. For start 7, end 9, and "01" at
	 * indices 7 and 9, it collects 1 and 3 and returns '01','03'. It returns an empty string when
	 * nothing matches.
	 */
	public String composeSearchData(int start, int end, String[] receive) {
		String tempCode = "";
		List<Integer> list = new ArrayList<Integer>();
		for (int i = start; i <= end; i++) {
			if (receive[i].equals(ALREADYCONFIG)) {
				// Each matching index is shifted down by 6 before it is stored.
				list.add(i - 6);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			// Only the last code is written without a trailing comma, so the result is a
			// comma-separated list.
			if (i == list.size() - 1) {
				tempCode = tempCode + "'0" + list.get(i) + "'";
			} else {
				tempCode = tempCode + "'0" + list.get(i) + "',";
			}
		}
		return tempCode;
	}

}
