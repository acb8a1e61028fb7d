/*
 * Reflects over every static int field of R's nested classes, looks up each id in the app's
 * Resources, and requires the name to read package:type/field. Ids that resolve to no resource are
 * skipped.
 */
package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * R.java is the project's own: every resource the package defines must sit at the id R gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyDefinedResourceHasTheIdThatRGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getDeclaredFields()) {
				// Styleable fields are indices into attribute arrays, not resource ids, so they
				// are skipped.
				if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers()) || type == R.styleable.class) {
					continue;
				}
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException notDefined) {
					continue;
				}
				assertEquals(R.class.getPackage().getName() + ":" + type.getSimpleName() + "/" + field.getName(), name);
				defined++;
			}
		}
		// Without this floor, a run in which every lookup failed would still pass.
		assertTrue("defined: " + defined, defined > 200);
		assertEquals("X: 1.50", res.getString(R.string.x_gsensor, 1.5f));
		assertEquals("Z: -9.81", res.getString(R.string.z_gsensor, -9.81f));
	}
}
