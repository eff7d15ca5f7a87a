/*
 * Shows a screen whose button flips a stored "enabled" preference and starts or stops
 * RouteFixService to match. onCreate wires up the button and preferences, then checkState reads
 * the flag and updates the service, status text, colour and button label. toggleState writes the
 * inverted flag before calling checkState, so the reread sees the new value.
 */
package com.selveria.btroutefix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ControlActivity extends Activity {
	public static final String LOG_TAG = "BTRouteFix";
	
	SharedPreferences mPrefs;
	SharedPreferences.Editor mPrefsEditor;
	
	TextView mStatusView;
	Button mButtonView;
	
	View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleState();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.controlscreen);
	
	    	mStatusView = (TextView)findViewById(R.id.status);
	    	mButtonView = (Button)findViewById(R.id.button);
	    	mButtonView.setOnClickListener(mButtonListener);
	    	mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	mPrefsEditor = mPrefs.edit();
	    	// Running checkState on every creation means a fresh install, which has no stored
	    	// flag, starts the service at once.
	    	checkState();
    	} catch (RuntimeException ex) {
    		// Logs the failure, then rethrows it so the framework still sees it.
    		Log.e(LOG_TAG, "onCreate exception: ", ex);
    		throw ex;
    	}
    }
    
    void toggleState() {
    	// An unset flag reads as true, so the first toggle writes false.
    	boolean enabled = mPrefs.getBoolean("enabled", true);
    	mPrefsEditor.putBoolean("enabled", !enabled);
    	// commit writes synchronously, so the checkState call below reads the updated value.
    	mPrefsEditor.commit();
    	checkState();
    }
    
    void checkState() {
    	boolean enabled = mPrefs.getBoolean("enabled", true);
    	if (enabled) {
    		startService(new Intent(this, RouteFixService.class));
    		mStatusView.setText(R.string.status_enabled);
    		mStatusView.setTextColor(getResources().getColor(R.color.status_enabled));
    		mButtonView.setText(R.string.button_disable);
    	} else {
    		stopService(new Intent(this, RouteFixService.class));
    		mStatusView.setText(R.string.status_disabled);
    		mStatusView.setTextColor(getResources().getColor(R.color.status_disabled));
    		mButtonView.setText(R.string.button_enable);
    	}
    }
}
