/*
 * Holds the English text for each key in a static map filled once, when the class loads. Some
 * values are fragments that the caller completes. The "exits." entries expect the file name in
 * front, as in "clip.mp4 already exists. Change the file name". "areyousuredelete" expects the
 * name and a question mark after it.
 */
package com.jalvolin.tubevideodownloader;

import java.util.HashMap;

/**
 * The English text of each word key the screens ask for.
 */
public class Words {

  /**
   * Only the static block writes to this map, so every later get reads a fixed set of entries.
   */
  private static final HashMap<String, String> words = new HashMap<String, String>();

  static {
    words.put("adddownload", "Add download");
    words.put("alldownloadswillbecancelled", "All downloads will be cancelled");
    words.put("areyousuredelete", "Are you sure you want to delete");
    words.put("cancel", "Cancel");
    words.put("cancelled", "Cancelled");
    words.put("cancelleddownloads", "Cancelled downloads");
    words.put("cannotdownload", "Cannot download");
    words.put("clean", "Clean");
    words.put("cleanthelist", "Clean the list");
    words.put("completed", "Completed");
    words.put("completeddownloads", "Completed downloads");
    words.put("delete", "Delete");
    words.put("download", "Download");
    words.put("doyouwantcloseapp", "Do you want to close the app?");
    words.put("enternewname", "Enter the new name");
    words.put("erroneousdownloads", "Erroneous downloads");
    words.put("exit", "Exit");
    words.put("exits.changefilename", "already exists. Change the file name");
    words.put("exits.youwantreplace", "already exists. Do you want to replace it?");
    words.put("filenameincorrect.changefilename", "The file name is incorrect. Change the file name");
    words.put("no", "No");
    words.put("open", "Open");
    words.put("paused", "Paused");
    words.put("preparing", "Preparing");
    words.put("rename", "Rename");
    words.put("renamefile", "Rename file");
    words.put("restart", "Restart");
    words.put("resume", "Resume");
    words.put("running", "Running");
    words.put("savevideoas", "Save video as");
    words.put("send", "Send");
    words.put("urlincorrect", "URL incorrect");
    words.put("waitinginqueue", "Waiting in queue");
    words.put("yes", "Yes");
    words.put("filewasdeleted", "The file was deleted");
    words.put("directorywasdeleted", "The directory was deleted");
    words.put("filecouldnotdeleted", "The file could not be deleted");
    words.put("directorycouldnotdeleted", "The directory could not be deleted");
  }

  /**
   * Keys are case-sensitive and are used as they stand, dotted ones included, such as
   * "exits.youwantreplace". An unknown key gives null, not the key.
   */
  public static String get(String key) {
    return words.get(key);
  }
}
