/*
 * Serves an Android content provider backed by a local SQLite file with three tables (meister_log,
 * meister_node, meister_update) and also answers search-suggestion queries from in-memory maps.
 * Each entry point runs the request URI through the shared UriMatcher, whose integer code picks
 * the table; item codes narrow the request to the row id in the URI and then fall through to their
 * list code for the table name. Inserts and updates notify the content resolver, and query cursors
 * watch the request URI. Suggestions come from the open map's node search, or from tags and map
 * names when no map is open.
 */
package net.evvonor.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import net.evvonor.App;
import net.evvonor.activities.TagHelper;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;

public class MapProvider extends ContentProvider {
	private final static String TAG = "MapProvider";

	public final static String AUTHORITY = "net.evvonor.license.provider.MapProvider";

	public final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/nodes");

	public final String NODES_MIME_TYPE = "vnd.android.cursor.dir/vnd.net.evvonor.node";
	public final String NODE_MIME_TYPE = "vnd.android.cursor.item/vnd.net.evvonor.node";

	public final String MEISTER_NODES_MIME_TYPE = "vnd.android.cursor.dir/vnd.net.evvonor.mindmeister.nodes";
	public final String MEISTER_NODE_MIME_TYPE = "vnd.android.cursor.item/vnd.net.evvonor.mindmeister.node";

	public final String MEISTER_LOGS_MIME_TYPE = "vnd.android.cursor.dir/vnd.net.evvonor.meister.logs";
	public final String MEISTER_LOG_MIME_TYPE = "vnd.android.cursor.item/vnd.net.evvonor.meister.log";

	/**
	 * Match codes from sURIMatcher; each list code has an item code for the same table, and in the
	 * switches the item case sits just above its list case so it can fall through.
	 */
	private static final int SEARCH_NODES = 0;
	private static final int GET_NODE = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;

	private static final int GET_MEISTER_LOGS = 4;
	private static final int GET_MEISTER_LOG = 5;
	private static final int GET_MEISTER_NODES = 6;
	private static final int GET_MEISTER_NODE = 7;
	private static final int GET_MEISTER_UPDATES = 8;
	private static final int GET_MEISTER_UPDATE = 9;

	private final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising DATABASE_VERSION makes the helper call onUpgrade on the next open, which drops
		 * and recreates all three tables, so stored rows are lost.
		 */
		private static final String DATABASE_NAME = "evvonor.db";
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE meister_log (_id INTEGER PRIMARY KEY,"
					+ "method STRING, map_id STRING, session_id LONG, "
					+ "timestamp LONG, value1 STRING, value2 STRING, "
					+ "value3 STRING, value4 STRING, value5 STRING, "
					+ "value6 STRING, value7 STRING, value8 STRING, "
					+ "value9 STRING, value10 STRING, value11 STRING, "
					+ "value12 STRING, value13 STRING, value14 STRING, "
					+ "value15 STRING, internal1 STRING, internal2 STRING, "
					+ "internal3 STRING, internal4 STRING, text1 TEXT, "
					+ "text2 TEXT, sync1 STRING, sync2 STRING, "
					+ "sync3 STRING, response TEXT, revision LONG, "
					+ "result INTEGER)");

			db.execSQL("CREATE TABLE meister_node (_id INTEGER PRIMARY KEY,"
					+ "node_id STRING, api_id STRING, map_id LONG, "
					+ "session_id LONG);");

			// completed defaults to the quoted value 'false' when an insert omits it;
			// MeisterHelper.closeUpdate later sets it to the string "true".
			db.execSQL("CREATE TABLE meister_update (_id INTEGER PRIMARY KEY,"
					+ "event STRING, action STRING, object STRING, "
					+ "key STRING, map_id LONG, session_id LONG, "
					+ "timestamp LONG, completed BOOLEAN default 'false', "
					+ "log_id LONG); ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Every table is dropped before being recreated, so an upgrade never carries old rows
			// over.
			db.execSQL("DROP TABLE IF EXISTS meister_log");
			db.execSQL("DROP TABLE IF EXISTS meister_node");
			db.execSQL("DROP TABLE IF EXISTS meister_update");

			onCreate(db);

		}
	}

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Any code not handled below, including the log list and log item codes and unmatched
		// URIs, deletes from meister_log with the caller's selection as given.
		String table = "meister_log";
		switch (sURIMatcher.match(url)) {
		// An item URI adds its id to the selection, then falls through to its table.
		case GET_MEISTER_NODE:
			where = DatabaseUtils.concatenateWhere(where, "_id=?");
			// Example: deleting meisternode/7 with where "api_id=?" and args {"x"} becomes
			// "(api_id=?) AND (_id=?)" with {"x","7"}; a null where becomes just the id test.
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { url.getLastPathSegment() });
		case GET_MEISTER_NODES:
			table = "meister_node";
			break;
		case GET_MEISTER_UPDATE:
			where = DatabaseUtils.concatenateWhere(where, "_id=?");
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { url.getLastPathSegment() });
		case GET_MEISTER_UPDATES:
			table = "meister_update";
			break;
		}
		// Returns the number of rows SQLite reports deleted; no change notification is sent.
		int count = db.delete(table, where,
				whereArgs);
		return count;
	}

	private Cursor doSearchSuggest(Uri uri) {
		ArrayList<NodeModel> list;
		// Segment 0 is the fixed search_suggest_query path and segment 1 the typed text, so
		// "search_suggest_query/idea" searches for "idea".
		if (uri.getPathSegments().size() > 0) {
			MapModel map = App.getCurrentMap();
			String query = null;
			try {
				// A URI with only the fixed segment has no index 1; the exception is caught and no
				// cursor is returned.
				query = uri.getPathSegments().get(1);
			} catch (Exception ex) {
				return null;
			}
			if (map == null) {
				return doFolderSearch(query);
			}
			list = map.search(query);
			String[] columns = new String[] { "_id",
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_QUERY,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA };

			// Row ids count from 0 in result order; the text and query columns both carry the node
			// text, and the intent data carries the node id.
			MatrixCursor cursor = new MatrixCursor(columns);

			int j = 0;
			for (int i = 0; i < list.size(); i++) {
				NodeModel n = list.get(i);
				Object[] row = { j++, n.getText(), n.getText(),
						n.getID() };
				cursor.addRow(row);
			}

			return cursor;
		}

		return null;

	}

	/**
	 * Tags are matched before map names, so tag rows come first. Matching is a case-insensitive
	 * substring test, and tag rows get a "#" prefix. The tag cache is filled on first use and then
	 * reused until the list rebuilds its tag bar.
	 */
	private Cursor doFolderSearch(String query) {
		if (App.maps == null)
			return null;

		String[] columns = new String[] { "_id",
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_QUERY,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA };

		MatrixCursor cursor = new MatrixCursor(columns);

		// The _id counter runs across both passes: two tag matches take ids 0 and 1, and the first
		// matching map gets 2.
		int i = 0;
		if (App.tagCache == null)
			App.tagCache = TagHelper.extractTags(App.maps, false,
					getContext());

		if (App.tagCache != null)
			for (String s : App.tagCache) {

				if (s.toLowerCase().contains(query.toLowerCase())) {

					cursor.addRow(new Object[] { i++, "#" + s, "#" + s,
							"#" + s });
				}
			}

		// Map rows use the map file path as intent data, whereas tag rows carry the "#" tag text,
		// so the two kinds differ by the leading "#"; maps with no name are skipped.
		for (ResourceModel rModel : App.maps) {
			if (rModel.getName() != null
					&& rModel.getName().toLowerCase()
							.contains(query.toLowerCase()))
				cursor.addRow(new Object[] { i++, rModel.getName(),
						rModel.getName(), rModel.getFile().getPath() });
		}

		return cursor;

	}

	@Override
	public String getType(Uri uri) {

		// Maps each match code to a MIME type; the two search codes use the platform's
		// search-suggest types, and codes with no case here reach the exception below.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_NODES:
			return NODES_MIME_TYPE;
		case GET_NODE:
			return NODE_MIME_TYPE;
		case SEARCH_SUGGEST:
			return "vnd.android.cursor.dir/vnd.android.search.suggest";
		case REFRESH_SHORTCUT:
			return "vnd.android.cursor.item/vnd.android.search.suggest";

		case GET_MEISTER_LOGS:
			return MEISTER_LOGS_MIME_TYPE;

		case GET_MEISTER_LOG:
			return MEISTER_LOG_MIME_TYPE;

		case GET_MEISTER_NODES:
			return MEISTER_NODES_MIME_TYPE;

		case GET_MEISTER_NODE:
			return MEISTER_NODE_MIME_TYPE;

		}

		throw new IllegalArgumentException("Unknown URL 123 " + uri);
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		Uri newUrl = null;

		// Only list URIs accept inserts; each helper below appends the new row id to that table's
		// content URI.
		switch (sURIMatcher.match(url)) {

		case GET_MEISTER_LOGS:
			newUrl = insertMeisterLog(url, values);
			break;

		case GET_MEISTER_NODES:
			newUrl = insertMeisterNode(url, values);
			break;

		case GET_MEISTER_UPDATES:
			newUrl = insertMeisterUpdate(url, values);
			break;

		default:
			throw new IllegalArgumentException(
					"Cannot insert into URL: " + url);
		}

		return newUrl;
	}

	private Uri insertMeisterUpdate(Uri url, ContentValues values) {
		// TODO check values exist

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The "timestamp" null-column hack lets an empty ContentValues still insert a row with
		// timestamp NULL; insert returns -1 on failure, which becomes an SQLException.
		long rowId = db.insert("meister_update",
				"timestamp", values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}

		// The notified URI is built from MeisterUpdate.Columns.CONTENT_URI plus the new id rather
		// than from the incoming url, and it is also what the caller receives.
		Uri newUrl = ContentUris.withAppendedId(
				MeisterUpdate.Columns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUrl, null);
		return newUrl;
	}

	private Uri insertMeisterLog(Uri url, ContentValues values) {
		// TODO check values exist

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("meister_log",
				"timestamp", values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}

		Uri newUrl = ContentUris.withAppendedId(
				MeisterLog.Columns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUrl, null);
		return newUrl;
	}

	private Uri insertMeisterNode(Uri url, ContentValues values) {
		// TODO check values exist

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Here the null-column hack is api_id, so an empty insert yields a row with only _id set.
		long rowId = db.insert("meister_node",
				"api_id", values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}

		Uri newUrl = ContentUris.withAppendedId(
				MeisterNode.Columns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUrl, null);
		return newUrl;
	}

	/**
	 * Queries the database and returns a cursor containing the results.
	 *
	 * @return A cursor containing the results of the query.
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sURIMatcher.match(url)) {

		case SEARCH_SUGGEST:
			return doSearchSuggest(url);

		case GET_MEISTER_LOG:
			// Path segment 1 is the numeric id required by the meisterlog/# pattern; it is written
			// into the builder's WHERE text, then the case falls through to set the table.
			qb.appendWhere("_id=");
			qb.appendWhere(url.getPathSegments().get(1));

		case GET_MEISTER_LOGS:
			qb.setTables("meister_log");
			break;

		// The id is added as a parameter, then the code falls into the list case for the table.
		case GET_MEISTER_NODE:
			// Unlike the log case, the id goes in as a bound argument, joined to the caller's
			// selection by AND.
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { url.getLastPathSegment() });

		case GET_MEISTER_NODES:
			qb.setTables("meister_node");
			break;

		case GET_MEISTER_UPDATE:
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { url.getLastPathSegment() });

		case GET_MEISTER_UPDATES:
			qb.setTables("meister_update");
			break;

		default:
			throw new IllegalArgumentException("Unknown URL 123 " + url);
		}

		// Opens the database object in "read" mode, since no writes
		// need to be done.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		if (c != null) {
			// Registers the request URI so the cursor hears notifyChange calls made on it, such as
			// those from update on the same URI.
			c.setNotificationUri(getContext().getContentResolver(), url);
		}
		return c;

	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {

		int count = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long id;

		switch (sURIMatcher.match(url)) {
		case GET_MEISTER_LOG:
			// Only item URIs are accepted; the id is parsed from segment 1 and the caller's where
			// and whereArgs are not used, so meisternode/12 updates only row 12.
			id = Long.parseLong(url.getPathSegments().get(1));
			count = db.update("meister_log", values,
					"_id=" + id, null);
			break;
		case GET_MEISTER_NODE:
			id = Long.parseLong(url.getPathSegments().get(1));
			count = db.update("meister_node", values,
					"_id=" + id, null);
			break;
		case GET_MEISTER_UPDATE:
			id = Long.parseLong(url.getPathSegments().get(1));
			count = db.update("meister_update", values,
					"_id=" + id, null);
			break;

		default:
			throw new UnsupportedOperationException(
					"Cannot update URL: " + url);
		}

		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	private UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// In these patterns "#" matches one numeric segment and "*" any single segment, so
		// "meisterlog/5" matches but "meisterlog/abc" does not.
		matcher.addURI(AUTHORITY, "map", SEARCH_NODES);
		matcher.addURI(AUTHORITY, "map/#", GET_NODE);

		// meister tables
		matcher.addURI(AUTHORITY, "meisterlog", GET_MEISTER_LOGS);
		matcher.addURI(AUTHORITY, "meisterlog/#", GET_MEISTER_LOG);

		matcher.addURI(AUTHORITY, "meisternode", GET_MEISTER_NODES);
		matcher.addURI(AUTHORITY, "meisternode/#", GET_MEISTER_NODE);

		matcher.addURI(AUTHORITY, "meisterupdate", GET_MEISTER_UPDATES);
		matcher.addURI(AUTHORITY, "meisterupdate/#", GET_MEISTER_UPDATE);

		// Both the bare suggest path and the one carrying query text map to SEARCH_SUGGEST;
		// doSearchSuggest then handles the case with no text.
		matcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, "search_suggest_query/*",
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, "search_suggest_shortcut",
				REFRESH_SHORTCUT);
		matcher.addURI(AUTHORITY, "search_suggest_shortcut/*",
				REFRESH_SHORTCUT);

		return matcher;
	}
}
