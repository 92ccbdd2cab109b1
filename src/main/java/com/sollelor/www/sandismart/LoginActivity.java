/*
 * Login screen that checks a typed user name and password against a stored password and opens
 * SandiActivity when both pass. onCreate reads the "auto_login" preference. It defaults to true,
 * and when it is set the form is skipped and SandiActivity opens at once. The toggle and the note
 * text both call autoLogin or noAutoLogin, which keep the toggle and the preference in step. The
 * static CommonUtil.isCloseAll flag, set by MoreActivity on exit, makes this screen finish when it
 * is resumed.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

public class LoginActivity extends Activity implements OnClickListener {
	private final boolean D = true;
	private final String TAG = "LoginActivity";

	private Button loginToHome;
	private Button loginForgetPwd;
	private TextView loginNoteText;
	private ToggleButton loginNotePwd;
	private EditText loginUserName;
	private EditText loginPwd;

	private Context context;

	/**
	 * 按返回键时结束当前界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) finishes the screen, and it returns false.
		// Held-key repeats and all other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "++onResume+=");
		super.onResume();
		// MoreActivity sets this shared flag when the user exits. A set flag closes this screen as
		// soon as it comes back to the front.
		if(CommonUtil.isCloseAll){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		context = this;

		loginToHome = (Button) findViewById(R.id.loginToHome);
		loginForgetPwd = (Button) findViewById(R.id.loginForgetPwd);
		loginNoteText = (TextView) findViewById(R.id.loginNoteText);
		loginNotePwd = (ToggleButton) findViewById(R.id.loginNotePwd);
		loginUserName = (EditText) findViewById(R.id.loginUserName);
		loginPwd = (EditText) findViewById(R.id.loginPwd);
		loginUserName.setSelection(loginUserName.getText().length());

		boolean loginAdjust = SharedPreferencesUtil.getBoolean(context,
				"auto_login", true);
		System.out.println("loginAdjust:" + loginAdjust);
		// The toggle is set here before its listener is registered below, so this setChecked
		// writes no preference. After finish() the rest of onCreate still runs and wires the
		// views.
		if (loginAdjust) {
			loginNotePwd.setChecked(true);
			Intent intent = new Intent(context, SandiActivity.class);
			startActivity(intent);
			finish();
		} else {
			loginNotePwd.setChecked(false);
		}

		// setChecked inside autoLogin/noAutoLogin re-enters this listener only when the state
		// really changes. Setting the state it already has fires nothing, so there is no loop.
		loginNotePwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					autoLogin();
				} else {
					noAutoLogin();
				}
			}
		});

		loginNoteText.setOnClickListener(this);

		loginToHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = loginUserName.getText().toString();
				String pwd = loginPwd.getText().toString();
				// MoreAlterPwdActivity writes to this same key. The fixed default applies until a
				// password has been saved.
				String code = SharedPreferencesUtil.getString(context,
						"login_pwd", "0000001");
				Log.i(TAG, "phone:");
				// The name is accepted when it is contained in the fixed string. It is checked
				// before the password, so a bad name shows the user error first.
				if (!"DAGOO".contains(name)) {
					ToastUtil.showMsgs(context, R.string.loginUserError, 2000);
				} else if (!pwd.equals(code)) {
					ToastUtil.showMsgs(context, R.string.loginPwdError, 2000);
				} else {
					Intent intent = new Intent(context, SandiActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		
		loginForgetPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PwdAlterActivity.class);
				intent.putExtra("resetPwd", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Tapping the note text flips the toggle. noAutoLogin/autoLogin set the new state, and
		// that fires the checked listener once as well.
		switch (v.getId()) {
		case R.id.loginNoteText:
			if (loginNotePwd.isChecked()) {
				noAutoLogin();
			} else {
				autoLogin();
			}
			break;
		default:
			break;
		}
	}

	private void autoLogin() {
		Log.i(TAG, "autoLogin");
		loginNotePwd.setChecked(true);
		SharedPreferencesUtil.putBoolean(context, "auto_login", true);
	}

	private void noAutoLogin() {
		Log.i(TAG, "noAutoLogin");
		loginNotePwd.setChecked(false);
		SharedPreferencesUtil.putBoolean(context, "auto_login", false);
	}
}
