/*
 * Exercises the person list screen, with its member list and its emergency contact list, and the
 * screens its rows and buttons open. Member rows start the edit screen with the member's fields as
 * extras. Contact rows start their edit screen for a result, which a test passes back with
 * receiveResult to see the list reload. The delete screen gets the contact list as a serializable
 * extra and deletes through the host after a confirm dialog.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** PersonQueryActivity's lists and the screens it opens: add type, contact edit, delete. */
public class PersonListTest extends PersonTestBase {

	/**
	 * performItemClick calls the list's item listener directly, with no touch; idle() then runs
	 * what the listener posted.
	 */
	private void tapRow(android.app.Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		list.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void listShowsBothListsAndOpensTheirScreens() {
		person(1, "张三", "13800000001", "01", "02");
		person(7, "妈妈", "13800000007", "00", "01");
		PersonQueryActivity screen = start(PersonQueryActivity.class);
		ListView members = (ListView) screen.findViewById(R.id.personQueryNomal);
		ListView contacts = (ListView) screen.findViewById(R.id.personQueryAlert);
		// Two entries each: the header row and one person.
		assertEquals(2, members.getCount());
		assertEquals(2, contacts.getCount());
		assertTrue(texts(members).startsWith("家庭成员|张三|13800000001|"));
		assertTrue(texts(contacts).startsWith("紧急联系人|妈妈|13800000007|"));
		tapRow(screen, R.id.personQueryNomal, 1);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(PersonEditActivity.class.getName(), edit.getComponent().getClassName());
		// The five extras are read in the same order as a stored row, so they compare as one
		// string.
		assertEquals("1 张三 13800000001 01 02", edit.getStringExtra("code") + " " + edit.getStringExtra("name") + " "
				+ edit.getStringExtra("phone") + " " + edit.getStringExtra("identityCode") + " "
				+ edit.getStringExtra("identityType"));
		tapRow(screen, R.id.personQueryAlert, 1);
		IntentForResult contact = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PersonUrgencyEditActivity.class.getName(), contact.intent.getComponent().getClassName());
		assertEquals("7 妈妈", contact.intent.getStringExtra("code") + " " + contact.intent.getStringExtra("name"));
		click(screen, R.id.persionQueryAdd);
		assertEquals("PersonAddTypeActivity", nextScreen(screen));
		click(screen, R.id.persionQueryDel);
		Intent del = shadowOf(screen).getNextStartedActivity();
		assertEquals(PersonDelActivity.class.getName(), del.getComponent().getClassName());
		// The delete screen gets the one stored contact in its list extra.
		assertEquals(1, ((ArrayList<?>) del.getSerializableExtra("urgencylist")).size());
	}

	/** A finger's tap on the row shown at the position, header included. */
	private void touchRow(android.app.Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// Child views are counted from the first one on screen, so in an unscrolled list child 0
		// is the header.
		View row = list.getChildAt(position);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later at the row's centre make a tap; one second of looper
		// time lets the list handle it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void headerTapsOpenNothingRowTapsOpenEdit() {
		person(1, "张三", "13800000001", "01", "02");
		person(7, "妈妈", "13800000007", "00", "01");
		PersonQueryActivity screen = start(PersonQueryActivity.class);
		touchRow(screen, R.id.personQueryNomal, 0);
		touchRow(screen, R.id.personQueryAlert, 0);
		// Neither header tap started anything, so the contact tap below is the first start
		// recorded.
		assertNull(shadowOf(screen).getNextStartedActivity());
		touchRow(screen, R.id.personQueryAlert, 1);
		assertEquals("7", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("code"));
	}

	@Test
	public void addTypeOpensMemberOrContactScreen() {
		PersonAddTypeActivity screen = start(PersonAddTypeActivity.class);
		click(screen, R.id.personAddtypeMember);
		assertEquals("PersonAddMenberActivity", nextScreen(screen));
		click(screen, R.id.personAddtypeUrgency);
		assertEquals("PersonAddUrgencyActivity", nextScreen(screen));
	}

	@Test
	public void contactEditReloadsListAndShowsDialog() {
		bind();
		connect();
		person(7, "妈妈", "13800000007", "00", "01");
		PersonQueryActivity list = start(PersonQueryActivity.class);
		tapRow(list, R.id.personQueryAlert, 1);
		IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		PersonUrgencyEditActivity edit = start(PersonUrgencyEditActivity.class, next.intent);
		type(edit, R.id.personUrgencyName, "外婆");
		type(edit, R.id.personUrgencyPhone, "13900000007");
		// The host stays silent so the progress dialog can be checked while it is still up.
		host.answering = false;
		click(edit, R.id.finish);
		// 进度框挡住再次点击，直到主机答复
		assertTrue(dialog().contains("正在处理"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.answering = true;
		waitFor("contact changed", edit::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Robolectric does not deliver an activity result by itself, so the edit screen's result
		// is passed back to the list by hand.
		shadowOf(list).receiveResult(next.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		assertTrue(dialog().contains("修改成功"));
		// The list reloaded and shows the new name and phone.
		assertTrue(texts(list.findViewById(R.id.personQueryAlert)).contains("外婆|13900000007|"));
		assertEquals(Arrays.asList("7 外婆 13900000007"), rows(false));
		assertEquals("7 外婆 13900000007 00 01", host(7));
	}

	@Test
	public void deletesMemberAndContactAfterConfirm() {
		bind();
		connect();
		person(1, "张三", "13800000001", "01", "02");
		person(2, "李四", "13800000002", "00", "01");
		person(7, "妈妈", "13800000007", "00", "01");
		PersonQueryActivity list = start(PersonQueryActivity.class);
		click(list, R.id.persionQueryDel);
		PersonDelActivity screen = start(PersonDelActivity.class, shadowOf(list).getNextStartedActivity());
		// The delete screen's lists have no header: position 0 is the first member, and after both
		// deletes the counts are 1 and 0.
		tapRow(screen, R.id.personQueryNomal, 0);
		assertTrue(dialog().contains("确定删除该联系人吗"));
		press(R.id.dialogSure);
		// Deleting waits on the host, so the stored rows are polled.
		waitFor("member deleted", () -> rows(true).size() == 1);
		assertTrue(dialog().contains("删除成功"));
		tapRow(screen, R.id.personQueryAlert, 0);
		press(R.id.dialogSure);
		waitFor("contact deleted", () -> rows(false).isEmpty());
		assertEquals(Arrays.asList("2 李四 13800000002 00 01"), rows(true));
		assertEquals(1, ((ListView) screen.findViewById(R.id.personQueryNomal)).getCount());
		assertEquals(0, ((ListView) screen.findViewById(R.id.personQueryAlert)).getCount());
		// The host dropped the deleted member and contact and kept member 2.
		assertNull(host(1));
		assertNull(host(7));
		assertEquals("2 李四 13800000002 00 01", host(2));
	}
}
