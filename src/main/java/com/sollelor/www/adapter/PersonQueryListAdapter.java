/*
 * Shows each person's name in R.id.title and phone in R.id.info of person_query_adapter rows,
 * adding the phone after the base class has built the row.
 */
package com.sollelor.www.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollelor.www.sandismart.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 人员列表（被监护人或紧急联系人），每行显示名字和电话，点击行由列表所在界面处理
 */
public class PersonQueryListAdapter extends NameListAdapter {

	public PersonQueryListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
		super(context, list, R.layout.person_query_adapter, R.id.title);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call reuses or inflates the row and sets the name, so only the phone is filled
		// in here.
		convertView = super.getView(position, convertView, parent);
		TextView info = (TextView) convertView.findViewById(R.id.info);
		info.setText((String) getItem(position).get("phone"));
		return convertView;
	}
}
