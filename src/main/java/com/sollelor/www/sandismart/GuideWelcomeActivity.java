/*
 * Runs the welcome screen, which plays an animation over the background image and makes sure
 * Bluetooth is on. When the animation ends, it goes to the first-run phone-number guide or
 * straight to BluetoothChat. onAnimationEnd does the navigation, and the screen closes early only
 * when the device has no Bluetooth adapter.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

/**
 * 启动页
 * 
 */
@SuppressWarnings("deprecation")
public class GuideWelcomeActivity extends Activity implements Animation.AnimationListener{
	private Animation alphaAnimation;
	private Context context;
	private BluetoothAdapter mBluetoothAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_welcome);
		context = this;
		ImageView guideTipsBg = (ImageView) findViewById(R.id.guideTipsBg);
		alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.guide_welcome_anim);	
		// Fill-after keeps the last animation frame on screen after it ends, instead of snapping
		// back.
		alphaAnimation.setFillEnabled(true);
		alphaAnimation.setFillAfter(true);
		guideTipsBg.setAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so the screen closes right
		// away.
		if (mBluetoothAdapter == null) {
			ToastUtil.showMsgs(this, R.string.bt_no_fount, Toast.LENGTH_LONG);
			finish();
		}else{
			if(!mBluetoothAdapter.isEnabled()) {
				// bt_start_status records whether Bluetooth was already on at launch (true) or was
				// switched on here (false). enable() returns before the radio is actually ready.
				SharedPreferencesUtil.putBoolean(this, "bt_start_status", false);
				mBluetoothAdapter.enable();
			}else{
				SharedPreferencesUtil.putBoolean(this, "bt_start_status", true);

			}
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The default of true sends a device with no stored value to GuidePhoneNumActivity.
		boolean isFirst =SharedPreferencesUtil.getBoolean(this, "login_first_time", true);
		SharedPreferencesUtil.getBoolean(this, "login_first_time2", true);
		if(isFirst){
			Intent intent = new Intent(this, GuidePhoneNumActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, BluetoothChat.class);
			startActivity(intent);
		}
		// Finishing keeps the welcome screen out of the back stack.
		GuideWelcomeActivity.this.finish();
	
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so Back does not trigger the usual
		// back action while the animation plays.
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		int currentapiVersion = Build.VERSION.SDK_INT;
		System.out.println("currentapiVersion:"+currentapiVersion);
	}
}
