/*
 * Stand-in for the home alarm host, a device that is not here. It keeps its own state (password,
 * armed, members 1-6 and contacts 7-8, detectors, clock, defence window, distance, data version)
 * and computes every answer from the request and that state: frames over the Bluetooth socket the
 * app opens (see ShadowHostDevice), and SMS taken from Robolectric's SmsManager, answered into the
 * SMS inbox stand-in.
 */
package com.sollelor.www.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.telephony.SmsManager;

import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.DataFormatFactory;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class AlarmHost {
	public static final String ADDRESS = "00:11:22:33:AA:BB";
	public static final String NAME = "SANDI-HOST";
	/** The host's own phone number, which the user binds the app to. */
	public static final String PHONE = "13912345678";

	private static AlarmHost current;

	public static class Person {
		public String name;
		public String phone;
		public String identityCode = "00";
		public String identityStatus = "01";
		public boolean home;

		public Person(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}
	}

	public static class Detector {
		public String address;
		public String type;
		public String num;
		public String name;

		public Detector(String address, String type, String num, String name) {
			this.address = address;
			this.type = type;
			this.num = num;
			this.name = name;
		}
	}

	public String password = "246810";
	public boolean acceptHandshake = true;
	public boolean armed;
	/** Members 1-6 and emergency contacts 7-8 by number. */
	public final TreeMap<Integer, Person> people = new TreeMap<Integer, Person>();
	public final List<Detector> detectors = new ArrayList<Detector>();
	public int hour = 8, minute = 30;
	public int[] window = { 22, 0, 6, 0 };
	public int distance = 2;
	public int dataVersion = 0x0102;
	public boolean airOn, cameraOn;
	/** Every frame and SMS text the host was sent, in order. */
	public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> sms = Collections.synchronizedList(new ArrayList<String>());
	/** Whether the host answers frames at all (a host out of range does not). */
	public volatile boolean answering = true;

	private final SmsInboxProvider inbox;
	private List<String> download;
	private int downloadIndex;
	private Thread link;
	private OutputStream linkOut;

	private AlarmHost(SmsInboxProvider inbox) {
		this.inbox = inbox;
	}

	/** Puts the host in reach: paired with the phone's adapter, its SMS inbox in place. */
	public static AlarmHost install() {
		current = new AlarmHost(SmsInboxProvider.install());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return current;
	}

	public static AlarmHost current() {
		return current;
	}

	public SmsInboxProvider inbox() {
		return inbox;
	}

	/* ---------------- Bluetooth ---------------- */

	/** Called by ShadowHostDevice when the app opens a socket to the host. */
	synchronized void attach(final BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final InputStream in = shadow.getOutputStreamSink();
		final OutputStream out = shadow.getInputStreamFeeder();
		linkOut = out;
		link = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(socket, in, out);
			}
		}, "alarm-host");
		link.setDaemon(true);
		link.start();
	}

	/** The host sends bytes on its own, in the pieces given (a serial link may split a frame). */
	public void push(String... pieces) throws IOException, InterruptedException {
		for (String piece : pieces) {
			linkOut.write(DataFormatFactory.splitStringToByte(piece));
			linkOut.flush();
			Thread.sleep(100);
		}
	}

	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
		StringBuilder frame = new StringBuilder();
		byte[] buf = new byte[256];
		boolean opened = false;
		try {
			while (true) {
				// Robolectric's socket close() leaves the pipes open: the host hangs up itself,
				// which ends the app's read as a real link would.
				opened |= socket.isConnected();
				if (in.available() == 0) {
					if (opened && !socket.isConnected()) {
						out.close();
						return;
					}
					sleep(10);
					continue;
				}
				int n = in.read(buf);
				frame.append(DataFormatFactory.splitbytes2HexString(buf, n));
				String text = frame.toString().trim();
				if (text.endsWith("0D") && isWhole(text)) {
					frame.setLength(0);
					frames.add(text);
					if (!answering) {
						continue;
					}
					for (String reply : handle(text)) {
						out.write(DataFormatFactory.splitStringToByte(reply));
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// the app went away
		}
	}

	private static boolean isWhole(String text) {
		String[] t = text.split(" ");
		if (t.length < 4 || !"7E".equals(t[0])) {
			return false;
		}
		int sum = 0;
		for (int i = 1; i < t.length - 2; i++) {
			sum += Integer.parseInt(t[i], 16);
		}
		return sum % 256 == Integer.parseInt(t[t.length - 2], 16);
	}

	/** Answers one request frame; a wrong password or unknown request gets CC + 0x80. */
	List<String> handle(String frame) {
		String[] t = frame.split(" ");
		String cc = t[1];
		List<String> content = new ArrayList<String>();
		for (int i = 2; i < t.length - 2; i++) {
			content.add(t[i].toUpperCase());
		}
		List<String> replies = new ArrayList<String>();
		if (content.size() < password.length()) {
			replies.add(error(cc));
			return replies;
		}
		for (int i = 0; i < password.length(); i++) {
			if (!("0" + password.charAt(i)).equals(content.get(i))) {
				replies.add(error(cc));
				return replies;
			}
		}
		List<String> r = content.subList(password.length(), content.size());
		String answer = answer(cc, r, replies);
		if (answer != null) {
			replies.add(answer);
		}
		return replies;
	}

	private String answer(String cc, List<String> r, List<String> replies) {
		String sub = r.isEmpty() ? "" : r.get(0);
		if ("20".equals(cc)) {
			return reply(cc, hex(dataVersion & 0xFF), hex(dataVersion >> 8));
		} else if ("2F".equals(cc)) {
			return download(sub);
		} else if ("29".equals(cc)) {
			if ("01".equals(sub)) {
				hour = Integer.parseInt(r.get(1), 16);
				minute = Integer.parseInt(r.get(2), 16);
				return reply(cc, "01", "02");
			}
			return reply(cc, "02", hex(hour), hex(minute));
		} else if ("2A".equals(cc)) {
			if ("01".equals(sub)) {
				for (int i = 0; i < 4; i++) {
					window[i] = Integer.parseInt(r.get(i + 1), 16);
				}
				return reply(cc, "01", "02");
			}
			return reply(cc, "02", hex(window[0]), hex(window[1]), hex(window[2]), hex(window[3]));
		} else if ("2B".equals(cc)) {
			if ("01".equals(sub)) {
				int chosen = Integer.parseInt(r.get(1), 16);
				// 距离只有1-4档，其他值主机不接受
				if (chosen < 1 || chosen > 4) {
					return reply(cc, "01", "03");
				}
				distance = chosen;
				return reply(cc, "01", "02");
			}
			return reply(cc, "02", hex(distance));
		} else if ("2C".equals(cc)) {
			StringBuilder home = new StringBuilder(armed ? "01" : "02");
			for (int code = 1; code <= 6; code++) {
				Person p = people.get(code);
				home.append(p != null && p.home ? " 01" : " 00");
			}
			return reply(cc, home.toString());
		} else if ("2D".equals(cc)) {
			boolean arm = "01".equals(sub);
			if (arm == armed) {
				return reply(cc, armed ? "01" : "02", "03");
			}
			armed = arm;
			return reply(cc, armed ? "01" : "02", "01");
		} else if ("22".equals(cc)) {
			return person(r, replies);
		} else if ("28".equals(cc)) {
			Person p = people.get(Integer.parseInt(sub, 16));
			if (p == null || "00".equals(p.identityCode)) {
				return reply(cc, "03");
			}
			p.identityCode = "00";
			p.identityStatus = "01";
			changed();
			return reply(cc, "02");
		} else if ("21".equals(cc)) {
			Detector d = detector(r.get(0), r.get(1));
			if (d == null) {
				return reply(cc, "03");
			}
			d.name = DataFormatFactory.decode(join(r.subList(2, 14)));
			changed();
			return reply(cc, "02");
		} else if ("25".equals(cc)) {
			String address = join(r.subList(0, 3));
			String type = r.get(3);
			for (Detector d : detectors) {
				if (d.address.equals(address)) {
					return reply(cc, type, d.num, "03");
				}
			}
			String num = null;
			for (int i = 1; i <= 8 && num == null; i++) {
				if (detector(null, hex(i)) == null) {
					num = hex(i);
				}
			}
			if (num == null) {
				return reply(cc, type, "00", "01");
			}
			detectors.add(new Detector(address, type, num,
					DataFormatFactory.decode(join(r.subList(4, 16)))));
			changed();
			return reply(cc, type, num, "02");
		} else if ("26".equals(cc)) {
			Detector d = detector(r.get(0), r.get(1));
			if (d == null) {
				return reply(cc, "03");
			}
			detectors.remove(d);
			changed();
			return reply(cc, "02");
		} else if ("27".equals(cc)) {
			boolean on = "01".equals(r.get(1));
			// 家电已在所要的状态（或设备号不对）时拒绝
			if ("0A".equals(sub) && airOn != on) {
				airOn = on;
			} else if ("14".equals(sub) && cameraOn != on) {
				cameraOn = on;
			} else {
				return reply(cc, "03");
			}
			return reply(cc, "02");
		} else if ("23".equals(cc)) {
			people.clear();
			detectors.clear();
			armed = false;
			changed();
			return reply(cc, "01");
		} else if ("2E".equals(cc)) {
			return reply(cc, "55".equals(sub) ? "01" : "02");
		}
		return error(cc);
	}

	/**
	 * 22: add, change or delete member 1-6 or contact 7-8. The request after the password is
	 * [0] number, [1..11] phone digits (FF for none), [12..23] name, [24] identity code, [25]
	 * identity status; a delete has zeros for phone and name. Answers [7]: 01 done, 02 no such
	 * number or a request of another length, 04 the identity card is another member's, 05 the phone
	 * is another person's. A card new to the member is learnt on the host first: 03 (wait), then 01,
	 * and it is kept with status 02.
	 */
	private String person(List<String> r, List<String> replies) {
		int code = Integer.parseInt(r.get(0), 16);
		String num = hex(code);
		if (code < 1 || code > 8 || r.size() != 26) {
			return reply("22", num, "02");
		}
		List<String> phoneTokens = r.subList(1, 12);
		List<String> nameTokens = r.subList(12, 24);
		if (Collections.frequency(phoneTokens, "00") == 11
				&& Collections.frequency(nameTokens, "00") == 12) {
			if (people.remove(code) == null) {
				return reply("22", num, "02");
			}
			changed();
			return reply("22", num, "01");
		}
		StringBuilder phone = new StringBuilder();
		if (!"FF".equals(phoneTokens.get(0))) {
			for (String digit : phoneTokens) {
				phone.append(Integer.parseInt(digit, 16));
			}
		}
		// 名字用全角空格补齐到6个字，存的是去掉补齐的名字
		Person p = new Person(DataFormatFactory.decode(join(nameTokens)).replace("\u3000", ""), phone.toString());
		p.identityCode = r.get(24);
		p.identityStatus = r.get(25);
		Person old = people.get(code);
		for (int other : people.keySet()) {
			Person o = people.get(other);
			if (other != code && phone.length() > 0 && phone.toString().equals(o.phone)) {
				return reply("22", num, "05");
			}
			if (other != code && !"00".equals(p.identityCode) && p.identityCode.equals(o.identityCode)) {
				return reply("22", num, "04");
			}
		}
		if (!"00".equals(p.identityCode) && (old == null || !p.identityCode.equals(old.identityCode))) {
			// 新识别卡要先在主机上确认：先答03（等待），确认后状态为02，再答01
			replies.add(reply("22", num, "03"));
			p.identityStatus = "02";
		}
		if (old != null) {
			p.home = old.home;
		}
		people.put(code, p);
		changed();
		return reply("22", num, "01");
	}

	private String download(String sub) {
		if ("01".equals(sub) || download == null) {
			download = new ArrayList<String>();
			for (int code : people.keySet()) {
				Person p = people.get(code);
				StringBuilder phone = new StringBuilder();
				for (int i = 0; i < 11; i++) {
					phone.append(p.phone.length() == 11 ? "0" + p.phone.charAt(i) : "FF").append(' ');
				}
				download.add(reply("2F", hex(code), phone.toString().trim(),
						DataFormatFactory.encode(CommonUtil.swithNameWithCritical(p.name)),
						p.identityCode, p.identityStatus));
			}
			for (Detector d : detectors) {
				download.add(reply("2F", "09", d.type, d.num,
						DataFormatFactory.encode(CommonUtil.swithNameWithCritical(d.name))));
			}
			download.add(reply("2F", "FF"));
			downloadIndex = 0;
			return download.get(0);
		}
		if ("F0".equals(sub)) {
			return download.get(downloadIndex);
		}
		if (downloadIndex == download.size() - 1) {
			// 结束帧之后的FF只是确认
			download = null;
			return null;
		}
		return download.get(++downloadIndex);
	}

	private Detector detector(String type, String num) {
		for (Detector d : detectors) {
			if (d.num.equals(num) && (type == null || d.type.equals(type))) {
				return d;
			}
		}
		return null;
	}

	private void changed() {
		dataVersion++;
	}

	private static String reply(String cc, String... fields) {
		return DataFormatFactory.getCommandCode(cc, "00 00 00 01 " + join(java.util.Arrays.asList(fields)));
	}

	private static String error(String cc) {
		return reply(hex(Integer.parseInt(cc, 16) + 0x80), "00");
	}

	private static String hex(int value) {
		String h = Integer.toHexString(value & 0xFF).toUpperCase();
		return h.length() == 1 ? "0" + h : h;
	}

	private static String join(List<String> tokens) {
		StringBuilder sb = new StringBuilder();
		for (String token : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(token);
		}
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/* ---------------- SMS ---------------- */

	/**
	 * Takes the SMS the app last sent (from Robolectric's SmsManager); when it went to this host,
	 * computes the answer and puts it into the inbox. Returns the text taken, or null.
	 */
	public String answerSms() {
		ShadowSmsManager manager = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams params = manager.getLastSentTextMessageParams();
		if (params == null) {
			return null;
		}
		manager.clearLastSentTextMessageParams();
		if (!PHONE.equals(params.getDestinationAddress())) {
			return params.getText();
		}
		String text = params.getText();
		sms.add(text);
		String answer = answerSms(text);
		if (answer != null) {
			inbox.receive(PHONE, answer);
		}
		return text;
	}

	private String answerSms(String text) {
		if ("短信握手".equals(text)) {
			return acceptHandshake ? "动态验证码" + password : "短信握手失败";
		} else if ("布防".equals(text) || "撤防".equals(text)) {
			boolean arm = "布防".equals(text);
			if (arm == armed) {
				return "操作出错";
			}
			armed = arm;
			return text + "成功";
		} else if ("查询".equals(text)) {
			StringBuilder names = new StringBuilder();
			for (int code = 1; code <= 6; code++) {
				Person p = people.get(code);
				if (p != null && p.home) {
					names.append(names.length() > 0 ? "," : "").append(p.name);
				}
			}
			return "当前状态:" + (armed ? "布防" : "撤防") + ",在家:" + names;
		} else if (text.startsWith("家电控制:")) {
			boolean on = text.endsWith("开启");
			if (text.contains("空调0") && airOn != on) {
				airOn = on;
			} else if (text.contains("摄像0") && cameraOn != on) {
				cameraOn = on;
			} else {
				return "家电控制失败";
			}
			return "家电控制成功";
		}
		return null;
	}

	/** The host raises an alarm: its SMS arrives in the phone's inbox. */
	public void alarm(String position) {
		inbox.receive(PHONE, "主机报警,报警位置:" + position);
	}
}
