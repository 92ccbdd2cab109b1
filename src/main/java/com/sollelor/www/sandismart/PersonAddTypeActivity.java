/*
 * Shows two choices for adding a person: one opens PersonAddUrgencyActivity and the other opens
 * PersonAddMenberActivity. Each choice starts its screen without closing this one, and back
 * finishes it.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/*
 * 添加成员-选择身份
 */
public class PersonAddTypeActivity extends Activity implements View.OnClickListener {

	// UI
	private Button addTypeNext;// 下一步
	private Button back;

	private RelativeLayout personAddtypeUrgency;
	private RelativeLayout personAddtypeMember;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_addtype_activity);
		context = this;
		personAddtypeUrgency = (RelativeLayout) findViewById(R.id.personAddtypeUrgency);
		personAddtypeMember = (RelativeLayout) findViewById(R.id.personAddtypeMember);
		addTypeNext = (Button) findViewById(R.id.addTypeNext);
		back = (Button) findViewById(R.id.back);
		// 设置监听
		addTypeNext.setOnClickListener(this);
		// Each tile starts its activity on top, so returning from it lands back on this choice
		// screen.
		personAddtypeUrgency.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PersonAddUrgencyActivity.class);
				context.startActivity(intent);
			}
		});
		personAddtypeMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonAddMenberActivity.class);
				context.startActivity(intent);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// addTypeNext is wired to this handler, which has no case for any id, so pressing it does
		// nothing.
		switch (v.getId()) {
		default:
			return;
		}
	}
}
