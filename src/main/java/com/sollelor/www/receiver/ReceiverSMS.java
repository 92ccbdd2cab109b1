/*
 * Turns each incoming SMS broadcast into Handler messages: the PDUs are decoded into SmsMessage
 * objects, and each message body is tested against fixed status phrases. Every phrase that matches
 * posts its own what code to the Handler given in the constructor, so one body can produce several
 * messages. Password replies carry a MainboardEntity, while status and appliance replies carry the
 * body text.
 */
package com.sollelor.www.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.sollelor.www.entity.MainboardEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接收短信，新建BroadcastReceiver用于接收短信并将数据传递给Handler
 */
public class ReceiverSMS extends BroadcastReceiver {
	private final boolean D = true;// 是否debug
	private String TAG = ReceiverSMS.class.getSimpleName();
	// 短信广播，前台反馈使用
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Set only by the constructor; if it is null, onReceive returns at the first message, before
	 * any phrase is checked.
	 */
	private Handler handler;// 与主界面进行数据传递
	// 获取密码成功
	private String successMsg = "系统密码";
	// 密码获取失败
	private String failMsg = "短信握手失败";
	// 布防成功
	private String Defence = "布防成功";
	// 撤防成功
	private String withDraw = "撤防成功";
	// 布防撤防出错
	private String defenceError = "操作出错";
	// 当前状态
	private String querySysInfo = "当前状态";
	// 家电控制成功
	private String smartSuc = "家电控制成功";
	// 家电控制失败
	private String smartFail = "家电控制失败";

	public ReceiverSMS(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (D)
			Log.i(TAG, "引发接收事件");

		// 监听短信
		String action = intent.getAction();
		if (SMS_RECEIVED_ACTION.equals(action)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The pdus extra holds one byte array per message part, and each part is decoded
				// and matched on its own rather than as one joined body.
				Object[] pdus = (Object[]) bundle.get("pdus");  
				SmsMessage[] messages = new SmsMessage[pdus.length]; 
				for (int i = 0; i < messages.length; i++) {
					byte[] pdu = (byte[]) pdus[i]; 
					messages[i] = SmsMessage.createFromPdu(pdu);
				}

				for (SmsMessage message : messages) {  
					String content = message.getMessageBody();
					String sender = message.getOriginatingAddress();
					Date date = new Date(message.getTimestampMillis());
					// The formatted send time is used only in the final log line.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String sendTime = format.format(date);
					Log.d(TAG, "receive msg content:" + content);
					if (handler == null) {
						Log.d(TAG, " NULL IN HANDLERS");
						return;
					}
					//判断密码获取是否成功
					if (content.startsWith(successMsg)) {
						// Only this check needs the phrase at the very start; the code is whatever
						// follows the phrase after trimming, e.g. the phrase followed by "1234 "
						// yields code "1234".
						Message msg = handler.obtainMessage(1);
						String code = content.trim().substring(
								successMsg.length());
						String phone = sender;
						MainboardEntity mainboardEntity = new MainboardEntity();
						mainboardEntity.setCode(code);
						mainboardEntity.setPhone(phone);
						msg.obj = mainboardEntity;
						msg.sendToTarget();
					}
					if (content.contains(failMsg)) {
						Message msg = handler.obtainMessage(2);
						msg.sendToTarget();
					}
					if (content.contains(Defence)) {
						Message msg = handler.obtainMessage(5);
						msg.sendToTarget();
					}
					if(content.contains(withDraw)){
						Message msg = handler.obtainMessage(6);
						msg.sendToTarget();
					}
					if(content.contains(defenceError)){
						Message msg = handler.obtainMessage(7);
						msg.sendToTarget();
					}
					if(content.contains(querySysInfo)){
						Message msg = handler.obtainMessage(10);
						msg.obj=content;
						msg.sendToTarget();
					}
					// These reuse what 1 and 2, the same codes as the password success and failure
					// above, but carry the body String, so a handler cannot tell the obj type from
					// what alone.
					if(content.contains(smartSuc)){
						Message msg = handler.obtainMessage(1);
						msg.obj=content;
						msg.sendToTarget();
					}
					if(content.contains(smartFail)){
						Message msg = handler.obtainMessage(2);
						msg.obj=content;
						msg.sendToTarget();
					}
					Log.i(TAG, "收到:" + sender + "内容:" + content + "时间:"
							+ sendTime.toString());

				}

			}

		}

	}
}
