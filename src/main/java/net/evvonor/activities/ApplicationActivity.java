/*
 * Runs the start screen of the mind-map app. It builds the list of local and synced maps, shows it
 * through CloudAdapter, and starts the map editor, cloud uploads, tag filters and many dialogs
 * from it. onResume scans maps on a worker thread, then on the UI thread installs a fresh adapter
 * and starts the cloud sync (setupCloud, doCloud) and the Meister sync (setupMeister,
 * doMindMeister). Worker threads never touch views; they post codes to cloudHandler, which re-adds
 * the placeholder row, refreshes the adapter and rebuilds the tag bar. masterMaps holds every
 * known map, maps holds the displayed and possibly tag-filtered list, and onPause saves masterMaps
 * through MetaData.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.evvonor.AdHelper;
import net.evvonor.App;
import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.ICloudInterface;
import net.evvonor.cloud.MetaData;
import net.evvonor.cloud.RetrieveMapList;
import net.evvonor.cloud.SchemaManager;
import net.evvonor.cloud.SyncManager;
import net.evvonor.cloud.mindmeister.MeisterSync;
import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.file.FileIO;
import net.evvonor.file.MapFactory;
import net.evvonor.file.formats.XMLUtil;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.preferences.AppPreferences;
import net.evvonor.views.MapListView;

import org.w3c.dom.Document;

public class ApplicationActivity
		extends Activity
{
	private static final String    ASSET_PRIVACY              = "privacy.txt";

	private static final String    TAG                        = "TitleActivity";
	/**
	 * Keys for showDialog and onCreateDialog. EULA_DIALOG is 0 and the private dialog ids below
	 * run from 1 to 23, so every dialog id is distinct.
	 */
	protected static final int     EULA_DIALOG                = 0;
	/**
	 * Request codes for startActivityForResult. openMap starts the editor with the literal 0,
	 * which onActivityResult matches as MAP_CODE, so the two values must stay equal.
	 */
	public static final int        MAP_CODE                   = 0;
	public static final int        CLOUD_CODE                 = 1;
	public static final int        HELP_CODE                  = 2;
	public static final int        GOOGLE_AUTH_CODE           = 3;
	/**
	 * Context-menu item ids. onCreateContextMenu adds TAGS_ID (0), DELETE_ID, COPY_MAP_ID, one of
	 * CLOUD_ID or REMOVE_CLOUD_ID, and SHORTCUT_ID, whose values are all distinct.
	 * onContextItemSelected switches on these same values.
	 */
	public static final int        INSERT_ID                  = Menu.FIRST;
	public static final int        DELETE_ID                  = Menu.FIRST;
	public static final int        RENAME_ID                  = Menu.FIRST + 1;
	public static final int        TAGS_ID                    = 0;
	public static final int        CLOUD_ID                   = Menu.FIRST + 2;
	public static final int        CLOUD_SHARE_ID                   = Menu.FIRST + 3;
	public static final int        CANCEL_ID                  = Menu.FIRST + 4;
	public static final int        SHORTCUT_ID                = Menu.FIRST + 5;
	public static final int        STATUS_UPDATE              = Menu.FIRST + 6;
	public static final int        COPY_MAP_ID              = Menu.FIRST + 7;
	public static final int        MEISTER_ID                = Menu.FIRST + 8;
	public static final int        REMOVE_CLOUD_ID                = Menu.FIRST + 6;
	/**
	 * Message code that cloudHandler answers by calling setupMeister. doMeisterImport sends it
	 * when an import finishes, so the Meister list is synced again right away.
	 */
	private static final int       MEISTER_CLOUD_COMPLETE   = 6;
	public static final String     PREFS_NAME                 = "EvvoNor";
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. onPrepareDialog removes each
	 * one after it is built, so every show constructs it again from current state.
	 */
	private final int              FAILED_OPEN_DIALOG         = 1;
	private final int              FAILED_OPEN_BACKUP_DIALOG  = 2;
	private final int              CONFIRM_DELETE_DIALOG      = 3;
	private final int              WELCOME_DIALOG             = 4;
	private final int              CLOUD_FAIL_DIALOG          = 5;
	private final int              EXPERIMENTAL_DIALOG        = 6;
	private final int              MMAP_DIALOG              = 7;
	private final int              AUTHENTICATION_DIALOG    = 8;
	private final int              PRIVACY_DIALOG              = 9;
	private final int              TERMS_DIALOG             = 10;
	private final int              NO_WRITE_ACCESS_DIALOG     = 11;
	private final int              OUT_OF_MEMORY_DIALOG       = 12;
	private final int              EXTERNAL_STORAGE_DIALOG    = 13;
	private final int              TAGS_DIALOG              = 14;
	private final int              NEW_TAG_DIALOG             = 15;
	private final int              TAG_LONGPRESS_DIALOG       = 16;
	private final int              TAG_RENAME_DIALOG          = 17;
	private final int              TAG_DELETE_DIALOG          = 18;
	private final int              XMIND_NO_CLOUD_DIALOG      = 19;
	private final int              MMAP_NO_CLOUD_DIALOG     = 20;
	private final int              TAGS_GO_PRO_DIALOG     = 21;
	private final int              SAVE_FOLDER_MISSING_DIALOG    = 22;
	private final int		       COEXISTING_DIALOG		= 23;
	/**
	 * Options-menu ids. They reuse the context-menu values without clashing, because
	 * onOptionsItemSelected and onContextItemSelected only ever receive items from their own menu.
	 */
	private final int MENU_NEW      = Menu.FIRST;
	private final int MENU_SETTINGS = Menu.FIRST + 1;
	private final int MENU_CLOUD    = Menu.FIRST + 2;
	private final int MENU_HELP     = Menu.FIRST + 3;
	private final int MENU_CHANGELOG= Menu.FIRST + 4;
	private final int MENU_TERMS    = Menu.FIRST + 5;
	private final int MENU_SEND_DEBUG = Menu.FIRST + 6;

	/**
	 * Adapter set on lView. It is replaced in onResume's completion handler and on every
	 * tag-button click, and tidyUp sets it to null, which is why cloudHandler creates a new one
	 * when it finds none.
	 */
	private CloudAdapter cloudAdapter; 
	private ListView       lView;
	/**
	 * The list shown in lView: a copy, or a tag-filtered subset, of masterMaps with a blank
	 * ResourceModel at index 0. Positions from list clicks and context menus index into this list.
	 */
	private  ArrayList<ResourceModel> maps;
	/**
	 * Every known map, local and cloud. After populateMapResources it does not hold the
	 * placeholder. Worker threads replace it with MetaData.join results, and onPause saves it.
	 */
	private  ArrayList<ResourceModel> masterMaps;
	/**
	 * The map that failed to open while a backup file exists. doBackup sets it, and the backup
	 * dialog's OK handler reads it, because onCreateDialog only receives an id.
	 */
	private  ResourceModel bModel = null;
	/**
	 * Set by tidyUp and cleared by onResume. While it is true, doCopy, doAds, doCloud and
	 * doMindMeister start nothing, and cloudHandler suppresses the transfer toast.
	 */
	private boolean        exiting = false;
	private boolean        getContentMode = false;
	private ICloudInterface cloudService;
	private TextView       cloudStatus;
	private Thread         cloudThread;
	private Thread         meisterThread;
	private Thread		   adThread;
	private ProgressDialog pd;
	/**
	 * Position in maps of the last context-menu target, read by the tag dialogs. NEW_TAG_DIALOG
	 * returns no dialog while this is still -1.
	 */
	private int            mSelected = -1;
	/**
	 * The tag button last clicked or long-pressed. The rename and delete dialogs take the tag name
	 * from its text.
	 */
	private Button         mLastButton = null;
	/**
	 * Name of the active tag filter. It is saved in the instance state and re-applied by buildTags
	 * through a case-insensitive match.
	 */
	private String         mTagSelected = null;
	private MeisterSync    mSync;
	

	/**
	 * Shows the header views. onResume sends what=0 after 300 ms when animations are on, which
	 * slides the title and URL in and spins the logo. Any other value only leaves the views
	 * visible. Both side spinners start their slow spin in either mode.
	 */
	Handler                animation = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			int mode = msg.what;
			Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);
			Animation slideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left);
			Animation slideRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
			Animation slowLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_spin_left);
			Animation slowRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_spin_right);

			View spinLeft = findViewById(R.id.goProSpinnyLeft);
			View spinRight = findViewById(R.id.goProSpinnyRight);
			spinLeft.startAnimation(slowLeft);
			spinRight.startAnimation(slowRight);
			
			View logo = findViewById(R.id.Logo);
			View title = findViewById(R.id.MainTitle);
			View web = findViewById(R.id.WebURL);
			logo.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			web.setVisibility(View.VISIBLE);
			
			if (mode == 0)
			{
				title.startAnimation(slideLeft);
				web.startAnimation(slideRight);
				logo.startAnimation(rotate);
			}
			else
			{
				title.setVisibility(View.VISIBLE);
				web.setVisibility(View.VISIBLE);
				logo.setVisibility(View.VISIBLE);	
			}
		}
	};
	/**
	 * Created together with the activity, so its messages run on the UI thread. Code 0 sorts maps,
	 * 1 shows the transfer toast, 6 reruns setupMeister and 7 applies one status change. Any other
	 * code, such as the 2 sent by doCopy, only does the common refresh after the switch.
	 */
	private Handler        cloudHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try
			{
				// The placeholder is re-added before anything else, because resetMaps and the tag
				// filters can hand over a list that lacks it.
				listViewSetNewMap();
				 
				// tidyUp sets the adapter to null, so a message that arrives after it builds a new
				// adapter over the current maps.
				if (cloudAdapter == null)
				{
					cloudAdapter = new CloudAdapter(getApplicationContext(), R.layout.file_list_item, maps);
					lView.setAdapter(cloudAdapter);
				}

				switch (msg.what)
				{
					case 0:
						// Sort and update.
						MetaData.sort(maps);
						break;
					case 1:
						// File transfer
						String text = getApplicationContext().getResources().getString(R.string.title_now_pulling_cloud);
						if (!exiting)
						{
							Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						}
						break;
					case MEISTER_CLOUD_COMPLETE:
						// Update mindmeister imports from list.
						setupMeister();
						break;
					case 7:
						// Update status.
						int newStatus = msg.getData().getInt("status");
						long mapId = msg.getData().getLong("mapId");
						String cloudType = msg.getData().getString("cloudType");
						doStatusUpdate(newStatus, mapId, cloudType);
						break;
				}
				// updateViews re-applies every live row view and appends entries the adapter does
				// not hold yet, so rows refresh without a new adapter.
				cloudAdapter.updateViews(maps);
				
				// Any open progress dialog (copy, import, first scan) closes on the next message
				// handled here, whatever its code.
				if (pd != null)
				{
					pd.dismiss();
				}

				lView.invalidate();
				buildTags();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * cloudService is non-null only between onServiceConnected and onServiceDisconnected.
	 * setupCloud calls getAccounts and getAuthToken on it, and unbindCloudService unbinds only
	 * while it is set.
	 */
	private ServiceConnection serviceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cloudService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cloudService = ICloudInterface.Stub.asInterface(service);			
		}
	};
	
	/**
	 * The account picker posts here after storing the choice, so setupCloud runs again on the UI
	 * thread and now finds a stored account.
	 */
	private Handler mAccountSelectHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			setupCloud();
		};
	};

	/**
	 * Keeps one blank ResourceModel (name null) at the head of maps. It inserts one when the list
	 * is empty or its first entry has a name, and leaves a list that already starts with a
	 * placeholder unchanged, so repeated calls never stack placeholders.
	 */
	private void listViewSetNewMap()
	{
		// Now create 'new' map resource at head of maps.
		if (maps.size() > 0)
		{
			if (maps.get(0).getName() != null)
			{
				maps.add(0, new ResourceModel());
			}
		}
		else
		{
			maps.add(0, new ResourceModel());
		}
		
		updateListView();
	}
	/**
	 * The model is stored before the dialog is shown, because the dialog's OK handler has no other
	 * way to reach it.
	 */
	public void doBackup(ResourceModel rModel)
	{
		bModel = rModel;
		showDialog(FAILED_OPEN_BACKUP_DIALOG);
	}
	

	/**
	 * Copies a map on a worker thread. It opens the source through MapFactory, appends the
	 * localized copy suffix to the first floating node's text, points the model at a new file
	 * beside the source and saves it. It then rescans and posts to cloudHandler, which dismisses
	 * the progress dialog shown before the thread starts.
	 */
	public void doCopy(final ResourceModel source)
	{
		if (!exiting)
		{
			final Activity activity = this;
			
			Thread copyThread = new Thread(new Runnable() {

				@Override
				public void run() {
					
					try
					{
						File file = source.getFile();
						String newName = file.getName();
						
						// Clean up filename and make it unique in the default format.
						if (newName.lastIndexOf('.') > 0)
						{
							newName = newName.substring(0, newName.lastIndexOf('.')).replaceAll("\\W+", "");
							
							String ext = ".mm";
							switch (App.getDefaultFileformat(getApplicationContext()))
							{
							case App.FREEMIND:
								ext = ".mm";
								break;
							case App.MINDJET:
								ext = ".xmmap";
								break;
							case App.XMIND:
								ext = ".xmind";
							}
							
							newName = App.uniqueFilename(newName, ext);
						}
							
						
						// The copy is always written into the source file's parent folder,
						// whatever the default folder is.
						File outFile = new File(file.getParentFile().getPath() + File.separator + newName);
						
						try
						{
							ResourceModel mRes = new ResourceModel();
							mRes.setFile(outFile);
							MapFactory mFact = new MapFactory();
							MapModel mMap = mFact.openMap(source);
							
							// Update root node with copy text
							String sCopy = activity.getResources().getString(R.string.title_map_copy);
							// The suffix is joined directly to the existing text with no
							// separator, and only the first floating node changes.
							mMap.floatingNodes.get(0).setText(mMap.floatingNodes.get(0).getText() + sCopy);
							
							mMap.resource = mRes;
							MapFactory.saveMap(mMap, new FileOutputStream(outFile));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// The rescan and refresh run even when opening or saving the copy failed,
						// and code 2 gets only cloudHandler's common refresh, which also closes
						// the progress dialog.
						populateMapResources();
						cloudHandler.sendEmptyMessage(2);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}});
			
			String  preparingMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
			pd = ProgressDialog.show(getWindow().getContext(), null, preparingMessage, true, false);
			copyThread.start();
		}
	}

	/**
	 * Hides the pro upsell views, or prepares the thread that
	 * refreshes the cached ad configuration.
	 */
	public void doAds()
	{
		if (!exiting)
		{
			// Builds without ad support hide the upsell text and both spinners and switch the
			// title to the pro app name.
			if (!App.isAdSupported(this))
			{
				TextView removeAds = (TextView)findViewById(R.id.RemoveAdvertText);
				removeAds.setVisibility(View.GONE);
				View sLeft = findViewById(R.id.goProSpinnyLeft);
				sLeft.setVisibility(View.GONE);
				View sRight = findViewById(R.id.goProSpinnyRight);
				sRight.setVisibility(View.GONE);
				((TextView)findViewById(R.id.MainTitle)).setText(R.string.app_name_pro);
			}
			else
			{
				// The thread's run uses the cached config when one exists; otherwise it pulls,
				// parses, tags and caches a new one. It then publishes the channel list (only when
				// readConfig returns non-null) and the target percent into App statics.
				adThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							AdHelper         ads = new AdHelper();
							Document adDoc = null;
							String sAdConfig = ads.getCache(getApplicationContext());
							
							// Use cached version (if that is stale, invalidate it).
							if (sAdConfig == null)
							{
								String s = ads.pull();
								try
								{
									adDoc = XMLUtil.createDocument(s);
									ads.tagDownloaded(adDoc);
									ads.putCache(getApplicationContext(), adDoc);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								try
								{
									adDoc = XMLUtil.createDocument(sAdConfig);
									// A stale cached document is invalidated but still read below
									// for this pass.
									if (ads.isStale(adDoc))
									{
										ads.invalidateCache(getApplicationContext());
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							
							if (adDoc != null)
							{
								ArrayList<AdHelper.AdChannel> channels = ads.readConfig(adDoc);
								if (channels != null)
								{
									App.adChannels = channels;
								}
								int targetFrequency = ads.getTargetFrequency(adDoc);
								App.adTargetPercent = targetFrequency;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				adThread.start();
			}
		}
	}
	/**
	 * Syncs with the cloud on cloudThread. With a stored cookie it fetches the remote map list,
	 * joins it into masterMaps and dispatches transfers through SyncManager. Back on the UI thread
	 * it resets maps and rebuilds the list and tags. Failures are recorded as state values on the
	 * cloud maps rather than thrown.
	 */
	private void doCloud()
	{
		// If WiFi only network sync enabled...
		boolean wifiSyncOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cloudWifiOnly", false);
		
		if (wifiSyncOnly)
		{
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			// Mark cloud maps and quit if WiFi only sync is enabled and no wifi network found.
			if (wifiInfo.getIpAddress() == 0)
			{
				for (ResourceModel rModel : masterMaps)
				{
					if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
					{
						rModel.setState(ResourceModel.WAITING);
					}
				}
				
				return;
			}
		}
		
		if (!exiting)
		{
			cloudThread = new Thread(new Runnable(){

				@Override
				public void run() 
				{
					try
					{
						// App.cloudThreadRunning is a static flag. It is cleared after the try
						// block, so it also resets when an exception is caught there.
						App.cloudThreadRunning = true;
						Cloud cloud = new Cloud();
						String cookie = Cloud.getCookie(ApplicationActivity.this);
						
						if (cookie != null)
						{
							Cloud.setCookie(cookie);
							String sXML = RetrieveMapList.get();
							
							// A null list gives every CLOUD map state 5 but keeps the cookie. The
							// authentication branch below sets the same state and also deletes the
							// cookie.
							if (sXML == null)
							{
								// Failed to retrieve the map list.
								for (ResourceModel rModel : masterMaps)
								{
									if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
									{
										rModel.setState(ResourceModel.ERROR);
									}
								}
							}
							else
							{
								HashMap<Long, ResourceModel> rMaps = cloud.decodeXML(sXML);
								if (rMaps != null)
								{
									ArrayList<ResourceModel> recd = new ArrayList<ResourceModel> (rMaps.values());
									// join's result replaces masterMaps from this worker thread.
									// The UI thread picks it up later through resetMaps in the
									// runnable posted at the end.
									masterMaps = MetaData.join(masterMaps, recd, true);
									listViewSetNewMap();
									// Notify if any maps are waiting to transfer.
									for (ResourceModel rModel : masterMaps)
									{
										// Only one toast message is sent, for the first map found
										// in state 1 or 2, not one per map.
										if (rModel.getState() == ResourceModel.DOWNLOAD || rModel.getState() == ResourceModel.UPLOAD)
										{
											cloudHandler.sendEmptyMessage(1);
											break;
										}
									}
									
									cloudHandler.sendEmptyMessage(0);
									SyncManager sm = new SyncManager();
									sm.dispatch(masterMaps);

									// After dispatch, clear the cloud link of maps in state 4.
									for (ResourceModel rModel : masterMaps)
									{
										if (rModel.getState() == ResourceModel.CHECKING)
										{
											rModel.setTentativeOk();
											rModel.setMapID(null, ResourceModel.Cloud.NONE);
										}
									}
								}
								else
								{
									// Authentication error,
									// cloud maps are marked and cookie removed.
									for (ResourceModel rModel : masterMaps)
									{
										if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
										{
											rModel.setState(ResourceModel.ERROR);
										}
									}
									Cloud.delCookie(getApplicationContext());									
								}
							}
						}
						else
						{
							// No cookie - invalid auth.
							for (ResourceModel rModel : masterMaps)
							{
								// Without a cookie, only CLOUD maps in state 4 change, to state 7.
								// All other maps keep their state.
								if (rModel.getState() == ResourceModel.CHECKING && rModel.getCloudType() == ResourceModel.Cloud.CLOUD)
								{
									rModel.setState(ResourceModel.NOT_SIGNED_IN);
								}
							}
						}
						
						// resetMaps, the refresh and buildTags run together on the UI thread. maps
						// is first rebuilt from masterMaps, then the handler re-adds the
						// placeholder, and only then is the tag bar rebuilt.
						Runnable r = new Runnable() {
							@Override
							public void run() {
								resetMaps();
								cloudHandler.sendEmptyMessage(0);
								buildTags();
							}
						};
						
						runOnUiThread(r);
					}
					catch (Exception e)
					{e.printStackTrace();}
					
					App.cloudThreadRunning = false;
				}});
			
			// The thread starts only when no cloud sync is flagged as running; otherwise the list
			// is just refreshed with the current data.
			if (!App.cloudThreadRunning)
			{
				cloudThread.start();
			}
			else
			{
				cloudHandler.sendEmptyMessage(0);
			}
		}
	}
	
	
	/**
	 * Runs one Meister sync pass on meisterThread. It first dispatches uploads from a snapshot of
	 * masterMaps, then fetches the remote list, joins it, unlinks maps purged on the remote side
	 * and dispatches downloads from a fresh snapshot. Progress and status changes reach the UI
	 * through cloudHandler.
	 */
	private void doMindMeister(final String token)
	{
		// If WiFi only network sync enabled...
		boolean wifiSyncOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cloudWifiOnly", false);
		
		if (wifiSyncOnly)
		{
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			// Mark MindMeister maps and quit if WiFi only sync is enabled and no wifi network found.
			if (wifiInfo.getIpAddress() == 0)
			{
				for (ResourceModel rModel : masterMaps)
				{
					if (rModel.isCloud(ResourceModel.Cloud.MINDMEISTER))
					{
						rModel.setState(ResourceModel.WAITING);
					}
				}
				
				return;
			}
		}
		
		if (!exiting)
		{
			meisterThread = new Thread(new Runnable() 
			{
	
				public synchronized void run() 
				{
					// Looper.prepare gives this worker thread a message queue before any mSync
					// call is made on it.
					Looper.prepare();
					// Pass safe copy for uploading/adding/removing.
					ArrayList<ResourceModel> safeCopy = (ArrayList<ResourceModel>) masterMaps.clone();					
					// Capture user uploads.
					mSync.dispatchUploads(safeCopy, cloudHandler);
					// Get latest state from cloud.
					ArrayList<ResourceModel> recd = mSync.getMaps();
					// When getMaps returns null, the join and downloads are skipped, but uploads
					// already dispatched above stay done.
					if (recd != null)
					{
						masterMaps = MetaData.join(masterMaps, recd, false);
						purgeDeletedMaps();
						// The shown maps are rebuilt before the status messages of the downloads.
						cloudHandler.post(new Runnable() {
							public void run() {
								resetMaps();
							}
						});
						cloudHandler.sendEmptyMessage(0);
						// Pass safe copy for download.
						safeCopy = (ArrayList<ResourceModel>) masterMaps.clone();	
						mSync.dispatchDownloads(safeCopy, cloudHandler);
					}
				}
			});
			
			meisterThread.start();
		}
	}
	
	/**
	 * For Meister-linked maps in state 4, clears the map id and sets the cloud type to NONE.
	 * doCloud applies the same unlinking to CLOUD maps in state 4.
	 */
	private void purgeDeletedMaps() 
	{
		for (ResourceModel rModel : masterMaps)
		{
			if (rModel.isCloud(ResourceModel.Cloud.MINDMEISTER))
			{
				if (rModel.getState() == ResourceModel.CHECKING)
				{
					rModel.setMapID(null, ResourceModel.Cloud.NONE);
				}
			}
		}
	}
	
	/**
	 * Do any housekeeping that may be implied by changed versions.
	 */
	private void doVersionStuff()
	{
		try
		{
			// The transition activity opens only when the app is not coexisting and
			// canShowTransitionDialog allows another showing.
			if (!App.isCoexisting(this))
			{
				if (canShowTransitionDialog())
				{
					Intent intent = new Intent(getApplicationContext(), MindjetTransitionActivity.class);
					startActivity(intent);
				}
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String currentVersion = App.getVerison(this);
			
			try
			{
				// A missing "last_version_run" means no run was ever recorded, so the how-to demo
				// map is copied out. A stored value that differs from the current version only
				// shows the change-log toast.
				String lastVersion = prefs.getString("last_version_run", null);
				if (lastVersion == null)
				{
					createDemoFile("mindmaps/howto.mm", "_howto.mm");
				}
				else
				if (!lastVersion.equals(currentVersion))
				{
					String changeLogText = getApplicationContext().getResources().getString(R.string.title_changelog_text);
					Toast.makeText(this, changeLogText, Toast.LENGTH_LONG).show();
				}
				
				// Copy the default styles out if missing.
				File styles = new File(App.stylePath);
				// The styles file is copied out whenever it is missing, not only on first run.
				if (!styles.exists())
				{
					createDemoFile("styles/styles.xml", "styles.xml");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The current version is stored even when the block above failed, so first-run steps
			// are not repeated on the next resume.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("last_version_run", currentVersion );

			edit.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Allows the transition screen on a widening schedule: shown count 0 always, 1 after more than
	 * 3 whole days since "transitionLastShown", 2 after more than 7, 3 after more than 30, and
	 * never from 4 on. A missing timestamp defaults to now, which gives 0 days. Example: count 2
	 * and last shown 8.5 days ago gives a difference of 8, and 8 > 7, so it returns true.
	 */
	private boolean canShowTransitionDialog() {
		boolean result = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int showCount = MindjetTransitionActivity.getShowCount(this);
		
		if (showCount <= 3)
		{
			long nowTime = System.currentTimeMillis();
			long lastShown = prefs.getLong("transitionLastShown", nowTime);
			// Dividing by 86,400,000 ms per day truncates, so 3.9 days counts as 3, which is not
			// enough at count 1.
			long difference = (nowTime - lastShown)/(1000*60*60*24);
			
			switch(showCount)
			{
			case 0:
				result = true;
				break;
			case 1:
				if (difference > 3)
				{
					result = true;
				}
				break;
			case 2:
				if (difference > 7)
				{
					result = true;
				}
				break;
			default:
				if (difference > 30)
				{
					result = true;
				}
				break;
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MAP_CODE)
		{
			// A cancelled result with data indicates failure to open, so show
			// a dialog to say this.
			if (resultCode == Activity.RESULT_CANCELED && data != null)
			{
				SchemaManager sm = new SchemaManager();
				ResourceModel rModel = (ResourceModel)data.getExtras().get("mapResource");
				if (rModel != null)
				{
					String backupPath = sm.getBackupPath(rModel.getFile());
					File file = new File(backupPath);

					if (file.exists())
					{
						doBackup(rModel);
					}
					else
					{
						showDialog(this.FAILED_OPEN_DIALOG);
					}
				}
				else
				{
					if (data.getExtras().getBoolean("outofmemory", false))
					{
						showDialog(this.OUT_OF_MEMORY_DIALOG);
					}
					else
					{
						showDialog(this.FAILED_OPEN_DIALOG);
					}
				}
			}

			if (resultCode == RESULT_OK)
			{
				// Without extras there is no saved model to read, so nothing changes.
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				ResourceModel savedModel = (ResourceModel) data.getExtras().get("resourceModel");
	
				// In content-pick mode the saved file's Uri goes back to the caller and this
				// screen closes.
				if (getContentMode)
				{
					if (data != null)
					{
						Uri url = Uri.fromFile(savedModel.getFile());
						setResult(RESULT_OK, new Intent().setData(url));
						finish();
					}
				}
				else
				{
					if (savedModel == null)
					{
						return;
					}
					// Add the saved map to the map resources and re-run the join.
					ArrayList<ResourceModel> newMaps = new ArrayList<ResourceModel>();
					newMaps.add(savedModel);
					// join merges the saved model into masterMaps, and the refresh message then
					// re-adds the placeholder and sorts maps.
					masterMaps = MetaData.join(masterMaps, newMaps, false);
					cloudHandler.sendEmptyMessage(0);
				}
			}
		}

		if (requestCode == GOOGLE_AUTH_CODE)
		{
			// A cancelled authentication activity turns cloud mode off through Cloud.disable.
			if (resultCode == RESULT_CANCELED)
			{
				// Cancelled, put cloud mode back to none!
				Cloud.disable(this);
			}
		}
	}

	
	/**
	 * The footer shows the version plus an optional translation credit on its own line. The credit
	 * is blanked when it equals the built-in default string, and a whitespace-only credit adds
	 * nothing. 0x55FFFFFF is ARGB white with alpha 0x55, about one third opacity.
	 */
	public void setBottomText()
	{
		String translationCredit = getApplicationContext().getResources().getString(R.string.title_translation_credit);
		if ("English translation by Jane Example".equals(translationCredit))
		{
			translationCredit = "";
		}
		
		if (translationCredit.trim().length() > 0)
		{
			// Prepend new line.
			translationCredit = '\n' + translationCredit;
		}
		
		cloudStatus.setTextColor(0x55FFFFFF);
		cloudStatus.setText("© 2011 Example Software Co. v" + App.getVerison(getApplicationContext()) + " " + translationCredit);
	}

	/**
	 * Copies an asset to App.filePath plus sdPath only when that file does not exist yet, so a
	 * user's edits to the demo map or styles file are never replaced. Read and write failures are
	 * only printed.
	 */
	public void createDemoFile(String assetPath, String sdPath)
	{
		final String fName = sdPath;
		File file = new File(App.filePath + fName);
		if (!file.exists())
		{
			try
			{
				InputStream is = getAssets().open(assetPath);
				int size = is.available();

				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				try
				{
					FileOutputStream foStream = new FileOutputStream(file);
					foStream.write(buffer);
					foStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the full map list: cached metadata checked against the disk by verify, joined with a
	 * scan of App.filePath plus App.meisterPath. The result is written back through
	 * MetaData.update and its tags are read. It then sets maps, a separate masterMaps copy and
	 * App.maps, adds the placeholder to maps and posts a refresh. onResume and doCopy call it from
	 * worker threads, and the delete dialog calls it on the UI thread.
	 */
	private void populateMapResources()
	{
		ArrayList<ResourceModel> newMaps = new ArrayList<ResourceModel>();

		try 
		{
	    	ArrayList<ResourceModel> cachedMaps = MetaData.read();

	    	// Check that the cached maps still exist.
	    	MetaData.verify(cachedMaps);

			// Scan local maps.
			ArrayList<ResourceModel> localMaps = null;
			try
			{
				localMaps = MetaData.scanMaps(App.filePath);				
			}
			catch (Exception e)
			{e.printStackTrace();}
			// If the main folder scan throws, newMaps stays empty and the cache is not joined, so
			// update receives an empty list.
			if (localMaps != null)
			{
				try
				{
					// A failed scan of the Meister folder is printed, and the join proceeds with
					// the main folder's maps alone.
					ArrayList<ResourceModel> meisterMaps = MetaData.scanMaps(App.meisterPath);
					localMaps.addAll(meisterMaps);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	
				// Compare and join cached and local maps.
				newMaps = MetaData.join(cachedMaps, localMaps, true);
			}
	
			MetaData.update(newMaps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			String untagged = getString(R.string.title_tags_untagged);
			// Can only read tags, don't save with this function!
			TagHelper.readTags(newMaps, untagged);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// masterMaps is copied before listViewSetNewMap runs, so only maps receives the
		// placeholder.
		maps = newMaps;
		masterMaps = new ArrayList<ResourceModel> (newMaps);
		App.maps = new ArrayList<ResourceModel>(masterMaps);
		listViewSetNewMap();
		cloudHandler.sendEmptyMessage(0);
	}

	/**
	 * Both App.maps and maps become fresh copies of masterMaps without the placeholder. Callers
	 * then post to cloudHandler, which adds it back.
	 */
	private void resetMaps()
	{
		App.maps = new ArrayList<ResourceModel> (masterMaps);
		maps = new ArrayList<ResourceModel> (masterMaps);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_NEW, 0, R.string.title_menu_new).setIcon(R.drawable.ic_menu_node);
		menu.add(0, MENU_HELP, 0, R.string.title_menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_CHANGELOG, 0, R.string.title_menu_changelog).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_TERMS, 0, R.string.title_menu_terms).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_SETTINGS, 0, R.string.title_menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		// The "Send debug" item is added only when App.isDebug is true.
		if (App.isDebug())
		{
			menu.add(0, MENU_SEND_DEBUG, 0, "Send debug").setIcon(android.R.drawable.ic_menu_upload);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_NEW:
				// A blank ResourceModel has no name, so openMap sends it to the editor even in
				// content-pick mode.
				ResourceModel mRes = new ResourceModel();
				openMap(mRes);
	
				return true;
	
			case MENU_SETTINGS:
				// SubActivity
				Intent settingsActivity = new Intent(this, AppPreferences.class);
				startActivity(settingsActivity);
	
				return true;
	
			case MENU_CLOUD:
				// SubActivity
				Intent intent = new Intent(getApplicationContext(), CloudLoginActivity.class);
				startActivityForResult(intent, CLOUD_CODE);
	
				return true;

			case MENU_HELP:
				Intent hIntent = new Intent(getApplicationContext(), HelpActivity.class);
				hIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(hIntent, HELP_CODE);
				return true;
				
			case MENU_CHANGELOG:
				try
				{
					// Write the changelog map out and open it.
					String fName = "v1.pmm";
					File file = new File(App.filePath + fName);
					if (file.exists())
					{
						file.delete();
					}
					
					InputStream is = getAssets().open("mindmaps/v2.mm");
					int size = is.available();

					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();

					try
					{
						FileOutputStream foStream = new FileOutputStream(file);
						foStream.write(buffer);
						foStream.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					ResourceModel rModel = new ResourceModel();
					rModel.setFile(file);
					rModel.setName(file.getName());
					
					openMap(rModel);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
				
			case MENU_TERMS:
				showDialog(this.TERMS_DIALOG);
				break;
				
			case MENU_SEND_DEBUG:
				App.sendDebugLog(this);
				break;
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The first entry is the 'new map' item, which has no context menu.
		if (info.position == 0)
		{
			return;
		}
		
		ResourceModel rModel;
		
		try
		{
			rModel = maps.get(info.position);
		}
		catch (IndexOutOfBoundsException e)
		{
			cloudHandler.sendEmptyMessage(0);
			return;
		}
		
        // Need header title
		String mapMenuTitle = getApplicationContext().getResources().getString(R.string.title_context_title);
        menu.setHeaderTitle(mapMenuTitle);
        menu.add(0, TAGS_ID, 0, R.string.title_context_tags);
        menu.add(0, DELETE_ID, 0, R.string.title_context_delete);
        menu.add(0, COPY_MAP_ID, 0, R.string.map_toolbar_arrange_copy);
        
        // Maps that already have a cloud link get the remove item; all others get the add-to-cloud
        // item.
        if (rModel.isCloud(null))
        {
        	menu.add(0, REMOVE_CLOUD_ID, 0, R.string.title_context_remove_cloud);
        }
        else
        {
        	menu.add(0, CLOUD_ID, 0, R.string.title_context_cloud);
        }
        
        menu.add(0, SHORTCUT_ID, 0, R.string.title_context_shortcut);
	}

	/**
	 * which is the index chosen from R.array.title_dialog_cloud_options: 0 uploads through
	 * doCloudMap and 1 imports into the Meister service. Other values do nothing.
	 */
	private void onSelectCloud(int which, AdapterView.AdapterContextMenuInfo info)
	{
		switch (which)
		{
			case 0:
				doCloudMap(maps.get(info.position));
				break;
			case 1:
				doMeisterImport(maps.get(info.position));
				
				break;
		}
	}
	
	/**
	 * Adds a map to MindMeister
	 * @param resourceModel
	 */
	private void doMeisterImport(final ResourceModel resourceModel) {

		// Check FreeMind map. 
		// If not, show error message.
		if (resourceModel.getFileType() != ResourceModel.FileType.FREEMIND)
		{
			String importFail = getString(R.string.title_mindmeister_import_fail);
			Toast.makeText(this, importFail, Toast.LENGTH_LONG).show();
		}
		else
		{
			String cloudingMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
			String cloudingTitle = null;
			pd = ProgressDialog.show(getWindow().getContext(), cloudingTitle, cloudingMessage, true, false);
	
			// The import runs off the UI thread. Once the service has the map, the model date and
			// the file's modification time are set to the same fixed value. MEISTER_CLOUD_COMPLETE
			// then makes cloudHandler close the progress dialog and rerun setupMeister.
			Thread thread = new Thread(){
				@Override
				public void run()
				{
					if (mSync.importMap(resourceModel))
					{
						resourceModel.setDate(10000);
					
						if (resourceModel.getFile() != null)
						{
							resourceModel.getFile().setLastModified(10000);
						}
					}
					
					cloudHandler.sendEmptyMessage(MEISTER_CLOUD_COMPLETE);
				}
			};
			thread.start();
		}
        
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final File file;
		final ResourceModel rModel;

		// The chosen row is read from maps by position and stored in mSelected before branching,
		// so the tag dialogs opened below know their target.
		file = maps.get(info.position).getFile();
		rModel = maps.get(info.position);
		mSelected = info.position;

		switch (item.getItemId())
		{
			case DELETE_ID:
				String confirmDeleteTitle   = getApplicationContext().getResources().getString(R.string.title_dialog_delete_title);
				String confirmDeleteMessage = getApplicationContext().getResources().getString(R.string.title_dialog_delete_message);
				
				// If cloud, mark for deletion and switch off.
				Dialog dDialog = new AlertDialog.Builder(this).setTitle(confirmDeleteTitle).setMessage(confirmDeleteMessage)
						        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						        {
							        public void onClick(DialogInterface dialog, int whichButton)
							        {
							        	// For cloud maps, a copy marked with state 9 is sent
							        	// through doCloudMap to remove the remote copy, while the
							        	// local file is deleted right away and the list rebuilt.
							        	// doCloudMap's own thread works only on the copy.
							        	if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
							        	{
								        	ResourceModel toDelete = new ResourceModel(rModel);
								        	toDelete.setState(ResourceModel.REMOVE);
								        	doCloudMap(toDelete);
							        	}
								        
								        file.delete();
								        populateMapResources();
							        }
						        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						        {
							        public void onClick(DialogInterface dialog, int whichButton)
							        {}
						        }).create();
				dDialog.show();

				return true;
			case CLOUD_ID:
				// Create and show multiple choice dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.title_dialog_cloud_options_title);
				dialog.setItems(R.array.title_dialog_cloud_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onSelectCloud(which, info);
						dialog.dismiss();
					}});
				
				AlertDialog alert = dialog.create();
				alert.show();
				
				return true;
			case SHORTCUT_ID:
				// The shortcut starts MapActivity with "fileName" set to the map's path. The
				// launcher broadcast installs it under the map's name with the shortcut icon.
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.setClassName(this, MapActivity.class.getName());
				shortcutIntent.putExtra("fileName", maps.get(info.position).getFile().getPath());

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, maps.get(info.position).getName());
				Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.shortcut); intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(intent);
				return true;
			case REMOVE_CLOUD_ID:
				// Remove map from cloud; MindMeister removal is not supported.
				switch (rModel.getCloudType())
				{
				case MINDMEISTER:
					Toast.makeText(this, "Not currently supported", Toast.LENGTH_SHORT).show();
					break;
				default:
					// Here state 9 is set on the listed model itself, unlike the delete path,
					// which marks a copy.
					if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
					{
						rModel.setState(ResourceModel.REMOVE);
						// Mark for deletion.
						doCloudMap(rModel);
					}
					break;
				}
				return true;
			case TAGS_ID:
				// Ad-supported builds get the upsell dialog instead of the tag dialog.
				if (App.isAdSupported(getApplicationContext()))
				{
					showDialog(TAGS_GO_PRO_DIALOG);
				}
				else
				{
					showDialog(TAGS_DIALOG);
				}
				break;
			case COPY_MAP_ID:
				doCopy(rModel);
				return true;
			case MEISTER_ID:
				rModel.setState(ResourceModel.UPLOAD);
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Binds by action name only when the cloud module is installed. cloudService is filled later
	 * in onServiceConnected, so it can still be null right after this call.
	 */
	private void bindCloudService()
	{
		if (App.isCloudModuleInstalled(this))
		{
			bindService(new Intent("net.evvonor.cloud.ICloudInterface").setPackage("net.evvonor.cloud"), serviceConn, Context.BIND_AUTO_CREATE);
		}
	}
	private void unbindCloudService()
	{
		if (App.isCloudModuleInstalled(this))
		{
			// Unbinding happens only while a connection exists.
			if (cloudService != null)
			{
				unbindService(serviceConn);
			}
		}
	}
	
	private void updateListView()
	{
		if (cloudAdapter != null)
		{
			cloudAdapter.tickle();
		}
	}
	
	/**
	 * Does nothing before masterMaps exists. With the feature disabled, every Meister-linked map
	 * gets state 7, and the list refreshes only if at least one map changed. Otherwise it starts
	 * authentication when no token is stored, or starts a sync pass.
	 */
	public void setupMeister()
	{
		if (masterMaps != null) 
		{
			if (!MeisterUtil.isEnabled(getApplicationContext()))
			{				 
				boolean doUpdate = false;
				for (ResourceModel rModel : masterMaps)
				{
					if (rModel.isCloud(ResourceModel.Cloud.MINDMEISTER))
					{
						rModel.setState(ResourceModel.NOT_SIGNED_IN);
						doUpdate = true;
					}
				}
				
				if (doUpdate)
				{
					cloudHandler.sendEmptyMessage(0);
				}
				
				return;
			}
			
			String token = MeisterUtil.getAuth(getApplicationContext());
			if (token == null)
			{
				mSync.authenticate(this);
			}
			else
			{
				doMindMeister(token);
			}
		}		
	}

	/**
	 * Mode 0 drops the cookie. Mode 1 needs the cloud module and, without a cookie, either
	 * resolves an account and fetches a cookie on a thread, or shows the authentication dialog and
	 * disables cloud. Mode 1 has no break, so it falls into default, and every path that does not
	 * return reaches the final doCloud.
	 */
	public void setupCloud()
	{
		// Authenticate cloud(s)
		final int authMode = Cloud.getCloudMode(getApplicationContext());
		final String authAccount = Cloud.getAccount(getApplicationContext());
		String cookie = Cloud.getCookie(this);
		
		switch (authMode)
		{
			case Cloud.CLOUD_DISABLED:
				Cloud.delCookie(this);
				break;
				
			case Cloud.CLOUD_INTEGRATED:
				
				if (!App.isCloudModuleInstalled(getApplicationContext()))
				{
					Toast.makeText(this, "Integrated Cloud Login requires that the Cloud Module Application be installed", Toast.LENGTH_LONG).show();
					// Disable.
					Cloud.disable(this);
					return;
				}
				else
				{
					if (cookie == null)
					{
						if (App.supportsAccounts())
						{
							if (authAccount == null || authAccount.length() == 0)
							{
								try
								{
									String[] accounts = cloudService.getAccounts();
									
									// Zero or several accounts open the picker and return; the
									// picker's handler calls setupCloud again once a choice is
									// stored. Exactly one account is saved without asking.
									if (accounts.length != 1)
									{
										// Let the user pick an account.
										cloudSelectAccount(accounts);
										return;
									}
									else
									{
										// Save account and do it...
										Cloud.onSelectAccount(getApplicationContext(), accounts[0]);
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							
							Thread googleAuth = new Thread()
							{
								@Override
								public void run()
								{
									String sCookie = null;
									try
									{
										// Makes up to three tries, stopping early once a cookie
										// arrives or the cloud mode reads 0. A bundle carrying
										// "intent" starts that activity only while the
										// auth-attempt flag is unset; on a later try with the flag
										// set, Cloud.disable runs instead.
										for (int i=0; sCookie == null && i < 3 && Cloud.getCloudMode(getApplicationContext()) != Cloud.CLOUD_DISABLED; i++)
										{
											Bundle aBundle = cloudService.getAuthToken(Cloud.getAccount(getApplicationContext()));
				
											if (aBundle.containsKey("intent"))
											{
												if (!Cloud.getAuthAttempted(ApplicationActivity.this))
												{
													Intent intent = (Intent)aBundle.get("intent");
													Cloud.setAuthAttempt(ApplicationActivity.this, true);
													startActivity(intent);
												}
												else
												{
													Cloud.disable(ApplicationActivity.this);
												}
											}
											
											if (aBundle.containsKey("TS_COOKIE"))
											{
												sCookie = aBundle.getString("TS_COOKIE");
											}
										}
									}
									catch (Exception e)
									{e.printStackTrace();}
		
									// The cookie is saved only if one arrived. doCloud runs from
									// this thread either way and finds no cookie after a failure.
									if (sCookie != null)
									{
										Cloud.saveCookie(ApplicationActivity.this, sCookie);
									}
									
									doCloud();
								}
							};
						
							googleAuth.start();
						
							break;
						}
						else
						{
							showDialog(this.AUTHENTICATION_DIALOG);
							Cloud.disable(getApplicationContext());
						}
					}
				}
			default:
				break;
		}
		
		// Either way, do cloud...
		doCloud();
	}
	
	/**
	 * Shows the account names as a list. The chosen one is stored, then mAccountSelectHandler
	 * reruns setupCloud.
	 */
	private void cloudSelectAccount(final String[] accounts)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cloud Authentication: Select account");
		builder.setItems(accounts, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	Cloud.onSelectAccount(getApplicationContext(), accounts[item]);
		    	mAccountSelectHandler.sendEmptyMessage(0);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void tidyUp()
	{
		try 
		{
			// Sets exiting first, so background work that checks it stops posting toasts and
			// starting threads. Dropping the thread references does not stop threads already
			// running.
			exiting = true;
			
			if (pd != null)
			{
				pd.dismiss();
			}
	
			if (cloudThread != null)
			{
				cloudThread = null;
			}
			if (meisterThread != null)
			{
				meisterThread = null;
			}
			if (cloudAdapter != null)
			{
				// Releasing the adapter makes its getCount return 0. onResume builds a new one,
				// and the header views hidden below are shown again by the animation handler.
				cloudAdapter.tidyUp();
				cloudAdapter = null;
			}
			
			try
			{
				View logo = findViewById(R.id.Logo);
				View title = findViewById(R.id.MainTitle);
				View web = findViewById(R.id.WebURL);
				logo.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
				web.setVisibility(View.INVISIBLE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App.setLocale(getBaseContext());

		Eula.show(this);				

		App.setDefaultFolder(getApplicationContext());
				
		setContentView(R.layout.main);

		App.initialiseIcons(getApplicationContext());

		mSync = new MeisterSync(this);
		
		Context ctx = this.getBaseContext();
		ctx.getAssets();

		setContentView(R.layout.main);

		cloudStatus = (TextView)findViewById(R.id.MainFooter);		
		
		// Handle intent data (MindMeister authentication)
		String data = getIntent().getDataString();
		
		// ACTION_GET_CONTENT turns on content-pick mode: openMap and onActivityResult then return
		// a file Uri to the caller instead of staying here. The header is restyled to mark this
		// mode.
		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) 
		{
			getContentMode = true;
			((LinearLayout)findViewById(R.id.MainTop)).setBackgroundResource(R.drawable.gradient_green);
			((ImageView)findViewById(R.id.Logo)).setBackgroundResource(R.drawable.icon_pro);
		}
		
		// Only the Meister callback's data (evvonor://mindmeister?frob=...) is an authentication
		// reply. The extracted token is stored and the attempt flag reset, so setupMeister can sync
		// on the next resume.
		if (data != null && data.startsWith("evvonor://mindmeister"))
		{
			String token = mSync.getAuthToken(data);
			MeisterUtil.setAuth(token, getApplicationContext());
			MeisterUtil.setAuthAttempted(false, getApplicationContext());
		}
		
		View webURL = findViewById(R.id.MainTitle);
		webURL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
             Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.mindmap-maker.example/" ) );
             startActivity(browse);				
			}
		});

		LinearLayout footer = (LinearLayout)findViewById(R.id.FooterLayout);
		footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (App.isAdSupported(getApplicationContext()))
				{
				    Intent intent = new Intent(getApplicationContext(), GoPro.class);
				    startActivity(intent);
				}
			}
		});
		
		lView = (ListView) findViewById(R.id.MainMapList);

		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				try
				{
					// Guard against opening incomplete cloud
					// resources reference.
					ResourceModel mRes = maps.get(position);
					// Cloud maps in state 1 or 2, the states doCloud reports with its transfer
					// toast, cannot be opened until the sync moves them on.
					if (mRes.isCloud(null) && (mRes.getState() == ResourceModel.DOWNLOAD || mRes.getState() == ResourceModel.UPLOAD))
					{
						String waitText = getApplicationContext().getResources().getString(R.string.title_open_syncronising_map);		
						Toast.makeText(ApplicationActivity.this, waitText, Toast.LENGTH_SHORT).show();						
					}
					else
					{
						openMap(mRes);					
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}
		});

		registerForContextMenu(lView);
	}

	protected void onDestroy()
	{
		// tidyUp runs before the superclass teardown while the views can still be found.
		tidyUp();
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Removing the dialog here makes the next showDialog for the same id call onCreateDialog
		// again, so tag lists, titles and mLastButton text are always current.
		removeDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A null result for ids whose prerequisites are missing means showDialog shows nothing.
		Dialog dialog = null;

		switch (id)
		{
			case EULA_DIALOG:
				String eulaTitle = getApplicationContext().getResources().getString(R.string.eula_title);
				dialog = new AlertDialog.Builder(this).setTitle(eulaTitle).setMessage(Eula.readEula(this)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{}
				}).create();
				break;
				
			case FAILED_OPEN_DIALOG:

				String failTitle = getApplicationContext().getResources().getString(R.string.title_dialog_fail_title);
				String failMessage = getApplicationContext().getResources().getString(R.string.title_dialog_fail_message);
				dialog = new AlertDialog.Builder(this).setTitle(failTitle).setMessage(failMessage)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{}
						}).create();
				break;
			case FAILED_OPEN_BACKUP_DIALOG:

				String failBackupTitle = getApplicationContext().getResources().getString(R.string.title_dialog_fail_backup_title);
				String failBackupMessage = getApplicationContext().getResources().getString(R.string.title_dialog_fail_backup_message);
				
				dialog = new AlertDialog.Builder(this).setTitle(failBackupTitle).setMessage(failBackupMessage)
						           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						           {
							           public void onClick(DialogInterface dialog, int whichButton)
							           {
										// Example: for a map file "plan.mm", the corrupt file is
										// renamed to App.filePath + bModel.getFileName() +
										// ".corrupt". The backup is then renamed to a unique name
										// with the same base and extension in App.filePath, and
										// that file opens. The corrupt rename happens before the
										// backup file is checked.
										SchemaManager sm = new SchemaManager();
										String bakPath = sm.getBackupPath(bModel.getFile());
							        	
							        	if (bakPath != null)
							        	{	
								           	File file = new File(bakPath);
								           	File corrupt = bModel.getFile();
								           	File corruptRename = new File(App.filePath + bModel.getFileName() + ".corrupt");
								           	corrupt.renameTo(corruptRename);
								           	
								        	if (file.exists())
								        	{
							        			String newName = sm.getFileNameNoExt(bModel);
							        			String ext = sm.getExtension(bModel);
							        			newName = App.uniqueFilename(newName, ext);
							        			
							        			if (newName != null)
							        			{
							        				File newFile = new File(App.filePath + newName);
							        				file.renameTo(newFile); 
							        				ResourceModel rModel = new ResourceModel();
							        				rModel.setFile(newFile);
							        				rModel.setName(newFile.getName());
							        				openMap(rModel);
							        			}
								           	}
							        	}
							           }
						           }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						           {
							           public void onClick(DialogInterface dialog, int whichButton)
							           {}
						           }).create();
				break;

			case WELCOME_DIALOG:

				String welcomeTitle = getApplicationContext().getResources().getString(R.string.title_dialog_welcome_title);
				String welcomeMessage = getApplicationContext().getResources().getString(R.string.title_dialog_welcome_message);
				dialog = new AlertDialog.Builder(this).setTitle(welcomeTitle).setMessage(welcomeMessage)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int whichButton)
					        {}
				        }).create();
				break;

			case CLOUD_FAIL_DIALOG:
				String cloudFailTitle = getApplicationContext().getResources().getString(R.string.title_dialog_cloud_fail_title);
				String cloudFailMessage = getApplicationContext().getResources().getString(R.string.title_dialog_cloud_fail_message);
				dialog = new AlertDialog.Builder(this).setTitle(cloudFailTitle).setMessage(cloudFailMessage)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        // Confirming the cloud-failure dialog closes this activity.
					        public void onClick(DialogInterface dialog, int whichButton)
					        {finish();}
				        }).create();
				break;

			case EXPERIMENTAL_DIALOG:
				String expTitle = getApplicationContext().getResources().getString(R.string.title_dialog_experimental_title);
				expTitle = "Release Candidate Version";
				String expMessage = getApplicationContext().getResources().getString(R.string.title_dialog_experimental_message);
				expMessage = "This version is now a Release Candidate, *please* email me any bugs you find!";
				dialog = new AlertDialog.Builder(this).setTitle(expTitle).setMessage(expMessage)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int whichButton)
					        {}
				        }).create();
				break;

			case MMAP_DIALOG:

				String mmapTitle = getApplicationContext().getResources().getString(R.string.title_dialog_mmap_title);
				String mmapMessage = getApplicationContext().getResources().getString(R.string.title_dialog_mmap_message);
				dialog = new AlertDialog.Builder(this).setTitle(mmapTitle).setMessage(mmapMessage)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int whichButton)
					        {}
				        }).create();
				break;
				
			case AUTHENTICATION_DIALOG:

				String authTitle = getApplicationContext().getResources().getString(R.string.title_dialog_auth_title);
				String authMessage = getApplicationContext().getResources().getString(R.string.title_dialog_auth_message);
				dialog = new AlertDialog.Builder(this).setTitle(authTitle).setMessage(authMessage)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int whichButton)
					        {}
				        }).create();
				break;
			case PRIVACY_DIALOG:
				String privacyTitle = getApplicationContext().getResources().getString(R.string.title_dialog_privacy_title);
				dialog = new AlertDialog.Builder(this).setTitle(privacyTitle).setMessage(readPrivacyPolicy())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						        {
							        public void onClick(DialogInterface dialog, int whichButton)
							        {}
						        }).create();
				break;
			case TERMS_DIALOG:
				String termsTitle = getApplicationContext().getResources().getString(R.string.title_dialog_terms_title);
				dialog = new AlertDialog.Builder(this).setTitle(termsTitle)
						.setItems(R.array.titles_dialog_terms_options, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The option index selects the EULA at 0 or the privacy policy at
								// 1; the list dialog closes either way.
								switch (which)
								{
								case 0:
									showDialog(EULA_DIALOG);
									break;
								case 1:
									showDialog(PRIVACY_DIALOG);
									break;
								}
								
								dialog.dismiss();
							}
						}).create();
				;
				break;
				
			case NO_WRITE_ACCESS_DIALOG:
				String noWriteTitle = getApplicationContext().getResources().getString(R.string.title_dialog_no_write_title);
				String noWriteMessage = getApplicationContext().getResources().getString(R.string.title_dialog_no_write_message);
				dialog = new AlertDialog.Builder(this)
										.setTitle(noWriteTitle)
										.setMessage(noWriteMessage)
										.setIcon(R.drawable.alert_icon)
										.setPositiveButton(android.R.string.ok, null).create();
				break;
				
			case OUT_OF_MEMORY_DIALOG:
				String oomTitle = getApplicationContext().getResources().getString(R.string.title_dialog_oom_fail_title);
				String oomMessage = getApplicationContext().getResources().getString(R.string.title_dialog_oom_fail_message);
				dialog = new AlertDialog.Builder(this)
				.setTitle(oomTitle)
				.setMessage(oomMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int whichButton)
					        {}
				        }).create();
				break;
				
			case EXTERNAL_STORAGE_DIALOG:
				String externalStorageTitle = getApplicationContext().getResources().getString(R.string.title_message_no_external_storage);
				String externalStorageMessage = getApplicationContext().getResources().getString(R.string.title_dialog_no_external_storage_message);
				dialog = new AlertDialog.Builder(this).setTitle(externalStorageTitle)
						.setMessage(externalStorageMessage)
						.setIcon(R.drawable.alert_icon)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming the no-storage dialog closes the activity, since no
								// maps can be listed.
								finish();
								}
						}).create();	
				break;
				
			case NEW_TAG_DIALOG:
				if (maps == null)
				{
					dialog = null;
					break;
				}
				
				if (mSelected == -1)
				{
					dialog = null;
					break;
				}
				
				final EditText input = new EditText(this);
				LinearLayout lLayout = new LinearLayout(getApplicationContext());
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
					    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// App.dpiScale gives the 10/5 margins in density-scaled pixels.
				params.setMargins(App.dpiScale(10), App.dpiScale(5), App.dpiScale(10), App.dpiScale(5));
				
				lLayout.addView(input, params);
				
				String newTagTitle = getApplicationContext().getResources().getString(R.string.title_dialog_new_tag_title);
				final ResourceModel  rModel = maps.get(mSelected);
				if (rModel == null)
				{
					dialog = null;
					break;
				}
				   
				input.setHint(newTagTitle);
				dialog = new AlertDialog.Builder(this).setTitle(newTagTitle)
						.setView(lLayout)
						.setIcon(R.drawable.icon)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						         {
							         public void onClick(DialogInterface dialog, int whichButton)
							         {
							        	 // The trimmed tag is added to the model object, which
							        	 // maps and masterMaps share. TAGS_DIALOG is then rebuilt
							        	 // so the new tag appears in it.
							        	 rModel.tags.add(input.getText().toString().trim());
							        	 removeDialog(NEW_TAG_DIALOG);
							        	 showDialog(TAGS_DIALOG);
							         }
						         }).create();
				break;
			case TAG_LONGPRESS_DIALOG:
				if (mLastButton == null)
				{
					dialog = null;
					break;
				}
				
				String tagsTitle = mLastButton.getText().toString();
				dialog = new AlertDialog.Builder(this).setTitle(tagsTitle)
						.setItems(R.array.title_tag_options, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Index 0 opens the rename dialog and 1 opens the delete
								// confirmation. The long-press dialog is removed first so it is
								// rebuilt next time.
								switch (which)
								{
								case 0:
									removeDialog(TAG_LONGPRESS_DIALOG);
									showDialog(TAG_RENAME_DIALOG);
									break;
									
								case 1:
									removeDialog(TAG_LONGPRESS_DIALOG);
									showDialog(TAG_DELETE_DIALOG);
									break;
								}
							}}).create();
				
				break;
			case TAG_RENAME_DIALOG:
				if (mLastButton == null)
				{
					dialog = null;
					break;
				}
				
				if (masterMaps == null)
				{
					dialog = null;
					break;
				}
				
				final EditText input1 = new EditText(this);
				input1.setText(mLastButton.getText().toString());

				newTagTitle = getApplicationContext().getResources().getString(R.string.title_dialog_rename_tag_title);
				dialog = new AlertDialog.Builder(this).setTitle(newTagTitle)
						.setView(input1)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						         {
							         public void onClick(DialogInterface dialog, int whichButton)
							         {
						        	 removeDialog(TAG_RENAME_DIALOG);
						        	 // The old name is read from mLastButton's text before
						        	 // buildTags replaces all the buttons.
						        	 TagHelper.renameTag(masterMaps, mLastButton.getText().toString(), input1.getText().toString().trim());
						        	 buildTags();
							         }
						         }).create();
				
				break;
				
			case TAG_DELETE_DIALOG:
				if (mLastButton == null)
				{
					dialog = null;
					break;
				}
				
				if (masterMaps == null)
				{
					dialog = null;
					break;
				}
				
				String confirmDeleteTitle = getApplicationContext().getResources().getString(R.string.title_dialog_tag_delete_title);
				String confirmDeleteMessage = getApplicationContext().getResources().getString(R.string.title_dialog_tag_delete_message);
				confirmDeleteMessage += "\n\n" + mLastButton.getText().toString();
				dialog = new AlertDialog.Builder(this).setTitle(confirmDeleteTitle).setMessage(confirmDeleteMessage)
								        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								        {
									        public void onClick(DialogInterface dialog, int whichButton)
									        {
									        removeDialog(TAG_DELETE_DIALOG);
									        // deleteTag works on masterMaps, so the tag leaves
									        // every map, not only the filtered ones.
									        TagHelper.deleteTag(masterMaps, mLastButton.getText().toString());
									        buildTags();
									        }
								        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
								        {
									        public void onClick(DialogInterface dialog, int whichButton)
									        {
									        	removeDialog(TAG_DELETE_DIALOG);
									        }
								        }).create();
				
				break;
				
			case TAGS_DIALOG:
				if (maps == null)
				{
					dialog = null;
					break;
				}
				
				String tagsTitle2 = getString(R.string.title_dialog_tags_title);
				Set<String> mapTags  = TagHelper.extractTags(masterMaps, false, getApplicationContext());
				final ResourceModel rModel2 = maps.get(mSelected);
				final CharSequence tags[] = new CharSequence[mapTags.size()];
				final boolean selected[] = new boolean[mapTags.size()];
				int i = 0;
				for (String tag : mapTags)
				{
					// Blank tags are skipped. Each tag already on the selected map starts checked.
					if (tag == null || tag.trim().length() == 0)
					{
						continue;
					}
					
					if (rModel2.tags.contains(tag))
					{
						selected[i] = true;
					}
					else
					{
						selected[i] = false;
					}
					tags[i] = tag;
					i++;
				}
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					            .setTitle(tagsTitle2)
					            .setNeutralButton(getString(R.string.title_dialog_tags_new_tag_button), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Switch to new tag dialog
										removeDialog(TAGS_DIALOG);
										showDialog(NEW_TAG_DIALOG);
									}})
					            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					            	removeDialog(TAGS_DIALOG);
									setTags(rModel2, tags, selected);
							         cloudHandler.sendEmptyMessage(0);
					                }
					            });

				if (tags.length > 0)
				{
					dialogBuilder.setMultiChoiceItems(tags, selected, new DialogInterface.OnMultiChoiceClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
								// The selected array is updated in place, and OK passes that same
								// array to setTags.
								selected[which] = isChecked;
								
							}});					
				}
				else
				{
					String noTagsMessage = getString(R.string.title_dialog_tag_no_tags);
					dialogBuilder.setMessage(noTagsMessage);
				}
				
				dialog = dialogBuilder.create();
					
				break;
				
			case TAGS_GO_PRO_DIALOG:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.title_dialog_tags_requires_pro_title)
				.setMessage(R.string.title_dialog_tags_requires_pro_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Noop
					}
				})
				.setNegativeButton(R.string.map_dialog_learn_more, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					    // The learn-more button opens the GoPro screen; OK only closes the dialog.
					    Intent intent = new Intent(getApplicationContext(), GoPro.class);
					    startActivity(intent);
					}
				})
						.create();
				break;

			case SAVE_FOLDER_MISSING_DIALOG:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.title_dialog_save_folder_missing_title)
				.setMessage(R.string.title_dialog_save_folder_missing_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
				break;
				
			case XMIND_NO_CLOUD_DIALOG:
				String title = getApplicationContext().getResources().getString(R.string.title_dialog_xmind_cloud_fail_title);
				String message = getApplicationContext().getResources().getString(R.string.title_dialog_xmind_cloud_fail_message);
				dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{}
				}).create();
				break;
				
			case MMAP_NO_CLOUD_DIALOG:
				title = getApplicationContext().getResources().getString(R.string.title_dialog_mmap_cloud_fail_title);
				message = getApplicationContext().getResources().getString(R.string.title_dialog_mmap_cloud_fail_message);
				dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{}
				}).create();
				break;
				
			case COEXISTING_DIALOG:
				message = getString(R.string.title_dialog_coexist_message);
				title = getString(R.string.title_dialog_coexist_title);
				
				dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// OK launches the system uninstall screen for the package
						// net.evvonor.
						Uri packageURI = Uri.parse("package:net.evvonor");
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						startActivity(uninstallIntent);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Noop
					}
				})
				.create();
				break;
		}

		return dialog;
	}

	/**
	 * Replaces the model's tags with the checked entries, in order. Example: tags [work, home,
	 * idea] with selected [true, false, true] gives [work, idea].
	 */
	protected void setTags(ResourceModel rModel, final CharSequence tags[], final boolean selected[]) {
		int i = 0;
		ArrayList<String> appliedTags = new ArrayList<String>();
		
		for (boolean apply : selected)
		{
			if (apply)
			{
				appliedTags.add(tags[i].toString());
			}
			i++;
		}
		
		rModel.setTags(appliedTags);
	}

	/**
	 * Reads the Privacy Policy from the assets and returns the content
	 */
	private CharSequence readPrivacyPolicy() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(getAssets().open(ASSET_PRIVACY)));
			StringBuilder buffer = new StringBuilder();
			String line;
			
			while ((line = in.readLine()) != null)
			{
				// Each line gets its newline back, because readLine strips it.
				buffer.append(line).append('\n');
			}
			
			return buffer;
		}
		catch (IOException e)
		{
			// Any read failure yields empty text, so the privacy dialog still opens.
			return "";
		}
		finally
		{
			closeStream(in);
		}
	}
	
	private static void closeStream(Closeable stream)
	{
		// Closes a stream that may be null and ignores close failures, so it can run
		// unconditionally in a finally block.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// Ignore
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		App.setDefaultFolder(getApplicationContext());
		
		App.readDebug(getApplicationContext());

		exiting = false;
		
		setBottomText();
		App.mapCache.clear(); 
		
		if (App.isSdPresent())
		{
			// Built on the UI thread, so it runs there once the scan ends. It replaces the
			// adapter, then starts the cloud and Meister syncs, so both work on the freshly
			// scanned list.
			final Handler onComplete = new Handler()
			{
				@Override
				public void dispatchMessage(Message msg)
				{
					try
					{
						
						if (pd != null)
						{
							pd.dismiss();
						}

						// Set the array adapter, then sync with the cloud(s).
						if (cloudAdapter != null)
						{
							cloudAdapter.tidyUp();
						}
						cloudAdapter = new CloudAdapter(getApplicationContext(), R.layout.file_list_item, maps);
						lView.setAdapter(cloudAdapter);
						// Only the placeholder guarantees the list is non-empty here.
						maps.size();

						setupCloud();
						setupMeister();

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};

			Thread go = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						populateMapResources();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The completion message is sent from finally, so the adapter and syncs
						// are set up even when the scan throws.
						onComplete.sendEmptyMessage(0);
					}
				}
			});

			
			// Show progress while the map database is first built.
			if (!MetaData.metaFileExists())
			{
				String preparingTitle = getApplicationContext().getResources().getString(R.string.title_dialog_preparing_maps_title);
				String preparingMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
				pd = ProgressDialog.show(getWindow().getContext(), preparingTitle, preparingMessage, true, false);
			}
		
			// createDirectorys returning true while a run from this path was recorded before means
			// the save folder has gone missing, so the user is told.
			if (FileIO.createDirectorys())
			{
				if (App.hasRunFromPathBefore(App.filePath, getApplicationContext()))
				{
					showDialog(SAVE_FOLDER_MISSING_DIALOG);
				}
			}
			
			App.setLastWorkingDir(App.filePath, getApplicationContext());
			
			if (!App.defaultFolderValid() || !App.canWrite(new File(MetaData.getFilePath())))
			{
				showDialog(this.NO_WRITE_ACCESS_DIALOG);
			}
			
			// Version housekeeping copies the demo and styles files before the scan thread starts,
			// so a first-run demo map appears in the list.
			doVersionStuff();
			go.start();
			doAds();
		}
		else
		{
			TextView title = (TextView)findViewById(R.id.MainTitle);
			String noExtStorage = getApplicationContext().getResources().getString(R.string.title_message_no_external_storage);
			title.setText(noExtStorage);
			showDialog(EXTERNAL_STORAGE_DIALOG);
		}		
		
		// Binding on every resume pairs with the unbind in onPause.
		bindCloudService();
		
		// Animate if set to do so.
		if (App.doAnimations(getApplicationContext()))
		{
			animation.sendEmptyMessageDelayed(0, 300);
		}
		else
		{
			animation.sendEmptyMessageDelayed(1, 0);
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tag filter is saved; the map list is rebuilt from disk on resume.
		outState.putString("SelectedTag", mTagSelected);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	
		if (savedInstanceState.containsKey("SelectedTag"))
		{	
	    	mTagSelected = savedInstanceState.getString("SelectedTag");
		}
	}
	  
	protected void onNewIntent(android.content.Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getDataString();

			if (query != null)
			{
				// A query starting with "#" selects a tag: "#work" sets mTagSelected to "work",
				// and buildTags clicks the matching button. Any other query must equal a map's
				// file path exactly to open it; no match does nothing.
				if (query.length() > 0 && query.substring(0, 1).equals("#"))
				{
					// Search tag
					mTagSelected = query.substring(1);
					buildTags();
				}
				else
				{
					ResourceModel openMap = null;
					
					// Search for filename match + open
					for (ResourceModel rModel : masterMaps)
					{
						if (rModel.getFile() != null)
						{
							if (rModel.getFile().getPath().equals(query))
							{
								openMap = rModel;
								break;
							}
						}
					}
					
					if (openMap != null)
					{
						openMap(openMap);
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		String untagged = getString(R.string.title_tags_untagged);

		// Saving here keeps tag edits and sync states made on this screen, since masterMaps lives
		// only in memory.
		MetaData.save(masterMaps, untagged);
		unbindCloudService();
	}

	public void openMap(ResourceModel rModel)
	{
		// In content-pick mode a named map returns its file Uri and closes the screen. The unnamed
		// placeholder still opens the editor, so a new map can be created first.
		if (getContentMode && rModel.getName() != null)
		{
			Uri url = Uri.fromFile(rModel.getFile());
			setResult(RESULT_OK, new Intent().setData(url));
          
			finish();
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), MapActivity.class);
            intent.putExtra("resourceModel", rModel);
            
            if (rModel.getFileType() == ResourceModel.FileType.MINDJET_ZIP)
            {
            	Toast.makeText(this, 
            			getResources().getString(R.string.title_create_xmmap), 
            			Toast.LENGTH_SHORT).show();
            }
			
			// Reset state.
			rModel.setState(ResourceModel.OK);
			// The state is reset and tidyUp runs before the editor starts; onActivityResult
			// handles MAP_CODE on return.
			tidyUp();
            startActivityForResult(intent, MAP_CODE);
		}
	}
	
	/**
	 * Sends one map through SyncManager on a worker thread. XMIND_ZIP and MINDJET_ZIP files only
	 * get an explanatory dialog. A map not yet in the cloud is marked with state 1 and uploaded; a
	 * CLOUD map in state 9 is removed. Either case is followed by a full doCloud pass.
	 */
	public void doCloudMap(final ResourceModel rModel)
	{
		if (rModel == null)
		{
			return;
		}
		
		if (rModel.getFileType() == ResourceModel.FileType.XMIND_ZIP)
		{
			// Show message then do nothing.
			showDialog(XMIND_NO_CLOUD_DIALOG);
		}
		else if (rModel.getFileType() == ResourceModel.FileType.MINDJET_ZIP) 
		{
			showDialog(MMAP_NO_CLOUD_DIALOG);
		}
		else
		{
			final Handler onComplete = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					super.handleMessage(msg);
	
					if (pd != null)
					{
						pd.dismiss();
					}
				}
			};
	
			Thread cThread = new Thread(new Runnable()
			{
				public void run()
				{
					SyncManager sm = new SyncManager();
					if (!rModel.isCloud(ResourceModel.Cloud.CLOUD))
					{	
						rModel.setState(ResourceModel.UPLOAD);
						ArrayList<ResourceModel> uploadList = new ArrayList<ResourceModel>();
						uploadList.add(rModel);
						sm.dispatch(uploadList);
						doCloud();
					}
					else
					{
						// A CLOUD map in any state other than 9 dispatches nothing; only the
						// progress dialog closes.
						if (rModel.getState() == ResourceModel.REMOVE)
						{
							ArrayList<ResourceModel> removeList = new ArrayList<ResourceModel>();
							removeList.add(rModel);
							sm.dispatch(removeList);
							doCloud();
						}
					}
	
					onComplete.sendEmptyMessage(0);
				}
			});
	
			// The worker starts only when a cookie is stored; otherwise a toast explains and
			// nothing is sent.
			if (Cloud.getCookie(getApplicationContext()) != null)
			{
				String cloudingTitle = getApplicationContext().getResources().getString(R.string.title_dialog_clouding_title);
				
				String cloudingMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
				
				if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
				{
					cloudingMessage = getApplicationContext().getResources().getString(R.string.dialog_please_wait);
					cloudingTitle = getApplicationContext().getResources().getString(R.string.title_dialog_unclouding_title);
				}
				pd = ProgressDialog.show(getWindow().getContext(), cloudingTitle, cloudingMessage, true, false);
				cThread.start();
			}
			else
			{
				String noCloud = getApplicationContext().getResources().getString(R.string.title_message_no_cloud);
				Toast.makeText(this, noCloud, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The cloudType string is matched against the enum constant names; an unknown name leaves
	 * cType null, which is passed to isCloud as it is. Only entries in maps, the displayed list,
	 * are searched, but they are the same objects held by masterMaps.
	 */
	private synchronized void doStatusUpdate(int newStatus, long mapId,	String cloudType) {
		ResourceModel.Cloud cType = null;
		
		if (ResourceModel.Cloud.CLOUD.toString().equals(cloudType))
		{
			cType = ResourceModel.Cloud.CLOUD;
		}
		if (ResourceModel.Cloud.MINDMEISTER.toString().equals(cloudType))
		{
			cType = ResourceModel.Cloud.MINDMEISTER;
		}
		
		for (ResourceModel mRes : maps)
		{
			if (mRes.isCloud(cType) && mRes.getMapID().equals(mapId))
			{
				mRes.setState(newStatus);
			}
		}
		
		cloudHandler.sendEmptyMessage(0);
	}

	private void buildTags()
	{
		boolean tagFound = true;
		App.tagCache = null; // the search suggestions read the tags afresh
		
		// The tag bar is built only in builds without ad support; otherwise nothing here runs.
		if (!App.isAdSupported(getApplicationContext()))
		{
			LinearLayout tagLayout = (LinearLayout)findViewById(R.id.tagLinearLayout);
			HorizontalScrollView tagScroll = (HorizontalScrollView)findViewById(R.id.tagScrollView);
		
			Set<String> tags  = TagHelper.extractTags(masterMaps, true, getApplicationContext());
			
			tagLayout.removeAllViews();
			
			if (tags == null || tags.size() == 0)
			{
				tagScroll.setVisibility(View.GONE);
			}
			else
			{
				tagScroll.setVisibility(View.VISIBLE);
				// Add "all" to this list.
				final String allName = getString(R.string.title_tags_all);
				final String untagged = getString(R.string.title_tags_untagged);
				// The "all" entry is added to the extracted set before buttons are made, so it
				// gets a button like any tag.
				tags.add(allName);
				
				if (mTagSelected != null)
				{
					tagFound = false;
				}
				
				for (String tag : tags)
				{
					final String fTag = tag;
					Button button = TagHelper.createButton(getApplicationContext(), tag);
					
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Set Map resource to MasterMaps resources.
							// Filter by query - "All" should query master.
							// Then set the arrayadapter and refresh.
							// Store the button.
							maps = new ArrayList<ResourceModel> (masterMaps);
							if (!fTag.equals(allName))
							{
								maps = (ArrayList<ResourceModel>) TagHelper.filterMaps(maps, fTag);
							}
	
							MetaData.sort(maps);
					         mTagSelected = fTag;
					         
					         // An empty filter result returns before the adapter changes, keeping
					         // the previous list on screen although mTagSelected has already
					         // changed.
					         if (maps.size() == 0)
					         {
					        	 return;
					         }
					         
					         if (maps.get(0).getFile() != null)
					         {
					        	 maps.add(0, new ResourceModel());
					        	 
					        	 // The new placeholder carries the active tag, except for the all
					        	 // and untagged buttons.
					        	 if (!fTag.equals(allName) && !fTag.equals(untagged))
					    		 {
						        	 maps.get(0).tags.add(fTag);
					    		 }
					         }
	
					         cloudAdapter = new CloudAdapter(getApplicationContext(), R.layout.file_list_item, maps);
							 lView.setAdapter(cloudAdapter);
							 
							 if (mLastButton != null)
							 {
				        			TagHelper.setDefault(mLastButton);
							 }
							 
							 mLastButton = (Button)v;
							 
							 TagHelper.setActive(mLastButton);
						}
					});
					
					button.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							mLastButton = (Button)v;

							// The all and untagged buttons cannot be renamed or deleted, so a long
							// press on them opens nothing.
							if (!allName.equals(mLastButton.getText().toString()) 
									&&
									!untagged.equals(mLastButton.getText().toString())
									)
							{
								showDialog(TAG_LONGPRESS_DIALOG);
							}
							
							return true;
						}
					});
					
					tagLayout.addView(button);
					
					// Restores a saved filter: the first button whose name matches mTagSelected,
					// ignoring case, is clicked once, and the search then stops.
					if (!tagFound && mTagSelected != null)
					{
						if (fTag.toLowerCase().equals(mTagSelected.toLowerCase()))
						{
							tagFound = true;
							button.performClick();
						}
					}
				}
				
				// The selected tag no longer exists, so the filter is cleared and a filtered list
				// goes back to the full masterMaps. maps also holds the placeholder.
				if (!tagFound)
				{
					mTagSelected = null;
					mLastButton = null;

					if (maps.size() != masterMaps.size() + 1)
					{
						maps = new ArrayList<ResourceModel>(masterMaps);
						cloudHandler.sendEmptyMessage(0);
					}
				}
				
				updateListView();
			}
		}
	}
	
	/**
	 * ArrayAdapter that renders each ResourceModel as a MapListView. It keeps weak references to
	 * the context and to each live row view, keyed by file name, so updateViews can refresh rows
	 * in place without a new adapter.
	 */
	public static class CloudAdapter
	        extends ArrayAdapter<ResourceModel>
	{

		private ArrayList<ResourceModel> items;
		private WeakReference<Context> context;
		/**
		 * Rows whose models share a file name share one key, so only the last view drawn for that
		 * name is refreshed by updateViews.
		 */
		private HashMap<String, WeakReference<MapListView>> mapViews;
		
		public void tidyUp()
		{
			// After tidyUp, getCount returns 0 and the list view shows no rows.
			items = null;
			mapViews = null;
			context = null;
			notifyDataSetChanged();
		}
		
		public CloudAdapter(Context context, int textViewResourceId, ArrayList<ResourceModel> maps) {
	                super(context, textViewResourceId, maps);
	                items = maps;
	                this.context = new WeakReference<Context> (context);
	                mapViews = new HashMap<String, WeakReference<MapListView>>();
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            // A recycled row view is re-applied to the new model instead of being inflated
	            // again.
	            MapListView v = (MapListView)convertView; //"downcast" view to avoid compile errors
	            
	            // Check that reference to context hasn't been lost
	            if (context.get() == null)
	            {
		             // With the context already collected, no row can be built and null is
		             // returned.
		             return null;
	            }

		        Context context = this.context.get();           
	            
	            try
	            {
		            if (v == null)
		            {
		                    v = new MapListView(context, items.get(position));
		            }
		            else
		            {
		                    v.apply(items.get(position), context);
		            }
	            }
	            catch (IndexOutOfBoundsException e)
	            {
	            	// A position beyond the current list gets a blank row instead of failing.
	            	v = new MapListView(context, new ResourceModel());
	            }
	            
	            mapViews.put(items.get(position).getFileName(), new WeakReference<MapListView>(v));
	            return v;
	        }

			@Override
			public int getCount() {
				if (items == null)
				{
					return 0;
				}
				
				return items.size();
			}
			
			/**
			 * Takes a new list. getCount reads items, but getItem reads the list given to the
			 * super constructor. Each held item is removed from a checker copy and its live view
			 * re-applied; items left in checker are appended with add before notifyDataSetChanged.
			 */
			public void updateViews(ArrayList<ResourceModel> items)
			{
				this.items = items;
				ArrayList<ResourceModel> checker = new ArrayList<ResourceModel>(items);

				if (this.getCount() > 0)
				{
					for (int i = 0; i < this.getCount(); i++)
					{
						try
						{
							if (checker.contains(this.getItem(i)))
							{
								checker.remove(this.getItem(i));
							}
	
							if (mapViews.get(this.getItem(i).getFileName()) != null)
							{
								MapListView v = mapViews.get(this.getItem(i).getFileName()).get();
	
								if (v != null)
								{
									v.apply(this.getItem(i), context.get());
								}
							}
						}
						catch (IndexOutOfBoundsException e)
						{}
					}
				}
				
				for (ResourceModel newResource : checker)
				{
					this.add(newResource);
				}
				
				this.notifyDataSetChanged();
			}

			public void tickle() {
			}
	}
}
