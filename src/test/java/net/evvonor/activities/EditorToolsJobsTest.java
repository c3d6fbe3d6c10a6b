/*
 * Drives the map editor through whole user jobs, each test opening a small map from external
 * storage and acting only through taps, keys, menu buttons and dialogs. write puts the map text on
 * mounted storage with the EULA flag already set, and start builds the editor and runs the main
 * looper until its map model is loaded. The ctl, act and map fields are shared by every helper, so
 * start must run before any tap, key or menu call, and a second start replaces them with the new
 * editor's. Touch helpers turn node bounds into screen points on a freshly painted frame, and the
 * dialog helpers act on whichever dialog was shown last.
 */
package net.evvonor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import com.google.ads.AdView;

import net.evvonor.Host;
import net.evvonor.UriHelper;
import net.evvonor.gestures.GestureSpace;
import net.evvonor.license.R;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.TaskModel;
import net.evvonor.views.ColorPickerWrapper;
import net.evvonor.views.MapView;
import net.evvonor.views.menu.MenuFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Editor jobs: icons, notes, tasks, links, relations, zoom, search, gestures, share, save, ads. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsJobsTest {
	// root > a (folded: note, relation to d) > needle; root > d
	private static final String MAP = "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"root\">"
			+ "<node ID=\"ID_2\" TEXT=\"a\" POSITION=\"right\" FOLDED=\"true\">"
			+ "<richcontent TYPE=\"NOTE\"><html><body>memo</body></html></richcontent><arrowlink DESTINATION=\"ID_5\"/>"
			+ "<node ID=\"ID_3\" TEXT=\"needle\"/></node><node ID=\"ID_5\" TEXT=\"d\" POSITION=\"right\"/></node></map>";
	private ActivityController<MapActivity> ctl;
	private MapActivity act;
	/**
	 * Read once in start; node looks nodes up in it by their ID attribute, for example ID_5 for d.
	 */
	private MapModel map;

	/** Writes a map into the storage root and opens it as a home-screen shortcut does (extra "fileName"). */
	private File open(String name, String text) throws Exception {
		// Paths are relative to the storage root, so a name such as maps/plan.mm gets its own
		// subfolder from write.
		File f = write(new File(Environment.getExternalStorageDirectory(), name), text);
		start(new Intent(Host.context(), MapActivity.class).putExtra("fileName", f.getPath()));
		return f;
	}

	private File write(File f, String text) throws Exception {
		Host.mount();
		// commit writes at once, so the flag is stored before any editor is built.
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		new File(Environment.getExternalStorageDirectory(), "mindmaps").mkdirs(); // the map folder the first start made
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private void start(Intent i) {
		ctl = Robolectric.buildActivity(MapActivity.class, i).setup();
		act = ctl.get();
		// Loading ends on the main looper after worker threads post back, so the model is polled
		// for up to 60 s rather than read at once.
		Host.until(() -> act.getNodeController().getMapModel() != null);
		map = act.getNodeController().getMapModel();
	}

	private NodeModel node(String id) {
		return map.getNode(id);
	}

	/** Paints one frame of the map view, which lays the map out. */
	private void frame() {
		// The bitmap is a fixed 320 by 414 rather than the view's own size; the draw fills
		// absBounds, which screen reads right after.
		act.getMapView().draw(new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and the last 0 is the meta state: one pointer, no
		// modifiers.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps a node on the map view. */
	private void tap(NodeModel n) {
		float[] p = screen(n.absBounds);
		touch(act.getMapView(), MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(act.getMapView(), MotionEvent.ACTION_UP, p[0], p[1]);
	}

	/** Screen point of the centre of a map rectangle, on a freshly painted frame. */
	private float[] screen(Rect r) {
		frame();
		float s = act.getMapView().getScale();
		// Adds the view's offset, then multiplies by the zoom: a centre x of 100 with offset 20 at
		// scale 1.1 gives (100 + 20) * 1.1 = 132.
		return new float[] { (r.centerX() + act.getMapView().getX()) * s, (r.centerY() + act.getMapView().getY()) * s };
	}

	private Intent chosen() {
		// The started activity is a chooser, so the intent the user would pick from is read out of
		// its EXTRA_INTENT.
		return shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private void key(int code) {
		// Only a key-up is sent; the shortcut checks below rely on the editor acting on it, while
		// the zoom test sends its volume key as a key-down.
		act.getMapView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Opens the editor menu on a core tab and clicks one of its buttons. */
	private void menu(int core, int button) {
		MenuFrame frame = (MenuFrame) act.getRootLayout().getChildAt(1);
		act.getMenuManager().showMenu();
		// A condition that is already true still idles the main looper for 50 ms first, so this
		// flushes posted menu work once before going on.
		Host.until(() -> true);
		frame.getHorizontalLayout().setSelection(core, true); // as a tap on the core strip
		Host.until(() -> true);
		// The index counts children of the column of the selected core tab, so it follows that
		// tab's button order.
		frame.getVerticalLayout().getChildAt(button).performClick();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) { // also for DatePickerDialog
		// DatePickerDialog extends AlertDialog, so the same positive-button lookup serves both.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> true);
	}

	/** Clicks a row of the latest dialog's list once it is on screen. */
	private static void item(int row) {
		// Idling first lets the list show before the click; idling after lets the click's posted
		// work run.
		Host.until(() -> true);
		shadowOf(dialog()).clickOnItem(row);
		Host.until(() -> true);
	}

	private static <T extends View> T find(View v, Class<T> c) {
		// Depth-first and pre-order: the view itself is checked before its children, the first
		// match in child order wins, and null means none matched.
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		// The condition also covers views that are not groups, which end with no children looked
		// at.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void iconsAddedFromNodeMenuAndRemovedFromKey() throws Exception {
		open("icons.mm", MAP);
		NodeModel d = node("ID_5");
		// tap paints a frame first, so d has bounds before the touch reaches it.
		tap(d);
		assertSame(d, act.getSelectedNode());
		menu(2, 2); // node tab, icons
		AlertDialog icons = dialog();
		// Icon toggles carry their icon name as view tag, so they are found by name rather than by
		// position.
		icons.getWindow().getDecorView().findViewWithTag("idea").performClick();
		ok(icons);
		assertEquals("[idea]", d.style.icons.toString());

		key(KeyEvent.KEYCODE_Y); // icon key
		ToggleButton idea = (ToggleButton) dialog().getWindow().getDecorView().findViewWithTag("idea");
		assertTrue(idea.isChecked());
		idea.performClick();
		ok(dialog());
		// Unchecking the only icon leaves icons null, not an empty list, and the check relies on
		// that.
		assertNull(d.style.icons); // no icons left
	}

	@Test
	public void noteAddedFromEditMenuAndEditedFromKey() throws Exception {
		open("notes.mm", MAP);
		NodeModel d = node("ID_5");
		tap(d);
		menu(0, 1); // edit tab, notes
		// The notes dialog's first EditText, found by type, takes the text.
		find(dialog().getWindow().getDecorView(), EditText.class).setText("call Bob");
		ok(dialog());
		assertEquals("call Bob", d.richContent);

		key(KeyEvent.KEYCODE_T); // notes key
		EditText edit = find(dialog().getWindow().getDecorView(), EditText.class);
		assertEquals("call Bob", edit.getText().toString());
		edit.setText("call Ann");
		ok(dialog());
		assertEquals("call Ann", d.richContent);
	}

	@Test
	public void taskScreenSetsDatesPriorityProgressShownOnNode() throws Exception {
		open("task.mm", MAP);
		NodeModel d = node("ID_5");
		tap(d);
		// The height before the task is set, compared after the result comes back.
		int height = d.bounds.height();
		menu(4, 5); // tools tab, task
		ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
		// The editor starts the task screen for a result; the test builds that activity itself
		// from the sent intent and later hands its result back with receiveResult.
		assertEquals(MapActivity.ACTIVITY_RESULT_TASKS, sent.requestCode);
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class, sent.intent).setup().get();
		ListView rows = task.getListView();
		for (int row = 0; row < 2; row++) { // start, end
			rows.performItemClick(null, row, row);
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Row 0 gets day 15 and row 1 day 15 + 16 = 31, both in month index 0; the checks
			// below build the same days with the Date constructor, whose year argument is the
			// picker's year minus 1900.
			date.updateDate(2030, 0, 15 + row * 16);
			ok(date);
		}
		rows.performItemClick(null, 2, 2); // priority
		// Row 3 of the priority list, read back below as priority 3.
		item(3);
		rows.performItemClick(null, 3, 3); // progress
		// Bar position 3 is expected to be stored as progress 75.
		find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(3);
		ok(dialog());
		task.findViewById(R.id.tasks_preference_done).performClick();
		shadowOf(act).receiveResult(sent.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());

		TaskModel t = d.getTask();
		assertEquals(new Date(130, 0, 15), t.getStart());
		assertEquals(new Date(130, 0, 31), t.getEnd());
		assertEquals(3, t.getPriority());
		assertEquals(75, t.getProgress());
		assertTrue(d.bounds.height() > height); // the task is drawn under the text
	}

	@Test
	public void attachedFileIsPaidRelativeAndOpensFromLinkMenu() throws Exception {
		// The map sits in maps/, so the file written under maps/docs/ can be stored relative to
		// it.
		File mm = open("maps/plan.mm", MAP);
		tap(node("ID_2"));
		menu(4, 0); // tools tab, attach
		assertEquals(act.getString(R.string.map_dialog_hyperlink_requires_pro_message), shadowOf(dialog()).getMessage());
		dialog().dismiss();

		// With these signatures set on the package, the same attach button starts a picker instead
		// of the pro message.
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		menu(4, 0);
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		// The picker is a chooser wrapping an ACTION_GET_CONTENT intent, so the inner intent's
		// action is checked.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File doc = write(new File(mm.getParentFile(), "docs/brief.pdf"), "%PDF");
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		// The link keeps the path from the map's folder, not from the storage root.
		assertEquals("file:docs/brief.pdf", node("ID_2").getLink());
		assertEquals("a.pdf", UriHelper.getUrlId(UriHelper.androidizeUri("/sdcard/a.pdf"))); // a link kept absolute
		// Ending the editor saves the link into plan.mm, which the second start reads back.
		ctl.pause().stop().destroy(); // saved

		start(new Intent(Host.context(), MapActivity.class).putExtra("fileName", mm.getPath()));
		tap(node("ID_2"));
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = viewer.activityInfo.name = "viewer";
		// Registers an activity for viewing PDFs, so the file link has one to resolve to.
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		ViewGroup links = ((MenuFrame) act.getRootLayout().getChildAt(1)).getTopLayout();
		assertEquals(3, links.getChildCount()); // note, file, linked node
		links.getChildAt(1).performClick();
		assertEquals(Uri.fromFile(doc), shadowOf(act).getNextStartedActivity().getData());
		links.getChildAt(0).performClick();
		assertTrue(find(dialog().getWindow().getDecorView(), EditText.class).getText().toString().contains("memo"));
		links.getChildAt(2).performClick();
		assertSame(node("ID_5"), act.getSelectedNode());
	}

	@Test
	public void relationsByTapAndDragStyledMovedAndDeleted() throws Exception {
		open("relations.mm", MAP);
		tap(node("ID_5"));
		menu(3, 0); // relations tab, add: d is the source
		tap(node("ID_1")); // the root is the target
		LinkModel tapped = map.state.getSelectedLink();
		assertEquals("ID_5>ID_1", tapped.getSourceID() + ">" + tapped.getDestinationID());

		View mv = act.getMapView();
		// Both points come from separate fresh frames, the root first, then a.
		float[] from = screen(node("ID_1").absBounds), to = screen(node("ID_2").absBounds);
		touch(mv, MotionEvent.ACTION_DOWN, from[0], from[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // long press on the root
		// As in the drag of moveByDragShiftAndSide, two moves stay at the press point before the
		// move onto a.
		touch(mv, MotionEvent.ACTION_MOVE, from[0], from[1]);
		touch(mv, MotionEvent.ACTION_MOVE, from[0], from[1]);
		touch(mv, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(mv, MotionEvent.ACTION_UP, to[0], to[1]); // dropped on a
		LinkModel link = map.state.getSelectedLink();
		assertEquals("ID_1>ID_2", link.getSourceID() + ">" + link.getDestinationID());

		menu(3, 2); // style
		ColorPickerWrapper picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerWrapper.class);
		// Switches the arrows so the start is Default and the end None, as checked below.
		ShadowDialog.getLatestDialog().findViewById(R.id.ArrowDestButton).performClick();
		// Bars 2 to 4 are hue, saturation and value: 120, 100 and 100 give the pure green
		// 0xff00ff00.
		for (int i = 0; i < 3; i++) {
			((SeekBar) picker.getChildAt(2 + i)).setProgress(i == 0 ? 120 : 100); // hue, saturation, value
		}
		picker.okButton.performClick();
		assertEquals(0xff00ff00, link.colour.intValue());
		assertEquals("Default>None", link.startArrow + ">" + link.endArrow);

		// The link's source control point; dragging its drawn graphic 40 px right must change x,
		// and undo must restore it.
		int x = link.sourcePoint.x;
		float[] cp = screen(link.sourcePoint.graphic.absBounds);
		touch(mv, MotionEvent.ACTION_DOWN, cp[0], cp[1]);
		for (int i = 1; i <= 4; i++) {
			touch(mv, MotionEvent.ACTION_MOVE, cp[0] + 10 * i, cp[1]);
		}
		touch(mv, MotionEvent.ACTION_UP, cp[0] + 40, cp[1]);
		assertNotEquals(x, link.sourcePoint.x);
		// Menu item 9 is undo; it reverts only the control-point move, leaving the link in place.
		shadowOf(act).clickMenuItem(9); // undo
		assertEquals(x, link.sourcePoint.x);

		menu(3, 1); // delete
		// Deleting asks first; ok confirms it.
		ok(dialog());
		assertFalse(map.linkStorage.getLinks().containsValue(link));
	}

	@Test
	public void zoomByKeysVolumeKeysZoomMenuAndPinch() throws Exception {
		// Set before open, so the editor started afterwards lets volume keys zoom.
		Host.prefs().edit().putBoolean("volumeZoom", true).commit();
		open("zoom.mm", MAP);
		MapView mv = act.getMapView();
		key(KeyEvent.KEYCODE_I); // zoom-in key
		// Each zoom step in these checks moves the scale by 0.1 from 1.0.
		assertEquals(1.1f, mv.getScale(), 0.001f);
		mv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1.0f, mv.getScale(), 0.001f);
		menu(6, 1); // zoom tab, in
		assertEquals(1.1f, mv.getScale(), 0.001f);
		menu(6, 3); // reset
		assertEquals(1.0f, mv.getScale(), 0.001f);
		// Gaps 20, 40 and 60 put the fingers 40, 80 and 120 px apart around x = 160; this
		// spreading pinch is expected to end at scale 1.1.
		for (int gap = 20; gap <= 60; gap += 20) { // fingers apart
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = 160 - gap;
			b.x = 160 + gap;
			a.y = b.y = 200;
			// One ACTION_MOVE with two pointers, IDs 0 and 1; the single-pointer up after the loop
			// ends the pinch.
			mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { a, b }, 0, 1, 1, 0, 0, 0, 0));
		}
		touch(mv, MotionEvent.ACTION_UP, 100, 200);
		assertEquals(1.1f, mv.getScale(), 0.001f);
	}

	@Test
	public void searchSuggestionOpensHiddenNode() throws Exception {
		open("search.mm", MAP);
		menu(6, 0); // zoom tab, quick search
		// The search text needle is the last path segment; a first row means the provider found
		// the node hidden in the folded branch.
		Cursor c = act.getContentResolver().query(Uri.parse("content://net.evvonor.license.provider.MapProvider/search_suggest_query/needle"), null, null, null, null);
		assertTrue(c.moveToFirst());
		// A search that starts a new editor has no map to search: that editor closes.
		assertTrue(Robolectric.buildActivity(MapActivity.class, new Intent(Intent.ACTION_SEARCH)).create().get().isFinishing());
		// The suggestion's intent data reaches the running editor as a new search intent.
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))));
		c.close();
		NodeModel needle = node("ID_3");
		assertSame(needle, act.getSelectedNode());
		assertTrue(needle.isVisible()); // its folded branch is opened
	}

	@Test
	public void gesturePadRunsDrawnGestureAndHelpChoice() throws Exception {
		open("gestures.mm", MAP);
		NodeModel d = node("ID_5");
		tap(d);
		menu(0, 5); // edit tab, gesture pad
		Host.until(() -> true);
		GestureSpace pad = find(act.getRootLayout(), GestureSpace.class);
		// A tap 8 px above the pad's bottom edge lands on the help line and opens the gesture help
		// dialog.
		touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2, pad.getHeight() - 8); // the help line
		touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2, pad.getHeight() - 8);
		ListView help = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.GestureHelpList);
		// The help list fills after the dialog shows, so the looper runs until it has rows.
		Host.until(() -> help.getCount() > 0);
		int row = 0;
		while (!"bold".equals(((GestureHelpActivity.NamedGesture) help.getItemAtPosition(row)).name)) {
			row++;
		}
		help.performItemClick(null, row, row);
		assertTrue(d.style.textBold);

		GestureLibrary library = GestureLibraries.fromRawResource(act, R.raw.gestures);
		library.load();
		// Replays the first stroke of the stored add_node gesture; points holds x and y in pairs.
		float[] points = library.getGestures("add_node").get(0).getStrokes().get(0).points;
		touch(pad, MotionEvent.ACTION_DOWN, points[0], points[1]);
		for (int i = 2; i < points.length; i += 2) {
			// i is always even, so i % 4 is 0 or 2, shifting every other point 2 px right.
			touch(pad, MotionEvent.ACTION_MOVE, points[i] + i % 4, points[i + 1]); // by a less steady hand
		}
		touch(pad, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
		// d had no children, so subNodes stays null until the gesture adds one.
		Host.until(() -> d.subNodes != null); // a child added
	}

	@Test
	public void shareFileImageAndTextIntents() throws Exception {
		File mm = open("share.mm", MAP);
		// Menu item 7 is share; its list rows are the file, an image and text.
		shadowOf(act).clickMenuItem(7); // share
		item(0); // the map file
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is a file URI built straight from the map's path.
		assertEquals(Uri.parse("file://" + mm.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(act).clickMenuItem(7);
		item(1); // an image of the map
		// The image chooser starts later than the click, so the looper runs until an activity has
		// been started.
		Host.until(() -> shadowOf(act).peekNextStartedActivity() != null);
		send = chosen();
		assertEquals("image/png", send.getType());
		// The shared PNG is a file that must exist and be non-empty.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("memo")); // the map's notes

		shadowOf(act).clickMenuItem(7);
		item(2); // as text
		item(0); // numbering off, indent on
		ok(dialog());
		send = chosen();
		// One leading space for the root and two more per level, with a note after the text in
		// parentheses: root at 1, a at 3 with (memo), needle at 5, d at 3.
		assertEquals(" root\n   a (memo)\n     needle\n   d\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void handedInMapsOpenAndSaveOnPauseWithBackup() throws Exception {
		File xm = write(new File(Environment.getExternalStorageDirectory(), "handed.xmmap"),
				"<ap:Map xmlns:ap=\"http://schemas.mindjet.com/MindManager/Application/2003\"><ap:OneTopic><ap:Topic>"
				+ "<ap:Text PlainText=\"start\"/></ap:Topic></ap:OneTopic></ap:Map>");
		// Opened by ACTION_VIEW with a file URI instead of the fileName extra.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(xm)));
		// The root is selected on open, so the edit key acts on it.
		key(KeyEvent.KEYCODE_E); // edit the root's text
		find(act.getRootLayout(), EditText.class).setText("renamed");
		// Pausing is enough to save the map in its own format.
		ctl.pause();
		String saved = read(xm);
		assertTrue(saved, saved.contains("ap:Map") && saved.contains("renamed")); // still MindJet XML
		// The earlier content is kept beside the file as handed.bak, so it still holds the old
		// text start.
		assertTrue(read(new File(xm.getParent(), "handed.bak")).contains("start"));

		Uri mail = Uri.parse("content://mail.example/attachment/7");
		// Registers MAP as the stream behind a content URI, so the editor reads a map that has no
		// file path of its own.
		shadowOf(Host.context().getContentResolver()).registerInputStream(mail, new ByteArrayInputStream(MAP.getBytes()));
		start(new Intent(Intent.ACTION_VIEW, mail));
		assertEquals("needle", node("ID_3").getText());
		// A map opened this way is given a file whose name begins with Attachment.
		assertTrue(map.resource.getFile().getName().startsWith("Attachment"));
	}

	@Test
	public void adBannerInFreeBuild() throws Exception {
		open("ads.mm", MAP);
		AdView ad = find(act.getRootLayout(), AdView.class);
		assertNotNull(ad);
		// The banner is found in the layout and also shown.
		assertTrue(ad.isShown());
	}
}
