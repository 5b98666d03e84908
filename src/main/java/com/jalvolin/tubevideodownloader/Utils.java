/*
 * Static helpers used by the screens: the download folder, regex search, and byte formatting
 * passed on to ListFile.
 */
package com.jalvolin.tubevideodownloader;

import android.os.Environment;

import java.io.File;
import java.util.regex.Pattern;

public class Utils {

  /**
   * The app's own folder on external storage. It is made when absent.
   */
  public static File getFolderDownload() {
    File folder = new File(Environment.getExternalStorageDirectory(), "tubevideodownloader");
    folder.mkdirs();
    return folder;
  }

  /**
   * Whether the regex occurs anywhere in the text.
   */
  public static boolean find(String text, String regex) {
    // Compiles the pattern on every call, and find, unlike matches, succeeds on a partial match.
    return Pattern.compile(regex).matcher(text).find();
  }

  public static String convertBytes(long bytes) {
    return ListFile.convertBytes(bytes);
  }
}
