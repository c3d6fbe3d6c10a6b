/*
 * Robolectric tests that drive the map list and the editor, in some cases against local servers. A
 * test starts a MeisterServer or CloudServer, puts its address in the evvonor.server property, and
 * stop clears both after each test. The helpers open the list with the EULA flag preset, find a
 * row by its title and read its sync status text. The tests cover the fallback name for a new map,
 * a link to a file in a sibling folder, a replay stopped by a refused call alongside a download
 * that cannot be written, and a stale or removed cloud sign-in.
 */
package net.evvonor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.evvonor.activities.ApplicationActivity;
import net.evvonor.activities.MapActivity;
import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.CloudServer;
import net.evvonor.cloud.MetaData;
import net.evvonor.cloud.mindmeister.MeisterServer;
import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.preferences.AppPreferences;
import net.evvonor.provider.MeisterHelper;
import net.evvonor.views.menu.MenuFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Rules and error paths under the jobs: map names, links up a folder, refused syncs. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest
{
	/**
	 * A two-node map, a root ID_1 with the child ID_2; the tests look nodes up by these IDs.
	 */
	static final String MAP = "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Root\"><node ID=\"ID_2\" TEXT=\"Kid\"/></node></map>";

	MeisterServer service;
	CloudServer cloud;

	@After
	public void stop()
	{
		// Cleared so that the next test does not inherit this test's server address.
		System.clearProperty("evvonor.server");
		if (service != null)
			service.stop();
		if (cloud != null)
			cloud.stop();
	}

	static File write(File f, String text) throws Exception
	{
		// Parent folders are created so that paths such as mindmaps/plan.mm can be written under a
		// fresh storage root.
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes("UTF-8")).toFile();
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static ActivityController<ApplicationActivity> list()
	{
		Host.mount();
		// Presetting the key that the EULA dialog checks keeps that dialog from covering the list.
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
		ActivityController<ApplicationActivity> c = Robolectric.buildActivity(ApplicationActivity.class, launch).setup();
		// The list can only be read once its adapter has been set.
		Host.until(() -> Host.mapList(c.get()).getAdapter() != null);
		return c;
	}

	/** The row showing this title, or -1. */
	static int row(Activity list, String title)
	{
		// The loop starts at 1 because row 0 is the new-map entry that newMap clicks. A list
		// without an adapter gives -1.
		for (int i = 1; Host.mapList(list).getAdapter() != null && i < Host.mapList(list).getCount(); i++)
			if (title.equals(text(list, i, R.id.titleListTitle)))
				return i;
		return -1;
	}

	static String text(Activity list, int row, int id)
	{
		ListView rows = Host.mapList(list);
		// A negative row reads as empty text, so shows returns false for a missing title instead
		// of throwing.
		return row < 0 ? "" : ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(id)).getText().toString();
	}

	/** Whether the row of this title shows this sync status. */
	static boolean shows(Activity list, String title, int status)
	{
		return text(list, row(list, title), R.id.titleListCloud).contains(list.getString(status));
	}

	/** Row 0 of the list opens the editor; its name dialog gets the name and then this button. */
	static ActivityController<MapActivity> newMap(String name, int button) throws Exception
	{
		Activity list = Host.startList();
		Host.mapList(list).performItemClick(null, 0, 0);
		// Clicking row 0 starts the editor for a result, and that intent is used to build the
		// MapActivity.
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name_edit)).setText(name);
		d.getButton(button).performClick();
		// Idling the main looper lets the button's work finish before the caller makes its
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void newMapNameFallsBackToUniqueMindmapAndCancelWritesNothing() throws Exception
	{
		// A name made only of "!!!" falls back to mindmap.mm, and to mindmap2.mm once that file
		// exists, while the root text keeps "!!!".
		for (String file : new String[] { "mindmap.mm", "mindmap2.mm" })
		{
			newMap("!!!", AlertDialog.BUTTON_POSITIVE).pause();
			assertTrue(read(new File(App.filePath, file)).contains("TEXT=\"!!!\""));
		}
		// The count is taken after the two saves, so the cancelled map must add no file.
		int files = new File(App.filePath).list().length;
		ActivityController<MapActivity> c = newMap("Never", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		// Cancelling the name dialog still finishes the editor with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		c.pause();
		assertEquals(files, new File(App.filePath).list().length); // nothing written
	}

	/** Clicks a button of a core tab of the editor menu. */
	static void menu(MapActivity act, int core, int button)
	{
		// The menu frame is the root layout's second child. The waits let the menu show and the
		// tab change settle before the button is clicked.
		MenuFrame frame = (MenuFrame) act.getRootLayout().getChildAt(1);
		act.getMenuManager().showMenu();
		Host.until(() -> true);
		frame.getHorizontalLayout().setSelection(core, true);
		Host.until(() -> true);
		frame.getVerticalLayout().getChildAt(button).performClick();
	}

	@Test
	public void fileFromSiblingFolderIsLinkedUpAFolderOpensAndClears() throws Exception
	{
		Host.mount();
		shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo("net.evvonor.license").signatures =
				new Signature[] { new Signature("0102") };
		File top = Environment.getExternalStorageDirectory();
		// plan.mm sits in mindmaps and the PDF sits in the sibling folder "other docs", so the
		// link must climb one folder, and the space checks encoding.
		File mm = write(new File(top, "mindmaps/plan.mm"), MAP), doc = write(new File(top, "other docs/brief.pdf"), "%PDF");
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class,
				new Intent(Host.context(), MapActivity.class).putExtra("fileName", mm.getPath())).setup();
		MapActivity ed = c.get();
		Host.until(() -> ed.getNodeController().getMapModel() != null);
		NodeModel kid = ed.getNodeController().getMapModel().getNode("ID_2");
		ed.selectNode(kid);
		menu(ed, 4, 0); // tools tab, attach
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		// Starting from mindmaps/plan.mm, one ".." leaves mindmaps and then other docs/brief.pdf
		// follows, with the space encoded as %20 behind a file: prefix.
		assertEquals("file:../other%20docs/brief.pdf", kid.getLink());

		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = viewer.activityInfo.name = "viewer";
		// A registered PDF viewer lets the link button start ACTION_VIEW. The started intent must
		// name the same file, compared in canonical form because its path was rebuilt from a
		// relative link.
		shadowOf(ed.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		((MenuFrame) ed.getRootLayout().getChildAt(1)).getTopLayout().getChildAt(0).performClick();
		assertEquals(doc.getCanonicalFile(), new File(shadowOf(ed).getNextStartedActivity().getData().getPath()).getCanonicalFile());
		c.pause();
		// Pausing saves the map, and the stored LINK carries no file: prefix.
		assertTrue(read(mm).contains("LINK=\"../other%20docs/brief.pdf\""));
		c.resume();
		menu(ed, 4, 0); // attach again: the link is cleared
		assertNull(kid.getLink());
	}

	@Test
	public void refusedReplayStopsWithErrorAndUnwritableDownloadReportsError() throws Exception
	{
		// The server's address goes into the property, and the field keeps the server so that stop
		// can end it.
		System.setProperty("evvonor.server", (service = new MeisterServer()).start());
		long id = service.addMap("Root", MAP);
		Host.prefs().edit().putBoolean("mindMeisterEnabled", true).commit();
		// With MindMeister enabled and a token stored, the list syncs its maps with the service.
		MeisterUtil.setAuth(service.token(), Host.context());
		ActivityController<ApplicationActivity> c = list();
		ApplicationActivity list = c.get();
		Host.until(() -> shows(list, "Root", R.string.title_map_status_ok));
		// The pulled map gains a node elsewhere (another program): the service never had it.
		File file = new File(App.meisterPath, "Root.mm");
		// ID_9 is inserted as the root's first child in the local file only, so the service has no
		// idea for it.
		write(file, read(file).replaceFirst("(TEXT=\"Root\"[^>]*>)", "$1<node ID=\"ID_9\" TEXT=\"Stray\" POSITION=\"left\"/>"));
		Host.mapList(list).performItemClick(null, row(list, "Root"), 0);
		c.pause();
		ActivityController<MapActivity> e = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		MapActivity ed = e.get();
		Host.until(() -> ed.getNodeController().getMapModel() != null);
		NodeModel stray = ed.getNodeController().getMapModel().getNode("ID_9");
		ed.editNodeText(stray); // refused: an idea the service does not know
		ed.getUIController().getNodeText().setText("Renamed");
		ed.getUIController().onTextEnter(true);
		ed.selectNode(stray.parentNode);
		ed.onAddButtonClick(); // would go through, but comes after the refused call
		Host.until(() -> true);
		ed.getUIController().getNodeText().setText("Added");
		ed.getUIController().onTextEnter(true);
		// Pausing leaves the rename and the insert logged, in that order, for the next replay.
		e.pause();

		service.addMap("Blocked", MAP);
		new File(App.meisterPath, "Blocked.mm").mkdirs(); // the download cannot write its file
		// The current list object is kept so that the loop below can detect, by identity, that the
		// rescan replaced it.
		Object scanned = App.maps;
		c.resume();
		while (App.maps == scanned) // the rescan ends; the sync pass starts once the main looper runs
			Thread.sleep(5);
		synchronized (MetaData.class) // the pass's list join waits until the refusal has been shown
		{
			Host.until(() -> shows(list, "Root", R.string.title_map_status_error));
		}
		Host.until(() -> shows(list, "Blocked", R.string.title_map_status_error));
		assertTrue(shows(list, "Root", R.string.title_map_status_error));
		// The insert that came after the refused rename never reached the service.
		assertFalse(service.export(id).contains("Added"));
		ResourceModel res = new ResourceModel();
		res.setMapID(id, ResourceModel.Cloud.MINDMEISTER);
		assertTrue(MeisterHelper.hasUpdates(res, list)); // left for the next pass
	}

	@Test
	public void staleCookieShowsErrorAndSignedOutShowsNotSignedIn() throws Exception
	{
		System.setProperty("evvonor.server", (cloud = new CloudServer()).start());
		// Mode "2" together with a saved cookie signs the list in to the cloud server.
		cloud.addMap("pulled.mm", MAP);
		Host.prefs().edit().putString("cloudAuthMode", "2").commit();
		Cloud.saveCookie(Host.context(), cloud.cookie());
		ActivityController<ApplicationActivity> c = list();
		Activity list = c.get();
		Host.until(() -> shows(list, "pulled", R.string.title_map_status_ok));
		c.pause();
		// An unknown cookie saved while the list is paused makes the sync on the next resume fail.
		Cloud.saveCookie(list, "ACSID=expired");
		c.resume();
		Host.until(() -> shows(list, "pulled", R.string.title_map_status_error));
		assertEquals("ACSID=expired", Cloud.getCookie(list)); // kept: only an unreadable list drops it

		// Menu item FIRST + 1 opens the preferences.
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		ListPreference mode = (ListPreference) Robolectric.buildActivity(AppPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get()
				.findPreference("cloudAuthMode");
		// Calling the listener does not store the value, so setValue follows to turn the cloud
		// off.
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "0")); // cloud off: signed out
		mode.setValue("0");
		// Pause and resume start a fresh pass, this time with the cloud off.
		c.pause().resume();
		Host.until(() -> shows(list, "pulled", R.string.title_map_status_not_signed_in));
	}
}
