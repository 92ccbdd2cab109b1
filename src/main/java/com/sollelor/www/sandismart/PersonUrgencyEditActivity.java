/*
 * Edits one emergency contact, filled in from the Intent extras sent by the query list, and sends
 * the change to a Bluetooth device before saving it locally. On the finish button the inputs are
 * validated, then a worker thread resends command 22 at a fixed interval until delReconiselist is
 * emptied, either by a matching reply in reciverDataFromRemote or by the retry limit. The reply
 * path updates the database row only when the device accepts. It then returns result code 20 with
 * updateStatus and closes the screen. The Bluetooth service is attached in onStart and released in
 * onStop.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class PersonUrgencyEditActivity extends Activity implements ReciverDataDao {
    private final String TAG = "PersonUrgencyEditActivity";
    private final boolean D = true;

	private Context context;
	private Button finish;
	/**
	 * Database row id taken from the extras; it is 0 when the extra is absent.
	 */
	private int id;
	private String name;
	private String phone;
	private String code;
	private EditText personUrgencyName;
	private EditText personUrgencyPhone;
	private DatabaseUtil dbUtil;	
	private Dialog dialog;
	private Dialog finishDialog;
	private TextView guideMenberClear; 
	/**
	 * Login password, read once in onCreate. It begins every command payload.
	 */
	private String pwd;
	private BluetoothChatService service;
	/**
	 * Created while the activity is built on the UI thread, so handleMessage runs there even
	 * though the retry thread posts to it.
	 */
	Handler rMsghandler = new Handler(){
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			switch(msg.what){
			  case 1:
				  // what 1 is posted by sendDelMsg once the retry count is reached.
				  delReconiselist.clear();
				  DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.personDelIdentityFail);
			      break;

			  default:
				  
			}
		};
	};   
	/**
	 * Serves as a run flag shared by the retry thread and the reply path. It is non-empty while a
	 * send is in progress, and clearing it from either side ends the loop. The synchronized
	 * wrapper serializes each size, add and clear call across those threads.
	 */
	private List<Integer> delReconiselist = Collections.synchronizedList(new ArrayList<Integer>());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_ergencyedit_activity);
		context = PersonUrgencyEditActivity.this;
		pwd = CommunityUtil.getLoginPwd(context);
		dbUtil = DatabaseUtil.getInstance();
		Intent intent = getIntent();
		id =  intent.getIntExtra("id", 0);
		name = intent.getStringExtra("name");
		phone = intent.getStringExtra("phone");
		code = intent.getStringExtra("code");		
		Button back = (Button) this.findViewById(R.id.back);
		finish = (Button) this.findViewById(R.id.finish);
		personUrgencyPhone = (EditText) this.findViewById(R.id.personUrgencyPhone);
		personUrgencyName = (EditText) this.findViewById(R.id.personUrgencyName);
		guideMenberClear = (TextView) this.findViewById(R.id.guideMenberClear);
		personUrgencyPhone.setText(phone);
		personUrgencyName.setText(name);
		// name must be non-null here, since setSelection uses its length to put the cursor at the
		// end.
		personUrgencyName.setSelection(name.length());
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		guideMenberClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = personUrgencyPhone.getText().toString();
				if(phone.length()>0){
					personUrgencyPhone.setText("");
				}
			}
		});
		
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phone = personUrgencyPhone.getText().toString();
				final String name = personUrgencyName.getText().toString();
				// Both fields are required, and the phone number must also pass
				// CommonUtil.isMobile before anything is sent.
				if ("".equals(phone) || "".equals(name)) {
					ToastUtil.showMsgs(context, R.string.guide_urgency_None, 2000);
				}else{
					if (!CommonUtil.isMobile(phone)) {
						ToastUtil.showMsgs(context,R.string.guide_urgency_invalidate, 2000);
					} else {
					  // Sending retries with sleeps, so it runs off the UI thread. The progress
					  // dialog keeps further taps off until a reply or the fifth pass hides it.
					  DialogUtil.showProgressDialog(context);
					  new Thread(new Runnable() {
					    @Override
					    public void run() {
						    // These final locals hold the edited field values, not the ones
						    // received in the Intent.
						    sendDelMsg(name,phone);
					    }
				      }).start();
					}
				}
             }
		});

	}
	private void sendDelMsg(String name,String phone){
		// dIndex counts passes. When it reaches CommonUtil.REPEATECOUNTS, the list is cleared and
		// the failure message posted, but that pass still builds and sends once more before the
		// loop condition stops it.
		int dIndex = 0;
		delReconiselist.add(1);
    	while(delReconiselist.size()>0){
    		dIndex++;
    		if(dIndex==CommonUtil.REPEATECOUNTS){
    			delReconiselist.clear();
    			rMsghandler.sendEmptyMessage(1);
    		}        			
    	    name = CommonUtil.swithNameWithCritical(name);
    	    String content = "";
    		if("".equals(phone)){
    			content = DataFormatFactory.orgionStringtoHex(pwd+code) +" " + "FF FF FF FF FF FF FF FF FF FF FF" + " " + DataFormatFactory.encode(name) + " " + DataFormatFactory.orgionStringtoHex("01");
    		}else{
        		// The payload is the hex of password, code and phone joined as one string, then
        		// the encoded name, then the hex of "01", separated by spaces. getCommandCode
        		// wraps it as command 22.
        		content = DataFormatFactory.orgionStringtoHex(pwd + code + phone) + " " + DataFormatFactory.encode(name)+ " " + DataFormatFactory.orgionStringtoHex("01");    			
    		}
    		String finalContent = DataFormatFactory.getCommandCode("22", content);
    		service.sendMessage(finalContent);
    		Log.i(TAG, "重发命令1:"+finalContent);
            try {
    			// Waits between sends so that a reply has time to arrive and clear the list.
    			Thread.sleep(CommonUtil.REPEATEINTERVER);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}    	    		
    	}
        		
	}
	public void reciverDataFromRemote(String data){
		if(D) Log.i(TAG, "reciverDataFromRemote : DATA:"+data);
		// Replies for other commands fail this check and are ignored, so the retry loop keeps
		// going.
		boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("22",data);
		if(isSuc){
			// Clearing stops the retry thread once its current sleep ends.
			delReconiselist.clear();
			DialogUtil.hideProgressDialog();
			String phone = personUrgencyPhone.getText().toString();
			String name = personUrgencyName.getText().toString();
			// The database is opened before the status check, so it is opened and closed even when
			// the device refuses.
			dbUtil.open(context);
			// Only 01 means the device took the change; 02 and 05 are refusals.
			boolean updateStatus = "01".equals(data.split(" ")[7]) && dbUtil.updateUrgencyWithId(id, name, phone);
			dbUtil.close();
			Intent intent2 = new Intent();
			intent2.putExtra("updateStatus", updateStatus);
			// 20 is the code PersonQueryActivity checks before it reads updateStatus.
			setResult(20,intent2);
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as the receiver of device data, which arrives through
		// reciverDataFromRemote.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the registration, by tag, when the screen is hidden.
		service.unbindSetNull(TAG);
	}
}
