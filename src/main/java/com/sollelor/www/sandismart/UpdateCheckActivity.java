/*
 * Checks the data version held by the Bluetooth-connected unit against the one saved locally and,
 * when they differ, downloads member and detector records, stores them in the database and opens
 * LoginActivity. Each request is sent from a worker thread by a retry loop that keeps resending
 * while its token list is non-empty. reciverDataFromRemote receives each reply, clears that list
 * to stop the loop and starts the next request. updateStatus picks the reply parser: version
 * replies first, download replies once a different version is found. Downloaded records collect in
 * memory and reach the database only when the end-of-download reply arrives.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.entity.DetectEntity;
import com.sollelor.www.entity.PersonEntity;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 检查下位机版本，有新版本时下载用户信息和探测器信息，全部完成后发送“FF”给下位机
 */
public class UpdateCheckActivity extends Activity implements ReciverDataDao {
	
	private final String TAG = UpdateCheckActivity.class.getSimpleName();
	
	/**
	 * Turns on the extra debug logs in the version and download paths.
	 */
	private final boolean D = true;
	
	private Context context;

	private BluetoothChatService service;
	
	private String pwd;

	/**
	 * Hex version string last saved under check_update, or "0001" if none has been saved; it is
	 * parsed base 16 when a version reply arrives.
	 */
	private String versionLocal;
	
	private DatabaseUtil dbUtil;
	
	private PersonEntity personEntity;
	
	private DetectEntity detectEntity;
	
	private Button updateButton;
	
	/**
	 * Selects the parser in reciverDataFromRemote: NOMALSTATUS handles version replies,
	 * DOWNLOADNOW handles download replies. It stays 0 when onCreate leaves for password setup.
	 */
	private int updateStatus = 0;
	
	private final int DOWNLOADNOW = 1;
	
	private final int NOMALSTATUS = 2;
	
	/**
	 * Home members, with order codes other than 07 and 08, gathered during the download and
	 * written to the database only when the end reply arrives.
	 */
	private ArrayList<PersonEntity> personEntities = new ArrayList<PersonEntity>();
	
	/**
	 * Alarm members, with order codes 07 or 08, kept apart so they are saved with
	 * insertUrgencyPerson.
	 */
	private ArrayList<PersonEntity> alertEntities = new ArrayList<PersonEntity>();
	
	/**
	 * Detector records gathered during the download, saved after both member lists.
	 */
	private ArrayList<DetectEntity> detectEntities = new ArrayList<DetectEntity>();
	
	/**
	 * Each list is the stop flag for one retry loop. The sender adds its token and resends while
	 * the list is non-empty, and the reply handler clears it from another thread, hence the
	 * synchronized wrappers.
	 */
	List<Integer> updatelist = Collections.synchronizedList(new ArrayList<Integer>());
	List<Integer> downlist = Collections.synchronizedList(new ArrayList<Integer>());
	List<Integer> userlist = Collections.synchronizedList(new ArrayList<Integer>());
	List<Integer> detectlist = Collections.synchronizedList(new ArrayList<Integer>());
	List<Integer> errorlist = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * 重发命令超时提示
	 */
	Handler rMsghandler = new Handler(){
		// The handler is built in a field initializer, so it runs on the thread that creates the
		// activity. The worker retry loops post their timeout code here to hide the progress
		// dialog and show a toast; all five codes show the same timeout text.
		public void handleMessage(Message msg) {
			DialogUtil.hideProgressDialog();
			
			int i = msg.what;
			switch (i) {
			case UPDATE:
				ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
				break;
			case DOWN:
				ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
				break;
			case USER:
				ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
				break;
			case DETECT:
				ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
				break;
			case ERROR:
				ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
				break;

			default:
				break;
			}
		};
	};
	
	private final int UPDATE = 10;
	private final int DOWN = 11;
	private final int USER = 12;
	private final int DETECT = 13;
	private final int ERROR = 14;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_check_activity);
		//禁止锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		context = this;
		// An empty stored password sends the user to password setup with first=true and closes
		// this screen. Otherwise the saved version is loaded, the retry button is wired and
		// version parsing is enabled.
		pwd = CommunityUtil.getLoginPwd(context);
		
		if("".equals(pwd)){
			//设置密码
			Intent intent = new Intent(context,GuidePhoneNumActivity.class);
			intent.putExtra("first", true);
			context.startActivity(intent);
			this.finish();
		}else{
			versionLocal = SharedPreferencesUtil.getString(context, "check_update","0001");
			
			dbUtil = DatabaseUtil.getInstance();

			updateButton = (Button)findViewById(R.id.updateButton);
			// Lets the user restart the version request after a timeout. The loop runs off the UI
			// thread because it sleeps between sends.
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.showProgressDialog(context);
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendUpdateCmd();
						}
					}).start();
				}
			});
			
			updateStatus = NOMALSTATUS; 
		}
	}
	
	@Override
	protected void onStart() {
		Log.i("UpdateCheckActivity", "++onStart+=");
		super.onStart();
		// Registers this activity with the shared Bluetooth service so that replies reach
		// reciverDataFromRemote; onStop passes the same TAG to unbindSetNull.
		service = BluetoothChatService.getInstance(context);
		service.setMemberActivity(this);
		DialogUtil.showProgressDialog(context);
	    // Sends the first version request half a second after start, on a worker thread because
	    // the retry loop blocks.
	    new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			    sendUpdateCmd();
			}
		}).start();
	}
	
	/**
	 * 发送更新命令，直到收到应答或重发5次后超时
	 */
	private void sendUpdateCmd(){
		// With REPEATECOUNTS at n, passes 1 to n-1 only resend. On pass n the list is cleared and
		// the timeout is posted; that pass still sends, and the next check ends the loop. A reply
		// that clears the list earlier ends it sooner.
		int dIndex = 0;
		updatelist.add(UPDATE);
		while(true){
			if(updatelist.size() > 0){
				++dIndex;
				if(dIndex == CommonUtil.REPEATECOUNTS ){
					updatelist.clear();
					rMsghandler.sendEmptyMessage(UPDATE);
				}
				// The version request carries the hex-encoded password under command code 20, and
				// only a valid code-20 reply clears updatelist.
				String content = DataFormatFactory.orgionStringtoHex(pwd);
				String wData = DataFormatFactory.getCommandCode("20", content);
				service.sendMessage(wData);
				Log.i(TAG, "重发Update命令");
				try {
					Thread.sleep(CommonUtil.REPEATEINTERVER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		
	}
	
	
	/**
	 * Down
	 */
	private void sendDownCmd(){
		int dIndex = 0;
		
		downlist.add(DOWN);
		while(true){
			if(downlist.size() > 0){
				++dIndex;
				if(dIndex == CommonUtil.REPEATECOUNTS ){
					downlist.clear();
					rMsghandler.sendEmptyMessage(DOWN);
				}
				// The download request appends "1" to the password before hex-encoding and uses
				// command 2F; any valid 2F reply clears downlist.
				String content = DataFormatFactory.orgionStringtoHex(pwd+"1");
				String wData = DataFormatFactory.getCommandCode("2F", content);
				service.sendMessage(wData);
				Log.i(TAG, "重发Down命令");
				try {
					Thread.sleep(CommonUtil.REPEATEINTERVER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		
	}
	
	/**
	 * 
	 * SendUserCmd
	 */
	private void sendUserCmd(){
		int dIndex = 0;
			
		userlist.add(USER);
		while(true){
			if(userlist.size() > 0){
				++dIndex;
				if(dIndex == CommonUtil.REPEATECOUNTS ){
					userlist.clear();
					rMsghandler.sendEmptyMessage(USER);
				}
				// Asks for the next record with the password plus an FF byte and waits a fixed 5 s
				// between resends instead of REPEATEINTERVER.
				String content = DataFormatFactory.orgionStringtoHex(pwd) +" "+"FF";
				String wData = DataFormatFactory.getCommandCode("2F", content);
				service.sendMessage(wData);
				Log.i(TAG, "重发sendUserCmd命令");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		
	}
	
	/**
	 * 发送获取探测器命令
	 */
	private void sendDetectCmd(){
		detectlist.add(DETECT);
		
		int dIndex = 0;
		
		while(true){
			if(detectlist.size() > 0){
				++dIndex;
				if(dIndex == CommonUtil.REPEATECOUNTS ){
					detectlist.clear();
					rMsghandler.sendEmptyMessage(DETECT);
				}
			
		        // Same request as sendUserCmd; only the list that stops this loop differs.
		        String content = DataFormatFactory.orgionStringtoHex(pwd) +" "+"FF";
				String wData = DataFormatFactory.getCommandCode("2F", content);
				service.sendMessage(wData);
				Log.i(TAG, "重发sendDetectCmd探测器命令");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
	}
	
	/**
	 * ErrorCmd
	 */
	private void sendErrorCmd(){
		int dIndex = 0;
		
		errorlist.add(ERROR);
		while(true){
			if(errorlist.size() > 0){
				++dIndex;
				if(dIndex == CommonUtil.REPEATECOUNTS ){
					errorlist.clear();
					rMsghandler.sendEmptyMessage(ERROR);
				}
				
				// Same loop with trailing byte F0, started after a malformed download reply; the
				// next valid 2F reply clears errorlist.
				String content = DataFormatFactory.orgionStringtoHex(pwd)+" "+"F0";
				String wData = DataFormatFactory.getCommandCode("2F", content);
				service.sendMessage(wData);
				Log.i(TAG, "重发错误命令");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		
	}


	
	@Override
	protected void onStop() {
		Log.i("UpdateCheckActivity","+++++onStop");
		super.onStop();
		service.unbindSetNull(TAG);
	}
	
	
	
	private String all;
	private String version1;
	
	/**
	 * 接受消息，更新状态，升级数据
	 */
	public void reciverDataFromRemote(String data) {
		// Field 1 holds the reply's command code. Replies with fewer than 2 fields are dropped.
		String[] fields = data.split(" ");
		if(fields.length < 2){
			Log.i(TAG, "下载到错误数据");
			return;
		}
		String timeCode = fields[1];
		// Code 29 answers the time sync sent by gettime and is only logged.
		if(timeCode.equals("29")){
			Log.i(TAG, "timeCode:"+ timeCode);
		}else{
			// In the version phase only a valid reply to command 20 counts; anything else hides
			// the dialog and shows a failure toast.
			if(updateStatus == NOMALSTATUS ){
				boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("20", data);
				//返回值包含更新版本信息
				if(isSuc){
					updatelist.clear();
					DialogUtil.hideProgressDialog();
					String[] receive = data.split(" ");
					
					if(receive.length < 8){
						ToastUtil.showMsgs(context, R.string.bluetoothUpdateFail, 2000);
						return;
					}
					// The version spans fields 6 and 7, with field 7 as the high byte. Fields "03"
					// and "00" give all="0003", which parses to 3. all is kept so it can be saved
					// once the download ends.
					version1 = receive[6];
					String version2 = receive[7];
					all = version2+version1;
					
					
					int versionServer;
					try {
						versionServer = Integer.parseInt(all,16);
					} catch (NumberFormatException e) {
						ToastUtil.showMsgs(context, R.string.bluetoothUpdateFail, 2000);
						return;
					}
					if(D)Log.i(TAG, "更新版本号信息:"+ versionServer);
					
					// The default "0001" parses to 1.
					int versionLocalInt = Integer.valueOf(versionLocal,16);
					
					
					// A reported version of 1 skips both the comparison and the download: the
					// lists are cleared, the time is sent and LoginActivity opens.
					if(1 == versionServer){
						updatelist.clear();
						downlist.clear();
						userlist.clear();
						detectlist.clear();
						
						//下发，校准时间，跳入LoginActivity
						gettime();
						Intent intent = new Intent(context,LoginActivity.class);
						context.startActivity(intent);
						this.finish();
					}else{
						if(D) Log.i(TAG, "更新versionServer:" + versionServer + " versionServerInt:" + versionLocalInt);
						// The two bounds together hold only for equal versions, so any difference,
						// lower or higher, starts a download.
						if(versionServer <= versionLocalInt && versionServer>=versionLocalInt){
							if(D)Log.i(TAG, "更新版本号信息5");
							
							if(D)Log.i(TAG, "没有更新版本");   		
							gettime();
							skipNextPage();
						}else{
							
							/**
							 * 版本号与本地不一致则下载更新
							 */
							updateStatus = DOWNLOADNOW;
							DialogUtil.showProgressDialog(context, R.string.dialog_hint, R.string.bluetoothUpdateNow);
							// After the switch to DOWNLOADNOW, every later non-29 reply goes to
							// the download parser. The request loop starts off the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									sendDownCmd();
								}
							}).start();
						}
					}
					
					
				}else{
					DialogUtil.hideProgressDialog();
					/**
					 * 发送命令失败，提示
					 */
					ToastUtil.showMsgs(context, R.string.bluetoothUpdateFail, 2000);
				}
				
			}else{
				// In the download phase a reply is dispatched by field count. Nine fields with FF
				// at field 6 end the download, 34 fields are a member record, and anything else is
				// read as a detector record needing at least 21 fields.
				boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2F", data);
				
				if(isSuc){
					
					// Any valid reply answers the pending download or error request, so both loops
					// stop here.
					errorlist.clear();
					downlist.clear();
					if(D)Log.i(TAG, "下载更新信息");
					String[] receive = data.split(" ");
					int receiveLen = receive.length;
					if(receiveLen < 7){
						Log.i(TAG, "下载到错误数据");
						startErrorCmd();
						return;
					}
					String orderCode = receive[6];
					if( 9 == receiveLen && orderCode.equals("FF")){
						
						DialogUtil.hideProgressDialog();
						updatelist.clear();
						downlist.clear();
						userlist.clear();
						detectlist.clear();
						errorlist.clear();
						
							// The version is saved only after all records arrive, so an
							// interrupted download keeps the old version and the next check
							// downloads again.
							SharedPreferencesUtil.putString(context, "check_update", all);
							dbUtil.open(context);
							
							// deleteForUpdate runs before the inserts. The three lists are then
							// written in order: alarm members, home members, detectors.
							dbUtil.deleteForUpdate();
							for (int i = 0; i < alertEntities.size(); i++) {
								PersonEntity temp = alertEntities.get(i);
								dbUtil.insertUrgencyPerson(temp.getNum(), temp.getName(), temp.getPhone());
							}
							for (int i = 0; i < personEntities.size(); i++) {
								PersonEntity temp = personEntities.get(i);
								dbUtil.insertHomePerson(temp.getNum(), temp.getName(), temp.getPhone(), temp.getRecogniseCode(), temp.getRecogniseStatus());
							}
							
							for (int i = 0; i < detectEntities.size(); i++) {
								DetectEntity temp = detectEntities.get(i);
								dbUtil.insertDetect(temp.getDetectName(), temp.getDetectType(), temp.getDetectNum());
							}
						
						// Acknowledges the end reply with the same FF request, then waits 2 s
						// before the time sync and the move to LoginActivity.
						String content = DataFormatFactory.orgionStringtoHex(pwd)+" "+"FF";
						String wData = DataFormatFactory.getCommandCode("2F", content);
						
						service.sendMessage(wData);
						
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						gettime();
						skipNextPage();
						
						/**
						 * 跳转到下一个activity
						 */
						finish();
						return;
					}
					
					if(34 == receiveLen ){
						if(D)Log.i(TAG, "用户信息增加");
						userlist.clear();
						int num;
						try {
							// Field 6 is the member number, parsed as decimal; a non-numeric value
							// starts the error request.
							num = Integer.valueOf(receive[6]);
						} catch (NumberFormatException e) {
							Log.i(TAG, "下载到错误数据");
							startErrorCmd();
							return;
						}
						
						String phone = "";
						// Fields 7 to 17 are phone digits, each parsed as a decimal int and
						// joined, so "01" adds "1". An FF in field 7 leaves the phone empty.
						if(receive[7].equals("FF")){
							
						}else{
							try {
								phone = phone + Integer.valueOf(receive[7]) + Integer.valueOf(receive[8])
										+ Integer.valueOf(receive[9]) + Integer.valueOf(receive[10]) + Integer.valueOf(receive[11]) + Integer.valueOf(receive[12]) + Integer.valueOf(receive[13])
										+ Integer.valueOf(receive[14]) + Integer.valueOf(receive[15]) + Integer.valueOf(receive[16]) + Integer.valueOf(receive[17]);
							} catch (NumberFormatException e) {
								Log.i(TAG, "下载到错误数据");
								startErrorCmd();
								return;
							}
						}
						// Fields 18 to 29 hold the 12-byte name, rejoined with spaces for
						// DataFormatFactory.decode. Fields 30 and 31 carry the recognise code and
						// status.
						String name = receive[18] + " " + receive[19] + " " + receive[20] + " " + receive[21] + " " + receive[22] + " " + 
								receive[23] + " " + receive[24] + " " + receive[25] + " " + receive[26] + " " + receive[27] + " " + 
								receive[28] + " " + receive[29];
						String recogniseCode = receive[30];
						String recogniseStatus = receive[31];
						
						String realName = DataFormatFactory.decode(name);
						if(D)Log.i(TAG, "phone:" + phone + " name;"+ name + " recogniseCode:" + recogniseCode + " recogniseStatus:" + recogniseStatus + " real:" + realName);

						//07、08为报警用户
						if(orderCode.equals("07") || orderCode.equals("08")){
							personEntity = new PersonEntity();
							personEntity.setName(realName);
							personEntity.setPhone(phone);
							personEntity.setRecogniseCode(recogniseCode);
							personEntity.setRecogniseStatus(recogniseStatus);
							personEntity.setNum(num);
							// contains compares records with PersonEntity.equals before adding.
							if (!alertEntities.contains(personEntity)) {
								alertEntities.add(personEntity);
							}
						}else{
							personEntity = new PersonEntity();
							personEntity.setName(realName);
							personEntity.setPhone(phone);
							personEntity.setRecogniseCode(recogniseCode);
							personEntity.setRecogniseStatus(recogniseStatus);
							personEntity.setNum(num);
							if (!personEntities.contains(personEntity)) {
								personEntities.add(personEntity);
							}
					    }
						
						// Each stored record asks for the next one with the same "FF" request.
						// That loop stops when the next member or detector record clears userlist.
						new Thread(new Runnable() {
							@Override
							public void run() {
								sendUserCmd();
							}
						}).start();
					}else {
						Log.i(TAG, "探测器增加");
						// 第一条探测器也答复了最后一次取成员的请求
						userlist.clear();
						detectlist.clear();
						String[] detectReceive = data.split(" ");
						if(detectReceive.length < 21){
							Log.i(TAG, "下载到错误数据");
							startErrorCmd();
							return;
						}

						// Field 7 is the detector type, field 8 its number and fields 9 to 20 its
						// 12-byte name.
						String type = detectReceive[7];
						String num = detectReceive[8];
						String detectName = detectReceive[9] + " " + detectReceive[10] + " " + detectReceive[11] + " " + detectReceive[12] + " " + detectReceive[13] + " " + detectReceive[14] + " " + 
								detectReceive[15] + " " + detectReceive[16] + " " + detectReceive[17] + " " + detectReceive[18] + " " + 
								detectReceive[19] + " " + detectReceive[20];
						System.out.println("detectName1:" + detectName);
						
						detectName = DataFormatFactory.decode(detectName);
						System.out.println("detectName2:" + detectName);
						detectEntity = new DetectEntity();
						detectEntity.setDetectName(detectName);
						detectEntity.setDetectNum(num);
						detectEntity.setDetectType(type);

						if (!detectEntities.contains(detectEntity)) {
							detectEntities.add(detectEntity);
						}
						// As with member records, each detector record triggers the next request.
						// The end reply or the next detector record clears detectlist.
						new Thread(new Runnable() {
							@Override
							public void run() {
								sendDetectCmd();
							}
						}).start();
					   return;
					}
						
					
				}else{
					Log.i(TAG, "下载到错误数据");
					// A 2F reply that fails to parse starts the error request loop.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendErrorCmd();
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * 下发设备当前的小时和分钟
	 */
	private void gettime(){
	    // Uses the phone's local time in 24-hour form.
	    Calendar cal =Calendar.getInstance();
	    int hour =cal.get(Calendar.HOUR_OF_DAY);
	    int minute = cal.get(Calendar.MINUTE);
	
	    // Hour and minute go out as two-digit lowercase hex: 9:05 gives "09" "05", and 14:30 gives
	    // "0e" "1e".
	    String hourHex = Integer.toHexString(hour);
	    String minuteHex = Integer.toHexString(minute);
	    if(hourHex.length() == 1){
	    	hourHex ="0"+hourHex;
	    }
	    if(minuteHex.length() == 1){
	    	minuteHex ="0"+minuteHex;
	    }
	    
	    // Uses the same password-plus-"1" prefix as the download request, under command 29. The
	    // unit's answer is the code-29 case that reciverDataFromRemote only logs.
	    String content = DataFormatFactory.orgionStringtoHex(pwd+"1");
		String wData2 = DataFormatFactory.getCommandCode("29", content+" "+hourHex+" "+minuteHex);
		
		service.sendMessage(wData2);
	}
	
	/**
	 * Runs sendErrorCmd on its own thread because that loop sleeps between resends.
	 */
	private void startErrorCmd(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendErrorCmd();
			}
		}).start();
	}
	
	private void skipNextPage(){
		Intent intent = new Intent(context,LoginActivity.class);
		context.startActivity(intent);
		this.finish();
	}
	
}
