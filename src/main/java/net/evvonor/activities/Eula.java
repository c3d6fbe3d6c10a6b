/*
 * show reads the stored flag and, while it is false, builds a non-cancelable dialog whose message
 * readEula loads from the eula.txt asset as UTF-8. Only the accept button writes the flag, so the
 * dialog comes back on every call until the user accepts.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.evvonor.license.R;

/**
 * Shows the EULA on first run until it is accepted. Acceptance is kept in the default
 * SharedPreferences; refusing finishes the activity.
 */
public class Eula {
	private static final String ASSET_EULA = "eula.txt";
	private static final String PREFERENCE_EULA_ACCEPTED = "eulaAccepted";

	static void show(final Activity activity) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing key reads as false, so a fresh install shows the dialog.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.eula_title)
					.setCancelable(false)
					.setMessage(readEula(activity))
					.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// commit writes synchronously, so the flag is stored before the click
							// handler returns.
							preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
						}
					})
					.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					})
					.show();
		}
	}

	static CharSequence readEula(Activity activity) {
		StringBuilder text = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line endings, so each line gets a '\n' back and the text always
				// ends with one newline.
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// On an IOException the stack trace is printed and the text read so far is returned, which
		// is empty when the asset could not be opened.
		return text;
	}
}
