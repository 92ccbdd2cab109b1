/*
 * Builds and shows a two-button dialog from string resource IDs and forwards the button taps to
 * one stored DialogCallback. A caller first passes in its activity through one of the setters,
 * which all write the same field, and then calls showDialog. The click listeners read that field
 * only when a button is tapped, so the last setter called before the tap decides which activity is
 * notified.
 */
package com.sollelor.www.dao.impl;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollelor.www.dao.DialogCallback;
import com.sollelor.www.sandismart.GuideMemberActivity;
import com.sollelor.www.sandismart.GuideUrgencyPersonActivity;
import com.sollelor.www.sandismart.PersonAddMenberActivity;
import com.sollelor.www.sandismart.PersonAddUrgencyActivity;
import com.sollelor.www.sandismart.PersonDelActivity;
import com.sollelor.www.sandismart.R;

public class DialogCallbackImpl {
	/**
	 * Sole receiver of both button events; each setter overwrites it, and one of them must run
	 * before any button is tapped because the listeners call it without a null check.
	 */
	private DialogCallback viewCallback;
	/**
	 * All four int arguments are string resource IDs resolved through mContext.getString, not
	 * literal text.
	 */
	public Dialog showDialog(Context mContext, int nameTip, int content,int sureStr,int cancelStr){
		View AlterPwdDialog = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_show, null);
		Button dialogSure = (Button) AlterPwdDialog.findViewById(R.id.dialogSure);
		Button dialogCancel = (Button) AlterPwdDialog.findViewById(R.id.dialogCancel);
		TextView dialogNameTip = (TextView) AlterPwdDialog.findViewById(R.id.dialogNameTip);
		TextView dialogContent = (TextView) AlterPwdDialog.findViewById(R.id.dialogContent);

		dialogNameTip.setText(mContext.getString(nameTip));
		dialogContent.setText(mContext.getString(content)); 
		dialogSure.setText(mContext.getString(sureStr));
		dialogCancel.setText(mContext.getString(cancelStr));

		final Dialog dialog = new Dialog(mContext,R.style.cameraDialog);
		dialog.setContentView(AlterPwdDialog);

		// Neither listener dismisses the dialog, so the returned Dialog is what the callback owner
		// uses to close it.
		dialogSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewCallback.sureCallback();
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewCallback.cancelCallback();
			}
		});
		dialog.show();
		return dialog;
	}
	public void setUrgencyActivity(GuideUrgencyPersonActivity urgency){
		this.viewCallback = urgency;
	}
	public void setGuideMemberActivity(GuideMemberActivity meberActivity){
		this.viewCallback = meberActivity;
	}
	public void setPersonAddMember(PersonAddMenberActivity meberActivity){
		this.viewCallback = meberActivity;
	}
	public void setPersonAddUrgency(PersonAddUrgencyActivity meberActivity){
		this.viewCallback = meberActivity;
	}
	public void setPersonDelUrgency(PersonDelActivity meberActivity){
		this.viewCallback = meberActivity;
	}
}
