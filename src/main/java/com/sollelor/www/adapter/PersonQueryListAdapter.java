package com.sollelor.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollelor.www.sandismart.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 人员列表（被监护人或紧急联系人），每行显示名字和电话，点击行由列表所在界面处理
 */
public class PersonQueryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> list;

	public PersonQueryListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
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
		HashMap<String, Object> map = list.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView info = (TextView) convertView.findViewById(R.id.info);
		title.setText((String) map.get("name"));
		info.setText((String) map.get("phone"));
		return convertView;
	}
}
