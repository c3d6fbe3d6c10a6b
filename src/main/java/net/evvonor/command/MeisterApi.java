package net.evvonor.command;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvonor.App;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class provides a generic store of data values for all the values that
 * are required as values to the Meister REST API. Some internal values may also
 * be stored to aid in the updating of the existing Mindmeister lists from 
 * pending an uploading lists.
 */
public class MeisterApi {
	/**
	 * Receives the raw response text for this call.
	 */
	public interface ResponseHandler {
		public void onResponse(String r);
	}

	private ResponseHandler responseHandler = null;
	private long timestamp;
	private Long logId = null;
	private List<MeisterApiUpdate> updateListeners = null;
	/**
	 * Values sent to the API as form fields.
	 */
	private final Map<String, String> apiValues = new HashMap<String, String>();
	/**
	 * Values kept only locally, used to rebuild state after reload from the log.
	 */
	private final Map<String, String> internalValues = new HashMap<String, String>();

	public Map<String, String> getApiValues() {
		return this.apiValues;
	}
	
	public Map<String, String> getInternalValues() {
		return this.internalValues;
	}

	/**
	 * Get the Api values as name value pairs
	 * 
	 * @return a list of name value objects
	 */
	public List<BasicNameValuePair> getApiNameValues() {
		List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
		// Pair order follows the HashMap, so it is not fixed.
		for (String key : apiValues.keySet()) {
			basicNameValuePairs.add(new BasicNameValuePair(key, apiValues
					.get(key)));
		}

		return basicNameValuePairs;
	}

	public List<BasicNameValuePair> getInternalNameValues() {
		List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
		for (String key : internalValues.keySet()) {
			basicNameValuePairs.add(new BasicNameValuePair(key, internalValues
					.get(key)));
		}

		return basicNameValuePairs;
	}

	/**
	 * Get the class values formatted for storage in the database. api values
	 * are stored in columns value1..n, internal values in columns
	 * internal1..n
	 * 
	 * @return
	 */
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();

		// Timestamp goes in as a string of the stored long, map ID from the api values.
		contentValues.put("timestamp", getTimestamp().toString());
		contentValues.put("map_id", getMapId());

		int i = 1;
		// Each value is stored as an encoded key=value pair
		for (BasicNameValuePair nameValue : getApiNameValues()) {
			// Names and values are URI-encoded so an '=' inside them cannot break the key=value
			// split on reload; for example a title "a=b" is stored as "title=a%3Db".
			contentValues.put("value" + i, String.format("%s=%s",
					Uri.encode(nameValue.getName()),
					Uri.encode(nameValue.getValue())));
			// Columns run from value1 upward, one per api value with no gaps.
			i++;
		}

		// This is only used to supplement values in the API that are no longer
		// in memory due to queuing and eventual recovery from the database.
		i = 1;
		for (BasicNameValuePair nameValue : getInternalNameValues()) {
			contentValues.put("internal" + i, String.format("%s=%s",
					Uri.encode(nameValue.getName()),
					Uri.encode(nameValue.getValue())));
			i++;
		}

		return contentValues;
	}

	public String getMethod() {
		return apiValues.get("method");
	}

	public String toString() {
		return String.format("values: %s", valuesToString());
	}

	// Dump all the values for a quick debug i.e. Log.d("", api.toString())
	private String valuesToString() {
		ArrayList<String> valueSet = new ArrayList<String>();
		for (String key : apiValues.keySet()) {
			valueSet.add(String.format("%s:%s", key, apiValues.get(key)));
		}

		return App.join(valueSet, ",");
	}

	public void setResponseHandler(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public ResponseHandler getResponseHandler() {
		return this.responseHandler;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMapId() {
		return apiValues.get("map_id");
	}

	public void setMapId(String mapId) {
		apiValues.put("map_id", mapId);
	}

	/**
	 * Delimiter characters and % override the simple parsing so we have to
	 * escape the key and value.
	 * 
	 * @param c
	 *            cursor positioned on a log record
	 */
	public void setFromCursor(Cursor c) {

		// Clear first so values from an earlier record do not linger.
		apiValues.clear();
		internalValues.clear();

		// Build the api values from the cursor
		for (int i = 1; i < 16; i++) {
			String keyValue = c.getString(c.getColumnIndex("value" + i));
			// Terminate on first blank
			if (keyValue == null || keyValue.trim().length() == 0) {
				break;
			}
			String[] split = keyValue.split("=");

			// A pair that does not split into exactly two parts, such as an empty value, is
			// skipped.
			if (split.length == 2) {
				String key = Uri.decode(split[0]);
				String value = Uri.decode(split[1]);
				apiValues.put(key, value);
			}
		}

		// Build the internal values from the cursor
		for (int i = 1; i < 5; i++) {
			String keyValue = c.getString(c.getColumnIndex("internal" + i));
			// Terminate on first blank
			if (keyValue == null || keyValue.trim().length() == 0) {
				break;
			}
			String[] split = keyValue.split("=");

			String key = Uri.decode(split[0]);
			String value = Uri.decode(split[1]);
			internalValues.put(key, value);
		}

		// Columns: 0 = id, 2 = map id, 4 = timestamp
		setLogId(c.getLong(0));
		setTimestamp(c.getLong(4));
		// Map ID is written into the api values after they were rebuilt.
		setMapId(c.getString(2));
	}

	public Long getLogId() {
		return logId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	/**
	 * @param updateListeners
	 *            the updateListeners to set
	 */
	public void setUpdateListener(List<MeisterApiUpdate> updateListeners) {
		this.updateListeners = updateListeners;
	}

	/**
	 * @return the updateListeners
	 */
	public List<MeisterApiUpdate> getUpdateListeners() {
		return updateListeners;
	}

	/**
	 * Set an update listener
	 * 
	 * @param object
	 *            - usually the name of a class
	 * @param key
	 *            - an id which can be used to match the caller and maybe some
	 *            existing values
	 * @param event
	 *            - little more than a string which can be used for matching
	 * @param action
	 *            - the action to fire when matching the above three values
	 */
	public void setUpdateListener(String object, String key, String event,
			String action) {
		MeisterApiUpdate updateListener = new MeisterApiUpdate();
		updateListener.setAction(action);
		updateListener.setEvent(event);
		updateListener.setKey(key);
		updateListener.setObject(object);

		// The list is created on first use; each call appends another listener.
		if (updateListeners == null) {
			updateListeners = new ArrayList<MeisterApiUpdate>();
		}
		updateListeners.add(updateListener);

	}
}
