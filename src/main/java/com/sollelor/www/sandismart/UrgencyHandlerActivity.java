/*
 * Shows an alarm screen for the message passed in the msg extra, stores the alarm position with a
 * timestamp in the database and lets the user answer by SMS to the number saved as phone_number.
 * Each of the four answer buttons sends a fixed text and closes the screen. If none is chosen
 * within 60 seconds, the countdown sends the forwarding reply itself. While the screen is open it
 * is woken, the keyguard is disabled and the instance is published in
 * AutoSmsService.urgencyHandlerActivity until onStop.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UrgencyHandlerActivity extends Activity implements View.OnClickListener{
	private final String TAG = "UrgencyHandlerActivity";
	
	private Context context;
	
	private TextView urgencyType;
	
	private TextView  urgencyPosition;
	
	private RelativeLayout  urgencyHandlerCancelLayout;
	
	private RelativeLayout  urgencyHandlerNowLayout;
	
	private RelativeLayout  urgencyHandlerHelpLayout;
	
	private RelativeLayout  urgencyHandlerSendLayout;
	
	private Button back;
	
	private DatabaseUtil dbUtil;
	
	private String pwd;
	
	private String phone;
	
	private MyCount couterDown;
	
	private PowerManager.WakeLock mWakelock;
	
	private KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urgency_handler_activity);
		context = this;
		
		// onStop clears this again, so the static field points here only between onCreate and
		// onStop.
		AutoSmsService.urgencyHandlerActivity = this;
		
		dbUtil = DatabaseUtil.getInstance();
		
		pwd = CommunityUtil.getLoginPwd(context);
		phone = SharedPreferencesUtil.getString(context, "phone_number","");
		Log.i(TAG, "phone:"+ phone);
			
		String content = this.getIntent().getStringExtra("msg");
		Log.i(TAG, "content:"+ content);
		
		// The position is the text after the last colon, so "…:Hall" gives "Hall". With no colon,
		// lastIndexOf returns -1 and the whole text is kept.
		String position = content.substring(content.lastIndexOf(":")+1, content.length());
		
		// The countdown runs 60000 ms in 1000 ms ticks: onTick logs the seconds left, and onFinish
		// sends the default reply after one minute.
		couterDown = new MyCount(60000,1000);
		couterDown.start();
		
		urgencyType = (TextView)findViewById(R.id.urgencyType);
		
		urgencyPosition = (TextView)findViewById(R.id.urgencyPosition);

		urgencyHandlerCancelLayout = (RelativeLayout)findViewById(R.id.urgencyHandlerCancelLayout);
		urgencyHandlerNowLayout = (RelativeLayout)findViewById(R.id.urgencyHandlerNowLayout);
		urgencyHandlerHelpLayout = (RelativeLayout)findViewById(R.id.urgencyHandlerHelpLayout);
		urgencyHandlerSendLayout = (RelativeLayout)findViewById(R.id.urgencyHandlerSendLayout);
		
		back = (Button) findViewById(R.id.back);
		
		setTypeText(position);

		/**
		 * 监听
		 */
		back.setOnClickListener(this);

		urgencyHandlerCancelLayout.setOnClickListener(this);
		urgencyHandlerNowLayout.setOnClickListener(this);
		urgencyHandlerHelpLayout.setOnClickListener(this);
		urgencyHandlerSendLayout.setOnClickListener(this);
		
		wakeLock();
	}
	
	public  PowerManager.WakeLock wakeLock(){
		KeyguardManager km= (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("unLock");
		keyguardLock.disableKeyguard();

		//PowerManager
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the alarm arrives. The lock has no
		// timeout and is held until onDestroy.
		mWakelock = pm.newWakeLock(
				   PowerManager.SCREEN_DIM_WAKE_LOCK |
				   PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		mWakelock.acquire();
		
		return mWakelock;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here stops the automatic reply from firing once the screen is left.
		if(couterDown != null){
			couterDown.cancel();
		}
		
		AutoSmsService.urgencyHandlerActivity = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back what wakeLock took: the lock screen returns and the screen may sleep again.
		keyguardLock.reenableKeyguard();
		mWakelock.release();
	}
	
	private void setTypeText(String position){
		urgencyPosition.setText(position);
		
		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String time = sf.format(now);
		dbUtil.open(context);
		// The position is trimmed only for the stored record; the displayed text keeps its spaces.
		dbUtil.insertWarnInfo(position.trim(), time);
		dbUtil.close();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.urgencyHandlerCancelLayout:
			sendMsg("取消告警", phone);
			break;
		case R.id.urgencyHandlerNowLayout:
			sendMsg("转发处理", phone);
			break;
		case R.id.urgencyHandlerHelpLayout:
			sendMsg("紧急求助", phone);
			break;
		case R.id.urgencyHandlerSendLayout:
			sendMsg("接警处理", phone);	
			break;

		default:
			break;
		}
	}
	
	private void sendMsg(String msg,String phone_number){
		SmsManager smsManager =SmsManager.getDefault();
	    // With null sent and delivery intents, no send result comes back, so the toast follows the
	    // call directly and the screen closes.
	    smsManager.sendTextMessage(phone_number, null, msg, null, null);
	    ToastUtil.showMsgs(context, R.string.guide_phone_send_suc, Toast.LENGTH_LONG);
	    this.finish();
	}
	
	 class MyCount extends CountDownTimer {      
		 public MyCount(long millisInFuture, long countDownInterval) {         
			 super(millisInFuture, countDownInterval);     
		 } 
		 
	    @Override      
	    public void onFinish() { 
	    	Log.i(TAG,"默认转发处理");
	    	sendMsg("转发处理", phone);
	    	finish();
	    }   
	    @Override      
	    public void onTick(long millisUntilFinished) { 
	    	Log.i(TAG,"倒计时:"+millisUntilFinished/1000);
	    }    
	 }
	 
}
