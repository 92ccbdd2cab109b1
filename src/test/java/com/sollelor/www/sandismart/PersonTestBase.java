package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.stubs.ShadowScanCamera;
import com.sollelor.www.util.DatabaseUtil;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Members and contacts held by both the app's tables and the host, as after a sync. */
public abstract class PersonTestBase extends AppTestBase {
	protected final DatabaseUtil db = DatabaseUtil.getInstance();

	protected void person(int code, String name, String phone, String identity, String status) {
		db.open(app);
		if (code <= 6) {
			db.insertHomePerson(code, name, phone, identity, status);
		} else {
			db.insertUrgencyPerson(code, name, phone);
		}
		db.close();
		AlarmHost.Person p = new AlarmHost.Person(name, phone);
		p.identityCode = identity;
		p.identityStatus = status;
		host.people.put(code, p);
	}

	/** The app's members (with identity code and status) or contacts, one "code name phone" each. */
	protected List<String> rows(boolean members) {
		db.open(app);
		Cursor c = members ? db.queryPersonAll() : db.queryUrgencyAll();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			String row = c.getString(1) + " " + c.getString(2) + " " + c.getString(3);
			rows.add(members ? row + " " + c.getString(4) + " " + c.getString(5) : row);
		}
		c.close();
		db.close();
		return rows;
	}

	/** The host's entry for a number, in the same form as rows(true). */
	protected String host(int code) {
		AlarmHost.Person p = host.people.get(code);
		return p == null ? null : code + " " + p.name + " " + p.phone + " " + p.identityCode + " " + p.identityStatus;
	}

	/** Taps a button of the latest dialog. */
	protected void press(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/** Runs the scanner the screen opened on a frame showing code, and hands its result back. */
	protected void scan(Activity screen, String code) throws Exception {
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), next.intent.getComponent().getClassName());
		CaptureActivity capture = start(CaptureActivity.class, next.intent);
		ShadowScanCamera.showCode(code);
		idle();
		shadowOf(screen).receiveResult(next.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		idle();
	}
}
