/*
 * The start: Robolectric is the Android host here. Reads the launcher activity from
 * AndroidManifest.xml, starts it, lets the splash fade end, and prints the screen the app opened
 * with the texts it shows. Run it with README's start command (not part of the test run).
 */
package com.sollelor.www.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Takes as launcher the first manifest activity with a LAUNCHER category, unlike Android, which
 * also requires the MAIN action and adds the package to a class name that has no dot at all, not
 * only to one starting with a dot. It then opens at most one next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AlarmHost.install();
		AppServices.start();
		Class<? extends Activity> launcher = launcher();
		System.out.println("launcher: " + launcher.getSimpleName());
		Activity splash = Robolectric.buildActivity(launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = splash;
		if (next != null) {
			screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: String.valueOf(text.getHint() == null ? "" : text.getHint());
			if (!shown.isEmpty()) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	private static Class<? extends Activity> launcher() throws Exception {
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("AndroidManifest.xml")).getDocumentElement();
		NodeList activities = manifest.getElementsByTagName("activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element activity = (Element) activities.item(i);
			NodeList categories = activity.getElementsByTagName("category");
			for (int j = 0; j < categories.getLength(); j++) {
				if ("android.intent.category.LAUNCHER".equals(
						((Element) categories.item(j)).getAttribute("android:name"))) {
					String name = activity.getAttribute("android:name");
					if (name.startsWith(".")) {
						name = manifest.getAttribute("package") + name;
					}
					return Class.forName(name).asSubclass(Activity.class);
				}
			}
		}
		throw new IllegalStateException("no launcher activity in AndroidManifest.xml");
	}
}
