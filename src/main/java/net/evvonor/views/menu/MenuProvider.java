package net.evvonor.views.menu;

import android.view.View;

import java.util.List;

/*
 * Provides a list of views currently needed so they can be added to their
 * views parent.
 */
public interface MenuProvider {
	public List<? extends View> getMenuItems();
}
