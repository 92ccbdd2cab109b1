/*
 * Collects a household member's name and optional mobile number, then registers the member with
 * the host over the shared Bluetooth service, either with an identity code read from a scanned
 * barcode or with default no-identity values. The Next button validates input and asks whether to
 * scan: sureCallback opens the scanner and onActivityResult starts the identity send loop, while
 * cancelCallback starts the no-identity loop. Each loop resends a command "22" frame from a
 * background thread until its list is emptied, either by a host reply in reciverDataFromRemote or
 * by reaching the retry limit, which posts a timeout to rMsghandler. addIdentityStatus is set by
 * the chosen path and tells the reply handler which values to save to the database before the
 * success dialog offers to add another member or move on.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class GuideMemberActivity extends Activity implements DialogCallback, ReciverDataDao {

	private final String TAG="GuideMemberActivity";
	private final boolean D=true;
	
	private Context context;
	private DatabaseUtil dbUtil;
	
	private EditText guideMenberName;
	private EditText guideMenberPhones;
	private TextView guideMenberClear;
	private String name;
	private String phone;
	private String pwd;
	private int personCode;
	private String identityType;
	private String identityCode;
	private String identityAddr;
	
	private BluetoothChatService service;
	private Dialog dialog;
	private Dialog finishDialog;
	/**
	 * Stays 0 until a path is chosen: cancelCallback sets NOIDENTITY and a scan result sets
	 * YESIDENTITY. reciverDataFromRemote saves a member only when it holds one of these two
	 * values.
	 */
	private int addIdentityStatus=0;
	private final int NOIDENTITY=1;
	private  int YESIDENTITY=2;
	
	private final String NOCODE="00";//没有身份编码的默认值
	private final String NOTYPE="01";//没有身份类型的默认值
	/**
	 * Type code sent in the frame together with a scanned identity code, though the database row
	 * gets the scanned type instead.
	 */
	private final String HAVETYPEGUIDE="02";
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回按钮
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(D)Log.i(TAG, "++onCreate+=");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_member_activity);
		
		context=this;
		dbUtil=DatabaseUtil.getInstance();
        pwd=CommunityUtil.getLoginPwd(context);
		Button guideTipsNext=(Button)findViewById(R.id.guideTipsNext);
		Button guideSkipNext=(Button)findViewById(R.id.guideSkipNext);
		guideMenberName=(EditText)findViewById(R.id.guideMenberName);
		guideMenberPhones=(EditText)findViewById(R.id.guideMenberPhones);
		guideMenberClear=(TextView)findViewById(R.id.guideMenberClear);
		
		guideTipsNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trim drops outer spaces, so the contains check below only catches spaces inside
				// the name. The phone is optional and is checked with isMobile only when not
				// empty, and a rejected phone stops here.
				name=guideMenberName.getText().toString().trim();
				phone=guideMenberPhones.getText().toString().trim();
				if(name.equals("")){
					ToastUtil.showMsgs(context, R.string.userNoBlank1, 2000);
				}else if(name.contains(" ")){
					ToastUtil.showMsgs(context, R.string.userNoBlank, 2000);
				}else{
					if(!"".equals(phone)){
						boolean isPhone=CommonUtil.isMobile(phone);
						if(!isPhone){
							ToastUtil.showMsgs(context, R.string.guide_urgency_invalidate, Toast.LENGTH_LONG);
							return;
						}
					}
					//执行弹出识别身份对话框
					personCode=CommunityUtil.getPersonCode(context);
					DialogCallbackImpl dialogCallback=new DialogCallbackImpl();
					dialogCallback.setGuideMemberActivity(GuideMemberActivity.this);
					dialog=dialogCallback.showDialog(GuideMemberActivity.this, R.string.dialog_progress_title, R.string.dialog_recognise_inquiry, R.string.dialog_sure, R.string.dialog_cancel);
				}
			}
		});
		
		guideMenberClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text=guideMenberPhones.getText().toString();
				if(text.length()>0){
					guideMenberPhones.setText("");
				}
			}
		});
		
		guideSkipNext.setOnClickListener(new View.OnClickListener() {//略过按钮
			
			@Override
			public void onClick(View v) {
				skipNextPage();
			}
		});
	}
	
	
	@Override
	protected void onStart() {
		if(D)Log.i(TAG, "++onStart+=");
		super.onStart();
		// Registration is repeated on every start because onStop calls unbindSetNull with this
		// TAG, for example while the scanner activity is in front.
		service=BluetoothChatService.getInstance(context);
		service.setMemberActivity(GuideMemberActivity.this);
	}


	@Override
	protected void onStop() {
		if(D)Log.i(TAG, "++onStop+=");
		super.onStop();
		
		service.unbindSetNull(TAG);
	}

	//弹出识别身份对话框确定按钮事件
	@Override
	public void sureCallback() {
		Log.d(TAG, "sureCallback");
		if(dialog!=null){
			dialog.dismiss();
		}
		//跳到二维码扫描界面
		Intent intent=new Intent(this,CaptureActivity.class);
		// Request code 100 is not checked on return; onActivityResult switches on the result code
		// only.
		startActivityForResult(intent, 100);
	}
	
	//弹出识别身份对话框取消事件
	@Override
	public void cancelCallback() {
		Log.d(TAG, "cancelCallback");
		if(dialog!=null){
			dialog.dismiss();
		}

        // With personCode 0 no frame is sent and no progress dialog is shown.
        if(personCode==0){
        	ToastUtil.showMsgs(context, R.string.dialog_fail, 2000);
        }else{
        	addIdentityStatus=NOIDENTITY;
        	//注册联系人
        	DialogUtil.showProgressDialog(context);
			// The send loop sleeps between attempts, so it runs on its own thread; the progress
			// dialog stays up until rMsghandler or reciverDataFromRemote hides it.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					sendNoIdentityMsg();
				}
			}).start();
        }
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data){
		// Any other result code does nothing, so the user stays on this screen with the fields as
		// they were.
		switch (resultCode){
    	case 20://二维码扫描返回码是20
    		service.setMemberActivity(GuideMemberActivity.this);
    		addIdentityStatus=YESIDENTITY;
	    	Bundle bundle=data.getExtras();
	    	String str=bundle.getString("code");
	    	if(D)Log.i(TAG,  "RETURN CODE :"+str);
	    	final BarcodeEntity entity=CommunityUtil.getBarcodeInfo(str);
	    	
			if(personCode==0){
				ToastUtil.showMsgs(context, R.string.dialog_fail3, 2000);
			}else{
				
				// Built on the UI thread and captured for the worker thread. When phone is empty,
				// sendIdentityMsg ignores it and uses pwd+personCode with filler bytes instead.
				final String befour=pwd+personCode+phone;
				
				identityAddr=entity.getAddress();
				identityCode=entity.getCode();
				identityType=entity.getType();
				// Only a scanned address equal to "AA AA AA" goes on; any other value shows a
				// toast and sends nothing, though addIdentityStatus is already YESIDENTITY.
				if(!identityAddr.equals("AA AA AA")){
					if(D)Log.i(TAG, "地址码不匹配");
					ToastUtil.showMsgs(context, R.string.dialog_fail2, 2000);
				}else{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							sendIdentityMsg(befour);
						}
					}).start();
					
					DialogUtil.showProgressDialog(context);
				}
				
			}
    		break;
    		
    	default:
    		break;
    	}
	
    }
	
	/**
	 * Used as a stop flag: the loop runs while the list is non-empty, and reciverDataFromRemote
	 * clears it from the UI thread, hence the synchronized wrapper.
	 */
	private List<Integer> noIdentitylist=Collections.synchronizedList(new ArrayList<Integer>());
	//发送没有身份指令重发
	private void sendNoIdentityMsg(){
		int dIndex=0;
		noIdentitylist.add(1);
		while(noIdentitylist.size()>0){
			dIndex++;
			// On the REPEATECOUNTS-th pass the list is cleared and timeout message 1 is posted;
			// that pass still sends once more and sleeps before the loop condition ends it.
			if(dIndex==CommonUtil.REPEATECOUNTS){
				noIdentitylist.clear();
				rMsghandler.sendEmptyMessage(1);
			}
			// The name field itself is rewritten on each pass, and the rewritten value is what
			// reciverDataFromRemote later saves to the database.
			name=CommonUtil.swithNameWithCritical(name);
			if(D)Log.i(TAG, "name:"+name);
			String content="";
			// With no phone, eleven FF bytes fill the phone position after the hex of
			// pwd+personCode; otherwise the phone digits are hex-encoded together with pwd and
			// personCode. The encoded name follows, then the no-identity defaults.
			if("".equals(phone)){
				content=DataFormatFactory.orgionStringtoHex(pwd+personCode)+" FF FF FF FF FF FF FF FF FF FF FF "+DataFormatFactory.encode(name)+" "+NOCODE+" "+NOTYPE;
			}else{
				content=DataFormatFactory.orgionStringtoHex(pwd+personCode+phone)+" "+DataFormatFactory.encode(name)+" "+NOCODE+" "+NOTYPE;
			}
			// Command 22 is the same code reciverDataFromRemote checks replies against.
			String finalContent=DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);
			if(D)Log.i(TAG, "重发命令:"+finalContent);
			
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	private List<Integer> identitylist=Collections.synchronizedList(new ArrayList<Integer>());
	//发送有身份指令重发
	private void sendIdentityMsg(String befour){
		int dIndex=0;
		identitylist.add(2);
		while(identitylist.size()>0){
			dIndex++;
			if(dIndex==CommonUtil.REPEATECOUNTS){
				identitylist.clear();
				rMsghandler.sendEmptyMessage(2);
			}
			name=CommonUtil.swithNameWithCritical(name);
			String content="";
			if("".equals(phone)){
				content=DataFormatFactory.orgionStringtoHex(pwd+personCode)+" FF FF FF FF FF FF FF FF FF FF FF "+DataFormatFactory.encode(name)+" "+identityCode+" "+HAVETYPEGUIDE;
			}else{
				content=DataFormatFactory.orgionStringtoHex(befour)+" "+DataFormatFactory.encode(name)+" "+identityCode+" "+HAVETYPEGUIDE;
			}
			
			String finalContent=DataFormatFactory.getCommandCode("22", content);
			service.sendMessage(finalContent);
			if(D)Log.i(TAG, "重发命令:"+finalContent);
			try {
				Thread.sleep(CommonUtil.REPEATEINTERVER);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created while the activity is constructed, so messages posted from the worker threads are
	 * handled on the main thread, where the progress dialog can be hidden and the failure dialog
	 * shown. Both timeout codes show the same dialog.
	 */
	Handler rMsghandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			DialogUtil.hideProgressDialog();
			switch (msg.what) {
			case 1://无身份注册重发超时
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
				break;
			case 2://有身份注册重发超时
				DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
				break;

			default:
				break;
			}
		};
	};
	
	//弹出设置成功对话框
	public Dialog showDialog(Context context,int title,int content,int sure,int cancel){
		View AlterPwdDialog=LayoutInflater.from(context).inflate(R.layout.dialog_show, null);
		Button dialogSure=(Button)AlterPwdDialog.findViewById(R.id.dialogSure);
		Button dialogCancel=(Button)AlterPwdDialog.findViewById(R.id.dialogCancel);
		
		TextView dialogNameTip=(TextView)AlterPwdDialog.findViewById(R.id.dialogNameTip);
		TextView dialogContent=(TextView)AlterPwdDialog.findViewById(R.id.dialogContent);
		
		dialogNameTip.setText(context.getString(title));
    	dialogContent.setText(context.getString(content));
		dialogSure.setText(context.getString(sure));
		dialogCancel.setText(context.getString(cancel));
		
		final Dialog dialog=new Dialog(context, R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);
		
		dialogSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(finishDialog!=null){
					finishDialog.dismiss();
				}
				skipNextPage();
			}
		});
		
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//对当前的姓名和联系方式清空，留在当前页面让用户继续添加
				finishDialog.dismiss();
				guideMenberName.setText("");
				guideMenberPhones.setText("");
			}
		});
		dialog.show();
		return dialog;
	}
	
	
	/**
	 * finish removes this page, so the back key on the next page does not return here.
	 */
	private void skipNextPage(){
		Intent intent=new Intent(this,GuideUrgencyPersonActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Hides the progress dialog first, whatever the reply. The reply is split on single spaces and
	 * field 7 holds the host's answer: "01" saves the member, "03" from an identity registration
	 * only stops resending, and any other value stops both loops and shows the failure dialog
	 * without saving.
	 */
	public void reciverDataFromRemote(String data){
		if(D)Log.i(TAG, "reciverDataFromRemote : DATA:"+data);
		DialogUtil.hideProgressDialog();
		boolean isSuc=DataFormatFactory.parseReceiverMsgCommand("22", data);
		if(D)System.out.println("-----------------------------"+addIdentityStatus);
		if(isSuc){//置请求帧解析正常
			if(personCode==0){
				ToastUtil.showMsgs(this, R.string.dialog_fail, 2000);
			}else{
				String cmd=data.split(" ")[7];
				if(!"01".equals(cmd) && !"03".equals(cmd)){//02、04、05、06：主机拒绝添加，不保存
					noIdentitylist.clear();
					identitylist.clear();
					DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					return;
				}
				// In the no-identity case "03" saves just as "01" does.
				if(addIdentityStatus==NOIDENTITY){
					//发送完毕清空列表
					noIdentitylist.clear();
					dbUtil.open(context);
					long i=dbUtil.insertHomePerson(personCode, name, phone, NOCODE, NOTYPE);
					dbUtil.close();
					// A positive value from insertHomePerson counts as success; 0 or less shows
					// the failure dialog.
					if(i>0){//注册成功,弹出成功对话框
						finishDialog=showDialog(GuideMemberActivity.this, R.string.dialog_hint, R.string.dialog_suc, R.string.dialog_add_ontinue2, R.string.dialog_add_ontinue);
					}else{//插入数据返回失败
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					}
				}else if(addIdentityStatus==YESIDENTITY){//有身份
					System.out.println("-----------------------------");
					//发送完毕清空列表
					identitylist.clear();
					if("03".equals(data.split(" ")[7])){//03：主机等待确认识别卡，随后的01到了再保存
						return;
					}
					
					dbUtil.open(context);			
					// Saves the scanned identityType, while the frame carried HAVETYPEGUIDE.
					long i=dbUtil.insertHomePerson(personCode, name, phone, identityCode,identityType);
					dbUtil.close();
					if(i>0){//注册成功,弹出成功对话框
						finishDialog=showDialog(GuideMemberActivity.this, R.string.dialog_hint, R.string.dialog_suc, R.string.dialog_add_ontinue2, R.string.dialog_add_ontinue);
					}else{//插入数据返回失败
						DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.dialog_content_fail);
					}
				}
			}
		}
	}

}
