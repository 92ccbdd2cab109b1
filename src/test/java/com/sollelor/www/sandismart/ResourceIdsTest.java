/*
 * Checks that each resource the packaged app resolves at run time has the same id as the matching
 * constant in R. It walks every nested type of R, such as layout or id, and each public field of
 * that type by reflection.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	/** Every resource the package holds carries the id the committed R.java gives it. */
	@Test
	public void packagedResourcesKeepTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				int packaged = res.getIdentifier(field.getName(), type.getSimpleName(),
						"com.sollelor.www.sandismart");
				// getIdentifier returns 0 for a name the package does not hold, so such fields are
				// skipped rather than failed.
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), packaged);
					checked++;
				}
			}
		}
		// Requiring more than 300 checks stops the test passing when almost no lookup resolved,
		// for example if every lookup returned 0.
		assertTrue("resources checked: " + checked, checked > 300);
	}
}
