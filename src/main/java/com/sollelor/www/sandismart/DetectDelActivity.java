/*
 * Lets the user delete a detector from the list passed in the launching intent, after confirming
 * in a dialog. A confirmed choice records the row id and starts a background thread that keeps
 * sending command "26", built from the login password, detector type and number. The thread stops
 * when a reply clears the shared retry list or when the retry limit posts a timeout to the
 * main-thread handler. Replies reach reciverDataFromRemote once onStart has registered the
 * activity with the Bluetooth service. A successful reply removes the row from the database and
 * from the displayed list.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.adapter.DetectDelListAdapter;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DetectDelActivity extends Activity implements ReciverDataDao {

	private DetectDelActivity context;
	private BluetoothChatService service;
	private final String TAG = "DetectDelActivity";
	private final boolean D = true;
	private ListView personQueryNomal;
	private DetectDelListAdapter queryListAdapter;
	private String pwd;
	private Button personQueryAdd, personQueryDel;
	/**
	 * Entries from the launching intent; each map must hold "id" as an Integer and "num" and
	 * "detectType" as Strings, because the confirm handler casts them.
	 */
	ArrayList<HashMap<String, Object>> list;
	private DatabaseUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_del_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		// Unchecked cast of the intent extra; it is null when the extra is absent.
		list = (ArrayList<HashMap<String, Object>>) getIntent()
				.getSerializableExtra("list");

		context = this;
		dbUtil = DatabaseUtil.getInstance();

		Button back = (Button) findViewById(R.id.back);
		personQueryNomal = (ListView) findViewById(R.id.personQueryNomal);

		queryListAdapter = new DetectDelListAdapter(this, list, service);
		personQueryNomal.setAdapter(queryListAdapter);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		personQueryNomal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The clicked position is carried into the dialog so the confirm handler knows
				// which list entry to act on.
				showDialog(R.string.dialog_hint, R.string.settingDelContent,
						R.string.dialog_confirm, R.string.cancel, position);
			}
		});
	}

	public Dialog showDialog(int title, int content, int sure, int cancel,
			final int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_show, null);
		Button dialogSure = (Button) view.findViewById(R.id.dialogSure);
		Button dialogCancel = (Button) view.findViewById(R.id.dialogCancel);
		TextView dialogNameTip = (TextView) view
				.findViewById(R.id.dialogNameTip);
		TextView dialogContent = (TextView) view
				.findViewById(R.id.dialogContent);

		dialogNameTip.setText(context.getString(title));
		dialogContent.setText(context.getString(content));
		dialogSure.setText(context.getString(sure));
		dialogCancel.setText(context.getString(cancel));

		final Dialog dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(view);

		dialogSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

				HashMap<String, Object> map = list.get(position);
				final int id = (Integer) map.get("id");
				String code = (String) map.get("code");
				final String num = (String) map.get("num");
				final String detectType = (String) map.get("detectType");
				// delId is read by reciverDataFromRemote to choose which database row and list
				// entry to remove; set here on the main thread, once for each confirmed deletion.
				delId = String.valueOf(id);
				// Sending runs off the main thread because sendResetMsg sleeps between attempts;
				// the progress dialog stays up until a reply or the timeout handler hides it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendResetMsg(id, num, detectType);
					}
				}).start();
				DialogUtil.showProgressDialog(context);
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();

		// Registering here rather than in onCreate routes replies to reciverDataFromRemote only
		// while the activity is started; onStop undoes the registration.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		service.unbindSetNull("DetectDelActivity");
	}

	/**
	 * 监控设备延时处理
	 */
	Handler rMsghandler = new Handler() {
		// The handler is created with the activity on the main thread, so the sending thread can
		// post here to touch the UI; what 1 is the timeout from sendResetMsg.
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1:
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title,
						R.string.smartDataOuttime);
				break;
			}
		};
	};

	/**
	 * Non-empty while a command is being retried; both the sending thread and the reply path clear
	 * it, hence the synchronized wrapper.
	 */
	private List<Integer> rAddNamelist = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * 重新发布防区命令
	 */
	private void sendResetMsg(int id, String num, String detectType) {
		int dIndex = 0;
		rAddNamelist.add(1);
		// With a limit of 3, attempts 1 and 2 only send. On attempt 3 the list is cleared and the
		// timeout is posted, but that attempt still sends and sleeps before the loop exits. At
		// most the limit number of commands go out.
		while (rAddNamelist.size() > 0) {
			dIndex++;
			if (dIndex == CommonUtil.REPEATECOUNTS) {
				rAddNamelist.clear();
				rMsghandler.sendEmptyMessage(1);
			}
			String content = DataFormatFactory.orgionStringtoHex(pwd) + " "
					+ detectType + " " + num;
			String finalContent = DataFormatFactory.getCommandCode("26", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发布防命令:" + finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private String delId;

	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
		// The progress dialog is hidden for any incoming data, even a reply that does not match
		// command 26.
		DialogUtil.hideProgressDialog();
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand(
				"26", data);
		// A reply that is not a success for command 26 leaves the retry loop running.
		if (isSuc) {
			// Clearing stops the resend loop at its next size check.
			rAddNamelist.clear();

			dbUtil.open(DetectDelActivity.this);
			boolean isDel = dbUtil.delDetectWithID(delId);
			dbUtil.close();
			if (isDel) {
				// Ids are compared as strings because delId was built with String.valueOf from the
				// same Integer id.
				for (int index = 0; index < list.size(); index++) {
					HashMap<String, Object> map = list.get(index);
					String ids = String.valueOf(map.get("id"));
					if (delId.equals(ids)) {
						list.remove(map);
					}
				}
				queryListAdapter.notifyDataSetChanged();
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title, R.string.detectDelSuc);
			} else {
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title,
						R.string.detectDelFail);
			}
		}
	}
}
