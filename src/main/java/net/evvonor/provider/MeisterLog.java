package net.evvonor.provider;

import android.net.Uri;

/**
 * Contract for the meister_log table of {@link MapProvider}: one row per logged web-service call.
 */
public class MeisterLog {

	public static final class Columns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ MapProvider.AUTHORITY + "/meisterlog");

		/**
		 * Every column of meister_log in table order. Callers read by position: 0 = _id,
		 * 2 = map_id, 4 = timestamp.
		 */
		public static final String[] QUERY_COLUMNS = { "_id", "method",
				"map_id", "session_id", "timestamp", "value1", "value2",
				"value3", "value4", "value5", "value6", "value7", "value8",
				"value9", "value10", "value11", "value12", "value13",
				"value14", "value15", "internal1", "internal2", "internal3",
				"internal4", "text1", "text2", "sync1", "sync2", "sync3",
				"response", "revision", "result" };
	}
}
