/*
 * Robolectric plumbing: on a phone, Android creates AutoSmsService when the app starts or binds
 * it; Robolectric only records those calls. This creates the service once and hands its binder to
 * every bindService, so the screens reach the running service as they do on a phone.
 */
package com.sollelor.www.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.sollelor.www.sandismart.AutoSmsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppServices {

	public static AutoSmsService start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, AutoSmsService.class);
		AutoSmsService service = Robolectric.buildService(AutoSmsService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AutoSmsService.class), service.onBind(intent));
		return service;
	}
}
