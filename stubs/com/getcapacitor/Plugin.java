// Stand-in for Capacitor's Plugin (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

public class Plugin {
  BridgeActivity activity;

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** The result goes to this plug-in's @ActivityCallback method callbackName. */
  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    activity.startActivityForResult(intent, result -> {
      try {
        // Only this plug-in's own class is searched, not its superclasses as in Capacitor.
        Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
        if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(callbackName);
        callback.setAccessible(true);
        callback.invoke(this, call, result);
      } catch (ReflectiveOperationException e) {
        call.reject(String.valueOf(e));
      }
    });
  }
}
