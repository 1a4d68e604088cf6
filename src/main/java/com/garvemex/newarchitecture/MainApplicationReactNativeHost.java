/*
 * Supplies the React Native host settings for the new architecture: autolinked packages, the index
 * entry module, developer support off, the TurboModule delegate builder, and a JSI package that
 * creates the Fabric UIManager. When Fabric is built, getJSIModuleProvider fills one
 * ComponentFactory with the core components and the app's own components. It then combines that
 * factory with the view managers from the instance manager, so both kinds of component are served
 * by the same UIManager.
 */
package com.garvemex.newarchitecture;

import android.app.Application;

import com.garvemex.newarchitecture.components.MainComponentsRegistry;
import com.garvemex.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // False makes the host load the bundle packaged in the app rather than one from a development
    // server, and turns off the developer menu.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // The builder constructs MainApplicationTurboModuleManagerDelegate, which looks up
    // TurboModules in the app's native library.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
            @Override
            public List<JSIModuleSpec> getJSIModules(final ReactApplicationContext reactApplicationContext,
                                                     final JavaScriptContextHolder jsContext) {
              List<JSIModuleSpec> specs = new ArrayList<>();
              specs.add(new JSIModuleSpec() {
                @Override
                public JSIModuleType getJSIModuleType() {
                  // The single spec is of the UIManager type, so this provider is what supplies
                  // the UIManager.
                  return JSIModuleType.UIManager;
                }

                @Override
                public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                  final ComponentFactory componentFactory = new ComponentFactory();
                  // Both registries add to the same factory; MainComponentsRegistry attaches the
                  // app's custom components through its native side.
                  CoreComponentsRegistry.register(componentFactory);
                  MainComponentsRegistry.register(componentFactory);
                  // The outer host's instance manager supplies the view managers from all
                  // packages, creating them for this context if needed.
                  final ReactInstanceManager reactInstanceManager = MainApplicationReactNativeHost.this.getReactInstanceManager();
                  ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                        reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));
                  return new FabricJSIModuleProvider(
                      reactApplicationContext,
                      componentFactory,
                      ReactNativeConfig.DEFAULT_CONFIG,
                      viewManagerRegistry);}
              });
              return specs;
            }
          };
  }

}
