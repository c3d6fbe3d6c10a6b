/*
 * A single field holds the chosen colour and is fed two ways. Moving any bar recomputes it from
 * all three bars' HSV progress and repaints the preview. setColor, used for the initial colour and
 * for swatch taps, moves the bars and then stores the exact colour it was given. The bars must
 * exist before setColor runs, because it reads them.
 */
package net.evvonor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.List;

import net.evvonor.App;

/**
 * Content of the colour picker: a header for callers' extra controls, a preview, hue, saturation
 * and value bars, the recent-colour swatches and an OK button.
 */
public class ColorPickerWrapper extends LinearLayout {
	/**
	 * Padding in pixels that callers put around what they add to the header.
	 */
	public static final int PADDING = 10;

	/**
	 * These are public so that the dialog and other callers can add header controls and attach the
	 * OK click handler.
	 */
	public final LinearLayout headerLayout;
	public final Button okButton;
	private final View preview;
	private final SeekBar hueBar;
	private final SeekBar satBar;
	private final SeekBar valBar;
	private int colour;

	public ColorPickerWrapper(Context context, int initialColour, List<Integer> swatches) {
		super(context);
		setOrientation(VERTICAL);
		int pad = App.dpiScale(PADDING);
		setPadding(pad, pad, pad, pad);

		headerLayout = new LinearLayout(context);
		addView(headerLayout);

		preview = new View(context);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, App.dpiScale(40)));

		SeekBar.OnSeekBarChangeListener onBar = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Hue progress from 0 to 360 is used as degrees, while saturation and value
				// progress from 0 to 100 are divided by 100 into 0..1. For example, bars at 120,
				// 50 and 100 give a half-saturated, fully bright green.
				colour = Color.HSVToColor(new float[] { hueBar.getProgress(), satBar.getProgress() / 100f, valBar.getProgress() / 100f });
				preview.setBackgroundColor(colour);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		hueBar = addBar(context, 360, onBar);
		satBar = addBar(context, 100, onBar);
		valBar = addBar(context, 100, onBar);

		PredicateLayout swatchRow = new PredicateLayout(context);
		// Each swatch's listener captures its own final loop variable, so a tap sets exactly that
		// swatch's colour.
		for (final Integer swatch : swatches) {
			View v = new View(context);
			v.setBackgroundColor(swatch);
			v.setLayoutParams(new LayoutParams(App.dpiScale(36), App.dpiScale(36)));
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setColor(swatch);
				}
			});
			swatchRow.addView(v);
		}
		addView(swatchRow);

		okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		addView(okButton);

		// This runs last because the bars and the preview must already exist.
		setColor(initialColour);
	}

	private SeekBar addBar(Context context, int max, SeekBar.OnSeekBarChangeListener listener) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(max);
		bar.setOnSeekBarChangeListener(listener);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	public void setColor(int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		// Each setProgress can fire onProgressChanged while the other bars have not moved yet, so
		// colour passes through mixed values until the assignment below replaces it.
		hueBar.setProgress(Math.round(hsv[0]));
		satBar.setProgress(Math.round(hsv[1] * 100));
		valBar.setProgress(Math.round(hsv[2] * 100));
		// The bars round the colour, so the colour set (a recent colour) is kept exactly.
		this.colour = colour;
		preview.setBackgroundColor(colour);
	}

	public int getColor() {
		return colour;
	}
}
