/*
 * Hosts the app's web pages in a set of tabbed web view fragments, with a spinner in a top bar for
 * switching tabs and a button for closing them. Each tab is a TabSpec in the spinner adapter,
 * whose tag is also the fragment's tag in the fragment manager; the tab methods keep the two in
 * step and hide every fragment except the selected one. The web page calls the JavaScript
 * interface methods to open an image gallery, and onActivityResult turns the gallery's result into
 * a foreground upload service start. Local broadcasts, received only between onStart and onStop,
 * can close a tab or finish the activity. Subclasses supply the server through getWebHost.
 */
package no.galdetec.tmc.lib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import no.galdetec.tmc.R;

import timber.log.Timber;

public abstract class TmcWebviewBaseActivity extends AppCompatActivity implements TabControlFeedback, TmcJavascriptInterface {

	/**
	 * KEY_TABSPECS names the TabSpec list saved in onSaveInstanceState and read back in onCreate.
	 */
	public static final String TAG = "tmc_webview", KEY_TABSPECS = "tmc.tabspecs",
	CloseTabIntentTag = "tmc_webview.CloseTabTag";
	private static final String CloseTabIntentAction = "tmc_webview.CloseTabRequest",
	CloseAppIntentAction = "tmc_webview.CloseAppRequest";
	public static final int	WEB_TIMEOUT_MILLIS			= 30 * 1000; // 30s
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on the three image
	 * codes.
	 */
	public static final int	WEB_FILE_UPLOAD = 102, PROJECT_IMAGE = 10, DEVIATION_FORM_IMAGE = 11,
	TRVL_RECEIPT_IMAGE = 12;
	private static final String KEY_PROJECT_NUM = "TmcWebAct.projectNum", KEY_FORM_NUM = "TmcWebAct.formNum", KEY_TRVL_HEAD_ID = "TmcWebAct.TrvlHeadId";
	/**
	 * Server base URIs; onStart shows a debug toast whenever getWebHost is not the production one.
	 */
	public static final Uri PROD_SERVER_ADDRESS = Uri.parse("https://tmc.example"),
			IVANA_SERVER_ADDRESS = Uri.parse("http://192.168.110.61:8080"),
			DEV1_SERVER_ADDRESS = Uri.parse("http://192.168.80.8:9090"),
			DEV2_SERVER_ADDRESS = Uri.parse("http://dev2-tmc.example"),
			DEV3_SERVER_ADDRESS = Uri.parse("http://192.168.80.140:8081");

	/**
	 * Static filters matched by the receivers that onStart registers with LocalBroadcastManager.
	 */
	public static final IntentFilter CloseTabIntentFilter = new IntentFilter();
	static {
		CloseTabIntentFilter.addAction(CloseTabIntentAction);
	}
	public static final IntentFilter CloseAppIntentFilter = new IntentFilter();
	static {
		CloseAppIntentFilter.addAction(CloseAppIntentAction);
	}

	private ArrayAdapter<TabSpec> spinAdapt;
	private Spinner topSpin = null;
	private Button closeBtn = null;
	private View topView = null;

	private BroadcastReceiver closeTabRequestReceiver, closeAppRequestReceiver;

	/**
	 * Builds the broadcast that closeTabRequestReceiver turns into closeTab(tag). It has effect
	 * only when sent through LocalBroadcastManager while the activity is started, and a tag with
	 * no open tab is ignored.
	 */
	public static Intent initCloseTabIntent(String closeTabTag) {
		Intent closeTabIntent = new Intent(TmcWebviewBaseActivity.CloseTabIntentAction);
		closeTabIntent.putExtra(TmcWebviewBaseActivity.CloseTabIntentTag, closeTabTag);
		return closeTabIntent;
	}

	/**
	 * Tab tags are "tmc" plus a number, so tab 0 gets "tmc0".
	 */
	public static String tmcFragTag(int tmcFragNum) {
		return "tmc" + tmcFragNum;
	}

	/**
	 * Reverses tmcFragTag: "tmc4" gives 4, and a tag without the prefix gives -1. A prefix
	 * followed by non-digits makes Integer.parseInt throw NumberFormatException.
	 */
	public static int tmcFragNum(String fragTag) {
		if(fragTag.startsWith("tmc")) {
			return Integer.parseInt(fragTag.substring(3));
		}
		return -1;
	}

	private TmcWebViewFragment getWvFrag(String fragTag) {
		if(fragTag == null) {
			return null;
		}
		return (TmcWebViewFragment)getSupportFragmentManager().findFragmentByTag(fragTag);
	}

	/**
	 * Finds the fragment for the spinner's selected tab; returns null when that fragment is not
	 * found.
	 */
	protected WebView getActiveWebView() {
		TmcWebViewFragment activeFrag = (TmcWebViewFragment) getSupportFragmentManager().findFragmentByTag(activeTag());
		if(activeFrag != null) {
			return activeFrag.getWebView();
		}
		else {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, since window features have to be set before content is
		// added.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);

		// Set up tab switcher
		topView = findViewById(R.id.tmc_topbar);
		topSpin = findViewById(R.id.tmc_top_spinner);
		spinAdapt = new ArrayAdapter<TabSpec>(this, android.R.layout.simple_spinner_item);
		spinAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		topSpin.setAdapter(spinAdapt);
		closeBtn = findViewById(R.id.tmc_top_close);
		FileDownloadStarter.registerDownloadReceiver(this);

		// On a fresh start a single tab opens, showing the intent's URL when it is on the web host
		// and the login page otherwise.
		if(savedInstanceState == null) {
			Uri parsedIntent = Util.intentUri(getIntent());
			if(parsedIntent != null && !isWebHostUri(parsedIntent)) {
				Timber.w("View intent for another host received. Opening login page instead");
				parsedIntent = null;
			}
			addTab(TmcWebViewFragment.newInstance(
					(parsedIntent != null) ?
					parsedIntent.toString() :
					loginUri().toString(), nextTabTag() ) );
		}
		// Re-create from savedInstanceState
		else {
			// After a restart the fragments are restored by the fragment manager, so only the
			// spinner entries are rebuilt from the saved list; the top bar is shown only when more
			// than one tab exists.
			ArrayList<TabSpec> tabspecs = savedInstanceState.getParcelableArrayList(KEY_TABSPECS);
			if(tabspecs != null) {
				for(TabSpec spec:tabspecs) {
					spinAdapt.add(spec);
				}
			}
			spinAdapt.notifyDataSetChanged();
			topView.setVisibility( (spinAdapt.getCount() > 1) ? View.VISIBLE : View.GONE );
		}

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Timber.d("Close tmc tab %s",
						activeTag());
				closeTab();
			}
		});

		// Selecting an entry hides the other fragments and shows the chosen tab's fragment.
		topSpin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				TabSpec toShow = (TabSpec)parent.getItemAtPosition(pos);
				if(toShow != null) {
					FragmentTransaction showTrans = getSupportFragmentManager().beginTransaction();
					showFrag(showTrans, toShow.tag);
					showTrans.commit();
				}
				else {
					Timber.w("Selected tabspec was null");
				}
			}
			public void onNothingSelected(AdapterView<?> view) {
				Timber.i("No tab was selected");
			}
		});


		closeTabRequestReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null && intent.getAction() != null) {
					if(intent.getAction().equals(CloseTabIntentAction)) {
						String closeTabTag = intent.getStringExtra(CloseTabIntentTag);
						closeTab(closeTabTag);
					}
				}
			}
		};

		closeAppRequestReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null && intent.getAction() != null) {
					if(intent.getAction().equals(CloseAppIntentAction)) {
						finish();
					}
				}
			}
		};

	}

	@Override
	public void onResume() {
		try {
			// Clears stored geolocation grants on every resume, so pages have to ask for location
			// again. Only the web-view-not-found case is swallowed; any other exception is
			// rethrown.
			GeolocationPermissions.getInstance().clearAll();
		}
		catch(Exception e) {
			if(TmcWebViewFragment.isWebViewNotFoundException(e)) {
				Timber.i("Ignoring webview not found exception when getting GeolocationPermissions instance");
			}
			else {
				throw e;
			}
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(!getWebHost().equals(PROD_SERVER_ADDRESS)) {
			Toast.makeText(getApplicationContext(), "TMC app in debug mode! Nothing is registered in real database", Toast.LENGTH_LONG).show();
		}
		
		
		// Registered here and unregistered in onStop, so close requests sent while the activity is
		// stopped are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeTabRequestReceiver,
				CloseTabIntentFilter);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(closeAppRequestReceiver,
				CloseAppIntentFilter);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		// A URL on the web host is loaded into the active tab rather than into a new tab.
		Uri parsedData = Util.intentUri(newIntent);
		if(parsedData != null && !isWebHostUri(parsedData)) {
			Timber.w("View intent for another host received. Ignoring it");
		}
		else if(parsedData != null) {
			Timber.d("View intent received. Data: %s",
					parsedData.toString());
			WebView activeWeb = getActiveWebView();
			if(activeWeb != null) {
				activeWeb.loadUrl(parsedData.toString());
			}
			else {
				Timber.w("View intent received, but no active webview found");
			}
		}
		else {
			Timber.w("View intent with null (url) data received");
		}
	}

	private int tabCount() {
		return spinAdapt.getCount();
	}

	// Tags stay as given while tabs close, so a tag's position is looked up
	private int tabPosition(String tabTag) {
		for(int pos = 0; pos < tabCount(); pos++) {
			if(spinAdapt.getItem(pos).tag.equals(tabTag)) {
				return pos;
			}
		}
		return -1;
	}

	private boolean isWebHostUri(Uri uri) {
		String host = uri.getHost();
		String webHost = getWebHost().getHost();
		return host != null && webHost != null && host.equalsIgnoreCase(webHost);
	}

	@Override
	public void setTabTitle(String tabTag, String title) {
		int tabNum = tabPosition(tabTag);
		// tabPosition returns -1 for an unknown tag, so a title for a closed tab is dropped.
		if(spinAdapt.getCount() > tabNum) {
			TabSpec toSet = (tabNum > -1) ?
					spinAdapt.getItem(tabNum) :
					null;
			if(toSet != null) {
				toSet.title = title;
				spinAdapt.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String nextTabTag() {
		// Numbers go on from the last tab, so a closed middle tab's number is not taken twice
		return tmcFragTag((tabCount() > 0) ? tmcFragNum(spinAdapt.getItem(tabCount() - 1).tag) + 1 : 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed gallery results are ignored.
		if (resultCode == Activity.RESULT_OK)
		{
			switch(requestCode) {
				case PROJECT_IMAGE:
				case DEVIATION_FORM_IMAGE:
				case TRVL_RECEIPT_IMAGE: {
					// The callback bundle is the one the JavaScript methods put into the gallery
					// intent, handed back by the gallery; missing ids are read as -1.
					Bundle gotBundle = data.getBundleExtra(ImageGallery.KEY_RESULT_CALLBACK_BUNDLE);
					try {
						ArrayList uploadImages = data.getParcelableArrayListExtra(ImageGallery.KEY_RESULT_ARR);
						Intent uploadIntent = null;
						if(requestCode == PROJECT_IMAGE) {
							uploadIntent = ImageUploadService.startProjectImageUploadIntent(this,
									uploadImages,
									gotBundle.getInt(KEY_PROJECT_NUM, -1),
									getWebHost());
						}
						else if(requestCode == DEVIATION_FORM_IMAGE) {
							uploadIntent = ImageUploadService.startDeviationImageUploadIntent(
									this,
									uploadImages,
									gotBundle.getInt(KEY_PROJECT_NUM, -1),
									gotBundle.getInt(KEY_FORM_NUM, -1),
									getWebHost()
							);
						}
						else if(requestCode == TRVL_RECEIPT_IMAGE) {
							uploadIntent = ImageUploadService.startTravelReceiptImageUploadIntent(
									this,
									uploadImages,
									gotBundle.getInt(KEY_TRVL_HEAD_ID, -1),
									getWebHost()
							);
						}
						// The upload runs as a foreground service, so it can continue after the
						// user leaves this screen.
						ContextCompat.startForegroundService(this, uploadIntent);
					}
					catch(IllegalArgumentException e) {
						Timber.e(e,
								"IllegalArgumentException when trying to upload image(s)");
						SimpleErrorMsgDialog.showErrorToast(this,
								R.string.tmc_upload_client_error);
					}
					break;
				}
				default: {
					Timber.w("Unexpected activity request code in TmcWebviewBaseActivity. (Was " + requestCode + ")");
					break;
				}
			}
		}
	}

	@Override
	@JavascriptInterface
	public void projectImageUpload(String webText, String webArg) {
		// Called from the web page; webText must be a decimal project number, or Integer.parseInt
		// throws NumberFormatException before the gallery opens.
		Intent startImgGallery = new Intent(this, ImageGallery.class);
		Bundle callback = new Bundle(1);
		callback.putInt(KEY_PROJECT_NUM, Integer.parseInt(webText));
		startImgGallery.putExtra(ImageGallery.KEY_RESULT_CALLBACK_BUNDLE, callback);
		Timber.d("Starting image selection gallery for project image upload");
		startActivityForResult(startImgGallery, TmcWebviewBaseActivity.PROJECT_IMAGE);
	}

	@Override
	@JavascriptInterface
	public void deviationImageUpload(String formNum, String webText, String projectNum) {
		Intent startImgGallery = new Intent(this, ImageGallery.class);
		Bundle callback = new Bundle(2);
		callback.putInt(KEY_PROJECT_NUM, Integer.parseInt(projectNum));
		callback.putInt(KEY_FORM_NUM, Integer.parseInt(formNum));
		startImgGallery.putExtra(ImageGallery.KEY_RESULT_CALLBACK_BUNDLE, callback);
		startActivityForResult(startImgGallery, TmcWebviewBaseActivity.DEVIATION_FORM_IMAGE);
	}

	@Override
	@JavascriptInterface
	public void trvlReceiptImageUpload(String trvlHeadId) {
		Intent startImgGallery = new Intent(this, ImageGallery.class);
		Bundle callback = new Bundle(1);
		callback.putInt(KEY_TRVL_HEAD_ID, Integer.parseInt(trvlHeadId));
		startImgGallery.putExtra(ImageGallery.KEY_RESULT_CALLBACK_BUNDLE, callback);
		startActivityForResult(startImgGallery, TmcWebviewBaseActivity.TRVL_RECEIPT_IMAGE);
	}

	/**
	 * Removes all web view cookies, then loads the login page in the active tab. If a
	 * NullPointerException occurs while doing so, the activity finishes instead.
	 */
	public void logout() {
		CookieManager cookieManager = CookieManager.getInstance();
		if(cookieManager != null) {
			cookieManager.removeAllCookies(null);
		}
		try {
			TmcWebViewFragment frag = getWvFrag(activeTag());
			if(frag != null) {
				frag.loadUrl(getWebHost().buildUpon()
						.appendPath("m")
						.appendPath("index.php")
						.build()
						.toString());
			}
		}
		catch(NullPointerException e) {
			Timber.w("Caught NullpointerException when trying to load index.php after logoff. Will now quit instead.");
			finish();
		}
	}

	@Override
	@JavascriptInterface
	public void saveLogin(String username, String password, String sharedKey) {}

	@Override
	@JavascriptInterface
	public void deleteLogin() {}

	@Override
	@JavascriptInterface
	public int jsInterfaceVersion() {
		return 3;
	}

	/**
	 * Builds the host's m/index.php page, used for a new first tab, logout and the home button.
	 */
	protected Uri loginUri() {
		return getWebHost().buildUpon()
			.appendPath("m")
			.appendPath("index.php")
			.build();
	}

	/**
	 * Hides every visible fragment in the main container, not only the selected tab's, so at most
	 * the one shown afterwards stays visible.
	 */
	private void hideActiveFrag(FragmentTransaction trans) {
		for(Fragment current : getSupportFragmentManager().getFragments()) {
			if(current.getId() == R.id.tmc_main_fragment_container && current.isVisible()) {
				trans.hide(current);
			}
		}
	}

	/**
	 * The close button is disabled on the first tab, tmc0, which is never closed.
	 */
	private void showFrag(FragmentTransaction trans, String tag) {
		// Hide current
		hideActiveFrag(trans);
		TmcWebViewFragment frag = getWvFrag(tag);
		if(frag != null) {
			trans.show(frag);
		}
		closeBtn.setEnabled(!tag.equals("tmc0"));
	}

	/**
	@post hides other frags
	 */
	@Override
	public void addTab(TmcWebViewFragment newFrag) {
		// Called before the new entry is added, so the tag follows the last existing tab.
		String newTag = nextTabTag();

		// Add fragment to app (and hide others)
		FragmentTransaction frTrans = getSupportFragmentManager().beginTransaction();
		hideActiveFrag(frTrans);
		frTrans.add(R.id.tmc_main_fragment_container, newFrag, newTag);
		frTrans.commit();

		// Set active
		spinAdapt.add(new TabSpec(newTag, newFrag.getTitle()));
		// Selecting the new last entry makes it the active tab; the top bar appears once there are
		// two or more tabs.
		topSpin.setSelection(tabCount() - 1);
		closeBtn.setEnabled(!newTag.equals("tmc0"));
		if(spinAdapt.getCount() > 1) {
			topView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * An unknown or null tag matches no tab, so nothing is closed.
	 */
	private void closeTab(String tag) {
		int position = tabPosition(tag);
		if(position > -1) {
			closeTab(position);
		}
	}

	private void closeTab() {
		closeTab(-1);
	}

	// A negative position closes the currently selected tab
	private void closeTab(final int position) {

		int removePos;
		if(position < 0) {
			// getSelectedItemPosition gives -1 when nothing is selected, which the check below
			// treats as nothing to close.
			removePos = topSpin.getSelectedItemPosition();
		}
		else {
			removePos = position;
		}

		// Position 0 is the first tab and is never closed. For example, closing position 2 of
		// three tabs first selects and shows position 1, then removes entry 2 and its fragment.
		if(removePos > 0) {
			int toShowPos = removePos - 1;
			Timber.d("Show tab " + toShowPos + " before closing tab " + removePos);
			// The previous tab is selected and shown before the entry is removed, so the selection
			// never points past the end of the adapter.
			topSpin.setSelection(toShowPos);
			TabSpec toShow = spinAdapt.getItem(toShowPos);
			if(toShow != null) {
				FragmentTransaction showTrans = getSupportFragmentManager().beginTransaction();
				showFrag(showTrans, toShow.tag);
				showTrans.commit();
			}
			else {
				throw new RuntimeException("toShow TabSpec was null. Item number " + toShowPos);
			}

			TabSpec toRemove = null;
			try {
				toRemove = spinAdapt.getItem(removePos);
				if(toRemove != null) {
					Fragment frag = getWvFrag(toRemove.tag);
					spinAdapt.remove(toRemove);
					spinAdapt.notifyDataSetChanged();
					if(frag != null) {
						getSupportFragmentManager().beginTransaction().remove(frag).commit();
					}
				}
				else {
					Timber.w("TabSpec toRemove was null. removePos: " + removePos + ". Will go on without removing it");
				}
			}
			catch (IndexOutOfBoundsException e) {
				Timber.e(e,
						"Exception when removing tab. position: " + position + ", " +
								"removePos: " +
						removePos + ", " +
						"spinAdapt count: " + spinAdapt.getCount() + ". Will" +
								" go on without removing tab");
			}

			// With only one tab left the switcher bar is hidden.
			if(spinAdapt.getCount() < 2) {
				topView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null when the spinner has no selected entry.
	 */
	private String activeTag() {
		TabSpec activeSpec = (TabSpec)topSpin.getSelectedItem();
		if(activeSpec != null) {
			return activeSpec.tag;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps back in the active page's history, then closes any tab other than tmc0.
		// Otherwise, or after an exception, which is logged, the default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				WebView activeWeb = getActiveWebView();
				if(activeWeb != null && activeWeb.canGoBack()) {
					activeWeb.goBack();
					return true;
				}

				TabSpec activeTab = (TabSpec)topSpin.getSelectedItem();
				if( activeTab != null && !"tmc0".equals(activeTab.tag) ) {
					closeTab();
					return true;
				}
			}
			catch(Exception e) {
				Timber.e(e,
						"Exception onKeyDown: %s",
						e.getMessage());
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the TabSpecs in spinner order so onCreate rebuilds the tabs in the same order.
		ArrayList<TabSpec> toSave = new ArrayList<TabSpec>(spinAdapt.getCount());
		for(int tabnum = 0; tabnum < spinAdapt.getCount(); tabnum++) {
			toSave.add(spinAdapt.getItem(tabnum));
		}
		outState.putParcelableArrayList(KEY_TABSPECS, toSave);
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTabRequestReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAppRequestReceiver);
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		FileDownloadStarter.releaseDownloadReceivers(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				// An extra go-home button, just in case :-)
				try{
					// With no active web view this throws NullPointerException, and the handler
					// falls back to a back press.
					getActiveWebView().loadUrl(loginUri().toString());
				}
				catch(NullPointerException e) {
					Timber.w("NullpointerException in home button listener. Do backbutton press instead");
					onBackPressed();
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Location counts as granted if any ACCESS_FINE_LOCATION entry in the result was granted;
		// the answer goes to the active tab's fragment, whose page is waiting on the callback.
		if(requestCode == TmcWebChromeClient.GEO_PERMISSION_REQUEST && permissions.length > 0) {
			boolean isGranted = false;
			// loop over permissions to see which was handed out if any
			for(int i = 0; i < permissions.length; i++) {
				String p = permissions[i];
				if(p.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
						grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					isGranted = true;
					break;
				}
			}
			TmcWebViewFragment activeWebFrag = getWvFrag(activeTag());
			if(activeWebFrag != null) {
				activeWebFrag.invokeGeoPermissionCallback(isGranted);
			}
			else {
				Timber.w("WebviewBaseActivity could not get active webview fragment, could therefore not invoke geo permission callback");
			}

		}
		else if(requestCode != TmcWebChromeClient.GEO_PERMISSION_REQUEST &&
               requestCode != 122) {
			Timber.w("WebviewBaseActivity got onRequestPermissonsResult call with unexpected requestCode: %s", requestCode);
		}
	}

	/**
	 * Subclasses choose the server; every URL check, login page and upload target in this class is
	 * built from it.
	 */
	@Override
	public abstract Uri getWebHost();
}
