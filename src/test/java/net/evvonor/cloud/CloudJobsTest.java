/*
 * Robolectric tests of the cloud features, started from the map list against a CloudServer that
 * each test runs. Its address reaches the app through the system property "evvonor.server", set
 * before any app code runs. The helpers read rows by building fresh views through the list
 * adapter, fire context items by calling onContextItemSelected directly, and build whichever
 * activity the app started next. Log-in is covered by password, through a bound module with an
 * account, and through the account manager. Syncing, removing a map from the cloud and sharing by
 * link are also covered.
 */
package net.evvonor.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.evvonor.App;
import net.evvonor.GoogleAccounts;
import net.evvonor.Host;
import net.evvonor.activities.CloudLoginActivity;
import net.evvonor.activities.MapActivity;
import net.evvonor.license.R;
import net.evvonor.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** The cloud jobs, run from the map list against the cloud replacement (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest
{
	/**
	 * A one-node map that tests place on the server so the list can pull it.
	 */
	static final String MAP = "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Cloud root\"/></map>";
	/**
	 * Title of a map row in the list. Its status is empty while the map is not in the cloud, and
	 * that status is what listSyncs checks before and after the upload.
	 */
	static final String HOWTO = "How to use Evvonor Mind Maps";
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server.
	 */
	final CloudServer server = new CloudServer();

	@Before
	public void start() throws Exception
	{
		// Set in @Before so the address is in place before the list or any log-in screen reads it.
		System.setProperty("evvonor.server", server.start());
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void logInWithPassword() throws Exception
	{
		Activity list = Host.startList();
		// Menu.FIRST + 1 opens the settings screen.
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		PreferenceActivity settings = next(list, AppPreferences.class);
		CheckBoxPreference login = Host.tap(settings, "cloudLogin"); // signed out: the box opens the log-in screen
		Activity screen = next(settings, CloudLoginActivity.class);
		// A wrong password shows the failure title and leaves no cookie stored.
		assertEquals(screen.getString(R.string.preferences_cloud_login_fail_title), shadowOf(logIn(screen, "wrong")).getTitle().toString());
		assertNull(Cloud.getCookie(screen));
		AlertDialog done = logIn(screen, CloudServer.PASSWORD);
		assertEquals(screen.getString(R.string.preferences_cloud_login_success_title), shadowOf(done).getTitle().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(screen::isFinishing);
		// The screen's result is passed to the settings by hand, and only then does the checkbox
		// show signed in.
		shadowOf(settings).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
		assertTrue(login.isChecked());
		// Copies the stored cookie into Cloud's static slot, which RetrieveMapList needs before it
		// can call the server.
		Cloud.setCookie(Cloud.getCookie(screen));
		assertNotNull(RetrieveMapList.get());
		Host.tap(settings, "cloudLogin"); // signed in: the box signs out
		assertNull(Cloud.getCookie(screen));
		assertFalse(login.isChecked());

		// Turned while the log-in runs, the screen stays and shows the result.
		ActivityController<CloudLoginActivity> turned = Robolectric.buildActivity(CloudLoginActivity.class).setup();
		((EditText) turned.get().findViewById(R.id.CloudUsername)).setText(CloudServer.ACCOUNT);
		((EditText) turned.get().findViewById(R.id.CloudPassword)).setText(CloudServer.PASSWORD);
		turned.get().findViewById(R.id.CloudLoginButton).performClick();
		// configurationChange recreates the activity, so turned.get() then returns the new
		// instance. The dialog's owner being that instance shows the result followed the rotation.
		Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.configurationChange(landscape);
		// Waits until the latest dialog is no longer the progress dialog, which means the log-in
		// has answered.
		Host.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertSame(turned.get(), ShadowAlertDialog.getLatestAlertDialog().getOwnerActivity());
		// Closed while the log-in runs, the screen shows nothing.
		ActivityController<CloudLoginActivity> closed = Robolectric.buildActivity(CloudLoginActivity.class).setup();
		// No user name or password is typed, and the screen is destroyed right after the click.
		closed.get().findViewById(R.id.CloudLoginButton).performClick();
		closed.pause().stop().destroy();
		Dialog progress = ShadowAlertDialog.getLatestDialog();
		// Twenty empty passes give the background log-in time to end before the check that no new
		// dialog appeared.
		for (int n = 0; n < 20; n++)
			Host.until(() -> true);
		assertSame(progress, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void integratedLogIn() throws Exception
	{
		ShadowPackageManager pm = shadowOf(Host.context().getPackageManager());
		// The app and the module package get the same signature.
		Signature[] paid = { new Signature("cafe") };
		pm.getInternalMutablePackageInfo(Host.context().getPackageName()).signatures = paid;
		PackageInfo module = new PackageInfo();
		module.packageName = "net.evvonor.cloud";
		module.signatures = paid;
		pm.installPackage(module);
		ShadowApplication app = shadowOf((Application) Host.context());
		// The module is up before the list's first scan ends; a service not yet connected leaves
		// that start's setupCloud without it (caught, and the sync goes on signed out).
		app.setBindServiceCallsOnServiceConnectedDirectly(true);
		app.setComponentNameAndServiceForBindServiceForIntent(new Intent("net.evvonor.cloud.ICloudInterface").setPackage(module.packageName),
				new ComponentName(module.packageName, CloudModuleService.class.getName()), Robolectric.buildService(CloudModuleService.class).create().get().onBind(null));
		account();
		server.addMap("c2.mm", MAP);
		// Mode "1" signs in through the account added above rather than with a password.
		Host.prefs().edit().putString("cloudAuthMode", "1").commit();
		Activity list = Host.startList();
		Host.until(() -> status(list, "c2").contains(list.getString(R.string.title_map_status_ok)));
		assertEquals(CloudServer.ACCOUNT, Cloud.getAccount(list));
		// The paid signature also means the app is not ad-supported.
		assertFalse(App.isAdSupported(list));
	}

	@Test
	public void listSyncs() throws Exception
	{
		server.addMap("pulled.mm", MAP);
		Activity list = signedIn();
		String ok = list.getString(R.string.title_map_status_ok);
		Host.until(() -> status(list, "pulled").contains(ok) && new File(App.filePath, "pulled.mm").exists());
		// HOWTO is not in the cloud yet, so its row has no status line.
		assertEquals("", status(list, HOWTO));
		// Item 0 of the Menu.FIRST + 2 menu uploads the map. The server then holds two maps, the
		// pulled one and HOWTO.
		context(list, Menu.FIRST + 2, row(list, HOWTO));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.until(() -> server.count() == 2 && status(list, HOWTO).contains(ok));
	}

	@Test
	public void removeFromCloud() throws Exception
	{
		server.addMap("gone.mm", MAP);
		Activity list = signedIn();
		Host.until(() -> status(list, "gone").contains(list.getString(R.string.title_map_status_ok)));
		// Menu.FIRST + 6 removes the map from the server. The local row stays, with an empty
		// status.
		context(list, Menu.FIRST + 6, row(list, "gone"));
		Host.until(() -> server.count() == 0 && row(list, "gone") > 0 && status(list, "gone").isEmpty());
	}

	@Test
	public void shareByLink() throws Exception
	{
		Activity list = signedIn();
		int howto = row(list, HOWTO);
		Host.mapList(list).performItemClick(null, howto, howto);
		Activity editor = next(list, MapActivity.class);
		while (shadowOf(editor).getNextStartedActivity() != null);
		MapActivity map = (MapActivity) editor;
		Host.until(() -> map.getNodeController() != null && map.getNodeController().getMapModel() != null
				&& map.getNodeController().getMapModel().getRootNode() != null);
		// Menu item 7, list item 3 and the positive button lead to sharing by link.
		shadowOf(editor).clickMenuItem(7);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> shadowOf(editor).peekNextStartedActivity() != null);
		// The chooser wraps the send intent, so the link is read from its EXTRA_INTENT. The text
		// has to end with a share URL followed by a word id and "/1".
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(".* http://share\\.example/Share/\\w+/1"));
	}

	@Test
	public void accountManagerCookie() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		account();
		GoogleAccounts accounts = new GoogleAccounts();
		assertArrayEquals(new String[] { CloudServer.ACCOUNT }, accounts.getAccountList(activity));
		Cloud.setCookie(accounts.getCookie(accounts.getAuthToken(activity, CloudServer.ACCOUNT)));
		assertNotNull(RetrieveMapList.get());
	}

	void account()
	{
		// Adds the account and stores the server's token under auth token type "ah". account()
		// must run before the account is listed or a token is asked for.
		Account account = new Account(CloudServer.ACCOUNT, "com.google");
		shadowOf(AccountManager.get(Host.context())).addAccount(account);
		AccountManager.get(Host.context()).setAuthToken(account, "ah", server.token());
	}

	/** Own log-in mode with a stored cookie, then the list as a user starts it. */
	Activity signedIn() throws Exception
	{
		// Mode "2" is the app's own log-in, whose saved cookie the list reads on start.
		Host.prefs().edit().putString("cloudAuthMode", "2").commit();
		Cloud.saveCookie(Host.context(), server.cookie());
		return Host.startList();
	}

	static AlertDialog logIn(Activity screen, String password)
	{
		((EditText) screen.findViewById(R.id.CloudUsername)).setText(CloudServer.ACCOUNT);
		((EditText) screen.findViewById(R.id.CloudPassword)).setText(password);
		screen.findViewById(R.id.CloudLoginButton).performClick();
		// Returns the first dialog shown after the progress dialog, whether it reports success or
		// failure.
		Host.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The list row that shows this title, or -1. */
	static int row(Activity list, String title)
	{
		// Starts at position 1, so position 0 is never matched. Returns -1 when no row has that
		// title.
		for (int i = 1; i < Host.mapList(list).getAdapter().getCount(); i++)
		{
			if (title.equals(text(list, i, R.id.titleListTitle)))
			{
				return i;
			}
		}
		return -1;
	}

	/** The cloud status lines shown in a map's row ("" for a map not in the cloud). */
	static String status(Activity list, String title)
	{
		int row = row(list, title);
		return row < 0 ? "" : text(list, row, R.id.titleListCloud);
	}

	static String text(Activity list, int row, int id)
	{
		ListView rows = Host.mapList(list);
		// getView with a null convertView builds a new row, so rows that are not on screen can be
		// read too.
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(id)).getText().toString();
	}

	/** Builds the next activity of this class that the app started (others started on the way are passed over). */
	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent;
		// Discards started intents until one names the wanted class. If the queue runs out first,
		// intent is null and the call throws a NullPointerException.
		do intent = shadowOf(from).getNextStartedActivity(); while (!intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void context(Activity list, int item, final int position)
	{
		// Calls the list's handler directly, without a real menu. The fake item supplies a menu
		// info whose position and id are both position, with no target view.
		list.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				return new AdapterContextMenuInfo(null, position, position);
			}
		});
	}
}
