/*
 * Keeps the in-memory list of downloads, one map per download, and picks unique file names for new
 * ones. addDownload builds a record that holds the URL, status, size counters, the row view and
 * the final and hidden temporary paths, fills that row's icon and text, and appends the record.
 * Records are then found by position or by URL. getFilename decides the name under the download
 * folder before a download starts, avoiding both existing files and their dot-prefixed temporary
 * copies.
 */
package com.jalvolin.tubevideodownloader;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class ListDownload {
  
  IconFile icon = new IconFile();
  
  private LinkedList<HashMap<String, Object>> listDownload = new LinkedList<HashMap<String, Object>>();
  
  ListDownload() {
    
  }
  
  /**
   * Returns the new record's position, which callers use with get(int); the temporary path is the
   * final name with a leading dot in the same folder.
   */
  public int addDownload(String url, String name, View view){
    HashMap<String, Object> item = new HashMap<String, Object>();
    item.put("url", url);
    item.put("status", Main.PREPARING);
    item.put("downloaded", 0);
    item.put("extension", getExtension(name));
    item.put("view", view);
    item.put("modified", "");
    item.put("length", 0);
    item.put("name", name);
    item.put("temp", new File(Utils.getFolderDownload(), "."+name).getPath());
    item.put("destination", new File(Utils.getFolderDownload(), name).getPath());
    ImageView imgIcon=(ImageView) view.findViewById(R.id.imgIcon);
    int drawableId = icon.getDrawableId(item.get("extension").toString());
    imgIcon.setImageResource(drawableId);
    TextView txtName=(TextView) view.findViewById(R.id.txtName);
    txtName.setText(item.get("name").toString());
    TextView txtInfo=(TextView) view.findViewById(R.id.txtInfo);
    txtInfo.setText(Words.get("preparing")+"...");
    listDownload.add(item);
    return listDownload.size()-1;
  }
  
  public int size(){
    return listDownload.size();
  }
  
  /**
   * Returns the list itself, so changes made through it show up in this object.
   */
  public LinkedList<HashMap<String, Object>> getDowloads(){
    return listDownload;
  }
  
  public HashMap<String, Object> get(int index){
    return listDownload.get(index);
  }
  
  /**
   * Linear scan that returns the first record whose URL is equal, or null when none matches.
   */
  public HashMap<String, Object> get(String url){
    HashMap<String, Object> item = null;
    for(int i=0; i<listDownload.size();i++){
      if(listDownload.get(i).get("url").equals(url)){
        item=listDownload.get(i);
        break;
      }
    }
    return item;
  }
  
  /**
   * "a.tar.GZ" gives "gz"; a name with no dot or ending in a dot gives "".
   */
  public static String getExtension(String name) {
    String ext = "";
    int posPoint = name.lastIndexOf(".");
    if (posPoint >= 0 && posPoint + 1 < name.length()) {
      ext = name.substring(posPoint + 1);
    }
    return ext.toLowerCase();
  }
  
  public static String getFilename(String url) {
    
    /* Filename taken from the last URL segment */
    String filename = url.substring(url.lastIndexOf("/")+1);
    if(Utils.find(filename, "\\.") && !Utils.find(filename, "\\?") && filename.length()>=3){
      int k=1;
      String filename_temp = filename;
      File temp = new File(Utils.getFolderDownload(), filename_temp);
      String filename_temp_point="."+filename;
      File temp_point = new File(Utils.getFolderDownload(), filename_temp_point);
      // A name counts as taken if it or its hidden dot copy exists: clip.mp4 taken gives
      // clip(1).mp4, then clip(2).mp4 and so on.
      if (temp.exists() || temp_point.exists()) {
        String extension = getExtension(filename);
        String name = filename.substring(0, filename.lastIndexOf("."));
        filename_temp = name + "(" + k + ")." + extension;
        File temp1 = new File(Utils.getFolderDownload(), filename_temp);
        filename_temp_point= "."+name + "(" + k + ")." + extension;
        File temp1_point = new File(Utils.getFolderDownload(), filename_temp_point);
        while (temp1.exists()|| temp1_point.exists()) {
          filename_temp = name + "(" + (++k) + ")." + extension;
          temp1 = new File(Utils.getFolderDownload(), filename_temp);  
          filename_temp_point= "."+name + "(" + k + ")." + extension;
          temp1_point = new File(Utils.getFolderDownload(), filename_temp_point);
        }
      }
      filename = filename_temp;
    } else {
      /* default */
      int k=1;
      String filename_temp = "video.mp4";
      File temp = new File(Utils.getFolderDownload(), filename_temp);
      String filename_temp_point=".video.mp4";
      File temp_point = new File(Utils.getFolderDownload(), filename_temp_point);
      // The default follows the same rule with another pattern: video.mp4, then video_1.mp4,
      // video_2.mp4 and so on.
      if (temp.exists() || temp_point.exists()) {
        filename_temp = "video_"+k+".mp4";
        File temp1 = new File(Utils.getFolderDownload(), filename_temp);
        filename_temp_point=".video_"+k+".mp4";
        File temp1_point = new File(Utils.getFolderDownload(), filename_temp_point);
        while (temp1.exists()|| temp1_point.exists()) {
          k++;
          filename_temp ="video_"+k+".mp4";
          temp1 = new File(Utils.getFolderDownload(), filename_temp);  
          filename_temp_point=".video_"+k+".mp4";
          temp1_point = new File(Utils.getFolderDownload(), filename_temp_point);
        }
      }
      filename = filename_temp;
    }
    return filename;
  }
    
}
