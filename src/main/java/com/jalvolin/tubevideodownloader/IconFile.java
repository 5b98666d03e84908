/*
 * Maps a lowercase file extension to the drawable used as its list icon.
 */
package com.jalvolin.tubevideodownloader;

public class IconFile {

  IconFile(){
    
  }
  
  /**
   * Each extension belongs to at most one group, so the order of the checks does not matter;
   * matching is case-sensitive, so "JPG" gets the generic icon while "jpg" gets the image icon,
   * and any extension not listed, including "", falls back to R.drawable.file.
   */
  public int getDrawableId(String extension) {
    int drawableId = -1;
    if (extension.equals("jpg") || extension.equals("gif")
        || extension.equals("png")) {
      drawableId = R.drawable.image;
    }
    if (extension.equals("cryx")) {
      drawableId = R.drawable.lock;
    }
    if (extension.equals("pdf")) {
      drawableId = R.drawable.pdf;
    }
    if (extension.equals("zip") || extension.equals("rar")
        || extension.equals("7z") || extension.equals("gz")) {
      drawableId = R.drawable.zip;
    }
    if (extension.equals("doc") || extension.equals("docx")) {
      drawableId = R.drawable.word;
    }
    if (extension.equals("xls") || extension.equals("xlsx")) {
      drawableId = R.drawable.excel;
    }
    if (extension.equals("ppt") || extension.equals("pptx")) {
      drawableId = R.drawable.powerpoint;
    }
    if (extension.equals("html") || extension.equals("shtml")
        || extension.equals("htm") || extension.equals("xhtml")) {
      drawableId = R.drawable.html;
    }
    if (extension.equals("avi") || extension.equals("mpg")
        || extension.equals("mp4") || extension.equals("3gp")
        || extension.equals("wmv") || extension.equals("flv")) {
      drawableId = R.drawable.video;
    }
    if (extension.equals("mp3") || extension.equals("ogg")
        || extension.equals("flac") || extension.equals("wma")) {
      drawableId = R.drawable.audio;
    }
    if (extension.equals("apk")) {
      drawableId = R.drawable.apk;
    }
    if (extension.equals("exe")) {
      drawableId = R.drawable.exe;
    }
    if (drawableId == -1) {
      drawableId = R.drawable.file;
    }
    return drawableId;
  }
  
}
