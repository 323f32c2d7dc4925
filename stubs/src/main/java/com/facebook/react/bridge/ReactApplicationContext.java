/*
 * Stand-in for React Native's ReactApplicationContext: it knows the current activity and hands
 * activity results to the listeners that modules add.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * This stub holds the activity strongly, whereas React Native's ReactContext keeps it in a weak
   * reference.
   */
  private Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : listeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
