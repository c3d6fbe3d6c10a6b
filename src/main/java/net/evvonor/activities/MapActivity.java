/*
 * Hosts the mind-map editor screen. onCreate builds the MapView, OperationController, UIController
 * and menu frame. onResume then loads a map on a worker thread, from a ResourceModel extra, a
 * file-name extra or the intent's data URI, and finishInit completes setup on the main thread.
 * Edits run as commands through the controller's CommandController; commands that need a loaded
 * map wait in a queue until finishInit dispatches them. Saving writes a temporary file, keeps a
 * backup and renames the new file into place; it runs on pause, before menu actions and before any
 * share. Sharing covers the map file, a rendered PNG, plain text and a cloud link, and dialogs are
 * tracked so only one is shown at a time.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evvonor.App;
import net.evvonor.MapRenderer;
import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.SchemaManager;
import net.evvonor.cloud.Share;
import net.evvonor.cloud.SyncManager;
import net.evvonor.command.BackgroundCommand;
import net.evvonor.command.CentreNodeCommand;
import net.evvonor.command.CollapseCommand;
import net.evvonor.command.CommandModel;
import net.evvonor.command.FileLinkCommand;
import net.evvonor.command.IDelayedCommandModel;
import net.evvonor.command.InsertLinkCommand;
import net.evvonor.command.LinkStyleCommand;
import net.evvonor.command.NoteCommand;
import net.evvonor.command.RenameCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.command.TaskCommand;
import net.evvonor.controllers.CommandController;
import net.evvonor.controllers.OperationController;
import net.evvonor.controllers.UIController;
import net.evvonor.file.MapFactory;
import net.evvonor.license.R;
import net.evvonor.models.DockModel;
import net.evvonor.models.KeyBindModel;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.models.ResourceModel;
import net.evvonor.models.ShareModel;
import net.evvonor.models.TaskModel;
import net.evvonor.preferences.AppPreferences;
import net.evvonor.views.ColorPickerDialog;
import net.evvonor.views.IMapViewOperation;
import net.evvonor.views.IconDialogManager;
import net.evvonor.views.LinkStyleDialog2;
import net.evvonor.views.MapView;
import net.evvonor.views.MapViewKeyListener;
import net.evvonor.views.NoteDialog;
import net.evvonor.views.graphics.NodeMasterGraphic;
import net.evvonor.views.menu.MenuFrame;
import net.evvonor.views.menu.MenuManager;

/**
 * Implements IMapViewOperation so the MapView can report taps, long presses, dock toggles and link
 * picks back to this activity, which turns them into commands or UI actions.
 */
public class MapActivity extends Activity implements IMapViewOperation
{		
	private static final String TAG = "MapActivity";
	
	private static final String COMPANY_NAME = "Jane Example";
	private static final String APP_NAME = "Thinking Space";
	private static final String CLIENT_ID = "YOUR_AD_CLIENT_ID";	
	private static final String CHANNEL_ID = "YOUR_AD_CHANNEL_ID";
	private static final String KEYWORDS = "cool,geek,phd,gold,silver,android,student";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int ACTIVITY_RESULT_TASKS = 2;
	public static final int FILE_BROWSE_RESULT = 1;

	private RelativeLayout rootLayout;	
	private MapView mapView;
	private UIController uiController;
	
	private AdView adView;
	
	private MenuManager mMenuManager;
	
	private String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	
	public UIController getUIController (){
		return this.uiController;
	}
	
	public MapView getMapView (){
		return this.mapView;
	}
	
	private OperationController nodeController;		

	private ProgressDialog pd;	
	
	/**
	 * Unlike getSelectedNode this does no null checks, so it throws NullPointerException when no
	 * controller or map is loaded.
	 */
	public NodeModel getCBNode ()
	{
		return nodeController.getMapModel().state.getCbNode();
	}
	
	/**
	 * Returns null rather than throwing while the controller or map model is not yet set, so it is
	 * usable early in the lifecycle and after tidyUp.
	 */
	public NodeModel getSelectedNode ()
	{
		return nodeController != null && nodeController.getMapModel() != null
				? nodeController.getMapModel().state.getSelectedNode() : null;
	}
	
	public OperationController getNodeController ()
	{
		return nodeController;
	}
	
	public final int NODE_NOTE_CODE = 4;
	
	/**
	 * Two request codes (PREFERENCE_CODE, SHARE_IMAGE_CODE) and the ids of options-menu items; the
	 * menu ids are matched in onOptionsItemSelected.
	 */
	private final int PREFERENCE_CODE = 5, 
			SHARE_IMAGE_CODE = 6, 
			MENU_SHARE = 7,
			MENU_HELP = 11,
			MENU_SETTINGS = 13,
			MENU_NODE = 10,
			MENU_AUTOSTYLE = 4,
			MENU_UNDO = 9,
			MENU_BG_COLOUR = 12,
			MENU_ZOOM = 14,
			MENU_EXPAND_ALL = 15,
			MENU_COLLAPSE_ALL = 16;
			
	/**
	 * Dialog ids given to showDialog; onCreateDialog switches on these and the private ids below
	 * together, so all case values must stay distinct or the switch will not compile.
	 */
	public static final int 	NOTE_EDITOR_DIALOG = 13,
								STYLE_DIALOG = 15;
									
	
	private final int 	NAME_DIALOG = 1,
						SHARE_DIALOG = 2,
						DELETE_DIALOG = 3,
						NO_CLOUD_DIALOG = 4,
						COMPATIBILITY_DIALOG = 7,
						NOT_CLOUDIFIED_DIALOG = 5,
						LINK_DIALOG = 8,
						DELETE_LINK_DIALOG = 9,
						TEXT_OPTIONS_DIALOG = 10;
	
	final int CASCADE_DIALOG = 6;
	
	/**
	 * Set once the node-options tip toast has been shown, so the MENU_NODE branch shows it only
	 * once per activity instance.
	 */
	boolean shownMenuMessage = false; 					
	
	boolean shownToolbarMessage = false;
	
	public static final int FILE_MANAGER_DIALOG = 12;	
	
	public static final int HYPERLINK_GO_PRO_DIALOG = 14;
	
	private NoteDialog noteDialog;
	
	/**
	 * The dialog most recently shown through safeShowDialog; it is dismissed before the next one
	 * is shown and again in onPause.
	 */
	private Dialog displayDialog = null;
	private HashMap <String, KeyBindModel> keyMappings;
	
	/**
	 * Values copied from preferences by readPrefs; pShowDefault and pShowIMM are parsed from
	 * string preferences.
	 */
	int pShowDefault = 0;	
	boolean pToolbarAnim = true;	
	private boolean pDoShadow = true;

	int pShowIMM = 0;		
	
	/**
	 * Inferred in the MapView resize listener from the height changing while the width stays the
	 * same.
	 */
	private boolean softKeyBoardVisible = false;
	
	public boolean isSoftKeyBoardVisible() {
		return softKeyBoardVisible;
	}

	public int getPShowDefault() {
		return pShowDefault;
	}
	
	public boolean isPToolbarAnim() {
		return pToolbarAnim;
	}	
		
	public boolean isPDoShadow() {
		return pDoShadow;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);		
	}

	public int getPShowIMM() {
		return pShowIMM;
	}
	
	/**
	 * Note text that came back from the note editor while no map was loaded; finishInit applies it
	 * to the selected node and clears it.
	 */
	private String resumeNodeNote = null;
	
	/**
	 * File URI picked while no map was loaded; finishInit queues its link command and clears it.
	 */
	private String resumeFileUri = null;
	
	private IconDialogManager iconDialogManager = null;
	
	/**
	 * Id of the selected node saved in instance state; finishInit selects and centres this node in
	 * preference to the map's own selection.
	 */
	private String restoreSelectedNode = null;
	
	/**
	 * Commands that need a loaded map and the current selection; they are queued here and run in
	 * insertion order by dispatchDelayedCommands.
	 */
	private ArrayList<IDelayedCommandModel> delayedCommands = new ArrayList<IDelayedCommandModel>();	

	/**
	 * Map model taken from App.mapCache during instance-state restore; when set, init's loader
	 * thread reuses it instead of reading the file again.
	 */
	private MapModel mCurrentMap = null;
	
	/**
	 * Non-null while the user has picked a link source and the next selectNode call supplies the
	 * destination.
	 */
	private RelationMode mRelationMode = null;
	
	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	/**
	 * Splits the string with the separator, which String.split treats as a regex, and builds left,
	 * top, right, bottom from the first four parts; "10:20:30:40" with ":" gives Rect(10, 20, 30,
	 * 40). An empty string, fewer than four parts or a non-numeric part throws inside the try and
	 * yields an empty Rect.
	 */
	private Rect stringToRect(String source, String separator){
		Rect rect;
		try {
			String [] points = source.split(separator);
			rect = new Rect (
					new Integer(points [0]),
					new Integer(points [1]),
					new Integer(points [2]),
					new Integer(points [3])
					);
		} catch (Exception e){
			rect = new Rect ();
		}
		return rect;
	}

	/**
	 * Copies preferences into App's static settings and into this activity's fields; it runs from
	 * onCreate, from every onResume and after the preferences screen returns. Everything sits in
	 * one try, so a non-numeric string preference throws NumberFormatException and skips every
	 * setting after it, while settings already copied stay applied.
	 */
	private void readPrefs(){		
		try 
		{					
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			App.defaultNodeText = getApplicationContext().getResources().getString(R.string.map_default_node_text);
			
			keyMappings = AppPreferences.keyMappings(getApplicationContext());
			// On the first call from onCreate the view does not exist yet, which is why onCreate
			// also assigns mappings after building it.
			if (mapView != null)
			{
				mapView.mappings = this.keyMappings;
			}
			

			// Toolbar shown by default
			String sTemp = prefs.getString("bottomToolbarShow", "0");
			pShowDefault = new Integer (sTemp);								

			// File format default
			String sFileFormat = prefs.getString("defaultFileFormat", "0");
			App.fileFormat = new Integer (sFileFormat);

			//toolbar animation
			pToolbarAnim = prefs.getBoolean ("tanimation", true);		
			boolean pAutoCap = prefs.getBoolean ("autoCapitalise", true);
			boolean pLefty = prefs.getBoolean ("leftyMode", false);
			boolean pFullscreenIme = prefs.getBoolean ("landscapeIMEFullscreen", true);
			App.fullscreenIme = pFullscreenIme;

			String portraitRect = prefs.getString("gesturePortraitRect", "");		
			Rect gestureRectPortrait = stringToRect(portraitRect, ":");
			App.gestureSizePortrait = gestureRectPortrait;
			
			String lastNodeColours = prefs.getString("nodeLastColours", "-183169:-13304385:-157132:-13323779:-6142");
			App.setNodeLastColours(lastNodeColours);
			
			String lastTextColours = prefs.getString("textLastColours", null);
			App.setTextLastColours(lastTextColours);
			
			
			pShowIMM = new Integer (prefs.getString("showIMM", "0"));
			pDoShadow = prefs.getBoolean ("nodeShadow", true);
			App.menuGateway = prefs.getBoolean("menuGateway", true);
			
			// Pushes the shadow setting into an already loaded map; finishInit does the same for a
			// map that loads later.
			if (nodeController != null && nodeController.getMapModel() != null)
			{
				nodeController.getMapModel().style.doShadow = pDoShadow;
			}
						
			App.capitalize = pAutoCap;						
			App.lefty = pLefty;
			
			App.wordWrap = prefs.getBoolean("wordWrap", true);
			App.multiLine = prefs.getBoolean("multiline", false);			
			App.quickToolbar = prefs.getBoolean("quickToolbar", false);
			App.volumeZoom = prefs.getBoolean ("volumeZoom", false);
			
			boolean pFlinger = prefs.getBoolean ("flinger", true);
			App.flinger = pFlinger;
			
			sTemp = prefs.getString("longPressAction", "5");
			App.longPressAction = new Integer (sTemp).intValue();
			
			sTemp = prefs.getString("doubleTapAction", "0");
			App.doubleTapAction = new Integer (sTemp).intValue();
			
			App.longPressVibrate = prefs.getBoolean ("longPressVibrate", true);
			
			sTemp = prefs.getString("zoomLevel", "1");
			// A bad zoom value is caught on its own so it does not abort the remaining settings;
			// App.initialScale keeps its previous value.
			try {
				Float zoom = new Float(sTemp);			
				App.initialScale = zoom;
			} catch (NumberFormatException e){
				
			}
			
			App.fullscreen = prefs.getBoolean("fullscreen", false);
			
		} catch (Exception e){
			e.printStackTrace();
		}				
	}
	
	/**
	 * Builds the managed dialogs requested through showDialog; ids with no case or an empty case
	 * fall through and yield null. init also calls this directly for NAME_DIALOG, which bypasses
	 * the activity's managed-dialog handling.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		AlertDialog result = null;				
		
		switch (id)
		{										
		
		case HYPERLINK_GO_PRO_DIALOG:

			result =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.map_dialog_hyperlink_requires_pro_title)
			.setMessage(R.string.map_dialog_hyperlink_requires_pro_message)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}
			)
			.setNegativeButton(R.string.map_dialog_learn_more, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent intent = new Intent (getApplicationContext(), GoPro.class);
					startActivity (intent);
				}
			}
			)
			.create();	
			break;
		
		case STYLE_DIALOG:

			result =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.map_dialog_style_help_title)
			.setMessage(R.string.map_dialog_style_help_message)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}
			)			
			.create();	
			break;		

		case LINK_DIALOG:

			result =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.map_dialog_link_help_title)
			.setMessage(R.string.map_dialog_link_help_message)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}
			)			
			.create();	
			break;

			case TEXT_OPTIONS_DIALOG:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.map_dialog_text_options_title);
				
				// Both text options start checked; index i follows the order of
				// R.array.map_dialog_text_options, and the array is captured by both listeners so
				// the OK handler sees the user's toggles.
				final boolean state [] = {true, true};

				builder.setMultiChoiceItems( R.array.map_dialog_text_options, state, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						state [which] = isChecked;						
					}
					
				});
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Dismissing first keeps the dialog from staying on screen behind the
						// chooser that shareText opens.
						shareText(state);
					}					
				});
				
				result = builder.create();
				
				break;
			case DELETE_LINK_DIALOG:

				result =  new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.map_dialog_delete_link_title)
				.setMessage(R.string.map_dialog_delete_link_message)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						uiController.removeSelectedLink();
					}
				}
				)
				.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked Cancel */
					}
				}
				)
				.create();
				break;						
			case DELETE_DIALOG:

				result =  new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.map_dialog_delete_title)
				.setMessage(R.string.map_dialog_delete_message)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						uiController.removeSelectedNode();
					}
				}
				)
				.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked Cancel */
					}
				}
				)
				.create();
				break;						
			case FILE_MANAGER_DIALOG: 
				
				break;
			
			
			case COMPATIBILITY_DIALOG:
	
				result =  new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.map_dialog_compatibility_title)
				.setMessage(R.string.map_dialog_compatibility_message)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					}
				}
				)
				.create();		
				break;			
			
			case SHARE_DIALOG:
				
				// The item position picks the action: 0 shares the map file, 1 a rendered image, 2
				// opens the text-options dialog and 3 shares a cloud link.
				String [] items = getApplicationContext().getResources().getStringArray(R.array.map_dialog_share_items);
				
				result = new AlertDialog.Builder(this)
				.setTitle(R.string.map_dialog_share_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						/* User clicked a Button */		
						switch (which){
							case 0:
								shareFile ();
								break;
							
							case 1:
								shareImage ();
								break;
								
							case 2:								
								showDialog (TEXT_OPTIONS_DIALOG);
								break;

							case 3:
								// The handler only dismisses the progress dialog that shareCloud
								// shows while its worker fetches the share token.
								shareCloud (new Handler () {							
									@Override
									public void handleMessage(Message msg) {
										if (pd != null){
											pd.dismiss();
										}															
									}
								});									
								break;
						}
					}
				})	
				.create();
				
				break;

			case NOT_CLOUDIFIED_DIALOG:

				// Chains the two cloud steps: when cloudify's worker reports, its progress dialog
				// is dismissed and shareCloud runs, so confirming this dialog uploads the map and
				// then shares its link.
				Handler onCloudify = new Handler () {

					@Override
					public void handleMessage(Message msg) {
						
						if (pd != null){
							pd.dismiss();
						}

						Handler onShareCloud = new Handler () {

							@Override
							public void handleMessage(Message msg) {
								if (pd != null){
									pd.dismiss();
								}
								
							}					

						};

						shareCloud (onShareCloud);

					}				
				};

				result =  new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.map_dialog_not_cloudified_title)
				.setMessage(R.string.map_dialog_not_cloudified_message)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{				
						cloudify(onCloudify);
					}
				}
				)
				.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked Cancel */			
					}
				}
				)
				.create();
				break;	
			case CASCADE_DIALOG:
							
				break;			
			case NO_CLOUD_DIALOG:
				result =  new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_icon)
				.setTitle(R.string.map_dialog_no_cloud_title)
				.setMessage(R.string.map_dialog_no_cloud_message)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
					}
				}
				)
				.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked Cancel */
					}
				}
				)
				.create();	
				break;
			// Asks for the name of a newly created map; it cannot be cancelled with Back, and its
			// Cancel button closes the editor.
			case NAME_DIALOG:		
				LayoutInflater factory = LayoutInflater.from(this);

				final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);

				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

				alertbox.setTitle(R.string.map_dialog_map_name_title);
				alertbox.setCancelable(false);
				alertbox.setView(textEntryView);
				alertbox.setIcon(R.drawable.icon);

				alertbox.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{				
						EditText name = (EditText)((Dialog)dialog).findViewById(R.id.name_edit);

						String sName = name.getText().toString();
						String mText = name.getText().toString();

						// The file name keeps only word characters, so "My Map!" becomes "MyMap",
						// while the display name mText keeps the typed text and is only
						// capitalised.
						sName = sName.replaceAll("\\W+", "").trim();

						String extension = ".mm";

						// The extension follows the default file format; any other value keeps the .mm
						// default.
						switch (App.fileFormat)
						{
						case App.FREEMIND:
							extension = ".mm";
							break;
						case App.MINDJET:
							extension = ".xmmap";
							break;
						case App.XMIND:
							extension = ".xmind";
							break;							
						}

						// A name that is empty after stripping, such as "!!!", falls back to the
						// base name "mindmap".
						if (sName.length() > 0)
						{							
							sName = App.uniqueFilename(sName, extension);				
						}
						else
						{							
							sName = App.uniqueFilename("mindmap", extension);
						}

						File file = new File (App.filePath + sName);

						try {
							// createNewFile returns false when the file already exists; the name
							// then switches to a fresh unique "mindmap" name, which is created by
							// saveMap rather than here.
							if (!file.createNewFile())
							{
									sName = App.uniqueFilename("mindmap", extension);
							}													
						} catch (IOException e) {						
							e.printStackTrace();
							sName = App.uniqueFilename("mindmap", extension);
						}

						mText = App.capitalize(mText);						

						MapModel mapModel = MapActivity.this.nodeController.getMapModel();
						CommandController command = MapActivity.this.nodeController.getCommandController();

						mapModel.resource.setName(mText);
						mapModel.resource.setFile(new File(App.filePath + sName));

						// Index 0 is the master node that init adds before showing this dialog, so
						// renaming it makes the root text match the map name.
						NodeModel mNode = MapActivity.this.nodeController.getMapModel().floatingNodes.get(0);

						RenameCommand rc = new RenameCommand (mNode, mText);
						command.execute(rc);						
						CentreNodeCommand cnc = new CentreNodeCommand(mNode);
						command.execute(cnc);
						MapActivity.this.saveMap();
						MapActivity.this.mapView.invalidate();
					}
				}
				);
								
				alertbox.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{						
						// Cancelling closes the editor with RESULT_OK and without writing a named
						// file.
						MapActivity.this.setResult(RESULT_OK);
						MapActivity.this.finish();
					}
				}
				);
								
				result = alertbox.create();
				
				break; 
								
			default:
				
			break;			
		}								
		
		return result;
	}


	/**
	 * Builds, but does not show, a note editor for one node; callers pass the result to
	 * showNoteDialog. The note is written on dismiss unless the cancel listener has set the
	 * cancelled flag, which works because a cancelled Dialog calls its cancel listener before its
	 * dismiss listener.
	 */
	public NoteDialog createNoteEditorDialog (String nodeId, String note, int selPos)
	{
		final NoteDialog noteDialog = new NoteDialog (nodeId);		

		final EditText edit = new EditText(getApplicationContext());		
		edit.setMinLines(7);
		edit.setGravity(Gravity.TOP);

		edit.setCursorVisible(true);
		edit.setScrollContainer(true);
		edit.setVerticalScrollBarEnabled(true);		

		edit.setText(note);			
		edit.setHint(R.string.map_toolbar_main_notes);
		
		if (App.dialogWidthFix())
		{
			// With the width fix the editor is at least three quarters of the viewport wide; an
			// 800 px viewport gives a minimum of 600 px.
			edit.setMinWidth (new Double (mapView.getViewport().width() * 0.75).intValue());
		}
		
		try {
			// A saved cursor position beyond the restored text throws IndexOutOfBoundsException;
			// catching it still opens the editor, with the default cursor.
			edit.setSelection(selPos);
		} catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}

		int inputType = InputType.TYPE_CLASS_TEXT |
		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
		InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
		InputType.TYPE_TEXT_FLAG_MULTI_LINE |
		InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;

		edit.setInputType(inputType);

		LinearLayout lLayout = new LinearLayout(getApplicationContext());		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
								
		params.leftMargin = App.dpiScale(7);
		params.rightMargin = App.dpiScale(7);		

		lLayout.addView (edit, params);		

		Dialog builder = new AlertDialog.Builder(this)	
		.setTitle(null)			   
			    .setView(lLayout)
			    .setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() 
			    {
					public void onClick(DialogInterface dialog, int whichButton) 
					{				
						dialog.dismiss();										
					}
				}
					    						    )
						    
						    .setNegativeButton(android.R.string.cancel,										
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				}													    
				)
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					// Back is mapped to dismiss instead of cancel, so leaving with Back keeps the
					// edits; only the first key-down is handled, and returning true consumes it.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {

						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) &&
								(event.getRepeatCount() == 0)) {

							dialog.dismiss();
							return true;
						}	
						return false;
					}

				}									    
				)
				.create();

				builder.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{										       					        
					@Override
					public void onDismiss (DialogInterface dialog)
					{
						// The node is looked up by id, which is all the dialog holds, so a dialog
						// recreated from saved instance state can still find its node.
						if (getNodeController() != null && getNodeController().getMapModel() != null)
						{
							
							if (noteDialog.cancelled)
							{
								// Clearing the flag means a later dismiss of this same dialog
								// saves again.
								noteDialog.cancelled = false;								
							}
							else
							{								
								NodeModel node = getNodeController().getMapModel().getNode(nodeId);
																
								if (node != null)
								{
									NoteCommand nc = new NoteCommand (node, edit.getText().toString());
									getNodeController().getCommandController().execute(nc);				        	        											
									invalidateMapView();
								}
							}
						}

					}
				}
				);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog) {
						noteDialog.cancelled = true;
					}

				}
				);

				noteDialog.setDialog(builder);
				noteDialog.setEdit(edit);

		return noteDialog;
	}



	/** Shows a dialog, dismissing the one shown before it. */
	public void safeShowDialog(Dialog dialog)
	{
		// A failure while dismissing the previous dialog is logged and ignored so the new dialog
		// is still shown and tracked.
		if (displayDialog != null)
		{
			try{		    
				displayDialog.dismiss();
			} catch (Exception e){
				e.printStackTrace();					
			}
		}
		displayDialog = dialog;
		displayDialog.show();
	}	

	/**
	 * Picks the map to open. A ResourceModel extra wins, then a "fileName" extra, then the path of
	 * the intent's data URI. A named resource is loaded on a worker thread and handed to
	 * finishInit through a Handler; an unnamed one gets a fresh map with a master node and the
	 * name dialog.
	 */
	private void init()
	{
		MapModel mapModel = new MapModel();
		final MapFactory mf = new MapFactory();
		final Bundle extras = getIntent().getExtras();
		ResourceModel rTemp = null;
		if (extras != null)
		{
			rTemp = (ResourceModel) extras.get("resourceModel");
		}
		
		if (rTemp == null){
			String fileName = null;
			if (extras != null)
			{			
				fileName = extras.getString("fileName");	
			}
			
			if (fileName == null)
			{				
				fileName = getIntent().getData().getPath();								
				// Content URIs have no usable file path, so the stream is copied into App.filePath
				// under a unique "Attachment" .mm name; if the copy fails, fileName keeps the
				// URI's path. Both streams are closed whether or not the copy succeeds.
				if ((getIntent().getData().getScheme().equals("content"))){									
					InputStream attachment = null;
					FileOutputStream out = null;
					try {				
						attachment = getContentResolver().openInputStream(getIntent().getData());
					
						String baseName = App.uniqueFilename("Attachment", ".mm");
						fileName = App.filePath + baseName;
						out = new FileOutputStream (fileName);
						byte [] buffer = new byte[8192];
						int bytesRead;				
						// read returns -1 only at end of stream, so the loop copies every chunk of
						// up to 8192 bytes.
						while ((bytesRead = attachment.read(buffer)) > -1)
						{
							out.write(buffer, 0, bytesRead);
						}
						
					} catch (Exception e){
						e.printStackTrace();
					} finally {
						try {
							if (attachment != null)
							{
								attachment.close();
							}
						} catch (IOException e){
							e.printStackTrace();
						}
						try {
							if (out != null)
							{
								out.close();
							}
						} catch (IOException e){
							e.printStackTrace();
						}
					}
				}
			}
		
			File file = new File(fileName);
			rTemp = new ResourceModel ();
			rTemp.setFile (file);
			rTemp.setName(file.getName());						
		}
		
		final ResourceModel rModel = rTemp;	
		
		// Created on the main thread, since init runs from onResume, so finishInit runs there too;
		// overriding dispatchMessage handles every message sent, whatever its callback.
		Handler onComplete = new Handler () {
			
			@Override
			public void dispatchMessage(Message msg) {			
				
				if (pd != null)
				{
					try {
						pd.dismiss();
					} catch (Exception e){
						e.printStackTrace();
					}
				}

				MapModel mModel = (MapModel) msg.getData().getSerializable("MapModel");				
				finishInit (mModel, rModel);
			};						
			
		};
		
		// Reuses a map restored from App.mapCache, else reads the file through MapFactory. On
		// OutOfMemoryError it calls panic and finishes the activity on the UI thread with an
		// "outofmemory" extra, and sends no message.
		Thread loadMap = new Thread () {								

			public void run ()
			{								
				MapModel lModel;
				
				try {
					if (mCurrentMap != null){			
						lModel = mCurrentMap;
					}else {
						lModel = mf.openMap (rModel);
					}					
				} catch (OutOfMemoryError e){					
					mf.panic ();					
					Runnable fin = new Runnable (){

						@Override
						public void run() {
							Intent failed = new Intent ();
							failed.putExtra("outofmemory", true);
							setResult(RESULT_CANCELED, failed);
							finish();								
						}															
					};															
					runOnUiThread(fin);				
					return;
				}														
				Bundle bundle = new Bundle ();							
				// For resources of that cloud type the resource's map id is copied onto the loaded
				// model's meisterId.
				if (rModel != null && ((lModel != null) && (rModel.isCloud(ResourceModel.Cloud.MINDMEISTER))))
				{					
					lModel.meisterId = rModel.getMapID().toString();		
				}								
				// A null model is still sent; finishInit treats null as a failed load and finishes
				// with RESULT_CANCELED.
				bundle.putSerializable("MapModel", lModel);								
				Message msg = new Message ();
				msg.setData(bundle);
				onComplete.sendMessage(msg);
				
			}				
		};
		
		// A resource built from a file always has a name from File.getName, so only a passed-in
		// ResourceModel can arrive here without one and take the new-map branch.
		if (rModel.getName() != null)
		{			
			// No progress dialog is shown when a cached map is reused, because the worker does no
			// file reading.
			if (mCurrentMap == null){

				try {
					String message = getApplicationContext().getResources().getString (R.string.dialog_please_wait);

					pd = ProgressDialog.show (getWindow().getContext(), 
							null, 
							message, 
							true, 
							false);		

				} catch (Exception e){
					e.printStackTrace ();					
				}				
			}
			
			loadMap.start();
			
		}else{	
			String newText = getApplicationContext().getResources().getString(R.string.map_master_node_text);
			NodeModel node = new NodeModel (newText, mapModel.style, mapModel);
			node.setMaster(true);
			node.graphic = new NodeMasterGraphic (node);
			node.applyBounds (mapModel.linkStorage);
			mapModel.addMaster(node);        
			
			// Shown through safeShowDialog, so the name dialog is tracked in displayDialog and
			// dismissed in onPause.
			Dialog nameDialog = onCreateDialog (NAME_DIALOG);
			safeShowDialog(nameDialog);		
			
			// The new map's resource takes over any tags carried by the resource that was passed
			// in.
			mapModel.resource.tags.addAll(rModel.tags);
			finishInit (mapModel, rModel);
		}
	}
	
	/**
	 * Returns at once if tidyUp has already cleared the controller or view while the loader ran.
	 * Otherwise it installs the model, queues selection and centring, shows the compatibility
	 * warning, applies any pending note and file link and publishes the map as App's current map. A null model
	 * finishes the activity with RESULT_CANCELED and the resource. Ad setup and queued commands
	 * run in both cases.
	 */
	private void finishInit (MapModel mapModel, ResourceModel reference)
	{
		if (nodeController == null || mapView == null){
			return;
		}
		
		if (mapModel != null)
		{					
			// The map takes the view's current scale, which onRestoreInstanceState may already
			// have restored.
			mapModel.style.scale = mapView.getScale();
			
			CommandController command = nodeController.getCommandController();						

			mapModel.style.doShadow = pDoShadow;
			
			nodeController.setMapModel(mapModel);
			
			mapModel.linkStorage.registerCollisions(nodeController.collisionController);

			NodeModel selNode;

			// choose a valid node to centre over.
			if (restoreSelectedNode != null){
				selNode = mapModel.getNode(restoreSelectedNode);
			}else{
				selNode = mapModel.state.getSelectedNode();
				if (selNode == null && mapModel.floatingNodes.size() > 0){
					// choose first floating node
					selNode = mapModel.floatingNodes.get(0);
				}
			}

			if (selNode != null)
			{
				SelectNodeCommand snc = new SelectNodeCommand (selNode);
				CentreNodeCommand cnc = new CentreNodeCommand(selNode);
				cnc.isDirty = true;
				// Queued rather than run now, so they execute in dispatchDelayedCommands at the
				// end of this method, after any commands that arrived before the map had loaded.
				addDelayedCommand(snc);
				addDelayedCommand(cnc);										
			}

			if (mapModel.compatibilityWarning){
				showDialog(COMPATIBILITY_DIALOG);
			}

			// A note returned while no map was loaded is applied once, to the selected node; if no
			// node is selected it stays pending.
			if (resumeNodeNote != null)
			{					

				NodeModel sNode = mapModel.state.getSelectedNode();

				if (sNode != null)
				{
					NoteCommand nc = new NoteCommand (sNode, resumeNodeNote);
					command.execute(nc);
					resumeNodeNote = null;
				}
			}

			if (resumeFileUri != null)
			{
				addDelayedCommand(new FileLinkCommand (getSelectedNode(), resumeFileUri, mapModel.resource));
				resumeFileUri = null;
			}

			App.setCurrentMap(mapModel);

		}else
		{
			Intent failed = new Intent ();
			failed.putExtra("mapResource", reference);

			setResult(RESULT_CANCELED, failed);
			finish();
		}

		setupAdView();
		
		dispatchDelayedCommands();
	}
	
	/**
	 * Search results arrive as a new intent whose data string is a node id. A hidden node is
	 * forced visible and the layout and visible set are recomputed before it is selected and
	 * centred.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())){
			String query = intent.getDataString();
			
			NodeModel node = nodeController.getMapModel().getNode(query);
			if (node != null){
				if (!node.isVisible()){
					node.forceShow ();
					MapModel map = nodeController.getMapModel();
					nodeController.getMapLayout().validate(map);                
	                Rect mRect = nodeController.display.calculateMapBounds (map);
	                nodeController.display.getVisible(mRect, map.linkStorage);
	                invalidateMapView();
				}
				
				SelectNodeCommand snc = new SelectNodeCommand (node);
				CentreNodeCommand cnc = new CentreNodeCommand(node);
				nodeController.getCommandController().execute(snc);
				nodeController.getCommandController().execute(cnc);
				invalidateMapView();
			}
		}
	}

		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{								
		super.onCreate(savedInstanceState);		
		App.setLocale(getBaseContext());						
		
		Eula.show(this);
				
		App.setDefaultFolder(getApplicationContext());		
					
		centreOver = null;	
		
		// Search launches stop here; onNewIntent handles the search itself. A fresh instance has
		// no map to search, so it closes.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			finish();
			return;
		}		
		
		App.setDPIScale(getApplicationContext());		
		readPrefs();				
		
		if (App.fullscreen)
		{
			getWindow().setFlags(
				    WindowManager.LayoutParams.FLAG_FULLSCREEN,
				    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		
		
		App.noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note);		
					
		App.initialiseIcons(getApplicationContext());					
							
		uiController = new UIController (this);
		
		// The view hierarchy is built only once per activity instance.
		if (mapView == null)
		{
			nodeController = new OperationController(getApplicationContext());		

			mapView = new MapView(getApplicationContext(), nodeController, this);

			mapView.setId(1234893);
			
			mapView.setScale (App.initialScale);			
			
			// Decides keyboard state from resizes. With the width unchanged, 480x800 to 480x500
			// marks the keyboard visible and the reverse marks it hidden; any resize then
			// recentres on the edited or selected node. Zero sizes are ignored.
			mapView.setOnResizeListener (new MapView.OnResizeListener(){

				@Override
				public void onResize(int width, int height, int oldW, int oldH) {	
					
					if ((width < 1) || (height < 1))
					{
						return;
					}										
					
					if (width == oldW){
						
						if (height < oldH){
							softKeyBoardVisible = true;							
						}
	
						if (height > oldH){
							softKeyBoardVisible = false;			
						}
					}
										
					centreMapView ();
					mapView.invalidate();	
					if (uiController != null)
					{
						uiController.redraw();
					}					
				}															
				
			});

			mapView.mappings = keyMappings;
			// Keys are handled against nodeController; UI-level command ids that the listener
			// cannot handle itself go to uiController.doUICommand.
			mapView.setOnKeyListener (new MapViewKeyListener(nodeController) 
			{
				@Override
				public boolean uiCommand(int commandID)
				{									
					return uiController.doUICommand(commandID);									
				}								
			}
			);

			mapView.setFocusable(true);
			mapView.setFocusableInTouchMode(true);
			mapView.requestFocus();			
			
			// The root layout stacks the full-size map view and then the full-size menu frame, so
			// the menus draw above the map.
			rootLayout = new RelativeLayout (getApplicationContext());
			rootLayout.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));						
			rootLayout.addView(mapView);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;						

			adView = null;
			
			// ad bar
						
			MenuFrame menuFrame = new MenuFrame(getApplicationContext());
			mMenuManager = new MenuManager(menuFrame, this);
			
			// Whenever the menu hides with the quick toolbar enabled, the minimal menu is shown on
			// the side chosen by the left-handed setting.
			MenuManager.OnMenuListener menuListener = new MenuManager.OnMenuListener(){

				@Override
				public void onShowMenu() {

				}

				@Override
				public void onHideMenu() {
					if (App.quickToolbar)
					{
						mMenuManager.showMinimalistMenu(App.lefty);
					}
				}
				
			};
			
			mMenuManager.setMenuListener(menuListener);
			
			getRootLayout().addView(menuFrame, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mMenuManager.hideMenu();
						
			// In ad-supported builds a banner is placed top-right inside the menu frame's ad
			// container, and the frame is adjusted to make room for it.
			if (App.isAdSupported(this)){
				adView = new AdView (this, AdSize.BANNER, ADMOB_PUBLISHER_ID);								
				
				RelativeLayout.LayoutParams topRightParams = new RelativeLayout.LayoutParams (
						RelativeLayout.LayoutParams.WRAP_CONTENT,
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				topRightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				topRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								
				adView.setLayoutParams(topRightParams);
				
				menuFrame.getAdContainer().addView(adView, topRightParams);	
				
				menuFrame.adaptForAdview();
			}
			
			setContentView(rootLayout);					
		}				
	}
		
	
	
	/**
	 * Loads an ad only in ad-supported builds and only when the banner exists; it runs after each
	 * map load and after the preferences screen returns.
	 */
	private void setupAdView ()
	{
		if (App.isAdSupported (this))
		{
			showAds();
			if (adView != null){
								
				AdRequest adRequest = new AdRequest ();				
				adView.loadAd(adRequest);	
			}
		}
		else 
		{
			hideAds ();
		}
	}
	
	public void showAds ()
	{	
	}
	
	public void hideAds ()
	{		
	}
	
	/**
	 * Order matters. The note editor and any node text edit are committed first so saveMap writes
	 * them. The resource goes into the intent so a later init reopens the same file, including a
	 * map that was just named. Dialogs are dismissed so none outlives the activity's window.
	 */
	@Override
	protected void onPause()
	{		
		if (noteDialog != null)
		{
			noteDialog.commit();
		}
		
		uiController.tidyUpNodeText();
		
		if (pd != null)
		{			
			pd.dismiss();
			pd = null;
		}
		
		if (displayDialog != null)
		{
			displayDialog.dismiss();
			displayDialog = null;
		}
		
		if (getIntent() != null && nodeController.getMapModel() != null)
		{
			getIntent().putExtra("resourceModel", nodeController.getMapModel().resource);
		}	
		
		saveMap();
		
		if (iconDialogManager != null)
		{
			iconDialogManager.cleanUp();
			iconDialogManager= null;
		}

		saveAuxillaryPrefs();								
									
		super.onPause ();		
	}
	
	/**
	 * Preferences are read again because the settings screen may have changed them; init runs only
	 * while no map model is set, otherwise the loaded map is published as current again.
	 * Fullscreen flags are re-applied by fullscreenHandler after a 1010 ms delay.
	 */
	@Override
	protected void onResume() 
	{				
		super.onResume();				
		readPrefs();		
		
		if (nodeController.getMapModel() == null){
			init();		
		}else
		{						
			App.setCurrentMap(nodeController.getMapModel());
		}
					
		App.setDefaultFolder(getApplicationContext());		
		App.setDPIScale(getApplicationContext());		

		if (centreOver != null)
		{
			CentreNodeCommand cnc = new CentreNodeCommand (centreOver); 
			this.getNodeController().getCommandController().execute(cnc);
			invalidateMapView();						
			centreOver = null;
		}			
		
		if (App.quickToolbar)
		{
			mMenuManager.getMenuBridge().showMiniNodeMenu(App.lefty);
		}
				
		// The gateway menu is shown on every resume, on the side chosen by the left-handed
		// setting.
		mMenuManager.showGatewayMenu(App.lefty);
		
		fullscreenHandler.sendEmptyMessageDelayed(0, 1010);
	}
	
	
	private NodeModel centreOver = null;	  
	
	/**
	 * Saves the scale, selected node id, menu state and resource. The live model is parked in
	 * App.mapCache, keyed by its resource, so a recreated activity can take it back without
	 * reloading; an open note editor's text, node id and cursor position are saved too.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		outState.putFloat("scale", mapView.getScale());
		try {
			NodeModel selectedNode = getSelectedNode();
			if (selectedNode != null){
				outState.putString("selectedNode", selectedNode.getID());
			}
		} catch (Exception e){
			// safe intercept - no biggie.			
		}
		
		Bundle menuState = mMenuManager.getState();	
		outState.putBundle("menuState", menuState);
		
		if (nodeController.getMapModel() != null)
		{						
			outState.putSerializable("rModel", nodeController.getMapModel().resource);
			App.mapCache.put(nodeController.getMapModel().resource, nodeController.getMapModel());
		}
		
		if (noteDialog != null && noteDialog.getDialog().isShowing()) 
		{				
			outState.putString("noteText", noteDialog.getText());
			outState.putString("noteId", noteDialog.getNodeId());
			outState.putInt("notePos", noteDialog.getPosition());
		}
	}
	
	/**
	 * Android runs this between onStart and onResume, so mCurrentMap and restoreSelectedNode are
	 * set before onResume calls init. The cached model is removed when taken, so each entry is
	 * used once.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		super.onRestoreInstanceState(savedInstanceState);
				
		float scale = savedInstanceState.getFloat("scale", 1f); 
		mapView.setScale (scale);

		mCurrentMap = null;
		
		if (savedInstanceState.containsKey("rModel"))
		{
			ResourceModel rModel = (ResourceModel)savedInstanceState.get("rModel");
			if (App.mapCache.containsKey(rModel)){
				
				mCurrentMap = App.mapCache.get(rModel);
				App.mapCache.remove(rModel);
			}
		}
		

		if (savedInstanceState.containsKey("noteText")){
			String note = savedInstanceState.getString("noteText");
			String noteId = savedInstanceState.getString("noteId");
			int pos = savedInstanceState.getInt("notePos");
			showNoteDialog (createNoteEditorDialog(noteId, note, pos));
		}
		
		if (savedInstanceState.containsKey("menuState"))
		{
			Bundle menuState = savedInstanceState.getBundle("menuState");
			mMenuManager.setState(menuState);			
		}
		
		String selectedNodeId = savedInstanceState.getString("selectedNode");
		if (selectedNodeId != null){
			restoreSelectedNode = selectedNodeId;
		}
	}
	
	/**
	 * TASKS turns App.taskModel into a queued TaskCommand; PREFERENCE_CODE reloads settings and
	 * ads; NODE_NOTE_CODE applies the note or keeps it for later; FILE_BROWSE_RESULT links the
	 * chosen URI to the selected node, or keeps it for later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			case ACTIVITY_RESULT_TASKS:
				if (data != null && App.taskModel != null)
				{
					TaskModel src = App.taskModel;
					TaskCommand tc = new TaskCommand (null, src);
					addDelayedCommand(tc);					
					dispatchDelayedCommands();
				}
				// Cleared whatever the result, so a cancelled task screen cannot leave a stale
				// model for the next call.
				App.taskModel = null;
				break;
			
			case PREFERENCE_CODE:
				readPrefs ();
				setupAdView();
				break;
				
			case NODE_NOTE_CODE:				
				if (resultCode == RESULT_OK)
				{
					CommandController command = nodeController.getCommandController();
					MapModel mapModel = nodeController.getMapModel();
					String note = data.getExtras().getString("note");
					
					if (mapModel != null)
					{
						NodeModel node = mapModel.state.getSelectedNode();

						if (node != null)				
						{
							NoteCommand nc = new NoteCommand (node, note);
							command.execute(nc);						
						}

					}else
					{
						// No map is loaded yet, so the note waits in resumeNodeNote until
						// finishInit applies it.
						resumeNodeNote = note;
					}	

					mapView.invalidate();
				}
				break;												
				
			case FILE_BROWSE_RESULT:
				// this returns the URI of the selected file
				if (data != null)
				{
					String fileUri = data.getDataString();
					NodeModel sNode = getSelectedNode();
					
					MapModel linkMap = getNodeController().getMapModel();
					if (linkMap == null)
					{
						// No map is loaded yet, so the URI waits in resumeFileUri until finishInit
						// queues it.
						resumeFileUri = fileUri;
						break;
					}
					FileLinkCommand flc = new FileLinkCommand (sNode, fileUri, linkMap.resource);

					addDelayedCommand(flc);					
					dispatchDelayedCommands();
				}
				break;	
		}			
	}

	/**
	 * Queued commands stay here until a map is loaded; dispatchDelayedCommands runs them.
	 */
	private void addDelayedCommand(IDelayedCommandModel command) 
	{
		delayedCommands.add(command);
	}
	
	/**
	 * Does nothing while no map is loaded, leaving the queue for finishInit. Each queued item
	 * receives the selection current at dispatch time before its command is built, is executed,
	 * removed and followed by a redraw; the URI menu is refreshed after the loop.
	 */
	private void dispatchDelayedCommands () 
	{
		if ((delayedCommands == null) || (this.getNodeController() == null) || 
				(this.getNodeController().getCommandController() == null) ||
				(this.getNodeController().getMapModel() == null)) 
		{
			return;
		}
		
		Iterator<IDelayedCommandModel> it = delayedCommands.iterator();
		while (it.hasNext()) {
			IDelayedCommandModel delayedCommand = it.next();
			
			delayedCommand.setSelectedNode(this.getSelectedNode());
			
			CommandModel command = delayedCommand.getCommand();
			this.getNodeController().getCommandController().execute(command);				
			it.remove();
			invalidateMapView();	
		}

		this.mMenuManager.getMenuBridge().refreshUriMenu();
	}
		
	/**
	 * Releases the map and view and clears App's current map; the finally block nulls every
	 * reference even if a step throws, so later null checks see the activity as torn down.
	 */
	protected void tidyUp ()
	{
		try {
			
			if (nodeController != null)
			{
				nodeController.getCommandController().stopMeister();
				nodeController.setMapModel(null);				
			}

			if (mapView != null)
			{
				mapView.finishUp();
			}
			
			App.setCurrentMap(null);
			
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			mapView = null;
			pd = null;
			uiController = null;
			nodeController = null;
			rootLayout = null;
			adView = null;			
		}				
	}
	
	@Override
	protected void onDestroy ()
	{	
		tidyUp ();
		super.onDestroy();
	}
		
	/**
	 * The map view's lock is cleared before the menu opens; item 0 is the undo item because
	 * onCreateOptionsMenu adds it first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		clearMapViewLock();
		
		MenuItem mItem = menu.getItem(0);
		String undo;
		
		CommandController command = nodeController.getCommandController();
		CommandModel last = command.lastAction();
		String lastAction = last != null ? command.commandName(last, this) : null;
		if (lastAction != null)
		{
			undo = lastAction;
			mItem.setEnabled(true);
		}else
		{
			undo = getString(R.string.undo_nothing);
			mItem.setEnabled(false);
		}
		
		mItem.setTitle(undo);
		
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		MenuItem item;		
		
		item = menu.add(0, MENU_UNDO, 0, R.string.map_menu_undo);
		item.setIcon(android.R.drawable.ic_menu_revert);
		
		item = menu.add(0, MENU_HELP, 0, R.string.map_menu_help);
		item.setIcon(android.R.drawable.ic_menu_help);
				
		item = menu.add(0, MENU_SHARE, 0, R.string.map_menu_share);
		item.setIcon(android.R.drawable.ic_menu_share);				

		item = menu.add(0, MENU_SETTINGS, 0, R.string.map_menu_settings);
		item.setIcon(android.R.drawable.ic_menu_preferences);		
					
		item = menu.add(0, MENU_BG_COLOUR, 0, R.string.map_menu_background_colour);
		item.setIcon(android.R.drawable.ic_menu_edit);

		item = menu.add(0, MENU_AUTOSTYLE, 0, R.string.map_menu_autostyle);
		
		item = menu.add(0, MENU_EXPAND_ALL, 0, R.string.map_menu_expand_all);
		
		item = menu.add(0, MENU_COLLAPSE_ALL, 0, R.string.map_menu_collapse_all);
				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean result = true;
		
		try {
			// Every menu action starts with a save, so preferences, help or sharing never run
			// against unsaved edits; save failures are only logged.
			saveMap();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		CommandController command = nodeController.getCommandController();
		MapModel mapModel = nodeController.getMapModel();
		
		switch (item.getItemId())
		{								
		case MENU_AUTOSTYLE:
			uiController.tidyUpNodeText();
			nodeController.autoStyle();
			mapView.invalidate();
			break;
		
		case MENU_UNDO:
			uiController.doUndo();
			break;
		
		case MENU_SHARE:
			doExport ();
			break;

		case MENU_HELP:									
			uiController.tidyUpNodeText();
			showHelp ();
			break;	

		case MENU_SETTINGS:
			uiController.tidyUpNodeText();
			Intent preferences = new Intent(this, AppPreferences.class);			
			startActivityForResult (preferences, PREFERENCE_CODE);											
			break;
						
		case MENU_BG_COLOUR:
			
			ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener(){

				@Override
				public void colorChanged(int color) {
					BackgroundCommand bc  = new BackgroundCommand (color);									
					command.execute(bc);

					mapView.invalidate();									
				}

			};

			// The picker starts from the current background colour and offers the recent node
			// colours; each pick runs a BackgroundCommand.
			Dialog colourPicker = new ColorPickerDialog(this, onChange, mapModel.style.bgColour, App.lastNodeColours);									
			safeShowDialog(colourPicker);
			break;
		
		case MENU_NODE:
			NodeModel node = mapModel.state.getSelectedNode();
			if (node != null)
			{
				if (!shownToolbarMessage)
				{				
					String optionsTip = getString(R.string.map_node_options_tip);
					Toast.makeText(getApplicationContext(), optionsTip, Toast.LENGTH_LONG).show();
					shownToolbarMessage = true;

					if (getIntent() != null)
					{
						// The flag is also stored in the intent extras.
						getIntent().putExtra("shownToolbarMessage", true);
					}

				}

				doDoubleTap (node);		
			} else {					
				String noNodeText = getApplicationContext().getResources().getString(R.string.map_no_node_selected);
				Toast.makeText(getApplicationContext(), noNodeText, Toast.LENGTH_SHORT).show();
			}
			break;	
			
		case MENU_EXPAND_ALL:
			setMapCollapsed (false);
			invalidateMapView();
			break;
			
		case MENU_COLLAPSE_ALL:
			// After collapsing all branches the root is selected and centred.
			setMapCollapsed (true);
			SelectNodeCommand snc = new SelectNodeCommand (mapModel.getRootNode());
			CentreNodeCommand cnc = new CentreNodeCommand (mapModel.getRootNode());
			
			getNodeController().getCommandController().execute(snc);
			getNodeController().getCommandController().execute(cnc);	
			invalidateMapView();
						
			break;
			
		default:
			result = false;
			break;
		}		
		
		return result;
	}
	
	/**
	 * Only the root's direct children are collapsed or expanded, through their pDock; the commands
	 * are issued between the controller's begin and finished calls. A root with null subNodes
	 * returns immediately.
	 */
	private void setMapCollapsed (boolean collapsed)
	{		
		if (this.getNodeController().getMapModel().getRootNode().subNodes == null)
		{
			return;
		}		
				
		this.getNodeController().getCommandController().begin();
		for (NodeModel sNode : this.getNodeController().getMapModel().getRootNode().subNodes)
		{								
			CollapseCommand cc = new CollapseCommand (sNode.pDock, collapsed, true);
			this.getNodeController().getCommandController().execute(cc);			
		}
		
		this.getNodeController().getCommandController().finished();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{ 	
		return super.onTouchEvent(event);
	}
	
	private void doDoubleTap (NodeModel node)
	{
	}	
	
	public void onGestureButtonClick ()
	{		
	}
	
	public void adWhirlGeneric ()
	{				
	}
	
	/**
	 * A collapsed selected node is expanded first so the new child is visible, then the child is
	 * added and opened for text editing; with nothing selected nothing happens.
	 */
	public void onAddButtonClick ()
	{			
		NodeModel node = nodeController.getMapModel().state.getSelectedNode();
		if (node != null)
		{			
			if (node.pDock.collapsed)
			{
				node.pDock.setCollapsed(false);
			}		
			NodeModel newNode = nodeController.addNode (node);
			mapView.invalidate();					
			uiController.editNodeText(newNode);
		}									
	}
	
	/**
	 * Adds a sibling of the selected node by adding a child to its parent, then selects and edits
	 * it; a node with no parent gets no sibling.
	 */
	public void onLongPressClick ()
	{
		NodeModel node = nodeController.getMapModel().state.getSelectedNode();			
		if (node != null)
		{
			if (node.parentNode != null)
			{					
				NodeModel newNode = nodeController.addNode (node.parentNode);
				invalidateMapView();
				
				SelectNodeCommand snc = new SelectNodeCommand (newNode);
				nodeController.getCommandController().execute(snc);				
				
				editNodeText (newNode);
			}
		}
	}

	public void onRemoveButtonClick ()
	{			
		if (pToolbarAnim){
			Animation anim = AnimationUtils.loadAnimation (getApplicationContext(), R.anim.zoom_in);
			anim.setRepeatCount (1);
			anim.setRepeatMode (Animation.REVERSE);
		}

		showDialog (DELETE_DIALOG);				
	}	
	
	/**
	 * forceVisible reveals a hidden node and recomputes layout and the visible set; forceLayout
	 * invalidates the node's dock and forces its position before redrawing. The Boolean arguments
	 * are unboxed, so passing null throws NullPointerException.
	 */
	public void centreOverNode (NodeModel node, Boolean forceVisible, Boolean forceLayout)
	{
		if (node != null)
		{
			if (forceVisible)
			{
				if (!node.isVisible())
				{
					node.forceShow ();
					nodeController.getMapLayout().validate(nodeController.getMapModel());                
					nodeController.display.getVisible(
							nodeController.display.calculateMapBounds (
									nodeController.getMapModel()), 
									nodeController.getMapModel().linkStorage);
				}								
			}

			if (forceLayout) {
				final DockModel dock = node.dock;
				if (dock != null){
					dock.invalidate();
				}

				node.forcePosition = true;								
				invalidateMapView ();
			}									
			
			mapView.centreOverNode (node);
		}
	}
		
	private void centreMapView ()
	{	
		MapModel mapModel = nodeController.getMapModel();
		if (mapModel != null)
		{				
			// The node being renamed takes priority over the selection, so after a keyboard resize
			// the map recentres and the edit box follows the node under edit.
			NodeModel centreNode = uiController.getRenameNode();

			if (centreNode == null){
				centreNode = mapModel.state.getSelectedNode();
			}			

			if (centreNode != null) {		
				centreOverNode (centreNode, false, false);
				uiController.positionEditText (centreNode);				
			}					
		}
	}

	/**
	 * Returns the file's age in whole seconds, -2 for a null file and -1 for a missing file or an
	 * error. The millisecond difference is divided as a long before rounding, so 45,900 ms gives
	 * 45.
	 */
	private long lastSavedSeconds (File file)
	{
		long seconds = -1;
		if (file == null)
		{		
			seconds = -2;
		}else
		{
			try {
				if (file.exists())
				{				
					long modified = file.lastModified();
					long now = (new Date ()).getTime();

					seconds = Math.round ((now - modified) / 1000);	
				}				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return (seconds);
	}								
	
	/**
	 * Saves when the map file does not exist yet or was last written more than 30 seconds ago; a
	 * file written 31 seconds ago triggers saveMap, which itself does nothing if the map is
	 * unchanged.
	 */
	public void timedSave ()
	{
		try {
			if ((nodeController != null) && (nodeController.getMapModel() != null))
			{
				File file = nodeController.getMapModel().resource.getFile();
				if (file != null){
					if (file.exists()){			
						if (lastSavedSeconds (file) > 30)
						{
							saveMap ();			
						}
					} else {
						saveMap ();					
					}				
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns true when there is no map or nothing changed, and false when the map has no file or
	 * the map cannot be written. Otherwise it writes to a temporary name in the map's
	 * folder; if the result is non-empty, the old backup is deleted, the current file becomes the
	 * backup, and the working file is renamed over the original.
	 */
	public boolean saveMap()
	{
		boolean result;
		SchemaManager sm = new SchemaManager ();
		
		MapModel mapModel = nodeController.getMapModel();
		
		if (mapModel == null)
		{								
			result = true;
		}else if (!mapModel.changed)
		{			
			result = true;
		} else if (mapModel.resource.getFile() != null) 
		{
			File mmFile = mapModel.resource.getFile();			
			File originalFile = new File (mapModel.resource.getFile().getPath());

			String workingDir = mmFile.getParent() + File.separatorChar;
			String workingName = sm.getTempName (mmFile.getName());									
			File workingFile = new File (workingDir + workingName);									
												
			FileOutputStream foStream;
			try {
				
				foStream = new FileOutputStream (workingFile);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				String sFail = getResources().getString(R.string.map_save_failed);
				Toast.makeText(getApplicationContext(), sFail, Toast.LENGTH_LONG).show();
				
				return false;
			}
			
			boolean written = false;
			if (MapFactory.saveMap (mapModel, foStream)){
								
				// A zero-length working file counts as a failed write; the existing map file is
				// left untouched and a toast is shown.
				if (workingFile.length() > 0)
				{			
					
					String bakName = sm.getBackupName (mmFile.getName());
					
					// When no backup name is available, no backup is kept and the original is
					// simply deleted before the rename.
					if (bakName != null)
					{									
						File bak = new File (workingDir + bakName);
						if (bak.exists())
						{
							bak.delete();
						}

						mmFile.renameTo(bak);
					}										
					
					if (originalFile.exists())
					{
						originalFile.delete();
					}
					
					workingFile.renameTo(originalFile);
					written = true;
					
				}
				else
				{													
					String sFail = getResources().getString(R.string.map_save_failed);
					Toast.makeText(getApplicationContext(), sFail, Toast.LENGTH_LONG).show();											
				}												
			}
			else
			{
				String sFail = getResources().getString(R.string.map_save_failed);
				Toast.makeText(getApplicationContext(), sFail, Toast.LENGTH_LONG).show();
			}
			
			try {
				// Forces the written bytes to storage before closing; a failure here is ignored.
				foStream.getFD().sync();				
			} catch (IOException e){
				// fail silently
			}
			
			try {
				foStream.flush();
				foStream.close();
				
			} catch (IOException e) {				
				e.printStackTrace();
			}
			
			// The changed flag is cleared once the map has been written, so the next saveMap
			// returns early until another edit sets it.
			mapModel.changed = !written;
			if (!written)
			{
				return false;
			}
			
			result = true;
			
		}else{
			result = false;
		}
				
		
		return (result);
		
	}
	
	/**
	 * Saves first, then attaches the map file plus every hyperlink parsed from the map. One URI
	 * uses ACTION_SEND; more use ACTION_SEND_MULTIPLE, so a map with two hyperlinks sends three
	 * streams.
	 */
	private void shareFile () {
		
		if (saveMap())
		{				
			ArrayList<Uri> uris = new ArrayList<Uri>();						
			uris.add(Uri.parse("file://" + nodeController.getMapModel().resource.getFile().getPath()));
			
			ArrayList<String> hyperlinks = nodeController.getMapModel().extractHyperlinks();
			for (String hyperlink : hyperlinks ) {
				Uri uri = Uri.parse(hyperlink);
				if (uri != null ) {
					uris.add(uri);
				}
			}			
			
			Intent iShareMail;			
							        
			if (uris.size () == 1)
			{			
				iShareMail = new Intent (android.content.Intent.ACTION_SEND, Uri.parse("mailto:") );				
				iShareMail.putExtra(android.content.Intent.EXTRA_STREAM, uris.get(0));
			}else
			{								
				iShareMail = new Intent (android.content.Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:") );	
				iShareMail.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);				
			}
			
			String shareSubject = getApplicationContext().getResources().getString (R.string.map_share_file_subject);

			iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
			iShareMail.setType("application/octet-stream");
			
			startActivity(Intent.createChooser(iShareMail, null));
		
		}
	
	}
	
	private void shareText (boolean[] state)
	{
		// The flags from the text-options dialog choose what mapToString includes in the text.
		String mText = nodeController.getMapModel().mapToString(state);
		
		Intent iShareMail = new Intent (android.content.Intent.ACTION_SEND, Uri.parse("mailto:") );
        
        String shareSubject = getApplicationContext().getResources ().getString (R.string.map_share_image_subject);
        iShareMail.setType("application/octet-stream");
        iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, mText);
        
        
		startActivity(Intent.createChooser(iShareMail, null));	
	}
	
	/**
	 * Clears the selection with a non-undoable command so the highlight is not drawn into the
	 * image, saves, then shows a progress dialog while the screenshot is rendered.
	 */
	private void shareImage () {
		
		// just a dirty cheat to wipe out node selection so it isn't
		// included in the image on export.
		SelectNodeCommand snc = new SelectNodeCommand (null);
		snc.undoable = false;
		nodeController.getCommandController().execute(snc);
		mapView.invalidate ();
		
		if (saveMap())
		{
			String imageTitle = getApplicationContext().getResources().getString (R.string.map_dialog_generating_image_title);
			String imageMessage = getApplicationContext().getResources().getString (R.string.dialog_please_wait);

			pd = ProgressDialog.show (getWindow().getContext (), 
					imageTitle, 
					imageMessage, 
					true, 
					false);								

			getScreenShot();
		}
	}
	
	/**
	 * Renders the whole map to a PNG named after the map in App.filePath. The worker sets the
	 * map's exclusive flag, pauses 300 ms, renders and signals the main-thread handler, which
	 * dismisses the progress dialog, opens the share chooser and clears the flag.
	 */
	private void getScreenShot ()
	{
		try {						
			SchemaManager sm = new SchemaManager ();
			String name = sm.getFileNameNoExt(nodeController.getMapModel().resource);
			
			final File screenShot = new File (App.filePath + name + ".png");

			final FileOutputStream fOut = new FileOutputStream(screenShot);

			final Handler onComplete = new Handler () {

				@Override
				public void dispatchMessage(Message msg) 
				{			
					try {
						pd.dismiss ();
					} catch (Exception e){
						// fail silently...							
					}

					Intent iShareMail = new Intent (android.content.Intent.ACTION_SEND, Uri.parse("mailto:") );
					iShareMail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + screenShot.getPath()));
					String shareSubject = getApplicationContext().getResources().getString(R.string.map_share_image_subject);			
					iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
					String eNotes = getApplicationContext().getResources().getString(R.string.map_embedded_notes);
					String mapNotes = nodeController.getMapModel().notesToString ();
					String notes = "";

					// Notes are added under a heading only when the map has any; otherwise the
					// extra text is empty.
					if (mapNotes.length () > 0)
					{
						notes = eNotes + '\n' + mapNotes;
					}				

					iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, notes);
					
					iShareMail.setType("image/png");
					startActivityForResult (Intent.createChooser(iShareMail, null), SHARE_IMAGE_CODE);
					nodeController.getMapModel().exclusive = false;							
				}
			};

			Thread thread = new Thread()
			{								
				public void run()
				{	
					nodeController.getMapModel().exclusive = true;
					SystemClock.sleep (300);
					mapShot (fOut);										
					onComplete.sendEmptyMessage (0);
				}						
			};

			thread.start();	

		}catch (Exception e){		
			e.printStackTrace();
			if (pd != null)
			{
				pd.dismiss();
			}
		}
	}
	
	/**
	 * Computes the map bounds and the visible nodes and links, renders them at scale 1 into an
	 * RGB_565 bitmap, writes it as PNG and recycles it; the stream is flushed and closed even when
	 * rendering throws.
	 */
	public void mapShot (final FileOutputStream fOut) 
	{						
		try {						
			
			final MapModel mapModel = nodeController.getMapModel();
			Rect mapBounds = nodeController.display.calculateMapBounds(mapModel);
			ArrayList<NodeModel> visible = nodeController.display.getVisible(mapBounds, mapModel.linkStorage);
			
			ArrayList<LinkModel> links = nodeController.display.getLinks(visible, mapModel.linkStorage);
			
			Bitmap mShot = MapRenderer.render(
					mapModel, 
					visible,
					links,
					mapBounds, 
					1f,
					Bitmap.Config.RGB_565);
									
			mShot.compress (Bitmap.CompressFormat.PNG, 100, fOut);
			
			mShot.recycle();
			
		} catch (Exception e){
			e.printStackTrace();
		}		
								
		if (fOut != null)
		{
			try {
				fOut.flush();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}

		if (fOut != null)
		{			
			try {
				fOut.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		
	}
						
	/**
	 * Needs a successful save, a stored cloud cookie and a cloud-backed resource; otherwise it
	 * shows NO_CLOUD_DIALOG or NOT_CLOUDIFIED_DIALOG. The worker fetches a share token, signals
	 * onComplete to drop the progress dialog, and opens a share chooser with a link built from the
	 * token's secret and map id; with no token only the progress dialog is dismissed.
	 */
	private void shareCloud (final Handler onComplete){					
		if (saveMap())		
		{
			if (Cloud.getCookie(getApplicationContext()) != null)
			{				
				final ResourceModel rModel = nodeController.getMapModel().resource;				
				if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
				{
					Thread shareCloud = new Thread (new Runnable () 
					{
						
						@Override
						public void run() 
						{					
							if (rModel.isCloud(ResourceModel.Cloud.CLOUD))
							{
								Share share = new Share ();
								final ShareModel token = share.getToken(rModel.getMapID(), 0);
								onComplete.sendEmptyMessage(0);
								if (token != null)
								{							
									Intent iShareMail = new Intent (android.content.Intent.ACTION_SEND, Uri.parse("mailto:") );
									iShareMail.setType("text/plain");
									String shareSubject = getApplicationContext().getResources ().getString (R.string.map_share_cloud_subject);
									String shareMessage = getApplicationContext().getResources ().getString (R.string.map_share_cloud_message);
									iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
									iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage + " http://share.example/Share/" + token.getSecret() + "/" + token.getMapID());									

									startActivity(Intent.createChooser(iShareMail, null));												
								}												
							} else {
								onComplete.sendEmptyMessage(0);
							}													
						}									
					});
					String shareTitle = getApplicationContext().getResources().getString (R.string.map_dialog_share_cloud_title);
					String shareMessage = getApplicationContext().getResources().getString (R.string.dialog_please_wait);

					pd = ProgressDialog.show (getWindow().getContext(), 
							shareTitle, 
							shareMessage, 
							true, 
							false);					

					shareCloud.start();

				} else {					
					showDialog (NOT_CLOUDIFIED_DIALOG);
				}			
			} else {				
				showDialog (NO_CLOUD_DIALOG);
			}
		}
	}
	
	private void showHelp () {
				
		Intent hIntent = new Intent (getApplicationContext(), HelpActivity.class);
		startActivity (hIntent);			
	}			
	
	/**
	 * Queues the map's resource for upload through SyncManager on a worker thread and signals
	 * onComplete when dispatch returns. A resource that is already cloud-backed does nothing and
	 * never calls onComplete.
	 */
	private void cloudify (final Handler onComplete)
	{						
		final ResourceModel rModel = nodeController.getMapModel().resource;		
		
		if (!rModel.isCloud(ResourceModel.Cloud.CLOUD))
		{			
				
			Thread doCloud = new Thread(new Runnable (){

				@Override
				public void run() {

					SyncManager sm = new SyncManager ();

					ArrayList<ResourceModel> maps = new ArrayList<ResourceModel>();						

					rModel.setState(ResourceModel.UPLOAD);
					maps.add (rModel);						
					sm.dispatch(maps);	

					onComplete.sendEmptyMessage(0);
				}

			});

			String cloudingTitle = getApplicationContext().getResources().getString (R.string.map_dialog_clouding_title);
			String cloudingMessage = getApplicationContext().getResources().getString (R.string.dialog_please_wait);

			pd = ProgressDialog.show (getWindow().getContext(),
					cloudingTitle, 
					cloudingMessage, 
					true, 
					false);			

			doCloud.start();
		}								
	}		
	
	/**
	 * Starts text editing and focuses the edit box; editTextColour below starts editing without
	 * requesting focus.
	 */
	public void editNodeText(NodeModel node)
	{						
		uiController.editNodeText(node);	
		uiController.focusEditText ();
	}
	
	public void editTextColour(NodeModel node)
	{						
		uiController.editNodeText(node);
	}
	
	public void editNodeIcons (NodeModel node)
	{
	}
	
	public void editNodeColour(NodeModel node)
	{
	}
	
	@Override
	public void editNode (NodeModel node) {
		uiController.doAction(node, null, false);
	}
		
	/**
	 * Toggles the dock's collapse state through a command, then re-lays out, invalidates the dock
	 * and its parent dock and recomputes node positions. It centres the node when the expanded
	 * area is taller than the viewport, or when collapsing an area that was taller; with an 800 px
	 * viewport and a 1200 px area the node is centred.
	 */
	@Override
	public void selectDock(DockModel dock) 
	{			
		CollapseCommand cd = new CollapseCommand (dock, !dock.collapsed, false);			
		nodeController.getCommandController().execute(cd);
		
		if (dock.node != null)
		{
			dock.node.forcePosition = true;
		}
		
		nodeController.getMapLayout().validate(nodeController.getMapModel());                
		dock.invalidate();
		if (dock.node.dock != null)
		{
			dock.node.dock.invalidate();
		}
		
		mapView.invalidate();
		
		
		if (dock.node != null)
		{
			if (dock.node.dock != null)
			{
				dock.node.dock.setNodePositions(nodeController.getMapModel().linkStorage);
			}


			if (dock.layout.eRect != null){
				if (dock.layout.eRect.height() > mapView.getViewport().height())
				{				
					CentreNodeCommand cnc = new CentreNodeCommand (dock.node);			
					getNodeController().getCommandController().execute(cnc);												
					invalidateMapView();
				}
				else if ((dock.collapsed) && (dock.layout.oldERect != null) && (dock.layout.oldERect.height() > mapView.getViewport().height())) 
				{
					/* we are moving a large expanded node out of view, so scroll it into view now*/
					CentreNodeCommand cnc = new CentreNodeCommand (dock.node);
					getNodeController().getCommandController().execute(cnc);
					invalidateMapView();
				}			
			}
		}			
	}			
	
	/**
	 * In relation mode, a tap on a different node creates a link from the source to it and selects
	 * the link, while a tap on the source or on empty space adds nothing; either way relation mode
	 * ends. Outside that mode the node is selected and the menu reads its properties.
	 */
	@Override
	public void selectNode (NodeModel node)
	{
		if (mRelationMode != null){
			if (node != null && mRelationMode.getSource() != node){				
				// we have a source and destination
				LinkModel link = new LinkModel (nodeController.getMapModel());						
				link.setSourceID(mRelationMode.getSource().getID());
				link.setDestinationID(node.getID());
					
				link.sourcePoint.y = -150;
				link.destPoint.y = -150;
				
				InsertLinkCommand ilc = new InsertLinkCommand (link);
				getNodeController().getCommandController().execute(ilc);
				selectLink(link, true);								
			}
			
			mRelationMode.finish();
			mRelationMode = null;
			
		} else 
		{									
			nodeController.selectNode(node);
		
			mMenuManager.getMenuBridge().readNode(nodeController.getMapModel(), node);
		}
		invalidateMapView();					
	}				
	
	/**
	 * Handles the lock action as a chain: finish text editing, leave gesture mode, refresh style
	 * selection, hide the menu, or, when no menu is showing, put the resource in the result and
	 * return false so the caller handles the action itself.
	 */
	@Override
	public boolean onLockAction() {
		
		boolean result = true;	
				
		if (uiController.isEditMode()){
			uiController.onTextEnter(true);
		} else if (mMenuManager.isGestureMode()){
			mMenuManager.hideGestureMenu();
			if (App.quickToolbar)
			{
				mMenuManager.getMenuBridge().showMiniNodeMenu(App.lefty);				
			}
			else
			{
				mMenuManager.showMenu();
			}
		} else if (mMenuManager.isStyleMode()) {
			mMenuManager.getMenuBridge().refreshCoreSelection();
		}else if (!mMenuManager.isShowing()){
			
			if (nodeController.getMapModel() != null)
			{
				Intent intent = new Intent ();
				intent.putExtra("resourceModel", nodeController.getMapModel().resource);
				setResult(RESULT_OK, intent);												
			}
			result = false;				
		} else {
			mMenuManager.hideMenu();
		}
		return result;
		
	}
	
	@Override
	public void onDoubleTap(NodeModel node, NodeModel nearestNode) {		
		
		NodeModel forNode = node;
		uiController.doAction (node, nearestNode, false);
		
		invalidateMapView();
		
	}
	
	/**
	 * Outside link mode a long press runs the node's long-press action; in link mode it stores a
	 * headless link from the node and starts dragging it.
	 */
	@Override
	public void onLongPress(NodeModel node) {
		if (!isLinkMode()){
			uiController.doAction (node, null, true);	
		} else {
			MapModel map = nodeController.getMapModel();			
			LinkModel link = new LinkModel (map);
			link.headless = true;
			link.setSourceID(node.getID());
			map.linkStorage.putLink(link);
			link.sourcePoint.y = -150;					
			mapView.dragManager.beginDrag(link);
		}
	}	
	
	public void invalidateMapView ()
	{
		if (mapView != null)
		{
			mapView.invalidate();
		}
	}
	
	public int getMapViewHeight ()
	{
		return mapView.getResizedHeight();
	}
	
	public int getMapViewWidth ()
	{
		return mapView.getResizedWidth();
	}
	
	/**
	 * Stores the gesture rectangle as "left:top:right:bottom", the format stringToRect parses
	 * back, plus the recent node and text colours joined with ":"; onPause calls it.
	 */
	public void saveAuxillaryPrefs (){
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);			
			SharedPreferences.Editor edit = prefs.edit ();
			
			String sRect;
			
			sRect = String.format ("%s:%s:%s:%s", 					
					App.gestureSizePortrait.left,
					App.gestureSizePortrait.top,
					App.gestureSizePortrait.right,
					App.gestureSizePortrait.bottom);									
			
			edit.putString("gesturePortraitRect", sRect);
			
			String lastNodeColours = App.join (App.lastNodeColours, ":");
			edit.putString("nodeLastColours", lastNodeColours);
			
			String lastTextColours = App.join (App.lastTextColours, ":");
			edit.putString("textLastColours", lastTextColours);

			edit.commit ();		
						
		} catch (Exception e){
			e.printStackTrace ();
		}											
	}

	public void clearMapViewLock ()
	{
		mapView.clearLock();
	}

	@Override
	public void selectLink (LinkModel link, boolean singleTap)
	{		
		// Acts only in link mode or on a double tap; a double tap in link mode goes to onDoubleTap
		// with no nodes, and otherwise the link becomes the selected link.
		if (isLinkMode() || !singleTap)
		{									
			if (!singleTap && isLinkMode())
			{
				onDoubleTap (null, null);
			} else 
			{
				isLinkMode();

				nodeController.getMapModel().state.setSelectedLink (link);
				invalidateMapView();				
			}
		}
	}

	@Override
	public boolean isLinkMode ()
	{		
		// Link mode exists only while the menu is showing and its bridge reports relation mode.
		if (!mMenuManager.isShowing())
		{
			return false;
		}
		
		return mMenuManager.getMenuBridge().isRelationMode();		
	}
	
	public boolean isStyleMode ()
	{		
		return true;
	}
	
	public void nodeLinkMode ()
	{
		isLinkMode();
		invalidateMapView();							
	}
	
	public void nodeStyleMode ()
	{
		isStyleMode();
		invalidateMapView();
	}
	
	public void showLinkHelp (){
		showDialog(LINK_DIALOG);
	}
	
	public void deleteSelectedLink (){
		
		showDialog(DELETE_LINK_DIALOG);
	}
	
	/** Marks a source node while the user picks the destination of a new link. */
	private class RelationMode {
		private NodeModel mSource;
		
		public void setSource (NodeModel node){
			mSource = node;			
			mSource.state = NodeState.HIGHLIGHT;
			mSource.graphic.resize();
			mSource.graphic.invalidate();
		}
		
		public void finish (){
			if (mSource != null){
				mSource.state = NodeState.NONE;
				mSource.graphic.resize();
				mSource.graphic.invalidate();
			}
		}
		
		public NodeModel getSource (){
			return mSource;
		}
		
	}
	
	/**
	 * Starts relation mode with the selected node as source; the next selectNode call supplies the
	 * destination.
	 */
	public void addLink ()
	{
		if (getSelectedNode() != null){
			mRelationMode = new RelationMode ();
			mRelationMode.setSource(getSelectedNode());
			invalidateMapView();
		}
	}
	
	/**
	 * Opens the style dialog for the selected link. The listeners read the selected link when they
	 * fire, not when the dialog opens.
	 */
	public void styleSelectedLink (){
				
		final MapModel mapModel = nodeController.getMapModel();
		final CommandController command = nodeController.getCommandController();
		
		LinkStyleDialog2.OnArrowChangeListener onArrowChange = new LinkStyleDialog2.OnArrowChangeListener(){

			@Override
			public void onArrowChanged(String startArrow, String endArrow) {								

				LinkModel link = mapModel.state.getSelectedLink ();

				LinkStyleCommand lsc = new LinkStyleCommand (link, startArrow, endArrow, true, null, false);
				command.execute(lsc);
				
				invalidateMapView();								
			}

		};
		
		ColorPickerDialog.OnColorChangedListener onLinkColour = new ColorPickerDialog.OnColorChangedListener ()
		{
			@Override
			public void colorChanged(int color) {
				LinkModel link = mapModel.state.getSelectedLink ();								
				LinkStyleCommand lsc = new LinkStyleCommand (link, null, null, false, color, true);
				command.execute(lsc);

				invalidateMapView();
			}						
		};
		
		LinkModel link = mapModel.state.getSelectedLink ();
		if (link != null)
		{					
			// Offers the source node's colour, plus the destination's when it differs; a
			// red-to-red link offers one colour. The dialog's initial colour is the link's own
			// colour if set, otherwise the source colour.
			ArrayList<Integer> colours = new ArrayList <Integer> ();
			colours.add(link.getSourceNode().style.colour);
			if (link.getDestinationNode().style.colour != colours.get(0))
			{
				colours.add(link.getDestinationNode().style.colour);
			}

			int defaultColour = colours.get(0);
			if (link.colour != null)
			{
				defaultColour = link.colour;
			}
			
			LinkStyleDialog2 linkDialog = new LinkStyleDialog2 (this, onLinkColour, onArrowChange, link, defaultColour, colours);
			safeShowDialog(linkDialog);							
		}

	}
	
	@Override
	public void onLowMemory() {		
		super.onLowMemory();
		// Frees the map's caches and requests garbage collection when memory runs low.
		if ((nodeController != null) && (nodeController.getMapModel() != null))
		{
			nodeController.getMapModel().clearCaches();
			System.gc();
			System.gc();
		}
	}

	public void showIcons () {		
		// The icon manager is created on first use and discarded in onPause, so it is rebuilt
		// after each pause.
		if (iconDialogManager == null)
		{		
			iconDialogManager = new IconDialogManager (this, nodeController);
		}		
		
		iconDialogManager.prepareForNode(getSelectedNode());
		
		safeShowDialog(iconDialogManager.getDialog());		
	}
	
	/**
	 * Kept apart from displayDialog so onPause can commit the note before it saves; showing a new
	 * note editor dismisses the previous one.
	 */
	public void showNoteDialog (NoteDialog noteDialog)
	{
		if (this.noteDialog != null){
			this.noteDialog.getDialog().dismiss();
		}
		
		this.noteDialog = noteDialog;
		this.noteDialog.getDialog().show();
	}

	/**
	 * Ad-supported builds show the upgrade dialog instead; otherwise a node that already has a
	 * link has it cleared, and one without a link opens a file picker whose result returns as
	 * FILE_BROWSE_RESULT.
	 */
	public void doHyperlink(NodeModel eNode)
	{
		if (App.isAdSupported (this.getApplicationContext()))
		{
			showDialog(MapActivity.HYPERLINK_GO_PRO_DIALOG);		
		}
		else
		{
			doSelectFile (eNode);
		}
	}
	
	/**
	 * Returns false and shows the upgrade dialog in ad-supported builds, true otherwise.
	 */
	public boolean doStyle()
	{
		if (App.isAdSupported (this.getApplicationContext()))
		{
			showDialog(MapActivity.HYPERLINK_GO_PRO_DIALOG);		
			return false;
		}
		
		return true;		
	}

	private void doSelectFile (NodeModel node) {
		if (node != null){
			if (node.getLink() != null)
			{								
				doClearFile (node);
			}
			else
			{
				Intent intentBrowseFiles = new Intent (Intent.ACTION_GET_CONTENT);
				intentBrowseFiles.setType("*/*");
				intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);

				Intent chooser = Intent.createChooser (intentBrowseFiles, null);				 
				startActivityForResult(chooser, FILE_BROWSE_RESULT);
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread; the delayed message sent from onResume
	 * re-applies the fullscreen flags when fullscreen is enabled.
	 */
	Handler fullscreenHandler = new Handler ()
	{
		@Override
		public void dispatchMessage(Message msg) {
						
			if (App.fullscreen && getWindow() != null)
			{
				try {		
					getWindow().setFlags(
						    WindowManager.LayoutParams.FLAG_FULLSCREEN,
						    WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);				
				} catch (Exception e){
					e.printStackTrace();
				}
			}			
		}		
	};
	
	private void doClearFile (NodeModel node) {

		if (node != null)
		{
			// A FileLinkCommand with null URI and resource clears the node's link.
			FileLinkCommand flc = new FileLinkCommand (node, null, null);
			getNodeController().getCommandController().execute(flc);
			invalidateMapView();
			mMenuManager.getMenuBridge().readNode(nodeController.getMapModel(), node);
		}
	}
	
	public void showStyleHelp (){
		showDialog(STYLE_DIALOG);
	}
	
	public MenuManager getMenuManager ()
	{
		return mMenuManager;
	}
	
	public void doExport ()
	{
		// Commits any node text being edited before the share dialog opens, so the shared copy
		// includes it.
		uiController.tidyUpNodeText();		
		showDialog (SHARE_DIALOG);
	}
}
