package com.sollelor.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollelor.www.sandismart.R;

import java.util.List;
import java.util.Map;

/**
 * 查询在家人员的列表，每行显示一个人的名字（"name"）
 */
public class MainQueryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public MainQueryListAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = inflater.inflate(R.layout.home_query_adapter, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText((String) list.get(position).get("name"));
		return convertView;
	}
}
