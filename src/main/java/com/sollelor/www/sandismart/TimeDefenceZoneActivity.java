/*
 * Lets the user read and set a daily start and end time on a device over Bluetooth. onStart
 * registers this activity with the shared BluetoothChatService and starts a background loop that
 * resends a read command until a reply arrives or the retries run out. The confirm button starts a
 * similar loop that sends the four wheel values. Replies arrive in reciverDataFromRemote, which
 * clears the pending list to stop the matching loop, while timeouts are posted to rMsghandler so
 * the dialog is shown on the main thread.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.amo.demo.wheelview.NumericWheelAdapter;
import com.amo.demo.wheelview.WheelView;
import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeDefenceZoneActivity extends Activity implements ReciverDataDao {

	private final String TAG = TimeDefenceZoneActivity.class.getSimpleName();
	/**
	 * Gates only the onStart log line; the other log calls run regardless.
	 */
	private final boolean D=true;
	private Button back,adjustTimezoneSure,adjustTimezoneCancel;
	private WheelView start_hours,start_mins,end_hour,end_mins;
	private ScrollView personQueryScroll;
	/**
	 * Holds this activity, used as the Context for the service, dialogs and toasts.
	 */
	private TimeDefenceZoneActivity context;
	private BluetoothChatService service;
	private String pwd;

	/**
	 * Set to AUTOTIME in onCreate and to GETTIME when confirm is pressed; a reply is treated as a
	 * write result only when it is GETTIME and no read is pending.
	 */
	private int timeStatus = 0;
	private final int AUTOTIME = 1;
	private final int GETTIME = 2;

	
	@Override
	protected void onStart() {
		if(D)Log.i(TAG, "++onStart+=");
		
		super.onStart();
		// Passes this ReciverDataDao to the service so that reciverDataFromRemote can be called
		// with incoming data.
		service  = BluetoothChatService.getInstance(context);
		service.setMemberActivity(TimeDefenceZoneActivity.this);
		// The read loop sleeps between sends, so it runs off the main thread; a new read starts
		// each time the activity becomes visible.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendAutoDefenceMsg();
			}
		}).start();
		// Hidden again by either a reply or the timeout message.
		DialogUtil.showProgressDialog(context);
	}
	

	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		// Undoes the registration made in onStart.
		service.unbindSetNull(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_defencezone_activity);
		context = TimeDefenceZoneActivity.this;
		pwd  = CommunityUtil.getLoginPwd(context);
		timeStatus = AUTOTIME;
		adjustTimezoneSure = (Button) findViewById(R.id.adjustTimezoneSure);
		adjustTimezoneCancel= (Button) findViewById(R.id.adjustTimezoneCancel);
		back = (Button) findViewById(R.id.back);
		personQueryScroll = (ScrollView) findViewById(R.id.personQueryScroll);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		start_hours = (WheelView) findViewById(R.id.start_hour);
		// Items start at 0, so getCurrentItem returns the hour itself, e.g. index 9 is shown as
		// 09.
		start_hours.setAdapter(new NumericWheelAdapter(0, 23,"%02d"));
		start_hours.setCyclic(true);
		
		start_mins = (WheelView) findViewById(R.id.start_mins);
		start_mins.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
		start_mins.setCyclic(true);
		
		end_hour = (WheelView) findViewById(R.id.end_hour);
		end_hour.setAdapter(new NumericWheelAdapter(0, 23,"%02d"));
		end_hour.setCyclic(true);
		
		end_mins = (WheelView) findViewById(R.id.end_mins);
		end_mins.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
		end_mins.setCyclic(true);
		
		//设置字体大小
		start_hours.TEXT_SIZE = 30;
		end_hour.TEXT_SIZE = 30;
		start_mins.TEXT_SIZE = 30;
		end_mins.TEXT_SIZE = 30;
		
		// While a finger is on the wheel the ScrollView may not intercept, so vertical drags turn
		// the wheel instead of scrolling the page; ACTION_UP hands control back. Returning false
		// lets the wheel still handle the event.
		start_hours.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() ==  MotionEvent.ACTION_UP ) {  
					personQueryScroll.requestDisallowInterceptTouchEvent (false);
			    } else  {  
			    	personQueryScroll.requestDisallowInterceptTouchEvent (true);
			    }
				return false;
			}
		});
		start_mins.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() ==  MotionEvent.ACTION_UP ) {  
					personQueryScroll.requestDisallowInterceptTouchEvent (false);
			    } else  {  
			    	personQueryScroll.requestDisallowInterceptTouchEvent (true);
			    }
				return false;
			}
		});
		end_hour.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() ==  MotionEvent.ACTION_UP ) {  
					personQueryScroll.requestDisallowInterceptTouchEvent (false);
			    } else  {  
			    	personQueryScroll.requestDisallowInterceptTouchEvent (true);
			    }
				return false;
			}
		});
		
		end_mins.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() ==  MotionEvent.ACTION_UP ) {  
					personQueryScroll.requestDisallowInterceptTouchEvent (false);
			    } else  {  
			    	personQueryScroll.requestDisallowInterceptTouchEvent (true);
			    }
				return false;
			}
		});
		
		adjustTimezoneSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the next reply as the answer to this write; the read list is not touched,
				// so a reply that arrives while a read is still pending is taken as the read.
				timeStatus = GETTIME;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						sendManueDefenceMsg();
					}
				}).start();
				DialogUtil.showProgressDialog(context);
			}
		});
		
		adjustTimezoneCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Created on the main thread with the activity, so the sender threads post here to touch
	 * dialogs. Both loops send AUTOTIME, so each timeout shows the same dialog; any other code
	 * only hides the progress dialog.
	 */
	Handler rMsghandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case AUTOTIME:
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartDataOuttime);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Each list holds one marker while its loop runs, and reciverDataFromRemote clears it from
	 * another thread to stop that loop, hence the synchronized wrappers.
	 */
	private List<Integer> autoDefencelist = Collections.synchronizedList(new ArrayList<Integer>());
	private List<Integer> manueDefencelist = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Sends the read command every 2 seconds until reciverDataFromRemote clears the list. After
	 * five sends the list is cleared and the timeout dialog is posted with nothing more sent, about
	 * 10 seconds in all.
	 */
	private void sendAutoDefenceMsg() { //读取设备当前时段，未收到回复时每2秒重发
		// The marker value is never read; only whether the list is empty matters.
		autoDefencelist.add(2);
		int dIndex = 0;
		while(autoDefencelist.size()>0) {
			dIndex++;
			// The counter rises before the check, so exactly REPEATECOUNTS sends happen before the
			// timeout fires.
			if(dIndex == CommonUtil.REPEATECOUNTS + 1) {
				autoDefencelist.clear();
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			// The password with 2 appended forms the read request; sendManueDefenceMsg appends 1
			// instead.
			String content = DataFormatFactory.orgionStringtoHex(pwd+""+2);
			String finalContent = DataFormatFactory.getCommandCode("2A", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发命令:" + finalContent);
			try {
				// A reply that clears the list is noticed only after this sleep ends.
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendManueDefenceMsg(){//手动设置时区
		manueDefencelist.add(2);
		int dIndex = 0;
		while(manueDefencelist.size()>0) {
			dIndex ++;
			if(dIndex == CommonUtil.REPEATECOUNTS + 1) {
				manueDefencelist.clear();
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			// The wheels are read again on every resend, so a change made while waiting goes out
			// with the next attempt.
			int hour = start_hours.getCurrentItem();
			int minute = start_mins.getCurrentItem();
			int hour_end = end_hour.getCurrentItem();
			int minute_end = end_mins.getCurrentItem();
			
			// toHexString adds no leading zero, e.g. hour 9 becomes 9 and minute 30 becomes 1e.
			String hourHex = Integer.toHexString(hour);
			String minuteHex = Integer.toHexString(minute);
			String hourEndHex = Integer.toHexString(hour_end);
			String minuteEndHex = Integer.toHexString(minute_end);
			//时区设置提交给设备端：开始时间，小时 分钟，结束时间 小时 分钟（全部用16进制）
			String content = DataFormatFactory.orgionStringtoHex(pwd+""+1);
			String finalContent = DataFormatFactory.getCommandCode("2A", content+" "+hourHex+" "+minuteHex+" "+hourEndHex+" "+minuteEndHex);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data );
		DialogUtil.hideProgressDialog();
		// Only replies accepted for 2A are acted on; any other data just hides the progress
		// dialog.
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2A", data);
		if(isSuc) {
			// While the read is still resent the reply answers it; else, once confirm is pressed
			// (GETTIME), the reply answers the write.
			if(autoDefencelist.size() > 0) {
				autoDefencelist.clear();
				// Fields 7 to 10 of the space-separated reply are parsed as hex into start hour,
				// start minute, end hour and end minute, e.g. 1E gives 30 and selects wheel item
				// 30.
				String[] autotime = data.split(" ");
				int hour = Integer.parseInt(autotime[7],16);
				int minus = Integer.parseInt(autotime[8],16);
				int endHour = Integer.parseInt(autotime[9],16);
				int endMinus = Integer.parseInt(autotime[10],16);
				
				start_hours.setCurrentItem(hour);
				start_mins.setCurrentItem(minus);
				end_hour.setCurrentItem(endHour);
				end_mins.setCurrentItem(endMinus);
			} else if(timeStatus == GETTIME) {
				manueDefencelist.clear();
				String[] getTime = data.split(" ");
				// A result code of 02 shows the success toast and closes the screen; any other
				// value shows the failure dialog and leaves the screen open for another try.
				String returnCode = getTime[7];
				if("02".equals(returnCode)) {
					ToastUtil.showMsgs(context, R.string.timezoneSuc, 2000);
					finish();
				} else {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.timezoneFail);
				}
			}
		}
	}
}
