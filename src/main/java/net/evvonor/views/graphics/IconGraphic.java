/*
 * Lays out and draws a node's icons in one row. Stock icons come first, for a link, a note and a
 * task's progress and priority, then the style's named icons. caleRect sets the row's width from
 * the icon count, and draw places each icon in the next slot from bounds.left, so the caller must
 * set bounds. Every icon is offset vertically by the same amount, computed from the note bitmap's
 * height.
 */
package net.evvonor.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;

import net.evvonor.App;
import net.evvonor.UriHelper;
import net.evvonor.models.NodeModel;

public class IconGraphic {
	
	public boolean doDraw = false;
	
	private Paint mPaint;
	private int dy;
	private int iconSlot;
	
	/**
	 * Per-icon gap and width in density-scaled pixels, set in the constructor.
	 */
	public int ICON_SPACING = 0;
	public int ICON_WIDTH = 0;
	
	public Rect bounds;
	public NodeModel node;
	
	public IconGraphic(NodeModel node) {
		this.node = node;
		bounds = new Rect();
		
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff3333ff);
		mPaint.setStrokeWidth(1f);
		
		ICON_SPACING = App.dpiScale(3);
		ICON_WIDTH = App.dpiScale(16);
	}
	
	public void caleRect() {
		int count = countStock();
		if (node.style.icons != null) count += node.style.icons.size();
		
		// Each icon takes its width plus one spacing: four icons at 16 and 3 give 76.
		int iWidth = Math.round((ICON_WIDTH*count)+(ICON_SPACING*count));
		
		// Only the right edge changes; the caller sets the other edges.
		bounds.right = bounds.left+iWidth;
	}
    
    public void draw(Canvas c) {
    	
    	Bitmap iconBitmap = null;
    	// Centres icons in the node's height: a 40-pixel node and a 16-pixel bitmap give dy = 12.
    	dy = (node.bounds.height()-App.noteBitmap.getHeight())/2;
    	// drawIcon advances iconSlot, so icons go left to right in call order: link, note, task progress,
    	// priority, then style icons.
    	iconSlot = 0;
    	drawStock(c);
    	
    	if (node.style.icons != null) {
    		Iterator<String> it = node.style.icons.iterator();
    		while (it.hasNext()) {
    			iconBitmap = App.icons.get(it.next());
    			// An unknown name falls back to missingBitmap, so every style icon still fills a
    			// slot.
    			if (iconBitmap == null) iconBitmap = App.missingBitmap;
    			drawIcon(c, iconBitmap);
    		}
    	}

    }

    /**
     * A task reserves two slots, one for progress and one for priority.
     */
    private int countStock() {
    	int i = 0;
    	if (node.hasNote()) i++;
		if (node.getLink() != null) i++;
		if (node.getTask() != null) i+=2;
		return i;
    }
    
	private void drawStock(Canvas c) {
		
		Bitmap iconBitmap = null;
    	if (node.getLink() != null) {
    		iconBitmap = getHyperlinkIcon();
    		drawIcon(c, iconBitmap);
    	}
    	if (node.hasNote()) {
    		iconBitmap = App.icons.get("internal_note");
    		drawIcon(c, iconBitmap);
    	}

    	if (node.getTask() != null) {

    		// progress
    		int pr = node.getTask().getProgress();

    		// Progress is grouped into quarters: 60 picks the 50 icon, and 100 or more picks the
    		// 100 icon; a negative value draws nothing and takes no slot.
    		if (pr >= 0 && pr < 25) {
    			iconBitmap = App.icons.get("internal_task_progress_0");
    			this.drawIcon(c, iconBitmap);
    		} else if (pr >= 25 && pr < 50) {
    			iconBitmap = App.icons.get("internal_task_progress_25");
    			this.drawIcon(c, iconBitmap);
    		} else if (pr >= 50 && pr < 75) {
    			iconBitmap = App.icons.get("internal_task_progress_50");
    			this.drawIcon(c, iconBitmap);
    		} else if (pr >= 75 && pr < 100) {
    			iconBitmap = App.icons.get("internal_task_progress_75");
    			this.drawIcon(c, iconBitmap);
    		} else if (pr >= 100) {
    			iconBitmap = App.icons.get("internal_task_progress_100");
    			this.drawIcon(c, iconBitmap);
    		}

    		// priority
    		switch (node.getTask().getPriority()) {
    		case 1:
    			iconBitmap = App.icons.get("full-1");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 2:
    			iconBitmap = App.icons.get("full-2");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 3:
    			iconBitmap = App.icons.get("full-3");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 4:
    			iconBitmap = App.icons.get("full-4");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 5:
    			
    			iconBitmap = App.icons.get("full-5");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 6:
    			iconBitmap = App.icons.get("full-6");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 7:
    			iconBitmap = App.icons.get("full-7");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 8:
    			iconBitmap = App.icons.get("full-8");
    			this.drawIcon(c, iconBitmap);
    			break;
    		case 9:
    			iconBitmap = App.icons.get("full-9");
    			this.drawIcon(c, iconBitmap);
    			break;
    		}
    	}    
	}
    	
	private Bitmap getHyperlinkIcon() {

		Bitmap iconBitmap = null;
		
		// Web and email links get their own icons; content and file URIs are further split by data
		// type, and anything else gets the generic hyperlink icon.
		switch (UriHelper.identify(node.getLink())) {
		case WEB:
			iconBitmap = App.icons.get("internal_web");
			break;
		case EMAIL:
			iconBitmap = App.icons.get("internal_mail");
			break;
		case CONTENT:
		case FILE:
			switch (UriHelper.identifyUriDatatype(node.getLink())) {
			case IMAGE:
				iconBitmap = App.icons.get("internal_image");
				break;
			case AUDIO:
				iconBitmap = App.icons.get("internal_audio");
				break;
			case MINDMAP:
				iconBitmap = App.icons.get("internal_mindmap");
				break;
			default:
				iconBitmap = App.icons.get("internal_hyperlink");
				break;
			}
			break;
		default:
			iconBitmap = App.icons.get("internal_hyperlink");
		}
		return iconBitmap;
	}

	private void drawIcon(Canvas c, Bitmap iconBitmap) {
		// Matching the canvas density keeps drawBitmap from rescaling the icon.
		iconBitmap.setDensity(c.getDensity());
		// Slot n starts at bounds.left + n × (spacing + width); with 3 and 16, slot 2 starts at
		// left + 38.
		c.drawBitmap(iconBitmap,bounds.left+(iconSlot*(ICON_SPACING+ICON_WIDTH)), bounds.top+dy, mPaint);
		iconSlot++;
	}
}
