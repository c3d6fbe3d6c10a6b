/*
 * Robolectric tests that open the map editor on a small map file and check delete with undo,
 * shifting, expand-all undo and long press. Before each test a five-node map is written: root with
 * children a (ID_2) and d (ID_5), b (ID_3) under a, c (ID_4) under b, and one arrow link from a to
 * d. The editor is built with that file's path and the tests wait until its root node exists, then
 * share the map and command controller fields.
 */
package net.evvonor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.io.FileWriter;

import net.evvonor.App;
import net.evvonor.Host;
import net.evvonor.controllers.CommandController;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Editor faults on paths the editing job tests do not take. */
@RunWith(RobolectricTestRunner.class)
public class MapEditorFaultsTest {
	private MapActivity act;
	private MapModel map;
	private CommandController cc;

	@Before
	public void open() throws Exception {
		Host.mount();
		Host.prefs().edit().putBoolean("eulaAccepted", true).commit();
		File f = new File(Environment.getExternalStorageDirectory(), "faults.mm");
		FileWriter w = new FileWriter(f);
		// The single arrow link from ID_2 to ID_5 lets the delete test check links are removed and
		// restored.
		w.write("<map version=\"0.9.0\"><node ID=\"ID_1\" TEXT=\"root\">"
				+ "<node ID=\"ID_2\" TEXT=\"a\" POSITION=\"right\"><arrowlink DESTINATION=\"ID_5\"/>"
				+ "<node ID=\"ID_3\" TEXT=\"b\"><node ID=\"ID_4\" TEXT=\"c\"/></node></node>"
				+ "<node ID=\"ID_5\" TEXT=\"d\" POSITION=\"right\"/></node></map>");
		w.close();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("fileName", f.getPath());
		act = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		// Waits until loading has produced a map with a root node, before the fields are taken
		// from it.
		Host.until(() -> act.getNodeController().getMapModel() != null
				&& act.getNodeController().getMapModel().getRootNode() != null);
		map = act.getNodeController().getMapModel();
		cc = act.getNodeController().getCommandController();
	}

	private NodeModel node(String id) {
		return map.getNode(id);
	}

	private Menu menu() {
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu is run too, so item titles and enabled states reflect the current
		// undo history.
		act.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void deleteDialogRemovesNodeAndUndoRestoresLinksOnce() {
		NodeModel a = node("ID_2");
		act.selectNode(a);
		// Removing asks for confirmation; the node goes only after the positive button.
		act.onRemoveButtonClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(map.getRootNode().subNodes.contains(a));
		// Deleting a also removes its outgoing link, so ID_5 has no incoming links.
		assertTrue(map.linkStorage.getLinksFromDestination("ID_5").isEmpty());
		// Menu item 0 is undo, titled after the last command.
		assertEquals(act.getString(R.string.undo_remove), menu().getItem(0).getTitle().toString());
		assertTrue(menu().getItem(0).isEnabled());

		act.getUIController().doUndo();
		assertTrue(map.getRootNode().subNodes.contains(a));
		// Undo restores the link exactly once: one link from ID_2 and one to ID_5.
		assertEquals(1, map.linkStorage.getLinks("ID_2").size());
		assertEquals(1, map.linkStorage.getLinksFromDestination("ID_5").size());
	}

	@Test
	public void shiftIsOneUndoAndCollapseUndoKeepsBranches() {
		NodeModel a = node("ID_2"), b = node("ID_3"), dNode = node("ID_5");
		int before = cc.getHistory("default").size();
		// A shift adds exactly one entry to the "default" history, and undo removes it.
		assertTrue(act.getNodeController().shiftUp(dNode));
		assertEquals(before + 1, cc.getHistory("default").size());
		// d moves from index 1 to 0 among root's children, ahead of a.
		assertEquals(0, map.getRootNode().subNodes.indexOf(dNode));
		cc.undo();
		assertEquals(1, map.getRootNode().subNodes.indexOf(dNode));
		assertEquals(before, cc.getHistory("default").size());

		b.pDock.collapsed = true; // a expanded, its branch b collapsed
		act.onOptionsItemSelected(menu().getItem(6)); // expand all
		assertFalse(b.pDock.collapsed);
		// One undo brings back each node's own collapsed state: a stays expanded and b collapses
		// again.
		cc.undo();
		assertFalse(a.pDock.collapsed);
		assertTrue(b.pDock.collapsed);
	}

	@Test
	public void longPressRunsLongPressAction() {
		App.doubleTapAction = 0;
		// Static App settings, so they hold for this editor's gestures.
		App.longPressAction = 1; // add a child node
		NodeModel b = node("ID_3");
		act.selectNode(b);
		act.getMenuManager().showMenu();
		act.onLongPress(b);
		// b had one child (c), so two children means one was added.
		assertEquals(2, b.subNodes.size());
	}
}
