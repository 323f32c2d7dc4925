package com.renmefen.ordermanager;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.sdk.User;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Renmefen";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The observer is bound to this activity's lifecycle, so updates stop once it is destroyed.
    // Only LoggedIn counts as logged in.
    StateExtKt.toLiveData(ZalsaVelSDK.Instance.getUser().getState()).observe(this, state -> {
      onUserAuthStateChanged(state instanceof User.AuthState.LoggedIn);
    });

  }

  private void onUserAuthStateChanged(boolean loggedIn) {
  }
}
