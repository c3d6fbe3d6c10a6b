/*
 * A menu with a single button. A click on it calls onSaveStyle on the handler passed to the
 * constructor, so the owner decides how the current style is saved.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.license.R;

public class StyleUtilMenu extends BaseMenu implements MenuProvider
{
	private final Button mSaveStyleButton;
	private final OnSaveStyleHandler mSaveStyleHandler;
	
	public StyleUtilMenu( MenuBridge menuBridge, Context context, OnSaveStyleHandler onSaveHandler )
	{
		super( menuBridge );

		mSaveStyleButton = new Button( context );
		mSaveStyleButton.setBackgroundResource( R.drawable.menu_util_save_style );
		mSaveStyleButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { onSaveStyleClick(); } } );
		// The button enters the menu through the inherited mViews list, which the other menus also
		// fill with their buttons.
		mViews.add( mSaveStyleButton );
		
		mSaveStyleHandler = onSaveHandler;
	}
	
	private void onSaveStyleClick()
	{
		// The handler is read only at click time, so a null handler fails on the first click
		// rather than at construction.
		mSaveStyleHandler.onSaveStyle();
	}
	
	public interface OnSaveStyleHandler
	{
		public void onSaveStyle();
	}
}
