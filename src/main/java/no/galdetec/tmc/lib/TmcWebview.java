package no.galdetec.tmc.lib;

import android.content.Context;
import android.util.AttributeSet;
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
}
