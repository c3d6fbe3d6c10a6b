/*
 * Lays out two LinearLayout children along the bottom edge of a RelativeLayout: the main layout
 * from getLayout and the gateway layout from getGatewayLayout. setMode decides which side each
 * child hugs. It does this only by posting a Runnable that later builds fresh layout params on the
 * UI thread. getSpacing and getSpacingOffset derive pixel values from the default display's width
 * and the main layout's last measured width, and refresh the cached display size on every call.
 * The main layout reports its positive size changes back to the frame, which keeps them as the
 * last known width and height.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MiniMenuFrame extends RelativeLayout
    {
    /**
     * Placement modes read by setMargins; any other value leaves both children aligned only to the
     * bottom edge.
     */
    public static final int CENTRE = 0;
    public static final int CENTRE_LEFT = 1;
    public static final int CENTRE_RIGHT = 2;

    private final LinearLayout mMiniLayout;
    private final LinearLayout mGatewayLayout;
    private RelativeLayout.LayoutParams mMiniLayoutParams;
    private RelativeLayout.LayoutParams mMiniGatewayParams;
    
    private int mDisplayWidth;
    private int mDisplayHeight;
    
    private int mMode = CENTRE;
    
    /**
     * Last positive size the main layout reported through onSizeChanged; both stay 0 until the
     * first real measure.
     */
    private int mOldLayoutWidth  = 0;
    private int mOldLayoutHeight = 0;
	

    public MiniMenuFrame(Context context)
        {	
    	super(context);

    	// Subclassed inline so the frame hears about the main layout's size; a 0 width or height,
    	// as reported before the first measure, is not passed on.
    	mMiniLayout = new LinearLayout(context)
    	    {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh)
                {
                super.onSizeChanged(w, h, oldw, oldh);
                
                if (w > 0 && h > 0)
                    onMiniLayoutSizeChanged(w, h);
                }
    	    };

    	mGatewayLayout = new LinearLayout(context);
    	
    	mMiniLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	mMiniGatewayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	// setMargins only posts its work, so the addView calls below first attach the children
    	// with the plain WRAP_CONTENT params.
    	setMode(CENTRE);
    	
    	addView(mMiniLayout, mMiniLayoutParams);
    	addView(mGatewayLayout, mMiniGatewayParams);
        }

    private void onMiniLayoutSizeChanged(int w, int h)
        {
        if (w != mOldLayoutWidth || h != mOldLayoutHeight)
            {
            mOldLayoutWidth  = w;
            mOldLayoutHeight = h;	
            }
        }
    
    public void setMode(final int mode)
    	{
    	setMargins(mode);
    	}
    
    public void setMargins(final int mode)
    	{
    	int spacing = getSpacing();
    	int spacingOffset = getSpacingOffset();
    	int layoutWidth = mMiniLayout.getMeasuredWidth();

		// Layout params are replaced on the UI thread once the current layout pass is done
		Runnable resizer = new Runnable()
    		{
            public void run ()
            	{
    	    	// New params objects on every run, because addRule adds to the rules already held.
    	    	// Reusing the old ones would, for example, keep CENTER_HORIZONTAL after a switch
    	    	// to CENTRE_LEFT.
    	    	mMiniLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	    	mMiniGatewayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	    	
		    	mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    	
		    	// CENTRE centres the main layout and puts the gateway at the left; CENTRE_LEFT and
		    	// CENTRE_RIGHT pin the main layout to that side and the gateway to the opposite
		    	// one.
		    	switch(mode)
		    		{
		    		case CENTRE:
				    	mMiniLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    	mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    			break;
		    			
		    		case CENTRE_LEFT:
				    	mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				    	mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		    			break;

		    		case CENTRE_RIGHT:
				    	mMiniLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    	mMiniGatewayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		    			break;
		    			
		    		default:
		    			break;
		    		}
				
		    	mMiniLayout.setLayoutParams(mMiniLayoutParams);
		    	mGatewayLayout.setLayoutParams(mMiniGatewayParams);
            	}
    		};
		post(resizer);
    	}
    
    public LinearLayout getLayout()
    	{
    	return mMiniLayout;
    	}
    
    public LinearLayout getGatewayLayout()
    	{
    	return mGatewayLayout;
    	}

    /**
     * Example on a 1080-pixel display, so centreX is 540. A measured width of 400 gives spacing 70
     * and layoutWidth 470; that is not past the centre, so the offset is min(540, 470) = 470. A
     * measured width of 600 gives spacing 20 and layoutWidth 620, so the offset is 540 - 80 = 460,
     * and it shrinks as the layout spills past the middle.
     */
    public int getSpacingOffset()
    	{
    	getScreenDimensions(getContext());
		int centreX = mDisplayWidth / 2;
		int layoutWidth = mMiniLayout.getMeasuredWidth();
		int thisSpacing = getSpacing();
		layoutWidth += thisSpacing;
		int spacingOffset = 0;

		if (layoutWidth > centreX)
			spacingOffset = centreX - (layoutWidth - centreX);	
		else
			spacingOffset = Math.min(centreX, layoutWidth);
		
		return spacingOffset;
    	}
    
    public int getSpacing()
    	{
    	getScreenDimensions(getContext());

		int centreX = mDisplayWidth / 2;
		
    	// requestLayout only schedules a new measure, so getMeasuredWidth below still returns the
    	// previous measure, which is 0 before the layout has ever been measured.
    	mMiniLayout.requestLayout();
		int layoutWidth = mMiniLayout.getMeasuredWidth();
		// Half the room between the screen centre and the layout's width, floored at MIN_GAP. With
		// centreX 540 and width 0 this is 270, and any layout wider than 500 gets 20.
		int spacing = (centreX - layoutWidth) / 2;
		final int MIN_GAP = 20;
		
		spacing = Math.max(spacing, MIN_GAP);
	
		return spacing;
    	}
	
	private void getScreenDimensions(Context context)
    	{
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
    	Display d = wm.getDefaultDisplay();
    	
    	mDisplayWidth = d.getWidth();
		mDisplayHeight = d.getHeight();
    	}
    }
