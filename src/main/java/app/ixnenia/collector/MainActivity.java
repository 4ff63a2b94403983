package app.ixnenia.collector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  public static final String EXTRA_LAUNCH_SCAN = "app.ixnenia.collector.LAUNCH_SCAN";
  private static final String WEB_ASSET_VERSION = "7.78";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, where the bridge is built.
    registerPlugin(NativeOcrCameraPlugin.class);
    registerPlugin(FileSaverPlugin.class);
    super.onCreate(savedInstanceState);
    // Clear the web cache once per asset version so an older HTML document
    // does not survive an APK update.
    SharedPreferences prefs = getSharedPreferences("ixnenia_build", MODE_PRIVATE);
    // On first launch the stored value is empty, so the cache is always cleared once. Changing
    // WEB_ASSET_VERSION forces one more clear and reload.
    if (!WEB_ASSET_VERSION.equals(prefs.getString("web_asset_version", ""))) {
      getBridge().getWebView().clearCache(true);
      prefs.edit().putString("web_asset_version", WEB_ASSET_VERSION).apply();
      getBridge().getWebView().post(() -> getBridge().getWebView().reload());
    }
    // Cold start from a scan shortcut.
    navigateToScanIfRequested(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    // An already running activity receives later scan requests here instead of through onCreate.
    super.onNewIntent(intent);
    navigateToScanIfRequested(intent);
  }

  private void navigateToScanIfRequested(Intent intent) {
    if (intent == null || !intent.getBooleanExtra(EXTRA_LAUNCH_SCAN, false)) return;
    // Clear the extra to avoid loading the same route again if the intent
    // is delivered again.
    intent.removeExtra(EXTRA_LAUNCH_SCAN);
    Runnable loadScanRoute = () ->
      getBridge().getWebView().loadUrl("https://ixnenia.local/index.html?route=scan&camera=1");
    // The extra has already been removed, so if the bridge is not ready this request is dropped.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // Short delay so the bridge can finish setting up before navigating.
    new Handler(Looper.getMainLooper()).postDelayed(loadScanRoute, 150);
  }

}
