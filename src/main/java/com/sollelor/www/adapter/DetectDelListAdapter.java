/*
 * Shows detector names in the title_left_text view of custom_title rows, with the rows built by
 * the name-only rendering inherited from NameListAdapter, and keeps the Bluetooth service it was
 * given.
 */
package com.sollelor.www.adapter;

import android.content.Context;

import com.sollelor.www.sandismart.R;
import com.sollelor.www.util.BluetoothChatService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 删除探测器的列表，每行显示探测器名称和删除标记，点击行由列表所在界面处理
 */
public class DetectDelListAdapter extends NameListAdapter {

	private BluetoothChatService service;

	public DetectDelListAdapter(Context context, ArrayList<HashMap<String, Object>> list,
			BluetoothChatService service) {
		super(context, list, R.layout.custom_title, R.id.title_left_text);
		this.service = service;
	}
}
