/*
 * Drives MainActivity under Robolectric against a local HttpServer whose every path returns
 * whatever string the field page holds. download() sets that page, points the activity's URL field
 * at the server, clicks Download and waits for a toast. The tests then read the outcome from
 * Robolectric shadows: requests queued with DownloadManager, started intents, and the latest
 * dialog or toast. Each test gets a fresh server and fresh counters through the @Before and @After
 * methods.
 */
package net.evnedex.magistofreedownloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Has the title text "a/b" and a link to "/video/xyz9". The tests expect these to give the
	 * download URI ending in xyz9, the title "a/b" and the file name a_b.mp4.
	 */
	private static final String VIDEO_PAGE = "<title>Magisto Video | a/b</title>\n<a href=\"/video/xyz9\">";

	private HttpServer server;
	/**
	 * Set by download() before each click, and read by the handler when a request arrives.
	 */
	private String page;
	/**
	 * Incremented on the server's own thread, so it is atomic; it also gives each served URL a
	 * distinct path.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which download() reads back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = page.getBytes(UTF_8);
			// The length is the UTF-8 byte count, not the character count, so the declared length
			// matches the bytes written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private static MainActivity launch(Intent intent) {
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static View button(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView()
				.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Returns the first view whose text matches the string resource, and throws
		// IndexOutOfBoundsException if none does.
		return found.get(0);
	}

	/** Serves the page, taps Download on its URL (or on the URL given) and returns the toast shown. */
	private String download(MainActivity activity, String pageOrUrl) throws Exception {
		page = pageOrUrl;
		// Text starting with "<" is served as a page, and the field gets a server URL whose path
		// is the current hit count (e.g. "/2" after two requests). Any other text, including "",
		// goes into the field as the URL itself.
		activity.shareUrlEditText.setText(pageOrUrl.startsWith("<")
				? "http://127.0.0.1:" + server.getAddress().getPort() + "/" + hits.get() : pageOrUrl);
		int shown = ShadowToast.shownToastCount();
		button(activity, R.string.download).performClick();
		// Waits up to 1000 turns of 10 ms, about 10 s, for the toast count to rise. If no toast
		// comes, it returns the older latest toast, or null.
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(10);
			// Idling the main looper each turn lets work posted to the main thread run, such as
			// the toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static ShadowDownloadManager downloads(Activity activity) {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void startsFromTheLauncher() throws Exception {
		// Taking the launch intent from the package manager checks the manifest's launcher entry,
		// not just MainActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent()
				.getClassName()).asSubclass(Activity.class), launcher).setup().get();
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertTrue(activity.findViewById(R.id.shareUrlEditText).isShown());
		assertTrue(button(activity, R.string.download).isShown());
		assertTrue(button(activity, R.string.share).isShown());
	}

	@Test
	public void opensWithALink() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.magisto.com/video/xyz9"));
		// Checks that the manifest routes VIEW intents for this URL to MainActivity.
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertEquals("https://www.magisto.com/video/xyz9", launch(view).shareUrlEditText.getText().toString());
	}

	@Test
	public void downloadsTheVideoOfAPage() throws Exception {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("Success : Start Download...", download(activity, VIDEO_PAGE));
		assertEquals(1, downloads(activity).getRequestCount());
		DownloadManager.Request request = downloads(activity).getRequest(0);
		assertEquals(Uri.parse("http://www.magisto.com/api/download/xyz9"), shadowOf(request).getUri());
		assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/a_b.mp4"));
		assertEquals("a/b", shadowOf(request).getTitle());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The page has no newline and a second <title> inside an svg after the first one. The same
		// URI and the title "a/b" are still expected.
		download(activity, VIDEO_PAGE.replace("\n", "") + "<img src=\"x\"><svg><title>i</title></svg>");
		assertEquals(Uri.parse("http://www.magisto.com/api/download/xyz9"), shadowOf(downloads(activity).getRequest(1)).getUri());
		assertEquals("a/b", shadowOf(downloads(activity).getRequest(1)).getTitle());
	}

	@Test
	public void downloadErrorsShowAToastAndRequestNothing() throws Exception {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		// A page with a title but no video link gives the error, as does the empty URL on the next
		// line.
		assertEquals("Error : please check URL", download(activity, "<title>a</title>"));
		assertEquals("Error : please check URL", download(activity, ""));
		// A null active network makes the activity report no connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		int served = hits.get();
		assertEquals("No Network Connection!", download(activity, VIDEO_PAGE));
		// An unchanged hit count shows the page was never fetched without a network.
		assertEquals(served, hits.get());
		// None of the three failed attempts may queue a request.
		assertEquals(0, downloads(activity).getRequestCount());
	}

	@Test
	public void sharesTheRecommendation() {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		button(activity, R.string.share).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Recommended"));
		assertEquals("Highly recommended app!!", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void promptsForARatingFromTheSecondStartUntilNoThanks() {
		launch(new Intent(Intent.ACTION_MAIN));
		// No rating dialog appears on the first start.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tell me what you think", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the click's work that was posted to the main looper run before the next launch.
		shadowOf(Looper.getMainLooper()).idle();
		launch(new Intent(Intent.ACTION_MAIN));
		// The latest dialog is still the old one, so the third start opened no new prompt after
		// the negative choice.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void runsTheAdsAndAnalyticsLifecycle() {
		// Asserts nothing; passes as long as no lifecycle step throws.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume().pause().stop().destroy();
	}
}
