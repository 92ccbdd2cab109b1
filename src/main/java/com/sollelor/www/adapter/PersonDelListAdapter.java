/*
 * Lists person names in the title_left_text view of custom_title rows and leaves all row building
 * to NameListAdapter.
 */
package com.sollelor.www.adapter;

import android.content.Context;

import com.sollelor.www.sandismart.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 删除人员的列表，每行显示名字和删除标记，点击行由列表所在界面处理
 */
public class PersonDelListAdapter extends NameListAdapter {

	public PersonDelListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
		super(context, list, R.layout.custom_title, R.id.title_left_text);
	}
}
