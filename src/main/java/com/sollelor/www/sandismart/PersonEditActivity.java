/*
 * Edits one stored member's name and phone, and adds or removes the member's scanned identity, by
 * sending commands over the Bluetooth service and saving each confirmed result to the local
 * database. The field identityStatus decides what the recognise button does and how
 * reciverDataFromRemote reads each reply: NOIDENTITY scans and adds, HAVEIDENTITY deletes, and
 * ALTERNAMEORPHONE saves a name or phone edit. Each command runs on its own thread and resends at
 * a fixed interval while its one-element list is non-empty. A matching reply clears the list to
 * stop the resends, and hitting the retry limit clears it and posts a failure code to rMsghandler.
 * The service is fetched and this activity registered in onStart, then released in onStop.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.dao.DialogCallback;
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

/**
 * Implements DialogCallback for the sure and cancel dialog callbacks and ReciverDataDao so device
 * replies arrive in reciverDataFromRemote.
 */
public class PersonEditActivity extends Activity implements DialogCallback, ReciverDataDao
{
	
    private final String TAG="PersonEditActivity";
    private final boolean D=true;

    /**
     * Holds this activity so inner listeners and timers can use it as the Context for dialogs and
     * database calls.
     */
    private PersonEditActivity context;
    private EditText guideMenberName;
    private EditText guideMenberPhones;
    private BluetoothChatService service;
    /**
     * Database row of the member being edited; it is 0 when the launching intent has no "id"
     * extra.
     */
    private  int id;
    /**
     * Holds the last saved name and phone. The finish button compares the edit fields against them
     * to detect a change, and they are only overwritten after the device confirms a change.
     */
    private  String name;
    private String phone;
    /**
     * Member code that follows pwd at the start of every command payload.
     */
    private String code;
    private Dialog dialog;
    private TextView personEditClear;
    private Dialog finishDialog;
    private Button personEditRecognise;
    /**
     * "00" means the member has no identity; onActivityResult replaces it with the scanned code
     * before the add reply arrives.
     */
    private String identityCode;
    private String identityType;
    /**
     * Starts at 0 but is set to NOIDENTITY or HAVEIDENTITY in onCreate, so a reply that comes
     * before onCreate matches no branch of reciverDataFromRemote.
     */
    private int identityStatus = 0;
    /**
     * The three states of identityStatus; they are compared by value only.
     */
    private  int HAVEIDENTITY=1;
    private  int NOIDENTITY=2;
    private  int ALTERNAMEORPHONE=3;
    /**
     * Login password placed in front of code in each command payload.
     */
    private String pwd;
    /**
     * Created on the main thread, so the retry threads report failures here for UI work. The codes
     * 1, 2 and 3 match sendDelMsg, sendAterNamePwdMsg and sendAddDetectMsg; 2 also comes from a
     * name/phone change the device refused.
     */
    Handler rMsghandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Hides the progress dialog for every code, including ones that fall through to
            // default.
            DialogUtil.hideProgressDialog();
            switch (msg.what) {
                case 1:
                	delReconiselist.clear();
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelIdentityFail);
                    break;
                case 2:
                	alterNamelist.clear();
                	// 修改未成功：按识别码恢复状态，识别按钮照常扫描或清除
                	identityStatus = "00".equals(identityCode) ? NOIDENTITY : HAVEIDENTITY;
                	 DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelNameFail);
                    break;
                case 3:
                	addDetectlist.clear();
                	// Nulls the timer after cancelling it, so a pending onFinish finds no timer
                	// and shows no closing message.
                	if (couterDown != null) {
                        couterDown.cancel();
                        couterDown = null;
                    }
                	DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.dialog_content_fail);
                    break;
                default:
                    break;
            }
        }
    };
	private DatabaseUtil dbUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_edit_activity);
        context = this;
        dbUtil = DatabaseUtil.getInstance();
        pwd =CommunityUtil.getLoginPwd(context);
        
        Intent intent = getIntent();
        // The launching screen passes the member's row and current values as extras; a missing
        // string extra stays null.
        id = intent.getIntExtra("id", 0);
        name = intent.getStringExtra("name");
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");
        identityCode =  intent.getStringExtra("identityCode");
        identityType = intent.getStringExtra("identityType");
        
        System.out.println("name:"+name+"phone:"+phone+" code:"+code+" identityCode: "+identityCode+" identityType:"+identityType);
        
        personEditRecognise = (Button) findViewById(R.id.personEditRecognise);
        Button back = (Button) findViewById(R.id.back);
        Button finish = (Button) findViewById(R.id.finish);
        
        // The identity code from the launching screen sets both the starting state and the button
        // label: with "00" the button scans, otherwise it deletes.
        if("00".equals(identityCode))
        {
        	identityStatus = NOIDENTITY;
        	personEditRecognise.setText(getString(R.string.dialog_recognise_title));
        }
        else
        {
        	identityStatus = HAVEIDENTITY;
        	personEditRecognise.setText(getString(R.string.person_edit_del));
        }
        
        
        guideMenberName = (EditText) findViewById(R.id.guideMenberName);
        guideMenberPhones = (EditText) findViewById(R.id.guideMenberPhones);
        personEditClear = (TextView)findViewById(R.id.personEditClear);
        
        guideMenberName.setText(name);
        guideMenberPhones.setText(phone);
        
        // Moves each cursor to the end of its prefilled text.
        guideMenberPhones.setSelection(guideMenberPhones.getText().length());
        guideMenberName.setSelection(guideMenberName.getText().length());
        

        /*
         * 识别|清除
         */
        personEditRecognise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Without an identity the button opens the scanner; in the other two states it
				// asks to confirm a delete.
				if(identityStatus == NOIDENTITY )
				{
					Intent intent = new Intent(PersonEditActivity.this,CaptureActivity.class);
					// Request code 100 is not checked later, because onActivityResult switches
					// only on resultCode.
					startActivityForResult(intent, 100);
				}
				else
				{
					showDialog2(context, R.string.dialog_progress_title, R.string.settingDelPerson, R.string.dialog_sure, R.string.dialog_cancel);
				}
			}
		});
        
        /*
         * 清除电话
         */
        personEditClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (guideMenberPhones.getText().toString().length() > 0) {
					guideMenberPhones.setText("");
				}
			}
		});
        
        
        finish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes on only if the name or the phone differs from the saved value; otherwise a
				// no-change toast is shown.
				if(!(guideMenberName.getText().toString().equals(name))||!(guideMenberPhones.getText().toString().equals(phone)))
				{
					// These locals shadow the fields, so the fields keep the old values until the
					// device accepts the change.
					final String name = guideMenberName.getText().toString();
	                final String phone = guideMenberPhones.getText().toString();
	                // An empty phone gets the same invalid-number toast as a malformed one, so
	                // this path always sends a non-empty phone.
	                if(!"".equals(phone))
	                {
	                	  boolean isPhone = CommonUtil.isMobile(phone);
	                      if (!isPhone) {
	                          ToastUtil.showMsgs(context, R.string.guide_urgency_invalidate, Toast.LENGTH_LONG);
	                      } else {
	                    	  DialogUtil.showProgressDialog(context);
	                    	  // Set only when the command goes out, so replies are read as the name/phone
	                    	  // command; rejected input leaves the status as it was.
	                    	  identityStatus = ALTERNAMEORPHONE;
	                    	   /*
			                	 * 发送修改名字或电话
			                	 */
			                	new Thread(new Runnable() {
									
									@Override
									public void run() {
										sendAterNamePwdMsg(name,phone);
									}
								}).start();
	                	}
					}
	                else
	                {
	                	 ToastUtil.showMsgs(context, R.string.guide_urgency_invalidate, Toast.LENGTH_LONG);
	                }
				}
				else
				{
					ToastUtil.showMsgs(context, R.string.person_edit_noalter, Toast.LENGTH_LONG);
				}
				
			}
		});
        
       /*
        * 返回
        */
        back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
    }
    
    /**
     * Kept as a field so the confirm and cancel listeners can dismiss the dialog that showDialog2
     * builds.
     */
    Dialog dialog2;
	/*
	 * 删除成员
	 */
	public  void showDialog2(Context context, int title, int content, int sure, int cancel) {

     	View AlterPwdDialog = LayoutInflater.from(context).inflate(R.layout.dialog_show, null);

         Button dialogSure = (Button) AlterPwdDialog.findViewById(R.id.dialogSure);
         Button dialogCancel = (Button) AlterPwdDialog.findViewById(R.id.dialogCancel);
         TextView dialogNameTip = (TextView) AlterPwdDialog.findViewById(R.id.dialogNameTip);
         TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);

         dialogNameTip.setText(context.getString(title));
         dialogContent.setText(context.getString(content));

         dialogSure.setText(context.getString(sure));

         dialogCancel.setText(context.getString(cancel));

         dialog2 = new Dialog(context, R.style.cameraDialog);
         dialog2.setContentView(AlterPwdDialog);
         dialogSure.setOnClickListener(new View.OnClickListener() {


             @Override
             public void onClick(View v) {
            	 // Sets the status again from identityCode before sending, so the "28" reply is
            	 // parsed in the delete branch even after a name or phone edit.
            	 if("00".equals(identityCode))
                 {
                	 identityStatus = NOIDENTITY;
                 }
                 else
                 {
                	 identityStatus = HAVEIDENTITY;
                 }
            	 
            	 DialogUtil.showProgressDialog(context);
            	  
            	   /*
	                	 * 发送删除
	                	 */
	                	new Thread(new Runnable() {
							
							@Override
							public void run() {
								sendDelMsg();
							}
						}).start();
	                	
             	
            	 
                 // Only the confirmation closes here; the progress dialog stays until a reply or
                 // rMsghandler hides it.
                 dialog2.dismiss();  
                 
             }  
         });  


         dialogCancel.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            
             	
            	 dialog2.dismiss();
            	 
            	
             }
         });
         
         dialog2.show();
    }
    
    
    @Override
    protected void onStart()
    {
        Log.i(TAG, "++onStart+=");
        super.onStart();
        // Registers this activity with the shared service each time it becomes visible, and onStop
        // releases it under this TAG.
        service = BluetoothChatService.getInstance(context);
        service.setMemberActivity(this);
    }
    @Override
    protected void onStop()
    {
        Log.i(TAG, "++onStop+=");
        super.onStop();
        service.unbindSetNull(TAG);
        
    }
    
	@Override
	public void sureCallback() {
		// DialogCallback confirm: closes dialog if it is set, then opens the scanner with
		// startActivity, not startActivityForResult.
		Log.d(TAG, "sureCallback");
		if (dialog != null)
			dialog.dismiss();
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}

	


	@Override
	public void cancelCallback() {

		Log.d(TAG, "cancelCallback");
		if (dialog != null)
			dialog.dismiss();
		// DialogCallback cancel: closes dialog if it is set, then shows the success notice and
		// keeps it in finishDialog.
		finishDialog = showDialog(this, R.string.dialog_hint,
				R.string.dialog_suc, R.string.dialog_confirm,
				R.string.dialog_add_ontinue);
	}

	/**
	 * Builds a one-button notice whose only button closes it and opens PersonQueryActivity. It
	 * returns the dialog so callers can keep a handle on it.
	 */
	public Dialog showDialog(Context context, int title, int content, int sure,
			int cancel) {

		View AlterPwdDialog = LayoutInflater.from(context).inflate(
				R.layout.dialog_show, null);

		Button dialogSure = (Button) AlterPwdDialog
				.findViewById(R.id.dialogSure);
		Button dialogCancel = (Button) AlterPwdDialog
				.findViewById(R.id.dialogCancel);
		TextView dialogNameTip = (TextView) AlterPwdDialog
				.findViewById(R.id.dialogNameTip);
		TextView dialogDivide = (TextView) AlterPwdDialog
				.findViewById(R.id.dialogDivide);
		TextView dialogContent = (TextView) AlterPwdDialog
				.findViewById(R.id.dialogContent);
		// The cancel button and its divider are hidden, so the cancel text and listener set below
		// do nothing visible.
		dialogCancel.setVisibility(View.GONE);
		dialogDivide.setVisibility(View.GONE);
		dialogNameTip.setText(context.getString(title));
		dialogContent.setText(context.getString(content));

		dialogSure.setText(context.getString(sure));

		dialogCancel.setText(context.getString(cancel));

		final Dialog dialog = new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);
		dialogSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(PersonEditActivity.this,
						PersonQueryActivity.class);
				startActivity(intent);

			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}
	/*
	 * 识别返回的结果
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 20, a finished scan, is handled; any other result, including a cancelled
		// scan, does nothing.
		switch (resultCode) {

		case 20:// CaptureActivity返回的扫描结果

			// Built from the edited phone, the same one the empty-phone check below reads.
			String befour = pwd+code+guideMenberPhones.getText().toString();
			// Assumes result 20 always carries extras with a "code" string.
			String barcode = data.getExtras().getString("code");
            BarcodeEntity entity = CommunityUtil.getBarcodeInfo(barcode);
            String identityAddr = entity.getAddress();
            // Both are assigned before the address check, so they change even when the scanned
            // address does not match.
            identityCode = entity.getCode();
            identityType = entity.getType();
            // A code whose address is not "AA AA AA" is rejected with a toast, and nothing is
            // sent.
            if (!identityAddr.equals("AA AA AA")) {
                Log.i(TAG, "地址码不匹配");
                ToastUtil.showMsgs(context, R.string.dialog_fail, 2000);
            } else {
                final String phone = guideMenberPhones.getText().toString();
                final String name = guideMenberName.getText().toString();
                // The name is converted here on the main thread, and the converted form is what
                // the add command encodes.
                final String name2 = CommonUtil.swithNameWithCritical(name);
                DialogUtil.showProgressDialog(context, R.string.dialog_progress_title, R.string.personUrgencyTip);
                // A 60 000 ms countdown with 1 000 ms ticks updates the progress text once per
                // second. When it finishes, the user gets a closing message unless a reply or the
                // retry limit has already cancelled it.
                couterDown = new MyCount(1000 * 60, 1000 * 1);
                couterDown.start();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                    	sendAddDetectMsg(name2, phone, befour);
                    }
                }).start();

            }

			break;

		default:
			break;
		}

	}
	
	/*
	 * 删除识别时发送的数据
	 */
	private List<Integer> delReconiselist = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Sends the delete command "28", whose payload is only the hex of pwd followed by code, on a
	 * background thread until delReconiselist is emptied.
	 */
	private void sendDelMsg() {
		int dIndex = 0;
		delReconiselist.add(1);
		
		while (delReconiselist.size() > 0) {
			++dIndex;
			// At the CommonUtil.REPEATECOUNTS attempt the list is cleared, which ends the loop,
			// and code 1 tells rMsghandler to report the failed delete.
			if (dIndex == CommonUtil.REPEATECOUNTS) {
				delReconiselist.clear();
				rMsghandler.sendEmptyMessage(1);
			}
			
			String content = DataFormatFactory.orgionStringtoHex((pwd+code));
			String finalContent = DataFormatFactory.getCommandCode("28", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发命令1:"+finalContent);
			try {
                Thread.sleep(CommonUtil.REPEATEINTERVER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	}
	/*
	 * 修改名字或电话号码
	 */
	private List<Integer> alterNamelist = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Resends the "22" command with the edited name and phone and the current identityCode and
	 * identityType, so the device keeps the existing identity.
	 */
	private void sendAterNamePwdMsg(String name,String phone) {
		String content;
		int dIndex = 0;
		alterNamelist.add(2);
		
		while (alterNamelist.size() > 0) {
			++dIndex;
			if (dIndex == CommonUtil.REPEATECOUNTS) {
				alterNamelist.clear();
				rMsghandler.sendEmptyMessage(2);
			}
			// Runs on every pass, so the converted name is converted again before each resend.
			name = CommonUtil.swithNameWithCritical(name);
			
			if("".equals(phone))
			{
				// An empty phone is replaced by eleven FF bytes after the hex of pwd and code.
				content = DataFormatFactory.orgionStringtoHex((pwd+code))+" FF FF FF FF FF FF FF FF FF FF FF "+
			    DataFormatFactory.encode(name)+" "+identityCode+" "+identityType;
			}
			else
			{
				content = DataFormatFactory.orgionStringtoHex((pwd+code+phone))+" "+
			    DataFormatFactory.encode(name)+" "+identityCode+" "+identityType;
			}
			String finalContent = DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发 命令2:"+finalContent);
			try {
                Thread.sleep(CommonUtil.REPEATEINTERVER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	}
	
	/*
	 * 重新增加监护信息
	 */
	private List<Integer> addDetectlist = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Resends the "22" command that stores the scanned identity. The prebuilt befour carries the
	 * phone, and the type is always "00".
	 */
	private void sendAddDetectMsg(String name,String phone ,String befour) {
		String content;
		int dIndex = 0;
		
		addDetectlist.add(3);
		
		while (addDetectlist.size() > 0) {
			++dIndex;
			// This loop stops after a fixed 20 attempts rather than CommonUtil.REPEATECOUNTS, then
			// posts code 3.
			if (dIndex == 20) {
				addDetectlist.clear();
				rMsghandler.sendEmptyMessage(3);
			}
			
			if("".equals(phone))
			{
				content = DataFormatFactory.orgionStringtoHex((pwd+code))+" FF FF FF FF FF FF FF FF FF FF FF "
						+ DataFormatFactory.encode(name)+" "+identityCode+" "+"00";
			}
			else
			{
				// befour is pwd, code and phone joined before hex conversion, so for a non-empty
				// phone this matches the other branch's layout with the phone added.
				content = DataFormatFactory.orgionStringtoHex(befour)+" "
						+ DataFormatFactory.encode(name)+" "+identityCode+" "+"00";
			}
			String finalContent = DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);
			Log.i(TAG, "重发 命令3:"+finalContent);
			try {
                Thread.sleep(CommonUtil.REPEATEINTERVER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * Handles each device reply. The current identityStatus chooses both the command code the
	 * reply is checked against and what a success changes.
	 */
	public void reciverDataFromRemote(String data)
	{
		Log.i(TAG, "reciverDataFromRemote : DATA:"+data);
		
		if(identityStatus == NOIDENTITY)//识别
		{
			// Replies in this state are checked as "22" command replies, since the add command
			// uses code 22.
			final boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("22",data);
			if (isSuc) {
				String[] strlist = data.split(" ");
				// The eighth space-separated token of the reply is read as the device's result
				// code.
				String cmd = strlist[7];
				System.out.println("cmd:"+cmd);
				// "03" only stops the resends; the countdown and progress dialog keep running
				// until another reply arrives or onFinish fires.
				if(cmd.equals("03"))
				{
					Log.i(TAG, "equals");
					addDetectlist.clear();
				}
				else
				{
					// Every other result code ends the wait and the resends, so the timer is nulled
					// before onFinish can show its message.
					addDetectlist.clear();
					if (couterDown != null) {
                        couterDown.cancel();
                        couterDown = null;
                    }
					DialogUtil.hideProgressDialog();
					if("02".equals(cmd))
					{
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.guideMemberError1);
					}
					else if("04".equals(cmd))
					{
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.guideMemberError3);
					}
					else if("05".equals(cmd))
					{
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.guideMemberError4);
					}
					else if("06".equals(cmd))
					{
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.guideMemberError5);
					}
					else
					{
						// Any code other than 02, 04, 05 and 06 stores the scanned identity code,
						// with type "00", and the name and phone that were sent with it.
						phone = guideMenberPhones.getText().toString();
						name = guideMenberName.getText().toString();
						dbUtil.open(context);
						// Saves the scanned identityCode with type "00" and the edited name and
						// phone to the member's row.
						boolean updated = dbUtil.updateHomeWithId(id,code,name,phone,identityCode,"00");
		                dbUtil.close();
		                if (updated) 
		                {
		                	 // After a successful save, the button switches to delete and the next
		                	 // replies are parsed as "28".
		                	 identityStatus = HAVEIDENTITY;
		                	 personEditRecognise.setText(getString(R.string.person_edit_del));
		                	 finishDialog = showDialog(context, R.string.dialog_hint,R.string.dialog_suc, R.string.dialog_confirm,R.string.dialog_add_ontinue);
		                }
		                else
		                {
		                	 DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.dialog_content_fail);
		                }
					}
				}
			}
			else {
				// A reply that fails the "22" check ends the scan wait: the progress dialog
				// closes, the timer stops and a failure notice is shown, but addDetectlist is left
				// as it is.
				DialogUtil.hideProgressDialog();
				if (identityStatus == NOIDENTITY) {
				if (couterDown != null) {
                    couterDown.cancel();
                    couterDown = null;
                }
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title,R.string.dialog_content_fail);
				}
			}
		}
		else if(identityStatus == HAVEIDENTITY)//删除
		{
			// In this state only a valid "28" reply does anything; other replies are ignored and
			// the resends keep going.
			final boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("28",data);
			if (isSuc) {
				
				DialogUtil.hideProgressDialog();
            	delReconiselist.clear();
            	dbUtil.open(context);
				// Writes identity "00" with type "01" and keeps the name and phone fields, which
				// still hold the last saved values rather than the edit boxes.
				boolean updated = dbUtil.updateHomeWithId(id,code,name,phone,"00","01");
                dbUtil.close();
                if (updated) {
                	 identityStatus = NOIDENTITY;
                	 DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelIdentitySuc);
                	 // Resetting to "00" makes a later name or phone edit send no identity, and
                	 // lets a later delete confirmation set NOIDENTITY.
                	 identityCode = "00";
                	 personEditRecognise.setText(getString(R.string.dialog_recognise_title));
                }
                else
                {
                	DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelIdentityFail);
                }
			}
		}
		else if(identityStatus == ALTERNAMEORPHONE)//修改名字或电话
		{
			final boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("22",data);
			if (isSuc) {
				
				DialogUtil.hideProgressDialog();
            	alterNamelist.clear();
            	// 主机拒绝（如02、05）时按修改失败处理
            	if (!"01".equals(data.split(" ")[7])) {
            		rMsghandler.sendEmptyMessage(2);
            		return;
            	}
            	 // Only a "01" result reaches this point, so the fields now take the edited values
            	 // that were sent.
            	 phone = guideMenberPhones.getText().toString();
            	 name = guideMenberName.getText().toString();
            	dbUtil.open(context);
				boolean updated = dbUtil.updateHomeWithId(id,code,name,phone,identityCode,identityType);
                dbUtil.close();
                if (updated) {
                	ToastUtil.showMsgs(context, R.string.morePwdAlterSuc, 1000);
                	// Closes the screen after the name or phone change is saved.
                	finish();
                }
                else
                {
                	DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.personDelNameFail);
                }
			}
		}
		
	}
	/**
	 * Non-null only while a scan waits for its reply. Code that cancels it sets it to null so
	 * onFinish stays silent.
	 */
	private MyCount couterDown;
    /**
     * Runs the 60-second scan wait on the main thread, ticking the progress text and closing with
     * a notice if nothing stopped it.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onFinish() {
            // Checks the outer field, not this timer, so a timer already nulled by a reply or a
            // failure shows nothing.
            if (couterDown != null) {
                DialogUtil.showOneBtnDialog(context, R.string.dialog_hint, R.string.dialog_suc2);
                DialogUtil.hideProgressDialog();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

            if (DialogUtil.alertContent != null) {
            	// Appends the whole seconds left, so 45 500 ms remaining shows the tip followed by
            	// 45.
            	DialogUtil.alertContent.setText(getString(R.string.personUrgencyTip) + millisUntilFinished / 1000+"");
            }
        }

    }

}
