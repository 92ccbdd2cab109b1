/*
 * Asks for the user's mobile number, texts a fixed handshake message to it and waits up to thirty
 * seconds for a reply passed in through sendMsg by AutoSmsService, which is bound while this
 * screen is started. While waiting, the Next button has no listener and shows the seconds left. A
 * valid reply stores the code and number, clears the first-login flag and opens BluetoothChat,
 * while a failure or the timer's end restores the button through resetNextButton.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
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
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

public class GuidePhoneNumActivity extends Activity {
	private final boolean D=true;
	private final String TAG="GuidePhoneNumActivity";
	/**
	 * Values for the third sendMsg argument; anything other than RECEIVEMSGSUC takes the failure
	 * branch.
	 */
	public static final int RECEIVEMSGSUC=1;
	public static final int RECEIVEMSGFAIL=2;
	
	private Button guideTipsNext;
	private EditText guidePhonesNum;
	private Context context;
	private TextView numTitle;
	private MyCount couterDown;
	private String phone;
	
	private AutoSmsService mBridgeService;
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // 监听返回按钮
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	            finish();
	            return false;
	        }
	        
	        return super.onKeyDown(keyCode, event);
	    }

		 
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_phonenum_activity);
		
		context=this;
		// Only a true "reset" extra clears CommonUtil.isCloseAll; without it the flag is left as
		// it is.
		boolean reset=getIntent().getBooleanExtra("reset", false);
		if(reset){
			CommonUtil.isCloseAll=false;
		}
		 guideTipsNext=(Button)findViewById(R.id.guideTipsNext);
		 guidePhonesNum=(EditText)findViewById(R.id.guidePhonesNum);
		 numTitle=(TextView)findViewById(R.id.numTitle);
		 phone=CommonUtil.getNativePhoneNumber(this);
		 guideTipsNext.setOnClickListener(new NextClickListener());
		 guidePhonesNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示光标
				guidePhonesNum.setCursorVisible(true);
			}
		});
		 
		// Any editor action only hides the keyboard and returns true, so the action is consumed
		// and nothing is submitted.
		guidePhonesNum.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			 @Override
			 public boolean onEditorAction(TextView v, int actionId,
					 KeyEvent event) {
				 //采用隐藏键盘
				 InputMethodManager iManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				 iManager.hideSoftInputFromWindow(guidePhonesNum.getWindowToken(), 0); 
				 return true;
			 }
		 });
	}
	
	/**
	 * The binder is cast to AutoSmsService.ControllerBinder to reach the service instance, and
	 * this activity is handed to it through setActivity.
	 */
	private ServiceConnection conn=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "+++SERVICE CONNECTED++");
			AutoSmsService.ControllerBinder myBinder=(AutoSmsService.ControllerBinder)service;
			mBridgeService=myBinder.getBridgeService();
			
			mBridgeService.setActivity(GuidePhoneNumActivity.this);
			isBind=true;
		}
	};
	
	boolean isBind;
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		Intent intent=new Intent();
		intent.setClass(this, AutoSmsService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}


	@Override
	protected void onStop() {
		Log.i(TAG, "onstop");
		super.onStop();
		// The binding made in onStart is always released; isBind becomes true only in
		// onServiceConnected, so mBridgeService is cleared only after a connection has been made.
		unbindService(conn);
		if(isBind){
			mBridgeService.unbindSetNull(TAG);
			mBridgeService=null;
			isBind=false;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面关闭后停止倒数
		if(couterDown!=null){
			couterDown.cancel();
		}
	}

	/**
	 * For success the trimmed message must start with the fixed prefix and the rest must parse as
	 * an Integer: the prefix followed by "1234" stores "1234". If parsing fails the method returns
	 * at once, leaving the countdown running so that its end resets the button.
	 */
	public void sendMsg(String msg,String phone,int i){
		Log.i(TAG, "sendMsgs");
		if(i==RECEIVEMSGSUC){
			//处理该msg
			String trimmedMsg=msg.trim();
			String code=trimmedMsg.substring("动态验证码".length(), trimmedMsg.length());
			try{
				Integer.valueOf(code);
			}catch(Exception e){
				System.out.println("数据转换出错");
				Log.i(TAG, "返回数据出错了,请去查看返回数据");
				return;
			}
			SharedPreferencesUtil.putString(this, "phone_msg_code",code);
			SharedPreferencesUtil.putString(this, "phone_number", phone);
			if(D)Log.d(TAG,"ack code received");
			SharedPreferencesUtil.putBoolean(this, "login_first_time", false);
			// Cancelling before finish stops onFinish from calling resetNextButton on a closed
			// screen.
			if(couterDown!=null){
				couterDown.cancel();
				couterDown=null;
			}
			//停止倒数,跳转到主界面
			Intent intent=new Intent(this,BluetoothChat.class);
			startActivity(intent);
			finish();
		}else{
			//订阅失败
			ToastUtil.showMsgs(this, R.string.guidePhoneFail, 2000);
			// A failed subscription stops the countdown and re-enables the Next button at once.
			if(couterDown!=null){
				couterDown.cancel();
				couterDown=null;
			}
			resetNextButton();
		}
		
	}
	
	/**
	 * Shared by the timer's end and the failure branch: it restores the label, attaches a new
	 * NextClickListener and shows the cursor again, undoing what onClick changed.
	 */
	private synchronized void resetNextButton(){
		guideTipsNext.setText(getString(R.string.guide_phone_send_msg));
		guideTipsNext.setOnClickListener(new NextClickListener());
		guidePhonesNum.setCursorVisible(true);
		ToastUtil.showMsgs(this, R.string.guidePhoneOutTime, 2000);
	}
	
  class NextClickListener implements View.OnClickListener{

		@Override
		public void  onClick(View v) {
			
			// An empty number or one rejected by isMobile only shows a toast, and the button stays
			// active.
			String phone_number=guidePhonesNum.getText().toString();
			if("".equals(phone_number)){
				ToastUtil.showMsgs(GuidePhoneNumActivity.this, R.string.guide_urgency_Phone_None, Toast.LENGTH_LONG);
			}else{
				boolean isPhone=CommonUtil.isMobile(phone_number);
				if(!isPhone){
					ToastUtil.showMsgs(GuidePhoneNumActivity.this, R.string.guide_urgency_invalidate, Toast.LENGTH_LONG);
					return;
				}
				// 获取短信管理器  
				String sms_content="短信握手";
				System.out.println("sms_content:"+sms_content);
				SmsManager smsManager = SmsManager.getDefault();  
				// The message is sent with no sent or delivery intents, so no send result comes
				// back here.
				smsManager.sendTextMessage(phone_number, null, sms_content, null, null);
				ToastUtil.showMsgs(GuidePhoneNumActivity.this, R.string.guide_phone_send_suc, Toast.LENGTH_LONG);
				// Runs 30*1000 ms with 1000 ms ticks. Removing the listener below blocks a second
				// send until resetNextButton attaches a new one.
				couterDown = new MyCount(30*1000, 1000);
				couterDown.start();
				guidePhonesNum.setCursorVisible(false);
				guideTipsNext.setOnClickListener(null);
			}
		}
		
	}
	
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			resetNextButton();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds: 29400 ms left shows 29.
			guideTipsNext.setText(getString(R.string.guide_phone_waiting)+millisUntilFinished / 1000);
		}
	}

}
