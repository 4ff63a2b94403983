/*
 * Robolectric tests for MainActivity's start-up and its scan entry points. start builds and sets
 * up the activity. loadedLater checks that a scan URL is loaded only after 150 ms on the main
 * looper, not at once. The tests cover clearing the web cache once per stored asset version,
 * loading the scan route from a launch intent and from a later new intent, and both home-screen
 * widgets starting MainActivity with the scan extra.
 */
package app.ixnenia.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The route the page must reach when a scan is requested, compared as an exact string.
   */
  private static final String SCAN_URL = "https://ixnenia.local/index.html?route=scan&camera=1";

  private static ActivityController<MainActivity> start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private static ShadowWebView webView(ActivityController<MainActivity> main) {
    return shadowOf(main.get().getBridge().getWebView());
  }

  private static Intent scan() {
    return new Intent().putExtra(MainActivity.EXTRA_LAUNCH_SCAN, true);
  }

  /** What the WebView loads 150 ms on, having loaded nothing before. */
  private static String loadedLater(ActivityController<MainActivity> main) {
    // Failing here means the URL was loaded at once rather than after the delay.
    assertNull(webView(main).getLastLoadedUrl());
    // Advancing the paused main looper by 150 ms runs the tasks posted for that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    return webView(main).getLastLoadedUrl();
  }

  @Test
  public void startBuildsTheBridgeAndClearsTheWebCacheOncePerAssetVersion() {
    MainActivity first = start(new Intent()).get();
    ShadowWebView webView = shadowOf(first.getBridge().getWebView());
    // The bridge's WebView must be the first child of the content view.
    assertSame(webView, shadowOf(((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0)));
    // The cache clear and the reload happen only after the queued main-thread tasks run.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(webView.wasClearCacheCalled());
    assertEquals(1, webView.getReloadInvocations());
    // A second start finds the version already recorded and leaves the cache alone.
    assertFalse(webView(start(new Intent())).wasClearCacheCalled());
    // Overwriting the stored version with another value makes the next start clear the cache
    // again; commit writes synchronously, so the new activity sees it.
    first.getSharedPreferences("ixnenia_build", 0).edit().putString("web_asset_version", "7.77").commit();
    assertTrue(webView(start(new Intent())).wasClearCacheCalled());
  }

  @Test
  public void scanRequestLoadsTheScanRouteOnColdStartAndAsNewIntent() {
    ActivityController<MainActivity> cold = start(scan());
    assertEquals(SCAN_URL, loadedLater(cold));
    // The extra is removed once it has been used.
    assertFalse(cold.get().getIntent().hasExtra(MainActivity.EXTRA_LAUNCH_SCAN));
    ActivityController<MainActivity> running = start(new Intent());
    // A new intent without the extra loads nothing.
    assertNull(loadedLater(running.newIntent(new Intent())));
    assertEquals(SCAN_URL, loadedLater(running.newIntent(scan())));
  }

  @Test
  public void eachScanWidgetShowsItsLayoutAndATapOpensTheScan() {
    showAndTap(ScanWidgetProvider.class, R.layout.widget_scan, R.id.widget_scan_root);
    showAndTap(ScanWidgetSquareProvider.class, R.layout.widget_scan_square, R.id.widget_scan_square_root);
  }

  private static void showAndTap(Class<? extends AppWidgetProvider> provider, int layout, int root) {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    // createWidget runs the provider for a new widget id, and getViewFor inflates the views it
    // set.
    View view = widgets.getViewFor(widgets.createWidget(provider, layout));
    assertEquals(root, view.getId());
    view.performClick();
    // The tap must start MainActivity with the scan extra set.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra(MainActivity.EXTRA_LAUNCH_SCAN, false));
  }
}
