/*
 * Covers the detector screens against two stores kept in step: the fake host's detector list and
 * the phone's table behind DatabaseUtil. Tests seed both stores and drive the query, add, rename
 * and delete screens. They then compare the frames the host received, the table rows and the
 * host's names. Adding goes from a scanned code through CaptureActivity to DetectAddNameActivity,
 * which sends the address and name to the host and stores the number the host returns.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.stubs.ShadowScanCamera;
import com.sollelor.www.util.DatabaseUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 12: detectors listed, added by scanning, renamed and deleted. */
public class DetectorTest extends AppTestBase {

	private static final String ADDRESS = "A1 B2 C3";

	/** A detector both the host and the phone's table hold. */
	private void store(String address, String num, String name) {
		// The host entry keeps the address, while the phone row keeps only name, type "02" and
		// number, as insertDetect takes no address.
		host.detectors.add(new AlarmHost.Detector(address, "02", num, name));
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		db.insertDetect(name, "02", num);
		db.close();
	}

	/** The phone's detector table as "type num name" rows. */
	private List<String> rows() {
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		Cursor c = db.queryDetectWithCondition();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Columns are looked up by name, so column order does not matter; a stored 客厅 of type
			// 02 at number 02 reads "02 02 客厅".
			rows.add(c.getString(c.getColumnIndex("detecttype")) + " " + c.getString(c.getColumnIndex("detectnum"))
					+ " " + c.getString(c.getColumnIndex("name")));
		}
		c.close();
		db.close();
		return rows;
	}

	private String hostNames() {
		StringBuilder sb = new StringBuilder();
		for (AlarmHost.Detector d : host.detectors) {
			// Ideographic spaces (U+3000) are stripped from each name before joining, giving e.g.
			// "01:卧室 02:客厅".
			sb.append(d.num).append(':').append(d.name.replace("　", "")).append(' ');
		}
		return sb.toString().trim();
	}

	private DetectAddNameActivity addName(String code, String name) {
		DetectAddNameActivity add = start(DetectAddNameActivity.class,
				new Intent(app, DetectAddNameActivity.class).putExtra("code", code));
		type(add, R.id.detectAddNameEdit, name);
		click(add, R.id.persionQueryAdd);
		return add;
	}

	@Test
	public void listShowsStoredDetectorsNumbered01To08() {
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		db.insertDetect("门口", "02", "01");
		// Number 09 lies outside 01 to 08, so only two of the three rows appear, and the type 03
		// row is listed like the type 02 one.
		db.insertDetect("车库", "02", "09");
		db.insertDetect("客厅", "03", "08");
		db.close();
		DetectQueryActivity query = start(DetectQueryActivity.class);
		ListView list = query.findViewById(R.id.personQueryNomal);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("门口|01|>|", texts(list.getChildAt(0)));
		assertEquals("客厅|08|>|", texts(list.getChildAt(1)));
	}

	@Test
	public void addByScanningStoresTheNumberTheHostGave() throws Exception {
		bind();
		connect();
		// The host already holds number 01, so the scanned detector should be given 02.
		host.detectors.add(new AlarmHost.Detector("0A 0B 0C", "03", "01", "卧室"));
		DetectQueryActivity query = start(DetectQueryActivity.class);
		click(query, R.id.personQueryAdd);
		Intent scan = shadowOf(query).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("DetectQueryActivity", false));
		CaptureActivity capture = start(CaptureActivity.class, scan);
		// The code is handed to CaptureActivity as if the camera read it, and it is passed on
		// unchanged as the "code" extra.
		ShadowScanCamera.showCode("A1B2C30102");
		idle();
		Intent named = shadowOf(capture).getNextStartedActivity();
		assertEquals("A1B2C30102", named.getStringExtra("code"));

		DetectAddNameActivity add = start(DetectAddNameActivity.class, named);
		type(add, R.id.detectAddNameEdit, "客厅");
		click(add, R.id.persionQueryAdd);
		waitForDialog("添加成功");
		// The frame carries the scanned address A1 B2 C3 and type 02; the phone row holds number
		// 02, the one the host assigned.
		assertTrue(host.frames.get(0).startsWith("7E 25 02 04 06 08 01 00 A1 B2 C3 02 5B A2 53 85 30 00"));
		assertEquals("[02 02 客厅]", rows().toString());
		assertEquals("01:卧室 02:客厅", hostNames());
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraDialogSure).performClick();
		assertEquals("DetectQueryActivity", nextScreen(add));
		assertTrue(add.isFinishing());
	}

	@Test
	public void addRefusedBeforeSending() {
		bind();
		connect();
		// Type 06 is refused with a dialog and a name with a space with a toast; the frame count
		// checked at the end shows neither reached the host.
		addName("A1B2C30106", "烟感");
		assertTrue(dialog(), dialog().contains("该类型探测器不能添加"));
		addName("A1B2C30102", "客 厅");
		assertEquals("名字不能包含空格|", toast());
		idle();
		assertEquals(0, host.frames.size());
	}

	@Test
	public void addRefusedByHostWhenFullOrAlreadyAdded() {
		bind();
		connect();
		// Filling numbers 01 to 08 makes the host full, so the first add gets error 01.
		for (int i = 1; i <= 8; i++) {
			host.detectors.add(new AlarmHost.Detector("0A 0B 0" + i, "02", "0" + i, "探测器" + i));
		}
		addName("A1B2C30102", "客厅");
		waitForDialog("添加失败，主机返回错误01");
		// Removing the eighth entry frees a slot, but the next add reuses 0A 0B 01, the first
		// entry's address, so the host answers error 03 instead.
		host.detectors.remove(7);
		addName("0A0B010102", "客厅");
		waitForDialog("添加失败，主机返回错误03");
		// A refused add stores nothing on the phone and leaves the host's seven entries.
		assertEquals(0, rows().size());
		assertEquals(7, host.detectors.size());
	}

	@Test
	public void renameFromRowEditControl() {
		bind();
		connect();
		store(ADDRESS, "02", "门口");
		DetectQueryActivity query = start(DetectQueryActivity.class);
		ListView list = query.findViewById(R.id.personQueryNomal);
		// The first child is the only row, number 02; its edit control opens
		// DetectAlterNameActivity.
		list.getChildAt(0).findViewById(R.id.personItemEdit).performClick();
		Intent edit = shadowOf(query).getNextStartedActivity();
		assertEquals(DetectAlterNameActivity.class.getName(), edit.getComponent().getClassName());

		DetectAlterNameActivity alter = start(DetectAlterNameActivity.class, edit);
		type(alter, R.id.detectAlterName, "前门");
		click(alter, R.id.detectAlterSure);
		// The screen finishes only after the host's answer is handled, so the test polls
		// isFinishing.
		waitFor("renamed", alter::isFinishing);
		assertEquals("修改成功|", toast());
		assertTrue(host.frames.get(0).startsWith("7E 21 02 04 06 08 01 00 02 02 52 4D 95 E8 30 00"));
		assertEquals("[02 02 前门]", rows().toString());
		assertEquals("02:前门", hostNames());
	}

	@Test
	public void deleteByNumberRemovesThatRow() {
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		db.insertDetect("门口", "02", "01");
		db.insertDetect("客厅", "02", "02");
		// delDetectWithCode matches on the number, here 01, and reports whether a row was removed.
		assertTrue(db.delDetectWithCode("01"));
		db.close();
		assertEquals("[02 02 客厅]", rows().toString());
	}

	@Test
	public void renameRefusedByHostKeepsStoredName() {
		bind();
		connect();
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		// Only the phone's table holds this detector and the host's list does not, so the host
		// refuses the rename.
		int id = (int) db.insertDetect("门口", "02", "02");
		db.close();
		DetectAlterNameActivity alter = start(DetectAlterNameActivity.class,
				new Intent(app, DetectAlterNameActivity.class).putExtra("id", id).putExtra("name", "门口")
						.putExtra("num", "02").putExtra("detectType", "02"));
		type(alter, R.id.detectAlterName, "前门");
		click(alter, R.id.detectAlterSure);
		waitForDialog("修改失败");
		assertEquals("[02 02 门口]", rows().toString());
	}

	@Test
	public void deleteAfterConfirmLeavesTableAndList() {
		bind();
		connect();
		store(ADDRESS, "01", "门口");
		store("0A 0B 0C", "02", "客厅");
		DetectQueryActivity query = start(DetectQueryActivity.class);
		click(query, R.id.personQueryDel);
		Intent delIntent = shadowOf(query).getNextStartedActivity();
		assertEquals(DetectDelActivity.class.getName(), delIntent.getComponent().getClassName());

		DetectDelActivity del = start(DetectDelActivity.class, delIntent);
		ListView list = del.findViewById(R.id.personQueryNomal);
		assertEquals("门口|×|", texts(list.getChildAt(0)));
		// performItemClick calls the item listener for row 0, which opens the confirm dialog once
		// the looper idles.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("提示|确定删除该探测器吗？|确定|取消|", dialog().replace("||", "|"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogSure).performClick();
		waitForDialog("删除成功");
		// The whole frame is compared here, not a prefix; afterwards the adapter, the table and
		// the host each hold only 客厅.
		assertEquals("7E 26 02 04 06 08 01 00 02 01 3E 0D", host.frames.get(0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("[02 02 客厅]", rows().toString());
		assertEquals("02:客厅", hostNames());
	}
}
