/*
 * After each page load, sets the tab title from the fragment and stops the pull-to-refresh spinner
 * of a TmcWebview.
 */
package no.galdetec.tmc.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TmcWebClient extends WebViewClient {

    private final TmcWebViewFragment fragment;
    private final String tabTag;
    private final TabControlFeedback feedback;

    public TmcWebClient(TmcWebViewFragment fragment, String tabTag, TabControlFeedback feedback) {
        this.fragment = fragment;
        this.tabTag = tabTag;
        this.feedback = feedback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        feedback.setTabTitle(tabTag, fragment.getTitle());
        // Plain WebViews, and a TmcWebview with no refresh layout, are left alone.
        if (view instanceof TmcWebview && ((TmcWebview) view).refreshLayout != null) {
            ((TmcWebview) view).refreshLayout.setRefreshing(false);
        }
    }
}
