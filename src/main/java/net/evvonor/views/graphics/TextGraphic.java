package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;

import net.evvonor.App;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeStyle;

/**
 * Measures a node's text into wrapped display lines and draws them into the node's absolute
 * bounds.
 */
public class TextGraphic extends Graphic {

	// the node whose text is drawn
	public NodeModel node;
	
	// the text drawing part of the operation
	public Paint mPaint;
	
	// node text split into display lines
	private String[] displayText;
	
	private static final int NOTE_SPACE = App.dpiScale(16);
	public static int MULTILINE_SPACING = App.dpiScale(4);

	
	public TextGraphic(NodeModel node) {
		super();
		this.node = node;
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		mPaint.setSubpixelText(true);	
		// The style sets the text colour, so the fixed colour set below replaces it until
		// applyStyle is called again.
		applyStyle(node.style);
		mPaint.setTypeface(Typeface.DEFAULT);	
		
		// set target information
		this.mPaint.setColor(0xff333333);
		this.bounds = new Rect();
		this.absBounds = new Rect();
	}

	public void applyStyle(NodeStyle style) {
		this.mPaint.setFakeBoldText(style.textBold);
		this.mPaint.setStrikeThruText(style.textStrike);
		this.mPaint.setTextSize(App.dpiScale(style.textSize));
		this.mPaint.setColor(style.textColour);
		if(style.textItalic) {
			this.mPaint.setTextSkewX((float)-0.25);
		} else {
			this.mPaint.setTextSkewX((float)0.0);
		}
	}
	
	/**
	 * Grows bounds from its current left/top to fit every display line, plus note space, leaving
	 * left and top unchanged.
	 */
	public void caleRect() {
		Rect newBounds = new Rect();

		this.setDiplayText();
		// initialise bounds.
		this.bounds.right = bounds.left;
		this.bounds.bottom = bounds.top;

		for(int i = 0; i < this.displayText.length; i++) {
			String measure = this.displayText[i];

			// don't want to accidently do get bounds of empty 
			if(this.displayText[i].length() == 0) {
				// An empty line would measure as zero height, so a single character stands in to
				// keep blank lines occupying a row.
				measure = "a";
			}

			mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
			// reapply the node text colour
			mPaint.setColor(node.style.textColour);
			int width = newBounds.width() + App.dpiScale(2);

			// Subtracting the descent keeps only the part above the baseline, matching the
			// baseline steps used in draw.
			int height = newBounds.height() - (newBounds.bottom);

			if(width > bounds.width()) {
				// width is additional to left offset.
				bounds.right = bounds.left + width;
			}
			bounds.bottom += height;
		}
		
		// Spacing goes only between lines, so three lines add two MULTILINE_SPACING gaps, plus one
		// scaled pixel.
		bounds.bottom += (MULTILINE_SPACING * (displayText.length - 1)) + App.dpiScale(1);
		if(node.hasNote()) {		
			// leave room for the note icon
			bounds.right += NOTE_SPACE;
		}
		if(node.graphic != null) {
			IconGraphic galleryIcon = node.graphic.iconGraphic;
		}
	}
	
	/**
	 * Word wrap, when on, is applied to each hard-broken line in turn and the pieces are flattened
	 * into one array in order.
	 */
	public void setDiplayText() {
		// adds the information from application level, break and wrap as required.
		this.displayText = App.lineBreak(node.getText());
    	if(App.wordWrap) {
    		ArrayList<String> lines = new ArrayList<String>();
			for (String line: this.displayText) {
				this.displayText = App.wordWrap(line);
				lines.addAll(Arrays.asList(this.displayText));
			}
			this.displayText = new String[lines.size()];
			int i = 0;
			for (String line: lines) {
				this.displayText[i] = line;
				i += 1;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		
	}
	
	/**
	 * Lines are drawn at absBounds, not aBounds; displayText must be set by caleRect first or
	 * nothing is drawn.
	 */
	public void draw(Canvas canvas, Rect aBounds) {
		Rect newBounds = new Rect();

		if(this.displayText != null) {
		  int height = 0, i = 0, currentHeight = 0;
		  // iterate through each line and get measurements 
		  for(i = 0; i < this.displayText.length; i++) {
			  int x = 0;
			  String measure = this.displayText[i];
			  if(measure.length() == 0) {
				measure = "a";
			  }
			  mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
			  // add a a bit for multi-line graphics
			  height = newBounds.height() - newBounds.bottom + ((i > 0)? MULTILINE_SPACING: 0);
			  currentHeight = currentHeight + height;
			 
			  canvas.drawText(this.displayText[i], absBounds.left + x, absBounds.top + currentHeight, mPaint);  			  
		  }
		}
	}

}
