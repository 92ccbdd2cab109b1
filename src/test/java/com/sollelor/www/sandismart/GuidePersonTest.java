/*
 * Walks the guide's member and contact pages, then checks the phone's two tables and the host's
 * records through PersonTestBase helpers. The first two tests run against a connected host. They
 * cover the plain and scanned-identity member paths, and the last test covers input checks and
 * full tables, ending by confirming no frame reached the host.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The guide's member and contact pages: GuideMemberActivity, then GuideUrgencyPersonActivity. */
public class GuidePersonTest extends PersonTestBase {

	/**
	 * Fills name and phone and taps next; the same screen is returned so calls can chain.
	 */
	private GuideMemberActivity member(GuideMemberActivity screen, String name, String phone) {
		type(screen, R.id.guideMenberName, name);
		type(screen, R.id.guideMenberPhones, phone);
		click(screen, R.id.guideTipsNext);
		return screen;
	}

	@Test
	public void guideAddsMemberThenContactThenOpensMainTabs() {
		bind();
		connect();
		GuideMemberActivity guide = member(start(GuideMemberActivity.class), "张三", "13800000001");
		// On this path the member row ends in 00 01, while the scanning path below stores 01 02.
		press(R.id.dialogCancel);
		waitForDialog("添加成功");
		press(R.id.dialogSure);
		assertEquals("GuideUrgencyPersonActivity", nextScreen(guide));
		GuideUrgencyPersonActivity urgency = start(GuideUrgencyPersonActivity.class);
		type(urgency, R.id.guideUrgencyName, "妈妈");
		type(urgency, R.id.guideUrgencyPhones, "13800000007");
		click(urgency, R.id.guideUrgencyAdd);
		waitForDialog("添加成功");
		press(R.id.dialogSure);
		assertEquals("SandiActivity", nextScreen(urgency));
		assertEquals(Arrays.asList("1 张三 13800000001 00 01"), rows(true));
		assertEquals(Arrays.asList("7 妈妈 13800000007"), rows(false));
		assertEquals("1 张三 13800000001 00 01", host(1));
		assertEquals("7 妈妈 13800000007 00 01", host(7));
	}

	@Test
	public void guideAddsMemberWithScannedIdentityOnce() throws Exception {
		bind();
		connect();
		GuideMemberActivity guide = member(start(GuideMemberActivity.class), "李四", "");
		press(R.id.dialogSure);
		scan(guide, "AAAAAA0102");
		waitForDialog("添加成功");
		// 主机先答03（等待确认）再答01，成员只存一次
		waitFor("host done", () -> host.people.containsKey(1));
		idle();
		assertEquals(Arrays.asList("1 李四  01 02"), rows(true));
		assertEquals("1 李四  01 02", host(1));
	}

	@Test
	public void guideChecksInputAddressAndFullTables() throws Exception {
		GuideMemberActivity guide = member(start(GuideMemberActivity.class), "", "");
		assertTrue(toast().contains("名字不能为空"));
		member(guide, "张 三", "");
		assertTrue(toast().contains("名字不能包含空格"));
		member(guide, "张三", "123");
		assertTrue(toast().contains("电话号码无效"));
		member(guide, "张三", "");
		press(R.id.dialogSure);
		scan(guide, "BBBBBB0102");
		// This scanned code is refused with an address-mismatch toast before anything is sent.
		assertTrue(toast().contains("识别码地址不匹配"));
		for (int code = 1; code <= 8; code++) {
			// Eight members fill the member table, after which the member page reports it full and
			// the contact page refuses too.
			person(code, "成员" + code, "1380000000" + code, "00", "01");
		}
		member(guide, "张三", "");
		press(R.id.dialogCancel);
		assertTrue(toast().contains("成员已满"));
		GuideUrgencyPersonActivity urgency = start(GuideUrgencyPersonActivity.class);
		type(urgency, R.id.guideUrgencyName, "姐姐");
		type(urgency, R.id.guideUrgencyPhones, "13800000009");
		click(urgency, R.id.guideUrgencyAdd);
		assertTrue(toast().contains("人数已满"));
		// None of the refusals sent a frame to the host.
		assertTrue(host.frames.isEmpty());
	}
}
