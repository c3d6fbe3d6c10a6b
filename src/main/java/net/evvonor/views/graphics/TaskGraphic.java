package net.evvonor.views.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.util.ArrayList;

import net.evvonor.App;
import net.evvonor.models.NodeStyle;
import net.evvonor.models.TaskModel;

/**
 * Displays the task view, which is a secondary view of the current task
 */
public class TaskGraphic extends Graphic  {
	/**
	 * Draws a task's start and end dates as stacked text lines below a node's text.
	 */
	private Paint mPaint;
	
	private TaskModel mTask;
	
	private int mTextSize;
	
	private int mTextColour;

	// The lines of text that get displayed
	private String[] displayText;
	
	private static int MULTILINE_SPACING;
	
	static {
		MULTILINE_SPACING = App.dpiScale(4);
	}	
	
	public TaskGraphic(TaskModel task) {
		super();
		mTask = task;
		bounds = new Rect();
		mPaint = new Paint();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setSubpixelText(true);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(0xFF333333);
	}
	
	/**
	 * Applies a style to this graphic
	 * @param style the style we're applying
	 */
	public void applyStyle(NodeStyle style) {
		mTextSize = style.textSize;
		mTextColour = style.textColour;
		mPaint.setColor(mTextColour);
		// Task text is 5 units smaller than the node text, and never below 4px.
		mPaint.setTextSize(Math.max(App.dpiScale(mTextSize - 5), 4));
	}
	
	/**
	 * Calculates the rectangle needed to hold the
	 * displayed lines of text.
	 */
	public void calcRect() {
		// Gives us a list of text to display
		// and the area we need to be.
		setDisplayText();
	
		Rect newBounds = new Rect();
		bounds.right = bounds.left;
		bounds.bottom = bounds.top;
		int width, height;
		String measure;
		for(int i = 0; i < displayText.length; ++i) {
			measure = displayText[i];
			// An empty line is measured as "a" so it still takes up a line's height.
			if(displayText[i].length() == 0)  measure = "a";
			mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
			
			// Measure the text
			width = newBounds.width() + App.dpiScale(2);
			// Subtracting the descent leaves about the height above the baseline for each line.
			height = newBounds.height() - newBounds.bottom;
			 
			if(width > bounds.width()) bounds.right = bounds.left + width;
			bounds.bottom += height;
		}
		// Add the line spacing
		bounds.bottom += (MULTILINE_SPACING * (displayText.length -1)) + App.dpiScale(1); 
	}
	
	/**
	 * Draw this within a rectangle
	 */
	public void draw(Canvas canvas, Rect offset) {		
		int height;
		int cHeight = 0, cWidth = 0;
		Rect newBounds = new Rect();
		String measure;
		// Before calcRect() or setDisplayText() has run, draw() has no lines and draws nothing.
		if(displayText != null) {
			for(int i = 0; i < displayText.length; ++i) {				
				measure = displayText[i];
				if(measure.length() == 0)  measure = "a";
				
				mPaint.getTextBounds(measure, 0, measure.length(), newBounds);
				// Each baseline moves down by that line's ascent plus spacing, so the first line's
				// baseline sits just one ascent below the top.
				height = newBounds.height() - newBounds.bottom + (i > 0 ? MULTILINE_SPACING : 0);
				cHeight += height;
				canvas.drawText(displayText[i], bounds.left + cWidth, bounds.top + cHeight, mPaint);
				
			}
		}
	}
	
	
	/**
	 * Sets the lines of text displayed: the task's start
	 * and end dates, when they are set.
	 */
	public void setDisplayText() {
		
		ArrayList<String> lines = new ArrayList<String>();
		if(mTask.getStart() != null) {
			// Dates follow the default locale's date format.
			String start = DateFormat.getDateInstance().format(mTask.getStart()); 
			lines.add("Start: " + start);
		}
		
		if(mTask.getEnd() != null) {
			String end = DateFormat.getDateInstance().format(mTask.getEnd());
			lines.add("End: " + end);
		}
		
		String priorityValue = new Integer(mTask.getPriority()).toString();
		String s = App.taskPriorityMap.get(priorityValue);

		new Integer(mTask.getProgress()).toString();
		
		// Only start and end lines are shown; with neither set, the array is empty.
		displayText = new String[lines.size()];
		int i = 0;
		for(String line : lines) {
			displayText[i] = line;
			++i;
		}
		
	}
}
