/*
 * Builds the tools menu buttons and sends each click to the map activity or the menu bridge:
 * hyperlink attach, a task editor, the styles menu, export, the quick-toolbar switch and the
 * cycling double-tap action. The double-tap action and the quick-toolbar setting live in static
 * App fields and are written to the default shared preferences on every change. getMenuItems
 * redraws the double-tap button's icon each time, from the current action's icon under a
 * translucent overlay, so the button always shows the latest choice.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import net.evvonor.App;
import net.evvonor.activities.MapActivity;
import net.evvonor.activities.TaskActivity;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.models.TaskModel;

/**
 * Tools menu; the undo button is created but not added to the shown views (undo is in the options menu).
 */
public class ToolsMenu extends BaseMenu implements MenuProvider
{
	private final Button mAttachButton, mTaskButton, mStylesButton, mMiniToolbarButton, mExportButton, mDoubleButton, mUndoButton;
	/**
	 * One toast is reused, so fast taps change its text instead of queuing a stack of toasts.
	 */
	private Toast mToast = null;

	public ToolsMenu(final MenuBridge menuBridge, Context context)
	{
		super(menuBridge);

		mAttachButton = new Button(context);
		mAttachButton.setBackgroundResource(R.drawable.menu_tools_attach);
		mAttachButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onAttachClick();
			}
		});
		

		mTaskButton = new Button(context);
		mTaskButton.setBackgroundResource(R.drawable.menu_tools_task);
		mTaskButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onTaskClick();
			}
		});

		mStylesButton = new Button(context);
		mStylesButton.setBackgroundResource(R.drawable.menu_tools_styles);
		mStylesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onStylesClick();
			}
		});

		mMiniToolbarButton = new Button(context);
		mMiniToolbarButton.setBackgroundResource(R.drawable.menu_tools_minimenu);
		mMiniToolbarButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onMiniMenuClick();
			}
		});

		mExportButton = new Button(context);
		mExportButton.setBackgroundResource(R.drawable.menu_tools_export);
		mExportButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onExportClick();
			}
		});

		mDoubleButton = new Button(context);
		mDoubleButton.setBackgroundResource(R.drawable.menu_core_add);
		mDoubleButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onDoubleClick();
			}
		});
		
		mUndoButton = new Button(context);
		mUndoButton.setBackgroundResource(R.drawable.menu_tools_undo);
		mUndoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onUndoClick();				
			}
		});

		mViews.add(mAttachButton);
		mViews.add(mStylesButton);
		mViews.add(mExportButton);

		mViews.add(mMiniToolbarButton);
							
		mViews.add(mDoubleButton);
		mViews.add(mTaskButton);

		setButtonSizes();
	}
	
	@Override
	public List<? extends View> getMenuItems() {
		BitmapDrawable bd = null;
		// The values 0, 1 and 2 pick the edit-text, add-subnode and add icons, the same three
		// values that onDoubleClick cycles through.
		switch (App.doubleTapAction) {

		case 0:
			bd = (BitmapDrawable) mMenuBridge.getMapActivity()
					.getResources()
					.getDrawable(R.drawable.menu_edit_text);
			break;
		case 1:
			bd = (BitmapDrawable) mMenuBridge.getMapActivity()
					.getResources()
					.getDrawable(R.drawable.menu_core_add_subnode);
			break;
		case 2:
			bd = (BitmapDrawable) mMenuBridge.getMapActivity()
					.getResources()
					.getDrawable(R.drawable.menu_core_add);
			break;
		}

		BitmapDrawable d = (BitmapDrawable) mMenuBridge.getMapActivity()
				.getResources()
				.getDrawable(R.drawable.menu_double_tap_overlay);

		// draw the double-tap overlay on top of the current action's icon
		Bitmap bmp = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);

		// DENSITY_NONE turns off density scaling for this bitmap, so it is not rescaled when
		// drawn.
		bmp.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		// An alpha of 170 out of 255 draws the overlay at about two thirds opacity, leaving the
		// icon below visible.
		paint.setAlpha(170);
		canvas.drawBitmap(d.getBitmap(), new Matrix(), paint);

		BitmapDrawable newBmp = new BitmapDrawable(bmp);		
		// The new drawable takes the original icon's bounds, so the button keeps the same size.
		newBmp.setBounds(bd.getBounds());
		mDoubleButton.setBackgroundDrawable(newBmp);

		return super.getMenuItems();
	}
	
	public void onTaskClick()
	{
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		NodeModel eNode = mapActivity.getSelectedNode();
		
		// With no node selected there is no task to open.
		if ( eNode == null )
		{
			return;
		}
		TaskModel task = eNode.getTask();
		// A node with no task gets one whose start and end are both the current time. It is
		// attached to the node before the editor opens.
		if ( task == null )
		{
			task = new TaskModel();
			task.setStart( new Date() );
			task.setEnd( new Date() );
			eNode.setTask( task );
		}
		
		Intent intent = new Intent( mapActivity.getApplicationContext(), TaskActivity.class );
		// Task is passed through a static field, not the intent.
		App.taskModel = task;
		// The result comes back to MapActivity under ACTIVITY_RESULT_TASKS.
		mapActivity.startActivityForResult( intent, MapActivity.ACTIVITY_RESULT_TASKS );
	}

	public void onStylesClick()
	{
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		// The styles menu opens only when doStyle returns true.
		if ( mapActivity.doStyle() )
		{
			mMenuBridge.showStylesMenu();
		}
	}

	public void onAttachClick()
	{
		MapActivity mapActivity = mMenuBridge.getMapActivity();
		final NodeModel eNode = mapActivity.getSelectedNode();
		if ( eNode != null )
		{
			mapActivity.doHyperlink( eNode );
		}		
	}

	public void onExportClick()
	{
		mMenuBridge.getMapActivity().doExport();
	}

	public void onDoubleClick()
	{	
		// Cycles the action 0, 1, 2, 0: for example, 2 becomes 3 and is reset to 0.
		App.doubleTapAction++;
		if (App.doubleTapAction > 2)
			App.doubleTapAction = 0;

		MapActivity mAct = mMenuBridge.getMapActivity();
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor edit = prefs.edit();
		// The value is stored as a string under the key doubleTapAction.
		edit.putString("doubleTapAction", (new Integer(App.doubleTapAction).toString()));
		edit.commit();
		
		// The string array is indexed by the action, so it needs entries for 0 to 2.
		String[] bStrings = mAct.getResources().getStringArray(R.array.menu_double_tap_action);
		if ( mToast == null )
		{
			mToast = Toast.makeText(mAct, bStrings[App.doubleTapAction], Toast.LENGTH_SHORT );
			mToast.show();
		}
		else
		{
			mToast.setText( bStrings[App.doubleTapAction] );
			// A null parent means the toast is no longer on screen, so it is shown again only
			// then; otherwise the visible toast just takes the new text.
			if ( mToast.getView().getParent() == null )
			{
				mToast.show();
			}
		}

		App.quickVibrate( mAct.getApplicationContext() );
		mMenuBridge.refreshCoreSelection();
	}

	public void onMiniMenuClick()
	{		
		App.quickToolbar = !App.quickToolbar;
		MapActivity act = mMenuBridge.getMapActivity();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(act);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("quickToolbar", App.quickToolbar);
		edit.commit();

		// Turning the quick toolbar on hides the main menu, shows the mini node menu on the side
		// chosen by App.lefty and shows a tip. Turning it off shows a tip and hides only the mini
		// menu.
		if (App.quickToolbar)
		{
			mMenuBridge.hideMenu();
			mMenuBridge.showMiniNodeMenu( App.lefty );
			mMenuBridge.showTip(R.string.menu_quick_toolbar_enabled);
		} 
		else
		{
			mMenuBridge.showTip(R.string.menu_quick_toolbar_disabled);
			mMenuBridge.hideMiniNodeMenu();
		}
	}

	public void onUndoClick() {
		MapActivity mapAct = mMenuBridge.getMapActivity();
		mapAct.getUIController().doUndo();
	}
}
