// Stand-in for Capacitor's PluginCall (see README).
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final Bridge bridge;
  private final String callbackId;
  private final JSONObject options;

  PluginCall(Bridge bridge, String callbackId, JSONObject options) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.options = options;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = options.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = options.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    send(true, "data", data);
  }

  public void reject(String message) {
    send(false, "error", new JSObject().put("message", message));
  }

  private void send(boolean success, String key, JSObject value) {
    bridge.send(new JSObject().put("callbackId", callbackId).put("success", Boolean.valueOf(success)).put(key, value));
  }
}
