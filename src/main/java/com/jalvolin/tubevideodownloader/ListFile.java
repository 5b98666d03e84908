/*
 * Lists the entries of one folder as maps holding path, name, type, size, extension and
 * modification time, and formats byte counts for display.
 */
package com.jalvolin.tubevideodownloader;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class ListFile {

  private int total;
  private String root = "/";
  private String path;

  ListFile() {

  }

  ListFile(String path) {
    this.path = path;
  }

  /**
   * Names that start with "." are skipped unless showHiddenFiles is set; directories are always
   * listed, with a trailing "/" on the name, while files are listed only when all is true. An
   * unreadable folder or a null listFiles result gives an empty list.
   */
  public LinkedList<HashMap<String, Object>> getFiles(boolean all, boolean showHiddenFiles) {
    LinkedList<HashMap<String, Object>> listFile= new LinkedList<HashMap<String, Object>>();
    File f = new File(path);
    if (f.canRead()) {
      File[] files = f.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        File file = files[i];
        if (!file.getName().substring(0, 1).equals(".") || showHiddenFiles) {
          if (file.isDirectory()) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("path", file.getPath());
            item.put("bitmap", null);
            item.put("name", file.getName() + "/");
            item.put("type", "directory");
            item.put("size", file.length());
            item.put("extension", "");
            item.put("modified", file.lastModified());
            listFile.add(item);
          } else if (all) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("path", file.getPath());
            item.put("bitmap", null);
            item.put("name", file.getName());
            item.put("type", "file");
            item.put("size", file.length());
            item.put("extension", getExtension(file.getName()));
            item.put("modified", file.lastModified());
            listFile.add(item);
          }
        }
      }
    }
    return listFile;
  }

  /**
   * "Report.PDF" gives "pdf"; no dot, or a dot at the end, gives "".
   */
  public String getExtension(String name) {
    String ext = "";
    int posPoint = name.lastIndexOf(".");
    if (posPoint >= 0 && posPoint + 1 < name.length()) {
      ext = name.substring(posPoint + 1);
    }
    return ext.toLowerCase();
  }

  /**
   * Uses the largest unit the value reaches and rounds to two decimals: 1536 gives 1536 / 1024 =
   * 1.5, so "1.5 KB"; 1048576 gives "1.0 MB"; values under 1024 stay whole, e.g. "500 B".
   */
  public static String convertBytes(long bytes) {

    final double kb = 1024.0;
    final double mb = kb * 1024.0;
    final double gb = mb * 1024.0;
    String resultado = "";

    double bites = Double.parseDouble("" + bytes);
    if (bites >= gb) {
      double val = bites / gb;
      val = Math.round(100 * val) / 100.0;
      resultado = val + " GB";
    } else if (bites >= mb) {
      double val = bites / mb;
      val = Math.round(100 * val) / 100.0;
      resultado = val + " MB";
    } else if (bites >= kb) {
      double val = bites / kb;
      val = Math.round(100 * val) / 100.0;
      resultado = val + " KB";
    } else {
      resultado = bytes + " B";
    }
    return resultado;
  }
}
