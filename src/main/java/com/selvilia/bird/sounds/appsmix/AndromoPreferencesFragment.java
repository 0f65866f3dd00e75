/*
 * Preference screen fragment whose onCreatePreferences adds nothing, so it shows no preferences.
 */
package com.selvilia.bird.sounds.appsmix;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
