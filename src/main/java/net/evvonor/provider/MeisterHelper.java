/*
 * Wraps the provider's meister URIs in static calls that each go through the given Context's
 * ContentResolver. Node aliases pair a node id with an API id in meister_node; log rows are read
 * back as MeisterApi objects, given a response, or deleted, and update rows tied to a log id are
 * marked completed. Every method closes the cursors it opens except getAlias, which hands its
 * cursor to the caller.
 */
package net.evvonor.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.evvonor.command.MeisterApi;
import net.evvonor.models.ResourceModel;

public class MeisterHelper {

	public static void addAlias(String nodeId, String apiId, Context context) {

		ContentValues values = new ContentValues();
		values.put("node_id", nodeId);
		values.put("api_id", apiId);

		// this can be done much better
		Cursor c = getAlias(nodeId, context);
		// An existing alias is changed through the item URI of the first match's row id (column
		// 0); otherwise a new row is inserted, so repeated calls for one node id update rather
		// than add rows.
		if (c.moveToFirst()) {
			// update

			long rowId = c.getLong(0);
			Uri newUri = ContentUris.withAppendedId(
					MeisterNode.Columns.CONTENT_URI, rowId);

			context.getContentResolver().update(newUri, values, null,
					null);

		} else {
			// insert
			context.getContentResolver().insert(
					MeisterNode.Columns.CONTENT_URI, values);
		}
		c.close();

	}

	public static Cursor getAlias(String nodeId, Context context) {
		String where = "node_id = ?";
		String[] args = { nodeId };
		Cursor c = context.getContentResolver().query(
				MeisterNode.Columns.CONTENT_URI,
				MeisterNode.Columns.QUERY_COLUMNS, where, args,
				"node_id ASC");
		return c;

	}

	public static String getAliasAsString(String nodeId, Context context) {
		String apiId = null;
		Cursor c = getAlias(nodeId, context);
		if (c.moveToFirst()) {
			// Reads column index 2 of MeisterNode.Columns.QUERY_COLUMNS as the API id; the result
			// is null when no alias row exists.
			apiId = c.getString(2);
			c.close();
		} else {
			c.close();
			apiId = null;
		}

		return apiId;
	}

	public static void setLogResult(long lastLogId, long requestResult,
			Context context) {
		Uri updateUri = ContentUris.withAppendedId(
				MeisterLog.Columns.CONTENT_URI, lastLogId);
		ContentValues values = new ContentValues();
		// Stores the result number in the response column; hasUpdates counts a log row as pending
		// only while response is NULL.
		values.put("response", requestResult);

		context.getContentResolver().update(updateUri, values, null, null);

	}

	public static MeisterApi getLog(long lastLogId, Context context) {
		Uri logUri = ContentUris.withAppendedId(MeisterLog.Columns.CONTENT_URI,
				lastLogId);
		Cursor c = context.getContentResolver().query(logUri,
				MeisterLog.Columns.QUERY_COLUMNS, null, null, null);

		MeisterApi api = null;
		if (c.moveToFirst()) {
			api = new MeisterApi();
			// The MeisterApi is filled while the cursor still sits on the row, before it is
			// closed.
			api.setFromCursor(c);
			c.close();
		} else {
			c.close();
			api = null;
		}

		return api;
	}

	public static void closeUpdate(long lastLogId, Context context) {
		String where = "log_id = ?";
		String[] args = { new Long(lastLogId).toString() };
		Cursor c = context.getContentResolver().query(
				MeisterUpdate.Columns.CONTENT_URI,
				MeisterUpdate.Columns.QUERY_COLUMNS, where, args, null);

		if (c.moveToFirst()) {
			// Each matching update row is changed through its own item URI, so the provider sends
			// one change notification per row.
			do {
				long rowId = c.getLong(0);
				Uri updateUri = ContentUris.withAppendedId(
						MeisterUpdate.Columns.CONTENT_URI, rowId);
				ContentValues values = new ContentValues();
				values.put("completed", new Boolean(
						true).toString());

				context.getContentResolver().update(updateUri, values,
						null, null);
			} while (c.moveToNext());
		}
		c.close();

	}

	public static void deleteLog(MeisterApi api, Context context) {
		// Nothing is deleted when the API object carries no log id.
		if (api.getLogId() != null) {

			String where = "_id = ?";
			String[] args = { new Long(api.getLogId().longValue())
					.toString() };

			context.getContentResolver().delete(
					MeisterLog.Columns.CONTENT_URI, where, args);

		}

	}

	public static boolean hasUpdates(ResourceModel mRes, Context context) {

		// Returns true as soon as one log row for this map has no response yet, that is,
		// setLogResult has not run for it.
		String where = "map_id = ? AND response IS NULL";
		String[] args = { mRes.getMapID().toString() };
		Cursor c = context.getContentResolver().query(
				MeisterLog.Columns.CONTENT_URI,
				MeisterLog.Columns.QUERY_COLUMNS, where, args, null);

		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		c.close();
		return false;
	}
}
