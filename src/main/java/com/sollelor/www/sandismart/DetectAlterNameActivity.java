/*
 * Renames an existing detector on the connected device and then in the local database. The row id,
 * current name, number and type arrive as intent extras. Confirming starts a background loop that
 * resends command 21 until reciverDataFromRemote clears rAddNamelist or the retry limit posts a
 * timeout. Registration with BluetoothChatService happens in onStart and is undone in onStop.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sollelor.www.dao.ReciverDataDao;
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

public class DetectAlterNameActivity extends Activity implements ReciverDataDao {
	private EditText detectAlterName;
	private Button detectAlterSure;
	private Button detectAlterCancel;
	private DetectAlterNameActivity context;
	/**
	 * Defaults to -1 when the intent lacks the extra; it selects the row updated after a
	 * successful reply.
	 */
	private int id;//报警器条目的id
	private String num;
	private String name;
	private String detectType;
	private Button back;
	private BluetoothChatService service;
	private DatabaseUtil dbUtil; 
	private final String TAG = "DetectAlterNameActivity";
	private final boolean D = true;
	private String pwd;
	/**
	 * Messages posted from the resend thread land here on the UI thread. Each one hides the
	 * progress dialog, and message 1 also shows the timeout dialog.
	 */
	Handler rMsghandler = new Handler() {
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 0:
				break;
			case 1:
				DialogUtil.showOneBtnDialog(context,
						R.string.dialog_progress_title,
						R.string.smartDataOuttime);
				break;
			}
		};

	};
	@Override
	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		// Relies on the context from onCreate, which runs before onStart.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	};
	
	@Override
	protected void onStop() {
		Log.i(TAG, "++onStop+=");
		super.onStop();
		service.unbindSetNull("DetectAlterNameActivity");
	};
	
	List<Integer> rAddNamelist = Collections.synchronizedList(new ArrayList<Integer>()); //收到回包后不再重发
	/**
	 * Uses the same resend scheme as adding: a send every REPEATEINTERVER ms until the list
	 * empties, with the timeout posted and one last send on the pass where dIndex equals
	 * REPEATECOUNTS. The name field is overwritten with the escaped edit text on each pass.
	 */
	private void sendResetMsg(){
		int dIndex = 0;
		rAddNamelist.add(1);
		while(rAddNamelist.size()>0){
			dIndex++;
			if(dIndex == CommonUtil.REPEATECOUNTS){
				rAddNamelist.clear();
				rMsghandler.sendEmptyMessage(1);
				
			}
			name = detectAlterName.getText().toString();
			name = CommonUtil.swithNameWithCritical(name);
			Log.i(TAG, "name:"+name);
	
			// The payload is the hex password, type, number and encoded new name, wrapped as
			// command 21.
			String content = DataFormatFactory.orgionStringtoHex(pwd) + " "
					+ detectType + " "
					+ num + " "
					+ DataFormatFactory.encode(name);
			String finalContent = DataFormatFactory.getCommandCode("21",
					content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发布防命令:"+finalContent);
			try { // 每次发送消息停留时间2000毫秒
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_altername_activity);
		context = this;
		
		pwd = CommunityUtil.getLoginPwd(context); // 获取密码
		
		Intent intent = this.getIntent();
		id = intent.getIntExtra("id", -1);
		name = intent.getStringExtra("name");
		num = intent.getStringExtra("num");
		detectType = intent.getStringExtra("detectType");
		
		detectAlterName = (EditText)findViewById(R.id.detectAlterName);
		detectAlterSure = (Button)findViewById(R.id.detectAlterSure);
		detectAlterCancel = (Button)findViewById(R.id.detectAlterCancel);
		back = (Button)findViewById(R.id.back);

		// Pre-fills the current name and puts the cursor after its last character.
		detectAlterName.setText(name);
		detectAlterName.setSelection(detectAlterName.getText().length());
		dbUtil = DatabaseUtil.getInstance();

		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
			
		});
		detectAlterSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Sending runs on a new thread because the loop sleeps between resends.
				new Thread(new Runnable() { // 开线程发送命令
					@Override
					public void run() {
						sendResetMsg();

					}

				}).start();

				DialogUtil.showProgressDialog(context);
			}
		});
		detectAlterCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
			
	}
	
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
		boolean isSuc = DataFormatFactory
				.parseReceiverMsgCommand("21", data);
		// The reply is split before the check, but fields are read only for command 21 replies.
		// Other replies change nothing and leave the loop and progress dialog running.
		String[] datas = data.split(" ");
		if (isSuc) {
			rAddNamelist.clear();
			// A value of "02" in field 6 marks an accepted rename. Only then is the database row
			// updated, using the unescaped text from the edit box.
			String activeTag = datas[6];
			if("02".equals(activeTag)){
				DialogUtil.hideProgressDialog();
				String alterName = detectAlterName.getText().toString();
				dbUtil.open(context);
				boolean alterSuc = dbUtil.updateDetectWithId(id, alterName);//修改报警器名字
				dbUtil.close();
				if(alterSuc){
					// A toast outlives the finishing activity, which a dialog on it would not.
					ToastUtil.showMsgs(context, R.string.personUrgencySuc, 2000);
					finish();
				}else{
					DialogUtil.showOneBtnDialog(this, R.string.dialog_progress_title, R.string.personUrgencyFail);
				}
			}else{
				// Any other value in field 6 reports failure and leaves the database untouched.
				DialogUtil.hideProgressDialog();
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personUrgencyFail);
			}
			
		}
	}

}
