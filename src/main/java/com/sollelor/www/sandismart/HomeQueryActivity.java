/*
 * Shows whether the home system is armed and which people are at home, asking the host when the
 * activity is created. With a Bluetooth link, a background loop resends command 2C until
 * reciverDataFromRemote gets a valid reply, and getData then fills the list from the reply fields
 * and the stored person records. Without a link, an SMS query goes to the stored host number and a
 * wait dialog counts down 30 seconds. The one-argument sendMsg parses a text answer into the same
 * list. queryList is the flag shared by the resend thread, the reply path and onDestroy, while
 * onStart and onStop register and deregister this activity with both services.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.adapter.MainQueryListAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询功能
 */
public class HomeQueryActivity extends Activity implements ReciverDataDao {
    private final String TAG = "HomeQueryActivity";
    private final boolean D = true;
    private Context context;
    private DatabaseUtil dbUtil;
    /**
     * Rows for the adapter, each map holding name and atHome. The adapter is given this same list
     * object, so it is cleared and refilled in place and never replaced, and notifyDataSetChanged
     * must follow each change.
     */
    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    private MainQueryListAdapter queryListAdapter;
    private BluetoothChatService service;
    private AutoSmsService mBridgeService;
    private TextView mainQueryNote;
    private TextView mainQueryPersons;
    public final static int QUERY_MSG_SUC = 10;
    Dialog dialog;
    boolean isStarted = true;
    /**
     * Countdown for the SMS wait dialog. It is created only on the SMS path, so every cancel is
     * guarded by a null check.
     */
    MyCount couterDown;
    /**
     * Text view inside the wait dialog that MyCount.onTick rewrites with the seconds left; it is
     * null until showMsgDialog runs.
     */
    TextView alertContent;
    /**
     * Binds to AutoSmsService so it can reach this activity. isBind turns true only once the
     * connection arrives; onStop always unbinds, and clears mBridgeService only when isBind is set.
     */
    private ServiceConnection conn = new ServiceConnection(){

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(D)
                Log.i(TAG,"+++SERVICE CONNECTED++");
            AutoSmsService.ControllerBinder myBinder = (AutoSmsService.ControllerBinder)service;
            mBridgeService = myBinder.getBridgeService();
            mBridgeService.setActivity(HomeQueryActivity.this);
            isBind = true;
        }
    };
    boolean isBind;
    /**
     * The retry thread sends its give-up signal through this handler instead of touching dialogs
     * itself. Message 1 means five sends got no reply. onStop clears isStarted and onStart sets it
     * again, so the dialog is shown only while the activity is visible.
     */
    Handler rMsghandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            DialogUtil.hideProgressDialog();
            switch (msg.what){
                case 1:
                    if(isStarted)
                        DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.queryDialogTip);
                    break;
            }
        }
    };
    /**
     * While this list is non-empty a Bluetooth query is still waiting. reciverDataFromRemote
     * clears it, and that ends the resend loop; onDestroy does the same.
     */
    private List<Integer> queryList = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Login password, read again on every resend pass, so each frame uses the value stored at that
     * moment.
     */
    private String pwd;

    /**
     * 发消息   *
     * @param msgContent
     */
    public void sendMsg(String msgContent){
        // A text answer ends the SMS wait, so the wait dialog and its countdown are stopped first;
        // otherwise onFinish would still show the timeout toast later.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        if(couterDown != null)
            couterDown.cancel();
        // The arm state is the text from index 5 up to the first comma, and the names are whatever
        // follows the last colon. The message must contain a comma at index 5 or later, or
        // substring throws.
        int z = msgContent.indexOf(",");
        String content1 = msgContent.substring(5, z);
        System.out.println("布防".equals(content1) +" "+content1);
        int j = msgContent.lastIndexOf(":");
        String content2 = msgContent.substring(j+1, msgContent.length()).trim();
        // The test is whether 布防 contains content1, so a content1 that is part of 布防, as well as
        // the whole word, selects the armed text.
        if("布防".contains(content1))
            mainQueryNote.setText(R.string.queryDefence);
        else
            mainQueryNote.setText(R.string.queryithdraw);
        // Empty text after the last colon leaves the old rows and shows the no-person notice.
        // Otherwise the names are split on commas, so A,B gives two rows, each marked at home.
        if(content2.length() != 0){
            clearOldValue();
            String strs[] = content2.split(",");
            for(int i=0; i<strs.length; i++){
                HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("name", strs[i]);
                map.put("atHome", true);
                list.add(map);
            }
            queryListAdapter.notifyDataSetChanged();
        }else{
            mainQueryPersons.setVisibility(View.VISIBLE);
            mainQueryPersons.setText(getString(R.string.settingBottonNoPerson));
        }
        DialogUtil.hideProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_query_activity);
        dbUtil = DatabaseUtil.getInstance();
        context = this;
        ListView mainQueryList = (ListView) findViewById(R.id.mainQueryList);
        Button back = (Button) findViewById(R.id.back);
        mainQueryNote = (TextView) findViewById(R.id.mainQueryNote);
        mainQueryPersons = (TextView) findViewById(R.id.mainQueryPersons);
        queryListAdapter = new MainQueryListAdapter(HomeQueryActivity.this, list);
        mainQueryList.setAdapter(queryListAdapter);

        // The Bluetooth service is a shared instance. This activity is registered before the
        // resend thread starts, so a reply to the first send can already be routed here.
        service = BluetoothChatService.getInstance(context);
        service.setMemberActivity(this);
        // When connected the query goes over Bluetooth on a background thread, because
        // sendQueryMsg sleeps between resends. In any other state it falls back to SMS.
        if(service.getState() == BluetoothChatService.STATE_CONNECTED){
            DialogUtil.showProgressDialog(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendQueryMsg();
                }
            }).start();

        }else{
            if(D)
                Log.i(TAG,"发送短信");
            // Both values default to an empty string. The code is only checked for presence and is
            // not part of the SMS text.
            String code = SharedPreferencesUtil.getString(context, "phone_msg_code", "");
            String phone = SharedPreferencesUtil.getString(context, "phone_number", "");
            // If no code or host number is stored, nothing is sent.
            if(!"".equals(code) && !"".equals(phone)){
                sendMsg("查询", phone);
                showMsgDialog();
                // 30000 ms with 1000 ms ticks: the dialog text counts down from about 30 once a
                // second, and at the end onFinish closes it and shows the timeout toast.
                couterDown = new MyCount(30000, 1000);
                couterDown.start();
            }
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Resends command 2C every 2 s until a reply clears queryList. On pass five the list is
     * cleared and the no-reply dialog is posted, and that pass still sends. That makes five sends
     * at most, the last at about 8 s, and the loop ends at about 10 s.
     */
    private void sendQueryMsg(){
        // Runs on the worker thread. The loop ends only when queryList is empty, whether it is
        // cleared here on the last pass or by reciverDataFromRemote or onDestroy on the main
        // thread, which is why the list is synchronized.
        int timeOut = 0;
        queryList.add(1);
        while(queryList.size() > 0){
            timeOut ++;
            // REPEATECOUNTS bounds the sends. With a count of n, passes 1 to n−1 only send, and
            // pass n clears the list, posts message 1 and sends once more, so at most n frames go
            // out.
            if(timeOut == CommonUtil.REPEATECOUNTS){
                queryList.clear();
                rMsghandler.sendEmptyMessage(1);//多次重发仍未收到回复
            }
            // The password is converted by orgionStringtoHex and wrapped with command code 2C by
            // getCommandCode to form the frame.
            pwd = CommunityUtil.getLoginPwd(context);
            String content = DataFormatFactory.orgionStringtoHex(pwd);
            String finalContent = DataFormatFactory.getCommandCode("2C", content);
            service.sendMessage(finalContent);
            if(true)
                Log.i(TAG,"重发布防命令:"+finalContent);
            // An interrupt only shortens this wait; the loop still runs until the list is empty.
            try {
                Thread.sleep(CommonUtil.REPEATEINTERVER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
    @Override
    protected void onStart() {
        if(D)
            Log.i(TAG,"+++onStart++++");
        super.onStart();
        // The binding is made on every start and released on every stop, so the two calls stay
        // paired across visibility changes.
        Intent intent = new Intent();
        intent.setClass(context, AutoSmsService.class);
        bindService(intent,conn, Context.BIND_AUTO_CREATE);
        // onStop deregisters this activity, so a return to it registers it again.
        isStarted = true;
        service.setMemberActivity(this);
    }

    @Override
    protected void onStop() {
        if(D)
            Log.i(TAG, "+++++onStop");
        super.onStop();
        unbindService(conn);
        if(isBind){
            mBridgeService.unbindSetNull("HomeQueryActivity");
            mBridgeService = null;
            isBind = false;
        }
        isStarted = false;
        service.unbindSetNull("HomeQueryActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束重发和倒计时
        queryList.clear();
        if(couterDown != null)
            couterDown.cancel();
    }

    /**
     * 清空旧的人员数据
     */
    private void clearOldValue(){
        if(list.size() >0)
            list.clear();
    }

    /**
     * Rebuilds the list from a split 2C reply. Field 6 is the arm flag, where 01 means armed, and
     * fields 7 to 12 are the at-home flags for stored persons with codes 1 to 6. Each database row
     * is matched by its code and added only when its flag is 01. For example, with fields 7 to 12
     * reading 01 00 00 00 00 00, only the person with code 1 is listed. The reply must have at
     * least 13 fields.
     */
    private void getData(final String[] command){
        String defenceStatus = command[6];//布防
        System.out.println("============== "+defenceStatus);
        if("01".equals(defenceStatus))
            mainQueryNote.setText(R.string.queryDefence);
        else
            mainQueryNote.setText(R.string.queryithdraw);
        dbUtil.open(context);
        Cursor cur = dbUtil.queryPersonAll();
        // atHome is declared outside the loop, so a person whose code is not 1 to 6 takes the
        // value left by the previous row.
        boolean atHome = false;
        // With no stored persons the list is not cleared, so any earlier rows remain.
        if(cur != null && cur.getCount() > 0){
            clearOldValue();
            while(cur.moveToNext()){
                String str = cur.getString(cur.getColumnIndex("code"));
                if("1".equals(str)){
                    if("01".equals(command[7]))
                        atHome = true;
                    else
                        atHome = false;
                }else if("2".equals(str)){
                    if("01".equals(command[8]))
                        atHome = true;
                    else
                        atHome = false;
                }else if("3".equals(str)){
                    if("01".equals(command[9]))
                        atHome = true;
                    else
                        atHome = false;
                }else if("4".equals(str)){
                    if("01".equals(command[10]))
                        atHome = true;
                    else
                        atHome = false;
                }else if("5".equals(str)){
                    if("01".equals(command[11]))
                        atHome = true;
                    else
                        atHome = false;
                }else if("6".equals(str)){
                    if("01".equals(command[12]))
                        atHome = true;
                    else
                        atHome = false;
                }
                String name = cur.getString(cur.getColumnIndex("name"));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", name);
                map.put("atHome", atHome);
                // Only people at home become rows, so every row in the adapter has atHome true.
                if(atHome)
                    list.add(map);
            }
            queryListAdapter.notifyDataSetChanged();
        }

        if(cur!=null)
            cur.close();
        dbUtil.close();
        // An empty list, whether nobody is home or no persons are stored, shows the no-person
        // text; nothing here hides it again.
        if(list.size() == 0){
            mainQueryPersons.setVisibility(View.VISIBLE);
            mainQueryPersons.setText(getString(R.string.settingBottonNoPerson));
        }
        System.out.println("-------------->"+list);
    }

    /**
     * BluetoothChatService calls this once setMemberActivity has been called. Only a valid 2C
     * reply hides the progress dialog, stops resending and rebuilds the list.
     */
    public void reciverDataFromRemote(String receiveData){
        if(D)
            Log.i(TAG,"recieve data :"+receiveData);
        // Frames that are not a valid 2C reply are ignored, and the resend loop keeps going until
        // its last pass.
        boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("2C", receiveData);
        if(isSuc){
            DialogUtil.hideProgressDialog();
            queryList.clear();
            System.out.println("defencelist:"+queryList);
            // The reply is split on single spaces, and getData reads the fields by position.
            String comands[] = receiveData.split(" ");
            getData(comands);
        }
    }

    private void sendMsg(String msg, String phone_number){
        if(D)
            Log.i(TAG, "SEND MSG:" + msg + " num:" + phone_number);
        // Sends one text to the host number without sent or delivery intents, so the outcome is
        // seen only through an answer or the countdown's end.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phone_number, null, msg, null, null);
    }

    /**
     *
     * 显示等待对话框
     * @return
     */
    public Dialog showMsgDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.delete_info_display, null);
        TextView title = (TextView) view.findViewById(R.id.alertTitle);
        alertContent = (TextView) view.findViewById(R.id.alertContent);
        ProgressBar alertProgress = (ProgressBar) view.findViewById(R.id.alertProgress);
        alertProgress.setVisibility(View.VISIBLE);
        title.setText(context.getString(R.string.dialog_hint));
        alertContent.setText(context.getString(R.string.homeSendMsgDialog));
        // The dialog is kept in the field so sendMsg and MyCount.onFinish can close it. Outside
        // touches and Back cannot, so those are its only exits.
        dialog = new Dialog(context, R.style.cameraDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keylistener);
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns true for a Back event with repeat count 0, which covers both its down and up
            // events, so Back never dismisses the dialog; other keys are left unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                return true;
            else
                return false;
        }
    };

    /**
     * Drives the 30 s wait for an SMS answer. Each tick writes the whole seconds left after the
     * wait text, so 12500 ms shows 12. The end closes the dialog and shows the timeout toast.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (alertContent != null)
                alertContent.setText(getString(R.string.homeSendMsgDialog)
                        + (millisUntilFinished / 1000));
        }
    }
}
