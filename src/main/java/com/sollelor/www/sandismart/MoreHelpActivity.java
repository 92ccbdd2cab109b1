/*
 * Collects feedback text and hands it to an email app through a mailto ACTION_SENDTO intent with a
 * fixed subject; empty input only shows a toast.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sollelor.www.util.ToastUtil;

/** 
* 帮助和建议
*/
public class MoreHelpActivity extends Activity {
	private EditText moreHelpEditContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_help_activity);
		Button back = (Button) findViewById(R.id.back);
		Button moreHelpSend = (Button) findViewById(R.id.moreHelpSend);
		moreHelpEditContent = (EditText) findViewById(R.id.moreHelpEditContent);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		moreHelpSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = moreHelpEditContent.getText().toString().trim();
				// Because of trim(), whitespace-only text counts as empty and is not sent.
				if (content.length() == 0) {
					ToastUtil.showMsgs(MoreHelpActivity.this, R.string.helpAdvicesbtnTip, 2000);
				} else {
					// 发送邮件
					Intent data = new Intent(Intent.ACTION_SENDTO);
					// ACTION_SENDTO with a mailto URI is answered by apps that handle email; the
					// feedback text goes in EXTRA_TEXT.
					data.setData(Uri.parse("mailto:feedback@mail.example"));
					data.putExtra(Intent.EXTRA_SUBJECT, "客户反馈信息");
					data.putExtra(Intent.EXTRA_TEXT, content);
					// startActivity throws ActivityNotFoundException when no app handles the
					// intent; it is caught here so the screen stays open and shows a toast
					// instead.
					try {
						startActivity(data);
					} catch (ActivityNotFoundException e) {
						// 手机上没有邮件应用
						ToastUtil.showMsgs(MoreHelpActivity.this, "未找到邮件应用", 2000);
					}
				}
			}
		});
	}
}
