/*
 * Drives Main end to end against the local server from Harness. Each test starts the activity,
 * adds downloads and idles the main looper. It then checks each row's bar text, info line and
 * button icon, the bytes in the download folder, and the request log. Preferences are written
 * before start so that Main sees the download mode and the exit choice.
 */
package com.jalvolin.tubevideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads through Main: add, progress, pause, resume, cancel, restart, delete, open, clean, queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends Harness {

  /**
   * The same store Options writes to. Tests set opt_downloadmode or opt_confirmexit here with
   * commit, so the value is in place before Main reads it.
   */
  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /**
   * A removed row keeps its place in linearDownload with no children, so later indices never
   * shift; a live row has 3 children.
   */
  static int children(Main main, int i) {
    return ((ViewGroup) row(main, i)).getChildCount();
  }

  @Test
  public void addButtonDownloadsATypedUrlAndAsksAgainForABadOne() throws Exception {
    Main main = start(null);
    main.findViewById(R.id.btnAdd).performClick();
    AlertDialog first = dialog();
    assertEquals("Add download", shadowOf(first).getTitle().toString());
    // The text has no scheme, so the toast says the URL is incorrect and a fresh Add dialog
    // replaces the first one.
    answer("127.0.0.1/song.mp3", DialogInterface.BUTTON_POSITIVE);
    assertEquals("URL incorrect", ShadowToast.getTextOfLatestToast());
    assertNotSame(first, dialog());
    assertEquals("Add download", shadowOf(dialog()).getTitle().toString());
    // A valid URL starts at once, with no Save-as dialog, and the whole body lands in song.mp3.
    answer(url("/files/song.mp3"), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> "Completed".equals(progress(main, 0)));
    assertArrayEquals(BODY, read("song.mp3"));
  }

  @Test
  public void saveAsRefusesBadOrTakenNamesAndSkipsYoutubeAndGoogleLinks() throws Exception {
    File folder = Utils.getFolderDownload();
    // clip.mp4 exists and .part.mp4 stands for an unfinished download, so both names count as
    // taken and the proposal becomes clip(1).mp4.
    new File(folder, "clip.mp4").createNewFile();
    new File(folder, ".part.mp4").createNewFile();
    Main main = start(null);
    main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/clip.mp4"))));
    assertEquals("clip(1).mp4", input().getText().toString());
    String incorrect = "The file name is incorrect. Change the file name";
    // Each case gives the typed name, the name left in the field and the toast. A blank name
    // restores the proposal, "-.-" is refused but left as typed, and both a real file and a
    // dot-prefixed temp file block a name.
    String[][] cases = {{" ", "clip(1).mp4", incorrect}, {"-.-", "-.-", incorrect},
        {"clip.mp4", "clip.mp4", "clip.mp4 already exists. Change the file name"},
        {"part.mp4", "part.mp4", "part.mp4 already exists. Change the file name"}};
    for (String[] c : cases) {
      answer(c[0], DialogInterface.BUTTON_POSITIVE);
      assertEquals(c[2], ShadowToast.getTextOfLatestToast());
      assertEquals(c[1], input().getText().toString());
    }
    answer(null, DialogInterface.BUTTON_NEGATIVE);
    AlertDialog last = dialog();
    // Links to these hosts are dropped: no new dialog opens and no row is added.
    for (String link : new String[] {"http://www.youtube.com/v.mp4", "http://youtu.be/v.mp4", "http://google.com/v.mp4"}) {
      main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
    assertSame(last, dialog());
    assertNull(row(main, 0));
    // Numbering skips temp names too, so with .clip(1).mp4 present the next free name is
    // clip(2).mp4. A URL with no file part gets video.mp4, and then video_1.mp4 once that name
    // exists.
    new File(folder, ".clip(1).mp4").createNewFile();
    assertEquals("clip(2).mp4", ListDownload.getFilename(url("/clip.mp4")));
    assertEquals("video.mp4", ListDownload.getFilename(url("/watch?v=1")));
    new File(folder, "video.mp4").createNewFile();
    assertEquals("video_1.mp4", ListDownload.getFilename(url("/watch?v=1")));
  }

  @Test
  public void queueModeAndOldSdksRunOneDownloadAtATime() throws Exception {
    // In queue mode the second row shows Waiting in queue while the slow first one runs.
    prefs().edit().putString("opt_downloadmode", "queue").commit();
    Main main = start(null);
    main.download(url("/slow/a.mp4"));
    main.download(url("/b.mp4"));
    assertEquals("Waiting in queue", info(main, 1));
    waitFor(() -> "Completed".equals(progress(main, 1)));
    assertEquals(Arrays.asList("/slow/a.mp4", "/b.mp4"), requests);
    prefs().edit().putString("opt_downloadmode", "simultaneous").commit();
    // Simultaneous mode with SDK_VERSION 3 still queues: d waits behind c and is the fourth
    // request.
    main.SDK_VERSION = 3;
    main.download(url("/slow/c.mp4"));
    main.download(url("/d.mp4"));
    assertEquals("Waiting in queue", info(main, 3));
    waitFor(() -> "Completed".equals(progress(main, 3)));
    assertEquals("/d.mp4", requests.get(3));
  }

  @Test
  public void rowActionsCancelRestartOpenCleanAndDelete() throws Exception {
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    Main main = start(null);
    main.download(url("/slow/a.mp4"));
    waitFor(() -> info(main, 0).contains("%"));
    View button = row(main, 0).findViewById(R.id.btnPause);
    // While a download runs, the row's single button cancels it: the bar says Cancelled and the
    // icon turns to play.
    button.performClick();
    assertEquals("Cancelled", progress(main, 0));
    waitFor(() -> icon(main, 0) == R.drawable.ic_play);
    // Pressed again, the button restarts from zero, and the log holds two plain requests with no
    // Range, unlike a resume.
    button.performClick();
    waitFor(() -> "Completed".equals(progress(main, 0)));
    assertEquals(Arrays.asList("/slow/a.mp4", "/slow/a.mp4"), requests);
    assertArrayEquals(BODY, read("a.mp4"));
    // Once the download completes, the same button opens the file with ACTION_VIEW, its file Uri
    // and the mp4 type registered above.
    button.performClick();
    Intent view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.fromFile(new File(Utils.getFolderDownload(), "a.mp4")), view.getData());
    assertEquals("video/mp4", view.getType());
    choose(main, 0, "Clean");
    assertEquals(0, children(main, 0));

    main.download(url("/slow/b.mp4"));
    waitFor(() -> info(main, 1).contains("%"));
    // Deleting a running download empties its row and removes its .b.mp4 temp file.
    choose(main, 1, "Delete");
    assertEquals(0, children(main, 1));
    assertFalse(new File(Utils.getFolderDownload(), ".b.mp4").exists());
  }

  @Test
  public void pauseThenResumeGoesOnWithARangeRequestOrStartsOverWhenRangeIsIgnored() throws Exception {
    Main main = start(null);
    main.download(url("/slow/p.mp4"));
    waitFor(() -> info(main, 0).contains("%"));
    // Pause stops the transfer but keeps the dot-prefixed temp file partly filled.
    main.pause(0);
    waitFor(() -> "Paused".equals(progress(main, 0)));
    long kept = new File(Utils.getFolderDownload(), ".p.mp4").length();
    assertTrue(kept > 0 && kept < BODY.length);
    row(main, 0).findViewById(R.id.btnPause).performClick();
    waitFor(() -> "Completed".equals(progress(main, 0)));
    // Resume asks for the rest. With kept at 20480 the request is "bytes=20480-", the server sends
    // the remaining 45056 bytes, and appending them gives the whole body.
    assertEquals("/slow/p.mp4 bytes=" + kept + "-", requests.get(1));
    assertArrayEquals(BODY, read("p.mp4"));
    // Under /whole/ the server ignores Range and resends all 65536 bytes. The file still matches,
    // so the client must start over instead of appending.
    main.download(url("/slow/whole/q.mp4"));
    waitFor(() -> info(main, 1).contains("%"));
    main.pause(1);
    waitFor(() -> "Paused".equals(progress(main, 1)));
    main.resume(1);
    waitFor(() -> "Completed".equals(progress(main, 1)));
    assertArrayEquals(BODY, read("q.mp4"));
  }

  @Test
  public void aFailingDownloadSaysSoOffersRestartAndDeleteAndFreesItsSlot() throws Exception {
    // A 404 and a refused connection on port 1 both end as Cannot download, yet c still completes,
    // so a failure frees its queue slot.
    prefs().edit().putString("opt_downloadmode", "queue").commit();
    Main main = start(null);
    main.download(url("/missing/a.mp4"));
    main.download("http://127.0.0.1:1/b.mp4");
    main.download(url("/c.mp4"));
    waitFor(() -> "Cannot download".equals(info(main, 0)) && "Cannot download".equals(info(main, 1))
        && "Completed".equals(progress(main, 2)));
    assertEquals(Arrays.asList("Restart", "Delete"), menu(main, 0));
  }

  @Test
  public void cleanRemovesOnlyTheTickedKindsOfRows() throws Exception {
    Main main = start(null);
    main.download(url("/done.mp4"));
    main.download(url("/missing/e.mp4"));
    main.download(url("/slow/c.mp4"));
    main.download(url("/slow/r.mp4"));
    waitFor(() -> "Completed".equals(progress(main, 0)) && "Cannot download".equals(info(main, 1))
        && info(main, 2).contains("%"));
    main.cancel(2);
    waitFor(() -> icon(main, 2) == R.drawable.ic_play);
    // Ticking completed and erroneous empties rows 0 and 1 only; the cancelled and running rows
    // keep their 3 children.
    clean(main, R.id.ckbCompletedDownloads, R.id.ckbErroneousDownloas);
    assertEquals(Arrays.asList(0, 0, 3, 3), Arrays.asList(children(main, 0), children(main, 1), children(main, 2), children(main, 3)));
    // The cancelled tick then empties row 2, while the running row 3 goes on to complete.
    clean(main, R.id.ckbCancelledDownloads);
    assertEquals(Arrays.asList(0, 3), Arrays.asList(children(main, 2), children(main, 3)));
    waitFor(() -> "Completed".equals(progress(main, 3)));
  }

  static void clean(Main main, int... ticked) {
    main.findViewById(R.id.btnClean).performClick();
    View boxes = shadowOf(dialog()).getView();
    for (int id : ticked) ((CheckBox) boxes.findViewById(id)).setChecked(true);
    answer(null, DialogInterface.BUTTON_POSITIVE);
  }

  @Test
  public void exitAsksFirstAndBackKeepsDownloading() throws Exception {
    Main main = start(null);
    NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    main.download(url("/slow/a.mp4"));
    // Back moves the task behind others without finishing, so the download keeps going.
    main.onBackPressed();
    assertTrue(shadowOf(main).isTaskMovedToBack());
    assertFalse(main.isFinishing());
    // With a download running, the exit question warns that downloads will be cancelled, and No
    // keeps the download running.
    main.findViewById(R.id.btnExit).performClick();
    assertEquals("All downloads will be cancelled. Do you want to close the app?", shadowOf(dialog()).getMessage().toString());
    answer(null, DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> "Completed".equals(progress(main, 0)));
    // With nothing running, only the plain question is asked; Yes finishes Main and leaves no
    // notification behind.
    main.findViewById(R.id.btnExit).performClick();
    assertEquals("Do you want to close the app?", shadowOf(dialog()).getMessage().toString());
    answer(null, DialogInterface.BUTTON_POSITIVE);
    assertTrue(main.isFinishing());
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

    // With opt_confirmexit off, Exit finishes at once and the latest dialog is still the earlier
    // one.
    prefs().edit().putBoolean("opt_confirmexit", false).commit();
    Main quick = start(null);
    AlertDialog last = dialog();
    quick.findViewById(R.id.btnExit).performClick();
    assertTrue(quick.isFinishing());
    assertSame(last, dialog());
  }
}
