/*
 * Shows toasts and dialogs from static helpers, each built from an inflated layout and the
 * cameraDialog style. The two progress-dialog variants share the static progressDialog and
 * alertContent fields under the class lock: each show call first runs hideProgressDialog, then
 * inflates, fills and shows a new dialog, so the field holds one dialog at a time. Other code can
 * change the message through alertContent while that dialog is up. The one-button dialogs keep no
 * state; each call builds its own dialog, which its confirm button dismisses.
 */
package com.sollelor.www.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.sandismart.R;

public class DialogUtil {
	/**
	 * Holds the latest progress dialog until hideProgressDialog clears it. Showing another first
	 * cancels this one, so no earlier progress dialog stays on screen out of hideProgressDialog's
	 * reach.
	 */
	private static volatile Dialog progressDialog;
	/**
	 * Message view of the current progress dialog, set by each show call and nulled by
	 * hideProgressDialog, so code writing to it after a hide must check for null first.
	 */
	public static TextView alertContent; 
	
	/**
	 * @param ctx
	 * @param errorMsg 错误信息
	 */
	public static void showErrorToast(Context ctx, String errorMsg) {
		// Long duration, centred on screen with no offset.
		Toast errorToast = Toast.makeText(ctx, errorMsg, Toast.LENGTH_LONG);
		errorToast.setGravity(Gravity.CENTER, 0, 0);
		errorToast.show();
	}


	/**
	 * Both no-argument variants use the default title and content strings; only the first blocks
	 * the Back key.
	 */
	public static void showProgressDialog(Context context) {
		showProgressDialog(context, R.string.dialog_progress_title,R.string.dialog_progress_content);
	}
	public static void showProgressDialog2(Context context) {
		showProgressDialog2(context, R.string.dialog_progress_title,R.string.dialog_progress_content);
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param context
	 */
	public static void showProgressDialog(Context context, int stringId,int contentId) {
		// The lock makes hide-then-replace one step against other show and hide calls, so two
		// shows cannot interleave and leave a dialog that the field no longer references.
		synchronized (DialogUtil.class) {
			// Cancels and forgets the previous dialog before the field is overwritten below.
			hideProgressDialog();
			View view = LayoutInflater.from(context).inflate(R.layout.delete_info_display, null);
			TextView title = (TextView) view.findViewById(R.id.alertTitle);
			alertContent = (TextView) view
					.findViewById(R.id.alertContent);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.alertProgress);
			progressBar.setVisibility(View.VISIBLE);//显示
			// getString resolves the resource ids, so an unknown id throws
			// Resources.NotFoundException before any dialog is created.
			title.setText(context.getString(stringId));
			alertContent.setText(context.getString(contentId));
			progressDialog = new Dialog(context, R.style.cameraDialog);
			// *** 按对话框以外的地方不起作用。按返回键也不起作用 ***
			progressDialog.setCanceledOnTouchOutside(false);
			// Returning true for every key event marks it handled, so the dialog's own Back
			// handling never runs and hideProgressDialog is then its only way to close.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					return true;
				}
			});
			progressDialog.setContentView(view);
			progressDialog.show();
		}
	}

	/**
	 * Same as showProgressDialog, but with no key listener, so Back cancels the dialog; the fields
	 * keep referencing it until the next hide or show call.
	 */
	public static void showProgressDialog2(Context context, int stringId,int contentId) {
		synchronized (DialogUtil.class) {
			hideProgressDialog();
			View view = LayoutInflater.from(context).inflate(R.layout.delete_info_display, null);
			TextView title = (TextView) view.findViewById(R.id.alertTitle);
			alertContent = (TextView) view
					.findViewById(R.id.alertContent);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.alertProgress);
			progressBar.setVisibility(View.VISIBLE);//显示
			title.setText(context.getString(stringId));
			alertContent.setText(context.getString(contentId));
			progressDialog = new Dialog(context, R.style.cameraDialog);
			// *** 按对话框以外的地方不起作用 ***
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setContentView(view);
			progressDialog.show();
		}
	}

	/**
	 * 取消进度对话框显示
	 */
	public static void hideProgressDialog() {
		synchronized (DialogUtil.class) {
			// Null until a progress dialog is shown and again once it is hidden here. Clearing both
			// fields lets the dialog's activity go. A dialog whose activity has been destroyed is
			// already off its window, and cancelling it would throw.
			if (progressDialog != null) {
				if (progressDialog.getWindow().getDecorView().getParent() != null) {
					progressDialog.cancel();
				}
				progressDialog = null;
				alertContent = null;
			}
		}
	}

	/**
	 * Each call creates a new, untracked dialog, so repeated calls stack dialogs on screen. The
	 * content text is centred horizontally.
	 */
	public static void showOneBtnDialog(final Context context,
			int titleId, int contentId) {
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
		dialogContent.setGravity(Gravity.CENTER_HORIZONTAL);//设置dialogContent水平居中
		// Final so the click listener below can capture it and dismiss this exact dialog.
		final Dialog rebootDialog = new Dialog(context, R.style.cameraDialog);
		rebootDialog.setContentView(AlterPwdDialog);
        //确定
		cameraDialogSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rebootDialog.dismiss();
			}
		});
		rebootDialog.show();
	}

	/**
	 * Same as showOneBtnDialog, except that the content keeps the gravity set in the layout.
	 */
	public static void showOneBtnDialog1(final Context context,
			int titleId, int contentId) {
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

		final Dialog rebootDialog = new Dialog(context, R.style.cameraDialog);
		rebootDialog.setContentView(AlterPwdDialog);
        //确定
		cameraDialogSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rebootDialog.dismiss();
			}
		});
		rebootDialog.show();
	}

}
