/*
 * Binds each map's "name" into R.id.title of home_query_adapter rows and leaves all row building
 * to NameListAdapter.
 */
package com.sollelor.www.adapter;

import android.content.Context;

import com.sollelor.www.sandismart.R;

import java.util.List;
import java.util.Map;

/**
 * 查询在家人员的列表，每行显示一个人的名字（"name"）
 */
public class MainQueryListAdapter extends NameListAdapter {

	public MainQueryListAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.home_query_adapter, R.id.title);
	}
}
