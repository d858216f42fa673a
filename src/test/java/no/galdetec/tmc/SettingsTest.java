/*
 * Builds SettingsActivity under Robolectric and checks three things. Its preference summaries show
 * the chosen entries and the app version. Choosing landscape turns both the settings screen and a
 * newly built webview activity. A chosen log level reaches LogSetting and is put back by the
 * application's onCreate after something else has overwritten it.
 */
package no.galdetec.tmc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.util.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import no.galdetec.tmc.logging.LogSetting;

public class SettingsTest extends WebHostTestBase {

    /**
     * Each call builds and sets up a fresh activity, so it reads the screen as stored settings
     * leave it.
     */
    private PreferenceScreen settingsScreen() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceScreen();
    }

    @Test
    public void screenShowsTheChosenEntriesAndTheVersion() {
        PreferenceScreen screen = settingsScreen();
        // Only "web-host" is stored by the base class, so these two summaries are the entries the
        // screen starts with.
        assertEquals("Ståande", screen.findPreference("pref_screen_direction").getSummary());
        assertEquals("Info", screen.findPreference("pref_loglevel").getSummary());
        // The version row is found by position, third on the screen, so reordering the preferences
        // moves this check to another row.
        assertEquals("1.19.9", screen.getPreference(2).getSummary());
    }

    @Test
    public void landscapeTurnsTheScreensAndTheLogLevelIsSetAndKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.getPreferenceScreen().findPreference("pref_screen_direction")).setValue("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, webview(new Intent()).get().getRequestedOrientation());

        ((ListPreference) settings.getPreferenceScreen().findPreference("pref_loglevel")).setValue(String.valueOf(Log.WARN));
        assertEquals(Log.WARN, LogSetting.getLevel());
        // Overwrites the level in memory only, so the application's onCreate can be seen restoring
        // the stored Log.WARN.
        LogSetting.init(Log.VERBOSE);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Log.WARN, LogSetting.getLevel());
    }
}
