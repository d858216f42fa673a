/*
 * Applies the saved screen-direction preference to an activity.
 */
package no.galdetec.tmc;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

public class Statics {
    protected static void resolveAndSetScreenOrientation(Activity activity) {
        //set orientation preference
        String screenOrientDir = PreferenceManager.getDefaultSharedPreferences(activity).getString(SettingsActivity.KEY_SCREEN_DIRECTION, "portrait");
        // Maps "landscape" and "portrait" to fixed orientations and any other stored value to
        // sensor-driven rotation; an unset preference defaults to portrait.
        int screenOrient = screenOrientDir.equals("landscape") ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                :
                (screenOrientDir.equals("portrait") ?
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        activity.setRequestedOrientation(screenOrient);
    }
}
