/*
 * Activity that lets the user start file downloads by URL and shows one inflated row per download
 * in a vertical layout, with each transfer running in a background AsyncTask that writes to a
 * temporary file and renames it when done. State for each download lives in a listDownload entry
 * under string keys such as "status", "view", "url", "temp", "destination", "downloaded", "length"
 * and "modified", and each row view's id is set to its entry index so touches and menus map back
 * to that entry. DownloadOnPool either starts a task or marks the entry QUEUE, depending on the
 * settings and how many entries are active. When a task ends, or a download is cancelled or
 * deleted, addDownloadsfromQueue starts waiting entries until the limit is reached again.
 * Preferences read in onCreate are cached in fields and compared again in onResume.
 */
package com.jalvolin.tubevideodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public class Main extends Activity
{
	private Button btnFolder, btnAdd, btnClean, btnConfig, btnExit, btnDo;
	private LayoutInflater mInflater;
	private LinearLayout linearDownload;
	private ListDownload listDownload;
	/**
	 * Assigned only inside notification(), so it stays null when notifications were off at start
	 * and have not been switched on since.
	 */
	NotificationManager notificationManager;
	private SharedPreferences preference;
	/**
	 * Cached copies of preferences that onResume compares with the stored values. indexselected
	 * holds the entry index of the row whose context menu opened last; it stays -1 until then, and
	 * onContextItemSelected acts only when it is 0 or more.
	 */
	private int maxDownloads = 10, bufferSize = 1024, indexselected = -1;
	private boolean notifications = true, confirmExit = true;
	private String downloadMode;
	/**
	 * Reassigned each time the clean dialog is built, and read by cleanAll, so cleanAll relies on
	 * that dialog having been shown first.
	 */
	private CheckBox ckbCancelledDownloads, ckbCompletedDownloads, ckbErroneousDownloads;
	private AdView adView;
	private ListDownloadAdapter listDownloadAdapter;
	
	/**
	 * Compared with VERSION_CODES in DownloadOnPool to choose how a task is executed.
	 */
	public int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);		
		preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored options are strings, so a value that is not a number makes parseInt throw
		// NumberFormatException and onCreate fails.
		maxDownloads = Integer.parseInt(preference.getString("opt_maximumdownloads", "10"));
		bufferSize = Integer.parseInt(preference.getString("opt_buffersize", "1024"));
		notifications = preference.getBoolean("opt_notifications", true);
		confirmExit = preference.getBoolean("opt_confirmexit", true);
		downloadMode = preference.getString("opt_downloadmode", "simultaneous");
		mInflater = LayoutInflater.from(this);
		btnFolder = (Button)findViewById(R.id.btnFolder);		
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnClean = (Button)findViewById(R.id.btnClean);
		btnConfig = (Button)findViewById(R.id.btnConfig);
		btnExit = (Button)findViewById(R.id.btnExit);
		btnClean.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);				
				alert.setTitle(Words.get("clean"));
				alert.setMessage(Words.get("cleanthelist"));
				// The layout is inflated again on every click, so the checkbox fields always point
				// at the dialog currently on screen.
				View view = mInflater.inflate(R.layout.clean, null);
				ckbCancelledDownloads = (CheckBox)view.findViewById(R.id.ckbCancelledDownloads);
				ckbCancelledDownloads.setText(Words.get("cancelleddownloads"));
				ckbCompletedDownloads = (CheckBox)view.findViewById(R.id.ckbCompletedDownloads);
				ckbCompletedDownloads.setText(Words.get("completeddownloads"));
				ckbErroneousDownloads = (CheckBox)view.findViewById(R.id.ckbErroneousDownloas);
				ckbErroneousDownloads.setText(Words.get("erroneousdownloads"));
				alert.setView(view);				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{	
						// Only the rows whose status matches a checked box are emptied; the
						// entries themselves stay in listDownload.
						cleanAll();
					}
				});
				alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)  
					{
						dialog.cancel();
					}
				});
				alert.show();				
			}
		});
		btnAdd.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				addDownload();
			}
		});
		btnFolder.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Main.this, Folder.class));				
			}
		});
		btnConfig.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Main.this, Options.class));
			}
		});
		btnExit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// With confirmation on, the message adds a warning when isDownloading finds an
				// active or paused entry. Either path cancels every notification from this manager
				// before finish(), which includes the ongoing one.
				if (confirmExit)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);				
					alert.setTitle(Words.get("exit"));
					if (isDownloading())
					{
						alert.setMessage(Words.get("alldownloadswillbecancelled")+". "+Words.get("doyouwantcloseapp"));	
					}
					else
					{
						alert.setMessage(Words.get("doyouwantcloseapp"));
					}
					alert.setPositiveButton(Words.get("yes"), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{	
							if (notificationManager != null)
							{
								notificationManager.cancelAll();
							}
							finish();
						}
					});
					alert.setNegativeButton(Words.get("no"), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)  
						{
							dialog.cancel();
						}
					});
					alert.show();
				}
				else
				{
					if (notificationManager != null)
					{
						notificationManager.cancelAll();
					}
					finish();					
				}
			}
		});
		linearDownload = (LinearLayout)findViewById(R.id.linearDownload);
		listDownload = new ListDownload();
		// Reads the preference directly; it holds the same value just cached in notifications.
		if (preference.getBoolean("opt_notifications", true))
		{
			notification();
		}
		// An empty url makes confirmDownload take the address from the launching intent's data. A
		// launch with no data returns without showing anything.
		confirmDownload("", "");
		adView = (AdView)findViewById(R.id.adView1);
		adView.loadAd(new AdRequest());
	}
	
	/**
	 * Builds a row for the entry, registers it in listDownload under the chosen name, and passes
	 * the new index to DownloadOnPool, which either starts the task or queues it.
	 */
	public void download(final String url, String name)
	{
		View view = mInflater.inflate(R.layout.download, null);
		int index = listDownload.addDownload(url, name, view);
		// onCreateContextMenu reads this id back as the listDownload index, so the id must stay
		// equal to the index that addDownload returned.
		view.setId(index);		
		linearDownload.addView(view);
		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// A plain tap opens the same context menu that a long press opens.
				openContextMenu(v);
			}
		};
		view.setOnClickListener(listener);
		view.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(final View v, MotionEvent event)
			{
				// On touch down, every row is first reset to black, and then this row is
				// highlighted for 600 ms. Returning false lets the click and long-press handlers
				// still receive the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					cleanBackgroundList();					
					v.setBackgroundColor(Color.parseColor("#1F6D89"));
					v.postDelayed(new Runnable()
					{
						public void run()
						{
							v.setBackgroundColor(Color.parseColor("#000000"));
						}
					}, 600);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setBackgroundColor(Color.parseColor("#000000"));
				}
				return false;
			}
		});
		registerForContextMenu(view);
		DownloadOnPool(index);
	}
	
	//ONLY DIRECT LINKS ---> YOUTUBE AND GOOGLE LINKS ARE SKIPPED
	public void confirmDownload(String url, String name_fail)
	{
		// When url is empty, the address comes from the intent data; onCreate and onNewIntent call
		// it that way. When no data is present, it returns and nothing is shown.
		if (url.equals(""))
		{
			Uri uri = getIntent().getData();
			if (uri == null)
			{
				return;
			}
			url = uri.toString();
		}
		// Only when the text contains "://" and a dot, and none of the three excluded patterns, is
		// the name dialog shown; any other URL is dropped with no message.
		if (Utils.find(url, "://") && Utils.find(url, "\\.") 
			&& !Utils.find(url, "youtube") && !Utils.find(url, "youtu\\.be") && !Utils.find(url, "google"))
		{
			final String _url = url;
			final String name = ListDownload.getFilename(url);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Words.get("savevideoas")+":");
			final EditText input = new EditText(this);
			alert.setView(input);
			// name_fail carries the text the user typed in a rejected attempt, so the reopened
			// dialog shows their text instead of the name taken from the URL.
			if (name_fail.equals(""))
			{
				input.setText(name);
			}
			else
			{
				input.setText(name_fail);
			}
			alert.setPositiveButton(Words.get("download"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String name_temp = input.getText().toString().trim();
					// A name that is empty after trimming, or that has no ASCII letter or digit
					// (for example "-- .."), is rejected. The dialog then opens again through a
					// recursive call that keeps the same URL.
					if (name_temp.equals("") || !Utils.find(name_temp, "[A-Za-z0-9]"))
					{
						Toast.makeText(Main.this, Words.get("filenameincorrect.changefilename"), Toast.LENGTH_SHORT).show();
						confirmDownload(_url, name_temp);						
					}
					else
					{
						// A name is refused if a file of that name, or of that name with a leading
						// dot, already exists in the download folder.
						if (new File(Utils.getFolderDownload(), name_temp).exists() || new File(Utils.getFolderDownload(), "."+name_temp).exists())
						{
							Toast.makeText(Main.this, name_temp+" "+Words.get("exits.changefilename"), Toast.LENGTH_SHORT).show();
							confirmDownload(_url, name_temp);
						}
						else
						{
							download(_url, name_temp);
						}
					}
				}
			});
			alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)  
				{
					dialog.cancel();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Same row setup as the two-argument form, but the name always comes from
	 * ListDownload.getFilename and no existence check is made.
	 */
	public void download(final String url)
	{
		View view = mInflater.inflate(R.layout.download, null);
		int index = listDownload.addDownload(url, ListDownload.getFilename(url), view);
		view.setId(index);		
		linearDownload.addView(view);
		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v)
			{
				openContextMenu(v);
			}
		};
		view.setOnClickListener(listener);
		view.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(final View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					cleanBackgroundList();					
					v.setBackgroundColor(Color.parseColor("#1F6D89"));
					v.postDelayed(new Runnable()
					{
						public void run()
						{
							v.setBackgroundColor(Color.parseColor("#000000"));
						}
					}, 600);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setBackgroundColor(Color.parseColor("#000000"));
				}
				return false;
			}
		});
		registerForContextMenu(view);
		DownloadOnPool(index);
	}
	
	public void download_manual()
	{
		String[] urls = {"http://www.loc.gov/catdir/cpso/lcco/lcco_m.pdf",
						"http://www.usscouts.org/mb/worksheets/Music.pdf",
						"http://docs.sfr.fr/guide/mobile/samsung/guide_samsung_galaxy_s3.pdf",
						"http://files.example/music.mp3",
						"http://files.example/funny-video.flv",
						"http://ftp.ussg.iu.edu/eclipse/technology/epp/downloads/release/juno/SR1/eclipse-jee-juno-SR1-linux-gtk.tar.gz",
						"http://files.avast.com/iavs5x/avast_free_antivirus_setup.exe",
						"http://files.example/file-manager.apk",
						"http://dl.google.com/android/ndk/android-ndk-r8d-windows.zip",
						"http://download.netbeans.org/netbeans/7.2.1/final/bundles/netbeans-7.2.1-ml-javase-windows.exe",
						"http://www.phoneshop.nl/handleidingen/Samsung_Galaxy_Nexus_i9250.pdf",
						"http://blogcdam.minam.gob.pe/wp-content/uploads/2012/06/economia-ambiental-mendieta.pdf",
						"http://www.ets.org/Media/Tests/PRAXIS/pdf/0113.pdf",
						"http://www.extension.umn.edu/distribution/familydevelopment/00223.pdf",
						"http://lamulitarecords.com/common/uploads/textos/15_e.pdf"};		
		// The loop bound of 7 covers urls[0] through urls[6] of the fixed array.
		for(int k=0; k<7; k++)
		{
			this.download(urls[k]);
		}		
	}
	
	/**
	 * Called before highlighting a touched row, so that only one row shows the highlight color at
	 * a time.
	 */
	public void cleanBackgroundList()
	{
		if (listDownload.size() > 0)
		{
			for (int i=0; i<listDownload.size(); i++)
			{
				((View)listDownload.get(i).get("view")).setBackgroundColor(Color.parseColor("#000000"));
			}
		}
	}
	
	//VALIDATE SIMPLE ---> ANY TEXT CONTAINING "://" AND A DOT
	public void addDownload()
	{
		// Unlike confirmDownload, there are no excluded patterns and no name prompt; a rejected
		// URL shows a toast and the dialog opens again recursively.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Words.get("adddownload"));
		alert.setMessage("URL:");
		final EditText input = new EditText(this);
		alert.setView(input);
		input.setText("");
		alert.setPositiveButton(Words.get("download"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String url = input.getText().toString().trim();
				if (Utils.find(url, "://") && Utils.find(url, "\\."))
				{
					download(url);
				}
				else
				{
					Toast.makeText(getApplicationContext(), Words.get("urlincorrect"), Toast.LENGTH_LONG).show();
					addDownload();
				}
			}
		});
		alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)  
			{
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * Each matching row is emptied by removing its child views. The entry and its status stay the
	 * same, so a later clean matches it again and finds nothing left to remove.
	 */
	public void cleanAll()
	{
		if (listDownload.size() > 0)
		{
			for (int i=0; i<listDownload.size(); i++)
			{
				// Statuses are stored as boxed Integers, so equals with an int constant autoboxes
				// and compares values.
				if (listDownload.get(i).get("status").equals(COMPLETE) && ckbCompletedDownloads.isChecked())
				{
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}
				if (listDownload.get(i).get("status").equals(CANCELLED) && ckbCancelledDownloads.isChecked())
				{					
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}
				if (listDownload.get(i).get("status").equals(ERROR) && ckbErroneousDownloads.isChecked())
				{					
					((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
				}
			}
		}
	}
	
	/**
	 * PAUSED counts as active here, so the exit dialog warns about paused downloads too.
	 */
	public boolean isDownloading()
	{		
		if (listDownload.size() > 0)
		{
			for (int i=0; i<listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || listDownload.get(i).get("status").equals(PAUSED))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts DOWNLOADING and PAUSED entries, and this count is used as the number of occupied
	 * slots. For example, with a limit of 10, nine downloading entries plus one paused entry give
	 * 10, so queued entries keep waiting.
	 */
	public int getTotalDownloads()
	{
		int total = 0;
		if (listDownload.size() > 0)
		{
			for (int i=0; i<listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || listDownload.get(i).get("status").equals(PAUSED))
				{
					total++;
				}
			}
		}
		return total;
	}
	
	/**
	 * Walks the entries in index order, so earlier queued entries start first, and it stops at the
	 * first queued entry that finds no free slot. DownloadOnPool sets DOWNLOADING at once through
	 * showMessage, so the count rises inside the loop. With limit 3, two downloading, and entries
	 * 5 and 8 queued, entry 5 starts, the count reaches 3, and the loop breaks at entry 8.
	 */
	public void addDownloadsfromQueue()
	{
		if (listDownload.size() > 0)
		{
			for (int i=0; i<listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(QUEUE))
				{
					// Any mode other than "simultaneous" is treated as one download at a time.
					if (preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous"))
					{
						if (getTotalDownloads() >= Integer.parseInt(preference.getString("opt_maximumdownloads", "10")))
						{
							break;
						}
						else
						{
							DownloadOnPool(i);
						}						
					}
					else
					{
						if (getTotalDownloads() >= 1)
						{
							break;
						}
						else
						{
							DownloadOnPool(i);
						}
					}
				}
			}			
		}
	}
	
	public void notification()
	{  
	   	// The notification is always posted under NOTIFICATION_ALERTA_ID, so calling this again
	   	// replaces the earlier one instead of adding a second.
	   	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	   	// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user.
	   	Notification notification = new Notification(R.drawable.ic_notification,"Tube Video Downloader",System.currentTimeMillis());
	   	notification.flags = Notification.FLAG_ONGOING_EVENT;	   	
	   	// Tapping the notification opens Main through a PendingIntent with request code 0 and no
	   	// flags.
	   	Intent notificationIntent = new Intent(this, Main.class);
	   	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	   	notification.setLatestEventInfo(getApplicationContext(), "Tube Video Downloader",Words.get("running"), pendingIntent);
	   	notificationManager.notify(NOTIFICATION_ALERTA_ID, notification);  
	 }
	
	/**
	 * Menu item ids map to actions in onContextItemSelected: 2 cancel, 3 delete, 4 resume, 5 open,
	 * 6 clean, 7 restart. The options offered depend on the entry's current status.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view id was set to the entry index when the row was created.
		indexselected = v.getId();
		menu.setHeaderTitle(listDownload.get(indexselected).get("name").toString());
		// An entry whose status matches none of these branches, such as PREPARING, gets a menu
		// with only a title.
		if (listDownload.get(indexselected).get("status").equals(DOWNLOADING))//EN PROCESO DE DESCARGAR
		{
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}
		if (listDownload.get(indexselected).get("status").equals(PAUSED))//PAUSA
		{
			menu.add(0, 4, 0, Words.get("resume"));
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}
		if (listDownload.get(indexselected).get("status").equals(COMPLETE))//COMPLETADO
		{
			menu.add(0, 5, 0, Words.get("open"));
			menu.add(0, 6, 0, Words.get("clean"));
		}
		if (listDownload.get(indexselected).get("status").equals(CANCELLED)
			|| listDownload.get(indexselected).get("status").equals(ERROR))//CANCELADO O ERROR
		{
			menu.add(0, 7, 0, Words.get("restart"));
			menu.add(0, 3, 0, Words.get("delete"));
		}
		if (listDownload.get(indexselected).get("status").equals(QUEUE))//COLA
		{
			menu.add(0, 2, 0, Words.get("cancel"));
			menu.add(0, 3, 0, Words.get("delete"));
		}	
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each id is checked separately against the index saved when the menu opened, not against
		// the view that was clicked.
		if (indexselected >= 0 && item.getItemId() == 1) {
			pause(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 2) {
			cancel(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 3) {
			delete(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 4) {
			resume(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 5) {
			open(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 6) {
			clean(indexselected);
		}
		if (indexselected >= 0 && item.getItemId() == 7) {
			restart(indexselected);
		}
		// Returning true for every item marks the selection as handled.
		return true;
	}
	
	/**
	 * Only the status changes. The running task sees a status other than DOWNLOADING on its next
	 * read and stops, which leaves the temp file and the "downloaded" count in place for resume.
	 */
	public void pause(int index)
	{
		listDownload.get(index).put("status", PAUSED);
	}
	
	/**
	 * Setting CANCELLED makes a running task stop after its current buffer. Because CANCELLED is
	 * not counted as active, the queue is retried at once to fill the freed slot.
	 */
	public void cancel(int index)
	{
		listDownload.get(index).put("status", CANCELLED);
		((ProgressBarText)((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText(Words.get("cancelled"));
		((TextView)((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(Utils.convertBytes((Integer)listDownload.get(index).get("length")));
		addDownloadsfromQueue();
	}
	
	/**
	 * Marks the entry CANCELLED so that any running task stops, deletes the partial temp file, and
	 * empties the row before retrying the queue.
	 */
	public void delete(int index)
	{
		listDownload.get(index).put("status", CANCELLED);
		new File(listDownload.get(index).get("temp").toString()).delete();		
		((ProgressBarText)((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText(Words.get("cancelled"));
		((LinearLayout)listDownload.get(index).get("view")).removeAllViews();
		addDownloadsfromQueue();
	}
	
	/**
	 * DownloadOnPool lets a PAUSED entry start regardless of the limit. The task then sends a
	 * Range request from the stored "downloaded" offset.
	 */
	public void resume(int index)
	{
		DownloadOnPool(index);
	}
	
	public void open(int index)
	{
		try
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(listDownload.get(index).get("destination").toString())).toString());
			File file = new File(listDownload.get(index).get("destination").toString());
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			if (mimetype == null)
			{
				mimetype = "*/*";
			}
			myIntent.setDataAndType(Uri.fromFile(file), mimetype);
			startActivity(myIntent);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public void clean(int index)
	{
		((LinearLayout)listDownload.get(index).get("view")).removeAllViews();
	}
	
	/**
	 * Resetting "downloaded" to 0 and deleting the temp file make the task take the
	 * fresh-connection branch, which reads the length and Last-Modified again. Because the status
	 * is still CANCELLED or ERROR when DownloadOnPool runs, the slot limit applies and the entry
	 * may be queued.
	 */
	public void restart(int index)
	{
		listDownload.get(index).put("downloaded", 0);
		new File(listDownload.get(index).get("temp").toString()).delete();
		DownloadOnPool(index);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent must come before confirmDownload, which reads getIntent(); without it, the
		// data from the earlier launch would be offered again.
		setIntent(intent);
		confirmDownload("", "");
		super.onNewIntent(intent);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back moves the task to the background instead of finishing the activity, so running
		// downloads continue.
		moveTaskToBack(true);
	}
	
	@Override
    protected void onResume()
    {
		// Only the groups of settings that differ from the cached values are applied; the new
		// buffer size affects only tasks started later.
		if (maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10"))
				|| bufferSize != Integer.parseInt(preference.getString("opt_buffersize", "1024"))
				|| notifications != preference.getBoolean("opt_notifications", true) 
				|| confirmExit != preference.getBoolean("opt_confirmexit", true) 
				|| !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode)
				)
		{
			bufferSize = Integer.parseInt(preference.getString("opt_buffersize", "1024"));
			confirmExit = preference.getBoolean("opt_confirmexit", true);
			if (notifications != preference.getBoolean("opt_notifications", true))
			{
				if (preference.getBoolean("opt_notifications", true))
				{
					notification();
				}
				else
				{
					// This branch is reached only when the cached flag was true, and that happens
					// only after notification() has set the manager.
					notificationManager.cancelAll();
				}
				notifications = preference.getBoolean("opt_notifications", true);
			}
			// A higher limit, or a change of mode, may open slots, so the queue is retried. A
			// lower limit does not stop tasks that are already running.
			if (maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10"))
				|| !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode))
			{
				downloadMode = preference.getString("opt_downloadmode", "simultaneous");
				maxDownloads = Integer.parseInt(preference.getString("opt_maximumdownloads", "10"));
				addDownloadsfromQueue();
			}
		}		
		super.onResume();
	}
	
	/**
	 * Status codes are stored under "status". The MESSAGE_ values select a branch in showMessage,
	 * and NOTIFICATION_ALERTA_ID is the notify id.
	 */
	public final static int PREPARING = 1;
	public final static int DOWNLOADING = 2;
	public final static int PAUSED = 3;
	public final static int COMPLETE = 4;
	public final static int CANCELLED = 5;
	public final static int QUEUE = 6;
	public final static int ERROR = 7;
	public final static int MESSAGE_DOWNLOADING = 8;
	public final static int MESSAGE_QUEUE = 9;
	public final static int NOTIFICATION_ALERTA_ID = 283;
	
	public void DownloadOnPool(int index)
	{		
		// The branch is chosen by SDK level. Below 1.6, only one download runs at a time whatever
		// the settings say. Up to 2.3, AsyncTask.execute is used. From 3.0, each task gets its own
		// thread, because on those versions plain execute runs tasks one after another. In every
		// branch, a PAUSED entry starts even when the slots are full.
		if (SDK_VERSION < android.os.Build.VERSION_CODES.DONUT)//ANDROID 1.5 AND OLDER >>> ONE AT A TIME
		{
			if (getTotalDownloads() >= 1 && !listDownload.get(index).get("status").equals(PAUSED))
			{
				showMessage(index, MESSAGE_QUEUE);
			}
			else
			{
				showMessage(index, MESSAGE_DOWNLOADING);
				new DownloadFile().execute(index);
			}
		}
		else if (SDK_VERSION < android.os.Build.VERSION_CODES.HONEYCOMB)//ANDROID 1.6 - 2.3 >>> SIMULTANEOUS
		{
			if ((preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") 
					&& getTotalDownloads() < Integer.parseInt(preference.getString("opt_maximumdownloads", "10")))
					|| (preference.getString("opt_downloadmode", "simultaneous").equals("queue") 
					&& getTotalDownloads() < 1)
					|| listDownload.get(index).get("status").equals(PAUSED))
			{
				showMessage(index, MESSAGE_DOWNLOADING);
				new DownloadFile().execute(index);
			}
			else
			{
				showMessage(index, MESSAGE_QUEUE);
			}
		}
		else//ANDROID 3.0+ >>> ONE THREAD PER DOWNLOAD
		{
			if ((preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") 
					&& getTotalDownloads() < Integer.parseInt(preference.getString("opt_maximumdownloads", "10")))
					|| (preference.getString("opt_downloadmode", "simultaneous").equals("queue") 
					&& getTotalDownloads() < 1)
					|| listDownload.get(index).get("status").equals(PAUSED))
			{
				showMessage(index, MESSAGE_DOWNLOADING);
				new DownloadFile().executeOnExecutor(new ThreadPerTaskExecutor(), index);
			}
			else
			{
				showMessage(index, MESSAGE_QUEUE);
			}
		}
	}
	
	/**
	 * Starts a new unbounded thread for each runnable, so the only limit on concurrency is the
	 * checks in DownloadOnPool.
	 */
	class ThreadPerTaskExecutor implements Executor {
		public void execute(Runnable r) {
			new Thread(r).start();
		}
	}
	
	/**
	 * The DOWNLOADING branch sets the status before the task runs, and getTotalDownloads and the
	 * task's read loop both depend on that status. Any other message value takes the queue branch,
	 * which also disables the row button.
	 */
	public void showMessage(int index, int message)
	{
		if (message == MESSAGE_DOWNLOADING)
		{
			listDownload.get(index).put("status", DOWNLOADING);
			((TextView)((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(Words.get("preparing")+"...");
			((ProgressBarText)((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("");
			((ImageButton)((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_stop);
			((ImageButton)((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setEnabled(true);
		}
		else
		{
			listDownload.get(index).put("status", QUEUE);
			((TextView)((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(Words.get("waitinginqueue"));
			((ProgressBarText)((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("");
			((ImageButton)((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_play);
			((ImageButton)((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setEnabled(false);
		}
	}
	
	/**
	 * One task per download attempt. The fields keep the row widgets and byte counts so that
	 * onProgressUpdate and onPostExecute, which run on the UI thread, can show them.
	 */
	private class DownloadFile extends AsyncTask<Integer, Integer, Void>
	{
		int progress = 0, index;
		String url;
		long downloaded;
		int length;
		ImageButton btnPause;
		TextView txtInfo;
		ProgressBarText prtDownload;
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected Void doInBackground(Integer... indexs)
		{
			try
			{   				
   				// The buffer size is fixed when the task starts, so changing the option affects
   				// only later tasks.
   				byte[] buffer = new byte[bufferSize];				
   				index = indexs[0];   				
   				prtDownload = (ProgressBarText)((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
   				txtInfo = (TextView)((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
   				downloaded = Long.valueOf(listDownload.get(index).get("downloaded").toString());
   				btnPause = (ImageButton)((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause);
   				// The row button acts on the status at click time: DOWNLOADING cancels, PAUSED
   				// resumes, COMPLETE opens, and CANCELLED or ERROR restarts. QUEUE does nothing.
   				// Each new task for the entry replaces this listener.
   				btnPause.setOnClickListener(new OnClickListener()
   				{
					public void onClick(View v)
					{
						switch ((Integer)listDownload.get(index).get("status"))
						{
							case DOWNLOADING:
								Main.this.cancel(index);
								break;
							case PAUSED:
								resume(index);
								break;
							case COMPLETE:
								open(index);
								break;
							case CANCELLED:
								restart(index);
								break;
							case ERROR:
								restart(index);
								break;
							default:
								break;
						}
					}
				});   				
   				url = listDownload.get(index).get("url").toString();   				
   				URL _url = new URL(url);   				
   				HttpURLConnection connection = (HttpURLConnection)_url.openConnection();   				
   				connection.setConnectTimeout(10000);
   				// A fresh start stores Last-Modified and the full content length. A resume asks
   				// for bytes from the saved offset, with If-Range set to the stored Last-Modified.
   				// If no such header was stored, toString throws and the catch marks the entry
   				// ERROR.
   				if (downloaded == 0)
   				{
   					connection.connect();
   					listDownload.get(index).put("modified", connection.getHeaderField("Last-Modified"));
   					length = connection.getContentLength();
   					listDownload.get(index).put("length", length);
   				}
   				else
   				{
   					connection.setRequestProperty("Range", "bytes="+downloaded+"-");
   					connection.setRequestProperty("If-Range", listDownload.get(index).get("modified").toString());
   					connection.connect();
   					length = (Integer) listDownload.get(index).get("length");
   				}
   	            // A response outside 2xx, or a length below 1 (unknown or empty), marks ERROR
   	            // without returning. The read loop then stops on its first check, unless
   	            // getInputStream has already thrown.
   	            if (connection.getResponseCode() / 100 != 2)
   	            {
   	            	listDownload.get(index).put("status", ERROR);
   	            }
   	            if (connection.getContentLength() < 1)
   	            {
   	               	listDownload.get(index).put("status", ERROR);
   	            }
   	            // A server that ignores Range, or whose file changed, answers 200 with the whole
   	            // body, so writing starts over from the first byte.
   	            if (downloaded > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK)
   	            {
   	            	// For example, with 5000 bytes saved and a full 20000-byte answer with 200,
   	            	// downloaded becomes 0 and length becomes 20000, so writing restarts at offset
   	            	// 0.
   	            	downloaded = 0;
   	            	length = connection.getContentLength();
   	            	listDownload.get(index).put("length", length);
   	            }
				// Mode "rw" opens the file or creates it, and the seek places new bytes right
				// after the prefix kept from earlier runs.
				RandomAccessFile output = new RandomAccessFile(listDownload.get(index).get("temp").toString(), "rw");
				output.seek(downloaded);
   				InputStream input = connection.getInputStream();
   				int count = 0;
   				while((count = input.read(buffer)) != -1)
   				{	 					
   					// The status is checked once per buffer, so a pause, cancel, delete or error
   					// stops the transfer within one read.
   					if (listDownload.get(index).get("status").equals(DOWNLOADING))
   					{
   						downloaded += count;
   						// Computed in long arithmetic, then truncated to int. For example, 512000
   						// of 1024000 gives 50. On a resume, downloaded is the absolute offset and
   						// length is the stored total, so the percent refers to the whole file.
   						progress = (int)((downloaded * 100) / length);
   						publishProgress(progress);
   						output.write(buffer, 0, count);
   						// After the first write, the value is stored as a Long. The read at the
   						// start of the task parses it via toString, so both the initial value and
   						// a Long work.
   						listDownload.get(index).put("downloaded", downloaded);
   					}
   					else
   					{
   						break;
   					}
   				}
   				output.close();
   				input.close();   					
   				// Completion is recognised only when integer division reaches 100. For example,
   				// 999 of 1000 bytes gives 99, so no rename happens. A loop stopped by pause or
   				// cancel leaves progress below 100.
   				if (progress == 100)
   				{
   					// The boolean result of renameTo is not checked, and the status is set to
   					// COMPLETE afterwards in either case.
   					new File(listDownload.get(index).get("temp").toString()).renameTo(new File(listDownload.get(index).get("destination").toString()));
   					// Asks the media scanner to scan the new file. MEDIA_MOUNTED is a protected
   					// broadcast that apps may not send.
   					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(listDownload.get(index).get("destination").toString()))));
   					listDownload.get(index).put("status", COMPLETE);
   				}
			}
			catch (Exception e)
			{
				// Any exception in the transfer, including a bad URL, a timeout, I/O errors or
				// failed casts, ends with status ERROR, which onPostExecute then shows.
				listDownload.get(index).put("status", ERROR);
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Runs on the UI thread. length and downloaded are fields written by the background
			// thread and are read here to build the size text.
			prtDownload.setProgress(progress[0]);
			prtDownload.setText(progress[0]+"%");
			txtInfo.setText(Utils.convertBytes(length)+" \t"+progress[0]+"% ["+Utils.convertBytes(downloaded)+"]");
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Updates the row according to the final status. COMPLETE, CANCELLED and ERROR no
			// longer count as active, so each retries the queue. PAUSED still counts as active, so
			// no slot is freed.
			if (listDownload.get(index).get("status").equals(COMPLETE))
			{
				prtDownload.setText(Words.get("completed"));
				txtInfo.setText(Utils.convertBytes(length)+" \t100% ["+Utils.convertBytes(downloaded)+"]");
				btnPause.setImageResource(R.drawable.ic_open);
				addDownloadsfromQueue();
			}
			if (listDownload.get(index).get("status").equals(PAUSED))
			{
				prtDownload.setText(Words.get("paused"));
				// progress here is the task field, which holds the last computed percentage, not
				// the varargs array of onProgressUpdate.
				txtInfo.setText(Utils.convertBytes(length)+" \t"+progress+"% ["+Utils.convertBytes(downloaded)+"]");
				btnPause.setImageResource(R.drawable.ic_play);
			}
			if (listDownload.get(index).get("status").equals(CANCELLED))
			{				
				prtDownload.setText(Words.get("cancelled"));
				txtInfo.setText(Utils.convertBytes(length));
				btnPause.setImageResource(R.drawable.ic_play);
				addDownloadsfromQueue();
			}
			if (listDownload.get(index).get("status").equals(ERROR))
			{
				txtInfo.setText(Words.get("cannotdownload"));
				btnPause.setImageResource(R.drawable.ic_play);
				addDownloadsfromQueue();
			}
		}
	}
}
