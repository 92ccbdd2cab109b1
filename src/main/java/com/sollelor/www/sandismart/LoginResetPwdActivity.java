/*
 * Asks the connected host, over the Bluetooth service, to allow a password reset, and opens
 * MoreAlterPwdActivity in reset mode if the host agrees. A tap starts a worker thread that resends
 * the command until a reply arrives or the repeat limit is reached. rSetlist holds a marker, and
 * while the marker is there the loop keeps running. reciverDataFromRemote is called through
 * ReciverDataDao once onStart has registered this activity, and it clears the marker on a valid
 * reply. Running out of retries posts message 1 to rMsghandler, which shows the failure dialog.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginResetPwdActivity extends Activity implements ReciverDataDao {
	private final String TAG = "LoginResetPwdActivity";
	private final boolean D = true;

	private Context context;
	private RelativeLayout resetPasswordLayout;
	private String pwd;
	private BluetoothChatService service;
	
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch dialogs. what 1 means
	 * the retries ran out.
	 */
	Handler rMsghandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			int what = msg.what;
			switch (what) {
			case 1:
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
						R.string.loginResetFail);
				break;
			}
		}
	};
	/**
	 * Synchronized because the send loop and the reply callback add, clear and read it from
	 * different threads.
	 */
	private List<Integer> rSetlist = Collections.synchronizedList(new ArrayList<Integer>());
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_resetpwd_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		TextView back = (TextView) findViewById(R.id.back);
		resetPasswordLayout = (RelativeLayout) findViewById(R.id.resetPasswordLayout);
		
		resetPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending runs off the UI thread because the loop sleeps between attempts.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendResetMsg();
						
					}
				}).start();
				DialogUtil.showProgressDialog(context);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void sendResetMsg(){
		rSetlist.add(1);
		int dIndex = 0;
		// The loop ends when the reply clears the list or when the limit is reached. With
		// REPEATECOUNTS of 3, passes 1 to 3 send the command, and pass 4 clears the list and
		// reports failure, so N allows exactly N sends.
		while(rSetlist.size() > 0){
			dIndex++;
			if(dIndex == CommonUtil.REPEATECOUNTS + 1){
				rSetlist.clear();
				rMsghandler.sendEmptyMessage(1);
				break;
			}
			// The current login password is turned into hex and followed by " 55". That content is
			// then framed as a 2E command.
			String content = DataFormatFactory.orgionStringtoHex(pwd) + " 55";
			String finalContent = DataFormatFactory.getCommandCode("2E", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发布防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		// This must run before any tap, since sendResetMsg uses service.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		service.unbindSetNull("LoginResetPwdActivity");
	}
	
	public void reciverDataFromRemote(String data){
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
		DialogUtil.hideProgressDialog();
		// A reply that fails the 2E check only closes the progress dialog. The marker stays, so
		// the loop keeps resending.
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2E", data);
		if(isSuc){
			rSetlist.clear();
			// Seventh space-separated field of the reply. Only "01" opens the reset screen; any
			// other value shows the failure dialog.
			String permitReset = data.split(" ")[6];
			if("01".equals(permitReset)){
				Intent intent = new Intent(context, MoreAlterPwdActivity.class);
				// 主机已允许重置，不需要原密码
				intent.putExtra("reset", true);
				startActivity(intent);
				finish();
			} else{
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
						R.string.loginResetFail);
			}
		}
	}
}
