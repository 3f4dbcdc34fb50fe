/*
 * Settings fragment that builds its preference screen from the one_signal_preferences XML resource
 * when it is created.
 */
package com.lorrerel.med_ghayti;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
    }
}
