/*
 * Adds arrow-style controls to the colour picker dialog for a link. Four toggle buttons are
 * inflated into the picker's header and behave as a radio group. Each change reports the start and
 * end arrow values to the listener as NO_ARROW or DEFAULT_ARROW. When the dialog is created, the
 * buttons are first set from the link's current arrows.
 */
package net.evvonor.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import java.util.List;

import net.evvonor.App;
import net.evvonor.license.R;
import net.evvonor.models.LinkModel;

public class LinkStyleDialog2 extends ColorPickerDialog{
	private LinkModel link;

	private ToggleButton sourceButton;

	private ToggleButton destButton;
	private ToggleButton bothButton;
	private ToggleButton noneButton;

	private OnArrowChangeListener onArrowChanged;

	public static final String NO_ARROW = "None";
	public static final String DEFAULT_ARROW = "Default";

	public LinkStyleDialog2(Context context,
			ColorPickerDialog.OnColorChangedListener callback, OnArrowChangeListener arrowListener,
				LinkModel link,
				int defaultColor, List<Integer> swatches) {
		super(context, callback, defaultColor,swatches);
		this.link = link;
		this.onArrowChanged = arrowListener;
	}
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arrow layout goes into the picker's header, so the findViewById calls below find its
        // buttons in this dialog's view tree.
        this.getLayoutInflater().inflate(R.layout.link_style_layout,this.cpWrapper.headerLayout);
        cpWrapper.headerLayout.setPadding(ColorPickerWrapper.PADDING, ColorPickerWrapper.PADDING,0,0);
        sourceButton = (ToggleButton) findViewById(R.id.ArrowSourceButton);
        destButton = (ToggleButton) findViewById(R.id.ArrowDestButton);
        bothButton = (ToggleButton) findViewById(R.id.ArrowBothButton);
        noneButton = (ToggleButton) findViewById(R.id.ArrowNoneButton);

        // Handle button clicks
        View.OnClickListener clickEvent = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonClick(v.getId());
            }
         };
 		sourceButton.setOnClickListener(clickEvent);
 		sourceButton.setPadding(0, App.dpiScale(15), 0, 0);
		sourceButton.setHeight(App.dpiScale(65));
 		destButton.setOnClickListener(clickEvent);
 		destButton.setPadding(0, App.dpiScale(15), 0, 0);
		destButton.setHeight(App.dpiScale(65));
 		bothButton.setOnClickListener(clickEvent);
 		bothButton.setPadding(0, App.dpiScale(15), 0, 0);
		bothButton.setHeight(App.dpiScale(65));
 		noneButton.setOnClickListener(clickEvent);
		noneButton.setPadding(0, App.dpiScale(15), 0, 0);
		noneButton.setHeight(App.dpiScale(65));
        
 		// This goes through onButtonClick, so the listener is already called once when the dialog
 		// is created.
 		readArrowState(link);
    }

   
	private void clearButtons() {
		sourceButton.setChecked(false);
		destButton.setChecked(false);
		bothButton.setChecked(false);
		noneButton.setChecked(false);
	}
	
	// Handle button clicks
	private void onButtonClick(int bid) {
		// A ToggleButton flips itself before its click listener runs. Clearing all four and then
		// checking the clicked one means exactly one stays on, even when the clicked button was
		// already checked.
		clearButtons();
		// An id not listed here leaves all four unchecked, and sendArrowState then reports
		// nothing.
		switch(bid){
		case R.id.ArrowSourceButton:
			sourceButton.setChecked(true);
			break;
		case R.id.ArrowDestButton:
			destButton.setChecked(true);
			break;
		case R.id.ArrowBothButton:
			bothButton.setChecked(true);
			break;
		case R.id.ArrowNoneButton:
			noneButton.setChecked(true);
			break;
		}
		
		sendArrowState();
	}
	
	/**
	 * Mapping: source sends start None and end Default, dest sends Default/None, both sends
	 * Default/Default, and none sends None/None.
	 */
	private void sendArrowState() {
		if(sourceButton.isChecked()) onArrowChanged.onArrowChanged(NO_ARROW, DEFAULT_ARROW);
		if(destButton.isChecked()) onArrowChanged.onArrowChanged(DEFAULT_ARROW, NO_ARROW);
		if(bothButton.isChecked()) onArrowChanged.onArrowChanged(DEFAULT_ARROW, DEFAULT_ARROW);
		if(noneButton.isChecked()) onArrowChanged.onArrowChanged(NO_ARROW, NO_ARROW);
	}
	private void readArrowState(LinkModel link) {
		// link.startArrow and link.endArrow must be non-null. The match is case-insensitive, and
		// any value other than "default" counts as no arrow.
		boolean startHasArrow = DEFAULT_ARROW.toLowerCase().equals(link.startArrow.toLowerCase());
		boolean endHasArrow = DEFAULT_ARROW.toLowerCase().equals(link.endArrow.toLowerCase());

		// Exactly one of these four conditions holds. For example, start "default" and end "None"
		// selects the dest button, which sends (Default, None).
		if(startHasArrow && endHasArrow) onButtonClick(R.id.ArrowBothButton);
		if( !(endHasArrow) & startHasArrow) onButtonClick(R.id.ArrowDestButton);
		if( (!(startHasArrow)) & endHasArrow) onButtonClick(R.id.ArrowSourceButton);
		if(!(startHasArrow)&!(endHasArrow)) onButtonClick(R.id.ArrowNoneButton);
	}
	
	public interface OnArrowChangeListener {
		   public abstract void onArrowChanged(String startArrow, String endArrow);  
	}
}
