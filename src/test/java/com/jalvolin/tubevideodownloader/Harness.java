package com.jalvolin.tubevideodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Serves BODY on 127.0.0.1 with Content-Length, Last-Modified and Range; "/missing/" paths answer
 * 404, "/slow/" paths send a chunk every 20 ms, "/whole/" in a path ignores Range. Keeps each
 * request's path and Range header.
 */
abstract class Harness {

  /**
   * 64 KiB of varied bytes, so a resumed file that repeats or drops a chunk fails the comparison.
   */
  static final byte[] BODY = new byte[64 * 1024];
  static {
    for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + i / 7);
  }

  HttpServer server;
  /**
   * The server's handler threads write to this list while the test thread reads it, hence a
   * copy-on-write list.
   */
  final List<String> requests = new CopyOnWriteArrayList<String>();

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String range = exchange.getRequestHeaders().getFirst("Range");
      // Logged before the /whole/ reset, so the log shows the Range the client sent even when the
      // server ignores it.
      requests.add(path + (range == null ? "" : " " + range));
      if (path.contains("/whole/")) range = null;
      exchange.getResponseHeaders().add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
      if (path.startsWith("/missing/")) {
        // A length of -1 means no body follows the 404.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // Keeps only the digits of an open-ended range: "bytes=20480-" gives 20480, and the 206
      // reply then carries 65536 - 20480 = 45056 bytes.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        // Sends 1 KiB chunks and flushes each one so the client sees progress. Under /slow/, 64
        // chunks take about 1.3 s, which leaves time to pause or cancel.
        for (int i = from; i < BODY.length; i += 1024) {
          out.write(BODY, i, Math.min(1024, BODY.length - i));
          out.flush();
          if (path.startsWith("/slow/")) Thread.sleep(20);
        }
      } catch (Exception e) {
        // the client went away
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  String url(String path) {
    // Uses the port the server actually bound, since it asked for port 0.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  static Main start(String url) {
    Intent intent = url == null ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // setup takes the activity through create, start and resume, so a VIEW intent reaches Main as
    // it would at launch.
    return Robolectric.buildActivity(Main.class, intent).setup().get();
  }

  /** Idles the main looper until the condition holds, at most 20 s. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Idling first runs any UI updates posted by download threads, so the condition sees them.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static EditText input() {
    // Assumes the latest dialog's custom view is the EditText itself.
    return (EditText) shadowOf(dialog()).getView();
  }

  /** Types the text into the latest dialog and presses its button. */
  static void answer(String text, int button) {
    if (text != null) input().setText(text);
    dialog().getButton(button).performClick();
    // Idling lets the click's follow-ups, such as a toast or a fresh dialog, run before the test
    // looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the row and gives the titles of the context menu it opens. */
  static List<String> menu(Main main, int i) {
    row(main, i).performClick();
    return titles();
  }

  /** The titles of the context menu in the latest dialog. */
  static List<String> titles() {
    shadowOf(Looper.getMainLooper()).idle();
    // The context menu shows as a dialog whose list items are MenuItems.
    ListAdapter items = dialog().getListView().getAdapter();
    List<String> titles = new ArrayList<String>();
    for (int k = 0; k < items.getCount(); k++) titles.add(((MenuItem) items.getItem(k)).getTitle().toString());
    return titles;
  }

  /** Picks the item with this title from the context menu in the latest dialog. */
  static void pick(String title) {
    // A missing title gives index -1.
    int k = titles().indexOf(title);
    dialog().getListView().performItemClick(null, k, k);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void choose(Main main, int i, String title) {
    row(main, i).performClick();
    pick(title);
  }

  static View row(Main main, int i) {
    // getChildAt gives null past the last row, which a test checks after links are dropped.
    return ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildAt(i);
  }

  static String info(Main main, int i) {
    return ((TextView) row(main, i).findViewById(R.id.txtInfo)).getText().toString();
  }

  /** The drawable on the row's button. */
  static int icon(Main main, int i) {
    return shadowOf(((ImageButton) row(main, i).findViewById(R.id.btnPause)).getDrawable()).getCreatedFromResId();
  }

  static byte[] read(String name) throws IOException {
    return Files.readAllBytes(new File(Utils.getFolderDownload(), name).toPath());
  }

  static String progress(Main main, int i) {
    // Reads the bar's text field, which holds the last text set.
    return ((ProgressBarText) row(main, i).findViewById(R.id.pbtDownload)).text;
  }
}
