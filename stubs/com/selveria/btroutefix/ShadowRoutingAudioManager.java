/*
 * Stores route bits per mode so tests can read back what setRouting wrote.
 */
package com.selveria.btroutefix;

import android.media.AudioManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the phone's audio routing, a device: SDK 35's AudioManager gives -1 from getRouting
 * and ignores setRouting. Keeps the route bits of the normal, ringtone and in-call modes, all 0 at first.
 */
@Implements(AudioManager.class)
public class ShadowRoutingAudioManager extends ShadowAudioManager {
	private final int[] mRoutes = new int[3];

	@Implementation
	protected int getRouting(int mode) {
		return keeps(mode) ? mRoutes[mode] : -1;
	}

	@Implementation
	protected void setRouting(int mode, int routes, int mask) {
		if (keeps(mode)) {
			mRoutes[mode] = (mRoutes[mode] & ~mask) | (routes & mask);
		}
	}

	private static boolean keeps(int mode) {
		return mode >= AudioManager.MODE_NORMAL && mode <= AudioManager.MODE_IN_CALL;
	}
}
