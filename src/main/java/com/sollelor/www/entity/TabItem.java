/*
 * Bundles one tab's label, its two icon resource ids and the Intent its page opens, all set once
 * in the constructor with no setters.
 */
package com.sollelor.www.entity;

import android.content.Intent;

public class TabItem {
	private String title;//标签文字
	private int icon;//标签图标
	private int selectedIcon;//选中时的图标
	private Intent intent;//标签页打开的界面

	public TabItem(String title, int icon, int selectedIcon, Intent intent) {
		this.title = title;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
		this.intent = intent;
	}

	public String getTitle() {
		return title;
	}
	public int getIcon() {
		return icon;
	}
	public Intent getIntent() {
		return intent;
	}
}
