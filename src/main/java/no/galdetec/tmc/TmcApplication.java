package no.galdetec.tmc;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import no.galdetec.tmc.logging.CrashlyticsTree;
import no.galdetec.tmc.logging.LogSetting;
import timber.log.Timber;

public class TmcApplication extends Application {

    private static TmcApplication instance;

    public static TmcApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Returns the app the init provider made; under a host that runs no providers it makes it.
        FirebaseApp.initializeApp(this);
        Timber.plant(new CrashlyticsTree());
        //init logging from preferences:
        LogSetting.init(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsActivity.KEY_LOGLEVEL, String.valueOf(Log.INFO))));
    }
}
