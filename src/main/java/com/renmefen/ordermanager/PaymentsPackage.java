/*
 * Gives React Native one native module: each time the bridge asks for modules, it builds a new
 * ZalsaVelRN bound to the given React context.
 */
package com.renmefen.ordermanager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Offers the "Payments" module to JavaScript.
 */
public class PaymentsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new ZalsaVelRN(reactContext));
    }
}
