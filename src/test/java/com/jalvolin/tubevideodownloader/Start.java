/*
 * Starts Main through Harness, answers any opening dialog with its positive button, and idles the
 * main looper until Main reports no download running or a minute passes. It then prints the button
 * labels, each row's name, info and progress, any dialog still showing and the saved files.
 */
package com.jalvolin.tubevideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Main in Robolectric, with a VIEW intent for -Durl when given, presses the save-as
 * dialog's Download button, waits while downloads run and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    Main main = Harness.start(System.getProperty("url"));
    AlertDialog dialog = Harness.dialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle());
      Harness.answer(null, DialogInterface.BUTTON_POSITIVE);
    }
    // The 60000 ms deadline bounds the loop, so a download that never ends cannot hang the run.
    long end = System.currentTimeMillis() + 60000;
    do {
      // Idling the main looper runs the UI updates that downloads post, and the 50 ms sleep gives
      // them time between checks.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    } while (main.isDownloading() && System.currentTimeMillis() < end);
    // One final idle flushes updates posted after the last isDownloading check.
    shadowOf(Looper.getMainLooper()).idle();
    // The buttons are reached as the children of btnFolder's parent. Each child is cast to Button,
    // so any other view type in that parent would throw.
    ViewGroup buttons = (ViewGroup) main.findViewById(R.id.btnFolder).getParent();
    for (int i = 0; i < buttons.getChildCount(); i++) {
      System.out.println("Button: " + ((Button) buttons.getChildAt(i)).getText());
    }
    LinearLayout rows = (LinearLayout) main.findViewById(R.id.linearDownload);
    for (int i = 0; i < rows.getChildCount(); i++) {
      TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.txtName);
      System.out.println("Row: " + name.getText() + " | " + Harness.info(main, i) + " | " + Harness.progress(main, i));
    }
    // The dialog is looked up again so that one still showing after the downloads is printed.
    dialog = Harness.dialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle());
    }
    for (File file : Utils.getFolderDownload().listFiles()) {
      System.out.println("File: " + file.getName() + " " + file.length() + " bytes");
    }
  }
}
