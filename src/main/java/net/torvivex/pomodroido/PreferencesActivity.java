package net.torvivex.pomodroido;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; PomodoroActivity's preference listener takes each change.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Changes are stored as the user makes them; this screen applies none of them itself.
		addPreferencesFromResource(R.xml.preferences);
	}
}
