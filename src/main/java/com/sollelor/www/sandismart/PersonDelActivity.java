/*
 * Deletes either a monitored person or an emergency contact picked from one of two lists passed in
 * through the intent. Tapping a row records which list it came from and copies the row's fields,
 * then asks for confirmation. On confirm, a worker thread resends a "22" command until an accepted
 * reply clears delPersonlist or the retry limit posts a failure to rMsghandler. An accepted reply
 * deletes the row from the database, and on success also removes it from the in-memory list and
 * refreshes that list's adapter. The activity registers with the Bluetooth service in onStart and
 * unbinds in onStop.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.adapter.PersonDelListAdapter;
import com.sollelor.www.dao.DialogCallback;
import com.sollelor.www.dao.impl.DialogCallbackImpl;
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

public class PersonDelActivity extends Activity implements View.OnClickListener,DialogCallback, ReciverDataDao {

	private Context context;
	private ListView personQueryNomal,personQueryAlert;
	/**
	 * The adapters wrap these same list objects, so removing an entry and then notifying the
	 * adapter updates the matching ListView.
	 */
	private ArrayList<HashMap<String, Object>> personList,urgencylist;
	private PersonDelListAdapter queryListAdapter,urgencyListAdapter;
	private DatabaseUtil dbUtil;
	private Dialog dialog;
	/**
	 * Set on each tap to PERSONSTATUS or URGENCYSTATUS. The reply handler uses it to choose the
	 * table and the list to delete from; while it is still 0, neither branch runs.
	 */
	private int status;
	/**
	 * Copied at tap time and later read by both the worker thread and the reply handler, so a
	 * second tap before the reply overwrites them.
	 */
	private String selectId,selectName,selectNum,selectPhone,selectCode,selectStatus;
	private final String TAG = "PersonDelActivity";
	private final boolean D = true;
	private final int PERSONSTATUS = 1;
	private final int URGENCYSTATUS = 2;
	private BluetoothChatService service;
	private String pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_del_activity);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		dbUtil = DatabaseUtil.getInstance();
		Button back = (Button) findViewById(R.id.back);
		personList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("personlist");
		urgencylist = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("urgencylist");
		personQueryNomal = (ListView) findViewById(R.id.personQueryNomal);
		personQueryAlert = (ListView) findViewById(R.id.personQueryAlert);
		queryListAdapter = new PersonDelListAdapter(this, personList);
		urgencyListAdapter = new PersonDelListAdapter(this, urgencylist);
		personQueryNomal.setAdapter(queryListAdapter);
		personQueryAlert.setAdapter(urgencyListAdapter);
		personQueryNomal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				status = PERSONSTATUS;
				HashMap<String, Object> map = personList.get(position);
				selectId = String.valueOf(map.get("id"));
				selectName = (String) map.get("name");
				selectNum = (String) map.get("code");
				selectPhone = (String) map.get("phone");
				// For monitored persons, the last two command fields come from the row's identity
				// code and type.
				selectCode = (String) map.get("identityCode");
				selectStatus = (String) map.get("identityType");
				DialogCallbackImpl dialogCallback = new DialogCallbackImpl();
				dialogCallback.setPersonDelUrgency(PersonDelActivity.this);
				dialog = dialogCallback.showDialog(context, R.string.dialog_progress_title,
						R.string.personDelContent , R.string.dialog_sure, R.string.dialog_cancel);
			}
		});
		
		personQueryAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				status = URGENCYSTATUS;
				HashMap<String, Object> map = urgencylist.get(position);
				selectId = String.valueOf(map.get("id"));
				selectName = (String) map.get("name");
				selectNum = (String) map.get("code");
				selectPhone = (String) map.get("phone");
				// Emergency contacts have no identity fields, so fixed values fill the last two
				// command fields.
				selectCode = "0";
				selectStatus = "1";
				DialogCallbackImpl dialogCallback = new DialogCallbackImpl();
				dialogCallback.setPersonDelUrgency(PersonDelActivity.this);
				dialog = dialogCallback.showDialog(context, R.string.dialog_progress_title,
						R.string.personDelContent , R.string.dialog_sure, R.string.dialog_cancel);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
//	进入时的动作
	@Override
	protected void onStart() {
		super.onStart();
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		service.unbindSetNull(TAG);
	}
	@Override
	public void onClick(View v) {
		// Only the persionQueryAdd id is handled; it opens PersonAddTypeActivity. Any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.persionQueryAdd:
			Intent intent = new Intent(context, PersonAddTypeActivity.class);
			context.startActivity(intent);
			break;

		default:
			break;
		}
	}
	@Override
	public void sureCallback() {
		// Sending starts on a worker thread because the loop sleeps, and the progress dialog shown
		// next is hidden by the reply handler or rMsghandler.
		dialog.dismiss();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendDefenceMsg();
			}
		}).start();
		DialogUtil.showProgressDialog(context);
	}
	@Override
	public void cancelCallback() {
		dialog.dismiss();
	}
	//重发数据，直到收到应答或第5次发送
		private List<Integer> delPersonlist = Collections.synchronizedList(new ArrayList<Integer>());
		private void sendDefenceMsg(){
			int dIndex = 0;
			delPersonlist.add(1);
			while(delPersonlist.size() > 0){
				dIndex++;
				// At the limit the list is cleared and the failure posted, but this pass still
				// sends once more before the while check ends the loop.
				if(dIndex == CommonUtil.REPEATECOUNTS){
					delPersonlist.clear();
					rMsghandler.sendEmptyMessage(1);
				}
				// Payload: the hex of password plus the selected code, then twenty-three "00"
				// fields, then selectCode and selectStatus inserted as plain text. For a contact,
				// the payload therefore ends "... 00 0 1".
				String content = DataFormatFactory.orgionStringtoHex(pwd + "" + selectNum)
						+" 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 " +
						"00 00 00 " + selectCode + " " + selectStatus;
				String finalContent = DataFormatFactory.getCommandCode("22", content);
				service.sendMessage(finalContent);
				if(D) Log.i(TAG,"重发命令2");
				try {
					Thread.sleep(CommonUtil.REPEATEINTERVER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public void reciverDataFromRemote(String data){
			Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
			// The progress dialog is hidden for any incoming data, whether or not the parser
			// accepts it.
			DialogUtil.hideProgressDialog();
			boolean isSuc = DataFormatFactory.parseReceiverMsgCommand(
					"22", data);
				// Only a reply accepted for command "22" stops the resend loop and triggers the
				// local delete.
				if (isSuc) {
					delPersonlist.clear();
					if(status == PERSONSTATUS){
						dbUtil.open(context);
						boolean isDel = dbUtil.delPersonWithId(selectId);
						dbUtil.close();
					// The in-memory list is only touched when the database delete reports success,
					// so the screen and the stored data stay in step.
					if(isDel){//被监护人
						for (int i = 0; i < personList.size(); i++) {
							HashMap<String, Object> map = personList.get(i);
							// Ids are compared as strings because selectId was built with
							// String.valueOf from the same key.
							String ids = String.valueOf(map.get("id"));
							if (selectId.equals(ids)) {
								personList.remove(map);
							}
						}
						// Without this notify, the ListView would still show the removed row.
						queryListAdapter.notifyDataSetChanged();
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
								R.string.personDelsuc);
					}else
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
								R.string.personDelfail);
				}
					// Checked separately from the person branch; since status holds one value, at
					// most one branch runs per reply.
					if(status == URGENCYSTATUS){
						dbUtil.open(context);
						boolean isDel = dbUtil.delUrgencyWithId(selectId);
						dbUtil.close();
				         if(isDel){//紧急联系人
				        	for (int i = 0; i < urgencylist.size(); i++) {
								HashMap<String, Object> map = urgencylist.get(i);
								String ids = String.valueOf(map.get("id"));
								if (selectId.equals(ids)) {
									urgencylist.remove(map);
								}
							}
							urgencyListAdapter.notifyDataSetChanged();
							DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
									R.string.personDelsuc);
				        }else
				        	DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,
				        			R.string.personDelfail);
					}
				}
		}		
	//重发无应答时的提示
	Handler rMsghandler = new Handler(){
		// Runs on the UI thread; it hides the progress dialog and, for what == 1 from the give-up
		// path, reports that the delete failed.
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1://删除失败
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelfail);
				break;
			default:
				break;
			}
		};
	};		
}
