/*
 * Shows the preferences in a fragment that picks its XML layout from the current language suffix
 * and falls back to the default layout for any other suffix. Leaving the screen recomputes the
 * screen geometry, relaunches the startup screen and closes this activity.
 */
package de.zalvidor.universe2goEN;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class SettingsActivity extends PreferenceActivity {

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            /*
             * Load the preference layout for the current language
             */
            if (AppSettings.getLanguageSuffix().equals("_en")) {
                addPreferencesFromResource(R.xml.preferences_en);
            } else if (AppSettings.getLanguageSuffix().equals("_de")) {
                addPreferencesFromResource(R.xml.preferences_de);
            } else if (AppSettings.getLanguageSuffix().equals("_fr")) {
                addPreferencesFromResource(R.xml.preferences_fr);
            } else if (AppSettings.getLanguageSuffix().equals("_es")) {
                addPreferencesFromResource(R.xml.preferences_es);
            } else if (AppSettings.getLanguageSuffix().equals("_it")) {
                addPreferencesFromResource(R.xml.preferences_it);
            } else {
                addPreferencesFromResource(R.xml.preferences);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the activity's whole content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onPause() {
        // onPause runs whenever the activity leaves the foreground, including moving to the
        // background, so every way of leaving restarts StartupViewController with fresh pixel
        // dimensions.
        super.onPause();
        // Recalculate pixel dimensions, then restart the startup screen
        ScreenScaler.initPixelDimensions();
        startActivity(new Intent(getApplicationContext(),
                StartupViewController.class));
        finish();
    }
}
