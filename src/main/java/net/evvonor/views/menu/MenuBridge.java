/*
 * The contract each menu uses to reach its host. It covers switching which menu is shown, reaching
 * the map activity, the selected node and the node, text and edit menus, and placing view lists
 * into the vertical, utility, top and mini areas. It also reads menu state such as cascade and
 * relation mode.
 */
package net.evvonor.views.menu;

import android.view.View;

import java.util.List;

import net.evvonor.activities.MapActivity;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public interface MenuBridge {
	void showMenu();
	void hideMenu();

	void showCoreMenu();
	void showCopyMenu();
	void showEditMenu();
	void showTextMenu();
	void showNodeMenu();
	void showToolsMenu();
	void showZoomMenu();
	void showGestureMenu();
	void showStylesMenu();

	MapActivity getMapActivity();
	/**
	 * Lets one menu call another's actions, as GestureMenu does with the node and text menus.
	 */
	NodeMenu getNodeMenu();
	TextMenu getTextMenu();
	EditMenu getEditMenu();

	void setVerticalMenu(List<? extends View> viewList);
	void setUtilityMenu(List<? extends View> viewList);
	void setTopMenu(List<? extends View> viewList);
	void setMiniGatewayMenu(List<? extends View> viewList);
	void setMiniMenu(List<? extends View> viewList);

	void hideCascadeMenu();
	void showCascadeMenu();
	void showRelationMenu();

	void showMiniNodeMenu(boolean lefty);
	void hideMiniNodeMenu();

	void refreshCoreSelection();

	int getVerticalWidth();
	int getHorizontalHeight();

	boolean isRelationMode();
	boolean isCascadeChecked();
	void readNode(MapModel mapModel, NodeModel node);

	void showStyles();
	/**
	 * Takes a string resource id; the menus pass R.string values.
	 */
	void showTip(int i);
	void refreshUriMenu();

	NodeModel getSelectedNode();
}
