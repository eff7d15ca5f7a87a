/*
 * Watches wired-headset plug events and call-state changes, and after each call returns to idle,
 * resets audio routing to the wired headset. The broadcast receiver keeps mHeadsetPlugged current.
 * The phone-state listener posts MSG_FIX_ROUTING 100 ms after the phone goes idle. The handler
 * re-posts itself every 100 ms while the normal-mode route still has the Bluetooth bit. Once that
 * bit clears, and only if a headset is plugged, it sets the normal, ringtone and in-call routes
 * and checks the result. onStart registers both listeners, and onDestroy removes them and drops
 * pending messages.
 */
package com.selveria.btroutefix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class RouteFixService extends Service {
	public static final String LOG_TAG = "BTRouteFix";

	public static final int MSG_FIX_ROUTING = 0;
	
	/**
	 * Starts false, so until a plug broadcast reports a headset, the handler leaves routing alone.
	 */
	boolean mHeadsetPlugged = false;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				int state = intent.getIntExtra("state", 0);
				// Any positive "state" extra counts as plugged; a missing extra defaults to 0,
				// which means unplugged.
				mHeadsetPlugged = (state > 0);
			}
		}
	};
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incoming_number) {
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Only the idle state triggers a fix; ringing and off-hook are ignored.
				mHandler.sendEmptyMessageDelayed(MSG_FIX_ROUTING, 100);
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FIX_ROUTING:
					AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					int current_routing = am.getRouting(AudioManager.MODE_NORMAL);
					// Any route containing the Bluetooth bit, even combined with others, defers
					// the fix. This polling has no limit and ends only when the bit clears or
					// onDestroy removes the pending message.
					if ((current_routing & AudioManager.ROUTE_BLUETOOTH) != 0) {
						// Bluetooth routing active.  Come back later.
						sendEmptyMessageDelayed(MSG_FIX_ROUTING, 100);
						break;
					}
					// If we got to here, bluetooth is no longer active (if it was active)
					if (mHeadsetPlugged) {
						int normal_routing = AudioManager.ROUTE_HEADSET;
						int ringtone_routing = AudioManager.ROUTE_SPEAKER | AudioManager.ROUTE_HEADSET;
						int incall_routing = AudioManager.ROUTE_HEADSET;
						// The mask clears only the A2DP bit, so each setRouting call below may
						// change every route bit except A2DP.
						int rmask = ~(AudioManager.ROUTE_BLUETOOTH_A2DP);
						Log.i(LOG_TAG, "Bluetooth routing ended.  Resetting correct headset routing ("
								+current_routing+"-->"+normal_routing+")");
						
						/* NOTE:  AudioManager.setRouting may fail silently, so the result
						 * is checked afterwards and a fallback call is made if needed.
						 */
						am.setRouting(AudioManager.MODE_NORMAL, normal_routing, rmask);
						am.setRouting(AudioManager.MODE_RINGTONE, ringtone_routing, rmask);
						am.setRouting(AudioManager.MODE_IN_CALL, incall_routing, rmask);
						
						current_routing = am.getRouting(AudioManager.MODE_NORMAL);
						
						// Exact equality, so a route with any bit besides the headset bit counts
						// as a failure.
						if (current_routing != normal_routing) {
							// Fallback routing call for Android 1.6
							Log.i(LOG_TAG, "AudioManager.setRouting failed ("+current_routing+").  Attempting Android 1.6 workaround...");
							int ANDROID16_DEVICE_OUT_BLUETOOTH_SCO_HEADSET = 8;
							int ANDROID16_DEVICE_OUT_SPEAKER = 8;
							am.setRouting(AudioManager.MODE_INVALID, ANDROID16_DEVICE_OUT_SPEAKER, ANDROID16_DEVICE_OUT_BLUETOOTH_SCO_HEADSET);
						}
						
						current_routing = am.getRouting(AudioManager.MODE_NORMAL);
						// This final check flags only the speaker bit; other mismatches go
						// unlogged.
						if ((current_routing & AudioManager.ROUTE_SPEAKER) != 0) {
							Log.e(LOG_TAG, "Unable to correct audio routing! ("+current_routing+")");
						}
					}
					break;
			}
		}
	};

    @Override public void onStart(Intent intent, int startid) {
		Log.i(LOG_TAG, "Service starting...");
        super.onStart(intent, startid);
        
        IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, f);
        
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    @Override public void onDestroy() {
		Log.i(LOG_TAG, "Service stopped.");
        super.onDestroy();

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Dropping pending messages stops the Bluetooth polling loop from running after the
		// service ends.
		mHandler.removeMessages(MSG_FIX_ROUTING);
        
       	unregisterReceiver(mReceiver);
    }
    
    @Override public IBinder onBind(Intent intent) {
    	// We never implement an interface for this service, we just start and stop it
    	return null;
    }
}
