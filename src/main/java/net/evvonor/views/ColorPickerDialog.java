package net.evvonor.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.List;

/**
 * Dialog that lets the user pick a colour, starting from the given one or from a recent-colour
 * swatch, and hands the choice to the listener when OK is pressed.
 */
public class ColorPickerDialog extends Dialog {
	private final OnColorChangedListener listener;
	private final int initialColour;
	private final List<Integer> swatches;

	protected ColorPickerWrapper cpWrapper;

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColour, List<Integer> swatches) {
		super(context);
		this.listener = listener;
		this.initialColour = initialColour;
		this.swatches = swatches;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cpWrapper = new ColorPickerWrapper(getContext(), initialColour, swatches);
		cpWrapper.okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(cpWrapper.getColor());
				dismiss();
			}
		});
		setContentView(cpWrapper);
	}
}
