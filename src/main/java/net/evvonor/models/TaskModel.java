/*
 * Holds a task's start and end dates, progress, priority and reminder, and creates one TaskGraphic
 * bound to this model in the constructor, so each task keeps a single graphic for its lifetime.
 */
package net.evvonor.models;

import java.io.Serializable;
import java.util.Date;

import net.evvonor.views.graphics.TaskGraphic;

public class TaskModel extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date mStart;
	private Date mEnd;
	private int mProgress;
	private int mPriority;
	private Date mReminder;
	private TaskGraphic mTaskGraphic;

	public TaskModel() {
		super();

		// The graphic receives this model while the constructor is still running, when the dates
		// are still null and the numbers 0.
		mTaskGraphic = new TaskGraphic(this);
	}

	public Date getStart() {
		return mStart;
	}

	public void setStart(Date date) {
		mStart = date;
	}

	public Date getEnd() {
		return mEnd;
	}

	public void setEnd(Date date) {
		mEnd = date;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public Date getReminder() {
		return mReminder;
	}

	public void setReminder(Date reminder) {
		mReminder = reminder;
	}

	/**
	 * Copies the five task fields from another task but keeps this object's own graphic; the Date
	 * objects are shared, not cloned.
	 */
	public void set(TaskModel task) {
		mStart = task.getStart();
		mEnd = task.getEnd();
		mProgress = task.getProgress();
		mPriority = task.getPriority();
		mReminder = task.getReminder();
	}

	public TaskGraphic getTaskGraphic() {
		return mTaskGraphic;
	}

}
