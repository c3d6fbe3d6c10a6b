/*
 * Robolectric tests of syncing with a web service. Each test runs a MeisterServer whose address
 * reaches the app through the system property "evvonor.server", and each starts with the EULA
 * accepted and sync turned on. The tests sign in either through the browser callback or by storing
 * the server's token directly. They then start the list, wait until rows show the OK status, and
 * check files under App.meisterPath and what the server exports. The helpers read rows by building
 * fresh adapter views and fire context items directly.
 */
package net.evvonor.cloud.mindmeister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.App;
import net.evvonor.Host;
import net.evvonor.activities.ApplicationActivity;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.InsertCommand;
import net.evvonor.controllers.OperationController;
import net.evvonor.controllers.UIController;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web-service jobs, run from the map list against the web-service replacement (stubs/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeisterJobsTest
{
	/**
	 * Three levels: Root, then Kid on the right, then Grandkid. editsReplayed edits Kid and moves
	 * it to the left.
	 */
	static final String MAP = "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Root\"><node ID=\"ID_2\" TEXT=\"Kid\" POSITION=\"right\">"
			+ "<node ID=\"ID_3\" TEXT=\"Grandkid\"/></node></node></map>";
	final MeisterServer server = new MeisterServer();

	@Before
	public void start() throws Exception
	{
		System.setProperty("evvonor.server", server.start());
		Host.mount();
		// Sync has to be enabled before the list starts, or no pass with the service runs.
		Host.prefs().edit().putBoolean("eulaAccepted", true).putBoolean("mindMeisterEnabled", true).commit();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void authenticate() throws Exception
	{
		Activity list = list().get();
		Intent browse;
		// Skips the activities the list starts until it finds the ACTION_VIEW that opens the
		// sign-in page.
		while (!Intent.ACTION_VIEW.equals((browse = shadowOf(list).getNextStartedActivity()).getAction()))
			;
		assertTrue(browse.getDataString().startsWith(System.getProperty("evvonor.server") + "services/auth/"));
		HttpURLConnection page = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
		// The redirect is not followed, so its Location header, the app's callback URI, can be
		// read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		assertEquals(ApplicationActivity.class.getName(), Host.context().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Launching the list with the callback makes the app store the token that getAuth returns
		// next.
		Robolectric.buildActivity(ApplicationActivity.class, callback).setup();
		String token = MeisterUtil.getAuth(list);
		assertTrue(new MindMeisterService().getMapList(token).contains("stat=\"ok\""));
		// A launch with other data (a file) keeps the token.
		Robolectric.buildActivity(ApplicationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mm"))).setup();
		assertEquals(token, MeisterUtil.getAuth(list));
	}

	@Test
	public void pullServiceMaps() throws Exception
	{
		server.addMap("Pulled", MAP);
		Activity list = signedIn().get();
		Host.until(() -> ok(list, "Pulled"));
		// A pulled map is stored under App.meisterPath, named after its title with .mm added.
		assertTrue(new File(App.meisterPath, "Pulled.mm").isFile());
	}

	@Test
	public void importLocalMap() throws Exception
	{
		App.setDefaultFolder(Host.context());
		new File(App.filePath).mkdirs();
		// The local map's root reads "Local map", while its file name is Local.mm.
		try (FileWriter w = new FileWriter(App.filePath + "Local.mm"))
		{
			w.write(MAP.replace("Root", "Local map"));
		}
		ActivityController<ApplicationActivity> c = signedIn();
		Activity list = c.get();
		Host.until(() -> row(list, "Local map") > 0);
		// An import that the service does not take leaves the map's date alone.
		File local = new File(App.filePath + "Local.mm");
		long date = local.lastModified();
		// The service address is moved to port 9 on the local host so that the import fails.
		// setProperty returns the old address, kept in up to restore it later.
		String up = System.setProperty("evvonor.server", "http://127.0.0.1:9/");
		context(list, Menu.FIRST + 2, row(list, "Local map"));
		// Item 1 of the Menu.FIRST + 2 menu imports the map into the service.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(date, local.lastModified());
		System.setProperty("evvonor.server", up);
		server.addMap("Pulled", MAP);
		context(list, Menu.FIRST + 2, row(list, "Local map"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The pass after the import also shows a map that is new on the service.
		Host.until(() -> ok(list, "Local map") && ok(list, "Pulled"));
		// The service lists the import by its file name, "Local", not by its root text.
		assertTrue(new MindMeisterService().getMapList(MeisterUtil.getAuth(list)).contains("title=\"Local\""));
		// After a restart (sync off, so nothing joins it again) the imported map keeps its link.
		c.pause();
		Host.prefs().edit().putBoolean("mindMeisterEnabled", false).commit();
		Activity again = list().get();
		Host.until(() -> status(again, "Local map").contains(again.getString(R.string.title_map_status_not_signed_in)));
	}

	@Test
	public void editsReplayed() throws Exception
	{
		long id = server.addMap("Edit", MAP);
		ActivityController<ApplicationActivity> c = signedIn();
		Activity list = c.get();
		Host.until(() -> ok(list, "Edit"));
		// Clicking the row starts the editor, and the list is paused the way Android would pause
		// it.
		Host.mapList(list).performItemClick(null, row(list, "Edit"), 0);
		c.pause();
		ActivityController<MapActivity> e = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		MapActivity editor = e.get();
		Host.until(() -> editor.getNodeController().getMapModel() != null);
		OperationController nc = editor.getNodeController();
		UIController ui = editor.getUIController();
		// floatingNodes.get(0) is the map's root, and kid is its first child, "Kid".
		NodeModel root = nc.getMapModel().floatingNodes.get(0), kid = root.subNodes.get(0);
		// A node put in a dock goes under the dock's node.
		assertEquals(MeisterUtil.getMeisterId(root, root.getID()), new InsertCommand(kid, null, null, kid.dock, false).getMeisterCommand().getApiValues().get("parent_id"));
		// A pasted branch that is undone leaves no rows behind.
		nc.copyNode(kid);
		// Pastes a copy of Kid under the root and then undoes the paste.
		nc.pasteNode(root, nc.getMapModel().state.getCbNode(), false);
		ui.doUndo();
		editor.editNodeText(kid);
		ui.getNodeText().setText("Renamed");
		ui.onTextEnter(true);
		editor.selectNode(kid);
		// Adds a child to Kid, which is the selected node, and names it "Added".
		editor.onAddButtonClick();
		Host.until(() -> true); // the logger's scan of the insert runs on the main looper
		ui.getNodeText().setText("Added");
		ui.onTextEnter(true);
		// Drawn (laid out) once, then moved to the other side: the new position is sent.
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		editor.getWindow().getDecorView().draw(screen);
		Host.until(() -> true);
		// Moving Kid to the other dock puts it on the left, as the check on the export expects.
		nc.switchDock(kid, false);
		editor.getWindow().getDecorView().draw(screen);
		// Pausing the editor saves Edit.mm, which is read back below.
		e.pause();
		List<String> local = texts(new String(Files.readAllBytes(new File(App.meisterPath, "Edit.mm").toPath()), "UTF-8"));
		assertTrue(local.toString(), local.contains("Renamed") && local.contains("Added"));
		// Resuming the list starts a sync. The server's texts must then equal the local texts in
		// the same order, and "Renamed" must carry POSITION="left".
		c.resume();
		Host.until(() -> texts(server.export(id)).equals(local) && server.export(id).contains("TEXT=\"Renamed\" POSITION=\"left\""));
	}

	@Test
	public void turnSyncOff() throws Exception
	{
		server.addMap("Pulled", MAP);
		Activity list = signedIn().get();
		Host.until(() -> ok(list, "Pulled"));
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		PreferenceActivity settings = Robolectric.buildActivity(AppPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference("mindMeisterEnabled")).setChecked(false);
		assertNull(MeisterUtil.getAuth(list));
		assertArrayEquals(new String[0], new File(App.meisterPath).list());
	}

	static ActivityController<ApplicationActivity> list() throws Exception
	{
		Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
		ActivityController<ApplicationActivity> c = Robolectric.buildActivity(ApplicationActivity.class, launch).setup();
		// Returns only once the first scan has set the adapter, so the helpers always find rows to
		// read.
		Host.until(() -> Host.mapList(c.get()).getAdapter() != null);
		return c;
	}

	ActivityController<ApplicationActivity> signedIn() throws Exception
	{
		// The token is stored before the list starts, so its first pass is already signed in.
		MeisterUtil.setAuth(server.token(), Host.context());
		return list();
	}

	static List<String> texts(String map)
	{
		List<String> texts = new ArrayList<String>();
		// Collects TEXT values in document order, and null gives an empty list. The match needs a
		// space before TEXT, so MAP gives [Root, Kid, Grandkid].
		Matcher m = Pattern.compile(" TEXT=\"([^\"]*)\"").matcher(map == null ? "" : map);
		while (m.find())
			texts.add(m.group(1));
		return texts;
	}

	/** Row i as the list's adapter draws it; null for -1. */
	static View view(Activity list, int row)
	{
		ListView rows = Host.mapList(list);
		return row < 0 ? null : rows.getAdapter().getView(row, null, rows);
	}

	static int row(Activity list, String name)
	{
		// Starts at position 0, unlike CloudJobsTest.row. Returns -1 when no row matches.
		for (int i = 0; i < Host.mapList(list).getAdapter().getCount(); i++)
			if (name.equals(((TextView) view(list, i).findViewById(R.id.titleListTitle)).getText().toString()))
				return i;
		return -1;
	}

	static String status(Activity list, String name)
	{
		View row = view(list, row(list, name));
		// Gives "" for a missing row, so ok() is false until the row exists.
		return row == null ? "" : ((TextView) row.findViewById(R.id.titleListCloud)).getText().toString();
	}

	static boolean ok(Activity list, String name)
	{
		return status(list, name).contains(list.getString(R.string.title_map_status_ok));
	}

	static void context(Activity list, int item, final int position)
	{
		// Calls the list's handler directly. The fake item's menu info uses position as both the
		// position and the id.
		list.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				return new AdapterContextMenuInfo(null, position, position);
			}
		});
	}
}
