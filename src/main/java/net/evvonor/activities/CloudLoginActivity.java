/*
 * Login screen that trades the entered username and password for a cloud cookie on a background
 * thread, with a non-cancelable progress dialog shown meanwhile. The thread sends RESULT_OK or
 * RESULT_CANCELED to the handler. The handler closes the progress dialog and shows the success or
 * error dialog. On success, the cookie is saved, MetaData is cleared and both fields are emptied.
 * Confirming the success dialog finishes with RESULT_OK, while the cancel button finishes with
 * RESULT_CANCELED.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.evvonor.cloud.Cloud;
import net.evvonor.cloud.MetaData;
import net.evvonor.license.R;

public class CloudLoginActivity extends Activity {

	/**
	 * Created by login and dismissed by the handler and by onPause, so all three share this one
	 * reference.
	 */
	private ProgressDialog pd;
	/**
	 * Ids passed to showDialog and built in onCreateDialog. Managed dialogs are built on first use
	 * for an id and then reused.
	 */
	private final int LOGIN_ERROR_DIALOG = 1;
	private final int LOGIN_SUCESS_DIALOG = 2;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_login);

		Button okButton = (Button) findViewById(R.id.CloudLoginButton);
		Button cancelButton = (Button) findViewById(R.id.CloudCancelButton);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case LOGIN_ERROR_DIALOG:
			String failTitle = getApplicationContext().getResources()
					.getString(R.string.preferences_cloud_login_fail_title);
			String failMessage = getApplicationContext().getResources()
					.getString(R.string.preferences_cloud_login_fail_message);
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_icon)
					.setTitle(failTitle)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// Does nothing, so the dialog closes and the user stays on the
								// form to try again.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setMessage(failMessage).create();

			break;
		case LOGIN_SUCESS_DIALOG:
			String successTitle = getApplicationContext().getResources()
					.getString(R.string.preferences_cloud_login_success_title);
			String successMessage = getApplicationContext()
					.getResources()
					.getString(R.string.preferences_cloud_login_success_message);
			dialog = new AlertDialog.Builder(this)
					.setTitle(successTitle)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Reports the successful login to the calling activity and
									// closes the screen.
									setResult(RESULT_OK);
									finish();
								}
							}).setMessage(successMessage).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Dismissing when the screen pauses stops the progress dialog outliving its window.
			// Any exception here is only printed.
			if (pd != null)
				pd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread. The login thread posts RESULT_OK or RESULT_CANCELED here, because the
	 * dialogs and fields must be touched on that thread. A screen that is gone by then shows
	 * nothing; turning the device keeps the screen (configChanges in the manifest).
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Dismisses before the finishing check, so the progress dialog is closed even when the
			// result is then dropped.
			pd.dismiss();
			if (isFinishing() || isDestroyed())
				return;
			// Reuses the Activity result codes as message codes: RESULT_OK is -1 and
			// RESULT_CANCELED is 0.
			switch (msg.what) {
			case RESULT_OK:
				EditText usernameEdit = (EditText) findViewById(R.id.CloudUsername);
				EditText passwordEdit = (EditText) findViewById(R.id.CloudPassword);

				usernameEdit.setText("");
				passwordEdit.setText("");

				showDialog(LOGIN_SUCESS_DIALOG);
				break;
			case RESULT_CANCELED:
				showDialog(LOGIN_ERROR_DIALOG);
				break;
			}
		};
	};

	private void login() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				// The old cookie is deleted before trying, so a failed login leaves no cookie
				// stored.
				Cloud.delCookie(getApplicationContext());

				EditText usernameEdit = (EditText) findViewById(R.id.CloudUsername);
				EditText passwordEdit = (EditText) findViewById(R.id.CloudPassword);

				String username = usernameEdit.getText().toString();
				String password = passwordEdit.getText().toString();

				String cookie = Cloud.generateCookie(username, password);

				// A null cookie from generateCookie counts as a failed login.
				if (cookie != null) {
					Cloud.saveCookie(getApplicationContext(), cookie);
					MetaData.clear();
					handler.sendEmptyMessage(RESULT_OK);
				} else {
					handler.sendEmptyMessage(RESULT_CANCELED);
				}

			}
		});

		CharSequence title = getApplicationContext().getResources()
				.getString(R.string.preferences_cloud_wait_title);
		CharSequence message = getApplicationContext().getResources()
				.getString(R.string.dialog_please_wait);

		// Shown before the thread starts, so the handler's pd.dismiss has a dialog to close. The
		// true argument makes it indeterminate and the false argument makes it non-cancelable.
		pd = ProgressDialog.show(CloudLoginActivity.this, title, message, true,
				false);
		th.start();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
