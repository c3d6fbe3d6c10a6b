/*
 * Edits the shared App.taskModel through a preference screen: start and end dates through date
 * pickers, progress through a seek bar dialog in 25% steps, and priority through a list
 * preference. Each edit writes straight into the model, then updateTask refreshes the preference
 * summaries. onCreate clears the task reference, and it is picked up again from App.taskModel in
 * onResume or in onCreateDialog, whichever runs first. Done and Back both finish with RESULT_OK
 * and an empty intent, since the changes already live in the shared model.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import net.evvonor.App;
import net.evvonor.license.R;
import net.evvonor.models.TaskModel;

public class TaskActivity extends PreferenceActivity {
	private static final String KEY_START_DATE = "start_date";
	private static final String KEY_END_DATE = "end_date";
	private static final String KEY_PRIORITY = "priority";
	private static final String KEY_REMINDER = "reminder";
	private static final String KEY_PROGRESS = "progress";
	private Preference mStart;
	private Preference mEnd;
	private ListPreference mPriority;
	private Preference mProgress;
	private Button mDone;
	private Preference mReminder;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; DIALOG_PRIORITY gets no dialog,
	 * so onCreateDialog returns null for it.
	 */
	private static final int DIALOG_START_DATE = 0;
	private static final int DIALOG_END_DATE = 1;
	private static final int DIALOG_COMPLETION = 2;
	private static final int DIALOG_PRIORITY = 3;
	/**
	 * Same object as App.taskModel once resolved; null between onCreate and the first onResume or
	 * dialog creation.
	 */
	private TaskModel mTask;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog may be built before onResume, for example when restored from saved state, so
		// the task is fetched here as well.
		if (mTask == null) {
			mTask = App.taskModel;
		}
		
		switch (id) {
			case DIALOG_START_DATE: {
				DatePickerDialog.OnDateSetListener dcl = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The deprecated Date constructor takes years since 1900 and a 0-based
						// month, matching the picker's month; a picked year Y becomes Y - 1900.
						Date selectedDate = new Date(year-1900, monthOfYear, dayOfMonth);
						mTask.setStart(selectedDate);
						updateTask(mTask);
					}
				};
				// With no start date set, the picker opens on today.
				Date d = mTask.getStart();
				if (d == null)
					d = new Date();
				// getYear counts from 1900, so 1900 is added back for the picker.
				Integer y = d.getYear() + 1900;
				Integer m = d.getMonth();
				Integer day = d.getDate();
				return new DatePickerDialog(this, dcl, y.intValue(), m.intValue(), day.intValue());
			}
			case DIALOG_END_DATE: {
				DatePickerDialog.OnDateSetListener dcl = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Date selectedDate = new Date(year-1900, monthOfYear, dayOfMonth);
						mTask.setEnd(selectedDate);
						updateTask(mTask);
					}
				};
				// With no end date set, the picker opens on today.
				Date d = mTask.getEnd();
				if (d == null)
					d = new Date();
				Integer y = d.getYear() + 1900;
				Integer m = d.getMonth();
				Integer day = d.getDate();
				return new DatePickerDialog(this, dcl, y.intValue(), m.intValue(), day.intValue());
			}
			// Seek positions map to 25% steps: position 3 sets progress 75.
			case DIALOG_COMPLETION: {
				final View textEntryView = getLayoutInflater().inflate(R.layout.dialog_task_progress, null);

				AlertDialog.Builder a = new AlertDialog.Builder(this);
				
				SeekBar seek = (SeekBar) textEntryView.findViewById(R.id.dialog_task_progress_seekbar);
				final TextView label = (TextView)textEntryView.findViewById(R.id.dialog_task_progress_label);
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The model changes on every slider move, before OK is pressed; OK only
						// refreshes the summaries, and there is no cancel button.
						mTask.setProgress( progress * 25);
						label.setText(progress * 25 + "%");
						
					}
				});
				// Integer division rounds down to a step: stored progress 60 gives position 2,
				// which shows as 50%.
				seek.setProgress(mTask.getProgress()/25);
				
				//lets set up a dialog box
				a.setView(textEntryView);
				a.setTitle("Progress");
				a.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						updateTask(mTask);
					}
				});
				return a.create();
			}
			// No dialog is built for this id; it falls through to return null.
			case DIALOG_PRIORITY:
				
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_task);
		addPreferencesFromResource(R.xml.task_preferences);

		mStart = findPreference(KEY_START_DATE);
		mStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_START_DATE);
				return true;
			}
		});
		mEnd = findPreference(KEY_END_DATE);
		mEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_END_DATE);
				return true;
			}
		});

		mPriority = (ListPreference) findPreference(KEY_PRIORITY);
		mPriority.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the chosen entry value as a string; a non-numeric value throws
				// NumberFormatException.
				mTask.setPriority(new Integer((String)newValue));
				updateTask(mTask);
				return true;
			}
		});
		mReminder = (Preference) findPreference(KEY_REMINDER);
		mProgress = (Preference) findPreference(KEY_PROGRESS);
		mProgress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_COMPLETION);
				return true;
			}
		});

		// The done button belongs to the set_task layout, outside the preference list.
		mDone = (Button)findViewById(R.id.tasks_preference_done);
		mDone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doFinish();
			}
		});
		// The task is picked up in onResume, or earlier by a dialog restored before it.
		mTask = null;
	}

	private void onPreferenceChange() {
		updateTask(mTask);
	}

	@Override
	public void onBackPressed() {
		doFinish();
	}

	/**
	 * The result intent carries no extras; callers read the edits from App.taskModel.
	 */
	private void doFinish() {
		Intent resultIntent = new Intent();
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume takes the shared model; later resumes keep the same reference.
		if (mTask == null) {
			mTask = App.taskModel;
		}
		updateTask(mTask);
	}

	/**
	 * A null start or end date leaves that summary as it was. Priority is looked up by its number
	 * as a string in App.taskPriorityMap, so a number missing from the map sets a null summary.
	 */
	private void updateTask(TaskModel task) {
		if (task != null) {
			if (task.getStart() != null) {
				String currentDate = DateFormat.getDateInstance().format(task.getStart());
				mStart.setSummary(currentDate);
			}
			if (task.getEnd() != null) {
				String currentDate = DateFormat.getDateInstance().format(task.getEnd());
				mEnd.setSummary(currentDate);
			}
			String progress = new Integer(mTask.getProgress()).toString();
			mProgress.setSummary(progress + "%");
			String priorityNumber = new Integer(mTask.getPriority()).toString();
			String priority = App.taskPriorityMap.get(priorityNumber);
			mPriority.setSummary(priority);
			
		}
	}
}
