package net.evvonor.provider;

import android.net.Uri;

/**
 * Contract for the meister_update table of {@link MapProvider}: update listeners tied to a log
 * row.
 */
public class MeisterUpdate {

	public static final class Columns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ MapProvider.AUTHORITY + "/meisterupdate");

		/**
		 * Every column of meister_update in table order. Callers read _id at position 0.
		 */
		public static final String[] QUERY_COLUMNS = { "_id", "event",
				"action", "object", "key", "map_id", "session_id",
				"timestamp", "completed", "log_id" };
	}
}
