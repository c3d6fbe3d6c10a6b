/*
 * Robolectric tests that reach the list screen's side screens through its options menu, footer or
 * first start, then follow the intents it starts. The helpers chain together: option fires a menu
 * item, started drains the shadow's queue of started activities until one matches, and open builds
 * that activity from the matched intent. Dialog helpers act on the latest shown dialog and idle
 * the main looper after each click, so posted work finishes before the asserts. Some tests change
 * static App state or the package's signatures for later steps.
 */
package net.evvonor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.evvonor.App;
import net.evvonor.Host;
import net.evvonor.cloud.CloudServer;
import net.evvonor.license.R;
import net.evvonor.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list's side screens: settings, help, changelog, terms, debug log, go-pro, transition screen, ad keywords. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest
{
	/** Runs the options-menu item with this title. */
	private static void option(Activity act, String title)
	{
		// The menu is filled by the activity's own onCreateOptionsMenu, so only items created
		// there can be found, under the titles they get there.
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
			{
				act.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		// Reached only when no item title matched; fail throws, so the caller stops here.
		fail("no menu item " + title);
	}

	/** The next started intent whose class, data or action is what (others, e.g. the transition screen, are skipped); null if none. */
	private static Intent started(Activity act, String what)
	{
		// Each getNextStartedActivity call consumes the intent it returns, so skipped intents are
		// gone for later calls too. A match may be on the component class name, the data string
		// (e.g. a market URL) or the action (e.g. ACTION_CHOOSER).
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;)
			if (what.equals(i.getComponent() == null ? null : i.getComponent().getClassName()) || what.equals(i.getDataString())
					|| what.equals(i.getAction()))
				return i;
		return null;
	}

	/**
	 * Builds the activity from the same intent that was started, so its extras and data reach it,
	 * and setup drives it through create, start and resume.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> cls)
	{
		Intent i = started(from, cls.getName());
		assertNotNull(cls.getName() + " not started", i);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static AppPreferences settings() throws Exception
	{
		Activity list = Host.startList();
		option(list, list.getString(R.string.title_menu_settings));
		return open(list, AppPreferences.class);
	}

	private static AlertDialog dialog()
	{
		// Casts the newest shown dialog, so a non-alert dialog here would throw
		// ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		// Runs work the click posted to the main looper, such as dismissal and preference
		// listeners, before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(AppPreferences s, String key, int entry)
	{
		Host.tap(s, key);
		shadowOf(dialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AlertDialog d)
	{
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void settingsSummariesFolderFormatLocaleCloudSyncAndPaidFullscreen() throws Exception
	{
		AppPreferences s = settings();
		// At start, each list preference's summary must already show its current entry's text.
		for (String key : new String[] { "showIMM", "doubleTapAction", "locale", "cloudAuthMode", "defaultFileFormat", "zoomLevel" })
		{
			ListPreference list = (ListPreference) s.findPreference(key);
			assertEquals(key, list.getEntry().toString(), list.getSummary().toString());
		}
		choose(s, "defaultFileFormat", 1);
		// Entry index 1 stores the value "1", and the summary then shows that entry's label.
		assertEquals("1", Host.prefs().getString("defaultFileFormat", null));
		assertEquals("MindManager (.xmmap)", s.findPreference("defaultFileFormat").getSummary());
		choose(s, "locale", 2);
		assertEquals("Deutsch", s.findPreference("locale").getSummary());
		// Changing the locale also shows a toast asking for a restart.
		assertEquals(s.getString(R.string.preferences_restart_required), ShadowToast.getTextOfLatestToast());

		EditTextPreference folder = Host.tap(s, "defaultFolder");
		// The leading and trailing spaces are trimmed before saving, so "  maps2 " is stored and
		// shown as "maps2".
		folder.getEditText().setText("  maps2 ");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("maps2", Host.prefs().getString("defaultFolder", null));
		assertEquals("maps2", folder.getSummary());

		choose(s, "cloudAuthMode", 2); // account and password: the login screen opens
		assertNotNull(started(s, CloudLoginActivity.class.getName()));
		assertEquals("Account and password", s.findPreference("cloudAuthMode").getSummary());
		choose(s, "cloudAuthMode", 1); // cloud module missing: refused
		assertEquals("Cloud Module required", title(dialog()));
		// The refused choice leaves the stored value at "2" from the account-and-password pick.
		assertEquals("2", Host.prefs().getString("cloudAuthMode", null));
		choose(s, "cloudAuthMode", 0);
		assertEquals("Off", s.findPreference("cloudAuthMode").getSummary());

		Host.tap(s, "mindMeisterEnabled");
		assertEquals(s.getString(R.string.preferences_dialog_mindmeister_info_title), title(dialog()));

		Host.tap(s, "fullscreen"); // free build: refused, go-pro dialog
		// The default passed here is true, so a false result proves false was stored and the tap
		// was refused.
		assertFalse(Host.prefs().getBoolean("fullscreen", true));
		assertEquals(s.getString(R.string.preferences_dialog_fullscreen_requires_pro_title), title(dialog()));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(started(s, GoPro.class.getName()));
		// paid build, by test code alone: the package gets a signature, so App.isAdSupported is false
		shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo("net.evvonor.license").signatures = new Signature[] { new Signature("0102") };
		// With the signature set, the same tap is accepted and true is stored.
		Host.tap(s, "fullscreen");
		assertTrue(Host.prefs().getBoolean("fullscreen", false));
	}

	/** A captured key clears an older binding of the same combination only, and stays itself. */
	@Test
	public void keyCaptureReplacesOlderBindingAndResetRestores() throws Exception
	{
		AppPreferences s = settings();
		EditTextPreference left = Host.tap(s, "kbSelectLeft");
		// KEYCODE_W is 51 with no modifiers; it is stored as "51:", the code before the colon and
		// the empty modifier part after it.
		left.getEditText().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("51:", Host.prefs().getString("kbSelectLeft", null));
		// kbSelectUp held the same "51:" (see the reset below), so it is cleared to ":", while
		// kbMoveUp's "51:ALT" has a different modifier and stays.
		assertEquals(":", Host.prefs().getString("kbSelectUp", null));
		assertEquals("51:ALT", Host.prefs().getString("kbMoveUp", "51:ALT"));
		assertEquals("W", left.getSummary());
		// The capture dialog closes by itself once a key is taken.
		assertFalse(left.getDialog() != null && left.getDialog().isShowing());

		Host.tap(s, "resetKeys");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Resetting restores the defaults: A (29) for select-left and W (51) for select-up, with
		// summaries following.
		assertEquals("29:", Host.prefs().getString("kbSelectLeft", null));
		assertEquals("51:", Host.prefs().getString("kbSelectUp", null));
		assertEquals("A", left.getSummary());
	}

	private static String helpText(HelpActivity help)
	{
		ViewGroup content = help.findViewById(android.R.id.content);
		// The help text is expected in the first child of the content view's first child.
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void helpFromListAndEditor() throws Exception
	{
		Activity list = Host.startList();
		option(list, list.getString(R.string.title_menu_help));
		assertTrue(helpText(open(list, HelpActivity.class)).contains(list.getString(R.string.gestures_dialog_title)));

		option(list, list.getString(R.string.title_menu_new));
		final MapActivity editor = open(list, MapActivity.class);
		// Waits until the editor's controller and map model exist, before its options menu is
		// used.
		Host.until(() -> editor.getNodeController() != null && editor.getNodeController().getMapModel() != null);
		option(editor, editor.getString(R.string.map_menu_help));
		assertTrue(helpText(open(editor, HelpActivity.class)).contains(list.getString(R.string.map_dialog_link_help_title)));
	}

	@Test
	public void changelogOpensChangelogMap() throws Exception
	{
		Activity list = Host.startList();
		option(list, list.getString(R.string.title_menu_changelog));
		File log = new File(App.filePath + "v1.pmm");
		// Choosing the changelog writes v1.pmm under App.filePath, and its root text is
		// "Changelog".
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("TEXT=\"Changelog\""));
		final MapActivity editor = open(list, MapActivity.class);
		Host.until(() -> editor.getNodeController() != null && editor.getNodeController().getMapModel() != null
				&& editor.getNodeController().getMapModel().getRootNode() != null);
		assertEquals("Changelog", editor.getNodeController().getMapModel().getRootNode().getText());
	}

	@Test
	public void termsShowEulaAndPrivacyAndFirstStartRefuseFinishes() throws Exception
	{
		Host.mount();
		Activity first = Host.launch();
		// On a first start the first dialog shown is the EULA.
		AlertDialog eula = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(first.getString(R.string.eula_title), title(eula));
		press(eula, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		// Refusing finishes the activity and stores no acceptance.
		assertFalse(Host.prefs().getBoolean("eulaAccepted", false));

		Activity list = Host.startList();
		String eulaText = new String(Files.readAllBytes(new File("src/main/assets/eula.txt").toPath()), "UTF-8");
		String privacyText = new String(Files.readAllBytes(new File("src/main/assets/privacy.txt").toPath()), "UTF-8");
		String[] expect = { eulaText, privacyText };
		// Terms item 0 shows the EULA asset and item 1 the privacy asset, compared after trimming.
		for (int item = 0; item < 2; item++)
		{
			option(list, list.getString(R.string.title_menu_terms));
			shadowOf(dialog()).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expect[item].trim(), shadowOf(dialog()).getMessage().toString().trim());
		}
		assertEquals(list.getString(R.string.title_dialog_privacy_title), title(dialog()));
	}

	@Test
	public void sendDebugLogWhenDebugLogIsOn() throws Exception
	{
		// The preference is set before the list starts, so its menu offers "Send debug".
		Host.prefs().edit().putBoolean("debugLog", true).commit();
		Activity list = Host.startList();
		option(list, "Send debug");
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; if no chooser was
		// started, this line throws NullPointerException.
		Intent send = started(list, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + App.filePath + "debug.log"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Host.prefs().edit().putBoolean("debugLog", false).commit();
		App.readDebug(list); // App.debug is static: leave it off for later tests
	}

	private static void resolves(String url)
	{
		// Registers a fake handler for ACTION_VIEW on this URL, so with checkActivities(true)
		// starting that intent succeeds instead of throwing ActivityNotFoundException.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "Viewer";
		shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	/** GoPro opens with its page and market button. */
	@Test
	public void goProFromFooterShowsPageAndMarketLinkWithWebFallback() throws Exception
	{
		Activity list = Host.startList();
		list.findViewById(R.id.FooterLayout).performClick();
		GoPro pro = open(list, GoPro.class);
		assertEquals("file:///android_asset/pro/pro.html", shadowOf((WebView) pro.findViewById(R.id.GoProWeb)).getLastLoadedUrl());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		resolves("http://www.vendor.example/goPro"); // no market app: the web page
		pro.findViewById(R.id.goProMarket).performClick();
		assertNotNull(started(pro, "http://www.vendor.example/goPro"));
		// Once a market handler resolves as well, the market link is used in place of the web
		// page.
		resolves("market://details?id=net.evvonor.license");
		pro.findViewById(R.id.goProMarket).performClick();
		assertNotNull(started(pro, "market://details?id=net.evvonor.license"));
	}

	@Test
	public void transitionScreenOnItsScheduleDismissAndGet() throws Exception
	{
		Host.mount();
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		ActivityController<ApplicationActivity> c = Robolectric.buildActivity(ApplicationActivity.class).setup();
		// Waits until the map list's adapter is set, after which the transition screen has been
		// started.
		Host.until(() -> Host.mapList(c.get()).getAdapter() != null);
		MindjetTransitionActivity t = open(c.get(), MindjetTransitionActivity.class);
		// Each showing increments transitionPopupCount, here from 0 to 1.
		assertEquals(1, Host.prefs().getInt("transitionPopupCount", 0));
		t.findViewById(R.id.mj4a_button_remind_me).performClick();
		assertTrue(t.isFinishing());

		c.pause().resume(); // shown once, just now: not yet again
		assertNull(started(c.get(), MindjetTransitionActivity.class.getName()));
		// 4 days is 4 × 86400000 = 345600000 ms back, past the 3-day gap.
		Host.prefs().edit().putLong("transitionLastShown", System.currentTimeMillis() - 4 * 86400000L).commit();
		c.pause().resume(); // more than 3 days later: shown again
		t = open(c.get(), MindjetTransitionActivity.class);
		assertEquals(2, Host.prefs().getInt("transitionPopupCount", 0));
		t.findViewById(R.id.mj4a_button_get_mj4a).performClick();
		assertNotNull(started(t, "market://details?id=net.evvonor"));
	}

	@Test
	public void adKeywordsFetchedFromCloudAndCached() throws Exception
	{
		CloudServer server = new CloudServer();
		// start() returns the address stored under the evvonor.server system property.
		System.setProperty("evvonor.server", server.start());
		try
		{
			// Clearing the static list first means a non-null value afterwards can only come from
			// this start.
			App.adChannels = null;
			Host.startList();
			Host.until(() -> App.adChannels != null);
			assertEquals("MindMaps", App.adChannels.get(0).getId());
			assertTrue(App.adChannels.get(0).getKeywords().contains("brainstorming"));
			// The cache file holds the fetched keywords plus a "downloaded=" entry.
			String cache = new String(Files.readAllBytes(new File(Host.context().getFilesDir(), "ad_keywords").toPath()), "UTF-8");
			assertTrue(cache, cache.contains("brainstorming") && cache.contains("downloaded="));
		}
		finally
		{
			// Runs even when an assert fails, so the server is stopped either way.
			server.stop();
		}
	}
}
