/*
 * Shows the entries of the download folder as a sorted list and lets the user open, delete, rename
 * or share them. showListFiles rebuilds the data list, sorts it with the two comparators and
 * installs a fresh adapter. A long press stores the chosen row in itemSelected and fileSelected,
 * and the context menu and its actions then read that state. Every action that changes a file
 * finishes by calling showListFiles on the download folder again, which restores the scroll
 * position saved in index.
 */
package com.jalvolin.tubevideodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class Folder extends Activity {

	/**
	 * Rows in their sorted order; click positions index straight into this list, so it is replaced
	 * only together with the adapter in showListFiles.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private ListFile listFile;
	private ListFileAdapter listFileAdapter;
	private ListView lstFolder;
	/**
	 * First visible row, saved before an action reloads the list and passed to setSelectionFromTop
	 * so the scroll position survives the reload.
	 */
	private int index = 0;
	/**
	 * Multiplies the name comparison: at 1 names sort ascending, and a negative value would
	 * reverse them.
	 */
	private int order = 1;
	/**
	 * Stays -1 until the first long press; each context action checks it is at least 0 before
	 * reading fileSelected.
	 */
	private int itemSelected=-1;
	private HashMap<String, Object> fileSelected;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.folder);

		/* Sort by name and then by type */
		comparatorName = new Comparator<HashMap<String, Object>>() {
			// Lowercases both names, so "B.mp4" and "b.mp4" compare equal and case does not split
			// the order.
			public int compare(HashMap<String, Object> file1,
					HashMap<String, Object> file2) {
				return ((String) file1.get("name")).toLowerCase().compareTo(
						((String) file2.get("name")).toLowerCase())
						* order;
			}
		};
		comparatorType = new Comparator<HashMap<String, Object>>() {
			// Compares the type strings, so "directory" sorts before "file".
			public int compare(HashMap<String, Object> file1,
					HashMap<String, Object> file2) {
				return file1.get("type").toString()
						.compareTo(file2.get("type").toString());
			}
		};

		lstFolder = (ListView) findViewById(R.id.lstFolder);
		lstFolder
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, final View v,
							int position, long id) {
              HashMap<String, Object> item = data.get(position);
              // Only files are opened; tapping a directory does nothing, and any exception from
              // the view intent, such as no app for the type, is ignored.
              if(!item.get("type").equals("directory")){
                try {
                  Intent myIntent = new Intent(Intent.ACTION_VIEW);
                  File file = new File(item.get("path").toString());
                  String mimetype = getMimeType(file);
                  myIntent.setDataAndType(Uri.fromFile(file), mimetype);
                  startActivity(myIntent);
                } catch (Exception e) { }
              }
            }
				});
		lstFolder
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						// Records the row before the context menu is built; returning false leaves
						// the event unconsumed, so the registered context menu still opens and
						// reads fileSelected.
						itemSelected=position;
						fileSelected=data.get(position);
						return false;
					}
				});
		registerForContextMenu(lstFolder);
		showListFiles(Utils.getFolderDownload().getPath());
		
		adView = (AdView) findViewById(R.id.adView2);
    AdRequest adRequest = new AdRequest();
    adView.loadAd(adRequest);
    
	}

	public void showListFiles(String path) {
		listFile = new ListFile(path);
		data = listFile.getFiles(true, false);
		/* Sort by name and then by type */
		Collections.sort(data, comparatorName);
		// Collections.sort is stable, so this second pass keeps the name order within each type:
		// [b.mp4, Music/, a.mp3] becomes [a.mp3, b.mp4, Music/] by name, then [Music/, a.mp3,
		// b.mp4] by type.
		Collections.sort(data, comparatorType);
		/* Adapter */
		listFileAdapter = new ListFileAdapter(this, data);
		lstFolder.setAdapter(listFileAdapter);
		lstFolder.setSelectionFromTop(index, 0);
	}

	Comparator<HashMap<String, Object>> comparatorName;
	Comparator<HashMap<String, Object>> comparatorType;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu
				.setHeaderTitle(fileSelected.get("name")
						.toString());
		// Item ids 3, 4 and 7 are the ones onContextItemSelected matches.
		menu.add(Menu.NONE, 3, Menu.NONE, Words.get("delete"));
		menu.add(Menu.NONE, 4, Menu.NONE, Words.get("rename"));
    menu.add(Menu.NONE, 7, Menu.NONE, Words.get("send"));
	}

  public String getMimeType(File file){
    String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    if(mimetype==null)
      mimetype="*/*";
    return mimetype;
  }
  
	/**
	 * Runs the action for the item id on the row saved by the long press and returns true for
	 * every item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
    if (itemSelected >= 0 && item.getItemId() == 3) {
			index = lstFolder.getFirstVisiblePosition();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(Words.get("areyousuredelete") + " " + fileSelected.get("name").toString() + "?");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					index = lstFolder.getFirstVisiblePosition();
					File file = new File(fileSelected.get("path").toString());
					// The toast key is built from the type, e.g. "filewasdeleted" or
					// "directorycouldnotdeleted".
					boolean deleted = delete(file);
          if(deleted){
            Toast.makeText(getApplicationContext(), 
                Words.get(fileSelected.get("type").toString()+"wasdeleted"),
                Toast.LENGTH_LONG).show();
          }else{
            Toast.makeText(getApplicationContext(), 
                Words.get(fileSelected.get("type").toString()+"couldnotdeleted"),
                Toast.LENGTH_LONG).show();
          }
					// Asks the media scanner to rescan the deleted file so media listings reflect
					// it. MEDIA_MOUNTED is a protected broadcast that apps may not send.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
					showListFiles(Utils.getFolderDownload().getPath());
				}
			});
			alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
		if (itemSelected >= 0 && item.getItemId() == 4) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Words.get("renamefile"));
			alert.setMessage(Words.get("enternewname") + ":");
			final EditText input = new EditText(this);
			alert.setView(input);
			// getName drops a directory's trailing slash, so "Music/" is offered as "Music".
			input.setText(new File(fileSelected.get("name").toString()).getName());
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					index = lstFolder.getFirstVisiblePosition();
					String value = input.getText().toString().trim();
					final File from = new File(fileSelected.get("path").toString());
					// The new name is trimmed and the target stays in the same parent directory.
					final File to = new File(from.getParent() + "/" + value);
					// An unchanged name does nothing; an existing target needs a second
					// confirmation before it is replaced.
					if (!value.equals(fileSelected.get("name").toString())) {
						if (to.exists()) {
							AlertDialog.Builder alertConfirm = new AlertDialog.Builder(Folder.this);
							alertConfirm.setMessage(value + " " + Words.get("exits.youwantreplace"));
							alertConfirm.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									from.renameTo(to);
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
									showListFiles(Utils.getFolderDownload().getPath());
								}
							});
							alertConfirm.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							alertConfirm.show();
						} else {
							from.renameTo(to);
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
							showListFiles(Utils.getFolderDownload().getPath());
						}
					}
				}
			});
			alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
    if (itemSelected >= 0 && item.getItemId() == 7) {
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      File filesend=new File(fileSelected.get("path").toString()); 
      // Shares the file as a stream typed by getMimeType through a chooser.
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filesend));
      shareIntent.setType(getMimeType(filesend));
      startActivity(Intent.createChooser(shareIntent, Words.get("send")));
    }  
		return true;
	}

	/**
	 * Deletes children depth-first because a non-empty directory cannot be deleted; the result
	 * reports only whether the top entry itself was removed.
	 */
	boolean delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					delete(child);
		}
		return file.delete();
	}
}
