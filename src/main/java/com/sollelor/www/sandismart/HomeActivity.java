/*
 * Home screen that sends arm (布防) and disarm (撤防) commands to a remote unit and reports the result
 * in dialogs. A click records the command type in status. If Bluetooth is connected, a background
 * thread resends the command until a reply or the retry limit ends it. If not, a 30-second
 * countdown dialog is shown and the command goes out by SMS. Bluetooth replies arrive in
 * reciverDataFromRemote and SMS results in sendMsg, and both read status to choose the text. The
 * flags isDefence and isWithdraw block repeat clicks until a result, and the services are bound in
 * onStart and released in onStop.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * home 界面，分别是布防，撤防，查询，智能功能
 * 
 * 布防/撤防 把指令发送到远端（蓝牙已连接时），否则通过短信发送
 */

public class HomeActivity extends Activity implements ReciverDataDao {

	private final String TAG = "HomeActivity";
	private final boolean D = true;

	private BluetoothChatService service;
	private LinearLayout homeDefendLayout;
	private LinearLayout homeWithdrawLayout;
	private LinearLayout homeQueryLayout;
	private LinearLayout homeSmartLayout;
	private Context context;
	/**
	 * Holds the last command clicked, DEFENCE or WITHDRAW, and stays 0 until the first click;
	 * every reply path reads it to decide which outcome to show.
	 */
	private int status = 0;
	private String pwd;
	// 布防状态
	private final int DEFENCE = 1;
	// 撤防状态
	private final int WITHDRAW = 2;
	// 布防成功
	public static final int DEFENCESUC = 5;
	// 撤防成功
	public static final int WITHDRAWSUC = 6;
	// 操作失败
	public static final int DEFENCEFAIL = 7;

	/**
	 * Click gates: true lets the matching button send, the click sets it false, and any result
	 * dialog (or onStart) sets it back to true.
	 */
	private boolean isDefence;
	private boolean isWithdraw;

	MyCount couterDown;
	TextView alertContent;
	private Dialog dialog;

	private AutoSmsService mBridgeService;

	boolean isBind;

	/**
	 * On connect, fetches the bridge service and hands it this activity; isBind records that
	 * mBridgeService is non-null so onStop knows it may release it.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "+++SERVICE CONNECTED++");
			AutoSmsService.ControllerBinder myBinder = (AutoSmsService.ControllerBinder) service;
			mBridgeService = myBinder.getBridgeService();
			mBridgeService.setActivity(HomeActivity.this);
			isBind = true;
		}
	};

	/**
	 * Built on the main thread in a field initializer, so it runs on the UI thread; the resend
	 * threads post DEFENCE or WITHDRAW here once retries run out, and it shows the failure and
	 * re-enables the button.
	 */
	Handler rMsghandler = new Handler() {
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			int what = msg.what;
			switch (what) {
			case DEFENCE:// 布防发送出错
				defencelist.clear();
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title, R.string.defenceFail);
				isDefence = true;
				break;

			case WITHDRAW:// 撤防发送出错
				withDrawlist.clear();
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title, R.string.withDrawFail);
				isWithdraw = true;
				break;
			}
		};
	};
	/**
	 * Act as "command pending" flags shared across threads: the sender loop runs while its list is
	 * non-empty, and the UI thread empties it on a reply, on a failure or in onDestroy, which
	 * stops the loop.
	 */
	private List<Integer> defencelist = Collections.synchronizedList(new ArrayList<Integer>());
	private List<Integer> withDrawlist = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Takes a result code: DEFENCESUC or WITHDRAWSUC show success directly, while DEFENCEFAIL has
	 * no type of its own and uses status to pick the arm or disarm failure text.
	 */
	public void sendMsg(int msgType) {
		Log.i(TAG, "sendMsg");

		// Closes the SMS wait dialog and stops its countdown before the result dialog appears.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		if (couterDown != null) {
			couterDown.cancel();
		}

		if (msgType == DEFENCESUC) {
			DialogUtil.showOneBtnDialog(context,
					R.string.dialog_progress_title, R.string.defenceSuc);
			isDefence = true;

		}
		if (msgType == WITHDRAWSUC) {
			DialogUtil.showOneBtnDialog(context,
					R.string.dialog_progress_title, R.string.withDrawSuc);
			isWithdraw = true;
		}
		if (msgType == DEFENCEFAIL) {
			if (status == DEFENCE) {
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title, R.string.defenceFail);
				isDefence = true;
			}
			if (status == WITHDRAW) {
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title, R.string.withDrawFail);
				isWithdraw = true;
			}
		}

	}

	@Override
	protected void onResume() {
		Log.i(TAG, "++onResume+=");
		super.onResume();
		if (CommonUtil.isCloseAll) {
			finish();
		}

	}

	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		// 修改引用时的默认状态为true
		isDefence = true;
		isWithdraw = true;

		// Registers this activity with the shared Bluetooth service each time the screen starts,
		// so replies reach reciverDataFromRemote.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
		Intent intent = new Intent();
		intent.setClass(context, AutoSmsService.class);
		// Bound through the application context, so the unbindService in onStop must use that same
		// context.
		getApplicationContext().bindService(intent, conn, BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		// The binding made in onStart is released even if onServiceConnected has not run yet;
		// before that mBridgeService is still null.
		getApplicationContext().unbindService(conn);
		if (isBind) {
			mBridgeService.unbindSetNull("HomeActivity");
			mBridgeService = null;
			isBind = false;
		}
		service.unbindSetNull("HomeActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 结束重发和倒计时，不再向已关闭的界面弹框
		defencelist.clear();
		withDrawlist.clear();
		if (couterDown != null) {
			couterDown.cancel();
		}
	}

	/**
	 * Runs on a worker thread and resends every REPEATEINTERVER ms until defencelist is emptied.
	 * On the REPEATECOUNTS-th pass it clears the list and posts DEFENCE, yet still sends once more
	 * before the loop ends: with a count of 5, passes 1 to 5 each send, and the failure is posted
	 * just before the fifth send.
	 */
	private void sendDefenceMsg() {
		defencelist.add(1);
		int dIndex = 0;
		String content;
		String finalContent;
		while (defencelist.size() > 0) {
			if (++dIndex == CommonUtil.REPEATECOUNTS) {// 重新发送命令5次后，提示错误
				defencelist.clear();
				rMsghandler.sendEmptyMessage(DEFENCE);
			}
			// The payload is the login password followed by "1" for arm, hex-encoded and wrapped
			// as command "2D"; it is rebuilt on every pass.
			content = DataFormatFactory.orgionStringtoHex(pwd + "1");
			finalContent = DataFormatFactory.getCommandCode("2D", content);
			service.sendMessage(finalContent);

			Log.i(TAG, "重发布防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendWithDrawMsg() {
		withDrawlist.add(2);
		int dIndex = 0;
		String content;
		String finalContent;
		while (withDrawlist.size() > 0) {
			if (++dIndex == CommonUtil.REPEATECOUNTS) {// 重新发送命令5次后，提示错误
				withDrawlist.clear();
				rMsghandler.sendEmptyMessage(WITHDRAW);
			}
			// Same as the arm loop, but with "2" appended for disarm and WITHDRAW posted on
			// failure.
			content = DataFormatFactory.orgionStringtoHex(pwd + "2");
			finalContent = DataFormatFactory.getCommandCode("2D", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发撤防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		context = this;
		// The password is read only once, here, and is used by both send loops.
		pwd = CommunityUtil.getLoginPwd(context);
		homeDefendLayout = (LinearLayout) findViewById(R.id.homeDefendLayout);
		homeWithdrawLayout = (LinearLayout) findViewById(R.id.homeWithdrawLayout);
		homeQueryLayout = (LinearLayout) findViewById(R.id.homeQueryLayout);
		homeSmartLayout = (LinearLayout) findViewById(R.id.homeSmartLayout);
		homeDefendLayout.setOnClickListener(new DefenceOnclickListener());
		homeWithdrawLayout.setOnClickListener(new WithdrawOnclickListener());
		homeQueryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Releases this activity from the Bluetooth service before the query screen opens.
				service.unbindSetNull("HomeActivity");
				Intent intent = new Intent(context, HomeQueryActivity.class);
				startActivity(intent);

			}
		});
		homeSmartLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HomeSmartActivity.class);
				startActivity(intent);

			}
		});

	}

	// 将得到的数据反馈给用户
	public void reciverDataFromRemote(String data) {
		// Only replies that parseReceiverMsgCommand accepts as "2D" are handled, and anything else
		// is ignored. Clearing the pending list stops the matching resend loop.
		Log.i(TAG, "recieve data :" + data + " status:" + status);

		// 将数据进行解析处理
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2D", data);
		// When isSuc holds, the reply must have at least seven space-separated tokens; the seventh
		// (index 6) is the state byte that is compared below.
		String[] rData = data.split(" ");
		if (isSuc) {
			DialogUtil.hideProgressDialog();
			// 反馈数据的状态为 01（布防）或 02（撤防），则表示操作命令执行成功
			if (status == DEFENCE) {
				defencelist.clear();
				if ("01".equals(rData[6])) {
					DialogUtil.showOneBtnDialog(context,
							R.string.dialog_progress_title, R.string.defenceSuc);
				} else {
					DialogUtil.showOneBtnDialog(context,
							R.string.dialog_progress_title,
							R.string.defenceFail);
				}
				isDefence = true;

			}
			if (status == WITHDRAW) {
				withDrawlist.clear();
				if ("02".equals(rData[6])) {
					DialogUtil.showOneBtnDialog(context,
							R.string.dialog_progress_title,
							R.string.withDrawSuc);
				} else {
					if (status == WITHDRAW) {
						DialogUtil.showOneBtnDialog(context,
								R.string.dialog_progress_title,
								R.string.withDrawFail);
					}
				}
				isWithdraw = true;
			}
		}

	}

	class DefenceOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "-------DefenceOnclickListener---------isDefence-"
					+ isDefence);
			status = DEFENCE;
			// The click chooses its path by the link state: connected leads to the Bluetooth
			// resend thread, and any other state leads to the SMS route with a countdown dialog.
			if (service.getState() == BluetoothChatService.STATE_CONNECTED) {
				if (isDefence) {
					DialogUtil.showProgressDialog(HomeActivity.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendDefenceMsg();
						}
					}).start();
				}
			} else {
				if (isDefence) {
					showMsgDialog();
					// 30000 ms in total with a tick every 1000 ms, so the dialog counts down from
					// about 29 seconds.
					couterDown = new MyCount(30000, 1000);
					couterDown.start();
					String code = SharedPreferencesUtil.getString(context,
							"phone_msg_code", "");
					String phone = SharedPreferencesUtil.getString(context,
							"phone_number", "");
					// If no code or phone number is stored, no SMS is sent, but the dialog and
					// countdown already started, and the return skips the reset of isDefence
					// below.
					if ("".equals(code) || "".equals(phone)) {
						return;
					} else {
						CommonUtil.sendMsg("布防", phone, context);
					}

				}
			}
			// Runs even when the click sent nothing because isDefence was already false, which
			// keeps the gate closed until a result.
			isDefence = false;
		}

	}

	/**
	 * Keeps the dialog and its text view in fields so that MyCount can update the text and sendMsg
	 * or onFinish can close it.
	 */
	public void showMsgDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.delete_info_display, null);
		TextView title = (TextView) view.findViewById(R.id.alertTitle);
		alertContent = (TextView) view.findViewById(R.id.alertContent);
		ProgressBar alertProgress = (ProgressBar) view
				.findViewById(R.id.alertProgress);
		alertProgress.setVisibility(View.VISIBLE);
		title.setText(context.getString(R.string.dialog_hint));
		alertContent.setText(context.getString(R.string.homeSendMsgDialog));
		dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(keylistener);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Countdown for the SMS path: each tick adds the whole seconds left to the wait text, and when
	 * it ends it shows a timeout toast and closes the dialog.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {

			ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// alertContent is only set by showMsgDialog; millisUntilFinished / 1000 truncates, so
			// 29500 ms shows as 29.
			if (alertContent != null) {
				alertContent.setText(getString(R.string.homeSendMsgDialog)
						+ millisUntilFinished / 1000);
			}
		}

	}

	class WithdrawOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "-------WithdrawOnclickListener---------isWithdraw-"
					+ isWithdraw);
			status = WITHDRAW;
			if (service.getState() == BluetoothChatService.STATE_CONNECTED) {
				if (isWithdraw) {
					DialogUtil.showProgressDialog(HomeActivity.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendWithDrawMsg();
						}
					}).start();
				}

			} else {
				if (isWithdraw) {
					showMsgDialog();
					couterDown = new MyCount(30000, 1000);
					couterDown.start();
					String code = SharedPreferencesUtil.getString(context,
							"phone_msg_code", "");
					String phone = SharedPreferencesUtil.getString(context,
							"phone_number", "");
					if ("".equals(code) || "".equals(phone)) {
						return;
					} else {
						CommonUtil.sendMsg("撤防", phone, context);
					}
				}
			}
			isWithdraw = false;
		}

	}

	// 屏蔽返回键，防止对话框被取消
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consumes the first back press so the wait dialog cannot be cancelled, while repeat
			// events with a count above 0 are passed on.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			} else {
				return false;
			}

		}
	};

}
