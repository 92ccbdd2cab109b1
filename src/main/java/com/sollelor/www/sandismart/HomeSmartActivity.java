/*
 * Sends on and off commands for an air conditioner and a camera to the home host, over Bluetooth
 * when linked and by SMS otherwise. A Bluetooth press records the target in status, shows a
 * progress dialog and starts a thread whose loop resends command 27 until reciverDataFromRemote
 * gets a valid reply or the retry limit posts message 1 to rMsghandler. An SMS press shows a wait
 * dialog with a 30-second countdown, and the public sendMsg(String, int) ends that wait with a
 * success or failure dialog. outtimeList is the flag shared by the resend thread, the reply path
 * and onDestroy.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 楼控系统的智能控制
 */
public class HomeSmartActivity extends Activity implements View.OnClickListener, ReciverDataDao {
    private final String TAG = "HomeSmartActivity";
    private final boolean D = true;
    private Button openAir;
    private Button closeAir;
    private Button openCamera;
    private Button closeCamera;
    private Button back;
    private Context context;
    private BluetoothChatService service;
    private AutoSmsService mBridgeService;
    /**
     * type values for sendMsg. Any other value only closes the wait dialog and stops the
     * countdown, with no result shown.
     */
    public final static int SUC = 1;
    public final static int FAIL = 2;
    /**
     * Set on the main thread before a resend thread starts. It stays -1 until the first Bluetooth
     * press, and a reply then matches neither branch in reciverDataFromRemote.
     */
    private int status = -1;
    private final int ARICONDITION = 0;
    private final int CAMERA = 1;
    /**
     * The SMS wait dialog. sendMsg sets it to null after dismissing it, while MyCount.onFinish
     * only dismisses it.
     */
    private Dialog dialog;
    MyCount couterDown;
    TextView alertContent;
    /**
     * Hands this activity to AutoSmsService once bound. isBind records that mBridgeService has
     * been set, and onStop checks it before clearing.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(D)
                Log.i(TAG,"+++SERVICE CONNECTED++");
            AutoSmsService.ControllerBinder myBinder = (AutoSmsService.ControllerBinder)service;
            mBridgeService = myBinder.getBridgeService();
            mBridgeService.setActivity(HomeSmartActivity.this);
            isBind = true;
        }
    };
    boolean isBind;
    /**
     * Message 1 comes from the resend loop after its fifth pass. Unlike the query screen, there is
     * no exit check here; onDestroy ends the loop instead.
     */
    Handler rMsghandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            DialogUtil.hideProgressDialog();
            switch (msg.what){
                case 1:
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_hint, R.string.smartDataOuttime);
                    break;
            }
        }
    };
    /**
     * While this list is non-empty a device command is still awaiting a reply.
     * reciverDataFromRemote clears it to stop resending, and so does onDestroy.
     */
    private List<Integer> outtimeList = Collections.synchronizedList(new ArrayList<Integer>());
    private String pwd;

    /**
     * With an empty host number no SMS is sent, and the wait dialog's countdown ends with its
     * timeout toast. Device 0A is used for the air buttons and 14 for the camera buttons. Command
     * 01 is used for open and 02 for close. status records which device the next reply belongs to.
     */
    @Override
    public void onClick(View v) {
        // Read on every click, so a host number saved in the meantime takes effect on the next
        // press.
        final String phone = SharedPreferencesUtil.getString(context, "phone_number", "");
        // Only the log line depends on this test; the switch below runs either way.
        if("".equals(phone))
            if(D)Log.i(TAG,"主机号码为空");
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.openAir:
                // The link state is checked at click time. If the link drops later, the running
                // thread keeps calling sendMessage until its limit.
                if(service.getState()==BluetoothChatService.STATE_CONNECTED){
                    // status must be set before the thread starts so that a reply to the first
                    // send is matched to this device.
                    status = ARICONDITION;
                    DialogUtil.showProgressDialog(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSmartMsg("0A","01");
                        }
                    }).start();
                }else{
                    showMsgDialog();
                    couterDown = new MyCount(30000, 1000);
                    couterDown.start();
                    // The countdown runs even when no SMS is sent. sendMsg(String, int) shows the
                    // result if it is called before the countdown ends.
                    if (!"".equals(phone)) CommonUtil.sendMsg("家电控制:空调0,开启", phone, context);
                }
                break;
            case R.id.closeAir:
                if(service.getState()==BluetoothChatService.STATE_CONNECTED){
                    status = ARICONDITION;
                    DialogUtil.showProgressDialog(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSmartMsg("0A","02");
                        }
                    }).start();
                }else{
                    showMsgDialog();
                    couterDown = new MyCount(30000, 1000);
                    couterDown.start();
                    if (!"".equals(phone)) CommonUtil.sendMsg("家电控制:空调0,关闭", phone, context);
                }
                break;
            case R.id.openCamera:
                if(service.getState()==BluetoothChatService.STATE_CONNECTED){
                    status = CAMERA;
                    DialogUtil.showProgressDialog(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSmartMsg("14","01");
                        }
                    }).start();
                }else{
                    showMsgDialog();
                    couterDown = new MyCount(30000, 1000);
                    couterDown.start();
                    if (!"".equals(phone)) CommonUtil.sendMsg("家电控制:摄像0,开启", phone, context);
                }
                break;
            case R.id.closeCamera:
                if(service.getState()==BluetoothChatService.STATE_CONNECTED){
                    status = CAMERA;
                    DialogUtil.showProgressDialog(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendSmartMsg("14","02");
                        }
                    }).start();
                }else{
                    showMsgDialog();
                    couterDown = new MyCount(30000, 1000);
                    couterDown.start();
                    if (!"".equals(phone)) CommonUtil.sendMsg("家电控制:摄像0,关闭", phone, context);
                }
                break;
        }
    }

    /***
     * 服务调用
     * @param msg
     */
    public void sendMsg(String msg, int type){
        // Closes and forgets the wait dialog and stops the countdown first, so the timeout toast
        // from onFinish does not follow a result.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
        if(couterDown != null)
            couterDown.cancel();
        if(SUC == type)
            DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenSuc);
        if(FAIL == type)
            DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenFail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_smart_activity);
        context = this;
        // pwd is read once here, so every command from this screen uses the password stored when
        // it was created.
        pwd = CommunityUtil.getLoginPwd(context);
        openAir = (Button) findViewById(R.id.openAir);
        closeAir = (Button) findViewById(R.id.closeAir);
        openCamera = (Button) findViewById(R.id.openCamera);
        closeCamera = (Button) findViewById(R.id.closeCamera);
        back = (Button) findViewById(R.id.back);

        openAir.setOnClickListener(this);
        closeAir.setOnClickListener(this);
        openCamera.setOnClickListener(this);
        closeCamera.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    /**
     * Runs on a worker thread and resends a 27 frame until outtimeList empties; for example,
     * device 0A with command 01 turns the air on. With REPEATECOUNTS n, passes 1 to n−1 only send,
     * and pass n clears the list, posts message 1 and still sends, so at most n frames go out.
     * Each pass sleeps REPEATEINTERVER ms.
     */
    private void sendSmartMsg(String deviceNum, String cmd){
        int timeOut = 0;
        outtimeList.add(1);
        while(outtimeList.size() > 0){
            timeOut ++;
            if(timeOut == CommonUtil.REPEATECOUNTS){
                outtimeList.clear();
                rMsghandler.sendEmptyMessage(1);//多次重发仍未收到回复
            }
            // Fields are joined with single spaces: the hex password, then the device, then the
            // command.
            String content = DataFormatFactory.orgionStringtoHex(pwd) + " "+deviceNum+" "+cmd;
            String finalContent = DataFormatFactory.getCommandCode("27", content);
            service.sendMessage(finalContent);
            if(D)
                Log.i(TAG,"重发命令:"+finalContent);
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
            Log.i(TAG,"++onStart+=");
        super.onStart();
        Intent intent = new Intent();
        intent.setClass(context, AutoSmsService.class);
        bindService(intent,conn, Context.BIND_AUTO_CREATE);
        // service is first assigned here, not in onCreate. onClick uses it, and clicks arrive only
        // after onStart, so it is set by then.
        service = BluetoothChatService.getInstance(context);
        service.setMemberActivity(this);
    }

    @Override
    protected void onStop() {
        if(D)
            Log.i(TAG, "+++++onStop");
        super.onStop();
        // Releases the binding made in onStart. The bridge fields are cleared only if the
        // connection had arrived.
        unbindService(conn);
        if(isBind){
            mBridgeService.unbindSetNull("HomeSmartActivity");
            mBridgeService = null;
            isBind = false;
        }
        service.unbindSetNull("HomeSmartActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束重发和倒计时，不再向已关闭的界面弹框
        outtimeList.clear();
        if(couterDown != null)
            couterDown.cancel();
    }

    /**
     * A valid 27 reply hides the progress dialog and stops resending. Field 6 equal to 02 shows
     * the success text and anything else shows the failure text. status only chooses the branch,
     * and both branches show the same dialogs.
     */
    public void reciverDataFromRemote(String receiveData){
        if(D)
            Log.i(TAG,"reciverDataFromRemote : DATA:"+receiveData);
        boolean isSuc = DataFormatFactory.parseReceiverMsgCommand("27", receiveData);
        // The split happens before validation, but fields are read only when the reply is valid.
        String datas[] = receiveData.split(" ");
        if(isSuc){
            DialogUtil.hideProgressDialog();
            outtimeList.clear();
            // Field 6 is the result. For example, a reply whose seventh space-separated field is
            // 02 shows the success text.
            String cmd = datas[6];
            // With status still -1 neither branch runs, so the progress dialog is only hidden and
            // resending stops.
            if(status == ARICONDITION){
                if("02".equals(cmd))
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenSuc);
                else
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenFail);
            }else if(status == CAMERA){
                if("02".equals(cmd))
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenSuc);
                else
                    DialogUtil.showOneBtnDialog(context, R.string.dialog_progress_title, R.string.smartOpenFail);
            }
        }
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns true for a Back event with repeat count 0, which covers both its down and up
            // events, so Back never dismisses the wait dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                return true;
            else
                return false;
        }
    };

    public void showMsgDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.delete_info_display, null);
        TextView title = (TextView) view.findViewById(R.id.alertTitle);
        alertContent = (TextView) view.findViewById(R.id.alertContent);
        ProgressBar alertProgress = (ProgressBar) view.findViewById(R.id.alertProgress);
        alertProgress.setVisibility(View.VISIBLE);
        title.setText(context.getString(R.string.dialog_hint));
        alertContent.setText(context.getString(R.string.homeSendMsgDialog));
        // The dialog is stored so sendMsg and MyCount can close it, since Back and outside touches
        // cannot.
        dialog = new Dialog(context, R.style.cameraDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keylistener);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Drives the 30 s wait for an SMS result. onTick shows the whole seconds left, so 7400 ms
     * shows 7. onFinish shows the timeout toast before closing the dialog, and sendMsg cancels the
     * timer when a result comes first.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ToastUtil.showMsgs(context, R.string.smartDataOuttime, 2000);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (alertContent != null)
                alertContent.setText(getString(R.string.homeSendMsgDialog)
                        + (millisUntilFinished / 1000));
        }
    }
}
