package no.galdetec.tmc.lib;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The tab's WebView. It holds the pull-to-refresh layout around it, whose spinner the web client
 * stops when a page has loaded.
 */
public class TmcWebview extends WebView {

    SwipeRefreshLayout refreshLayout;

    public TmcWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A fragment restores its view with no saved state on first creation; the device's WebView
     * returns null for that, and so does this one on any host.
     */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
