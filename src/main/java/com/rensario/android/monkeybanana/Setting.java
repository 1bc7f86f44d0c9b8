/*
 * Shows the preference screen from R.xml.preferences and, when it is destroyed, copies the boolean
 * "toggle_preference" (default true) into MonkeyBanana.soundOn as 1 or 0. The static helper reads
 * any boolean from the app's default SharedPreferences.
 */
package com.rensario.android.monkeybanana;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Setting extends PreferenceActivity {

	// ************************
	// Preferenceから値を取得
	// ************************
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
       
    	// Uses the default SharedPreferences, which PreferenceActivity screens write to, so values
    	// set on this screen are read here.
    	SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context); 
    	return pref.getBoolean(key, defaultValue);
    	
    }

    // スタート時
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // ********************************
        // Volume Control Stream の設定
        // ********************************
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        addPreferencesFromResource( R.xml.preferences );

    }

    @Override
    protected void onDestroy()
    {
    	
    	super.onDestroy();
    	
        // Runs on every destroy, so the sound flag follows the setting once the screen closes; the
        // default true means sound is on until the toggle is first saved.
        if ( getBooleanPreference( this, "toggle_preference", true) ) {
       		MonkeyBanana.soundOn = 1;
       	   	
        } else {
       		MonkeyBanana.soundOn = 0;
        }
    }



}
