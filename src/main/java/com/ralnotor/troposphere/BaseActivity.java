/*
 * Base activity that starts the app from onCreate through a hook that subclasses implement.
 */
package com.ralnotor.troposphere;

import android.os.Bundle;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
  @LayoutRes int layoutResId = R.layout.main;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so the hook can rely on the activity being created.
    startApp();
  }

  /**
   * Package-private, so only subclasses in this package can implement it.
   */
  abstract void startApp();
}
