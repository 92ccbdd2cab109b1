/*
 * Collects an emergency contact's name and phone number during setup, sends them to the Bluetooth
 * device, and saves the contact locally once the device confirms. The add button checks the input
 * and starts a worker thread running sendUrgencyMsg, which resends command 22 while urgencylist is
 * not empty. reciverDataFromRemote clears that list when a reply is accepted, which ends the loop,
 * then saves the contact and shows a dialog. onStart registers this activity with the shared
 * BluetoothChatService. The fields name, phone and personCode are shared by the click handler, the
 * worker thread and the reply path.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.dao.DialogCallback;
import com.sollelor.www.dao.impl.DialogCallbackImpl;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GuideUrgencyPersonActivity extends Activity implements DialogCallback, ReciverDataDao {
	private final String TAG = "GuideUrgencyPersonActivity";
	/**
	 * Always true, so the send loop and the reply path always write their debug logs.
	 */
	private final boolean D = true;
	private Button back;
	private Button guideUrgencySure,guideUrgencyAdd;
	private EditText guideUrgencyName,guideUrgencyPhones;
	private TextView guideMenberClear;
	private Context context;
	/**
	 * Fetched in onStart and released in onStop, and used by the worker thread for every send.
	 */
	private BluetoothChatService service;
	private String pwd;
	private Dialog dialog;
	private String name,phone;
	/**
	 * Read from CommunityUtil.getUrgencyCode on each add, where 0 means no code and blocks the
	 * send.
	 */
	private int personCode;
	private DatabaseUtil dbUtil;
	/**
	 * Created during construction on the main thread, so the worker thread can use it to hide the
	 * progress dialog and show the failure dialog on the UI thread. What 1 means the retries ran
	 * out.
	 */
	Handler rMsghandler = new Handler() {
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1:
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.dialog_content_fail);
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back skips super, so it does not start the usual back action.
		// Held-key repeats and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "++onCreate+=");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_urgency_activity);
		context = this;
		dbUtil = DatabaseUtil.getInstance();
		pwd = CommunityUtil.getLoginPwd(context);
		back = (Button) findViewById(R.id.back);
		guideUrgencySure = (Button) findViewById(R.id.guideUrgencySure);
		guideUrgencyAdd = (Button) findViewById(R.id.guideUrgencyAdd);
		
		guideUrgencyName = (EditText) findViewById(R.id.guideUrgencyName);
		guideUrgencyPhones = (EditText) findViewById(R.id.guideUrgencyPhones);
		guideMenberClear = (TextView) findViewById(R.id.guideMenberClear);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Clears only the phone field and leaves the name as it is.
		guideMenberClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String  s1 = guideUrgencyPhones.getText().toString();
				if(s1.length()>0){
					guideUrgencyPhones.setText("");
				}
			}
		});
		
		guideUrgencyAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				name = guideUrgencyName.getText().toString().trim();
				phone = guideUrgencyPhones.getText().toString().trim();
				// trim has already removed leading and trailing spaces, so only inner spaces are
				// rejected. For example, "Ann Lee" is refused, while " Ann " passes as "Ann".
				if (name.contains(" ")) {
					ToastUtil.showMsgs(context, R.string.userNoBlank, 2000);
					return;

				} else {
					personCode = CommunityUtil.getUrgencyCode(context);
					if (personCode == 0) {
						ToastUtil.showMsgs(context, R.string.guide_urgency_Fail, 2000);
					} else {
						if (CommonUtil.isMobile(phone)) {
							// The progress dialog stays up until a reply arrives or the failure
							// message is handled, and both of these hide it. The loop sleeps
							// between tries, so it runs off the UI thread.
							DialogUtil.showProgressDialog(context);
							new Thread(new Runnable() {
								@Override
								public void run() {
									sendUrgencyMsg();
								}
							}).start();
						} else {
							ToastUtil.showMsgs(context,R.string.guide_urgency_invalidate,2000);
						}
					}
				}
			}
		});
		guideUrgencySure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchNextPage();
			}
		});
	}
	
	/**
	 * Used by the Sure button and by sureCallback. Finishing keeps this screen out of the back
	 * stack.
	 */
	private void switchNextPage(){
		Intent intent=new Intent(this,SandiActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		// The same service instance is used for sending, and setMemberActivity registers this
		// activity with it.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		service.unbindSetNull(TAG);
	}
	@Override
	public void sureCallback() {
		// The null check covers the case where Sure is reached before any dialog has been created.
		if(dialog!=null && dialog.isShowing()) dialog.dismiss();
		this.switchNextPage();
	}
	@Override
	public void cancelCallback() {
		dialog.dismiss();
		// Resets both inputs so the next contact starts from empty fields.
		guideUrgencyName.setText("");
		guideUrgencyPhones.setText("");
	}
	/**
	 * Works as a pending flag across the worker thread and the reply path, holding an entry while
	 * a send is waiting for a reply. It is synchronized because the loop reads its size while the
	 * reply path clears it.
	 */
	private List<Integer> urgencylist = Collections.synchronizedList(new ArrayList<Integer>());
	// Resends the command every 2 seconds until a reply clears the list; gives up after the fifth try
	private void sendUrgencyMsg(){
		urgencylist.add(1);
		int dIndex = 0;
		while(urgencylist.size() > 0){
			dIndex ++;
			// When dIndex reaches REPEATECOUNTS, the list is cleared and the failure message is
			// posted. The current pass still sends and sleeps before the loop condition ends it,
			// so the total number of sends equals REPEATECOUNTS.
			if(dIndex == CommonUtil.REPEATECOUNTS){
				urgencylist.clear();
				rMsghandler.sendEmptyMessage(1);
			}
			name = CommonUtil.swithNameWithCritical(name);
			// The payload has three space-separated parts: orgionStringtoHex of pwd, personCode
			// and phone joined together, the encoded name, and orgionStringtoHex of "01".
			// getCommandCode wraps it under command 22, the same code the reply is parsed against.
			String content = DataFormatFactory.orgionStringtoHex(pwd + personCode + phone) + " " + DataFormatFactory.encode(name)
					+ " " + DataFormatFactory.orgionStringtoHex("01");
			String finalContent = DataFormatFactory.getCommandCode("22",content);
			service.sendMessage(finalContent);
			if(D)Log.i(TAG, "重发命令:"+finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void reciverDataFromRemote(String data) {
		if(D)Log.i(TAG, "recieve data :" + data);
		// Every reply hides the progress dialog, but only one that parseReceiverMsgCommand accepts
		// for command 22 stops the loop and saves the contact.
		DialogUtil.hideProgressDialog();
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("22", data);
		if (isSuc) {
			// Cleared first so the worker thread exits on its next size check and sends nothing
			// more.
			urgencylist.clear();
			name = CommonUtil.swithNameWithCritical(name);
			dbUtil.open(context);
			long i1 = dbUtil.insertUrgencyPerson(personCode, name, phone);
			dbUtil.close();
			// An insert result above 0 counts as saved. Otherwise the same failure dialog as the
			// retry timeout is shown.
			if (i1 > 0) {
				DialogCallbackImpl dialogCallback = new DialogCallbackImpl();
				dialogCallback.setUrgencyActivity(this);
				// Kept in the field so sureCallback and cancelCallback can dismiss it.
				dialog = dialogCallback.showDialog(this, R.string.dialog_hint, R.string.dialog_suc, R.string.dialog_confirm, R.string.dialog_add_ontinue);
			} else {
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.dialog_content_fail);
			}
		}
	}

}
