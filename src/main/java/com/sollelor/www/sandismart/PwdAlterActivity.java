/*
 * Asks for a phone number, sends a fixed handshake SMS to it and waits up to 30 seconds for a
 * reply code. A bound AutoSmsService calls sendMsg with the result. On success, the digits after
 * the prefix go to GuidePwdActivity and this screen closes; on failure or timeout, the Next button
 * is re-armed. The button's listener is removed while a send is pending and restored by
 * resetNextButton. The service is bound in onStart and unbound in onStop, and the countdown is
 * cancelled in sendMsg and onDestroy.
 */
package com.sollelor.www.sandismart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.ToastUtil;

public class PwdAlterActivity extends Activity {

	private final boolean D = true;
	private final String TAG = "PwdAlterActivity";
	private Context context;
	private Button guideTipsNext;
	private EditText guidePhonesNum;
	private TextView numTitle;
	private String phone; 
	/**
	 * Type values passed to sendMsg. Any value other than RECEIVEMSGSUC takes the failure branch.
	 */
	public static final int RECEIVEMSGSUC = 1;
	public static final int RECEIVEMSGFAIL = 2;
	private MyCount couterDown;
    /**
     * True only between onServiceConnected and the next onStop.
     */
    boolean isBind;
	private AutoSmsService mBridgeService; 
	/**
	 * Set only on API 19 and later; it stays null on older systems.
	 */
	private String defaultSmsApp;
	
	// 対SERVICE做一些监听管理
		private ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if(D) Log.i(TAG, "+++SERVICE CONNECTED++");
				// 获取service对象 这样就可以在Activity里面调用Service里面的方法了
				AutoSmsService.ControllerBinder myBinder = (AutoSmsService.ControllerBinder) service;
				mBridgeService = myBinder.getBridgeService();
				mBridgeService.setActivity(PwdAlterActivity.this);
				isBind = true;
			}
		}; 
		public void sendMsg(String msg,String phone,int type){
			if(D) Log.i(TAG, "sendMsgs");
			if(type==RECEIVEMSGSUC){
				// Everything after the fixed prefix must parse as an int, so the prefix followed
				// by 123456 gives code "123456". A non-numeric remainder, or one beyond int range,
				// logs and returns with the countdown still running.
				String code = msg.trim().substring("动态验证码".length());
				try{
					Integer.valueOf(code);
				}catch(Exception e){
					System.out.println("数据转换出错");
					Log.i(TAG, "返回数据出错了,请去查看返回数据");
					return;
				}
				if(couterDown!=null){
					couterDown.cancel();
					couterDown = null;
				}
				// The raw code string is forwarded, not the parsed number, so leading zeros
				// survive.
				Intent intent = new Intent(this,GuidePwdActivity.class);
				intent.putExtra("msgCode", code);
				startActivity(intent);
				finish();
			}else{
				ToastUtil.showMsgs(this, R.string.guidePhoneFail, 2000);
				if(couterDown!=null){
					couterDown.cancel();
					couterDown = null;
				}
				resetNextButton();
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// Only the first back key event closes the screen; repeats fall through to the default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
				finish();
				return false;
			} 
			    return super.onKeyDown(keyCode, event);
			}     

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guide_phonenum_activity);
		context = PwdAlterActivity.this;
		// getDefaultSmsPackage exists only from API 19, hence the guard and the NewApi
		// suppression.
		if(android.os.Build.VERSION.SDK_INT >= 19){
			defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
		}
		Intent intent = getIntent();
		boolean reset = intent.getBooleanExtra("reset", false);
		boolean resetPwd = intent.getBooleanExtra("resetPwd", false);
		if(reset){
			CommonUtil.isCloseAll = false;
		}
		guideTipsNext = (Button) this.findViewById(R.id.guideTipsNext);
		guidePhonesNum = (EditText) this.findViewById(R.id.guidePhonesNum);
		numTitle = (TextView) this.findViewById(R.id.numTitle);
		phone = CommonUtil.getNativePhoneNumber(this);
		// Only the password-reset entry swaps in the alternate title.
		if(resetPwd){
			numTitle.setText(getString(R.string.guidePhoneTitle));
		}
		guideTipsNext.setOnClickListener(new NextClickListener());
		guidePhonesNum.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				guidePhonesNum.setCursorVisible(true);
			}
		});
		guidePhonesNum.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				  InputMethodManager iManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
				  iManager.hideSoftInputFromWindow(guidePhonesNum.getWindowToken(), 0);				
				// Returning true consumes every editor action, so the only effect is hiding the
				// keyboard.
				return true;
			}
		});
	}
	

	class NextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			String phone_number = guidePhonesNum.getText().toString();
			if ("".equals(phone_number)) {
				ToastUtil.showMsgs(PwdAlterActivity.this,R.string.guide_urgency_Phone_None, Toast.LENGTH_LONG);
			}else {
				if (!CommonUtil.isMobile(phone_number)) {
					ToastUtil.showMsgs(PwdAlterActivity.this,R.string.guide_urgency_invalidate, Toast.LENGTH_LONG);
				} else { 
					String sms_content = "短信握手";
					System.out.println("sms_content:"+sms_content);
					SmsManager smsManager = SmsManager.getDefault();
					// No sent or delivery intents are passed, so the screen learns nothing from
					// the send itself. It waits on sendMsg or the countdown.
					smsManager.sendTextMessage(phone_number, null, sms_content, null, null);
					ToastUtil.showMsgs(PwdAlterActivity.this,R.string.guide_phone_send_suc, Toast.LENGTH_LONG);
					// 30000 ms with 1000 ms ticks: the button counts down from about 30, and
					// resetNextButton runs at the end.
					couterDown = new MyCount(30000, 1000);
					couterDown.start();
					guidePhonesNum.setCursorVisible(false);
					// Removing the listener, rather than disabling the button, leaves it enabled
					// but inert until resetNextButton installs a fresh one.
					guideTipsNext.setOnClickListener(null);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		if(D) Log.i(TAG, "onStart");
		super.onStart();
		
    	  Intent intent = new Intent();
  		  intent.setClass(this, AutoSmsService.class);
  		  // BIND_AUTO_CREATE starts the service if needed. The connection arrives later, so
  		  // mBridgeService stays null until onServiceConnected runs.
  		  bindService(intent, conn, Context.BIND_AUTO_CREATE);        	
	}
	

	@Override
	protected void onStop() {
		if(D) Log.i(TAG, "onstop");
		super.onStop();
		// The binding made in onStart is always released. isBind becomes true only after the
		// connection callback runs, so mBridgeService is set whenever this branch runs.
		unbindService(conn);
		if(isBind){
			mBridgeService.unbindSetNull("PwdAlterActivity");
			mBridgeService = null;
			isBind = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown must not outlive the screen, updating its views and showing the timeout
		// toast after it has closed.
		if(couterDown!=null){
			couterDown.cancel();
			couterDown = null;
		}
	}

	
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Timeout path: re-arms the button and shows the time-out toast.
			resetNextButton();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left; for example, 12500 ms remaining displays 12.
			guideTipsNext	.setText(getString(R.string.guide_phone_waiting)+ millisUntilFinished/1000);
		}
	}
	/**
	 * Shared by the timeout and failure paths, so the time-out toast appears in both. A new
	 * listener is created each time because the old one was removed when sending.
	 */
	private synchronized void resetNextButton(){
		guideTipsNext.setText(getString(R.string.guide_phone_send_msg));
		guideTipsNext.setOnClickListener(new NextClickListener());
		guidePhonesNum.setCursorVisible(true);
		ToastUtil.showMsgs(this, R.string.guidePhoneOutTime, 2000);
	}
}
