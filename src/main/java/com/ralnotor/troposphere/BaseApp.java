/*
 * Application base that records its own instance in a static field and tracks whether a
 * Troposphere activity is in the foreground. The constructor sets the instance. attachBaseContext
 * installs MultiDex and registers this object for its own activity lifecycle callbacks. From then
 * on, resume and pause events from any TroposphereActivity set and clear the foreground flag,
 * which callers read through isTropoActivityInForeground.
 */
package com.ralnotor.troposphere;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import androidx.multidex.MultiDex;

public class BaseApp extends Application implements Application.ActivityLifecycleCallbacks {
  private boolean mTropoActivityInForeground;
  private static BaseApp instance;

  {
    // Runs as part of construction, so getInstance returns this object once the framework has
    // created it, and null before that.
    instance = this;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed here because this is the earliest hook, before any code that needs the
    // extra dex files runs.
    MultiDex.install(this);
    registerActivityLifecycleCallbacks(this);
  }

  public static BaseApp getInstance() {
    return instance;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (activity instanceof TroposphereActivity) {
      // Subclasses, such as the app package's own TroposphereActivity, match this check as well.
      mTropoActivityInForeground = true;
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (activity instanceof TroposphereActivity) {
      mTropoActivityInForeground = false;
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  public boolean isTropoActivityInForeground() {
    return mTropoActivityInForeground;
  }
}
