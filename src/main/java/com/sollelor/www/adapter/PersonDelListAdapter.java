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
 * 删除人员的列表，每行显示名字和删除标记，点击行由列表所在界面处理
 */
public class PersonDelListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> list;

	public PersonDelListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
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
			convertView = inflater.inflate(R.layout.custom_title, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.title_left_text);
		name.setText((String) list.get(position).get("name"));
		return convertView;
	}
}
