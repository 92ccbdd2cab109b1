/*
 * Adds an emergency contact: the add button checks the typed name and phone, then a worker thread
 * keeps sending a command over the shared Bluetooth service. That command carries the login
 * password, the contact code, the phone and the encoded name. reciverDataFromRemote clears
 * defencelist to stop the resend loop. It then either shows an error dialog chosen by a field of
 * the reply, or stores the contact and offers to add another or open the query page. If the retry
 * limit ends the loop first, rMsghandler shows a failure dialog. The activity registers with the
 * service in onStart and unbinds in onStop.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class PersonAddUrgencyActivity extends Activity implements DialogCallback, ReciverDataDao {

	private EditText guideUrgencyName;//紧急联系人姓名
	private EditText guideUrgencyPhones;//紧急联系人手机号码
	private Button guideUrgencyAdd;//增加/确定
	private Button guideUrgencySure;//结束
	private Button back;
	private TextView guideMenberClear;//清除
	private PersonAddUrgencyActivity context;
	private String name;//姓名
	private String phone;//手机号码
	private final String TAG = "GuideUrgencyPersonActivity";
	private final boolean D = true;
	private Dialog dialog;
	private DatabaseUtil dbUtil;
	private String pwd;
	private BluetoothChatService service;
	/**
	 * Read once per click and reused both by the resend loop and by the database insert after the
	 * reply.
	 */
	private int personCode;//紧急联系人ID
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_urgency_activity);
		context = this;
		dbUtil = DatabaseUtil.getInstance();
		pwd = CommunityUtil.getLoginPwd(context);
		guideUrgencySure = (Button) findViewById(R.id.guideUrgencySure);
		back = (Button) findViewById(R.id.back);
		guideUrgencyAdd = (Button) findViewById(R.id.guideUrgencyAdd);
		guideUrgencyName = (EditText) findViewById(R.id.guideUrgencyName);
		guideUrgencyPhones = (EditText) findViewById(R.id.guideUrgencyPhones);
		guideMenberClear = (TextView) findViewById(R.id.guideMenberClear);
		// The finish button is hidden, so switchNextPage is reached through the success dialog's
		// sure button.
		guideUrgencySure.setVisibility(View.GONE);
		back.setVisibility(View.VISIBLE);
		
		guideUrgencyAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				name = guideUrgencyName.getText().toString().trim();
				phone = guideUrgencyPhones.getText().toString().trim();
				// The input is trimmed first, so only inner spaces are rejected: " LiNa " passes
				// as "LiNa", "Li Na" fails.
				if(name.contains(" ")){
					ToastUtil.showMsgs(context, R.string.userNoBlank, 2000);
				}else{
					personCode = CommunityUtil.getUrgencyCode(context);//获取紧急联系人的编码
					// A code of 0 is treated as no code available, and nothing is sent.
					if(personCode == 0){
						ToastUtil.showMsgs(context, R.string.guide_urgency_Fail, 2 * 1000);
					}else{
						if(!CommonUtil.isMobile(phone))
							ToastUtil.showMsgs(context, R.string.guide_urgency_invalidate, 2 * 1000);
						else{
							// The progress dialog stays up until a reply arrives or rMsghandler
							// hides it on giving up.
							DialogUtil.showProgressDialog(context);
							// Sending runs off the UI thread because sendDefenceMsg sleeps between
							// attempts.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									sendDefenceMsg();
								}
							}).start();
						}
					}
				}
			}
		});
		
		guideMenberClear.setOnClickListener(new View.OnClickListener() {//手机号码 清空
			
			@Override
			public void onClick(View v) {
				// This local phone shadows the field, so only the text box is cleared.
				String phone = guideUrgencyPhones.getText().toString();
				if(phone.length() > 0)
				guideUrgencyPhones.setText("");
			}
		});

		guideUrgencySure.setOnClickListener(new View.OnClickListener() {//结束
					@Override
					public void onClick(View v) {
						switchNextPage();
					}
				});
				
				back.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	//重发数据，直到收到应答或第5次发送
		private void sendDefenceMsg(){
			// defencelist works as a stop flag shared with the reply handler: while it is
			// non-empty the loop keeps sending. It is a synchronized list because both threads
			// touch it.
			int dIndex = 0;
			defencelist.add(1);
			while(defencelist.size() > 0){
				dIndex++;
				// At the limit the list is cleared and the failure message posted, but this pass
				// still sends. With a limit of 3, sends happen on passes 1, 2 and 3, and then the
				// while check ends the loop.
				if(dIndex == CommonUtil.REPEATECOUNTS){
					defencelist.clear();
					rMsghandler.sendEmptyMessage(1);
				}
				// The converted name is written back into the field, so it is reapplied on every
				// pass and is also the form later stored in the database.
				name = CommonUtil.swithNameWithCritical(name);
				// Space-separated payload: the hex of password, code and phone joined together,
				// then the encoded name, then the hex of "01". It is wrapped with command "22",
				// the same code the reply parser checks.
				String content = DataFormatFactory.orgionStringtoHex(pwd + "" + personCode + phone)
						+ " " + DataFormatFactory.encode(name) + " " + DataFormatFactory.orgionStringtoHex("01");
				String finalContent = DataFormatFactory.getCommandCode("22", content);
				service.sendMessage(finalContent);
				if(D) Log.i(TAG,"重发命令");
				try {
					Thread.sleep(CommonUtil.REPEATEINTERVER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
//		进入时的动作
		@Override
		protected void onStart() {
			if(D) Log.i(TAG, "++onStart+=");
			super.onStart();
			service = BluetoothChatService.getInstance(context);
			service.setMemberActivity(this);
		}

		@Override
		protected void onStop() {
			if(D) Log.i(TAG, "++onStop+=");
			super.onStop();
			service.unbindSetNull("PersonAddUrgencyActivity");
		}
	/**
	 * 页面跳转
	 */
	private void switchNextPage(){
		Intent intent = new Intent(this,PersonQueryActivity.class);
		startActivity(intent);
	}
	private List<Integer> defencelist = Collections.synchronizedList(new ArrayList<Integer>());
	@Override
	public void sureCallback() {
		if (dialog != null) {
			dialog.dismiss();
		}
		switchNextPage();
	}
	/**
	 * 继续添加
	 */
	@Override
	public void cancelCallback() {
		dialog.dismiss();
		guideUrgencyName.setText("");
		guideUrgencyPhones.setText("");
	}
	public void reciverDataFromRemote(String data){
		Log.i(TAG, "recieve data :" + data);
		// The progress dialog is hidden for any incoming data, even a reply that is not accepted.
		DialogUtil.hideProgressDialog();
			boolean isSuc = DataFormatFactory.parseReceiverMsgCommand(
					"22", data);
			// Only a reply accepted for command "22" stops the resend loop; other data leaves it
			// running.
			if (isSuc) {
				defencelist.clear();
				// The eighth space-separated field picks the outcome. "02", "04", "05" and "06"
				// each map to their own error message, and any other value is treated as success.
				String cmd = data.split(" ")[7];
				System.out.println("cmd:" + cmd);
				if ("02".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
							R.string.guideMemberError1);
				} else if ("04".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
							R.string.guideMemberError3);
				} else if ("05".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
							R.string.guideMemberError4);
				} else if ("06".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
							R.string.guideMemberError5);
				}else{
					dbUtil.open(context);
					// A rowId above 0 counts as a successful insert.
					long rowId = dbUtil.insertUrgencyPerson(personCode,name, phone);
					dbUtil.close();
					System.out.println("personCode: "+personCode+" name "+name+" phone"+phone);
					if(rowId > 0){
					DialogCallbackImpl dialogCallback = new DialogCallbackImpl();
					// Wiring this activity into the callback routes the dialog's buttons to
					// sureCallback and cancelCallback; the dialog is kept so those callbacks can
					// dismiss it.
					dialogCallback.setPersonAddUrgency(this);
					dialog = dialogCallback.showDialog(this, R.string.dialog_hint,
							R.string.dialog_suc, R.string.dialog_confirm,
							R.string.dialog_add_ontinue);
				}else{
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
							R.string.dialog_content_fail);
					}
			}
		}
	}
	//重发无应答时的提示
	Handler rMsghandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1://发送失败
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
				break;
			default:
				break;
			}
		};
	};		
}
