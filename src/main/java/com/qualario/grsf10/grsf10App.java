/*
 * Application subclass that keeps the base setup and adds crash reporting.
 */
package com.qualario.grsf10;

import com.crashlytics.android.Crashlytics;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import io.fabric.sdk.android.Fabric;

public class grsf10App extends BaseApp {

  @Override
  public void onCreate() {
    super.onCreate();
    // The crash appender is registered on the root logger by class name, and Fabric starts after
    // that, once super.onCreate has run.
    TropoLogger.addAppender("ROOT.crash", "com.ralnotor.troposphere.crashlytics.CrashlyticsAppender");
    Fabric.with(this, new Crashlytics());
  }
}
