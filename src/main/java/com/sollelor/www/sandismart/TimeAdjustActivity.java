/*
 * Reads a device's time over Bluetooth and lets the user set it to the phone's current time.
 * onStart registers this activity with BluetoothChatService and starts a thread that resends the
 * read command until a reply arrives or the retries run out. Tapping the layout starts a second
 * loop that sends the phone's hour and minute. Replies reach reciverDataFromRemote, which clears
 * the pending list to stop the loop and updates the text. A timeout from either loop posts
 * AUTOTIME, which shows a toast and closes the screen.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TimeAdjustActivity extends Activity implements ReciverDataDao {

	private Button back;
	private TextView timeAdjustTime;
	private TimeAdjustActivity context;
	private final String TAG = "TimeAdjustActivity";
	private final boolean D = true;
	private BluetoothChatService service;
	/**
	 * GETTIME once the user has tapped to set the time. A reply is the read (hour and minute from
	 * fields 7 and 8) while the read is still resent, else with GETTIME the set's return code in
	 * field 7.
	 */
	private int timeStatus = 0;
	/**
	 * Besides naming a state, AUTOTIME is the message code that both resend loops post on timeout.
	 */
	private final int AUTOTIME = 1;
	private final int GETTIME = 2;
    /**
     * Each list acts as a stop flag shared by a sender thread and the reply callback, so both are
     * wrapped as synchronized lists.
     */
    private List<Integer> rSetlist;
    private List<Integer> rGetTimelist;
	/**
	 * The phone's time taken at the tap; it is shown only when the device reports success.
	 */
	private int hour;
	private int minute;
	private String pwd;
	private RelativeLayout settingDetectorLayout;


    Handler rMsghandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Any handled message also ends the waiting dialog before the screen closes.
            DialogUtil.hideProgressDialog();
            int what = msg.what;
            switch (what) {
            case AUTOTIME:
            	ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
            	TimeAdjustActivity.this.finish();
            break;
            }
        }
    };
    
    public TimeAdjustActivity() {
        super();
        // Created in the constructor so they exist before onStart starts a loop and before any
        // reply arrives.
        rSetlist = Collections.synchronizedList(new ArrayList<Integer>());
        rGetTimelist = Collections.synchronizedList(new ArrayList<Integer>());
     }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_adjust_activity);
		this.context = this;
		
		pwd = CommunityUtil.getLoginPwd(context);
		// Covers the read that onStart starts; a reply or a timeout hides it.
		DialogUtil.showProgressDialog(context);
		
		back = (Button) findViewById(R.id.back);
		timeAdjustTime = (TextView) findViewById(R.id.timeAdjustTime);
		settingDetectorLayout = (RelativeLayout)this.findViewById(R.id.settingDetectorLayout);
		
		timeStatus = AUTOTIME;

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimeAdjustActivity.this.finish();
			}
		});

		settingDetectorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks that a reply arriving after the read has finished is the result of this
				// set.
				timeStatus = GETTIME;
				Calendar cal=Calendar.getInstance();
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
				// toHexString does not pad with zeros: 9 gives "9", 23 gives "17" and 45 gives
				// "2d".
				final String hourHex = Integer.toHexString(hour);
				final String minuteHex = Integer.toHexString(minute);
				
			    // The loop sleeps between sends, so it runs off the UI thread.
			    new Thread(new Runnable() {
			        public void run() {
			        	sendGettimeMsg(hourHex, minuteHex);
			        }
			    }).start();	
			    DialogUtil.showProgressDialog(context);
			}
		});
	}

	@Override
    protected void onStart() {
		if (D)
			Log.i(TAG, "++onStart+=");
		super.onStart();

		// Registration happens on every start, matching the unbind in onStop, and each start
		// begins a new read.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	    new Thread(new Runnable() {
	        public void run() {
	        	sendResetMsg();
	        }
	    }).start();	
	}

	private void sendResetMsg() {
		int i = 0;
		rSetlist.add(AUTOTIME); 
		// The command is resent every 2000 ms while rSetlist is not empty, and a reply clears the
		// list. After five sends, 2 s after the last, the list is cleared and a timeout is posted
		// with nothing more sent.
		while (rSetlist.size() > 0) {
			i++;
			if (i == CommonUtil.REPEATECOUNTS + 1 ) {
				rSetlist.clear();
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			// The login password with "2" appended is turned to hex and wrapped as command "29";
			// the set command uses "1".
			String content = DataFormatFactory.orgionStringtoHex(pwd + "2");
			String finalContent = DataFormatFactory.getCommandCode("29",content);
			service.sendMessage(finalContent);
			Log.i(TAG,"重发布防命令:" + finalContent);

			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same resend scheme as sendResetMsg, but the payload carries the hour and minute as
	 * space-separated hex. A timeout also posts AUTOTIME, so a failed set closes the screen.
	 */
	private void sendGettimeMsg(String hourHex,String minuteHex) {
		int i = 0;
		rGetTimelist.add(GETTIME); 
		while (rGetTimelist.size() > 0) {
			i++;
			if (i == CommonUtil.REPEATECOUNTS + 1 ) {
				rGetTimelist.clear();
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			String content = DataFormatFactory.orgionStringtoHex(pwd + "1");
			String finalContent = DataFormatFactory.getCommandCode("29",content + " " + hourHex + " " + minuteHex);
			service.sendMessage(finalContent);
			Log.i(TAG,"重发sendGettimeMsg命令:" + finalContent);

			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		
	}	
	
	
	@Override
	protected void onStop() {
		if (D)
			Log.i(TAG, "+++++onStop");
		super.onStop();
		// Pairs with setMemberActivity in onStart.
		service.unbindSetNull(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the resend loops, so none posts a timeout to the closed screen.
		rSetlist.clear();
		rGetTimelist.clear();
	}

	
	/**
	 * Called with each reply; replies that are not valid command "29" answers are dropped after
	 * the dialog is hidden.
	 */
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
		DialogUtil.hideProgressDialog();
        boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("29",data);
        if (isSuc) {
			// While the read is still resent, a reply answers the read, whatever timeStatus says.
			if (rSetlist.size() > 0) {
		        rSetlist.clear();
				// Fields are space-separated hex, so "0e" and "05" in fields 7 and 8 give 14 and
				// 5, shown as "14:05".
				String[] autotime = data.split(" ");
				int hour = Integer.parseInt(autotime[7], 16);
				int minus = Integer.parseInt(autotime[8], 16);
				// Only the minute is padded: 9 and 5 show as "9:05".
				if (minus < 10 ) {
					timeAdjustTime.setText(String.valueOf(hour) + ":0" + minus);
				} else {
					timeAdjustTime.setText(String.valueOf(hour) + ":" + minus);
				}
			} else if (timeStatus == GETTIME) {
		        rGetTimelist.clear();
				String[] getTime = data.split(" ");
				String returnCode = getTime[7];				
				// "02" is the return code the device sends on success; any other code shows the
				// failure dialog.
				if ("02".equals(returnCode)) {
					if (minute < 10) {
						timeAdjustTime.setText(String.valueOf(hour) + ":0" + minute);
					} else {
						timeAdjustTime.setText(String.valueOf(hour) + ":" + minute);
					}
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.timezoneSuc);			
				} else {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.timezoneFail);
				}
			}				
        }

	}

}
