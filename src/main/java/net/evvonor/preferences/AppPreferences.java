/*
 * Preference screen that loads its items from an XML resource and keeps each item's summary text
 * in step with the value stored in the default SharedPreferences. onCreate attaches listeners that
 * accept or reject cloud, fullscreen and key-reset choices. It also registers the activity itself
 * as a change listener, so every write is routed to a refresh method chosen by key name, and
 * onResume runs the refresh methods once more. Keyboard shortcuts are stored as a key code, a
 * colon and an optional ALT or SHIFT word, with fallbacks from keyDefaults. Capturing a key clears
 * any older binding of the same combination, stores the new one, clears any remaining duplicates
 * and redraws every shortcut summary.
 */
package net.evvonor.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import net.evvonor.App;
import net.evvonor.activities.CloudLoginActivity;
import net.evvonor.activities.GoPro;
import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.license.R;
import net.evvonor.models.KeyBindModel;

public class AppPreferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	public static final String USER_PREFERENCE = "USER_PREFERENCES";

	/*
	 * Application-specific Preferences
	 */
	public static final String LOCALE = "locale";
	public static final String CLOUD_AUTH_ATTEMPTED = "cloudAuthAttempted";
	public static final String CLOUD_ACCOUNT = "cloudAccount";
	public static final String CLOUD_WIFI = "cloudWifiOnly";
	public static final String CLOUD_AUTH = "cloudAuthMode";
	public static final String MIND_MEISTER_ENABLED = "mindMeisterEnabled";
	public static final String MIND_MEISTER_AUTH_ATTEMPTED = "mindMeisterAuthAttempted";
	public static final String MIND_MEISTER_AUTH = "mindMeisterAuth";
	public static final String FILE_FORMAT = "defaultFileFormat";
	public static final String DEFAULT_FOLDER = "defaultFolder";
	public static final String ADS = "ads";
	public static final String FULLSCREEN = "fullscreen";
	public static final String AUTO_CAPITALISE = "autoCapitalise";
	public static final String WORD_WRAP = "wordWrap";
	public static final String FULLSCREEN_IME = "landscapeIMEFullscreen";
	public static final String MULTI_LINE = "multiline";
	public static final String LEFT_HANDED_MODE = "leftyMode";
	public static final String SHOW_IMM = "showIMM";
	public static final String TOOLBAR_ANIMATION = "tanimation";
	public static final String DOUBLE_TAP_ACTION = "doubleTapAction";
	public static final String DEBUG_LOG = "debugLog";
	public static final String NODE_SHADOW = "nodeShadow";
	public static final String FLINGER = "flinger";
	public static final String TRANSITION_POPUP_COUNT = "transitionPopupCount";
	public static final String TRANSITION_LAST_SHOWN = "transitionLastShown";

	public static final String QUICK_TOOLBAR = "quickToolbar";
	public static final String VOLUME_ZOOM = "volumeZoom";
	public static final String LONG_PRESS_VIBRATE = "longPressVibrate";
	public static final String LONG_PRESS_ACTION = "longPressAction";
	public static final String MENU_GATEWAY = "menuGateway";

	public static final String SHOW_DEFAULT_TOOLBAR = "bottomToolbarShow";
	/**
	 * Keys from here to KEY_FONT_SMALLER hold shortcut strings such as "41:" or "52:ALT". A new
	 * shortcut needs an entry in keyDefaults, in keyMappings, in the setup calls in onCreate and
	 * in refreshKeys, because each of those lists its keys one by one.
	 */
	public static final String KEY_STYLES = "kbStyles";
	public static final String KEY_HYPERLINK = "kbHyperlink";
	public static final String KEY_NEW_SIBLING_NODE = "kbNewSiblingNode";
	public static final String KEY_NODE_COLLAPSE = "kbNodeCollapse";
	public static final String KEY_NOTES_EDIT = "kbNotesEdit";
	public static final String KEY_ICON_EDIT = "kbIconEdit";
	public static final String KEY_EDIT_NODE = "kbEditNode";
	public static final String KEY_SELECT_LAST = "kbSelectLastNew";
	public static final String KEY_SELECT_LEFT = "kbSelectLeft";
	public static final String KEY_SELECT_RIGHT = "kbSelectRight";
	public static final String KEY_SELECT_DOWN = "kbSelectDown";
	public static final String KEY_SELECT_UP = "kbSelectUp";
	public static final String KEY_DELETE_NODE = "kbDeleteNode";
	public static final String KEY_NEW_CHILD_NODE = "kbNewChildNode";
	public static final String KEY_ZOOM_IN = "kbZoomIn";
	public static final String KEY_ZOOM_OUT = "kbZoomOut";
	public static final String KEY_CUT = "kbCut";
	public static final String KEY_COPY = "kbCopy";
	public static final String KEY_PASTE = "kbPaste";
	public static final String KEY_MOVE_UP = "kbMoveUp";
	public static final String KEY_MOVE_DOWN = "kbMoveDown";
	public static final String KEY_FONT_ITALIC = "kbFontItalic";
	public static final String KEY_FONT_BOLD = "kbFontBold";
	public static final String KEY_FONT_STRIKE = "kbFontStrike";
	public static final String KEY_FONT_BIGGER = "kbFontBigger";
	public static final String KEY_FONT_SMALLER = "kbFontSmaller";
	
	public static final String KEY_GESTURE_PORTRAIT_RECT = "gesturePortraitRect";
	
	public static final String KEY_HOWTO_CREATED = "mindmaps_howto_created_v1";
	/**
	 * Snapshot of the bindings taken once in onCreate and read only by setup to decide whether to
	 * draw a summary. removeKey and removeConflicts build their own fresh copies, so this field
	 * goes stale after the first capture.
	 */
	private HashMap<String, KeyBindModel> mappings;

	public static final String KEY_NODE_LAST_COLOURS = "nodeLastColours";

	public static final String KEY_TEXT_LAST_COLOURS = "textLastColours";

	// Map zoom
	public static final String ZOOM_LEVEL = "zoomLevel";

	/**
	 * Builds the dialogs requested through showDialog, keyed by the DIALOG_ constants below; any
	 * other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_NEED_CLOUD_MODULE:
			dialog = new AlertDialog.Builder(this)
					.setTitle("Cloud Module required")
					.setMessage(
							"In order to simplify application permissions, the integrated cloud login option requires that the Thinking Space Cloud Module be installed from the market")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sends the user to the store listing through a market URI so
									// the cloud module can be installed.
									Intent browse = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=net.evvonor.cloud"));
									startActivity(browse);
								}
							}).create();
			break;

		case DIALOG_MINDMEISTER_INFO:
			String title = getString(R.string.preferences_dialog_mindmeister_info_title);
			String message = getString(R.string.preferences_dialog_mindmeister_info_message);
			dialog = new AlertDialog.Builder(this).setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null).create();
			break;

		case DIALOG_FULLSCREEN_NEEDS_PRO:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.preferences_dialog_fullscreen_requires_pro_title)
					.setMessage(R.string.preferences_dialog_fullscreen_requires_pro_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// Does nothing itself; the button press alone closes the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.preferences_dialog_learn_more,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											getApplicationContext(),
											GoPro.class);
									startActivity(intent);
								}
							}).create();
			break;
		}
		return dialog;
	}


	/**
	 * Dialog ids for onCreateDialog. They share numbers with CLOUD_CODE but are a separate
	 * namespace from activity request codes.
	 */
	private static final int DIALOG_NEED_CLOUD_MODULE = 1;
	private static final int DIALOG_MINDMEISTER_INFO = 2;
	private static final int DIALOG_FULLSCREEN_NEEDS_PRO = 3;

	/**
	 * resultCode and data are ignored, so the cloud status is refreshed whenever the login
	 * activity returns, whether or not login succeeded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CLOUD_CODE:
			this.refreshCloudStatus();
			break;
		}
	}

	private final int CLOUD_CODE = 1;

	/**
	 * Builds a new map on every call, so callers may change it freely. Each value is a key code, a
	 * colon and either ALT or nothing. A code can carry two actions when their modifiers differ:
	 * "51:" and "51:ALT" are both used, and so are "66:" and "66:ALT".
	 */
	private static HashMap<String, String> keyDefaults() {
		HashMap<String, String> defaults = new HashMap<String, String>();
		defaults.put(AppPreferences.KEY_NEW_CHILD_NODE, "66:ALT");
		defaults.put(AppPreferences.KEY_DELETE_NODE, "67:");
		defaults.put(AppPreferences.KEY_SELECT_UP, "51:");
		defaults.put(AppPreferences.KEY_SELECT_DOWN, "54:");
		defaults.put(AppPreferences.KEY_SELECT_LEFT, "29:");
		defaults.put(AppPreferences.KEY_SELECT_RIGHT, "47:");
		defaults.put(AppPreferences.KEY_SELECT_LAST, "38:");
		defaults.put(AppPreferences.KEY_EDIT_NODE, "33:");
		defaults.put(AppPreferences.KEY_NOTES_EDIT, "48:");
		defaults.put(AppPreferences.KEY_ICON_EDIT, "53:");
		defaults.put(AppPreferences.KEY_ZOOM_IN, "37:");
		defaults.put(AppPreferences.KEY_ZOOM_OUT, "43:");
		defaults.put(AppPreferences.KEY_CUT, "52:ALT");
		// Built from the library constant rather than a literal, but it yields the same
		// code-colon-modifier form as the other entries.
		defaults.put(AppPreferences.KEY_COPY, KeyEvent.KEYCODE_C + ":ALT");
		defaults.put(AppPreferences.KEY_PASTE, "50:ALT");
		defaults.put(AppPreferences.KEY_MOVE_UP, "51:ALT");
		defaults.put(AppPreferences.KEY_MOVE_DOWN, "54:ALT");
		defaults.put(AppPreferences.KEY_FONT_ITALIC, "41:");
		defaults.put(AppPreferences.KEY_FONT_BOLD, "30:");
		defaults.put(AppPreferences.KEY_FONT_STRIKE, "42:");
		defaults.put(AppPreferences.KEY_FONT_BIGGER, "35:");
		defaults.put(AppPreferences.KEY_FONT_SMALLER, "34:");
		defaults.put(AppPreferences.KEY_NODE_COLLAPSE, "62:");
		defaults.put(AppPreferences.KEY_NEW_SIBLING_NODE, "66:");
		defaults.put(AppPreferences.KEY_HYPERLINK, "36:");
		defaults.put(AppPreferences.KEY_STYLES, "52:");
		return defaults;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call below, or those lookups find nothing.
		addPreferencesFromResource(R.xml.app_preferences);

		// If this throws, mappings stays null. setup then fails inside its own try block, and the
		// shortcut summaries are filled in later by refreshKeys in onResume.
		try {
			mappings = keyMappings(this.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Acts as a button rather than a stored switch. It is unchecked on every start, and its
		// change listener returns false, so the checked state is never saved.
		CheckBoxPreference cbPref = (CheckBoxPreference) this
				.findPreference("resetKeys");
		cbPref.setChecked(false);
		cbPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String resetTitle = getApplicationContext().getString(R.string.preferences_keymappings_reset_title);
				String resetMessage = getApplicationContext().getString(R.string.preferences_keymappings_reset_message);
				Dialog rDialog = new AlertDialog.Builder(AppPreferences.this)
						.setTitle(resetTitle)
						.setMessage(resetMessage)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										resetKeys();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();

				rDialog.show();
				// Rejects the checkbox change; the confirmation dialog above decides whether
				// resetKeys runs.
				return false;
			}
		});

		final ListPreference cloudAuthMode = (ListPreference) this
				.findPreference("cloudAuthMode");
		// Mode "0" disables the cloud, "1" needs the separate cloud module, and "2" opens the
		// login screen. Returning false leaves the stored mode unchanged.
		cloudAuthMode
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean ok = true;
						String value = (String) newValue;
						// Runs before the other checks, but the cookie is kept when the change is
						// about to be rejected for a missing module.
						if (!value.equals("1") || App.isCloudModuleInstalled(getApplicationContext())) {
							Cloud.delCookie(getApplicationContext());
						}
						// Launching the login screen does not reject the change: ok stays true for
						// "2" and the new mode is saved. onActivityResult refreshes the status
						// when the screen returns.
						if (value.equals("2")) {
							Intent intent = new Intent(
									getApplicationContext(),
									CloudLoginActivity.class);
							startActivityForResult(intent, AppPreferences.this.CLOUD_CODE);
						}
						// Only mode "1" can be refused, and only when the module is not installed.
						if (value.equals("1")
								&& !App.isCloudModuleInstalled(getApplicationContext())) {
							showDialog(DIALOG_NEED_CLOUD_MODULE);
							ok = false;
						} else if (value.equals("0")) {
							Cloud.disable(getApplicationContext());
						}
						return ok;
					}
				});

		final CheckBoxPreference cloudLogin = (CheckBoxPreference) this
				.findPreference("cloudLogin");

		// Looked up by a literal key and null-checked, so layouts without this item still load.
		if (cloudLogin != null) {
			cloudLogin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The box is already toggled here, so the stored cookie tells what it showed.
					// Signed in, the cookie is deleted and the status refreshed. Signed out, the
					// login activity starts with CLOUD_CODE, which onActivityResult handles.
					if (Cloud.getCookie(getApplicationContext()) != null) {
						Cloud.delCookie(getApplicationContext());
						refreshCloudStatus();
					} else {
						Intent intent = new Intent(getApplicationContext(),
								CloudLoginActivity.class);
						startActivityForResult(intent, CLOUD_CODE);
					}
					return false;
				}
			});
		}

		// Fullscreen requires the Pro version
		final CheckBoxPreference fullscreenMode = (CheckBoxPreference) this.findPreference(FULLSCREEN);
		if (fullscreenMode != null) {
			fullscreenMode.setOnPreferenceClickListener(new OnPreferenceClickListener()  {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean ok = false;
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					// Turning fullscreen on in the ad-supported build is undone at once and the
					// upgrade dialog is shown. In that case ok is true, reporting the click as
					// handled; otherwise the click proceeds as normal.
					if(cb.isChecked() && App.isAdSupported(AppPreferences.this)) {
						cb.setChecked(false);
						showDialog(DIALOG_FULLSCREEN_NEEDS_PRO);
						ok = true;
					}
					return ok;
				}
			});
		}

		// Listen for preference changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Each shortcut field gets key capture and an initial summary. This list must match the
		// keys in keyMappings, since setup reads the mappings field by preference key.
		EditTextPreference newChildNode = (EditTextPreference) this
				.findPreference(KEY_NEW_CHILD_NODE);
		setup(newChildNode);

		EditTextPreference newSiblingNode = (EditTextPreference) this
				.findPreference(KEY_NEW_SIBLING_NODE);
		setup(newSiblingNode);

		EditTextPreference deleteNode = (EditTextPreference) this
				.findPreference(KEY_DELETE_NODE);
		setup(deleteNode);

		EditTextPreference selectUp = (EditTextPreference) this
				.findPreference(KEY_SELECT_UP);
		setup(selectUp);

		EditTextPreference selectDown = (EditTextPreference) this
				.findPreference(KEY_SELECT_DOWN);
		setup(selectDown);

		EditTextPreference selectLeft = (EditTextPreference) this
				.findPreference(KEY_SELECT_LEFT);
		setup(selectLeft);

		EditTextPreference selectRight = (EditTextPreference) this
				.findPreference(KEY_SELECT_RIGHT);
		setup(selectRight);

		EditTextPreference selectLast = (EditTextPreference) this
				.findPreference(KEY_SELECT_LAST);
		setup(selectLast);

		EditTextPreference editNode = (EditTextPreference) this
				.findPreference(KEY_EDIT_NODE);
		setup(editNode);

		EditTextPreference editIcon = (EditTextPreference) this
				.findPreference(KEY_ICON_EDIT);
		setup(editIcon);

		EditTextPreference editHyperlink = (EditTextPreference) this.findPreference(KEY_HYPERLINK);
		setup(editHyperlink);

		EditTextPreference editStyles = (EditTextPreference) this.findPreference(KEY_STYLES);
		setup(editStyles);

		EditTextPreference editNote = (EditTextPreference) this
				.findPreference(KEY_NOTES_EDIT);
		setup(editNote);

		EditTextPreference collapseNode = (EditTextPreference) this.findPreference(KEY_NODE_COLLAPSE);
		setup(collapseNode);

		EditTextPreference zoomIn = (EditTextPreference) this
				.findPreference(KEY_ZOOM_IN);
		setup(zoomIn);

		EditTextPreference zoomOut = (EditTextPreference) this
				.findPreference(KEY_ZOOM_OUT);
		setup(zoomOut);

		EditTextPreference cut = (EditTextPreference) this
				.findPreference(KEY_CUT);
		setup(cut);

		EditTextPreference copy = (EditTextPreference) this
				.findPreference(KEY_COPY);
		setup(copy);

		EditTextPreference paste = (EditTextPreference) this
				.findPreference(KEY_PASTE);
		setup(paste);

		EditTextPreference moveDown = (EditTextPreference) this
				.findPreference(KEY_MOVE_DOWN);
		setup(moveDown);

		EditTextPreference moveUp = (EditTextPreference) this
				.findPreference(KEY_MOVE_UP);
		setup(moveUp);

		EditTextPreference font_italic = (EditTextPreference) this
				.findPreference(KEY_FONT_ITALIC);
		setup(font_italic);

		EditTextPreference font_bold = (EditTextPreference) this
				.findPreference(KEY_FONT_BOLD);
		setup(font_bold);

		EditTextPreference font_strike = (EditTextPreference) this
				.findPreference(KEY_FONT_STRIKE);
		setup(font_strike);

		EditTextPreference font_bigger = (EditTextPreference) this
				.findPreference(KEY_FONT_BIGGER);
		setup(font_bigger);

		EditTextPreference font_smaller = (EditTextPreference) this
				.findPreference(KEY_FONT_SMALLER);
		setup(font_smaller);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each refresh has its own try block, so an exception in one call, such as a
		// non-numeric list value, does not skip the refreshes after it.
		try { this.refreshDefaultFolder(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshKeys(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshCloudStatus(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshShowIMM(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshDoubleTap(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshLocale(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshCloudMode(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshFileFormat(); } catch (Exception e) { e.printStackTrace(); }
		try { this.refreshZoomLevel(); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Turns an EditTextPreference into a key-capture field: the next physical key press in its
	 * dialog becomes the binding, instead of typed text.
	 */
	public void setup(final EditTextPreference pref) {
		pref.getEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					// Clears the field whenever focus changes in either direction, so it never
					// shows leftover characters from earlier key presses.
					public void onFocusChange(View v, boolean hasFocus) {
						pref.getEditText().setText("");
					}
				});

		pref.getEditText().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so each press is handled once. Menu, call, home, power
				// and back are skipped so they keep their normal system roles.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode != KeyEvent.KEYCODE_MENU
						&& keyCode != KeyEvent.KEYCODE_CALL
						&& keyCode != KeyEvent.KEYCODE_HOME
						&& keyCode != KeyEvent.KEYCODE_POWER
						&& keyCode != KeyEvent.KEYCODE_BACK) {
					String modifier = "";
					if (event.isAltPressed()) {
						modifier = "ALT";
					}
					// SHIFT overrides ALT. With both held, the stored string is "code:SHIFT",
					// and removeKey receives the same flags as the stored string.
					if (event.isShiftPressed()) {
						modifier = "SHIFT";
					}
					// Runs before the new value is stored, so an older binding with the same
					// combination is set to ":" first. If that binding is the one being edited,
					// setText then overwrites it.
					removeKey(keyCode, event.isAltPressed() && !event.isShiftPressed(),
							event.isShiftPressed());
					// For example, code 29 with ALT held gives "29:ALT", and with no modifier
					// gives "29:", matching the form used in keyDefaults.
					String keyString = new Integer(keyCode).toString() + ":"
							+ modifier;
					// setText persists the value at once; the key is not handled in
					// onSharedPreferenceChanged, so the summary is drawn explicitly on the next
					// line.
					pref.setText(keyString);
					keySummary(pref);
					// Catches duplicates that removeKey missed, then redraws all summaries.
					removeConflicts();
					if (pref != null && pref.getDialog() != null) {
						pref.getDialog().dismiss();
					}
				}
				// Returns false, so the key event still reaches the edit text; the focus listener
				// clears any character it leaves.
				return false;
			}
		});

		try {
			// Only the summary step is guarded. A null mappings field or an unknown key is caught
			// and printed, leaving the summary for refreshKeys.
			if (mappings.get(pref.getKey()) != null) {
				this.keySummary(pref);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the stored binding, or the default when none is stored. It turns the key code into a
	 * label from the built-in keyboard's character map and prefixes the modifier name. For
	 * example, "52:ALT" becomes the ALT label, " + " and the key's display character.
	 */
	public void keySummary(EditTextPreference edit) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		KeyCharacterMap keyCharacterMap = KeyCharacterMap
				.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

		HashMap<String, String> defaults = keyDefaults();
		String sPref = prefs.getString(edit.getKey(), defaults.get(edit.getKey()));

		KeyBindModel kBind = new KeyBindModel(sPref);

		char chr = keyCharacterMap.getDisplayLabel(kBind.keyCode);
		String bind;
		// Delete, space and enter have no useful printable label, so each uses a string resource
		// instead of the character map.
		switch (kBind.keyCode) {
		case KeyEvent.KEYCODE_DEL:
			bind = getApplicationContext().getResources().getString(R.string.preferences_key_summary_del);
			break;
		case KeyEvent.KEYCODE_SPACE:
			bind = getApplicationContext().getResources().getString(R.string.preferences_key_summary_space);
			break;
		case KeyEvent.KEYCODE_ENTER:
			bind = getApplicationContext().getResources().getString(R.string.preferences_key_summary_enter);
			break;

		default:
			bind = String.valueOf(chr);
		}

		String mod = "";
		if (kBind.alt) {
			mod = getApplicationContext().getResources().getString(R.string.preferences_key_summary_alt) + " + ";
		}
		// Checked after ALT and overwrites it, matching the capture rule in setup that SHIFT wins.
		if (kBind.shift) {
			mod = getApplicationContext().getResources().getString(R.string.preferences_key_summary_shift) + " + ";
		}

		edit.setSummary(mod + bind);
	}

	/**
	 * Redraws the summary of every shortcut from the stored values. It is called after each write
	 * made by removeKey, removeConflicts and resetKeys, and from onResume.
	 */
	public void refreshKeys() {
		EditTextPreference newChildNode = (EditTextPreference) this.findPreference(KEY_NEW_CHILD_NODE);
		this.keySummary(newChildNode);

		EditTextPreference newSiblingNode = (EditTextPreference) this.findPreference(KEY_NEW_SIBLING_NODE);
		this.keySummary(newSiblingNode);

		EditTextPreference deleteNode = (EditTextPreference) this.findPreference(KEY_DELETE_NODE);
		this.keySummary(deleteNode);

		EditTextPreference selectUp = (EditTextPreference) this.findPreference(KEY_SELECT_UP);
		this.keySummary(selectUp);

		EditTextPreference selectDown = (EditTextPreference) this.findPreference(KEY_SELECT_DOWN);
		this.keySummary(selectDown);

		EditTextPreference selectLeft = (EditTextPreference) this.findPreference(KEY_SELECT_LEFT);
		this.keySummary(selectLeft);

		EditTextPreference selectRight = (EditTextPreference) this.findPreference(KEY_SELECT_RIGHT);
		this.keySummary(selectRight);

		EditTextPreference selectLast = (EditTextPreference) this.findPreference(KEY_SELECT_LAST);
		this.keySummary(selectLast);

		EditTextPreference editNode = (EditTextPreference) this.findPreference(KEY_EDIT_NODE);
		this.keySummary(editNode);

		EditTextPreference editNote = (EditTextPreference) this.findPreference(KEY_NOTES_EDIT);
		this.keySummary(editNote);

		EditTextPreference editIcon = (EditTextPreference) this.findPreference(KEY_ICON_EDIT);
		this.keySummary(editIcon);

		EditTextPreference editHyperlink = (EditTextPreference) this.findPreference(KEY_HYPERLINK);
		this.keySummary(editHyperlink);

		EditTextPreference editStyles = (EditTextPreference) this.findPreference(KEY_STYLES);
		this.keySummary(editStyles);

		EditTextPreference collapseNode = (EditTextPreference) this.findPreference(KEY_NODE_COLLAPSE);
		this.keySummary(collapseNode);

		EditTextPreference zoomIn = (EditTextPreference) this.findPreference(KEY_ZOOM_IN);
		this.keySummary(zoomIn);

		EditTextPreference zoomOut = (EditTextPreference) this.findPreference(KEY_ZOOM_OUT);
		this.keySummary(zoomOut);

		EditTextPreference cut = (EditTextPreference) this.findPreference(KEY_CUT);
		this.keySummary(cut);

		EditTextPreference paste = (EditTextPreference) this.findPreference(KEY_PASTE);
		this.keySummary(paste);

		EditTextPreference copy = (EditTextPreference) this.findPreference(KEY_COPY);
		this.keySummary(copy);

		EditTextPreference moveDown = (EditTextPreference) this.findPreference(KEY_MOVE_DOWN);
		this.keySummary(moveDown);

		EditTextPreference moveUp = (EditTextPreference) this.findPreference(KEY_MOVE_UP);
		this.keySummary(moveUp);

		EditTextPreference font_italic = (EditTextPreference) this.findPreference(KEY_FONT_ITALIC);
		this.keySummary(font_italic);

		EditTextPreference font_bold = (EditTextPreference) this.findPreference(KEY_FONT_BOLD);
		this.keySummary(font_bold);

		EditTextPreference font_strike = (EditTextPreference) this.findPreference(KEY_FONT_STRIKE);
		this.keySummary(font_strike);

		EditTextPreference font_bigger = (EditTextPreference) this.findPreference(KEY_FONT_BIGGER);
		this.keySummary(font_bigger);

		EditTextPreference font_smaller = (EditTextPreference) this.findPreference(KEY_FONT_SMALLER);
		this.keySummary(font_smaller);
	}

	/**
	 * Clears, by writing ":", an existing binding that uses the same key code and the same
	 * modifier flags as the key just captured.
	 */
	private void removeKey(int keyCode, boolean isAlt, boolean isShift) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Editor edit = prefs.edit();

		// Local snapshot read from storage; it shadows the mappings field.
		HashMap<String, KeyBindModel> mappings = AppPreferences
				.keyMappings(this.getApplicationContext());

		for (String key : mappings.keySet()) {
			KeyBindModel kBind = mappings.get(key);
			// Clears every entry with this key code and both modifier flags.
			if (kBind.keyCode == keyCode && isAlt == kBind.alt && isShift == kBind.shift) {
				edit.putString(key, ":");
			}
		}

		// commit writes synchronously, so the refreshKeys call that follows reads the updated
		// values.
		edit.commit();
		refreshKeys();
	}

	/**
	 * Clears any binding whose key code and modifiers both match an earlier binding in HashMap
	 * iteration order. removeKey has already cleared the older bindings of the key just captured.
	 */
	private void removeConflicts() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Editor edit = prefs.edit();

		HashMap<String, KeyBindModel> mappings = AppPreferences
				.keyMappings(this.getApplicationContext());

		// Holds each combination seen. Same code with different modifiers is allowed: "51:" and
		// "51:ALT" both survive.
		HashMap<String, KeyBindModel> mCheck = new HashMap<String, KeyBindModel>();

		for (String key : mappings.keySet()) {
			KeyBindModel kBind = mappings.get(key);
			String combination = kBind.keyCode + ":" + kBind.alt + ":" + kBind.shift;
			if (mCheck.containsKey(combination)) {
				edit.putString(key, ":");
			}
			mCheck.put(combination, kBind);
		}

		edit.commit();
		refreshKeys();
	}

	private void refreshCloudStatus() {
		CheckBoxPreference cloudLogin = (CheckBoxPreference) this.findPreference("cloudLogin");
		if (cloudLogin != null) {
			cloudLogin.setChecked(Cloud.getCookie(getApplicationContext()) != null);
		}
	}

	/**
	 * The stored list value is parsed as an integer index into the option labels; a value of "1"
	 * shows options[1]. A null or non-numeric value throws.
	 */
	public void refreshShowIMM() {
		final ListPreference showIMM = (ListPreference) this.findPreference(SHOW_IMM);
		String[] options = getApplicationContext().getResources().getStringArray(R.array.list_show_imm_options);
		showIMM.setSummary(options[new Integer(showIMM.getValue()).intValue()]);
	}
	
	public void refreshFileFormat() {
		final ListPreference fileFormat = (ListPreference) this.findPreference(FILE_FORMAT);
		String[] options = getApplicationContext().getResources().getStringArray(R.array.preferences_file_format_options);
		fileFormat.setSummary(options[new Integer(fileFormat.getValue()).intValue()]);	
	}
	
	public void refreshCloudMode() {
		final ListPreference cloudAuthMode = (ListPreference) this.findPreference(AppPreferences.CLOUD_AUTH);
		String[] options = getApplicationContext().getResources().getStringArray(R.array.preferences_cloud_auth_options);
		// Read from the stored preferences: Cloud.disable stores "0" before the list takes its value.
		String value = cloudAuthMode.getSharedPreferences().getString(CLOUD_AUTH, cloudAuthMode.getValue());
		cloudAuthMode.setSummary(options[new Integer(value).intValue()]);	
	}
	
    /**
     * Turning the option off clears the stored authorisation and runs cleanup; turning it on shows
     * the info dialog.
     */
    private void refreshMindMeister() {
        CheckBoxPreference mindCheck = (CheckBoxPreference) this.findPreference(MIND_MEISTER_ENABLED);
        if (!mindCheck.isChecked()) {
        	MeisterUtil.setAuth(null, getApplicationContext());
        	MeisterUtil.cleanup(getApplicationContext());
        }
        else {
            	// showDialog can throw when the activity is not in a state to show dialogs; the
            	// exception is swallowed and the setting still stands.
            	try {
            		showDialog(DIALOG_MINDMEISTER_INFO);
            	} catch (IllegalStateException e) {
            		// The dialog cannot be shown in the current state
            	}
        }

    }

	/**
	 * Shows the default folder as its own summary, falling back to "mindmaps" when none is stored.
	 */
	public void refreshDefaultFolder() {
		EditTextPreference defaultFolder = (EditTextPreference) this.findPreference(DEFAULT_FOLDER);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String folder = prefs.getString(DEFAULT_FOLDER, "mindmaps");
		
		// Length changes under trim only when there is leading or trailing whitespace, so "  maps
		// " becomes "maps".
		if(folder.length() != folder.trim().length()) {
			// Remove surrounding spaces
			folder = folder.trim();
			// setText persists the trimmed value, which fires onSharedPreferenceChanged and calls
			// this method again. On that second pass the lengths match, so it does not repeat.
			defaultFolder.setText(folder);
		}
		defaultFolder.setSummary(folder);
		defaultFolder.setDefaultValue(folder);
	}
	
	/**
	 * Called only from onSharedPreferenceChanged, not from onResume, so its summary is set only
	 * after the value changes while this screen is open.
	 */
	public void refreshLongPress() {
		final ListPreference longPress = (ListPreference) this.findPreference(LONG_PRESS_ACTION);
		String[] bStrings = getApplicationContext().getResources().getStringArray(R.array.preferences_map_input_lp_options);
		longPress.setSummary(bStrings[new Integer(longPress.getValue()).intValue()]);
	}
	
	public void refreshDoubleTap() {
		final ListPreference doubleTap = (ListPreference) this.findPreference(DOUBLE_TAP_ACTION);
		String[] bStrings = getApplicationContext().getResources().getStringArray(R.array.preferences_double_tap_entries);
		doubleTap.setSummary(bStrings[new Integer(doubleTap.getValue()).intValue()]);
	}
	
	
	/**
	 * Maps each language value to its label through two parallel resource arrays. The labels array
	 * must be at least as long as the values array, or the loop throws.
	 */
	public void refreshLocale() {
		final ListPreference locale = (ListPreference) this.findPreference(LOCALE);
		
		// Get the string values
		String[] lValues = getApplicationContext().getResources().getStringArray(R.array.preferences_languages_values);
		String[] lOptions = getApplicationContext().getResources().getStringArray(R.array.preferences_languages_options);
		
		HashMap<String, String> labelByValue = new HashMap<String, String>();
		for(int i = 0; i < lValues.length; i++) {
			labelByValue.put(lValues[i], lOptions[i]);
		}
		// A stored value missing from the values array gives a null summary.
		locale.setSummary(labelByValue.get(locale.getValue()));
	}
	
	public void refreshZoomLevel() {
		final ListPreference zoom = (ListPreference) this.findPreference(ZOOM_LEVEL);
		
		try {
			// Looks the label up by position. findIndexOfValue returns -1 for an unknown value,
			// which throws here and is caught below, leaving the old summary.
			String zoomLabel = zoom.getEntries()[zoom.findIndexOfValue(zoom.getValue())].toString();
			if(zoomLabel !=null && zoomLabel.trim().length() > 0) {
				// ListPreference runs its summary through String.format, so each percent sign is
				// doubled. A label "150%" is stored as "150%%" and shows as "150%".
				zoomLabel = zoomLabel.replace("%", "%%");
				zoom.setSummary(zoomLabel);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like refreshLongPress, this runs only on a change and not in onResume.
	 */
	public void refreshBottomToolbar() {
		final ListPreference bottomToolbar = (ListPreference) this.findPreference(SHOW_DEFAULT_TOOLBAR);
		String[] bStrings = getApplicationContext().getResources().getStringArray(R.array.list_bottom_toolbar_options);
		bottomToolbar.setSummary(bStrings[new Integer(bottomToolbar.getValue()).intValue()]);
	}

	/**
	 * Called for every write to the default preferences, including writes made by this class. The
	 * checks are independent ifs; keys not listed, such as shortcut keys, are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(SHOW_DEFAULT_TOOLBAR)) {
			this.refreshBottomToolbar();
		}

		if (key.equals(SHOW_IMM)) {
			this.refreshShowIMM();
		}
		
		if (key.equals(LONG_PRESS_ACTION)) {
			this.refreshLongPress();
		}
		
		if (key.equals("cloudLogin")) {
			this.refreshCloudStatus();
		}
		
		if (key.equals(DOUBLE_TAP_ACTION)) {
			this.refreshDoubleTap();
		}
		
		if (key.equals(CLOUD_AUTH)) {
			this.refreshCloudMode();
		}

		if (key.equals(FILE_FORMAT)) {
			this.refreshFileFormat();
		}
		
		if (key.equals(DEFAULT_FOLDER)) {
			this.refreshDefaultFolder();
		}
		
		// The new language is only shown in the summary here; the toast tells the user a restart
		// is needed for it to take effect.
		if(key.equals(LOCALE)) {
			this.refreshLocale();
			String restartReq = getApplicationContext().getString(R.string.preferences_restart_required);
			Toast.makeText(getApplicationContext(), restartReq, Toast.LENGTH_LONG).show();
		}
		
		if(key.equals(MIND_MEISTER_ENABLED)) {
			this.refreshMindMeister();
		}
		
		// Zoom Level
		if(key.equals(ZOOM_LEVEL)) {
			this.refreshZoomLevel();
		    
		}
	}

	/**
	 * Overwrites every shortcut with its default in a single commit, then redraws all summaries.
	 * Cleared ":" entries are restored as well.
	 */
	public void resetKeys() {
		HashMap<String, String> defaults = keyDefaults();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Editor edit = prefs.edit();
		for (String key : defaults.keySet()) {
			edit.putString(key, defaults.get(key));
		}
		edit.commit();
		refreshKeys();
	}

	/**
	 * Builds a fresh map from preference key to parsed binding, using the stored string or the
	 * keyDefaults fallback for each shortcut. It is static, so code outside this activity can read
	 * the same bindings; each call parses anew and shares no objects with earlier calls.
	 */
	public static HashMap<String, KeyBindModel> keyMappings(Context ctx) {
		HashMap<String, KeyBindModel> mappings = new HashMap<String, KeyBindModel>();

		SharedPreferences sPrefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		HashMap<String, String> defaults = keyDefaults();

		mappings.put(KEY_NEW_CHILD_NODE, new KeyBindModel(sPrefs.getString(
				KEY_NEW_CHILD_NODE, defaults.get(KEY_NEW_CHILD_NODE))));
		mappings.put(KEY_DELETE_NODE, new KeyBindModel(sPrefs.getString(
				KEY_DELETE_NODE, defaults.get(KEY_DELETE_NODE))));
		mappings.put(KEY_SELECT_UP, new KeyBindModel(sPrefs.getString(
				KEY_SELECT_UP, defaults.get(KEY_SELECT_UP))));
		mappings.put(KEY_SELECT_DOWN, new KeyBindModel(sPrefs.getString(
				KEY_SELECT_DOWN, defaults.get(KEY_SELECT_DOWN))));
		mappings.put(KEY_SELECT_LEFT, new KeyBindModel(sPrefs.getString(
				KEY_SELECT_LEFT, defaults.get(KEY_SELECT_LEFT))));
		mappings.put(KEY_SELECT_RIGHT, new KeyBindModel(sPrefs.getString(
				KEY_SELECT_RIGHT, defaults.get(KEY_SELECT_RIGHT))));
		mappings.put(KEY_SELECT_LAST, new KeyBindModel(sPrefs.getString(
				KEY_SELECT_LAST, defaults.get(KEY_SELECT_LAST))));
		mappings.put(KEY_EDIT_NODE, new KeyBindModel(sPrefs.getString(
				KEY_EDIT_NODE, defaults.get(KEY_EDIT_NODE))));
		mappings.put(KEY_NOTES_EDIT, new KeyBindModel(sPrefs.getString(
				KEY_NOTES_EDIT, defaults.get(KEY_NOTES_EDIT))));
		mappings.put(KEY_ICON_EDIT, new KeyBindModel(sPrefs.getString(
				KEY_ICON_EDIT, defaults.get(KEY_ICON_EDIT))));
		mappings.put(KEY_ZOOM_IN, new KeyBindModel(sPrefs.getString(
				KEY_ZOOM_IN, defaults.get(KEY_ZOOM_IN))));
		mappings.put(KEY_ZOOM_OUT, new KeyBindModel(sPrefs.getString(
				KEY_ZOOM_OUT, defaults.get(KEY_ZOOM_OUT))));
		mappings.put(KEY_CUT, new KeyBindModel(sPrefs.getString(KEY_CUT,
				defaults.get(KEY_CUT))));
		mappings.put(KEY_COPY, new KeyBindModel(sPrefs.getString(KEY_COPY,
				defaults.get(KEY_COPY))));
		mappings.put(KEY_PASTE, new KeyBindModel(sPrefs.getString(KEY_PASTE,
				defaults.get(KEY_PASTE))));
		mappings.put(KEY_MOVE_UP, new KeyBindModel(sPrefs.getString(KEY_MOVE_UP,
				defaults.get(KEY_MOVE_UP))));
		mappings.put(KEY_MOVE_DOWN, new KeyBindModel(sPrefs.getString(
				KEY_MOVE_DOWN, defaults.get(KEY_MOVE_DOWN))));

		mappings.put(KEY_FONT_ITALIC, new KeyBindModel(sPrefs.getString(
				KEY_FONT_ITALIC, defaults.get(KEY_FONT_ITALIC))));
		mappings.put(KEY_FONT_BOLD, new KeyBindModel(sPrefs.getString(
				KEY_FONT_BOLD, defaults.get(KEY_FONT_BOLD))));
		mappings.put(KEY_FONT_STRIKE, new KeyBindModel(sPrefs.getString(
				KEY_FONT_STRIKE, defaults.get(KEY_FONT_STRIKE))));
		mappings.put(KEY_FONT_BIGGER, new KeyBindModel(sPrefs.getString(
				KEY_FONT_BIGGER, defaults.get(KEY_FONT_BIGGER))));
		mappings.put(KEY_FONT_SMALLER, new KeyBindModel(sPrefs.getString(
				KEY_FONT_SMALLER, defaults.get(KEY_FONT_SMALLER))));
		mappings.put(KEY_NODE_COLLAPSE, new KeyBindModel(sPrefs.getString(
				KEY_NODE_COLLAPSE, defaults.get(KEY_NODE_COLLAPSE))));
		mappings.put(KEY_NEW_SIBLING_NODE, new KeyBindModel(sPrefs.getString(
				KEY_NEW_SIBLING_NODE, defaults.get(KEY_NEW_SIBLING_NODE))));
		mappings.put(KEY_HYPERLINK, new KeyBindModel(sPrefs.getString(
				KEY_HYPERLINK, defaults.get(KEY_HYPERLINK))));
		mappings.put(KEY_STYLES, new KeyBindModel(sPrefs.getString(
				KEY_STYLES, defaults.get(KEY_STYLES))));
		return mappings;
	}
}
