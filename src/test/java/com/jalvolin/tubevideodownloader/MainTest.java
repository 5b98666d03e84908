/*
 * Checks Main's start screen and the path from a link handed to the app to a finished file.
 */
package com.jalvolin.tubevideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Harness {

  @Test
  public void startShowsButtonsAndPostsTheRunningNotification() {
    Main main = start(null);
    int[] ids = {R.id.btnFolder, R.id.btnAdd, R.id.btnClean, R.id.btnConfig, R.id.btnExit};
    // Button labels as Main sets them. adView1 must exist in the layout, and the running
    // notification is posted at start under NOTIFICATION_ALERTA_ID.
    String[] words = {"Folder", "Add", "Clean", "Options", "Exit"};
    for (int i = 0; i < ids.length; i++) {
      assertEquals(words[i], ((Button) main.findViewById(ids[i])).getText().toString());
    }
    assertNotNull(main.findViewById(R.id.adView1));
    NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(manager).getNotification(Main.NOTIFICATION_ALERTA_ID));
  }

  @Test
  public void aLinkHandedToTheAppIsSavedUnderTheProposedName() throws Exception {
    Main main = start(url("/media/clip.mp4"));
    // The Save-as title is the savevideoas word plus a colon, and the proposed name is the last
    // path segment.
    assertEquals("Save video as:", shadowOf(dialog()).getTitle().toString());
    assertEquals("clip.mp4", input().getText().toString());
    answer(null, DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> "Completed".equals(progress(main, 0)));
    // The info line reads size, tab, percent and bytes received in brackets: 65536 bytes show as
    // 64.0 KB at 100%.
    assertEquals("64.0 KB \t100% [64.0 KB]", info(main, 0));
    assertEquals(R.drawable.ic_open, icon(main, 0));
    assertArrayEquals(BODY, read("clip.mp4"));
    // The dot-prefixed temp file is gone once the download completes, and the button shows the
    // open icon.
    assertFalse(new File(Utils.getFolderDownload(), ".clip.mp4").exists());
  }
}
