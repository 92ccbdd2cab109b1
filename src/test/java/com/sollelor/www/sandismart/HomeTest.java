/*
 * Drives the home tab's arm and disarm, who-is-home and appliance screens against the stub
 * AlarmHost, over the Bluetooth link in tests that call bind() and connect() and by SMS in tests
 * that call only bind(). Each test taps a view and then checks two things: the dialog or toast the
 * screen shows, and what the host recorded (armed, airOn, cameraOn, its frames or the SMS it
 * answers). Tests without bind() check that nothing goes out and that a no-answer toast follows.
 * Waits advance the main looper in fake time; the last test also sleeps in real time.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.util.DatabaseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Jobs 7-9: arm and disarm, who is home, appliances; by Bluetooth and by SMS. */
public class HomeTest extends AppTestBase {

	/** The host answers the SMS the app just sent; the answer reaches the screen through the inbox. */
	private void answer(String expectedSms, String shown) {
		// answerSms() returns what the app sent, so this equality both checks the outgoing command
		// and makes the host answer it; waitForDialog then waits for that answer to show.
		assertEquals(expectedSms, host.answerSms());
		waitForDialog(shown);
	}

	/** Opens a screen from its entry on the home tab, as a tap does. */
	private <T extends Activity> T openFromHome(int entry, Class<T> type) {
		HomeActivity home = start(HomeActivity.class);
		click(home, entry);
		// Only the intent is recorded here; the target screen is then started with that same
		// intent, so any extras the home tab put on it reach the new screen.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/**
	 * Stores members 1 and 2 both in the app's database and in the host's people map, so phone and
	 * host agree before a query; each test then marks who is at home on the host side.
	 */
	private void members() {
		DatabaseUtil db = DatabaseUtil.getInstance().open(app);
		db.insertHomePerson(1, "张三", "13800000001", "00", "01");
		db.insertHomePerson(2, "李四", "13800000002", "00", "01");
		db.close();
		host.people.put(1, new AlarmHost.Person("张三", "13800000001"));
		host.people.put(2, new AlarmHost.Person("李四", "13800000002"));
	}

	/**
	 * Joins texts() of every row the adapter builds: two rows give "张三|李四|" and an empty list
	 * gives "". Asking the adapter for views avoids needing a laid-out ListView.
	 */
	private static String rows(HomeQueryActivity query) {
		ListView list = query.findViewById(R.id.mainQueryList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	@Test
	public void armAndDisarmByBluetooth() {
		bind();
		connect();
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.homeDefendLayout);
		// The success dialog only shows once the host has answered, so it is awaited before
		// host.armed is read.
		waitForDialog("布防成功");
		assertTrue(host.armed);
		click(home, R.id.homeWithdrawLayout);
		waitForDialog("撤防成功");
		assertFalse(host.armed);
		// The last frame the host received is the disarm request; only its fixed leading bytes are
		// compared.
		assertTrue(host.frames.get(host.frames.size() - 1).startsWith("7E 2D 02 04 06 08 01 00 02 "));
	}

	/** A refused answer ([7] 03) counts as none: the app resends, and after five sends shows the fail dialog. */
	@Test
	public void refusedArmShowsFailAfterFiveSends() {
		// An already armed host refuses the arm request.
		host.armed = true;
		bind();
		connect();
		click(start(HomeActivity.class), R.id.homeDefendLayout);
		waitForDialog("布防失败");
		// Five frames in all: the first send and four resends.
		waitFor("five sends", () -> host.frames.size() == 5);
		// The refusal left the host's state as it was.
		assertTrue(host.armed);
	}

	@Test
	public void armAndDisarmBySms() {
		bind();
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.homeDefendLayout);
		// Without connect() the command goes by SMS, and the sent dialog shows before any answer.
		assertTrue(dialog().contains("短信已发送"));
		answer("布防", "布防成功");
		click(home, R.id.homeWithdrawLayout);
		answer("撤防", "撤防成功");
		// 已撤防时再撤防，主机答"操作出错"
		click(home, R.id.homeWithdrawLayout);
		answer("撤防", "撤防失败");
		// After 31 s of fake time any shorter no-answer timer has fired; a failure answer still
		// counts as an answer, so no no-answer toast may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(toast().contains("主机无应答"));
	}

	@Test
	public void noHostNumberSendsNothing() {
		// Without bind() there is no host number, so no SMS leaves.
		click(start(HomeActivity.class), R.id.homeDefendLayout);
		assertNull(host.answerSms());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The no-answer toast still follows, the same as when the host stays silent.
		assertTrue(toast().contains("主机无应答"));
	}

	@Test
	public void noHostNumberAppliancesSendNothing() {
		HomeSmartActivity smart = start(HomeSmartActivity.class);
		// Each of the four buttons is checked on its own: nothing sent, then the no-answer toast
		// after 31 s.
		for (int button : new int[] { R.id.openAir, R.id.closeAir, R.id.openCamera, R.id.closeCamera }) {
			click(smart, button);
			assertNull(host.answerSms());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			assertTrue(toast().contains("主机无应答"));
		}
	}

	@Test
	public void whoIsHomeByBluetooth() {
		members();
		// Only member 2 is home and the host is armed, so the list should hold one row and the
		// note should read armed.
		host.people.get(2).home = true;
		host.armed = true;
		bind();
		connect();
		HomeQueryActivity query = openFromHome(R.id.homeQueryLayout, HomeQueryActivity.class);
		// The list fills only after the host's answer arrives, so this polls until a row appears
		// before comparing.
		waitFor("query answer", () -> rows(query).length() > 0);
		assertEquals("李四|", rows(query));
		assertEquals("当前状态：布防", ((TextView) query.findViewById(R.id.mainQueryNote)).getText().toString());
	}

	@Test
	public void whoIsHomeBySms() {
		members();
		host.people.get(1).home = true;
		host.people.get(2).home = true;
		bind();
		HomeQueryActivity query = start(HomeQueryActivity.class);
		assertTrue(dialog().contains("短信已发送"));
		assertEquals("查询", host.answerSms());
		waitFor("sms answer", () -> rows(query).length() > 0);
		assertEquals("张三|李四|", rows(query));
		assertEquals("当前状态：撤防", ((TextView) query.findViewById(R.id.mainQueryNote)).getText().toString());
	}

	@Test
	public void nobodyHomeShowsNoPersonText() {
		members();
		bind();
		HomeQueryActivity query = start(HomeQueryActivity.class);
		assertEquals("查询", host.answerSms());
		TextView persons = query.findViewById(R.id.mainQueryPersons);
		// With nobody home the list stays empty and a separate text view is shown instead, so the
		// wait is on that view's visibility, not on rows.
		waitFor("no person", () -> persons.getVisibility() == View.VISIBLE);
		assertEquals("当前无人在家", persons.getText().toString());
		assertEquals("", rows(query));
	}

	@Test
	public void appliancesByBluetooth() {
		bind();
		connect();
		HomeSmartActivity smart = openFromHome(R.id.homeSmartLayout, HomeSmartActivity.class);
		click(smart, R.id.openAir);
		waitForDialog("操作成功");
		assertTrue(host.airOn);
		// 空调已开启，主机拒绝再开
		click(smart, R.id.openAir);
		waitForDialog("操作失败");
		// The refused second open is the last frame; only the two bytes inside it are looked for.
		assertTrue(host.frames.get(host.frames.size() - 1).contains(" 0A 01 "));
	}

	@Test
	public void appliancesBySms() {
		bind();
		HomeSmartActivity smart = start(HomeSmartActivity.class);
		click(smart, R.id.openCamera);
		answer("家电控制:摄像0,开启", "操作成功");
		assertTrue(host.cameraOn);
		// 空调本来就关着，主机答"家电控制失败"
		click(smart, R.id.closeAir);
		answer("家电控制:空调0,关闭", "操作失败");
		// The appliance failure dialog must not use the arm or disarm wording, whose texts contain
		// 防.
		assertFalse(dialog().contains("防"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(toast().contains("主机无应答"));
	}

	/** Each screen stopped, started again and stopped before the service connects again. */
	@Test
	public void stopAgainBeforeServiceReconnects() {
		// No assertion: the test passes if none of the three screens throws during the stop,
		// restart, stop sequence; idle() first runs the work queued at start-up.
		for (Class<? extends Activity> type : List.of(HomeActivity.class, HomeQueryActivity.class,
				HomeSmartActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			idle();
			screen.stop().restart().stop();
		}
	}

	/** The host is silent; arm and appliance screens closed while resending show nothing later. */
	@Test
	public void closedScreensStopResending() throws InterruptedException {
		bind();
		connect();
		// A silent host leaves both screens waiting and resending.
		host.answering = false;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		click(home.get(), R.id.homeDefendLayout);
		ActivityController<HomeSmartActivity> smart = Robolectric.buildActivity(HomeSmartActivity.class).setup();
		click(smart.get(), R.id.openAir);
		home.pause().stop().destroy();
		smart.pause().stop().destroy();
		// The latest dialog is the waiting one; a fail dialog shown later by a closed screen would
		// replace it.
		Dialog waiting = ShadowDialog.getLatestDialog();
		// This is real time, not looper time; idle() then runs whatever the wait queued.
		Thread.sleep(9500);
		idle();
		assertSame(waiting, ShadowDialog.getLatestDialog());
		// The two taps sent one frame each, so fewer than four in all means the closed screens did
		// not resend through the wait.
		assertTrue(host.frames.size() < 4);
	}
}
