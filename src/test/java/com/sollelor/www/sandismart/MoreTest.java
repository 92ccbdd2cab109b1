/*
 * Opens the More tab's entries and their small screens and checks what each one does: the intent
 * it starts (read from Robolectric's record of started activities), the toast it shows, the views
 * it toggles or the rows it lists.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollelor.www.util.DatabaseUtil;

import org.junit.Test;

/** Job 14 without the advanced settings: online, help, about, alarm records; job 17's small screens. */
public class MoreTest extends AppTestBase {

	/**
	 * Returns the simple name of the screen the More tab starts for the given entry.
	 */
	private String entry(int id) {
		MoreActivity more = start(MoreActivity.class);
		click(more, id);
		return nextScreen(more);
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void onlineServiceEntries() {
		assertEquals("MoreOnlineActivity", entry(R.id.moreOnline));
		MoreOnlineActivity online = start(MoreOnlineActivity.class);
		click(online, R.id.moreProduct);
		Intent page = started(online);
		// The product entry opens a web page through a VIEW intent with an http address.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http", page.getData().getScheme());
		click(online, R.id.moreUpdate);
		assertEquals("功能开发中|", toast());
		click(online, R.id.moreHelp);
		assertEquals("MoreHelpActivity", nextScreen(online));
		click(online, R.id.moreAbout);
		assertEquals("MoreAboutActivity", nextScreen(online));
	}

	@Test
	public void helpSendsTheTextByMailAndRefusesEmptyText() {
		MoreHelpActivity help = start(MoreHelpActivity.class);
		// Text made only of spaces counts as empty: a toast, and no mail intent.
		type(help, R.id.moreHelpEditContent, "  ");
		click(help, R.id.moreHelpSend);
		assertEquals("请输入建议内容|", toast());
		assertNull(started(help));

		// Leading and trailing spaces are trimmed before the text goes into the mail.
		type(help, R.id.moreHelpEditContent, " 希望支持更多探测器 ");
		click(help, R.id.moreHelpSend);
		Intent mail = started(help);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("希望支持更多探测器", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpWithoutAMailAppSaysSo() {
		// checkActivities(true) makes Robolectric throw when no activity resolves an intent, as on
		// a phone with no mail app; the screen turns that into a toast.
		shadowOf(app).checkActivities(true);
		MoreHelpActivity help = start(MoreHelpActivity.class);
		type(help, R.id.moreHelpEditContent, "希望支持更多探测器");
		click(help, R.id.moreHelpSend);
		assertEquals("未找到邮件应用|", toast());
	}

	@Test
	public void aboutTitlesShowAndHideTheirTexts() {
		MoreAboutActivity about = start(MoreAboutActivity.class);
		int[][] pairs = { { R.id.aboutCompany, R.id.aboutCompanyContent },
				{ R.id.aboutContact, R.id.aboutContactContent },
				{ R.id.aboutHardware, R.id.aboutHardwareContent },
				{ R.id.aboutSoftware, R.id.aboutSoftwareContent } };
		// Each title starts with its text hidden, and two taps show it and then hide it again.
		for (int[] pair : pairs) {
			View text = about.findViewById(pair[1]);
			assertEquals(View.GONE, text.getVisibility());
			click(about, pair[0]);
			assertEquals(View.VISIBLE, text.getVisibility());
			click(about, pair[0]);
			assertEquals(View.GONE, text.getVisibility());
		}
	}

	@Test
	public void alarmRecordsAreListedAsStored() {
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		// Two records stored in time order; the list shows them in that same order, time before
		// place.
		db.insertWarnInfo("客厅", "2024-05-01 08:00:00");
		db.insertWarnInfo("卧室", "2024-05-02 21:30:00");
		db.close();

		assertEquals("UrgencyRecordActivity", entry(R.id.moreAlert));
		UrgencyRecordActivity records = start(UrgencyRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.personQueryNomal);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2024-05-01 08:00:00|客厅|", texts(list.getAdapter().getView(0, null, list)));
		assertEquals("2024-05-02 21:30:00|卧室|", texts(list.getAdapter().getView(1, null, list)));
	}

	@Test
	public void exampleTabAndCompanyScreenOpen() {
		Tab1Activity tab = start(Tab1Activity.class);
		assertEquals("This is Example 1 Activity",
				((TextView) tab.findViewById(R.id.example_tv)).getText().toString());
		// Only checks that the company screen starts and stays open.
		assertFalse(start(MoreCompanyActivity.class).isFinishing());
	}
}
