/*
 * Tests the setup activity's buttons by clicking each one and reading the next activity started,
 * which the shadow reports. Also provides inputMethodInfo, which the service tests use to reach
 * the manifest's subtypes.
 */
package com.garnoza.amharic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Counts calls to showInputMethodPicker. The count is static, so the test resets it before
	 * clicking.
	 */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		static int shown;

		@Implementation
		protected void showInputMethodPicker() { shown++; }
	}

	/**
	 * JUnit creates a new test instance for each test, so each test gets a freshly set-up
	 * activity.
	 */
	final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	Intent click(int id) {
		activity.findViewById(id).performClick();
		// Null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The input method as the system lists it, read from the manifest and @xml/method. */
	static InputMethodInfo inputMethodInfo(Context context) throws Exception {
		// GET_META_DATA lets InputMethodInfo read the subtypes from @xml/method. The first match
		// is taken as this app's service.
		return new InputMethodInfo(context, context.getPackageManager().queryIntentServices(
			new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0));
	}

	@Test
	public void enableOpensInputMethodSettingsInNewTask() {
		Intent intent = click(R.id.enableButton);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	@Config(shadows = PickerShadow.class)
	public void chooseShowsPicker() {
		PickerShadow.shown = 0;
		// The picker is a system dialog, so no activity is started.
		assertNull(click(R.id.chooseButton));
		assertEquals(1, PickerShadow.shown);
	}

	@Test
	public void layoutOpensSubtypeSettingsForThisMethodOnlyWhenEnabled() throws Exception {
		Intent intent = click(R.id.layoutButton);
		assertEquals("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS", intent.getAction());
		// While this method is not enabled, no input_method_id extra is added.
		assertFalse(intent.hasExtra("input_method_id"));
		assertEquals(activity.getString(R.string.enableLayout), intent.getStringExtra(Intent.EXTRA_TITLE));

		InputMethodInfo info = inputMethodInfo(activity);
		shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
			.setEnabledInputMethodInfoList(Collections.singletonList(info));
		intent = click(R.id.layoutButton);
		assertEquals("com.garnoza.amharic/.GarnozaInputMethodService", intent.getStringExtra("input_method_id"));
		assertEquals(info.getId(), intent.getStringExtra("input_method_id"));
	}
}
