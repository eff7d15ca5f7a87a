/*
 * Runs RouteFixService against the routing stub, with the service started fresh before each test.
 * Headset broadcasts and call-state changes drive it, and each test checks the route bits of the
 * normal, ringtone and in-call modes. With a headset plugged, the end of a call changes nothing
 * while normal routing still holds ROUTE_BLUETOOTH. Once that bit goes, the service routes to the
 * headset, and a missing or unplugged headset or a destroyed service leaves routing at 0.
 */
package com.selveria.btroutefix;

import static android.media.AudioManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RouteFixServiceTest {
	/**
	 * Each test gets its own application and audio manager, so all route bits start at 0.
	 */
	Application app = RuntimeEnvironment.getApplication();
	AudioManager am = app.getSystemService(AudioManager.class);
	ServiceController<RouteFixService> service;

	@Before
	public void start() {
		service = Robolectric.buildService(RouteFixService.class).create().startCommand(0, 1);
		// Listening delivers the current call state, idle, so the service makes its first check now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void resetsHeadsetRoutingOnceBluetoothEnds() {
		am.setRouting(MODE_NORMAL, ROUTE_BLUETOOTH | ROUTE_BLUETOOTH_A2DP, -1);
		plug(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		endCall();
		// The call has ended, but Bluetooth is still in normal routing, so nothing changes yet.
		assertRouting(ROUTE_BLUETOOTH | ROUTE_BLUETOOTH_A2DP, 0, 0);
		am.setRouting(MODE_NORMAL, 0, ROUTE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Normal mode keeps its A2DP bit and trades ROUTE_BLUETOOTH for ROUTE_HEADSET. Ringtone
		// gets speaker plus headset, and in-call gets headset.
		assertRouting(ROUTE_HEADSET | ROUTE_BLUETOOTH_A2DP, ROUTE_SPEAKER | ROUTE_HEADSET, ROUTE_HEADSET);
	}

	@Test
	public void leavesRoutingWithoutHeadset() {
		// A state of 0 and a missing "state" extra must both count as unplugged.
		for (Intent unplug : new Intent[] { new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0), new Intent(Intent.ACTION_HEADSET_PLUG) }) {
			plug(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			plug(unplug);
			endCall();
			assertRouting(0, 0, 0);
		}
	}

	@Test
	public void stopsListeningWhenDestroyed() {
		plug(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// After destroy, the ended call below must reach no listener, so routing stays 0.
		service.destroy();
		endCall();
		assertRouting(0, 0, 0);
	}

	private void plug(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void endCall() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Idling 500 ms lets any work the service posts with a delay run before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void assertRouting(int normal, int ringtone, int inCall) {
		assertEquals(normal, am.getRouting(MODE_NORMAL));
		assertEquals(ringtone, am.getRouting(MODE_RINGTONE));
		assertEquals(inCall, am.getRouting(MODE_IN_CALL));
	}
}
