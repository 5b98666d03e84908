/*
 * Checks that ListDownloadAdapter starts a row's download the first time it builds that row's
 * view, and stores the row's ProgressBarText in its map under "progressbartext". It also checks
 * that later redraws never ask the server again, and that setData swaps in a new list.
 */
package com.jalvolin.tubevideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adapter downloads each row's url the first time the row is drawn. */
@RunWith(RobolectricTestRunner.class)
public class ListDownloadAdapterTest extends Harness {

  /**
   * One map per name, holding the url, name and destination keys the adapter reads; destination is
   * the final file in the download folder.
   */
  LinkedList<HashMap<String, Object>> downloads(String... names) {
    LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
    for (String name : names) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("url", url("/" + name));
      item.put("name", name);
      item.put("destination", new File(Utils.getFolderDownload(), name).getPath());
      list.add(item);
    }
    return list;
  }

  /** Waits until each row's bar says 100% and its destination holds all the bytes. */
  void waitForRows(LinkedList<HashMap<String, Object>> rows) throws InterruptedException {
    // The bar is null until the row is first drawn, so the null check must come first. The length
    // check makes sure the file is complete, not just the bar.
    waitFor(() -> rows.stream().allMatch(row -> row.get("progressbartext") != null
        && "100%".equals(((ProgressBarText) row.get("progressbartext")).text)
        && new File(row.get("destination").toString()).length() == BODY.length));
  }

  @Test
  public void drawnRowsDownloadOnceAndSetDataReplacesTheRows() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ListView list = new ListView(activity);
    activity.setContentView(list);
    LinkedList<HashMap<String, Object>> rows = downloads("a.mp4", "b.mp4");
    ListDownloadAdapter adapter = new ListDownloadAdapter(activity, rows);
    list.setAdapter(adapter);
    shadowOf(Looper.getMainLooper()).idle();
    // Laying out the list drew both rows, which started both downloads.
    assertEquals(2, list.getChildCount());
    waitForRows(rows);
    assertArrayEquals(BODY, read("a.mp4"));
    assertArrayEquals(BODY, read("b.mp4"));
    // Redrawing the same rows must not download again: after c the log has 3 requests, one per
    // file.
    list.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    LinkedList<HashMap<String, Object>> other = downloads("c.mp4");
    adapter.setData(other);
    shadowOf(Looper.getMainLooper()).idle();
    // setData drops the old rows and shows only c.mp4.
    assertEquals(1, list.getChildCount());
    assertEquals("c.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
    waitForRows(other);
    assertEquals(3, requests.size());
  }

  @Test
  public void aRowDrawnInARecycledViewGetsItsOwnBar() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinkedList<HashMap<String, Object>> rows = downloads("a.mp4", "b.mp4");
    ListDownloadAdapter adapter = new ListDownloadAdapter(activity, rows);
    View first = adapter.getView(0, null, null);
    // Passing row 0's view as convertView for row 1 still gives a new view rather than reusing row
    // 0's.
    View second = adapter.getView(1, first, null);
    waitForRows(rows);
    assertNotSame(first, second);
    // Row 0 gets its own view back even when handed row 1's.
    assertSame(first, adapter.getView(0, second, null));
  }

  @Test
  public void aRowThatCannotDownloadSaysSo() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinkedList<HashMap<String, Object>> rows = downloads("missing/a.mp4");
    new ListDownloadAdapter(activity, rows).getView(0, null, null);
    // The 404 under /missing/ shows as Cannot download on the row's bar.
    waitFor(() -> "Cannot download".equals(((ProgressBarText) rows.get(0).get("progressbartext")).text));
  }
}
