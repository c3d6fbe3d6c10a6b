package net.evvonor.provider;

import android.net.Uri;

/**
 * Contract for the meister_node table of {@link MapProvider}: aliases from local node IDs to the
 * web service's IDs.
 */
public class MeisterNode {

	public static final class Columns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ MapProvider.AUTHORITY + "/meisternode");

		/**
		 * Every column of meister_node in table order. Callers read by position: 0 = _id,
		 * 2 = api_id.
		 */
		public static final String[] QUERY_COLUMNS = { "_id", "node_id",
				"api_id", "map_id", "session_id" };
	}
}
