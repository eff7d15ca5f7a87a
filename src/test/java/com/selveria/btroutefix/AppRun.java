/*
 * Plays the host around the app in one printed run: it launches ControlActivity the way the
 * launcher would and prints its screen, then starts RouteFixService from the intent the activity
 * asked for. Next it sets Bluetooth routing, plugs a wired headset, ends a call and turns
 * Bluetooth routing off, printing the routing before and after. Last it taps the button and
 * destroys the service if the activity stopped it. Each step idles the main looper so broadcasts
 * and posted work run before the next print.
 */
package com.selveria.btroutefix;

import static android.media.AudioManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the host (launcher, Android, the phone) around the app. Run with mvn -q test -Dtest=AppRun. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	@Test
	public void run() {
		// App log output goes to standard output, between the printed lines of the run.
		ShadowLog.stream = System.out;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.selveria.btroutefix", ControlActivity.class.getName());
		ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, launch).setup().get();
		printScreen(activity);
		// If the saved preference had the app disabled, the activity started no service and the
		// run ends here.
		Intent started = shadowOf(activity).getNextStartedService();
		if (started == null) {
			return;
		}
		// The service is built from the intent the activity sent, then created and sent one start
		// command with flags 0 and start id 1.
		ServiceController<RouteFixService> service = Robolectric.buildService(RouteFixService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		AudioManager am = activity.getSystemService(AudioManager.class);
		System.out.println("The phone: audio over Bluetooth, a wired headset plugged, the call ends.");
		// Mask -1 replaces every bit of normal-mode routing, leaving only ROUTE_BLUETOOTH.
		am.setRouting(MODE_NORMAL, ROUTE_BLUETOOTH, -1);
		printRouting(am, "before");
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		System.out.println("Bluetooth routing goes off.");
		// Routes 0 under the mask ROUTE_BLUETOOTH clear only that bit and keep any other bits.
		am.setRouting(MODE_NORMAL, 0, ROUTE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		printRouting(am, "after");

		System.out.println("Tap the button.");
		activity.findViewById(R.id.button).performClick();
		printScreen(activity);
		// The service is destroyed only when the tap made the activity stop it, as the system
		// would.
		if (shadowOf(activity).getNextStoppedService() != null) {
			service.destroy();
		}
	}

	private static void printScreen(ControlActivity activity) {
		System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.status)).getText() + " [" + ((TextView) activity.findViewById(R.id.button)).getText() + "]");
	}

	private static void printRouting(AudioManager am, String when) {
		// Routes print as raw bit sums, so the route constants follow for reading them.
		System.out.println("Routing " + when + ": normal=" + am.getRouting(MODE_NORMAL) + " ringtone=" + am.getRouting(MODE_RINGTONE) + " in-call=" + am.getRouting(MODE_IN_CALL)
				+ " (speaker=" + ROUTE_SPEAKER + " bluetooth=" + ROUTE_BLUETOOTH + " headset=" + ROUTE_HEADSET + ")");
	}
}
