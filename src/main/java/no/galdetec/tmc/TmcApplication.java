package no.galdetec.tmc;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import no.galdetec.tmc.logging.LogSetting;

public class TmcApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //init logging from preferences:
        LogSetting.init(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsActivity.KEY_LOGLEVEL, String.valueOf(Log.INFO))));
    }
}
