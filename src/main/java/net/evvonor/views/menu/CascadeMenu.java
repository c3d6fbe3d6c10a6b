/*
 * Builds a single toggle button whose checked state is the cascade option, read through
 * isCascadeChecked. Its background swaps between a faded grayscale copy of the cascade icon when
 * off and the full-colour icon when on, and the checked-change listener drives the swap.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import net.evvonor.App;
import net.evvonor.license.R;

public class CascadeMenu extends BaseMenu implements MenuProvider {

	private final ToggleButton mCascadeButton;
    
    private final Drawable grayImage;
    private final Drawable colourImage;
	
	public CascadeMenu(MenuBridge menuBridge, Context context) {
		super(menuBridge);
		
		mCascadeButton = new ToggleButton(context);
		mCascadeButton.setChecked(false);
		
		// unchecked state shows a faded grayscale version of the icon
        Bitmap grayBitmap = App.getAsGrayScale(R.drawable.menu_cascade, context);

        // An alpha of 85 out of 255 leaves the grayscale icon about one third opaque.
        grayImage = new BitmapDrawable(context.getResources(), grayBitmap );
        ((BitmapDrawable)grayImage).setAlpha(85);
        
        // The listener is only attached further down, so the starting unchecked background has to
        // be set here.
        mCascadeButton.setBackgroundDrawable(grayImage);
        
		colourImage = context.getResources().getDrawable(R.drawable.menu_cascade);
        
        // Empty on and off labels stop the toggle from drawing its default state text over the
        // icon.
        mCascadeButton.setTextOff("");
		mCascadeButton.setTextOn("");
		mCascadeButton.setText("");
		
		
		mCascadeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		    	if(isChecked) {
		    		buttonView.setBackgroundDrawable(colourImage);
		    	} else {
			    	buttonView.setBackgroundDrawable(grayImage);		    		
		    	}
		    }
		});
		
		mViews.add(mCascadeButton);
	}
	
	public boolean isCascadeChecked() {
		return mCascadeButton.isChecked();
	}

}
