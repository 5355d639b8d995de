package com.symevan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reader audio settings kept in the private "symevan" preferences file.
 */
public final class PrefsStore {

	SharedPreferences prefs = null;

	String deviceName = null;
	
	int powerFrequency = 0;
	int powerChannel = 0;
	
	short defaultCommandSignal = 0;
	short otherCommandSignal = 0;
	int sampleRate = 0;
	short filterSignal = 600;

	boolean readable = false;
	boolean writable = false;

	public PrefsStore(Context context) {		
		prefs = context.getSharedPreferences("symevan", Context.MODE_PRIVATE);

		// Missing keys fall back to the first entry of the current audio profile's lists.
		powerFrequency = prefs.getInt("powerfrequency", AudioProfiles.getAudioProfile().getPowerFrequencies()[0]);	    
		powerChannel = prefs.getInt("powerchannel", AudioProfiles.getAudioProfile().getPowerChannels()[0]);
		short[] signals = AudioProfiles.getAudioProfile().getCommandSignals()[0];
		defaultCommandSignal = (short) prefs.getInt("defaultcommandsignal", signals[0]);
		otherCommandSignal = (short) prefs.getInt("othercommandsignal", signals[1]);
		sampleRate = (short) prefs.getInt("samplerate", AudioProfiles.getAudioProfile().getSampleRates()[0]);
		filterSignal = (short) prefs.getInt("filtersignal", 600);

		readable = prefs.getBoolean("readable", false);
		writable = prefs.getBoolean("writable", false);		
	}

	/**
	 * commit writes synchronously on the calling thread. deviceName is not saved.
	 */
	public final void saveSettings() {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("powerfrequency", powerFrequency);
		editor.putInt("powerchannel", powerChannel);
		editor.putInt("defaultcommandsignal", defaultCommandSignal);
		editor.putInt("othercommandsignal", otherCommandSignal);
		editor.putInt("samplerate", sampleRate);
		editor.putInt("filtersignal", filterSignal);
		editor.putBoolean("readable", readable);
		editor.putBoolean("writable", writable);

		editor.commit();
	}	

}
