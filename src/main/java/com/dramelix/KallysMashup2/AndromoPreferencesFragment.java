package com.dramelix.KallysMashup2;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Code that can be shared across all Preference Fragments
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * This is a final empty override, so subclasses cannot replace this step.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
