/*
 * Robolectric tests that drive the map list (ApplicationActivity) the way a user would. Each test
 * writes map files into App.filePath and starts the list with the EULA already accepted. It then
 * finds rows by their drawn title and clicks them, long-presses them or picks context-menu items,
 * and presses dialog buttons. When the list starts the editor for a result, the test builds
 * MapActivity from that intent and feeds its result back with receiveResult. The fields ctl and
 * list hold the running list, and every row helper reads them, so start() has to run before any of
 * them.
 */
package net.evvonor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.evvonor.App;
import net.evvonor.Host;
import net.evvonor.cloud.MetaData;
import net.evvonor.command.MeisterApi;
import net.evvonor.command.MeisterApiUpdate;
import net.evvonor.controllers.MeisterLogger;
import net.evvonor.file.MapFactory;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.provider.MapProvider;
import net.evvonor.provider.MeisterHelper;
import net.evvonor.provider.MeisterNode;
import net.evvonor.provider.MeisterUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Map-list jobs, driven from the list as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MapListJobsTest {
	/**
	 * Set by start(); the helpers below read the list through it, so calling them before start()
	 * fails with a NullPointerException.
	 */
	private ActivityController<ApplicationActivity> ctl;
	private ApplicationActivity list;

	/** FreeMind maps in the map folder, as a user or an earlier run left them. */
	private static void maps(String... nameAndRoot) throws Exception {
		Host.mount();
		App.setDefaultFolder(Host.context());
		// Creates the folder first so the writes below do not fail on a fresh, empty mount.
		new File(App.filePath).mkdirs();
		for (int i = 0; i < nameAndRoot.length; i += 2)
			write(nameAndRoot[i], "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"" + nameAndRoot[i + 1] + "\"/></map>");
	}

	/**
	 * Overwrites any existing file. It returns the File so a caller can change it afterwards, as
	 * the restart test does with setLastModified.
	 */
	private static File write(String name, String text) throws Exception {
		return Files.write(new File(App.filePath, name).toPath(), text.getBytes("UTF-8")).toFile();
	}

	/**
	 * Reads the whole file back as UTF-8, so tests can check for substrings of the saved XML.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(App.filePath, name).toPath()), "UTF-8");
	}

	/** Gives the package a signature, so App.isAdSupported sees the paid build. */
	private static void paid() {
		// Changes the shadow package info in place, so the paid state lasts for the rest of the
		// test. tagsNeedProThenEditFilterRenameDeleteAndPersist relies on this after first
		// checking the unpaid message.
		shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo("net.evvonor.license").signatures =
				new Signature[] { new Signature("0102") };
	}

	private void start(Intent intent) {
		Host.mount();
		// Accepting the EULA up front keeps its dialog from covering the list. commit() writes the
		// preference synchronously, before the activity reads it.
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		// setup() runs create, start and resume. The adapter is only set once the folder scan
		// completes, which is why the next line waits for it.
		ctl = Robolectric.buildActivity(ApplicationActivity.class, intent).setup();
		list = ctl.get();
		Host.until(() -> Host.mapList(list).getAdapter() != null);
	}

	private void start() {
		// Uses the package's launch intent, as tapping the launcher icon would.
		start(Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName()));
	}

	private ListView lv() {
		return Host.mapList(list);
	}

	/** The rows as drawn: each title followed by its tag chips. */
	private List<String> shown() {
		// Runs the main looper for 100 ms so posted row updates are drawn. Only laid-out children
		// are read, and the tall h2000dp screen from @Config keeps every row on screen. For
		// example, the row "Keep" with chips home and work reads "Keep home work".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv().getChildCount(); i++) {
			View v = lv().getChildAt(i);
			StringBuilder sb = new StringBuilder(((TextView) v.findViewById(R.id.titleListTitle)).getText());
			ViewGroup chips = (ViewGroup) v.findViewById(R.id.titleListTagLayout);
			for (int c = 0; c < chips.getChildCount(); c++)
				sb.append(' ').append(((TextView) chips.getChildAt(c)).getText());
			rows.add(sb.toString());
		}
		return rows;
	}

	/** Position of the row showing this title, or -1. */
	private int row(String title) {
		// Calls shown() only to idle the looper, so the children reflect the latest data before
		// they are searched.
		shown();
		for (int i = 0; i < lv().getChildCount(); i++)
			if (((TextView) lv().getChildAt(i).findViewById(R.id.titleListTitle)).getText().toString().equals(title))
				return lv().getFirstVisiblePosition() + i;
		return -1;
	}

	private void click(String title) {
		int pos = row(title);
		// Puts the drawn rows into the failure message, so a missing title shows what was there
		// instead.
		assertTrue(title + " in " + shown(), pos >= 0);
		// Uses pos both as a child index and as a position. The two only agree while the list sits
		// at its top, which the tall screen keeps true.
		lv().performItemClick(lv().getChildAt(pos), pos, 0);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void context(String title, int itemId) {
		// A long press opens the row's context menu, which Robolectric shows as an AlertDialog
		// whose list items are MenuItems. If no item has itemId, nothing is clicked.
		lv().getChildAt(row(title)).performLongClick();
		AlertDialog menu = dialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		// Idling lets the posted selection run before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Returns whichever dialog was shown last. This relies on the action just taken having
		// opened the dialog the caller expects.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button; the dialog posts the click to the main looper. */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the dialog's text field and presses OK. */
	private static void type(String text) {
		// Writes into the first EditText found in the dialog's view tree. A dialog without one
		// makes edit return null, and setText then throws.
		edit(dialog().getWindow().getDecorView()).setText(text);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Searches depth-first in child order and returns the first EditText, or null when the tree
	 * has none.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/**
	 * Matches the tag bar's buttons by label. Returns null when no tag has that name, which the
	 * tag-delete check asserts.
	 */
	private Button tag(String name) {
		ViewGroup bar = (ViewGroup) list.findViewById(R.id.tagLinearLayout);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((Button) bar.getChildAt(i)).getText().toString().equals(name))
				return (Button) bar.getChildAt(i);
		return null;
	}

	/** Back from the editor: the list resumes and scans again. */
	private void back() {
		// Pausing and resuming makes the list scan the folder again. More than one row means at
		// least one map is drawn beyond the New map row at the top.
		ctl.pause().resume();
		Host.until(() -> shown().size() > 1);
	}

	/** The editor as the list started it, once it has loaded its map or given up. */
	private Editor editor() {
		// Takes the next intent the list started for a result, so each call uses up one started
		// editor.
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		return new Editor(open);
	}

	/**
	 * Keeps the intent next to the built activity, because receiveResult needs the same intent to
	 * hand the editor's result back to the list.
	 */
	static class Editor {
		final Intent intent;
		final MapActivity act;

		Editor(Intent intent) {
			this.intent = intent;
			act = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
			// Stops waiting either when loading failed and the editor is finishing, or when a root
			// node exists.
			Host.until(() -> act.isFinishing() || (act.getNodeController().getMapModel() != null
					&& act.getNodeController().getMapModel().getRootNode() != null));
		}

		String root() {
			// Only valid after a successful load; for an editor that finished without a map this
			// throws a NullPointerException.
			return act.getNodeController().getMapModel().getRootNode().getText();
		}
	}

	@Test
	public void newMapIsSavedInDefaultFormatAndListed() throws Exception {
		// With format "1", the name "Trip plan" is saved as Tripplan.xmmap: the space is dropped
		// and .xmmap is appended, as the read below expects.
		Host.prefs().edit().putString("defaultFileFormat", "1").commit();
		start();
		click("New map");
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		// Pauses the list before the editor comes up, in the same order Android uses when one
		// activity covers another.
		ctl.pause();
		MapActivity ed = new Editor(open).act;
		((EditText) dialog().findViewById(R.id.name_edit)).setText("Trip plan");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(read("Tripplan.xmmap").contains("Trip plan"));

		// A full key press, down then up, is sent so the editor handles Back and finishes.
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ed.isFinishing());
		// Hands the editor's result code and intent to the list, which the framework would do on
		// its own.
		shadowOf(list).receiveResult(open, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
		ctl.resume();
		// A position above 0 is required because position 0 is the New map row.
		Host.until(() -> row("Trip plan") > 0);
	}

	@Test
	public void opensEachFormatAndReportsOrRestoresABrokenMap() throws Exception {
		// plan.bak is the backup of plan.mm, which is overwritten with garbage below. It is the
		// only broken map here that has a backup.
		maps("a.mm", "Freemind map", "plan.bak", "Backup");
		write("bad.mm", "garbage");
		write("plan.mm", "garbage");
		write("torn.mmap", "garbage");
		start();
		ResourceModel res = new ResourceModel();
		res.setFile(new File(App.filePath, "a.mm"));
		// One map is opened and saved under several names. The loop writes b.xmmap first with root
		// "Zipped" and copies it into c.mmap as Document.xml. It then overwrites b.xmmap with root
		// "MindJet" and writes d.xmind with root "XMind". So c.mmap keeps the "Zipped" root.
		MapModel map = new MapFactory().openMap(res);
		for (String name : new String[] { "Zipped:b.xmmap", "MindJet:b.xmmap", "XMind:d.xmind" }) {
			map.getRootNode().setText(name.split(":")[0]);
			map.resource.setFile(new File(App.filePath, name.split(":")[1]));
			assertTrue(MapFactory.saveMap(map, new FileOutputStream(map.resource.getFile())));
			if (name.startsWith("Zipped"))
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(App.filePath, "c.mmap")))) {
					zip.putNextEntry(new ZipEntry("Document.xml"));
					zip.write(read("b.xmmap").getBytes("UTF-8"));
				}
		}
		back();
		// Each row's title, and after ':' the editor's root text where they differ (.mmap rows show the file name).
		for (String title : new String[] { "Freemind map", "MindJet", "c.mmap:Zipped", "XMind" }) {
			click(title.split(":")[0]);
			// For a title with no ':', indexOf returns -1, so substring(0) gives back the whole
			// title.
			assertEquals(title.substring(title.indexOf(':') + 1), editor().root());
			back();
		}

		for (String broken : new String[] { "bad", "torn.mmap" }) {
			click(broken);
			Editor failed = editor();
			// The failed editor's cancel is passed back to the list, which then shows the failure
			// dialog.
			shadowOf(list).receiveResult(failed.intent, Activity.RESULT_CANCELED, shadowOf(failed.act).getResultIntent());
			assertEquals(list.getString(R.string.title_dialog_fail_message), shadowOf(dialog()).getMessage().toString());
			back();
		}
		// Unlike bad and torn.mmap, plan has a backup, so the list offers to restore it.
		click("plan");
		Editor failed = editor();
		shadowOf(list).receiveResult(failed.intent, Activity.RESULT_CANCELED, shadowOf(failed.act).getResultIntent());
		assertEquals(list.getString(R.string.title_dialog_fail_backup_message), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The broken file is kept as plan.mm.corrupt.
		assertTrue(new File(App.filePath, "plan.mm.corrupt").exists());
		// editor() picks up the editor started after the restore, and that editor shows the
		// backup's root.
		assertEquals("Backup", editor().root());
	}

	@Test
	public void deleteConfirmedRemovesMapAndStaleRowMenuRefreshes() throws Exception {
		maps("gone.mm", "Gone", "left.mm", "Left");
		start();
		context("Gone", ApplicationActivity.DELETE_ID);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(App.filePath, "gone.mm").exists());
		assertEquals(-1, row("Gone"));

		// A rescan drops a map removed elsewhere while its row is still drawn.
		int shownDialogs = ShadowDialog.getShownDialogs().size();
		new File(App.filePath, "left.mm").delete();
		final List<ResourceModel> before = App.maps;
		// The last drawn row is captured while the rescan is held, before App.maps is replaced.
		View last;
		synchronized (MetaData.class) { // holds the rescan until the rows are seen
			ctl.pause().resume();
			last = lv().getChildAt(lv().getChildCount() - 1);
		}
		// Polls for up to 2000 × 10 ms, which is 20 s, until App.maps points to a different list.
		// The comparison is by reference, so it means the rescan has published its result.
		for (int n = 0; App.maps == before && n < 2000; n++)
			Thread.sleep(10);
		last.performLongClick();
		// A long press on the row of a map that has since been removed opens no dialog.
		assertEquals(shownDialogs, ShadowDialog.getShownDialogs().size());
		// Exactly two rows must remain drawn once both maps are gone from the folder.
		Host.until(() -> row("Left") == -1 && shown().size() == 2);
	}

	@Test
	public void copyFromContextMenu() throws Exception {
		maps("keep.mm", "Keep");
		start();
		context("Keep", ApplicationActivity.COPY_MAP_ID);
		// The copy's root becomes "Keep (copy)" and it is saved as keep2.mm. The original file
		// still holds "Keep".
		Host.until(() -> row("Keep (copy)") > 0);
		assertTrue(read("keep2.mm").contains("Keep (copy)"));
		assertTrue(read("keep.mm").contains("\"Keep\""));
	}

	@Test
	public void tagsNeedProThenEditFilterRenameDeleteAndPersist() throws Exception {
		maps("keep.mm", "Keep");
		start();
		context("Keep", ApplicationActivity.TAGS_ID);
		// Before paid(), choosing Tags only shows the message that the feature requires the paid
		// build.
		assertEquals(list.getString(R.string.title_dialog_tags_requires_pro_message), shadowOf(dialog()).getMessage().toString());

		paid();
		// On each pass the neutral button opens the name dialog, type() confirms the name, and the
		// positive button closes the tags dialog.
		for (String name : new String[] { "work", "home" }) {
			context("Keep", ApplicationActivity.TAGS_ID);
			press(dialog(), DialogInterface.BUTTON_NEUTRAL);
			type(name);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		// The tags were added as work and then home, but the chips read "home work", in
		// alphabetical order.
		assertTrue(shown().contains("Keep home work"));
		tag("work").performClick();
		// Filtering by work leaves two rows: New map and Keep.
		assertEquals(2, shown().size());
		assertEquals("Keep home work", shown().get(1));

		tag("work").performLongClick();
		// Item 0 of the tag's long-press menu renames the tag.
		shadowOf(dialog()).clickOnItem(0);
		type("job");
		assertTrue(shown().contains("Keep home job")); // the filter on the renamed tag is cleared
		assertEquals(3, shown().size());
		context("Keep", ApplicationActivity.TAGS_ID);
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		type("work");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		tag("work").performClick();
		tag("work").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		// Renaming work to job, which the map already has, leaves the map with job only once.
		type("job"); // onto a tag that the map has already
		assertTrue(shown().contains("Keep home job"));
		tag("home").performLongClick();
		// Item 1 of the tag menu deletes the tag, after the confirmation that the positive button
		// accepts.
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(tag("home"));
		assertNotNull(tag("job"));
		// Pausing the list writes tags.xml, which by now holds only job for keep.mm.
		ctl.pause();
		assertTrue(read("tags.xml").contains("PATH=\"keep.mm\" TAGS=\"job\""));
	}

	@Test
	public void searchSuggestsMapsAndTagsAndOpensOrFilters() throws Exception {
		maps("trip.mm", "Trip plan", "cost.mm", "Budget");
		// tags.xml is written before the list starts so that the scan reads the travel tag.
		write("tags.xml", "<tags><map PATH=\"trip.mm\" TAGS=\"travel\"/></tags>");
		paid();
		App.tagCache = new TreeSet<String>(); // left by an earlier list: starting the list clears it
		start();
		App.setCurrentMap(null); // no editor open: the provider searches the map folder
		// The query "TR" matches both "travel" and "Trip plan", so matching ignores case. Tags
		// come first with a '#' in front, and a map's intent data is its file path.
		Cursor c = list.getContentResolver().query(Uri.parse("content://" + MapProvider.AUTHORITY + "/search_suggest_query/TR"),
				null, null, null, null);
		List<String> text = new ArrayList<String>(), data = new ArrayList<String>();
		while (c.moveToNext()) {
			text.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			data.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		}
		assertEquals("[#travel, Trip plan]", text.toString());
		assertEquals(new File(App.filePath, "trip.mm").getPath(), data.get(1));

		// ACTION_SEARCH with the tag's data filters the list by travel. Even the New map row shows
		// the active tag.
		list.onNewIntent(new Intent(Intent.ACTION_SEARCH, Uri.parse(data.get(0))));
		assertEquals("[New map travel, Trip plan travel]", shown().toString());
		// ACTION_SEARCH with a map's path opens that map in the editor.
		list.onNewIntent(new Intent(Intent.ACTION_SEARCH, Uri.parse(data.get(1))));
		assertEquals("Trip plan", editor().root());
	}

	@Test
	public void getContentReturnsTheChosenMapsFile() throws Exception {
		maps("keep.mm", "Keep");
		// Both MIME types that other apps ask with must resolve to the list activity.
		for (String type : new String[] { "*/*", "application/octet-stream" }) // as other apps ask
			assertEquals(ApplicationActivity.class.getName(), Host.context().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_GET_CONTENT)
					.setType(type).addCategory(Intent.CATEGORY_OPENABLE), 0).get(0).activityInfo.name);
		start(new Intent(Intent.ACTION_GET_CONTENT));
		click("Keep");
		// Started for GET_CONTENT, a click returns the map's file URI with RESULT_OK and closes
		// the list; no editor opens.
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(Uri.fromFile(new File(App.filePath, "keep.mm")), shadowOf(list).getResultIntent().getData());
	}

	@Test
	public void shortcutBroadcastOpensTheMap() throws Exception {
		maps("keep.mm", "Keep");
		start();
		context("Keep", ApplicationActivity.SHORTCUT_ID);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is taken, so earlier broadcasts from the run do not affect the check.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Keep", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new File(App.filePath, "keep.mm").getPath(), shortcut.getStringExtra("fileName"));
		// The shortcut's intent alone, with fileName as the only key, is enough to open the map.
		assertEquals("Keep", new Editor(shortcut).root());
	}

	@Test
	public void metadataAndTagsSurviveARestart() throws Exception {
		maps("keep.mm", "Original");
		// "b%2Cc" in tags.xml is the escaped form of the tag "b,c", so that the commas can
		// separate tags.
		write("tags.xml", "<tags><map PATH=\"keep.mm\" TAGS=\"alpha,b%2Cc\"/></tags>");
		start();
		assertTrue(shown().contains("Original alpha b,c"));
		// Destroying the list writes metadata.xml with the root text it read.
		ctl.pause().stop().destroy();
		assertTrue(read("metadata.xml").contains("NAME=\"Original\" "));
		File f = new File(App.filePath, "keep.mm");
		long date = f.lastModified();
		// The file's text changes, but its modification time is put back. The row still shows
		// "Original" after the restart, so the title comes from metadata.xml while the date is
		// unchanged.
		write("keep.mm", "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"Changed\"/></map>").setLastModified(date);
		start();
		assertTrue(shown().contains("Original alpha b,c"));
	}

	@Test
	public void providerKeepsTheWebServiceTables() throws Exception {
		android.content.Context ctx = Host.context();
		MeisterApi api = new MeisterApi();
		api.getApiValues().put("method", "mm.ideas.insert");
		api.setMapId("42");
		MeisterLogger logger = new MeisterLogger(ctx);
		// Logs one API call for map 42 and then one update that points back to it by its log id.
		long log = logger.log(api);
		MeisterApiUpdate update = new MeisterApiUpdate();
		update.setLogId(log);
		update.setObject("node");
		logger.logUpdate(update);
		ResourceModel res = new ResourceModel();
		// The resource's map id matches the logged call's map id "42", so hasUpdates finds that
		// update.
		res.setMapID(42L, ResourceModel.Cloud.MINDMEISTER);
		assertTrue(MeisterHelper.hasUpdates(res, ctx));
		assertEquals("mm.ideas.insert", MeisterHelper.getLog(log, ctx).getMethod());
		// Storing result 0 for the log means the map no longer counts as having updates.
		MeisterHelper.setLogResult(log, 0, ctx);
		assertFalse(MeisterHelper.hasUpdates(res, ctx));
		// Closing the update marks it completed, as the query for completed = "true" checks.
		MeisterHelper.closeUpdate(log, ctx);
		Cursor done = ctx.getContentResolver().query(MeisterUpdate.Columns.CONTENT_URI, null, "completed = ?", new String[] { "true" }, null);
		assertEquals(1, done.getCount());
		done.moveToFirst(); // one row by its own URI
		// Fetching the same row by an id-suffixed URI returns exactly that one row.
		Uri one = ContentUris.withAppendedId(MeisterUpdate.Columns.CONTENT_URI, done.getLong(done.getColumnIndex("_id")));
		assertEquals(1, ctx.getContentResolver().query(one, null, null, null, null).getCount());

		MeisterHelper.addAlias("ID_1", "a1", ctx);
		// A second alias for the same node replaces the first: only "a2" is left, in a single row.
		MeisterHelper.addAlias("ID_1", "a2", ctx);
		assertEquals("a2", MeisterHelper.getAliasAsString("ID_1", ctx));
		assertEquals(1, MeisterHelper.getAlias("ID_1", ctx).getCount());
		// Deleting through the provider with a where clause reports one row removed.
		assertEquals(1, ctx.getContentResolver().delete(MeisterNode.Columns.CONTENT_URI, "node_id = ?", new String[] { "ID_1" }));
		assertEquals(0, MeisterHelper.getAlias("ID_1", ctx).getCount());
		api.setLogId(log);
		// deleteLog finds the log through the id set on api, after which getLog returns null.
		MeisterHelper.deleteLog(api, ctx);
		assertNull(MeisterHelper.getLog(log, ctx));
	}
}
