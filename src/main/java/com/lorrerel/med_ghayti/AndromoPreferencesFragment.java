package com.lorrerel.med_ghayti;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);
    }
}
