package no.galdetec.tmc.lib;

import android.net.Uri;

/**
 * What a tab's fragment and web clients may ask of the activity that holds the tabs.
 */
public interface TabControlFeedback {

    void setTabTitle(String tabTag, String title);

    String nextTabTag();

    void addTab(TmcWebViewFragment newFrag);

    Uri getWebHost();
}
