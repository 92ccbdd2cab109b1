/*
 * Advanced settings screen that keeps the auto-login preference in step with a toggle, opens the
 * distance and password screens, and guards two destructive actions with a two-tap confirm dialog.
 * Clear-all sends command "23" with the login password from a resend thread. Only a reply with
 * "01" in field 6 deletes the local database and saved package name, stops a connected link and
 * restarts at GuidePhoneNumActivity. Clear-bind does the same local deletion and closes the
 * Bluetooth connection without asking the device. finishDialog and finishDialog2 hold the open
 * dialogs that the confirm listeners and the reply handler dismiss.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
* 高级功能
*/
public class MoreSeniorActivity extends Activity implements View.OnClickListener, ReciverDataDao {
	private final String TAG = "MoreSeniorActivity";
	private final boolean D = true;

	private Button back;

	// 状态之间的跳转监控
	private RelativeLayout seniorDistanceLayout;
	private RelativeLayout seniorAlterPwd;
	private RelativeLayout seniorClearAll;
	private RelativeLayout seniorClearBind;

	private ToggleButton seniorAutoLoginToggle;
	private Context context;
	private DatabaseUtil dbUtil;

	/** 命令相关属性 */
	private Dialog finishDialog;
	private Dialog finishDialog2;
	private BluetoothChatService service;
	private String pwd;// 密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_senior_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		seniorDistanceLayout = (RelativeLayout) findViewById(R.id.seniorDistanceLayout);
		seniorAlterPwd = (RelativeLayout) findViewById(R.id.seniorAlterPwd);
		seniorClearAll = (RelativeLayout) findViewById(R.id.seniorClearAll);
		seniorClearBind = (RelativeLayout) findViewById(R.id.seniorClearBind);

		seniorAutoLoginToggle = (ToggleButton) findViewById(R.id.seniorAutoLoginToggle);
		back = (Button) findViewById(R.id.back);

		seniorDistanceLayout.setOnClickListener(this);
		seniorAlterPwd.setOnClickListener(this);
		seniorClearAll.setOnClickListener(this);

		// Defaults to on when the key is absent; the toggle is set before its listener is
		// attached, so restoring the state neither writes the preference nor opens the password
		// screen.
		boolean autoLogin = SharedPreferencesUtil.getBoolean(context, "auto_login", true);
		if (autoLogin) {
			seniorAutoLoginToggle.setChecked(true);
		} else {
			seniorAutoLoginToggle.setChecked(false);
		}

		seniorAutoLoginToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoLogin();
				} else {
					noAutoLogin();
				}
			}
		});

		// 返回
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This row gets its own listener rather than this, and onClick has no case for it.
		seniorClearBind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDialog2 = showDialog2(MoreSeniorActivity.this, R.string.moreSeniorClearBindTitle,
						R.string.moreSeniorClearBindContent, R.string.dialog_confirm, R.string.cancel);
			}
		});
	}

	/** 开启自动登陆 */
	private void autoLogin() {
		SharedPreferencesUtil.putBoolean(context, "auto_login", true);
	}

	/** 关闭自动登陆 关闭后如果本地没有设置密码则跳转设置密码 */
	private void noAutoLogin() {
		SharedPreferencesUtil.putBoolean(context, "auto_login", false);
		// "0000001" is both the default for a missing key and the value compared, so an absent
		// password and a stored "0000001" both lead to the password screen; the result comes back
		// through onActivityResult.
		if (SharedPreferencesUtil.getString(context, "login_pwd", "0000001").equals("0000001")) {
			Intent intent = new Intent(this, MoreAlterPwdActivity.class);
			startActivityForResult(intent, 200);
		}
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");

		// 获取实例
		super.onStart();
		// Re-acquired on every onStart because onStop releases it.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.seniorDistanceLayout:
			Intent intent = new Intent(this, MoreDistanceActivity.class);
			startActivity(intent);
			break;
		case R.id.seniorAlterPwd:
			Intent intent2 = new Intent(this, MoreAlterPwdActivity.class);
			startActivity(intent2);
			break;
		case R.id.seniorClearAll:
			finishDialog = showDialog(this, R.string.dialog_hint, R.string.moreSeniorClearAll,
					R.string.dialog_confirm, R.string.cancel);
			break;
		}
	}

	/**
	 * @Description 当蓝牙回收数据时候，会调用此函数
	 * @param data
	 */
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);

		DialogUtil.hideProgressDialog();
		// The confirm dialog is dismissed on any incoming data; finishDialog stays null until
		// clear-all has been opened once.
		if (finishDialog != null) {
			finishDialog.dismiss();
		}
		// 验证返回命令
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("23", data);
		String[] datas = data.split(" ");
		if (isSuc) {
			// 密码成功
			if ("01".equals(datas[6])) {
				resetlist.clear();
				dbUtil = DatabaseUtil.getInstance();
				dbUtil.open(this);
				// The device has already confirmed the reset at this point; only deleteAll's
				// result decides between the success path and the failure dialog.
				boolean isDel = dbUtil.deleteAll();
				dbUtil.close();
				Log.i(TAG, "if isDel:" + isDel);
				if (isDel) {
					// 删除包名
					SharedPreferencesUtil.delPackName(this);
					ToastUtil.showMsgs(context, R.string.moreSeniorClearSuc, 2000);

					if (BluetoothChatService.STATE_CONNECTED == service.getState()) {
						service.stop();
					}
					// This sleep blocks whichever thread delivered the reply for one second before
					// the guide screen is started.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 成功后跳转的页面
					Intent intent = new Intent(context, GuidePhoneNumActivity.class);
					// The extra reset=true is the only difference from the clear-bind path, which
					// starts the same screen without it.
					intent.putExtra("reset", true);
					startActivityForResult(intent, 100);
					finish();
				} else {
					DialogUtil.showOneBtnDialog(this, R.string.dialog_progress_title, R.string.moreSeniorClearFail);
				}
			}
		}
	}

	/** 重写管理返回值的方法 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On CANCELCOMMON auto-login is restored and the toggle re-checked; setChecked(true) also
		// fires the toggle listener, which calls autoLogin again. On SURECOMMON the toggle stays
		// off.
		if (MoreAlterPwdActivity.CANCELCOMMON == resultCode) {
			autoLogin();
			seniorAutoLoginToggle.setChecked(true);
		}
		if (MoreAlterPwdActivity.SURECOMMON == resultCode) {
			seniorAutoLoginToggle.setChecked(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 显示自定义dialog的方法 */
	public Dialog showDialog(Context context, int title, int content, int sure, int cancel) {
		// 引用自定义dialog
		View AlterPwdDialog = LayoutInflater.from(context).inflate(R.layout.dialog_show, null);
		final Button dialogSure = (Button) AlterPwdDialog.findViewById(R.id.dialogSure);
		final Button dialogCancel = (Button) AlterPwdDialog.findViewById(R.id.dialogCancel);
		final TextView dialogNameTip = (TextView) AlterPwdDialog.findViewById(R.id.dialogNameTip);
		final TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);
		dialogNameTip.setText(context.getString(title));
		dialogContent.setText(context.getString(content));
		dialogSure.setText(context.getString(sure));
		dialogCancel.setText(context.getString(cancel));
		// 创建Dialog
		Dialog dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);

		dialogSure.setOnClickListener(new View.OnClickListener() {
			// i counts taps on this dialog: the first tap only swaps in the warning texts, the
			// second starts the reset.
			int i = 1;

			@Override
			public void onClick(View v) {
				if (i == 1) {
					i++;
					dialogNameTip.setText("警告");
					dialogContent.setText("再次确定是否要删除所有数据?");
				} else if (i == 2) {
					// Dismisses through the finishDialog field, which onClick assigns from this
					// method's return value before any tap can reach here.
					finishDialog.dismiss();
					DialogUtil.showProgressDialog(context);
					// The resend loop sleeps between sends, so it runs on its own thread; the
					// progress dialog stays until a reply or the timeout message hides it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendResetMsg();
						}
					}).start();
				}
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDialog.dismiss();
			}
		});
		dialog.show();

		return dialog;
	}

	/** 显示自定义dialog的方法 */
	public Dialog showDialog2(Context context, int title, int content, int sure, int cancel) {
		// 引用自定义dialog
		View AlterPwdDialog = LayoutInflater.from(context).inflate(R.layout.dialog_show, null);
		final Button dialogSure = (Button) AlterPwdDialog.findViewById(R.id.dialogSure);
		final Button dialogCancel = (Button) AlterPwdDialog.findViewById(R.id.dialogCancel);
		final TextView dialogNameTip = (TextView) AlterPwdDialog.findViewById(R.id.dialogNameTip);
		final TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);
		dialogNameTip.setText(context.getString(title));
		dialogContent.setText(context.getString(content));
		dialogSure.setText(context.getString(sure));
		dialogCancel.setText(context.getString(cancel));
		// 创建Dialog
		Dialog dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);

		dialogSure.setOnClickListener(new View.OnClickListener() {
			// Same two-tap pattern as showDialog, but the second tap clears data only locally and
			// sends no command to the device.
			int i = 1;

			@Override
			public void onClick(View v) {
				if (i == 1) {
					i++;
					dialogNameTip.setText("警告");
					dialogContent.setText("点击\"确定\"后,手机端将会清除所有与大狗主机的通信数据,确定需要解除绑定吗?");
				} else if (i == 2) {

					finishDialog2.dismiss();
					dbUtil = DatabaseUtil.getInstance();
					dbUtil.open(MoreSeniorActivity.this);
					dbUtil.deleteAll();
					dbUtil.close();
					SharedPreferencesUtil.delPackName(context);
					CommonUtil.closeBtConnect();// 解绑
					// 成功后跳转的页面
					Intent intent = new Intent(context, GuidePhoneNumActivity.class);
					startActivityForResult(intent, 100);
					finish();
				}
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDialog2.dismiss();
			}
		});
		dialog.show();

		return dialog;
	}

	/**
	 * Synchronized because the send thread polls its size while reciverDataFromRemote clears it.
	 */
	private List<Integer> resetlist = Collections.synchronizedList(new ArrayList<Integer>()); // 重置命令的重发标记

	/**
	 * @Description 发送重置命令，每2秒重发，发送5次仍无回复时提示失败
	 */
	private void sendResetMsg() {
		// Up to 5 sends, 2 seconds apart. Two seconds after the fifth the list is emptied and the
		// failure message (what = 1) is posted, with nothing more sent.
		int dIndex = 0;
		// The marker value only serves the non-empty check; a "01" reply clears the list and ends
		// the loop at its next check.
		resetlist.add(1);
		while (resetlist.size() > 0) {
			dIndex++;
			if (dIndex == CommonUtil.REPEATECOUNTS + 1) {
				resetlist.clear();
				rMsghandler.sendEmptyMessage(1);
				break;
			}
			// The payload is only the login password text in hex, with no digits appended as in
			// the distance commands.
			String content = DataFormatFactory.orgionStringtoHex(pwd);
			String finalContent = DataFormatFactory.getCommandCode("23", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so the timeout posted from the send thread
	 * shows its dialog on the UI thread.
	 */
	Handler rMsghandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1:
				// 重置大狗失败
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.seniorResetFail);
				break;
			}
		};
	};
}
