/*
 * Shows the saved node styles as small preview buttons. buildStyleButtons reads the style list
 * from the file at App.stylePath, and buildStyles draws each style onto a clone of the selected
 * node, into a bitmap that becomes the button background. A click applies that style to the
 * selected node through a StyleCommand run by the command controller. A long click removes the
 * style, writes the list back and notifies the StyleChangeListener. saveSelectedStyle appends the
 * selected node's style the same way. Saving clears mViews, so the next getMenuItems call rebuilds
 * the buttons from the file.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evvonor.App;
import net.evvonor.NodeStyleUtil;
import net.evvonor.activities.MapActivity;
import net.evvonor.command.StyleCommand;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

public class StylesMenu extends BaseMenu implements MenuProvider
{
	/**
	 * The in-memory mirror of the style file; removal finds entries by reference, not by value.
	 */
	private ArrayList<NodeStyle> mStyles = null;
	private StyleChangeListener mOnStyleChangeListener = null;
	
	/**
	 * A blank view at least 48 pixels wide, placed first in every rebuilt list, so the menu keeps
	 * one item even when no previews are built.
	 */
	private final View mEmptyView;
	
	/**
	 * The colour painted behind each preview before the node is drawn.
	 */
	private final int mBgColour;
	
	public StylesMenu(MenuBridge menuBridge, Context context, int bgColour)
	{
		super( menuBridge );
		mStyles = new ArrayList<NodeStyle>();
		
		mEmptyView = new ImageView( context );
		mEmptyView.setMinimumWidth( 48 );
		
		mBgColour = bgColour;
	}

	public void buildStyleButtons()
    {
		mViews.clear();
		
		// A null result from the read is replaced by an empty list, so later add and remove calls
		// always have a list to work on.
		mStyles = NodeStyleUtil.read( new File( App.stylePath ) );
		if ( mStyles == null )
			mStyles = new ArrayList<NodeStyle>();
		mViews.add( mEmptyView );
		if ( mStyles != null )
		{
			mViews.addAll( buildStyles( mStyles ) );
		}
    }
	
	@Override
    public List<? extends View> getMenuItems()
    {
		// The menu rebuilds lazily, on the first call and after saveStyles has cleared mViews.
		if ( mViews == null || mViews.size() == 0 )
			buildStyleButtons();

		return super.getMenuItems();
	}
	
	public void setOnStylesChangeListener( StyleChangeListener listener )
	{
		mOnStyleChangeListener = listener;
	}

	private ArrayList<View> buildStyles( ArrayList<NodeStyle> styles )
	{
		MapActivity activity = mMenuBridge.getMapActivity();
		ArrayList<View> buttons;
		// With no node selected, no preview buttons are made and the menu holds only the empty
		// view.
		NodeModel eNode = activity.getSelectedNode();
		if ( eNode == null )
		{
			buttons = new ArrayList<View>();
		}
		else
		{
			// preview each style on a copy of the selected node
			eNode = eNode.clone(false);
			
			buttons = new ArrayList<View>();
			for ( NodeStyle style : styles )
			{
				final NodeStyle fStyle = style;
				Button button = new Button( activity.getApplicationContext() );
				int padding = App.dpiScale( 12 );
				button.setPadding( padding, padding, padding, padding );
				
				String applyText = activity.getString( R.string.map_toolbar_style_apply_node_text );
				// The one clone is reused for every style; its text and style are overwritten on
				// each pass before it is rendered.
				eNode.setText( applyText );
				eNode.setStyle( style );
				
				button.setHeight( App.dpiScale( 30 ) );
				int w = App.dpiScale( 64 ), h = App.dpiScale( 35 );
				
				// Fits the node's height to the bitmap height, less 0.10. For example, h = 35 and
				// a bounds height of 70 give 35/70 - 0.10 = 0.4.
				float scale = new Float( h ) / eNode.bounds.height() - 0.10f;
				
				Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565 );
				Canvas canvas = new Canvas();
		        canvas.setBitmap( bitmap );
		        canvas.scale(scale, scale);
		        canvas.drawColor(mBgColour);
	
		        eNode.graphic.render( canvas, scale, 0, 0 );
		        
		        Drawable drawable = new BitmapDrawable( bitmap );
				button.setHeight( h );
				button.setWidth( w );
	
				button.setBackgroundDrawable( drawable );
				// fStyle is a final copy of the loop variable, so each button's listeners act on
				// their own style.
				button.setOnClickListener( new View.OnClickListener() { public void onClick( View v ) { applyStyle( fStyle ); } } );
				button.setOnLongClickListener( new View.OnLongClickListener()
				{ 
					public boolean onLongClick( View v ) 
					{
						// The order matters: the list shrinks first, then saveStyles writes the
						// file and clears mViews, and then the listener is told, so a refetch of
						// items rebuilds from the new file.
						removeStyle( fStyle );
						saveStyles();
						refresh();
						return true; 
					} 
				} );
				buttons.add( button );
			}
		}
		return buttons;
	}
	
	protected void saveStyles()
	{
		NodeStyleUtil.save( mStyles, new File( App.stylePath ) );
		mViews.clear();
	}
	
	protected void refresh()
	{
		if ( mOnStyleChangeListener != null )
			mOnStyleChangeListener.onStylesChange();
	}
	
	protected void removeStyle( NodeStyle fStyle )
	{
		if ( mStyles != null )
		{
			MapActivity activity = mMenuBridge.getMapActivity();
			App.slightVibrate( activity.getApplicationContext() );
			
			Iterator<NodeStyle> iStyle = mStyles.iterator();
			while ( iStyle.hasNext() )
			{
				NodeStyle style = iStyle.next();
				// Only the first entry that is the exact object bound to the pressed button is
				// removed.
				if ( style == fStyle )
				{
					iStyle.remove();
					break;
				}
			}
		}
	}
	
	protected void applyStyle( final NodeStyle style )
	{
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		App.quickVibrate( mapActivity.getApplicationContext() );
		StyleCommand sc = new StyleCommand( mapActivity.getSelectedNode(), style, true );
		sc.isDirty = true;
		
		mapActivity.getNodeController().getCommandController().execute(sc);
		mapActivity.invalidateMapView();
	}
	
	public void saveSelectedStyle()
	{
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		if ( mapActivity.getSelectedNode() != null )
		{
			NodeStyle style = new NodeStyle( mapActivity.getSelectedNode().style );
			// Saving writes the file and clears mViews, and refresh then notifies the listener so
			// the new style shows up on the next rebuild.
			mStyles.add( style );
			saveStyles();
			
			mMenuBridge.showTip( R.string.menu_style_saved );

			refresh();
		}
	}
	
	public interface StyleChangeListener
	{
		public void onStylesChange();
	}
}
