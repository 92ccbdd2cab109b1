/*
 * Drives UpdateCheckActivity against the AlarmHost stub, whose data version starts at 0x0102. When
 * the stored check_update differs, the screen downloads members, contacts and detectors through 2F
 * requests, and it ends with a clock frame 29 and a start of LoginActivity. When check_update
 * matches, no 2F is sent.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.util.DataFormatFactory;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** UpdateCheckActivity: compares data versions, downloads the host's records, sets its clock. */
public class SyncTest extends AppTestBase {

	/**
	 * Polls until an activity start is recorded. The one-slot array lets the lambda pass the name
	 * out, because a lambda can only capture effectively final locals.
	 */
	private String opened(Activity activity) {
		String[] next = new String[1];
		waitFor("next screen", () -> (next[0] = nextScreen(activity)) != null);
		return next[0];
	}

	/**
	 * Builds one space-joined string per row from the named columns, then closes the cursor.
	 */
	private static List<String> rows(Cursor cursor, String... columns) {
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				row.append(row.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex(column)));
			}
			rows.add(row.toString());
		}
		cursor.close();
		return rows;
	}

	/**
	 * Frames are kept as hex text that starts with 7E and then the command byte, so the prefix
	 * picks out one command.
	 */
	private long commands(String cc) {
		return host.frames.stream().filter(f -> f.startsWith("7E " + cc + " ")).count();
	}

	/** Waits for the clock frame 29 and checks it carried the phone's time. */
	private void assertClockSet() {
		waitFor("clock frame", () -> commands("29") == 1);
		Calendar now = Calendar.getInstance();
		int phone = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Compares minutes of the day and allows one minute of drift in case a minute boundary
		// passed. For example, phone 10:00 against host 9:59 gives 600 - 599 = 1.
		assertTrue(Math.abs(phone - (host.hour * 60 + host.minute)) <= 1);
	}

	@Test
	public void newVersionDownloadsMembersContactsAndDetectors() {
		host.people.put(1, new AlarmHost.Person("张三", "13800001111"));
		host.people.put(7, new AlarmHost.Person("李四", "13900002222"));
		host.detectors.add(new AlarmHost.Detector("0A0B0C", "02", "03", "门磁"));
		bind();
		connect();
		UpdateCheckActivity screen = start(UpdateCheckActivity.class);
		assertEquals("LoginActivity", opened(screen));
		assertClockSet();
		// The host's version 0x0102 ends up stored as "0102".
		assertEquals("0102", SharedPreferencesUtil.getString(app, "check_update", null));
		DatabaseUtil db = DatabaseUtil.getInstance().open(app);
		assertEquals(List.of("1 张三 13800001111"), rows(db.queryPersonAll(), "code", "name", "phone"));
		assertEquals(List.of("7 李四 13900002222"), rows(db.queryUrgencyAll(), "code", "name", "phone"));
		// Detector names come back padded with full-width spaces, which are stripped before the
		// comparison.
		assertEquals(List.of("02 03 门磁"),
				rows(db.queryDetectWithCondition(), "detecttype", "detectnum", "name").stream()
						.map(r -> r.replace("　", "")).toList());
	}

	/** The "FF" next-record requests the host got. */
	private long nextRecordRequests() {
		// Splits each frame into tokens. The last token is the 0D end byte and the one before it
		// is the checksum, so t[t.length - 3] is the last content byte.
		return host.frames.stream().map(f -> f.split(" "))
				.filter(t -> "2F".equals(t[1]) && "FF".equals(t[t.length - 3])).count();
	}

	@Test
	public void firstDetectorEndsTheMemberRequests() throws Exception {
		host.people.put(1, new AlarmHost.Person("张三", "13800001111"));
		host.detectors.add(new AlarmHost.Detector("0A0B0C", "02", "03", "门磁"));
		bind();
		connect();
		UpdateCheckActivity screen = start(UpdateCheckActivity.class);
		waitFor("member record", () -> nextRecordRequests() == 1);
		// 主机已答第一条探测器，此后暂不应答：只有探测器的请求每5秒重发
		host.answering = false;
		waitFor("a resend", () -> nextRecordRequests() == 3);
		Thread.sleep(500);
		assertEquals(3, nextRecordRequests());
		// A 2F frame whose content is FF is the stub's end-of-download record. Pushing it by hand
		// lets the screen finish and open LoginActivity.
		host.push(DataFormatFactory.getCommandCode("2F", "00 00 00 01 FF"));
		assertEquals("LoginActivity", opened(screen));
	}

	@Test
	public void equalVersionSkipsDownload() {
		// A stored version equal to the host's skips the download, but the clock is still set.
		SharedPreferencesUtil.putString(app, "check_update", "0102");
		bind();
		connect();
		UpdateCheckActivity screen = start(UpdateCheckActivity.class);
		assertEquals("LoginActivity", opened(screen));
		assertClockSet();
		assertEquals(0, commands("2F"));
	}
}
