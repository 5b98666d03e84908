/*
 * Shows the download records in a list and starts each download the first time its row is drawn.
 * Each record keeps its own inflated row under "view"; the first getView call also stores the
 * row's progress bar under "progressbartext" and starts a DownloadFile task for that position. The
 * task streams the URL into the record's destination file on a thread of its own, sends
 * percentages to the bar on the UI thread, and shows a failure text if anything throws.
 */
package com.jalvolin.tubevideodownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

class ListDownloadAdapter extends BaseAdapter {

  LinkedList<HashMap<String, Object>> data;
  private Context context;

  public ListDownloadAdapter(Context context, LinkedList<HashMap<String, Object>> data) {
    this.context = context;
    mInflater = LayoutInflater.from(context);
    this.data = data;
  }

  private Map<String, ImageView> imageViews = Collections
      .synchronizedMap(new WeakHashMap<String, ImageView>());
  private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
  private LayoutInflater mInflater;
  private DateFormat dateFormat;

  /**
   * Gives each task a new thread, so a download never waits for another one to finish.
   */
  class ThreadPerTaskExecutor implements Executor {
    public void execute(Runnable r) {
      new Thread(r).start();
    }
  }
  
  public void setData(LinkedList<HashMap<String, Object>> newdata){
    data = newdata;
    notifyDataSetChanged();
  }

  public int getCount() {
    return data.size();
  }

  /**
   * Returns the position itself rather than the record.
   */
  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  public boolean isEnabled(int position) {
    return true;
  }
  
  public View getView(int position, View convertView, ViewGroup parent) {
    // Each row keeps the view it was first drawn in, whose bar its download updates, so a view
    // recycled from another row is not reused.
    if (data.get(position).get("view") == null)
      data.get(position).put("view", mInflater.inflate(R.layout.download, null));
    convertView = (View) data.get(position).get("view");
    TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
    txtName.setText((String) data.get(position).get("name"));
    TextView txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
    txtInfo.setText("Preparing..");
    // The stored progress bar also marks that a download has started, so redrawing a row never
    // starts a second task for the same record.
    if(data.get(position).get("progressbartext")==null){
      data.get(position).put("progressbartext",convertView.findViewById(R.id.pbtDownload));
      new DownloadFile().executeOnExecutor(new ThreadPerTaskExecutor(), position);
    }
    return convertView;
  }
  
  private class DownloadFile extends AsyncTask<Integer, Integer, Void> {

    @Override
    protected void onPreExecute() {
        
    }
    ProgressBarText prtDownload;
    int index;
    long downloaded;
    int length;
    String url;
    boolean failed;
    @Override
    protected Void doInBackground(Integer... indexs) {
      try {
      
        index = indexs[0];
        // The record is looked up by the position captured when the task started, so that position
        // must stay valid for the whole download.
        prtDownload= (ProgressBarText)data.get(index).get("progressbartext");
        url = (String) data.get(index).get("url");

        int BUFFER = 1024;
        InputStream input;
        OutputStream output;

        URL _url = new URL(url);
    
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        connection.connect();
        length = connection.getContentLength();
        /* Stream for read */
        input = connection.getInputStream();

        /* Stream for write */
        output = new FileOutputStream((String)data.get(index).get("destination"));

        /* Size buffer */
        byte data[] = new byte[BUFFER];
        downloaded = 0;
        int count;
        // The local buffer named data hides the adapter's list from its declaration on, so every
        // record lookup is done above it. Reads 1024 bytes at a time; with a length of 1024000,
        // after 512000 bytes the bar gets 512000 * 100 / 1024000 = 50. downloaded is a long so
        // that the product does not overflow.
        while ((count = input.read(data)) != -1) {
          downloaded += count;
          /* Progress is only known when the server sends a content length */
          if (length > 0)
            publishProgress((int) (downloaded * 100 / length));
          output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();
      } catch (Exception e) {
        failed = true;
      }
      return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
      // Runs on the UI thread with the percentage from publishProgress.
      prtDownload.setProgress(progress[0]);
      prtDownload.setText(progress[0]+"%");
    }

    @Override
    protected void onPostExecute(Void result) {
      // On failure the bar text is replaced; on success the last percentage stays shown.
      if (failed)
        prtDownload.setText(Words.get("cannotdownload"));
    }
  }
  

  

}
