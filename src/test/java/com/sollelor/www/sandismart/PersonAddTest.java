/*
 * Adds members and emergency contacts through their add screens while the stub host records each
 * request. Members take a code from 1 to 6 and contacts 7 and 8. After each add, the phone's rows
 * (rows(true) for members, rows(false) for contacts) and the host's record (host(code)) are
 * compared. Input errors show as toasts, while host refusals come back as numbered error dialogs.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollelor.www.stubs.AlarmHost;

import org.junit.Test;

import java.util.Arrays;

/** PersonAddMenberActivity and PersonAddUrgencyActivity: adding members and contacts. */
public class PersonAddTest extends PersonTestBase {

	/**
	 * Fills name and phone and taps next; it returns the screen so calls can chain.
	 */
	private PersonAddMenberActivity member(PersonAddMenberActivity screen, String name, String phone) {
		type(screen, R.id.guideMenberName, name);
		type(screen, R.id.guideMenberPhones, phone);
		click(screen, R.id.guideTipsNext);
		return screen;
	}

	@Test
	public void addsMemberWithoutIdentityUnderTheFirstFreeCode() {
		bind();
		connect();
		// With codes 3 to 6 taken, 1 and 2 are free, and the new member must get 1.
		for (int code = 3; code <= 6; code++) {
			person(code, "成员" + code, "", "00", "01");
		}
		member(start(PersonAddMenberActivity.class), "张三", "13800000001");
		assertTrue(dialog().contains("是否扫描身份识别码"));
		// Cancel on the scan question adds the member without an identity.
		press(R.id.dialogCancel);
		waitForDialog("添加成功");
		assertEquals("1 张三 13800000001 00 01", rows(true).get(0));
		// Five rows: the new member plus the four stored ones.
		assertEquals(5, rows(true).size());
		assertEquals("1 张三 13800000001 00 01", host(1));
	}

	@Test
	public void addsMemberWithScannedIdentity() throws Exception {
		bind();
		connect();
		PersonAddMenberActivity screen = member(start(PersonAddMenberActivity.class), "李四", "");
		press(R.id.dialogSure);
		scan(screen, "AAAAAA0102");
		// 主机先答03（等待确认），再答01
		waitForDialog("添加成功");
		// The empty phone shows as two spaces between name and identity.
		assertEquals(Arrays.asList("1 李四  01 02"), rows(true));
		assertEquals("1 李四  01 02", host(1));
	}

	@Test
	public void scannedCodeOfAnotherAddressGivesDialog() throws Exception {
		PersonAddMenberActivity screen = member(start(PersonAddMenberActivity.class), "李四", "");
		press(R.id.dialogSure);
		scan(screen, "BBBBBB0102");
		assertTrue(dialog().contains("识别码地址不匹配"));
		// The mismatch is caught on the phone: no frame reached the host, in a test that never
		// connects.
		assertTrue(host.frames.isEmpty());
	}

	@Test
	public void memberInputChecks() {
		PersonAddMenberActivity screen = member(start(PersonAddMenberActivity.class), "", "");
		assertTrue(toast().contains("名字不能为空"));
		member(screen, "张 三", "");
		assertTrue(toast().contains("名字不能包含空格"));
		member(screen, "张三", "12345");
		assertTrue(toast().contains("电话号码无效"));
		// Filling codes 1 to 6 leaves no member slot, so the next add is refused on the phone.
		for (int code = 1; code <= 6; code++) {
			person(code, "成员" + code, "", "00", "01");
		}
		member(screen, "张三", "");
		assertTrue(toast().contains("人数已满"));
	}

	@Test
	public void hostRefusalsShowTheirDialogs() throws Exception {
		bind();
		connect();
		host.people.put(2, new AlarmHost.Person("王五", "13800000002"));
		host.people.get(2).identityCode = "01";
		PersonAddMenberActivity screen = start(PersonAddMenberActivity.class);
		// 电话已是别人的：05
		member(screen, "赵六", "13800000002");
		press(R.id.dialogCancel);
		waitForDialog("错误05");
		// 识别卡已是别人的：04
		member(screen, "赵六", "");
		press(R.id.dialogSure);
		scan(screen, "AAAAAA0102");
		waitForDialog("错误04");
		// 名字超过6个字，请求长度不对：02
		member(screen, "一二三四五六七", "");
		press(R.id.dialogCancel);
		waitForDialog("错误02");
		// After three refusals nothing was stored locally, and the host still holds only its one
		// person.
		assertTrue(rows(true).isEmpty());
		assertEquals(1, host.people.size());
	}

	@Test
	public void addsContactsSevenAndEightThenRefusesAThird() {
		bind();
		connect();
		PersonAddUrgencyActivity screen = start(PersonAddUrgencyActivity.class);
		String[][] contacts = { { "妈妈", "13800000007" }, { "爸爸", "13800000008" }, { "姐姐", "13800000009" } };
		for (int i = 0; i < 3; i++) {
			// A final copy of the count for the lambda. The first two contacts succeed, and the
			// third is refused by toast once 7 and 8 are taken.
			final int n = i + 1;
			type(screen, R.id.guideUrgencyName, contacts[i][0]);
			type(screen, R.id.guideUrgencyPhones, contacts[i][1]);
			click(screen, R.id.guideUrgencyAdd);
			if (n < 3) {
				waitFor("contact " + n, () -> rows(false).size() == n);
				assertTrue(dialog().contains("添加成功"));
				press(R.id.dialogCancel);
			}
		}
		assertTrue(toast().contains("人数已满"));
		assertEquals(Arrays.asList("7 妈妈 13800000007", "8 爸爸 13800000008"), rows(false));
		assertEquals("8 爸爸 13800000008 00 01", host(8));
		assertEquals(2, host.people.size());
	}
}
