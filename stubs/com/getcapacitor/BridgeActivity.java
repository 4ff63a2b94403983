// Stand-in for Capacitor's BridgeActivity (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  private Bridge bridge;
  private Consumer<ActivityResult> pendingResult;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    bridge = new Bridge(this, webView, plugins);
    setContentView(webView);
  }

  public Bridge getBridge() {
    return bridge;
  }

  /**
   * Keeps one pending callback under request code 1, replaced by any later launch; Capacitor
   * registers a result launcher per plug-in.
   */
  void startActivityForResult(Intent intent, Consumer<ActivityResult> callback) {
    pendingResult = callback;
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Consumer<ActivityResult> callback = pendingResult;
    pendingResult = null;
    if (callback != null) callback.accept(new ActivityResult(resultCode, data));
  }
}
