/*
 * Turns a video page address, typed in or received from the launching intent, into a file
 * download, with ad views and a rating prompt around it. onCreate builds the header, footer and
 * interstitial ads and the Volley queue. The download button checks connectivity. requestString
 * then fetches the page, getMovieTitle and getMovieID scrape it, and pushDownloadTask hands the
 * API address to the system DownloadManager. Every response and error ends by showing the
 * interstitial, so requestString first waits until that ad is loaded or ready. The lifecycle
 * methods start, stop and free the ads, and cancel pending requests by a shared tag.
 */
package net.evnedex.magistofreedownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

public class MainActivity extends ActionBarActivity {

	private final static String TAG_LOG = "Log";

	private final static String MAGISTO_DOWNLOAD_API_URL_STRING = "http://www.magisto.com/api/download/";
	/**
	 * Tag set on each page request so that onStop can cancel all pending ones in one call. Volley
	 * compares tags by identity, so any unique object works.
	 */
	private final static Object TAG_REQUEST_QUEUE = new Object();

	AdView adViewHeader, adViewFooter;
	public LinearLayout layout_ad_header;
	public LinearLayout layout_ad_footer;
	private ADG adgHeader, adgFooter;
	private InterstitialAd interstitialAd;
	private ADGInterstitial adgInterstitial = null;
	/**
	 * Set by the interstitial listener. requestString accepts a download when this flag or
	 * isReady() is true.
	 */
	private Boolean adgInterstitialLoaded = false;

	EditText shareUrlEditText;
	private RequestQueue mRequestQueue;

	/** add banner ads */
	public void ShowAd() {

		// ADG view instace
		layout_ad_header = (LinearLayout) findViewById(R.id.layout_ad_header);
		// The header and footer banners are set up alike except for location and frame size.
		// Visibility reloads and filler retry are off, so reloads come only from start() in
		// onResume and from AdListener after a failure.
		adgHeader = new ADG(this);
		adgHeader.setLocationId("29367");
		adgHeader.setAdFrameSize(ADG.AdFrameSize.RECT);
		adgHeader.setAdListener(new AdListener());
		adgHeader.setReloadWithVisibilityChanged(false);
		adgHeader.setFillerRetry(false);
		layout_ad_header.addView(adgHeader);

		layout_ad_footer = (LinearLayout) findViewById(R.id.layout_ad_footer);
		adgFooter = new ADG(this);
		adgFooter.setLocationId("29368");
		adgFooter.setAdFrameSize(ADG.AdFrameSize.LARGE);
		adgFooter.setAdListener(new AdListener());
		adgFooter.setReloadWithVisibilityChanged(false);
		adgFooter.setFillerRetry(false);
		layout_ad_footer.addView(adgFooter);

		// Only the first call builds the interstitial, but the preload below runs on every call,
		// and onResume preloads again.
		if (adgInterstitial == null) {
			adgInterstitial = new ADGInterstitial(this);
			adgInterstitial.setLocationId("29369");
			adgInterstitial
					.setAdListener(new ADGInterstitialListener() {
						@Override
						public void onReceiveAd() {
							// A failed load resets this to false, leaving requestString to rely on
							// isReady() alone.
							adgInterstitialLoaded = true;
							Log.d("ADG", "onReceiveAd");
						}
						@Override
						public void onFailedToReceiveAd(ADGConsts.ADGErrorCode error) {
							adgInterstitialLoaded = false;
							Log.d("ADG",
									"onFailedToReceiveAd");
						}
						@Override
						public void onCloseInterstitial() {
							Log.d("ADG","onCloseInterstitial");
						}
						@Override
						public void onOpenUrl() {
							Log.d("ADG", "onOpenUrl");
						}
					});
		}
		adgInterstitial.preload();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		shareUrlEditText = (EditText) findViewById(R.id.shareUrlEditText);
		// ShowAd needs the content view set above, because it looks up the ad containers with
		// findViewById.
		ShowAd();	

		/* Get the default Tracker for this application. */
   	 	/* Google Analytics Trace */
		MyApplication application = (MyApplication) getApplication();
		application.getTracker();
		// One queue serves the activity's lifetime and is built on the application context. onStop
		// cancels its tagged requests and onDestroy stops it.
		mRequestQueue = Volley.newRequestQueue(this.getApplicationContext());

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// When the activity is opened with a data URI, such as a shared link, that text fills the
		// field so the user only has to tap download.
		if (uri != null) {
			shareUrlEditText.setText(uri.toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The rate dialog shows only if the user has never tapped rate and has not chosen not to
		// be asked, and only from the second launch on. For example, a launch count of 1 returns
		// false.
		RmpAppirater.appLaunched(this, new RmpAppirater.ShowRateDialogCondition() {
			@Override
			public boolean isShowRateDialog(long appLaunchCount,
					long appThisVersionCodeLaunchCount, long firstLaunchDate,
					int appVersionCode, int previousAppVersionCode,
					Date rateClickDate, Date reminderClickDate,
					boolean doNotShowAgain) {
				// set the conditions to show a rate dialog here
				return (rateClickDate == null) && !doNotShowAgain
						&& appLaunchCount >= 2;
			}
		}, new RmpAppirater.Options("Tell me what you think",
				 "Would you mind taking a moment to rate it? Thanks for your support!",
				"Yes, Rate This App", 
				"Remind me later", 
				"No, Thanks"));

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adgHeader != null) {
			adgHeader.stop();
		}
		if (adgFooter != null) {
			adgFooter.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adgHeader != null) {
			adgHeader.start();
		}
		if (adgFooter != null) {
			adgFooter.start();
		}
		// Preloading on each resume gives the interstitial shown after a download a fresh chance
		// to be ready.
		if (adgInterstitial != null) {
			adgInterstitial.preload();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		adgInterstitial.dismiss();

		// Cancelling by tag means no pending page request delivers a response, so no toast or
		// interstitial follows the stop.
		mRequestQueue.cancelAll(TAG_REQUEST_QUEUE);

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		adgHeader.destroyAdView();
		adgFooter.destroyAdView();
		adgInterstitial.destroyDrawingCache();
		mRequestQueue.stop();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void onClickToDownload(View view) {
		String inputUrlStr = shareUrlEditText.getText().toString();
		// With no connection, no request is made and only a toast is shown.
		if (netWorkCheck(getApplicationContext())) {
			requestString(inputUrlStr);
		} else {
			Toast.makeText(this, "No Network Connection!", Toast.LENGTH_LONG)
					.show();
		}
	}

	class AdListener extends ADGListener {
		private static final String _TAG = "ADGListener";

		@Override
		public void onReceiveAd() {
			Log.d(_TAG, "onReceiveAd");
		}

		@Override
		public void onFailedToReceiveAd(ADGConsts.ADGErrorCode error) {
			Log.d(_TAG, "onFailedToReceiveAd");
			// EXCEED_LIMIT and NEED_CONNECTION end retrying. Any other error restarts both
			// banners, not only the one that failed.
			switch (error) {
			case EXCEED_LIMIT:
			case NEED_CONNECTION:
				break;
			default:
				if (adgHeader != null) {
					adgHeader.start();
				}
				if (adgFooter != null) {
					adgFooter.start();
				}
				break;
			}
		}

		@Override
		public void onOpenUrl() {
			Log.d(_TAG, "onOpenUrl");
		}
	};

	/** Returns whether an active network connection is available */
	public boolean netWorkCheck(Context context) {

		boolean mRet = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which leaves the result
		// false.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			mRet = ni.isConnected();
		}

		return mRet;
	}

	public void onClickToShare(View view) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT,"Recommended for Magisto app user! http://goo.gl/akeKFR #MagistoFreeDownloader");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Highly recommended app!!");
		startActivity(shareIntent);
	}

	private long pushDownloadTask(String urlStr, String title, String message,
			boolean wifiOnly) {
		DownloadManager dm = (DownloadManager) getSystemService(
				Context.DOWNLOAD_SERVICE);
		Uri urlUri = Uri.parse(urlStr);
		DownloadManager.Request req = new DownloadManager.Request(urlUri);

		// The saved name is the title with slashes replaced plus ".mp4", placed in the public
		// Downloads folder. For example, the title "Trip/2" becomes "Trip_2.mp4".
		StringBuffer buf = new StringBuffer();
		buf.append(toFileName(title));
		buf.append(".mp4");
		req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				buf.toString());

		if ((title != null) && (title.length() > 0)) {
			req.setTitle(title);
		} else {
			req.setTitle(title);
		}

		if ((message != null) && (message.length() > 0)) {
			req.setDescription(message);
		}

		// The only caller passes false, which allows both Wi-Fi and mobile networks.
		if (wifiOnly) {
			req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		} else {
			req.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		}

		// Returns the DownloadManager id of the queued download; requestString ignores it.
		return dm.enqueue(req);
	}

	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		// Both slash kinds are replaced so that the title adds no subfolder to the destination
		// path.
		return name.replace('/', '_').replace('\\', '_');
	}

	private void requestString(String inputUrlStr) {
		// A download is refused until the interstitial is loaded or ready, because each outcome
		// below ends by showing it.
		if (!adgInterstitialLoaded && !adgInterstitial.isReady()) {
			Toast.makeText(getApplicationContext(),
					"Initializing, please wait... ", Toast.LENGTH_LONG).show();
		} else {
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				inputUrlStr, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							String movieTitleStr = getMovieTitle(response);
							String movieIdStr = getMovieID(response);
							// getMovieID returns "" rather than null when the page has no
							// "video/..." link, and in that case no download starts.
							if (!movieIdStr.equals("")) {
								// The id is appended straight to the API base, so "abc123" gives
								// an address ending in "download/abc123". The page title serves as
								// both the download title and its description.
								pushDownloadTask(
										MAGISTO_DOWNLOAD_API_URL_STRING
												+ movieIdStr, movieTitleStr,
										movieTitleStr, false);
								Toast.makeText(getApplicationContext(),
										"Success : Start Download...",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(),
										"Error : please check URL",
										Toast.LENGTH_LONG).show();
							}
							displayInterstitial();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),
								"Error : please check URL", Toast.LENGTH_LONG)
								.show();
						displayInterstitial();
					}
				});

		stringRequest.setTag(TAG_REQUEST_QUEUE);
		mRequestQueue.add(stringRequest);
		mRequestQueue.start();
		}
	}

	private String getMovieTitle(String body) {
		// Falls back to "untitled" when the page has no title element on a single line.
		String retStr = "untitled";

		// Group 3 is the text between the tags. Without DOTALL, ".*?" does not cross line breaks,
		// so a title split over lines is not found.
		String searchStr = "((<title>)(.*?)(</title>))";
		Pattern p = Pattern.compile(searchStr);
		Matcher m = p.matcher(body);
		if (m.find()) {
			// Removes the first occurrence of the fixed "Video | " prefix text, so "... Video |
			// Beach Day" becomes "Beach Day".
			retStr = m.group(3).replaceFirst("Magisto Video \\| ", "");
		}

		return retStr;
	}

	private String getMovieID(String body) {
		String retStr = "";

		// The pattern has four groups, so groupCount() is 4 and group(3) is the text between
		// "video/" and "\">". The lazy ".*?" stops at the first "\">" after it, so a line of
		// video/abc123"><img src="x"> gives "abc123".
		String searchStr = "((video/)(.*?)(\">))";
		Pattern p = Pattern.compile(searchStr);
		Matcher m = p.matcher(body);
		if (m.find()) {
			if (m.groupCount() > 3) {
				retStr = m.group(3);
			}
		}

		return retStr;
	}

	public void displayInterstitial() {
		// Called after every response and error of the page request, once requestString has found
		// the ad loaded or ready.
		adgInterstitial.show();
	}
}
