/*
 * Checks that ControlActivity follows the saved "enabled" preference, which counts as true when
 * missing. On open and on each button tap it sets the status text, the status colour and the
 * button label, and it starts or stops RouteFixService to match.
 */
package com.selveria.btroutefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
	@Test
	public void opensEnabledThenButtonTogglesTwice() {
		ControlActivity activity = Robolectric.setupActivity(ControlActivity.class);
		assertScreen(activity, true);
		// getNextStartedService removes the intent it returns, so the later check sees only the
		// start that the second tap made.
		assertEquals(RouteFixService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		activity.findViewById(R.id.button).performClick();
		// The default of true makes this fail if the tap did not write the key at all.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enabled", true));
		assertScreen(activity, false);
		assertEquals(RouteFixService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

		activity.findViewById(R.id.button).performClick();
		assertScreen(activity, true);
		assertEquals(RouteFixService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void opensDisabledWhenFalseSaved() {
		// commit writes at once, before the activity is built, so the activity reads false when it
		// opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enabled", false).commit();
		ControlActivity activity = Robolectric.setupActivity(ControlActivity.class);
		assertScreen(activity, false);
		// A disabled open starts nothing but still sends a stop for the service.
		assertEquals(null, shadowOf(activity).getNextStartedService());
		assertEquals(RouteFixService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Text, text colour and button label are checked together, because each one follows the same
	 * enabled flag.
	 */
	private void assertScreen(ControlActivity activity, boolean enabled) {
		TextView status = activity.findViewById(R.id.status);
		assertEquals(activity.getString(enabled ? R.string.status_enabled : R.string.status_disabled), status.getText().toString());
		assertEquals(activity.getResources().getColor(enabled ? R.color.status_enabled : R.color.status_disabled), status.getCurrentTextColor());
		assertEquals(activity.getString(enabled ? R.string.button_disable : R.string.button_enable), ((Button) activity.findViewById(R.id.button)).getText().toString());
	}
}
