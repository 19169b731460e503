/*
 * Shows the preference screen loaded from R.layout.preferences and reacts to three of its
 * settings. A difficulty change resets FretsOnFirePlayer.totalX and scale. Picking and
 * first-player changes go straight to the remote side through the shared networker. They use the
 * same "1"/"0" and "1"/"2" suffixes that Networker.run sends on connecting, so the remote side
 * sees one format at start and on each change.
 */
package com.rainy.fretsplayer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class OptionsMenu extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.layout.preferences);
	    Preference difficultypref = findPreference("difficulty"); 
	    Preference pickingpref = findPreference("picking");
	    Preference firstplayerpref = findPreference("firstplayer");
	    difficultypref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	public boolean onPreferenceChange(Preference pref, Object arg1) {
	    		FretsOnFirePlayer.totalX = 0;
	    		FretsOnFirePlayer.scale = 1.0;
	    		// Returning true lets the preference store the new value, because this listener
	    		// runs before the value is saved.
	    		return true;
	    	}
	    });
	    pickingpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	public boolean onPreferenceChange(Preference pref, Object newValue) {
	    		// newValue arrives as a Boolean, and true becomes the suffix "1".
	    		FretsOnFirePlayer.networker.SendMessage(FretsOnFirePlayer.MESSAGE_PICKING + (((Boolean) newValue).booleanValue() ? "1" : "0"));
	    		return true;
	    	}
	    });
	    firstplayerpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	public boolean onPreferenceChange(Preference pref, Object newValue) {
	    		// Here false maps to "2", meaning the second player, rather than "0".
	    		FretsOnFirePlayer.networker.SendMessage(FretsOnFirePlayer.MESSAGE_FIRSTPLAYER + (((Boolean) newValue).booleanValue() ? "1" : "2"));
	    		return true;
	    	}
	    });
	}
	@Override
	public void onPause(){
		super.onPause();
	}
}
