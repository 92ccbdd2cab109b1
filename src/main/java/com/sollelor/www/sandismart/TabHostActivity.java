/*
 * Template for bottom-tab screens. onCreate calls prepare, then adds the optional top view, then
 * builds one tab for each index from 0 to getTabItemCount()-1 through the abstract getters. Each
 * tab's indicator is a freshly inflated api_tab_item, and its content is the activity started by
 * that tab's Intent.
 */
package com.sollelor.www.sandismart;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 底部标签页的主框架。子类在prepare中准备标签数据，再通过下面几个方法给出每个标签的文字、
 * 标识和打开的界面。
 */
public abstract class TabHostActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_tab_host);
		// 子类在这里准备标签数据，之后才能取标签的个数和内容
		prepare();
		initTop();
		initTabSpec();
	}

	/**
	 * 标签上方的视图，getTop返回null时不加
	 */
	private void initTop() {
		View child = getTop();
		if (child != null) {
			LinearLayout tabTop = (LinearLayout) findViewById(R.id.tab_top);
			tabTop.addView(child);
		}
	}

	/**
	 * 按getTabItemCount添加标签，每个标签的指示视图是api_tab_item
	 */
	private void initTabSpec() {
		TabHost tabHost = getTabHost();
		LayoutInflater inflater = getLayoutInflater();
		// The count is read once, after prepare, and each getter is then called with every index
		// below it.
		int count = getTabItemCount();
		for (int i = 0; i < count; i++) {
			// Inflated without a parent because the TabHost attaches it as the tab's indicator.
			View tabItem = inflater.inflate(R.layout.api_tab_item, null);
			TextView tabItemTv = (TextView) tabItem.findViewById(R.id.tab_item_tv);
			setTabItemTextView(tabItemTv, i);
			// The id becomes the tab's tag in the TabHost, so each tab needs its own id.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(getTabItemId(i));
			tabSpec.setIndicator(tabItem);
			tabSpec.setContent(getTabItemIntent(i));
			tabHost.addTab(tabSpec);
		}
	}

	/**
	 * 切换到第index个标签
	 */
	protected void setCurrentTab(int index) {
		getTabHost().setCurrentTab(index);
	}

	/** 准备标签数据，在添加标签之前调用 */
	abstract protected void prepare();

	/** 设置第position个标签的文字和图标 */
	abstract protected void setTabItemTextView(TextView tv, int position);

	/** 第position个标签的标识 */
	abstract protected String getTabItemId(int position);

	/** 第position个标签打开的界面 */
	abstract protected Intent getTabItemIntent(int position);

	/** 标签的个数 */
	abstract protected int getTabItemCount();

	/** 标签上方的视图，没有时返回null */
	abstract protected View getTop();
}
