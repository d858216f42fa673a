/*
 * Shows the installed app's version name as the summary of a settings entry. The name is read from
 * the package manager each time the summary is asked for, and a fixed fallback text is shown when
 * the lookup fails.
 */
package no.galdetec.tmc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.util.AttributeSet;

import timber.log.Timber;

public class DisplayTmcVersionPreference extends Preference {
    private static final String TAG = "tmc_webview";

    public DisplayTmcVersionPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public DisplayTmcVersionPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DisplayTmcVersionPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        String summary;
        try {
            Context context = getContext();
            // Flags 0 asks for no extra package details, since only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            summary = pInfo.versionName;
        } catch (Exception e) {
            // Any failure gives the fallback text instead of an exception, so the settings screen
            // still renders; the exception message is only logged as a warning.
            summary = "Ukjent";
            Timber.w("Exception while getting app version name: %s", e.getMessage());
        }
        return summary;
    }
}
