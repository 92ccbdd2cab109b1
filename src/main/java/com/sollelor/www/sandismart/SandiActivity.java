/*
 * Hosts the app's main tab screen with three tabs: home, settings and more. prepare fills mItems,
 * and the overridden getters answer the TabHostActivity base by indexing that list by tab
 * position. A stored first-launch flag decides which tab opens. The back key must be pressed twice
 * within 2 s before the app closes its Bluetooth link, may switch Bluetooth off, raises
 * CommonUtil.isCloseAll and goes to the home screen.
 */
package com.sollelor.www.sandismart;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.entity.TabItem;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序入口主activity
 */
public class SandiActivity extends TabHostActivity {

	private static final String TAG = "SandiActivity";
	/**
	 * Holds the tabs in the order home, settings, more, so position 1 is settings; every getter
	 * below indexes this list and needs prepare to have filled it.
	 */
	List<TabItem> mItems;
	/**
	 * True from a first back press until the handler message 2000 ms later; a back press while it
	 * is true closes the app.
	 */
	boolean isExit;
    /**
     * Any message clears isExit, so the back-press window ends when the delayed message from exit
     * arrives.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

	@Override
	protected void prepare() {

		final TabItem homerow = new TabItem(this.getString(R.string.homeItem), R.drawable.main_home_icon_selector , R.drawable.main_home_icon_selector, new Intent(this,
				HomeActivity.class));

		final TabItem settngrow = new TabItem(this.getString(R.string.settingItem), R.drawable.main_set_icon_selector,  R.drawable.main_set_icon_selector, new Intent(this,
				SettingActivity.class));
		final TabItem morerow = new TabItem(this.getString(R.string.more_title), R.drawable.main_more_icon_selector,  R.drawable.main_more_icon_selector, new Intent(this,
				MoreActivity.class));

		mItems = new ArrayList<TabItem>();
		mItems.add(homerow);
		mItems.add(settngrow);
		mItems.add(morerow);
		// Sets the drawable that the tab widget draws between tabs.
		getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		
		// The flag reads true when it was never stored, so the first run opens tab 1 (settings)
		// and stores false; later runs open tab 0 (home).
		boolean isFirst = SharedPreferencesUtil.getBoolean(this, "login_first_time2", true);
		Log.i(TAG, "isFirst:" + isFirst);
		if (isFirst) {
			setCurrentTab(1);
			SharedPreferencesUtil.putBoolean(SandiActivity.this, "login_first_time2", false);
		} else {
			setCurrentTab(0);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Repeats the onCreate check, but onCreate has already stored false on a first run, so
		// this only switches tabs if the flag reads true at this start.
		boolean isFirst = SharedPreferencesUtil.getBoolean(this, "login_first_time2", true);
		Log.i(TAG, "isFirst:" + isFirst);
		if (isFirst) {
			setCurrentTab(1);
			SharedPreferencesUtil.putBoolean(SandiActivity.this, "login_first_time2", false);
		}
		
	}	
	
	@Override
	protected void setTabItemTextView(TextView tv, int position) {
		tv.setPadding(3, 8, 3, 5);
		// Title and icon come from the TabItem at the same position; the icon is drawn above the
		// text.
		tv.setText(mItems.get(position).getTitle());
		tv.setCompoundDrawablesWithIntrinsicBounds(0,
				mItems.get(position).getIcon(), 0, 0);
	}

	@Override
	protected String getTabItemId(int position) {
		return mItems.get(position).getTitle();
	}

	@Override
	protected Intent getTabItemIntent(int position) {
		return mItems.get(position).getIntent();
	}

	@Override
	protected int getTabItemCount() {
		return mItems.size();
	}

	@Override
	protected View getTop() {
		return null;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of the back key is taken; repeats and all other keys go to
        // the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            return exit();
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
	
    /**
     * Example: a press at 0 s shows the tip and schedules the reset at 2 s; a press at 1.5 s
     * exits, while a press at 2.5 s shows the tip again.
     */
    public boolean exit() {
        if (isExit == false) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.btTips3), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
            return false;
        } else {
        	// Exit path: the Bluetooth link is closed first, then the adapter is disabled only if
        	// "bt_start_status" is false or was never stored.
        	CommonUtil.closeBtConnect();
        	boolean btIsOpen = SharedPreferencesUtil.getBoolean(SandiActivity.this, "bt_start_status", false);
        	if (!btIsOpen) {
                BluetoothAdapter mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
            	mBluetoothAdapter.disable();	
        	}
        	DialogUtil.hideProgressDialog();
        	// SettingActivity checks this flag in onResume and finishes itself when it is set.
        	CommonUtil.isCloseAll = true;
            // Brings up the home screen before this activity finishes.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
            return true;
        }
    }	
}
