/*
 * Extends the name list so each detector row also shows its "num" value in R.id.info and opens
 * DetectAlterNameActivity from the row's edit view. NameListAdapter.getView runs first to reuse or
 * inflate the row and set the name, so the extra views are found in that same row.
 */
package com.sollelor.www.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollelor.www.sandismart.DetectAlterNameActivity;
import com.sollelor.www.sandismart.R;

import java.util.List;
import java.util.Map;

/**
 * 探测器列表，每行显示名称和编号，点击修改打开DetectAlterNameActivity
 */
public class DetectAlterListAdapter extends NameListAdapter {

	private Context context;

	public DetectAlterListAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.person_query_adapter, R.id.title);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		final Map<String, Object> map = getItem(position);
		TextView info = (TextView) convertView.findViewById(R.id.info);
		TextView personItemEdit = (TextView) convertView.findViewById(R.id.personItemEdit);
		// The value is cast to String, so "num" must be stored as a String in every row map.
		info.setText((String) map.get("num"));
		// 修改名称：带上DetectAlterNameActivity读取的id、name、num、detectType
		personItemEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each getView call sets a new listener that captures the map for that position,
				// so a recycled row always edits the detector it now shows.
				Intent intent = new Intent(context, DetectAlterNameActivity.class);
				intent.putExtra("id", (Integer) map.get("id"));
				intent.putExtra("name", (String) map.get("name"));
				intent.putExtra("num", (String) map.get("num"));
				intent.putExtra("detectType", (String) map.get("detectType"));
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
