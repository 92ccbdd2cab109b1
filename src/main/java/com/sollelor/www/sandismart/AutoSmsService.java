/*
 * Long-running background service that reacts to SMS traffic and to the screen state. It watches
 * the SMS content provider and, on each change, inspects only the newest unread inbox message: an
 * alarm phrase opens UrgencyHandlerActivity, and status phrases are pushed to whichever activities
 * have registered themselves through the setActivity overloads after binding. Turning the screen
 * off closes the Bluetooth link, and turning it on asks for a reconnect when this app is in front.
 * It also registers BootCompletedReceiver for time ticks and issues a start request for itself
 * when destroyed.
 */
package com.sollelor.www.sandismart;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sollelor.www.receiver.BootCompletedReceiver;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.ScreenObserver;

import java.util.List;

/**
 * 自动监听警号执行活动
 * 
 */
public class AutoSmsService extends Service {
	/**
	 * what codes for the handler below: a plain toast, or opening the alarm screen with the
	 * message body in msg.obj.
	 */
	final int WAHT_ONCHANGE = 0;
	final int GLOBLE_MSG = 1;
	private final String TAG = "AutoSmsService";
	private BootCompletedReceiver receiver;
	private HomeSmartActivity homeSmartActivity;
	private GuidePhoneNumActivity guidePhoneNumActivity;
	/**
	 * Public and static so it can be set from outside; while it is non-null, a new alarm message
	 * does not open another alarm screen.
	 */
	public static UrgencyHandlerActivity urgencyHandlerActivity;
	private PwdAlterActivity pwdAlterActivity;
	private HomeActivity homeActivity;
	private ScreenObserver mScreenObserver;
	// 动态验证码
	public static final String successMsg = "动态验证码";
	// 主机报警
	private String WarnQuery = "主机报警";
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
	private HomeQueryActivity homeQueryActivity;

	/**
	 * Activities bind, fetch this service through ControllerBinder and then register here; each
	 * overload fills its own field, and only non-null fields receive forwarded messages.
	 */
	public void setActivity(GuidePhoneNumActivity guidePhoneNumActivity) {
		this.guidePhoneNumActivity = guidePhoneNumActivity;
	}

	public void setActivity(PwdAlterActivity pwdAlterActivity) {
		this.pwdAlterActivity = pwdAlterActivity;
	}

	public void setActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public void setActivity(HomeQueryActivity homeQueryActivity) {
		this.homeQueryActivity = homeQueryActivity;
	}

	public void setActivity(HomeSmartActivity homeSmartActivity) {
		this.homeSmartActivity = homeSmartActivity;
	}

	/**
	 * 设置对象为空
	 */
	public void unbindSetNull(String className) {
		// Matches the simple class name the caller passes, so an unknown name clears nothing;
		// within this service, this is the only place the static alarm-screen field is cleared.
		if ("GuidePhoneNumActivity".equals(className)) {
			guidePhoneNumActivity = null;
		}
		if ("PwdAlterActivity".equals(className)) {
			pwdAlterActivity = null;
		}
		if ("HomeActivity".equals(className)) {
			homeActivity = null;
		}
		if ("HomeQueryActivity".equals(className)) {
			homeQueryActivity = null;
		}
		if ("HomeSmartActivity".equals(className)) {
			homeSmartActivity = null;
		}
		if ("UrgencyHandlerActivity".equals(className)) {
			urgencyHandlerActivity = null;
		}
	}

	public class ControllerBinder extends Binder {
		/**
		 * Returns the running instance itself, so bound callers in the same process call its
		 * methods directly.
		 */
		public AutoSmsService getBridgeService() {
			return AutoSmsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "+++ onBind() ++");
		return new ControllerBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "+++ onUnbind() ++");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("devtrace", "后台进程被创建。。。");
		// ACTION_TIME_TICK is sent once a minute, so the receiver keeps rechecking that this
		// service is running.
		receiver = new BootCompletedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);
		registerObserver();
		// 监听亮屏和灭屏
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver
				.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {

					@Override
					public void onScreenOn() {
						doSomethingOnScreenOn();
					}

					@Override
					public void onScreenOff() {
						doSomethingOnScreenOff();
					}
				});

	}

	// 屏幕亮屏
	private void doSomethingOnScreenOn() {
		Log.i("AutoSmsService", "Screen is on");
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task's top activity is examined; 20 is only an upper bound on how many
		// tasks come back.
		List<RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(20);
		// 新版系统只列出本应用的任务，没有时为空
		if (runningTaskInfos.isEmpty()) {
			return;
		}
		ComponentName cn = runningTaskInfos.get(0).topActivity;
		String nameString = cn.getPackageName();
		if ("com.sollelor.www.sandismart".equals(nameString)) {
			// 重新连接蓝牙
			BluetoothChatService mChatService = BluetoothChatService
					.getInstance(this);
			// A reconnect is requested only when the link is not already connected, so screen-on
			// events while connected change nothing.
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				BluetoothChatService.BT_CONNECT_STYLE = true;
				CommonUtil.sendReconnectCmd(this);
			}
		}
	}

	// 屏幕灭屏
	private void doSomethingOnScreenOff() {
		Log.i("AutoSmsService", "Screen is off");
		// Any open Bluetooth link is closed while the screen is off; the screen-on path above asks
		// for it again.
		CommonUtil.closeBtConnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("devtrace", "后台进程。。。");
		return super.onStartCommand(intent, START_STICKY, startId);

	}

	@Override
	public void onDestroy() {
		// A new start request for this same service is issued before the receiver, observer and
		// screen listener are released.
		Intent localIntent = new Intent();
		localIntent.setClass(this, AutoSmsService.class);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(localIntent);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// 销毁时解除监听短信的内容观察者
		unRegisterObserver();
		stopScreenObserver();

		Log.i("devtrace", "后台进程被销毁了。。。");
		super.onDestroy();
	}

	private void stopScreenObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenStateUpdate();
		}
	}

	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the service, which
	 * is the main thread for a Service; the content observer also delivers its callbacks through
	 * it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "++handleMessage++");

			switch (msg.what) {
			case WAHT_ONCHANGE:
				Toast.makeText(AutoSmsService.this, "有新的消息", Toast.LENGTH_SHORT)
						.show();
				break;
			case GLOBLE_MSG:
				String msgContent = (String) msg.obj;
				Intent intent = new Intent(AutoSmsService.this,
						UrgencyHandlerActivity.class);
				intent.putExtra("msg", msgContent);
				// A Service is not an Activity context, so NEW_TASK is needed to start an activity
				// from here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Toast.makeText(AutoSmsService.this, "有新的消息:" + msgContent,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			watchNewInboxSMS();
		}
	};

	// 注册内容观察者，监听收件箱
	void registerObserver() {
		Log.i(TAG, "++registerObserver++");
		Uri uri = Uri.parse("content://sms/");
		getContentResolver().registerContentObserver(uri, true, observer);
	}

	void unRegisterObserver() {
		Log.i(TAG, "++unRegisterObserver++");
		getContentResolver().unregisterContentObserver(observer);
	}

	// 读取未查看收件箱
	public void watchNewInboxSMS() {
		Log.i(TAG, "++watchNewInboxSMS++");
		Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "_id", "address",
				"person", "body", "date", "type", "read" };
		// Selects unread inbox rows, newest first, so the first row is the most recent unread
		// message.
		String where = "read = ?";
		String[] selectionArgs = { "0" };
		String sortOrder = "date desc";
		Cursor cur = cr.query(SMS_INBOX, projection, where, selectionArgs,
				sortOrder);
		Log.i(TAG, "++cursor++" + cur);
		int count = 0;
		if (cur.moveToFirst()) {
			String name;
			String address;
			String smsbody;
			long ndate;
			do {
				name = cur.getString(cur.getColumnIndex("person"));
				address = cur.getString(cur.getColumnIndex("address"));
				smsbody = cur.getString(cur.getColumnIndex("body"));
				ndate = cur.getLong(cur.getColumnIndex("date"));
				int typeId = cur.getInt(cur.getColumnIndex("type"));
				count++;
				Log.i(TAG, "++第" + count + " 条未读短信++\nname:" + name
						+ " nnumber:" + address + " body:" + smsbody
						+ " ndate:" + ndate + " type:" + typeId);
				// 只读最顶部的一条数据
				if (count == 1) {
					// Both values are in milliseconds; a gap over 12 * 1000 returns at once and
					// leaves the message unread, e.g. a gap of 15000 returns here while 8000 goes
					// on to the phrase checks.
					long current = System.currentTimeMillis();
					Log.i(TAG, "current:" + current);
					Log.i(TAG, "date:" + ndate);
					Log.i(TAG, "date2:" + (current - ndate));
					if ((current - ndate) > 12 * 1000) {
						Log.i(TAG, "大于10秒返回");
						cur.close();
						return;
					}
					// The checks are independent, so a body with several phrases reaches several
					// activities, and activities that are not registered are skipped.
					if (smsbody.contains(WarnQuery)
							&& urgencyHandlerActivity == null) {
						// 打开报警处理界面
						System.out.println("dfsafasfs");
						// The alarm screen is opened through the handler rather than started here;
						// the handler reads the body back from msg.obj.
						Message msg = handler.obtainMessage();
						msg.obj = smsbody;
						msg.what = GLOBLE_MSG;
						msg.sendToTarget();
					}
					if (smsbody.contains(successMsg)
							&& guidePhoneNumActivity != null) {
						guidePhoneNumActivity.sendMsg(smsbody, address, GuidePhoneNumActivity.RECEIVEMSGSUC);
					}
					if (smsbody.contains(successMsg) && pwdAlterActivity != null) {
						pwdAlterActivity.sendMsg(smsbody, address, PwdAlterActivity.RECEIVEMSGSUC);
					}
					if (smsbody.contains(failMsg)
							&& guidePhoneNumActivity != null) {
						guidePhoneNumActivity.sendMsg(smsbody, address, GuidePhoneNumActivity.RECEIVEMSGFAIL);
					}
					if (smsbody.contains(failMsg) && pwdAlterActivity != null) {
						pwdAlterActivity.sendMsg(smsbody, address, PwdAlterActivity.RECEIVEMSGFAIL);
					}
					if (smsbody.contains(Defence) && homeActivity != null) {
						homeActivity.sendMsg(HomeActivity.DEFENCESUC);
					}
					if (smsbody.contains(withDraw) && homeActivity != null) {
						homeActivity.sendMsg(HomeActivity.WITHDRAWSUC);
					}
					if (smsbody.contains(defenceError) && homeActivity != null) {
						homeActivity.sendMsg(HomeActivity.DEFENCEFAIL);
					}
					if (smsbody.contains(querySysInfo)
							&& homeQueryActivity != null) {
						homeQueryActivity.sendMsg(smsbody);
					}
					if (smsbody.contains(smartSuc) && homeSmartActivity != null) {
						homeSmartActivity.sendMsg(smsbody, HomeSmartActivity.SUC);
					}
					if (smsbody.contains(smartFail)
							&& homeSmartActivity != null) {
						homeSmartActivity.sendMsg(smsbody, HomeSmartActivity.FAIL);
					}
				}
			} while (cur.moveToNext());
			// 把读过的最顶部一条设置为已经查看，其他未读短信不动
			if (cur != null) {
				ContentValues values = new ContentValues();
				values.put("read", "1");
				// Column 0 is _id per the projection, so rewinding to the first row marks only the
				// newest unread message as read.
				cur.moveToFirst();
				Log.i(TAG, "修改短信为已读");
				this.getContentResolver().update(
						Uri.parse("content://sms/inbox"), values, " _id=?",
						new String[] { "" + cur.getInt(0) });
			}
		}
		cur.close();
	}
}
