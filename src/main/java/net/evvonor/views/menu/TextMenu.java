/*
 * Gives six buttons that change the selected node's text: a colour picker, larger and smaller
 * sizes clamped between NodeStyle.TEXT_SMALL and TEXT_LARGE, and bold, italic and strike toggles.
 * Each action copies the node's style and changes one field. It passes the copy to the node
 * controller's setStyle with a StyleOptions flag that names the changed property, and the bridge's
 * cascade checkbox decides whether subnodes take the change too. The map view is then invalidated
 * to redraw; size and font-style changes also call dirty on the node controller.
 */
package net.evvonor.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.activities.StyleOptions;
import net.evvonor.command.CentreNodeCommand;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;
import net.evvonor.views.ColorPickerDialog;
import net.evvonor.views.MapView;

public class TextMenu extends BaseMenu
{
	private final Button mTextColourButton, mTextBiggerButton, mTextSmallerButton, mTextBoldButton, mTextItalicButton, mTextStrikeButton;
	
	public TextMenu( final MenuBridge menuBridge, Context context )
	{
		super( menuBridge );
		
		mTextColourButton = new Button( context );
		mTextColourButton.setBackgroundResource( R.drawable.menu_present_text_colour );
		mTextColourButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textColour(); } } );
		
		mTextBiggerButton = new Button( context );
		mTextBiggerButton.setBackgroundResource( R.drawable.menu_present_text_bigger );
		mTextBiggerButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textBigger(); } } );
		
		mTextSmallerButton = new Button( context );
		mTextSmallerButton.setBackgroundResource( R.drawable.menu_present_text_smaller );
		mTextSmallerButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textSmaller(); } } );

		mTextBoldButton = new Button( context );
		mTextBoldButton.setBackgroundResource( R.drawable.menu_present_text_bold );
		mTextBoldButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textBold(); } } );
		
		mTextItalicButton = new Button( context );
		mTextItalicButton.setBackgroundResource( R.drawable.menu_present_text_italic );
		mTextItalicButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textItalic(); } } );

		mTextStrikeButton = new Button( context );
		mTextStrikeButton.setBackgroundResource( R.drawable.menu_present_text_strike );
		mTextStrikeButton.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { textStrike(); } } );

		mViews.add( mTextColourButton );
		mViews.add( mTextBiggerButton );
		mViews.add( mTextSmallerButton );
		mViews.add( mTextBoldButton );
		mViews.add( mTextItalicButton );
		mViews.add( mTextStrikeButton );

		setButtonSizes();
	}
	
	/**
	 * Hides the soft keyboard while the picker is open and shows it again once a colour is chosen.
	 * The picker is seeded with the node's current text colour and the recent colours in
	 * App.lastTextColours.
	 */
	public void textColour()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			ColorPickerDialog.OnColorChangedListener onChange = new ColorPickerDialog.OnColorChangedListener()
			{ 
				// This runs later, when a colour is picked. eNode was captured when the dialog
				// opened, so the change goes to that node even if the selection has changed since.
				public void colorChanged(int color) 
				{  
					if ( eNode != null ) 
					{
						// The chosen colour is added to the recent list before the style is
						// applied, so the next picker offers it.
						App.addTextLastColour(color);
						boolean doSub = mMenuBridge.isCascadeChecked();
						NodeStyle style = new NodeStyle( eNode.style );
						style.textColour = color;

						StyleOptions options = new StyleOptions();
						// Marks font colour as the property being changed, as the size and style
						// actions set doFontSize and doFontStyle.
						options.doFontColour = true;
						mapActivity.getNodeController().setStyle(eNode, style, true, doSub, true, options);
						if ( doSub )
						{
							mapActivity.getMapView().invalidate();
						}
						mapActivity.getUIController().showIMM();
						mapActivity.getMapView().invalidate();
					} 
				} 
			};
			mapActivity.getUIController().hideIMM();
			Dialog colourPicker = new ColorPickerDialog( mapActivity, onChange, eNode.style.textColour, App.lastTextColours );
			mapActivity.safeShowDialog( colourPicker );
		}
	}
	
	private void textBigger()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			if ( eNode != null )
			{
				NodeStyle style = new NodeStyle( eNode.style );
				// The size rises one step, clamped at TEXT_LARGE. A node already at TEXT_LARGE
				// goes one above, then is set back, so pressing again changes nothing.
				style.textSize += 1;
				if ( style.textSize > NodeStyle.TEXT_LARGE )
				{
					style.textSize = NodeStyle.TEXT_LARGE;
				}
				// The user sees the new size before the style is applied.
				mapActivity.getUIController().showTextSize( style.textSize );
				boolean doSub = mMenuBridge.isCascadeChecked();
				StyleOptions options = new StyleOptions();
				options.doFontSize = true;
				mapActivity.getNodeController().setStyle( eNode, style, true, doSub, true, options );
				// When subnodes were restyled too, a CentreNodeCommand run through the command
				// controller re-centres the edited node.
				if ( doSub )
				{
					mapActivity.getMapView().invalidate();
					CentreNodeCommand cnc = new CentreNodeCommand( eNode );
					mapActivity.getNodeController().getCommandController().execute(cnc);			
				}
				// Marks the node controller dirty after every size change, whether or not subnodes
				// were included.
				mapActivity.getNodeController().dirty();
				mapActivity.getMapView().invalidate();
			}
		}
	}
	
	/**
	 * The mirror of textBigger: one step down, clamped at TEXT_SMALL, with the same cascade,
	 * re-centre and dirty steps.
	 */
	private void textSmaller()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		final MapView mapView = mapActivity.getMapView();
		if ( eNode != null )
		{
			NodeStyle style = new NodeStyle( eNode.style );
			style.textSize -= 1;
			if ( style.textSize < NodeStyle.TEXT_SMALL )
			{
				style.textSize = NodeStyle.TEXT_SMALL;
			}
			mapActivity.getUIController().showTextSize( style.textSize );
			boolean doSub = mMenuBridge.isCascadeChecked();
			StyleOptions options = new StyleOptions();
			options.doFontSize = true;
			mapActivity.getNodeController().setStyle( eNode, style, true, doSub, true, options );
			
			if ( doSub )
			{
				mapView.invalidate();
				CentreNodeCommand cnc = new CentreNodeCommand( eNode );
				mapActivity.getNodeController().getCommandController().execute(cnc);	
			}
			mapActivity.getNodeController().dirty();
			mapActivity.getMapView().invalidate();
		}
	}
	
	private void textBold()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			NodeStyle style = new NodeStyle( eNode.style );
			// Flips the flag on the copy, so pressing twice brings back the original setting;
			// italic and strike work the same way.
			style.textBold = !style.textBold;
			doTextStyle( style );
		}
	}
	
	private void textItalic()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			NodeStyle style = new NodeStyle( eNode.style );
			style.textItalic = !style.textItalic;
			doTextStyle( style );
		}
	}
	
	private void textStrike()
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			NodeStyle style = new NodeStyle( eNode.style );
			style.textStrike = !style.textStrike;
			doTextStyle( style );
		}
	}
	
	/**
	 * Applies a bold, italic or strike change built from the current selection. It reads the
	 * selected node again instead of taking it as a parameter, uses the shared doFontStyle flag
	 * and, unlike the size actions, does not re-centre.
	 */
	private void doTextStyle( NodeStyle style )
	{
		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( mapActivity != null && eNode != null )
		{
			if ( eNode != null )
			{
				boolean doSub = mMenuBridge.isCascadeChecked();
				StyleOptions options = new StyleOptions();
				options.doFontStyle = true;
				mapActivity.getNodeController().setStyle( eNode, style, true, doSub, true, options );
				mapActivity.getNodeController().dirty();
				mapActivity.getMapView().invalidate();
			}
		}
	}
}
