/*
 * Collects a family member's name and an optional mobile number, then asks whether to scan an
 * identity code. Either choice sends command "22" over the shared BluetoothChatService from a
 * background thread. The command repeats until reciverDataFromRemote clears the matching retry
 * list or the retry count runs out. addIdentityStatus records which path was taken, so each reply
 * is handled for that path. A successful reply saves the member through DatabaseUtil and opens a
 * dialog that offers to add another member or open PersonQueryActivity; the scan path also shows a
 * 60-second countdown in the progress dialog.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.dao.DialogCallback;
import com.sollelor.www.dao.impl.DialogCallbackImpl;
import com.sollelor.www.entity.BarcodeEntity;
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

/***
 * 家庭成员添加
 * 
 */
public class PersonAddMenberActivity extends Activity implements DialogCallback, ReciverDataDao {

	/**
	 * Besides logging, TAG is the key passed to unbindSetNull when the activity stops.
	 */
	private final String TAG = "PersonAddMenberActivity";
	/**
	 * Every debug log line in this class is gated on D.
	 */
	private final boolean D = true;
	/**
	 * Set to NOIDENTITY in cancelCallback and to YESIDENTITY on a scan result;
	 * reciverDataFromRemote picks its branch from it, so at 0 a successful reply is ignored.
	 */
	private int addIdentityStatus = 0;// 1：无身份证号添加普通人员
										// 2:有身份证号添加普通人员

	private final int NOIDENTITY = 1;
	private int YESIDENTITY = 2;

	/**
	 * Sent in the no-identity command and stored with that member; the scan path sends the scanned
	 * code instead and stores type "02".
	 */
	private final String NOCODE = "00";
	private final String NOTYPE = "01";

	// UI
	private EditText guideMenberName;
	private EditText guideMenberPhones;
	private TextView guideMenberClear;

	private PersonAddMenberActivity context;
	private String name;
	private String phone;

	private Dialog dialog;
	private Dialog finishDialog;
	/**
	 * Fetched again on each Next press; 0 means it could not be obtained, and both the Next
	 * handler and the scan result refuse to go on with 0.
	 */
	private int personCode;

	/**
	 * The login password starts every command's hex payload, followed by the person code and, when
	 * given, the phone.
	 */
	private String pwd;
	private DatabaseUtil dbUtil;

	private BluetoothChatService service;
	/**
	 * Both come from the scanned barcode; the address must match a fixed value, and the code is
	 * sent and saved.
	 */
	private String identityAddr;
	private String identityCode;

	private String identityType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_member_activity);
		context = this;
		dbUtil = DatabaseUtil.getInstance();
		pwd = CommunityUtil.getLoginPwd(context);

		Button guideTipsNext = (Button) findViewById(R.id.guideTipsNext);
		Button guideSkipNext = (Button) findViewById(R.id.guideSkipNext);
		Button back = (Button) findViewById(R.id.back);
		guideMenberName = (EditText) findViewById(R.id.guideMenberName);
		guideMenberPhones = (EditText) findViewById(R.id.guideMenberPhones);
		guideMenberClear = (TextView) findViewById(R.id.guideMenberClear);

		back.setVisibility(View.VISIBLE);
		guideSkipNext.setVisibility(View.GONE);
		guideMenberClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clear control empties only the phone field, never the name.
				String text = guideMenberPhones.getText().toString();
				if (text.length() > 0) {
					guideMenberPhones.setText("");
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		guideTipsNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty name, name containing a space, personCode of 0, then
				// a non-empty phone that is not a mobile number. An empty phone passes and later
				// takes the FF filler branch; for example, "Li Ming" is rejected with userNoBlank.
				name = guideMenberName.getText().toString().trim();
				phone = guideMenberPhones.getText().toString().trim();
				if (name.equals("")) {
					ToastUtil.showMsgs(context, R.string.userNoBlank1, 2000);
				} else if (name.contains(" ")) {
					ToastUtil.showMsgs(context, R.string.userNoBlank, 2000);
				} else {

					personCode = CommunityUtil.getPersonCode(context);
					if (personCode == 0) {
						ToastUtil.showMsgs(context, R.string.guide_urgency_Fail, 2000);
					} else if (!"".equals(phone) && !CommonUtil.isMobile(phone)) {
						ToastUtil.showMsgs(context, R.string.guide_urgency_invalidate, 2000);
					} else {
						if (D)
							Log.d(TAG, "name:" + name + " phone: " + phone + "personcode:" + personCode);
						// DialogCallbackImpl reports the user's choice back through sureCallback
						// (scan) or cancelCallback (add without identity).
						DialogCallbackImpl dialogCallback = new DialogCallbackImpl();
						dialogCallback.setPersonAddMember(PersonAddMenberActivity.this);
						dialog = dialogCallback.showDialog(PersonAddMenberActivity.this,
								R.string.dialog_progress_title, R.string.dialog_recognise_inquiry, R.string.dialog_sure,
								R.string.dialog_cancel);
					}

				}
			}
		});
	}

	@Override
	protected void onStart() {
		if (D)
			Log.i(TAG, "++onStart+=");
		super.onStart();
		// Registers this activity to receive device replies; onStop releases the registration with
		// unbindSetNull(TAG).
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);

	}

	@Override
	protected void onStop() {
		if (D)
			Log.i(TAG, "++onStop+=");
		super.onStop();
		service.unbindSetNull(TAG);

	}

	@Override
	public void sureCallback() {
		if (D)
			Log.d(TAG, "sureCallback");
		if (dialog != null) {
			dialog.dismiss();
		}
		// onActivityResult ignores the request code 100 and acts only on result code 20.
		Intent intent = new Intent(context, CaptureActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	public void cancelCallback() {
		if (D)
			Log.d(TAG, "cancelCallback");
		if (dialog != null) {
			dialog.dismiss();
		}
		// 发送命令
		addIdentityStatus = NOIDENTITY;
		DialogUtil.showProgressDialog(context); // 显示对话框
		// The send loop sleeps between attempts, so it runs off the main thread; the progress
		// dialog stays up until a reply or the retry handler hides it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendNoReconigseMsg();

			}
		}).start();

	}

	private void sendNoReconigseMsg() {
		// The list acts as a shared stop flag: one entry is added, and the loop runs until
		// reciverDataFromRemote clears the list on a reply. Otherwise it runs until dIndex reaches
		// REPEATECOUNTS, when the loop clears the list itself and posts message 1.
		int dIndex = 0;
		rMsgNoReconigselist.add(1);
		while (rMsgNoReconigselist.size() > 0) {
			dIndex++;
			// The clear happens before the send, so the last attempt still goes out; with a count
			// of 3, the command is sent three times and then failure is reported.
			if (dIndex == CommonUtil.REPEATECOUNTS) {
				rMsgNoReconigselist.clear();
				rMsghandler.sendEmptyMessage(1);
			}

			// The name goes through swithNameWithCritical on every pass before it is encoded.
			name = CommonUtil.swithNameWithCritical(name);

			String content;
			// With no phone, eleven FF byte pairs take the place of the phone bytes in the
			// payload.
			if ("".equals(phone)) {
				content = DataFormatFactory.orgionStringtoHex(pwd + personCode) + " " + "FF FF FF FF FF FF FF FF FF FF FF " + DataFormatFactory.encode(name) + " " + NOCODE + " "
						+ NOTYPE;
			} else {
				content = DataFormatFactory.orgionStringtoHex(pwd + personCode + phone) + " " + DataFormatFactory.encode(name) + " " + NOCODE + " " + NOTYPE;
			}
			// The payload is wrapped into a full command frame under command "22" before sending.
			String finalContent = DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);

			// 命令中含有登录密码，不写入日志
			if (D)
				Log.i(TAG, "重发命令");
			try {
				// Waits REPEATEINTERVER ms before the next attempt or the next check of the list.
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	private void sendReconigseMsg(String befour) {
		int dIndex = 0;
		// Uses the same retry scheme as sendNoReconigseMsg, driven by rMsgReconigselist and
		// reporting exhaustion as message 2.
		rMsgReconigselist.add(1);
		while (rMsgReconigselist.size() > 0) {
			dIndex++;
			if (dIndex == CommonUtil.REPEATECOUNTS) {
				rMsgReconigselist.clear();
				rMsghandler.sendEmptyMessage(2);
			}

			name = CommonUtil.swithNameWithCritical(name);

			String content;
			if ("".equals(phone)) {
				content = DataFormatFactory.orgionStringtoHex(pwd + personCode) + " " + "FF FF FF FF FF FF FF FF FF FF FF" + " " + DataFormatFactory.encode(name) + " " + identityCode
						+ " " + "00";
			} else {
				// befour is the password, person code and phone captured in onActivityResult; the
				// scanned identityCode and "00" replace NOCODE and NOTYPE.
				content = DataFormatFactory.orgionStringtoHex(befour) + " " + DataFormatFactory.encode(name) + " " + identityCode + " " + "00";
			}
			String finalContent = DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);

			// 命令中含有登录密码，不写入日志
			if (D)
				Log.i(TAG, "重发命令");
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared between the sending thread and the reply handler, so both lists are synchronized
	 * wrappers.
	 */
	private List<Integer> rMsgNoReconigselist = Collections.synchronizedList(new ArrayList<Integer>());
	private List<Integer> rMsgReconigselist = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Created with the activity on the main thread, so its dialog calls run there; messages 1 and
	 * 2 both mean the retries ran out.
	 */
	Handler rMsghandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1:
			case 2:
				// 重发失败时一并停止60秒倒计时
				if (couterDown != null) {
					couterDown.cancel();
					couterDown = null;
				}
				DialogUtil.hideProgressDialog();
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 20 carries a scanned code; any other result code, such as a cancelled scan,
		// does nothing.
		switch (resultCode) {
		case 20:
			// Registers again for replies before the scan-path command is sent.
			service.setMemberActivity(this);
			addIdentityStatus = YESIDENTITY;
			String code = data.getExtras().getString("code");
			if (D)
				Log.i(TAG, "RETURN CODE :" + code);
			BarcodeEntity entity = CommunityUtil.getBarcodeInfo(code);
			if (personCode == 0) {
				if (D)
					Log.i(TAG, "personCode--------------------");
				ToastUtil.showMsgs(context, R.string.dialog_fail, 2000);
				return;
			}
			// Captured as a final local so the sending thread gets the values as they were when
			// the scan returned.
			final String befour = pwd + personCode + phone;

			identityAddr = entity.getAddress();
			identityCode = entity.getCode();

			// 发送命令
			if (!identityAddr.equals("AA AA AA")) {// 地址码不匹配
				if (D)
					Log.i(TAG, "地址码不匹配");
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail2);
				break;
			}
			DialogUtil.showProgressDialog(context, R.string.dialog_progress_title, R.string.personUrgencyTip); // 显示对话框
			// Counts 60 s in 1 s ticks; the countdown is independent of the retry loop, which may
			// finish sooner.
			couterDown = new MyCount(60000, 1000);
			couterDown.start();

			new Thread(new Runnable() {

				@Override
				public void run() {
					sendReconigseMsg(befour);

				}
			}).start();

		}
	}

	private MyCount couterDown;

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (D)
				Log.i(TAG, "onFinish----------------");
			// Reply handlers and the retry failure cancel and null couterDown. Reaching here means
			// 60 s passed without either, and the dialog_suc2 hint is then shown.
			if (couterDown != null) {
				if (D)
					Log.i(TAG, "onFinish----------------2");
				DialogUtil.showOneBtnDialog(context, R.string.dialog_hint, R.string.dialog_suc2);
				DialogUtil.hideProgressDialog();
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the whole seconds left after the tip: 45000 ms shows 45, and 45999 ms also
			// shows 45 because of integer division.
			if (DialogUtil.alertContent != null) {
				DialogUtil.alertContent.setText(getString(R.string.personUrgencyTip) + millisUntilFinished / 1000);
			}
		}
	}

	/**
	 * Builds the post-save dialog that callers store in finishDialog; both buttons dismiss
	 * finishDialog. Sure opens PersonQueryActivity, and cancel empties both fields for the next
	 * entry.
	 */
	public Dialog showDialog(Context context, int title, int content, int sure, int cancel) {
		View AlterPwdDialog = LayoutInflater.from(context).inflate(R.layout.dialog_show, null);
		Button dialogSure = (Button) AlterPwdDialog.findViewById(R.id.dialogSure);
		Button dialogCancel = (Button) AlterPwdDialog.findViewById(R.id.dialogCancel);
		TextView dialogNameTip = (TextView) AlterPwdDialog.findViewById(R.id.dialogNameTip);
		TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);

		dialogNameTip.setText(context.getString(title));
		dialogContent.setText(context.getString(content));
		dialogSure.setText(context.getString(sure));
		dialogCancel.setText(context.getString(cancel));

		final Dialog dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);

		dialogSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDialog.dismiss();
				Intent intent = new Intent(PersonAddMenberActivity.this, PersonQueryActivity.class);
				startActivity(intent);

			}
		});
		dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDialog.dismiss();
				guideMenberName.setText("");
				guideMenberPhones.setText("");

			}
		});
		dialog.show();
		return dialog;
	}

	// 处理设备返回的数据
	public void reciverDataFromRemote(String data) {
		if (D)
			Log.i(TAG, "recieve data :" + data + " addIdentityStatus:" + addIdentityStatus);
		// The reply is checked against command "22"; the status code is the eighth space-separated
		// token, datas[7].
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("22", data);
		System.out.println("isSuc:" + isSuc);
		if (isSuc) {// 回执命令执行成功
			if (addIdentityStatus == NOIDENTITY) {// 无身份证号添加普通成员
				DialogUtil.hideProgressDialog();

				// Clearing the list stops the no-identity send loop after its current sleep.
				rMsgNoReconigselist.clear();

				String[] datas = data.split(" ");
				String cmd = datas[7];
				System.out.println("cmd:" + cmd);
				if ("02".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError1);
				} else if ("04".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError3);

				} else if ("05".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError4);

				} else if ("06".equals(cmd)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError5);

				} else {// 采用本地保存--添加无身份证号成员
					// The database is opened only around the insert; a rowId above 0 counts as
					// saved.
					dbUtil.open(context);
					long rowId = dbUtil.insertHomePerson(personCode, name, phone, NOCODE, NOTYPE);
					dbUtil.close();

					if (rowId > 0) {
						finishDialog = showDialog(context, R.string.dialog_hint, R.string.dialog_suc, R.string.dialog_add_ontinue2, R.string.dialog_add_ontinue);
					} else {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					}
				}

			} else if (addIdentityStatus == YESIDENTITY) {// 扫码获得地址码后添加成员
				System.out.println("-------------------	");
				String[] datas = data.split(" ");
				String cmd = datas[7];
				System.out.println("cmd:" + cmd);
				// Codes 02, 04, 05 and 06 end the scan path with an error, so the countdown and
				// the retries stop.
				if ("02".equals(cmd) || "04".equals(cmd) || "05".equals(cmd) || "06".equals(cmd)) {
					if (couterDown != null) {
						couterDown.cancel();
						couterDown = null;
					}

					rMsgReconigselist.clear();
					DialogUtil.hideProgressDialog();
					if ("02".equals(cmd)) {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError1);
					} else if ("04".equals(cmd)) {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError3);
					} else if ("05".equals(cmd)) {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError4);
					} else if ("06".equals(cmd)) {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.guideMemberError5);
					}

				} else if (cmd.equals("03")) {// 03：停止重发命令，继续等待
					// The countdown and progress dialog stay up; if nothing else arrives, onFinish
					// shows dialog_suc2 after 60 s.
					if (D)Log.i(TAG, "equals");
					rMsgReconigselist.clear();
				} else {
					DialogUtil.hideProgressDialog();
					rMsgReconigselist.clear();

					if (couterDown != null) {
						couterDown.cancel();
						couterDown = null;
					}

					// The member is saved with the scanned code and type "02", unlike the
					// no-identity path's NOCODE and NOTYPE.
					dbUtil.open(context);
					long rowId = dbUtil.insertHomePerson(personCode, name, phone, identityCode, "02");
					dbUtil.close();
					if (rowId > 0) {
						finishDialog = showDialog(context, R.string.dialog_hint, R.string.dialog_suc, R.string.dialog_add_ontinue2, R.string.dialog_add_ontinue);

					} else {
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					}

				}
			}
		} else {
			// In no-identity mode a failed reply only hides the progress dialog, and the send loop
			// keeps retrying; in scan mode it also stops the countdown and shows a failure.
			DialogUtil.hideProgressDialog();

			if (addIdentityStatus == YESIDENTITY) {
				if (couterDown != null) {
					couterDown.cancel();
					couterDown = null;
				}
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);

			}
		}
	}
}
