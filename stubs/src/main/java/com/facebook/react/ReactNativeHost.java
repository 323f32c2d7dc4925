/*
 * Stand-in for React Native's ReactNativeHost: it creates the one ReactApplicationContext and the
 * native modules of the app's packages, which JavaScript would call.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private final List<NativeModule> nativeModules = new ArrayList<>();

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        nativeModules.addAll(reactPackage.createNativeModules(reactContext));
      }
    }
    return reactContext;
  }

  public List<NativeModule> getNativeModules() {
    getReactApplicationContext();
    return nativeModules;
  }
}
