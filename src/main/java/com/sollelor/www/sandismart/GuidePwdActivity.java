/*
 * Checks a typed code against the "msgCode" intent extra and, on a match, opens
 * MoreAlterPwdActivity with reset set to true; a mismatch shows a toast.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sollelor.www.util.ToastUtil;

public class GuidePwdActivity extends Activity {
	
	private EditText msgcode;
	private String msgCode2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_pwd_activity);
		
		msgCode2=getIntent().getStringExtra("msgCode");
		Button guideTipsNext=(Button)findViewById(R.id.guideTipsNext);
		msgcode=(EditText)findViewById(R.id.msgcode);
		
		guideTipsNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String m=msgcode.getText().toString();
				// Exact, untrimmed comparison; if the extra is missing, msgCode2 is null and every
				// attempt goes to the toast.
				if(m.equals(msgCode2)){
					//设置密码
					Intent intent=new Intent(GuidePwdActivity.this,MoreAlterPwdActivity.class);
					intent.putExtra("reset", true);
					// This screen is not finished, so backing out of the password screen returns
					// here.
					startActivity(intent);
				}else{
					ToastUtil.showMsgs(GuidePwdActivity.this, R.string.guidePwdUnBind, 2000);
				}
			}
		});
	}
	

}
