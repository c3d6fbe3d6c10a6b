/*
 * Builds the help screen from three title and message pairs of string resources, separated by
 * blank lines, in a padded TextView that sits inside a ScrollView set as the whole content view.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import net.evvonor.App;
import net.evvonor.license.R;

/**
 * Help screen, built in code: the app's help texts one after another in a scrolling text view.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_menu_help);

		// Entries alternate title and message. The loop steps by two, so the array length must
		// stay even or parts[i + 1] runs out of bounds.
		int[] parts = { R.string.map_dialog_style_help_title, R.string.map_dialog_style_help_message,
				R.string.map_dialog_link_help_title, R.string.map_dialog_link_help_message,
				R.string.gestures_dialog_title, R.string.gestures_dialog_text };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.length; i += 2) {
			text.append(getString(parts[i])).append("\n\n").append(getString(parts[i + 1])).append("\n\n");
		}

		TextView view = new TextView(this);
		int pad = App.dpiScale(10);
		view.setPadding(pad, pad, pad, pad);
		// trim removes the blank lines left after the last pair.
		view.setText(text.toString().trim());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}
}
