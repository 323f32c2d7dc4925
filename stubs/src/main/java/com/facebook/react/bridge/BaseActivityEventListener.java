/*
 * Stand-in for React Native's BaseActivityEventListener: its four-argument onActivityResult calls
 * the older three-argument one, which does nothing.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    onActivityResult(requestCode, resultCode, data);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }
}
