package net.evvonor.command;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An update listener for a logged {@link MeisterApi} call: when an event on an object with the
 * given key happens, the action is run against the log row with the log ID. Stored in the
 * meister_update table.
 */
public class MeisterApiUpdate {
	private String action;
	private String event;
	private String key;
	private String object;
	private long logId;

	public MeisterApiUpdate() {
	}

	/**
	 * Get the values formatted for a row of the meister_update table. The completed column is left
	 * to its default.
	 */
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();

		contentValues.put("event", getEvent());
		contentValues.put("action", getAction());
		contentValues.put("object", getObject());
		contentValues.put("key", getKey());
		contentValues.put("log_id", getLogId());

		return contentValues;
	}

	/**
	 * @param c
	 *            cursor positioned on an update record, queried with
	 *            MeisterUpdate.Columns.QUERY_COLUMNS
	 */
	public void setFromCursor(Cursor c) {
		setEvent(c.getString(c.getColumnIndex("event")));
		setAction(c.getString(c.getColumnIndex("action")));
		setObject(c.getString(c.getColumnIndex("object")));
		setKey(c.getString(c.getColumnIndex("key")));
		setLogId(c.getLong(c.getColumnIndex("log_id")));
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public long getLogId() {
		return logId;
	}

	public void setLogId(long logId) {
		this.logId = logId;
	}
}
