/*
 * Covers the login screen's automatic and password paths, its forget link, the reset approved by
 * the host and the tips screen, each checked by the next screen started or the toast shown.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;

import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;

/** LoginActivity, the reset through the host (LoginResetPwdActivity) and GuideTipsActivity. */
public class LoginTest extends AppTestBase {

	@Test
	public void autoLoginOpensMainTabs() {
		// Without setting auto_login, the screen goes straight on to the main tabs.
		assertEquals("SandiActivity", nextScreen(start(LoginActivity.class)));
	}

	@Test
	public void passwordLoginChecksUserAndPassword() {
		SharedPreferencesUtil.putBoolean(app, "auto_login", false);
		LoginActivity screen = start(LoginActivity.class);
		// First a wrong user name, then the right name with a wrong password, then the right
		// password: each step shows its own toast until the last opens the tabs.
		type(screen, R.id.loginUserName, "ADMIN");
		type(screen, R.id.loginPwd, "0000001");
		click(screen, R.id.loginToHome);
		assertEquals("用户名错误|", toast());
		type(screen, R.id.loginUserName, "DAGOO");
		type(screen, R.id.loginPwd, "0000002");
		click(screen, R.id.loginToHome);
		assertEquals("密码错误|", toast());
		type(screen, R.id.loginPwd, "0000001");
		click(screen, R.id.loginToHome);
		assertEquals("SandiActivity", nextScreen(screen));
	}

	@Test
	public void forgetOpensSmsReset() {
		SharedPreferencesUtil.putBoolean(app, "auto_login", false);
		LoginActivity screen = start(LoginActivity.class);
		click(screen, R.id.loginForgetPwd);
		assertEquals("PwdAlterActivity", nextScreen(screen));
	}

	@Test
	public void hostAllowsResetAndOpensNewPassword() {
		bind();
		connect();
		LoginResetPwdActivity screen = start(LoginResetPwdActivity.class);
		click(screen, R.id.resetPasswordLayout);
		// A one-slot array carries the result out of the lambda, which may only capture
		// effectively final locals; the next screen appears only after the host answers, so it is
		// polled.
		String[] next = new String[1];
		waitFor("new password screen", () -> (next[0] = nextScreen(screen)) != null);
		assertEquals("MoreAlterPwdActivity", next[0]);
	}

	@Test
	public void tipsNextOpensBluetoothScreen() {
		GuideTipsActivity screen = start(GuideTipsActivity.class);
		click(screen, R.id.guideTipsNext);
		assertEquals("BluetoothChat", nextScreen(screen));
	}
}
