/*
 * Settings screen built from the preferences XML. It keeps the summaries of two list entries in
 * step with their chosen values and applies changes as they happen. A change to screen direction
 * re-sets the orientation, and a change to log level re-initialises logging. The change listener
 * is registered in onResume and removed in onPause, so changes made while the screen is hidden
 * show up through the summary refresh on the next resume.
 */
package no.galdetec.tmc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import no.galdetec.tmc.logging.LogSetting;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String KEY_SCREEN_DIRECTION = "pref_screen_direction";
    protected static final String KEY_LOGLEVEL = "pref_loglevel";
    /**
     * Set in onResume; onPause relies on it having been set there.
     */
    private SharedPreferences sharedPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setScreenDirectionPrefSummary();
        setLogLevelPrefSummary();

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Applies the current direction on every resume, not only after a change.
        Statics.resolveAndSetScreenOrientation(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_SCREEN_DIRECTION))
        {
            setScreenDirectionPrefSummary();
            Statics.resolveAndSetScreenOrientation(this);
        }
        else if (key.equals(KEY_LOGLEVEL)) {
            // The level is stored as a string, such as "4" for Log.INFO, and parsed to an int;
            // Log.INFO is the default when nothing is stored.
            LogSetting.init(Integer.parseInt(sharedPreferences.getString(KEY_LOGLEVEL, String.valueOf(Log.INFO))));
            setLogLevelPrefSummary();
        }
    }

    private void setScreenDirectionPrefSummary(){
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(KEY_SCREEN_DIRECTION);
        // getEntry is the display label of the selected item, not its stored value.
        pref.setSummary(pref.getEntry().toString());
    }

    private void setLogLevelPrefSummary(){
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(KEY_LOGLEVEL);
        pref.setSummary(pref.getEntry().toString());
    }

}
