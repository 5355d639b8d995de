/*
 * Reads eight reader settings from preferences once, at construction, and writes the same eight
 * keys back when save() is called. Missing keys fall back to the active SignalConfig profile, or
 * to fixed values for the filter and flags.
 */
package com.symevan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reader tuning is kept in the private "symevan" preferences. The fields are package-private, so
 * only com.symevan code changes them before save.
 */
public final class ReaderSettings {
	SharedPreferences preferences = null;

	String label = null;

	int powerFrequency = 0;
	int powerChannel = 0;
	short defaultCommandSignal = 0;
	short otherCommandSignal = 0;
	int sampleRate = 0;
	short filterSignal = 600;

	boolean readable = false;
	boolean writable = false;

	public ReaderSettings(Context context) {
		preferences = context.getSharedPreferences("symevan",
				Context.MODE_PRIVATE);

		// Profile defaults always take index 0 of each array, so every profile array must hold at
		// least one entry.
		powerFrequency = preferences.getInt("powerfrequency",
				SignalConfig.getProfile().getSampleRates()[0]);

		powerChannel = preferences.getInt("powerchannel", SignalConfig.getProfile().getChannelMasks()[0]);

		// The first level range supplies both command signal defaults, elements 0 and 1, so it
		// needs at least two entries.
		short[] commandSignals = SignalConfig.getProfile().getLevelRanges()[0];

		// Shorts are stored as ints, so this narrowing cast returns exactly the value save()
		// widened.
		defaultCommandSignal = (short) preferences.getInt(
				"defaultcommandsignal", commandSignals[0]);

		otherCommandSignal = (short) preferences.getInt("othercommandsignal",
				commandSignals[1]);

		sampleRate = preferences.getInt("samplerate", SignalConfig.getProfile().getRecordRates()[0]);

		filterSignal = (short) preferences.getInt("filtersignal", 600);

		readable = preferences.getBoolean("readable", false);

		writable = preferences.getBoolean("writable", false);
	}

	public final void save() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("powerfrequency", powerFrequency);
		editor.putInt("powerchannel", powerChannel);
		editor.putInt("defaultcommandsignal", defaultCommandSignal);
		editor.putInt("othercommandsignal", otherCommandSignal);
		editor.putInt("samplerate", sampleRate);
		editor.putInt("filtersignal", filterSignal);
		editor.putBoolean("readable", readable);
		editor.putBoolean("writable", writable);
		// commit() writes synchronously, so the values are stored before save() returns.
		editor.commit();
	}
}
