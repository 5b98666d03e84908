/*
 * Feeds a list view from a linked list of maps, one row per map, each row showing an icon, a name
 * and, for files, a size. getView reads the caller's list at draw time, so the rows always follow
 * that list. Row ids are plain positions.
 */
package com.jalvolin.tubevideodownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * One row per map of ListFile: icon, name and, for a file, its size.
 */
class ListFileAdapter extends BaseAdapter {

  private LinkedList<HashMap<String, Object>> data;
  private LayoutInflater mInflater;
  private IconFile icon = new IconFile();

  public ListFileAdapter(Context context, LinkedList<HashMap<String, Object>> data) {
    mInflater = LayoutInflater.from(context);
    this.data = data;
  }

  public int getCount() {
    return data.size();
  }

  public Object getItem(int position) {
    return data.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * Reuses convertView when one is given and inflates only on null. Each map needs "type" and
   * "name". Unless the type is "directory", it also needs "extension" and a Long "size"; for
   * example, 2048 shows as "2.0 KB". Directories get the folder icon and an empty info line.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null)
      convertView = mInflater.inflate(R.layout.listfile, null);
    HashMap<String, Object> item = data.get(position);
    boolean directory = item.get("type").equals("directory");
    ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
    imgIcon.setImageResource(directory ? R.drawable.folder : icon.getDrawableId(item.get("extension").toString()));
    TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
    txtName.setText(item.get("name").toString());
    TextView txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
    txtInfo.setText(directory ? "" : ListFile.convertBytes((Long) item.get("size")));
    return convertView;
  }
}
