package net.evvonor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import net.evvonor.App;
import net.evvonor.Host;
import net.evvonor.NodeStyleUtil;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.views.ColorPickerWrapper;
import net.evvonor.views.MapView;
import net.evvonor.views.menu.MenuFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Editor jobs, driven through the editor's menu buttons, keys, touches and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
	// root > a (right) > b; root > c (right); root > d (left)
	private static final String MAP = "<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"root\">"
			+ "<node ID=\"ID_2\" TEXT=\"a\" POSITION=\"right\"><node ID=\"ID_3\" TEXT=\"b\"/></node>"
			+ "<node ID=\"ID_4\" TEXT=\"c\" POSITION=\"right\"/><node ID=\"ID_5\" TEXT=\"d\" POSITION=\"left\"/></node></map>";
	private ActivityController<MapActivity> ctl;
	private MapActivity act;
	private MapModel map;
	private MapView view;
	private File file;
	private NodeModel root, a, b, c, d;

	/**
	 * Puts the map in the map folder and opens it: from its row in the list, or as its home-screen
	 * shortcut does (extra "fileName").
	 */
	private void open(boolean fromList) throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the menu's gallery selects in layout
		Host.mount();
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		file = new File(Environment.getExternalStorageDirectory(), "mindmaps/jobs.mm");
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(MAP);
		w.close();
		Intent intent = new Intent(Host.context(), MapActivity.class).putExtra("fileName", file.getPath());
		if (fromList) {
			Activity list = Host.startList();
			ListView rows = Host.mapList(list);
			for (int i = 1; i < rows.getCount(); i++) {
				if (((ResourceModel) rows.getItemAtPosition(i)).getFile().equals(file)) {
					rows.performItemClick(null, i, i);
				}
			}
			intent = shadowOf(list).getNextStartedActivityForResult().intent;
		}
		ctl = Robolectric.buildActivity(MapActivity.class, intent).setup();
		act = ctl.get();
		Host.until(() -> act.getNodeController().getMapModel() != null);
		map = act.getNodeController().getMapModel();
		view = act.getMapView();
		root = map.getNode("ID_1");
		a = map.getNode("ID_2");
		b = map.getNode("ID_3");
		c = map.getNode("ID_4");
		d = map.getNode("ID_5");
		frame();
	}

	@After
	public void realSpinner() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Paints one frame of the map view, which lays the map out. */
	private void frame() {
		idle();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private float sx(float mapX) {
		return (mapX + view.getX()) * view.getScale();
	}

	private float sy(float mapY) {
		return (mapY + view.getY()) * view.getScale();
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger tap on the node as drawn. */
	private void tap(NodeModel n) {
		frame();
		touch(MotionEvent.ACTION_DOWN, sx(n.absBounds.centerX()), sy(n.absBounds.centerY()));
		touch(MotionEvent.ACTION_UP, sx(n.absBounds.centerX()), sy(n.absBounds.centerY()));
		frame();
	}

	/** A key press and release on the map view, with meta state such as KeyEvent.META_ALT_ON. */
	private void key(int code, int meta) {
		long t = SystemClock.uptimeMillis();
		view.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
		view.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
		frame();
	}

	/** Opens the editor menu, picks core tab tab (0 edit, 1 text, 2 node, 4 tools, 5 copy) and taps its button. */
	private void button(int tab, int index) {
		MenuFrame frame = (MenuFrame) act.getRootLayout().getChildAt(1);
		act.getMenuManager().showMenu();
		frame();
		act.getMenuManager().setCoreSelection(tab);
		frame();
		frame.getVerticalLayout().getChildAt(index).performClick();
		frame();
	}

	/** The node text editor: types text and presses Enter. */
	private void type(String text) {
		EditText edit = act.getUIController().getNodeText();
		edit.setText(text);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		frame();
	}

	private Menu menu() {
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The colour picker's content; bars at 2-4, the recent colours at 5. */
	private ColorPickerWrapper picker() {
		return (ColorPickerWrapper) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private void pickRecent(int index) {
		ColorPickerWrapper w = picker();
		idle();
		View swatch = ((ViewGroup) w.getChildAt(5)).getChildAt(index);
		assertEquals(App.dpiScale(36), swatch.getHeight()); // laid out at its own size, so it can be seen and tapped
		swatch.performClick();
		w.okButton.performClick();
		frame();
	}

	@Test
	public void addChildAndSibling() throws Exception {
		open(false);
		tap(a);
		button(0, 2); // add sub-node
		type("child");
		assertEquals("child", a.subNodes.get(1).getText());
		NodeModel child = a.subNodes.get(1);
		tap(child);
		key(KeyEvent.KEYCODE_ENTER, 0); // new sibling
		type("sib");
		assertEquals(3, a.subNodes.size());
		assertEquals("sib", a.subNodes.get(2).getText());

		ctl.pause();
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(saved.contains("TEXT=\"child\"") && saved.contains("TEXT=\"sib\""));
	}

	@Test
	public void renameByKeyAndTapAway() throws Exception {
		open(false);
		tap(c);
		key(KeyEvent.KEYCODE_E, 0); // edit the node's text
		act.getUIController().getNodeText().setText("renamed");
		tap(d); // a tap on the map ends the edit
		assertEquals("renamed", c.getText());
		assertFalse(act.getUIController().isEditMode());
	}

	@Test
	public void deleteKeyAsksFirst() throws Exception {
		open(false);
		tap(c);
		key(KeyEvent.KEYCODE_DEL, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(root.subNodes.contains(c));
		key(KeyEvent.KEYCODE_DEL, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.map_dialog_delete_title), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(root.subNodes.contains(c));
		assertSame(a, map.state.getSelectedNode());
	}

	@Test
	public void undoItemNamesLastAction() throws Exception {
		open(false);
		assertFalse(menu().getItem(0).isEnabled());
		tap(a);
		key(KeyEvent.KEYCODE_B, 0); // bold
		key(KeyEvent.KEYCODE_SPACE, 0); // collapse
		assertTrue(a.style.textBold && a.pDock.collapsed);
		assertEquals(act.getString(R.string.undo_collapse), menu().getItem(0).getTitle().toString());
		act.onOptionsItemSelected(menu().getItem(0));
		assertFalse(a.pDock.collapsed);
		assertEquals(act.getString(R.string.undo_style), menu().getItem(0).getTitle().toString());
		act.onOptionsItemSelected(menu().getItem(0));
		assertFalse(a.style.textBold);
		Menu after = menu();
		assertEquals(act.getString(R.string.undo_nothing), after.getItem(0).getTitle().toString());
		assertFalse(after.getItem(0).isEnabled());
	}

	@Test
	public void selectAndNavigate() throws Exception {
		open(false);
		tap(c);
		assertSame(c, map.state.getSelectedNode());
		key(KeyEvent.KEYCODE_W, 0); // up
		assertSame(a, map.state.getSelectedNode());
		key(KeyEvent.KEYCODE_S, 0); // right
		assertSame(b, map.state.getSelectedNode());
		frame(); // the selected node is centred on the next frame
		assertEquals(b.absBounds.centerX(), view.getViewport().centerX(), 2);
		assertEquals(b.absBounds.centerY(), view.getViewport().centerY(), 2);
		key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		assertSame(a, map.state.getSelectedNode());
		key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertSame(c, map.state.getSelectedNode());
		for (int i = 0; i < 4; i++) {
			view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
		}
		assertSame(a, map.state.getSelectedNode());
	}

	@Test
	public void moveByDragShiftAndSide() throws Exception {
		open(false);
		tap(a);
		button(5, 4); // shift down
		assertSame(c, a.getUp());
		key(KeyEvent.KEYCODE_W, KeyEvent.META_ALT_ON); // shift up
		assertSame(c, a.getDown());
		key(KeyEvent.KEYCODE_W, KeyEvent.META_ALT_ON); // at the top: to the other side
		assertSame(root.sDock, a.dock);

		// long press on c, drag its ghost onto the right half of d, let go: c joins d's side
		act.getMenuManager().hideMenu();
		frame();
		float x = sx(c.absBounds.centerX()), y = sy(c.absBounds.centerY());
		float dx = (d.absBounds.right - 8) - (c.absBounds.left - 20), dy = (d.absBounds.top + 4) - (c.absBounds.top - 20);
		touch(MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = -1; i <= 4; i++) { // the first two moves only set the start
			touch(MotionEvent.ACTION_MOVE, x + dx * Math.max(i, 0) / 4, y + dy * Math.max(i, 0) / 4);
		}
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		frame();
		assertSame(root, c.parentNode);
		assertSame(root.sDock, c.dock);
	}

	@Test
	public void cutCopyPasteBranch() throws Exception {
		open(false);
		tap(c);
		button(5, 0); // cut
		assertFalse(root.subNodes.contains(c));
		tap(a);
		button(5, 2); // paste
		assertSame(a, c.parentNode);
		key(KeyEvent.KEYCODE_C, KeyEvent.META_ALT_ON); // copy a with b and c
		tap(d);
		key(KeyEvent.KEYCODE_V, KeyEvent.META_ALT_ON); // paste
		NodeModel copy = d.subNodes.get(0);
		assertEquals("a", copy.getText());
		assertEquals("b", copy.subNodes.get(0).getText());
		assertEquals("c", copy.subNodes.get(1).getText());
		assertNotSame(a, copy);
		assertSame(root, a.parentNode);
	}

	@Test
	public void collapseAndExpand() throws Exception {
		open(false);
		tap(a);
		key(KeyEvent.KEYCODE_SPACE, 0);
		assertTrue(a.pDock.collapsed);
		assertFalse(b.isVisible());
		key(KeyEvent.KEYCODE_SPACE, 0);
		assertTrue(b.isVisible());
		shadowOf(act).clickMenuItem(16); // collapse all
		assertFalse(b.isVisible());
		assertSame(root, map.state.getSelectedNode());
		shadowOf(act).clickMenuItem(15); // expand all
		assertTrue(b.isVisible());
	}

	@Test
	public void textStyleAndColour() throws Exception {
		open(false);
		int size = a.style.textSize;
		tap(a);
		button(1, 3); // bold
		button(1, 4); // italic
		button(1, 5); // strike
		button(1, 1); // bigger
		button(1, 1);
		button(1, 2); // smaller
		assertTrue(a.style.textBold && a.style.textItalic && a.style.textStrike);
		assertEquals(size + 1, a.style.textSize);

		button(1, 0); // text colour: the picker, set to pure green on its bars
		ColorPickerWrapper w = picker();
		((SeekBar) w.getChildAt(2)).setProgress(120);
		((SeekBar) w.getChildAt(3)).setProgress(100);
		((SeekBar) w.getChildAt(4)).setProgress(100);
		w.okButton.performClick();
		assertEquals(0xff00ff00, a.style.textColour);
		tap(c); // c takes the same colour from the recent colours
		button(1, 0);
		pickRecent(App.lastTextColours.indexOf(0xff00ff00));
		assertEquals(0xff00ff00, c.style.textColour);
	}

	@Test
	public void nodeStyleAutoStyleAndBackground() throws Exception {
		open(false);
		int recent = App.lastNodeColours.get(0);
		tap(a);
		button(2, 0); // node colour, from the recent colours
		pickRecent(0);
		assertEquals(recent, a.style.colour);
		int graphic = a.style.graphic;
		button(2, 1); // next node graphic
		assertNotEquals(graphic, a.style.graphic);

		shadowOf(act).clickMenuItem(4); // auto-style
		assertEquals(1, root.style.graphic);
		assertEquals(0, a.style.graphic);
		assertEquals(3, b.style.graphic);
		shadowOf(act).clickMenuItem(12); // background colour
		pickRecent(1);
		assertEquals((int) App.lastNodeColours.get(1), map.style.bgColour);
	}

	@Test
	public void savedStylesAreProAndPersist() throws Exception {
		open(true);
		tap(a);
		button(4, 1); // styles: the free build offers pro
		assertEquals(act.getString(R.string.map_dialog_hyperlink_requires_pro_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo("net.evvonor.license").signatures =
				new Signature[] { new Signature("0102") };
		File styles = new File(App.stylePath);
		int saved = NodeStyleUtil.read(styles).size();
		key(KeyEvent.KEYCODE_B, 0); // a bold, then saved as a style
		MenuFrame frame = (MenuFrame) act.getRootLayout().getChildAt(1);
		button(4, 1);
		frame.getCascadeLayout().getChildAt(0).performClick(); // save the node's style
		frame();
		assertEquals(saved + 1, NodeStyleUtil.read(styles).size());
		assertTrue(NodeStyleUtil.read(styles).get(saved).textBold);

		tap(c); // c takes the saved style from its button
		assertFalse(c.style.textBold);
		LinearLayout column = frame.getVerticalLayout();
		column.getChildAt(column.getChildCount() - 1).performClick();
		assertTrue(c.style.textBold);
	}
}
