/*
 * Hands React Native two native modules and two view managers through its package interface. The
 * host calls each method when it sets up a React context, and each call builds new instances.
 */
package com.belvatix.lib;

import com.belvatix.lib.scrollview.ReactScrollViewManager;
import com.belvatix.lib.view.ReactViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the library's native modules and its view managers, which replace React Native's
 * "RCTView" and "RCTScrollView".
 */
public class BelvatixAppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Both modules are built on the same application context that the host passes in.
        return Arrays.asList(new BelvatixAppModule(reactContext), new TextSelectionMenuModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new ReactViewManager(), new ReactScrollViewManager());
    }
}
