/*
 * Reads the device's current distance setting when the screen starts and writes the user's choice
 * on confirm, both as command "2B" over the shared BluetoothChatService. Each send runs on its own
 * thread and repeats until its synchronized marker list is emptied, either by a matching reply in
 * reciverDataFromRemote or by the timeout branch. A reply is taken as the read's answer while
 * rSetlist is non-empty; otherwise it is the write's result once timeStatus is GETTIME. Timeouts
 * go to rMsghandler, which hides the progress dialog and shows the timeout dialog on the UI
 * thread.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
* 距离设置
*/
public class MoreDistanceActivity extends Activity implements ReciverDataDao {
	/**
	 * Distance setting screen. It reads the current distance from the device when opened and
	 * writes the chosen one on confirm. Both use command "2B": a reply answers the read while the
	 * read is still resent, else the write once confirm has been pressed.
	 */
	private MoreDistanceActivity context;
	private final String TAG = "MoreDistanceActivity";
	private final boolean D = true;

	private RadioGroup radioGroup;
	private RadioButton distanceFour;
	private RadioButton distanceThree;
	private RadioButton distanceTwo;
	private RadioButton distanceOne;
	private Button timezomeSure;
	private Button timezomeCancel;

	private Button back;

	private BluetoothChatService service;
	private String pwd;// 密码

	/**
	 * GETTIME once confirm has been pressed. reciverDataFromRemote reads field 7 of a reply as
	 * the distance while the read is still resent, else with GETTIME as the write's result.
	 */
	private int timeStatus = 0;
	/**
	 * AUTOTIME is also the rSetlist marker and the what code of the timeout message that both send
	 * loops post.
	 */
	private final int AUTOTIME = 1;// 读取当前距离
	private final int GETTIME = 2;// 设置距离

	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		// 获取实例
		super.onStart();
		// The service is re-acquired and given this activity on every onStart because onStop
		// releases it, so each return to the foreground also starts a fresh read.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
		// The resend loop sleeps between sends, so it has to run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendResetMsg();
			}
		}).start();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		service.unbindSetNull(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 结束仍在重发的命令，超时提示不再弹到已关闭的页面
		rGetTimelist.clear();
		rSetlist.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown:" + event.getAction());
		// Emptying both lists makes a running resend loop exit at its next check without posting
		// the timeout, because only the count branch posts it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			rGetTimelist.clear();
			rSetlist.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_distance_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		DialogUtil.showProgressDialog(context);
		// Starts in read mode; only the confirm button switches this to GETTIME, and nothing in
		// the class switches it back.
		timeStatus = AUTOTIME;
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		distanceOne = (RadioButton) findViewById(R.id.distanceOne);
		distanceTwo = (RadioButton) findViewById(R.id.distanceTwo);
		distanceThree = (RadioButton) findViewById(R.id.distanceThree);
		distanceFour = (RadioButton) findViewById(R.id.distanceFour);
		timezomeSure = (Button) findViewById(R.id.timezomeSure);
		timezomeCancel = (Button) findViewById(R.id.timezomeCancel);
		back = (Button) findViewById(R.id.back);

		// 返回
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 设置距离
		timezomeSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the thread starts so the reply to the first write is handled as a
				// write result, but a reply still goes to the read branch while rSetlist is
				// non-empty.
				timeStatus = GETTIME;
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendGettimeMsg();
					}
				}).start();
				DialogUtil.showProgressDialog(context);
			}
		});

		timezomeCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 发送读取距离命令，每2秒重发，发送5次仍无回复时提示超时
	 */
	private void sendResetMsg() {
		// The loop runs until a reply empties rSetlist. After 5 sends, 2 seconds after the last, it
		// empties the list and posts the timeout with nothing more sent.
		int dIndex = 0;
		// The marker is added before the first send so a quick reply can find and clear it, which
		// ends the loop at the next size check.
		rSetlist.add(AUTOTIME);
		while (rSetlist.size() > 0) {
			dIndex++;
			// With REPEATECOUNTS at 5, dIndex 1 to 5 each send once, and dIndex 6 gives up one
			// interval after the fifth send.
			if (dIndex == CommonUtil.REPEATECOUNTS + 1) {
				rSetlist.clear();
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			// pwd + 2 is string concatenation, so the read payload is the login password text
			// followed by the digit 2, then hex-encoded.
			String content = DataFormatFactory.orgionStringtoHex(pwd + 2);
			String finalContent = DataFormatFactory.getCommandCode("2B", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发布防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized because the send threads add to and poll these lists while
	 * reciverDataFromRemote, onKeyDown and onDestroy clear them.
	 */
	private List<Integer> rSetlist = Collections.synchronizedList(new ArrayList<Integer>()); // 读取距离命令的重发标记
	private List<Integer> rGetTimelist = Collections.synchronizedList(new ArrayList<Integer>()); // 设置距离命令的重发标记

	/**
	 * 发送所选距离的设置命令，每2秒重发，发送5次仍无回复时提示超时
	 */
	private void sendGettimeMsg() {
		int dIndex = 0;
		rGetTimelist.add(GETTIME);
		while (rGetTimelist.size() > 0) {
			dIndex++;
			if (dIndex == CommonUtil.REPEATECOUNTS + 1) {
				rGetTimelist.clear();
				// The write's timeout posts AUTOTIME too, since rMsghandler shows the timeout
				// dialog only for that value.
				rMsghandler.sendEmptyMessage(AUTOTIME);
				break;
			}
			// The selection is read again on every resend, so a change during the retries alters
			// later sends; with nothing checked the id is -1 and minuteHex stays 0.
			int id = radioGroup.getCheckedRadioButtonId();
			int minuteHex = 0;
			switch (id) {
			case R.id.distanceOne:
				minuteHex = 1;
				break;
			case R.id.distanceTwo:
				minuteHex = 2;
				break;
			case R.id.distanceThree:
				minuteHex = 3;
				break;
			case R.id.distanceFour:
				minuteHex = 4;
				break;
			}
			System.out.println("minuteHex:" + minuteHex);
			// 发送命令
			String content = DataFormatFactory.orgionStringtoHex(pwd + 1 + minuteHex);
			String finalContent = DataFormatFactory.getCommandCode("2B", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发布防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Created with the activity on the main thread, so messages posted from the send threads are
	 * handled on the UI thread, where dialogs can be shown.
	 */
	Handler rMsghandler = new Handler() {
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
		};
	};

	/**
	 * @Description 当蓝牙回收数据时候，会调用此函数
	 * @param data
	 */
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);

		// Hidden for any incoming data before the command check, so even a frame that is not "2B"
		// closes the progress dialog.
		DialogUtil.hideProgressDialog();
		// 验证返回命令
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2B", data);
		if (isSuc) {
			// 读取当前距离（读取命令还在重发时，回复是读取的结果）
			if (rSetlist.size() > 0) {
				rSetlist.clear();
				// Replies are space-separated hex bytes; field 7 holds the value, so "03" parses
				// to 3 and checks distanceThree, while values outside 1 to 4 leave the selection
				// unchanged.
				String[] autotime = data.split(" ");
				int distance = Integer.parseInt(autotime[7], 16);
				System.out.println("distance:" + distance);
				switch (distance) {
				case 1:
					distanceOne.setChecked(true);
					break;
				case 2:
					distanceTwo.setChecked(true);
					break;
				case 3:
					distanceThree.setChecked(true);
					break;
				case 4:
					distanceFour.setChecked(true);
					break;
				}
			} else if (timeStatus == GETTIME) {
				// 设置距离的结果
				rGetTimelist.clear();
				String[] getTime = data.split(" ");
				String returnCode = getTime[7];
				// Only "02" in field 7 counts as success; any other value shows the failure
				// dialog.
				if ("02".equals(returnCode)) {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.timezoneSuc);
				} else {
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.timezoneFail);
				}
			}
		}
	}

}
