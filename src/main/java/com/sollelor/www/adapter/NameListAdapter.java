/*
 * Base adapter for lists whose rows are maps. It inflates the given layout only when the list
 * hands back no view to reuse, and writes the map's "name" into the view with id nameId.
 * Subclasses choose the layout and ids, and may call super.getView before filling more views in
 * the same row.
 */
package com.sollelor.www.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 以Map为行数据的列表：每行由layout生成，名字（"name"）显示在nameId上
 */
public class NameListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<? extends Map<String, Object>> list;
	private final int layout;
	private final int nameId;

	public NameListAdapter(Context context, List<? extends Map<String, Object>> list, int layout,
			int nameId) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
		this.nameId = nameId;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a place in the list rather than a
		// particular map.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the returned row itself; passing
			// parent still lets the layout's own parameters apply.
			convertView = inflater.inflate(layout, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(nameId);
		name.setText((String) getItem(position).get("name"));
		return convertView;
	}
}
