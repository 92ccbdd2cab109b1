package com.sollelor.www.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollelor.www.sandismart.DetectAlterNameActivity;
import com.sollelor.www.sandismart.R;

import java.util.List;
import java.util.Map;

/**
 * 探测器列表，每行显示名称和编号，点击修改打开DetectAlterNameActivity
 */
public class DetectAlterListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public DetectAlterListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.person_query_adapter, parent, false);
		}
		final Map<String, Object> map = list.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView info = (TextView) convertView.findViewById(R.id.info);
		TextView personItemEdit = (TextView) convertView.findViewById(R.id.personItemEdit);
		title.setText((String) map.get("name"));
		info.setText((String) map.get("num"));
		// 修改名称：带上DetectAlterNameActivity读取的id、name、num、detectType
		personItemEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
