/*
 * Common base for the menus: it holds the bridge to the menu host and the view list that each
 * subclass fills in its constructor.
 */
package net.evvonor.views.menu;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMenu implements MenuProvider {

	protected final MenuBridge mMenuBridge;
	protected final ArrayList<View> mViews;

	public BaseMenu(MenuBridge menuBridge) {
		mMenuBridge = menuBridge;
		mViews = new ArrayList<View>();

	}

	protected void setButtonSizes() {

	}

	@Override
	public List<? extends View> getMenuItems() {
		// Returns the list itself, not a copy.
		return mViews;
	}
}
