/*
 * Drives Main in Robolectric, opens Options through the intent that Main's config button records,
 * and checks the five preferences against Main's defaults. It then edits notifications and
 * download mode and runs pause then resume on Main's controller. Notification counts and row
 * status text show whether Main picked up each change. The helpers url, info, progress, waitFor
 * and requests come from Harness.
 */
package com.jalvolin.tubevideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Options, opened from Main's Options button, and Main applying it on return. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends Harness {

  @Test
  public void optionsShowMainsDefaultsAndMainAppliesChangesOnResume() throws Exception {
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    Main main = controller.get();
    main.findViewById(R.id.btnConfig).performClick();
    // Robolectric only records the started intent, so Options is built from that intent here,
    // giving it the same extras a real launch would pass.
    Options options = Robolectric.buildActivity(Options.class, shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals(5, options.getPreferenceScreen().getPreferenceCount());
    ListPreference mode = (ListPreference) options.findPreference("opt_downloadmode");
    assertEquals("simultaneous", mode.getValue());
    assertEquals("10", ((EditTextPreference) options.findPreference("opt_maximumdownloads")).getText());
    assertEquals("1024", ((EditTextPreference) options.findPreference("opt_buffersize")).getText());
    assertTrue(((CheckBoxPreference) options.findPreference("opt_confirmexit")).isChecked());
    CheckBoxPreference notifications = (CheckBoxPreference) options.findPreference("opt_notifications");
    assertTrue(notifications.isChecked());

    NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications.setChecked(false);
    // Each pause and resume pair is what makes Main apply the edited preference. With
    // notifications unchecked, the manager must then hold zero notifications.
    controller.pause().resume();
    assertEquals(0, shadowOf(manager).size());
    notifications.setChecked(true);
    controller.pause().resume();
    // Re-checking the box and resuming again must post exactly one notification.
    assertEquals(1, shadowOf(manager).size());

    mode.setValue("queue");
    controller.pause().resume();
    main.download(url("/slow/a.mp4"));
    main.download(url("/slow/b.mp4"));
    // Once queue mode is applied, the second download (row 1) must wait behind the first instead
    // of starting.
    assertEquals("Waiting in queue", info(main, 1));
    mode.setValue("simultaneous");
    controller.pause().resume();
    // Switching back to simultaneous and resuming must release the waiting row without a new
    // download call.
    assertNotEquals("Waiting in queue", info(main, 1));
    waitFor(() -> "Completed".equals(progress(main, 0)) && "Completed".equals(progress(main, 1)));
    // Two requests in total show each file was fetched once, even though row 1 waited first.
    assertEquals(2, requests.size());
  }
}
