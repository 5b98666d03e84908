/*
 * Shows the preference screen inflated from R.xml.options, and PreferenceActivity saves each
 * change to the default shared preferences.
 */
package com.jalvolin.tubevideodownloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores the options in the default shared preferences under the keys Main reads.
 */
public class Options extends PreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.options);
  }
}
