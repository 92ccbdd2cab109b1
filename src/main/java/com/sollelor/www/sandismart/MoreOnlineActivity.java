/*
 * Menu screen whose four rows and back button all route to one onClick. That method opens a web
 * page in the browser, the help or about screen, or only a toast for the update row.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sollelor.www.util.ToastUtil;

/** 
* 更多--在线服务界面
*/
public class MoreOnlineActivity extends Activity implements View.OnClickListener {
	private RelativeLayout moreProduct;
	private RelativeLayout moreHelp;
	private RelativeLayout moreUpdate;
	private RelativeLayout moreAbout;

	private Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_online_activity);
		moreProduct = (RelativeLayout) findViewById(R.id.moreProduct);
		moreHelp = (RelativeLayout) findViewById(R.id.moreHelp);
		moreUpdate = (RelativeLayout) findViewById(R.id.moreUpdate);
		moreAbout = (RelativeLayout) findViewById(R.id.moreAbout);
		back = (Button) findViewById(R.id.back);

		moreProduct.setOnClickListener(this);
		moreHelp.setOnClickListener(this);
		moreUpdate.setOnClickListener(this);
		moreAbout.setOnClickListener(this);

		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All five listeners registered in onCreate land here, so a new row needs both a
		// setOnClickListener(this) call and its own case.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// 产品介绍
		case R.id.moreProduct:
			// ACTION_VIEW with an http URI leaves it to the system to choose the app that shows
			// the page.
			Uri uri = Uri.parse("http://www.products.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		// 帮助和建议
		case R.id.moreHelp:
			Intent intent = new Intent(this, MoreHelpActivity.class);
			startActivity(intent);
			break;
		// 版本升级
		case R.id.moreUpdate:
			// 提示开发中
			ToastUtil.showMsgs(this, R.string.update_toast, 2000);
			break;
		// 关于
		case R.id.moreAbout:
			Intent intent2 = new Intent(this, MoreAboutActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}
}
