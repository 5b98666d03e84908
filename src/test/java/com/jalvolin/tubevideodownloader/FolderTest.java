/*
 * Fills the download folder with a subfolder holding one file, two visible files and a
 * dot-prefixed temp file. It then opens Folder through the intent that Main's Folder button
 * starts. The tests check the listed rows and the tap and long-press actions against the disk.
 */
package com.jalvolin.tubevideodownloader;

import static com.jalvolin.tubevideodownloader.Harness.answer;
import static com.jalvolin.tubevideodownloader.Harness.dialog;
import static com.jalvolin.tubevideodownloader.Harness.input;
import static com.jalvolin.tubevideodownloader.Harness.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Folder, opened from Main's Folder button. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

  File dir = Utils.getFolderDownload();
  Folder folder;
  ListView list;

  @Before
  public void openFolder() throws Exception {
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    new File(dir, "clips").mkdir();
    Files.write(new File(dir, "clips/x.mp4").toPath(), new byte[3]);
    // The sizes differ so the info column shows both forms: 10 gives "10 B" and 2048 gives "2.0
    // KB".
    Files.write(new File(dir, "b.mp4").toPath(), new byte[2048]);
    Files.write(new File(dir, "A.pdf").toPath(), new byte[10]);
    // Dot-prefixed names are how unfinished downloads are stored, and the list must hide them.
    Files.write(new File(dir, ".t.mp4").toPath(), new byte[1]);
    Main main = Harness.start(null);
    main.findViewById(R.id.btnFolder).performClick();
    // Building Folder from the very intent Main started keeps whatever Main put in it.
    Intent intent = shadowOf(main).getNextStartedActivity();
    folder = Robolectric.buildActivity(Folder.class, intent).setup().get();
    list = (ListView) folder.findViewById(R.id.lstFolder);
  }

  /** Each row as name, info and icon. */
  List<String> rows() {
    // Draws each row afresh with a null convertView, joining name, info and drawable resource id
    // with spaces; a directory's empty info leaves two spaces.
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtInfo)).getText()
          + " " + shadowOf(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
    }
    return rows;
  }

  void longPress(int position, String title) {
    // Runs the long-click listener first so Folder knows the row before its context menu opens.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    folder.openContextMenu(list);
    pick(title);
  }

  @Test
  public void listsDirectoriesFirstThenNamesWithIconAndSizeAndHidesTempFiles() {
    // Directories come first, with a trailing slash, the folder icon and no size. A.pdf precedes
    // b.mp4, and .t.mp4 is left out.
    assertEquals(Arrays.asList("clips/  " + R.drawable.folder, "A.pdf 10 B " + R.drawable.pdf,
        "b.mp4 2.0 KB " + R.drawable.video), rows());
  }

  @Test
  public void aReadablePathThatCannotBeListedShowsNoRows() {
    // Pointing the list at a plain file leaves nothing to list, so the adapter has zero rows.
    folder.showListFiles(new File(dir, "b.mp4").getPath());
    assertEquals(0, list.getAdapter().getCount());
  }

  @Test
  public void tapOnAFileViewsItWithItsMimeType() {
    // Position 1 is A.pdf, so the view intent carries its file Uri and the pdf type registered
    // above.
    list.performItemClick(null, 1, 1);
    Intent view = shadowOf(folder).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.fromFile(new File(dir, "A.pdf")), view.getData());
    assertEquals("application/pdf", view.getType());
  }

  @Test
  public void deleteAsksThenRemovesADirectoryWithItsContents() {
    longPress(0, "Delete");
    // The confirm text appends the row name and a question mark to the areyousuredelete word.
    assertEquals("Are you sure you want to delete clips/?", shadowOf(dialog()).getMessage().toString());
    answer(null, DialogInterface.BUTTON_POSITIVE);
    // The directory goes together with the x.mp4 inside it, and the list reloads to two rows.
    assertFalse(new File(dir, "clips").exists());
    assertEquals("The directory was deleted", ShadowToast.getTextOfLatestToast());
    assertEquals(2, list.getAdapter().getCount());
  }

  @Test
  public void renameTakesTheNewNameAndAsksBeforeReplacing() throws Exception {
    longPress(2, "Rename");
    assertEquals("b.mp4", input().getText().toString());
    answer("c.mp4", DialogInterface.BUTTON_POSITIVE);
    assertTrue(new File(dir, "c.mp4").exists() && !new File(dir, "b.mp4").exists());
    // The renamed file keeps its size and icon and stays at index 2.
    assertEquals("c.mp4 2.0 KB " + R.drawable.video, rows().get(2));
    longPress(2, "Rename");
    answer("A.pdf", DialogInterface.BUTTON_POSITIVE);
    // Renaming to an existing name asks before replacing. Yes overwrites A.pdf with the 2048 zero
    // bytes of c.mp4, leaving two rows.
    assertEquals("A.pdf already exists. Do you want to replace it?", shadowOf(dialog()).getMessage().toString());
    answer(null, DialogInterface.BUTTON_POSITIVE);
    assertArrayEquals(new byte[2048], Files.readAllBytes(new File(dir, "A.pdf").toPath()));
    assertEquals(2, list.getAdapter().getCount());
  }

  @Test
  public void sendOffersAChooserAroundASendIntentWithTheFile() {
    longPress(1, "Send");
    Intent chooser = shadowOf(folder).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The send intent travels inside the chooser as EXTRA_INTENT, with the file Uri as
    // EXTRA_STREAM.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(new File(dir, "A.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("application/pdf", send.getType());
  }
}
