/*
 * Adds a named detector on the connected device over Bluetooth and records it in the local
 * database. The scanned code passed in the intent is split into address, code and type. Pressing
 * add starts a background loop that resends command 25 until a reply arrives or the retry limit is
 * reached. The activity registers with BluetoothChatService in onStart and unbinds in onStop.
 * Replies handled in reciverDataFromRemote stop the loop by clearing rAddNamelist, and an accepted
 * status inserts the detector and leads to the query screen.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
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

public class DetectAddNameActivity extends Activity implements View.OnClickListener, ReciverDataDao {

	private EditText detectAddNameEdit;
	private Button persionQueryAdd, persionQueryDel;
	private Button back;
	private String identityCode;
	private String identityType;
	private String identityAddr;
	private String identityNum2; //编号
	private DetectAddNameActivity context;
	private BluetoothChatService service;
	private final String TAG = "DetectAddNameActivity";
	private final boolean D = true;
	private String pwd;
	private DatabaseUtil dbUtil;// 数据库变量
	/**
	 * This handler is built with the activity on the UI thread, so messages posted from the resend
	 * thread run there. Every message first hides the progress dialog, and message 1 shows the
	 * timeout dialog.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_addname_activity);
		
		back = (Button)findViewById(R.id.back);
		persionQueryAdd = (Button)findViewById(R.id.persionQueryAdd);
		persionQueryDel = (Button)findViewById(R.id.persionQueryDel);
		detectAddNameEdit = (EditText)findViewById(R.id.detectAddNameEdit);
		
		String address = getIntent().getStringExtra("code");
		BarcodeEntity barcodeEntity = CommunityUtil.getBarcodeInfo(address);
		identityAddr = barcodeEntity.getAddress();
		identityCode = barcodeEntity.getCode();
		identityType = barcodeEntity.getType();
		context = DetectAddNameActivity.this;
		pwd = CommunityUtil.getLoginPwd(context);
		dbUtil = DatabaseUtil.getInstance();
		
		persionQueryAdd.setOnClickListener(this);
		persionQueryDel.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	protected void onStart() {
		Log.i(TAG, "++onStart+=");
		super.onStart();
		// Uses the context set in onCreate, which always runs before onStart.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	};
	
	protected void onStop() {
		Log.i(TAG, "+++++onStop");
		super.onStop();
		service.unbindSetNull("DetectAddNameActivity");
	};
	
	/**
	 * The list is non-empty while a send is pending. The send thread adds a marker and the reply
	 * handler clears it, so the synchronized wrapper guards access from both threads.
	 */
	List<Integer> rAddNamelist = Collections.synchronizedList(new ArrayList<Integer>()); //收到回包后不再重发
	/**
	 * Resends the command every REPEATEINTERVER ms while the list holds the marker. On the pass
	 * where dIndex reaches REPEATECOUNTS, the list is cleared and the timeout message posted, yet
	 * that pass still sends once before the loop ends. With a count of 3, the command goes out
	 * three times.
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
			// The name is read and escaped on every pass, so each resend carries the edit box's
			// current text.
			String name = detectAddNameEdit.getText().toString();
			name = CommonUtil.swithNameWithCritical(name);
			// The payload is the hex password, detector address, type and encoded name, separated
			// by spaces and wrapped by getCommandCode as command 25.
			String content = DataFormatFactory.orgionStringtoHex(pwd) + " "
					+ identityAddr + " "
					+ identityType + " " 
					+ DataFormatFactory.encode(name);
			String finalContent = DataFormatFactory.getCommandCode("25",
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
	
	
	public void reciverDataFromRemote(String data) {
		Log.i(TAG, "reciverDataFromRemote : DATA:" + data);
		// The progress dialog is hidden for any reply, but only a reply that parses as command 25
		// stops the resend loop.
		DialogUtil.hideProgressDialog();
		boolean isSuc = DataFormatFactory
				.parseReceiverMsgCommand("25", data);
			if (isSuc) {//添加报警器回包
				rAddNamelist.clear();
				String name = detectAddNameEdit.getText().toString();
				
				// Field 7 of the space-separated reply becomes identityNum2 and field 8 is a
				// status. "01" and "03" show their error dialogs without saving.
				String datas[] = data.split(" ");
				identityNum2 = datas[7];
				String returnError = datas[8];
				if(returnError.equals("01")){
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.detectError1);
					return;
				}else if(returnError.equals("03")){
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.detectError2);
					return;
				}
					// Any other status saves the name, type and number. A positive row id counts
					// as success and leads through the local dialog to the query screen.
					dbUtil.open(context);
					long insertTag = dbUtil.insertDetect(name, identityType, identityNum2);
					if(insertTag > 0){
						showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_suc2);
					}else{
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					}
					dbUtil.close();
				
			}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.persionQueryAdd:
			// Type "06" is refused before any command is sent.
			if(identityType.equals("06")){//烟感
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.detect_content_fail3);
				return;
			}
			// Only inner spaces block sending; leading or trailing spaces pass this check and stay
			// in the name that is sent.
			if(detectAddNameEdit.getText().toString().trim().contains(" ")){
				ToastUtil.showMsgs(context, R.string.userNoBlank, 2000);
				return;
			}
			// The loop sleeps between resends, so it runs off the UI thread while the progress
			// dialog is shown.
			new Thread(new Runnable() { // 开线程发送命令

				@Override
				public void run() {
					sendResetMsg();

				}

			}).start();
			DialogUtil.showProgressDialog(context);
			break;
		case R.id.persionQueryDel:
			finish();
			break;
		}
		
	}
	
	/**
	 * Confirming this dialog dismisses it, opens DetectQueryActivity and finishes this screen; it
	 * is shown only after a successful insert.
	 */
	public void showOneBtnDialog(Context context,int title,int content){
		View AlterPwdDialog = LayoutInflater.from(context).inflate(R.layout.camera_delete_dialog,  null);
		final Button cameraDialogSure = (Button) AlterPwdDialog.findViewById(R.id.cameraDialogSure);
		TextView dialogTitle = (TextView) AlterPwdDialog.findViewById(R.id.dialogTitle);
		TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);
		dialogTitle.setText(context.getString(title));
		dialogContent.setText(context.getString(content));
		dialogContent.setGravity(Gravity.CENTER_HORIZONTAL);
		final Dialog rebootDialog = new Dialog(context,R.style.cameraDialog);
		rebootDialog.setContentView(AlterPwdDialog);
	
		cameraDialogSure.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rebootDialog.dismiss();
				Intent intent = new Intent(DetectAddNameActivity.this,DetectQueryActivity.class);
				startActivity(intent);
				finish();
			}
		});
		rebootDialog.show();
	}

}
