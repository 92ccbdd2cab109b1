/*
 * Password change screen that stores a new login password under the "login_pwd" preference, the
 * one LoginActivity checks. When started with the "reset" extra, as LoginResetPwdActivity does, it
 * skips the old-password check and opens SandiActivity after success. Otherwise it returns
 * SURECOMMON or CANCELCOMMON to its caller as the result code.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollelor.www.util.CommunityUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

public class MoreAlterPwdActivity extends Activity implements OnClickListener {

	/**
	 * Result codes seen by a caller that started this screen for a result. SURECOMMON follows the
	 * confirm dialog; CANCELCOMMON follows cancel.
	 */
	public static final int SURECOMMON = 20;
	public static final int CANCELCOMMON = 30;

	private MoreAlterPwdActivity context;
	private EditText resetOriginal;
	private EditText resetNewOne;
	private EditText resetNewTwo;
	private Button resetSure;
	private Button resetCancel;
	/**
	 * True only when the "reset" extra was passed. It is read once, in onCreate.
	 */
	private boolean guideRest;
	
	private String pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_alterpwd_activity);
		guideRest = getIntent().getBooleanExtra("reset", false);
		context = this;
		pwd = CommunityUtil.getLoginPwd(context);
		resetOriginal = (EditText) findViewById(R.id.resetOriginal);
		resetNewOne = (EditText) findViewById(R.id.resetNewOne);
		resetNewTwo = (EditText) findViewById(R.id.resetNewTwo);
		resetSure = (Button) findViewById(R.id.resetSure);
		resetCancel = (Button) findViewById(R.id.resetCancel);

		resetSure.setOnClickListener(this);
		resetCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resetSure:
			String two = resetNewTwo.getText().toString();
			String one = resetNewOne.getText().toString();
			// 忘记密码重置时不校验原密码
			String original = resetOriginal.getText().toString();
			// The old password is compared with the stored value, using the same default as
			// LoginActivity. This runs before the check that the two new entries match, so a wrong
			// old password is reported first.
			if (!guideRest && !original.equals(SharedPreferencesUtil.getString(context, "login_pwd", "0000001"))) {
				ToastUtil.showMsgs(context, R.string.morePwdOriginalError, 2000);
				return;
			}
			if (!two.equals(one)) {
				ToastUtil.showMsgs(context, R.string.morePwdTwoError, 2000);
				return;
			}
			// The second entry is stored; at this point it equals the first.
			SharedPreferencesUtil.putString(context, "login_pwd", two);
			// The screen stays open until the dialog button is pressed.
			showOneBtnDialog(context, R.string.dialog_progress_title, R.string.morePwdAlterSuc);
			break;
		case R.id.resetCancel:
			setResult(CANCELCOMMON);
			finish();
			break;
		}
	}

	/**
	 * Builds a one-button dialog from the camera_delete_dialog layout. Its button decides where
	 * the flow goes next.
	 */
	public void showOneBtnDialog(Context context, int titleId, int contentId) {
		View AlterPwdDialog = LayoutInflater.from(context).inflate(
				R.layout.camera_delete_dialog, null);
		Button cameraDialogSure = (Button) AlterPwdDialog
				.findViewById(R.id.cameraDialogSure);
		TextView dialogTitle = (TextView) AlterPwdDialog
				.findViewById(R.id.dialogTitle);
		TextView dialogContent = (TextView) AlterPwdDialog
				.findViewById(R.id.dialogContent);
		dialogTitle.setText(context.getString(titleId));
		dialogContent.setText(context.getString(contentId));
		dialogContent.setGravity(Gravity.CENTER_HORIZONTAL);
		final Dialog rebootDialog = new Dialog(context, R.style.cameraDialog);
		rebootDialog.setContentView(AlterPwdDialog);
		cameraDialogSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rebootDialog.dismiss();
				// In reset mode this screen is not finished and no result is set. SandiActivity is
				// started on top of it.
				if(guideRest){
					Intent intent = new Intent(MoreAlterPwdActivity.this, SandiActivity.class);
					startActivity(intent);
				} else{
					setResult(SURECOMMON);
					finish();
				}
			}
		});
		rebootDialog.show();
	}
}
