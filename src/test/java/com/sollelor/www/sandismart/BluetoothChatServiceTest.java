/*
 * Feeds raw bytes from the fake host through the connected BluetoothChatService. A recording
 * ReciverDataDao checks that frames arrive reassembled on the main thread and that unbindSetNull
 * detaches only the screen whose name it is given.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.util.BluetoothChatService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BluetoothChatServiceTest extends AppTestBase {

	/**
	 * Records each frame and the thread that delivered it; unbindSetNull("Screen") in the second
	 * test matches this class's simple name.
	 */
	static class Screen implements ReciverDataDao {
		final List<String> frames = new ArrayList<String>();
		Thread thread;

		@Override
		public void reciverDataFromRemote(String msg) {
			frames.add(msg);
			thread = Thread.currentThread();
		}
	}

	@Test
	public void frameArrivingInPiecesReachesTheScreenWholeOnTheMainThread() throws Exception {
		BluetoothChatService service = connect();
		Screen screen = new Screen();
		service.setMemberActivity(screen);
		// noise before the start byte, and a 0D inside the content that is not the frame's end
		host.push("00 7E 20 00", "00 00 01 0D", "01 2F 0D");
		waitFor("a frame", () -> !screen.frames.isEmpty());
		// The leading 00 is dropped, and the frame runs from 7E through the final 0D, joined
		// across the three pushes.
		assertEquals("7E 20 00 00 00 01 0D 01 2F 0D", screen.frames.get(0));
		assertSame(Looper.getMainLooper().getThread(), screen.thread);
	}

	@Test
	public void unbindDropsOnlyTheScreenItNames() throws Exception {
		BluetoothChatService service = connect();
		Screen screen = new Screen();
		service.setMemberActivity(screen);
		service.unbindSetNull("HomeActivity");
		host.push("7E 20 00 00 00 01 02 01 24 0D");
		waitFor("a frame", () -> screen.frames.size() == 1);
		service.unbindSetNull("Screen");
		host.push("7E 20 00 00 00 01 02 01 24 0D");
		// The sleep gives the reading side time to take in the second frame, and idle() flushes
		// anything posted to the main looper, so a missing frame means it was dropped.
		Thread.sleep(300);
		idle();
		assertEquals(1, screen.frames.size());
	}
}
