/*
 * Hosts a web view inside a fragment whose arguments carry a tab tag plus either a window.open
 * transport message or a URL to load. The attaching activity must implement both
 * TabControlFeedback and TmcJavascriptInterface; onAttach casts it to each. onCreateView then
 * configures the web view, its clients, a User-Agent carrying the device token and a download
 * handler, or shows an "unavailable" layout when the WebView package cannot be loaded. A
 * shared-preference listener, registered in onCreateView and removed in onDestroyView, rewrites
 * the User-Agent when the token changes. File chooser results return through onActivityResult to
 * the chrome client's pending callback.
 */
package no.galdetec.tmc.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import no.galdetec.tmc.QuickstartPreferences;
import no.galdetec.tmc.R;
import no.galdetec.tmc.fcm.FcmHandler;
import no.galdetec.tmc.logging.LogSetting;

import timber.log.Timber;

/**
 * Fragment hosting a {@link TmcWebview}.
 * The web content is displayed with a custom User-Agent that includes the device token, and the view
 * handles the javascript interface, file downloads and file uploads.
 */
public class TmcWebViewFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Boolean extra read from the hosting activity's intent by wantsRemoteDebug; debugging is
     * enabled only when it is true and LogSetting also reports debug mode.
     */
    public static final String KEY_EXTRA_REMOTE_DEBUG = "webview.remote.debug";

    /**
     * The attached activity, cast in onAttach and handed to both the web client and the chrome
     * client.
     */
    private TabControlFeedback feedback;

    /**
     * The attached activity, exposed to page JavaScript under the name
     * "TmcAndroidJavascriptInterface".
     */
    private TmcJavascriptInterface jsInterface;

    /**
     * Default preferences fetched in onCreate; must be set before onCreateView registers the
     * listener and before onDestroyView unregisters it.
     */
    private SharedPreferences prefs;



    /**
     * Null until onCreateView succeeds, and stays null when the unavailable layout is shown, which
     * is why the public methods check it.
     */
    private TmcWebview wv;

    /**
     * Tag associated with webview
     */
    private String tabTag = null;

    /**
     * Reference to the {@link TmcWebChromeClient} instance.
     */
    private TmcWebChromeClient wcc;

    // The parameter to be used for creating the instance.
    private final static String KEY_MSG_ARG = "resultMsg";
    /**
     * Set by both factories and read in onCreate, which relies on the arguments that newInstance
     * sets.
     */
    private final static String KEY_TABTAG_ARG = "tmc.tabTag";
    /**
     * Loaded only when no transport message is present and there is no saved state.
     */
    private final static String KEY_URL_ARG = "loadUrl";

    /**
     * Also handed to the web view itself in onCreateView.
     */
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param resultMsg The Message instance to be used as a argument
     * @return A new instance of fragment TmcWebViewFragment.
     */
    public static TmcWebViewFragment newInstance(Message resultMsg, String tabTag) {
        // The message is used once: onCreateView delivers it and then removes it from the
        // arguments.
        TmcWebViewFragment fragment = new TmcWebViewFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(KEY_MSG_ARG, resultMsg);
        args.putString(KEY_TABTAG_ARG, tabTag);

        fragment.setArguments(args);
        return fragment;
    }

    public static TmcWebViewFragment newInstance(String loadUrl, String tabTag) {
        TmcWebViewFragment fragment = new TmcWebViewFragment();
        Bundle args = new Bundle(2);
        args.putString(KEY_URL_ARG, loadUrl);
        args.putString(KEY_TABTAG_ARG, tabTag);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty or null title counts as missing; for example a null title with a URL whose path is
     * /docs/report.pdf yields "report.pdf", and null for both yields "Untitled".
     */
    public static String titleOrUrl(String pageTitle, String currentActiveUrl) {
        String title;
        if(pageTitle != null && pageTitle.length() > 0) {
            title = pageTitle;
        } else {
            String lastPathSegment = currentActiveUrl != null ? Uri.parse(currentActiveUrl).getLastPathSegment() : null;
            title = lastPathSegment != null ? lastPathSegment : "Untitled";
        }

        return title;
    }

    public TmcWebViewFragment() {
        // Required empty public constructor
    }


    /**
     * Possible message received by exception indicating webview may not be initialized.
     */
    public static boolean isWebViewNotFoundException(Throwable throwable) {
        // The message must contain "NameNotFoundException" with exact case and "webview" in any
        // case; when it does not, the check recurses into the cause, so a wrapped cause that
        // matches makes the outer exception match too.
        String msg = throwable != null ? throwable.getMessage() : null;
        boolean detectedWebviewError = msg != null && msg.contains("NameNotFoundException")
                && msg.toLowerCase().contains( "webview");

        if(throwable != null && LogSetting.isDebug())
            Timber.d("Check if exception is WebView not found result was: "+ detectedWebviewError+". Exception message: "+throwable.getMessage());

        if( ! detectedWebviewError && throwable != null) {
            Throwable cause = throwable.getCause();
            if(cause != null)
                return isWebViewNotFoundException(cause);
        }

        return detectedWebviewError;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reports the stored token if it has not yet been marked as sent; nothing is sent while no
        // token is stored.
        String deviceToken = getDeviceToken();
        if(! FcmHandler.isDeviceTokenSentToServer(context) && deviceToken != null) {
            FcmHandler.sendDeviceTokenToServer(context, deviceToken, 0);
        }

        // Both casts must succeed on the same context; a failure is rethrown with a message naming
        // the missing interface.
        try {
            feedback = (TabControlFeedback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TabControlFeedback");
        }

        try {
            jsInterface = (TmcJavascriptInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TmcJavascriptInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Bundle args = getArguments();
        tabTag = args.getString(KEY_TABTAG_ARG);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String prefKey) {
        // Only changes to the registration id matter; the new User-Agent is built from the current
        // string and the new token.
        if(QuickstartPreferences.REG_ID.equals(prefKey) && wv != null) {
            WebSettings webSettings = wv.getSettings();
            String ua = webSettings.getUserAgentString();
            webSettings.setUserAgentString(Util.customUserAgent(ua, sharedPrefs.getString(prefKey, null)));
        }
    }

    private void dontSavePasswords(WebSettings webSettings) {
        webSettings.setSavePassword(false);
    }

    private void setZoomControlsDisabled(WebSettings webSettings) {
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * setWebContentsDebuggingEnabled is static, so this applies to every web view in the process,
     * not just this one.
     */
    private void enableRemoteDebug() {
        if(LogSetting.isDebug()) {
                WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private boolean wantsRemoteDebug() {
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && intent.getBooleanExtra(KEY_EXTRA_REMOTE_DEBUG, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The whole setup sits in the try because inflating the layout's web view throws
        // InflateException when the WebView provider cannot be loaded.
        try {
            String url;
            // Inflate the layout for this fragment
            FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.tmc_webview_fragment, container, false);

            ProgressBar progressBar = fragmentView.findViewById(R.id.tmc_progressbar);
            ProgressBar spinner = fragmentView.findViewById(R.id.tmc_progress_spinner);


            refreshLayout = fragmentView.findViewById(R.id.swipeContainer);
            // The lambda reads wv only when a swipe happens, which is after the assignment below.
            refreshLayout.setOnRefreshListener(() -> wv.reload());

            wv = fragmentView.findViewById(R.id.tmc_webview);
            wv.refreshLayout = this.refreshLayout;

            if(wantsRemoteDebug())
                enableRemoteDebug();

            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            wv.addJavascriptInterface(jsInterface, "TmcAndroidJavascriptInterface");

            webSettings.setGeolocationEnabled(true);
            dontSavePasswords(webSettings);

            // The web client receives this fragment, its tab tag and the feedback activity.
            wv.setWebViewClient(new TmcWebClient(this, tabTag, feedback));

            // With multiple windows on, window.open requests reach the chrome client, and WebView
            // passes a transport message like the one the message factory accepts.
            webSettings.setSupportMultipleWindows(true);
            // Built-in zoom keeps pinch zoom working, while the next call hides the on-screen zoom
            // buttons.
            webSettings.setBuiltInZoomControls(true);
            setZoomControlsDisabled(webSettings);

            String ua = webSettings.getUserAgentString();
            // The token is set at creation; later token changes reach the web view through
            // onSharedPreferenceChanged.
            webSettings.setUserAgentString(Util.customUserAgent(ua, getDeviceToken()));

            // Paired with the unregister call in onDestroyView, so the listener lives as long as
            // the view.
            prefs.registerOnSharedPreferenceChangeListener(this);

            wcc = new TmcWebChromeClient(progressBar, feedback, tabTag, spinner, this);
            wv.setWebChromeClient(wcc);

            // The application context is captured so the download listener does not hold the
            // activity.
            final Context appContext = getActivity().getApplicationContext();
            wv.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(final String url, final String userAgent,
                                            final String contentDisposition,
                                            final String mimetype,
                                            final long contentLength) {

                    Timber.i("Start downloading file: %s", url);
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Cookies stored for the download URL are passed to FileDownloadStarter with
                    // the URL, headers and length.
                    String cookies = cookieManager != null ? cookieManager.getCookie(url): null;

                    FileDownloadStarter.startFileDownload(appContext, url, userAgent, contentDisposition, mimetype, contentLength, cookies);

                    // After the download starts, the page that led to it is left by going back,
                    // else forward; a tab with no history in either direction is closed through a
                    // local broadcast carrying its tab tag.
                    if(wv.canGoBack()) {
                        wv.goBack();
                    } else if(wv.canGoForward()) {
                        wv.goForward();
                    } else {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(TmcWebviewBaseActivity.initCloseTabIntent(tabTag));
                    }
                }
            });

            // load webview with embedded resultMsg if this is created from a window.open call
            if (savedInstanceState == null) {
                // Only on first creation; after recreation the page comes from the state restored
                // in onViewStateRestored.
                Bundle args = getArguments();

                if (args != null) {
                    if (args.containsKey(KEY_MSG_ARG)) {
                        Message resultMsg = args.getParcelable(KEY_MSG_ARG);
                        // Removed so that a later onCreateView with no saved state does not send
                        // the same message again.
                        args.remove(KEY_MSG_ARG);
                        if (resultMsg != null) {

                            wv.getSettings().setLoadWithOverviewMode(true);
                            wv.getSettings().setUseWideViewPort(true);
                            // The message's obj is expected to be a WebViewTransport; attaching
                            // this web view and sending the message completes the opener's pending
                            // window request.
                            WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
                            wvt.setWebView(wv);
                            resultMsg.sendToTarget();
                        }
                    } else if(args.containsKey(KEY_URL_ARG)) {
                        url = args.getString(KEY_URL_ARG);
                        if (url != null)
                            wv.loadUrl(url);
                    }
                }
            }

            return fragmentView;

        } catch (InflateException nfe) {
            // Only a WebView-not-found failure gets the fallback layout, whose button finishes the
            // activity; any other inflation error is rethrown.
            if(isWebViewNotFoundException(nfe)) {
                Timber.i(nfe, "WebView component cannot be initialized at this time. Probably being updated by system");
                View view = inflater.inflate(R.layout.tmc_webview_fragment_unav, container, false);

                Button button = view.findViewById(R.id.closeButton);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Activity activity = getActivity();
                        if(activity != null)
                            activity.finish();
                    }
                });
                Timber.d("Returning webview unavailable layout");
                return view;
            }
            else
                throw nfe;
        }
    }

    /**
     * Returns null while detached or when no token has been stored yet.
     */
    private String getDeviceToken() {
        Activity act = getActivity();
        if(act == null)
            return null;
        return PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext()).getString(QuickstartPreferences.REG_ID, null);
    }


    public WebView getWebView() {
        return wv;
    }

    /**
     * @return The title of the loaded page document or the last path segment of the url (if no page title exists).
     * "Untitled" is returned if neither is available.
     */
    public String getTitle() {
        return wv != null ? titleOrUrl(wv.getTitle(), wv.getUrl()) : "Untitled";
    }

    /**
     * Simple wrapper method for loading a url into the underlying webview component.
     * @param url target url to load.
     */
    public void loadUrl(String url) {
        if(wv != null) {
            wv.loadUrl(url);
        } else {
            Timber.w("webview is null, cannot load url %s", url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the web view's back-forward history into the fragment's state bundle.
        if(wv != null) {
            wv.saveState(state);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(wv != null) {
            wv.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results;

        //Check if response is positive for the file upload request (request code 102)
        if (resultCode == Activity.RESULT_OK && TmcWebviewBaseActivity.WEB_FILE_UPLOAD == requestCode) {
            // A single data URI is parsed by the chrome client; a multi-selection becomes one URI
            // per ClipData item; otherwise a pending camera photo is used; otherwise null is sent.
            // Each branch that answers the callback also resets it, so a later chooser starts
            // clean.
            if (null == wcc.getFilesUploadCallback()) {
                Timber.w("onActivityResult, request code multiple file upload called, but value callback filesUpload was null");
            } else if (intent != null && intent.getData() != null) {
                results = TmcWebChromeClient.fileChooserParamsParseResult(resultCode, intent);
                wcc.getFilesUploadCallback().onReceiveValue(results);
                wcc.resetFilesUploadCallback();
            } else if (intent != null && intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                List<Uri> picUris = new ArrayList<>();

                // For example, three selected images give a three-element array in selection
                // order.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    picUris.add(clipData.getItemAt(i).getUri());
                }

                results = new Uri[picUris.size()];
                picUris.toArray(results);

                wcc.getFilesUploadCallback().onReceiveValue(results);
                wcc.resetFilesUploadCallback();

            } else if (wcc.mCameraPhotoPath != null) {
                //Capture photo from camera
                results = new Uri[]{wcc.mCameraPhotoPath};
                wcc.getFilesUploadCallback().onReceiveValue(results);
                wcc.resetFilesUploadCallback();
                // Cleared so a later upload cannot reuse the same photo path.
                wcc.mCameraPhotoPath = null;
            } else {
                wcc.getFilesUploadCallback().onReceiveValue(null);
                wcc.resetFilesUploadCallback();
            }
        } else {
            // A cancelled chooser or any other request answers a pending upload with null, so the
            // page's file input is not left waiting.
            if (wcc != null && wcc.getFilesUploadCallback() != null) {
                wcc.getFilesUploadCallback().onReceiveValue(null);
                wcc.resetFilesUploadCallback();
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroyView() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(wv != null) {
            // Stops any page load still in progress before the fragment goes away.
            wv.stopLoading();
        }
        super.onDestroy();
    }

    /**
     * Forwards the user's geolocation decision to the chrome client; does nothing when the view
     * was never created.
     */
    public void invokeGeoPermissionCallback(boolean acceptGeoAccess) {
        if (wcc != null) {
            wcc.invokeGeoPermissionCallback(acceptGeoAccess);
        }
    }
}
