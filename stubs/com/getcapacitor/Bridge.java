// Stand-in for Capacitor's Bridge (see README).
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> type : pluginClasses) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.activity = activity;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
  }

  public WebView getWebView() {
    return webView;
  }

  /** The page's call: {callbackId, pluginId, methodName, options}. */
  @JavascriptInterface
  public void postMessage(String message) throws JSONException {
    JSONObject json = new JSONObject(message);
    JSONObject options = json.optJSONObject("options");
    PluginCall call = new PluginCall(this, json.getString("callbackId"), options == null ? new JSONObject() : options);
    Plugin plugin = plugins.get(json.getString("pluginId"));
    String methodName = json.getString("methodName");
    // This stub runs plug-in methods on the UI thread, at once when already on it; Capacitor runs
    // them on its own background plug-in thread.
    activity.runOnUiThread(() -> {
      try {
        Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) call.reject("not implemented");
        else method.invoke(plugin, call);
      } catch (ReflectiveOperationException e) {
        call.reject(e instanceof InvocationTargetException ? String.valueOf(e.getCause()) : "not implemented");
      }
    });
  }

  void send(JSObject answer) {
    webView.evaluateJavascript("window.Capacitor.fromNative(" + answer + ")", null);
  }
}
