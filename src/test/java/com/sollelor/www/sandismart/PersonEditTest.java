/*
 * Edits a stored member through PersonEditActivity, opened from the member list as a tap would,
 * and compares the local row and the host's record afterwards. The recognise button's text follows
 * the stored identity code: with 00 it reads 身份识别, with 01 清除识别.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

/** PersonEditActivity: change a member, remove its identity (28), add one by scanning. */
public class PersonEditTest extends PersonTestBase {

	/** Opens the member's edit screen from the list, as a tap on its row does. */
	private PersonEditActivity edit(String identity, String status) {
		person(1, "张三", "13800000001", identity, status);
		PersonQueryActivity list = start(PersonQueryActivity.class);
		((ListView) list.findViewById(R.id.personQueryNomal)).performItemClick(null, 1, 1);
		return start(PersonEditActivity.class, shadowOf(list).getNextStartedActivity());
	}

	private String button(PersonEditActivity screen) {
		return ((Button) screen.findViewById(R.id.personEditRecognise)).getText().toString();
	}

	@Test
	public void changesNameAndPhone() {
		bind();
		connect();
		PersonEditActivity screen = edit("01", "02");
		type(screen, R.id.guideMenberName, "张三丰");
		type(screen, R.id.guideMenberPhones, "13800000011");
		click(screen, R.id.finish);
		// The screen closes only after the host confirms, so the test waits for that before
		// reading rows.
		waitFor("member changed", screen::isFinishing);
		assertTrue(toast().contains("修改成功"));
		assertEquals(Arrays.asList("1 张三丰 13800000011 01 02"), rows(true));
		assertEquals("1 张三丰 13800000011 01 02", host(1));
	}

	@Test
	public void unchangedInputGivesToast() {
		PersonEditActivity screen = edit("00", "01");
		click(screen, R.id.finish);
		assertTrue(toast().contains("信息未修改"));
		// Nothing changed, so no frame went to the host.
		assertTrue(host.frames.isEmpty());
	}

	@Test
	public void removesIdentity() {
		bind();
		connect();
		PersonEditActivity screen = edit("01", "02");
		assertEquals("清除识别", button(screen));
		click(screen, R.id.personEditRecognise);
		// Clearing asks for confirmation first; after it, the button returns to the add label and
		// the identity fields go back to 00 01.
		assertTrue(dialog().contains("确定清除该成员的身份识别吗"));
		press(R.id.dialogSure);
		waitForDialog("清除识别成功");
		assertEquals("身份识别", button(screen));
		assertEquals(Arrays.asList("1 张三 13800000001 00 01"), rows(true));
		assertEquals("1 张三 13800000001 00 01", host(1));
	}

	@Test
	public void addsIdentityByScanning() throws Exception {
		bind();
		connect();
		PersonEditActivity screen = edit("00", "01");
		assertEquals("身份识别", button(screen));
		type(screen, R.id.guideMenberName, "张三丰");
		click(screen, R.id.personEditRecognise);
		scan(screen, "AAAAAA0102");
		// 主机先答03（等待确认），再答01
		waitForDialog("添加成功");
		// 本界面存的状态是00，主机确认后记为02；改过的名字随识别一起发出并保存
		assertEquals(Arrays.asList("1 张三丰 13800000001 01 00"), rows(true));
		assertEquals("1 张三丰 13800000001 01 02", host(1));
	}

	@Test
	public void scanRefusedByHostStopsResending() throws Exception {
		bind();
		connect();
		person(2, "李四", "13800000002", "01", "02");
		PersonEditActivity screen = edit("00", "01");
		click(screen, R.id.personEditRecognise);
		// 识别卡已是李四的：主机答04
		scan(screen, "AAAAAA0102");
		waitForDialog("错误04");
		// 2.5 s of real time, then idle(): a single frame shows the refusal stopped any resending.
		Thread.sleep(2500);
		idle();
		assertEquals(1, host.frames.size());
	}

	@Test
	public void rejectedPhoneLeavesRecogniseScanning() {
		PersonEditActivity screen = edit("00", "01");
		type(screen, R.id.guideMenberPhones, "12345");
		click(screen, R.id.finish);
		assertTrue(toast().contains("电话号码无效"));
		// The rejected save does not block the button, which still starts the scanner for a
		// result.
		click(screen, R.id.personEditRecognise);
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
