package net.evvonor.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.cloud.mindmeister.MeisterUtil;
import net.evvonor.command.IMeisterLogger;
import net.evvonor.command.MeisterApi;
import net.evvonor.command.MeisterApiUpdate;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.provider.MeisterHelper;
import net.evvonor.provider.MeisterLog;
import net.evvonor.provider.MeisterUpdate;

/**
 * The interface that unites the map models and the modular command framework.
 * Transitions the local API calls and model callbacks into remote API calls and
 * tracks all actions that modify Maps.
 * 
 */
public class MeisterLogger implements IMeisterLogger {
	private static final String TAG = "MeisterLogger";
	private final WeakReference<Context> weakContext;
	private long lastUpdateId = 0;
	private WeakReference<MapModel> weakMapModel;
	/**
	 * Created with a null handler, so onChange runs wherever the resolver delivers it; the work is
	 * forwarded to mContentHandler so scanUpdates runs on the thread that built this logger.
	 */
	private ContentObserver onUpdateChange = new UpdateObserver(null);
	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message, whatever its what
	 * value, triggers a full scan.
	 */
	Handler mContentHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			scanUpdates();
		}
	};
	private static final int UPDATE_NODE_INSERT_TITLE = 0;
	private static final int UPDATE_NODE_INSERT_POS = 1;
	private static final int UPDATE_NODE_MOVE_POS = 3;

	private static final int UPDATE_UNKOWN = 2;

	/**
	 * Observes the MeisterUpdate content and triggers
	 * {@link MeisterLogger#scanUpdates()} through the content handler on every
	 * change.
	 * 
	 */
	class UpdateObserver extends ContentObserver {

		public UpdateObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			mContentHandler.sendEmptyMessage(0);
		}
	}

	public MeisterLogger(Context context) {
		// Recursive registration (true) so changes to any row under the update table, not only the
		// table URI itself, wake this observer.
		Uri uri = MeisterUpdate.Columns.CONTENT_URI;
		context.getContentResolver().registerContentObserver(uri, true,
				onUpdateChange);

		weakContext = new WeakReference<Context>(context);
	}

	/**
	 * Unregisters the {@link MeisterLogger#onUpdateChange} context observer.
	 */
	public void stop() {
		if (weakContext != null && weakContext.get() != null) {
			weakContext.get().getContentResolver()
					.unregisterContentObserver(onUpdateChange);
		}
	}

	/**
	 * Associates the logger with a Map's content. Sets a one-shot layout
	 * listener on each first-level node without one, so that its position is
	 * logged after its next layout.
	 */
	public void setMapModel(MapModel mapModel) {
		weakMapModel = new WeakReference<MapModel>(mapModel);

		// Only the sub nodes of the first floating node get listeners; other floating nodes are
		// not tracked here.
		ArrayList<NodeModel> nodes = mapModel.floatingNodes.get(0).subNodes;

		if (nodes != null) {
			for (NodeModel node : nodes) {
				if (node.getLayoutListener() == null) {
					node.setLayoutListener(new NodeModel.OnAfterLayout() {

						public void onAfterLayout(NodeModel node) {
							// The listener swaps itself for an empty one before logging, so each
							// node is logged at most once, on its first layout after this call.
							node.setLayoutListener(new NodeModel.OnAfterLayout() {
								public void onAfterLayout(NodeModel node) {
								}
							});
							moveNode(node);
						}

					});
				}
			}
		}
	}

	/**
	 * Logs a position change as an mm.ideas.change call, then records a matching update row keyed
	 * by node ID. Its action is updateMovePos with event onLayout, which scanUpdates answers with
	 * doUpdateNodePos, so later layouts rewrite the row with the node's new position.
	 */
	private void moveNode(NodeModel node) {
		MeisterApi command = new MeisterApi();
		HashMap<String, String> values = (HashMap<String, String>) command
				.getApiValues();

		values.put("method", "mm.ideas.change");
		NodeLayoutAction nla = new NodeLayoutAction();
		nla.onAfterLayout(node, command);

		values.put("idea_id", MeisterUtil.getMeisterId(node, node.getID()));
		command.setMapId(weakMapModel.get().meisterId);

		// The log row must exist first, since the update row stores its ID.
		long id = log(command);

		MeisterApiUpdate update = new MeisterApiUpdate();
		update.setLogId(id);
		update.setObject("node");
		update.setKey(node.getID());
		update.setEvent("onLayout");
		update.setAction("updateMovePos");

		logUpdate(update);
	}

	public long log(MeisterApi command) {
		Uri row = weakContext.get()
				.getContentResolver()
				.insert(MeisterLog.Columns.CONTENT_URI,
						command.getContentValues());

		// parseId throws if the provider returns a null or non-numeric URI.
		return ContentUris.parseId(row);
	}

	public int update(MeisterApi command) {
		Uri updateEntry = ContentUris.withAppendedId(
				MeisterLog.Columns.CONTENT_URI, command.getLogId());

		return weakContext.get().getContentResolver()
				.update(updateEntry, command.getContentValues(), null, null);
	}

	public long logUpdate(MeisterApiUpdate update) {

		Uri row = weakContext.get()
				.getContentResolver()
				.insert(MeisterUpdate.Columns.CONTENT_URI,
						update.getContentValues());
		return ContentUris.parseId(row);

	}

	/**
	 * Applies the uncompleted updates logged since the last scan to the
	 * associated {@link MapModel}. Runs after the {@link #onUpdateChange}
	 * ContentObserver reports a change.
	 */
	private void scanUpdates() {
		
		// Scans are skipped until setMapModel has run, and after the map model has been collected.
		if(weakMapModel == null)
			return;
		
		if(weakMapModel.get() == null)
			return;
		
		// Inclusive >= means the row at lastUpdateId is read again on the next scan; handlers set
		// a listener, so re-running one only replaces it.
		String where = "_id >= ? AND NOT completed = ?";
		String[] args = new String[] {
				new Long(lastUpdateId).toString(),
				new Boolean(true).toString() };
		
		ContentResolver cr = weakContext.get().getContentResolver();
		
		Cursor c = cr.query(MeisterUpdate.Columns.CONTENT_URI,
				MeisterUpdate.Columns.QUERY_COLUMNS,
				where, args, "_id ASC");

		MapModel mapModel = weakMapModel.get();

		if (c.moveToFirst()) {
			do {
				// Column 0 is taken as _id; the cursor is sorted ascending, so this ends at the
				// highest ID seen.
				lastUpdateId = c.getLong(0);
				MeisterApiUpdate update = new MeisterApiUpdate();

				update.setFromCursor(c);
				int update_type = updateMatcher(update.getObject(),
						update.getEvent(), update.getAction());
				switch (update_type) {
				case UPDATE_NODE_INSERT_TITLE:
					doUpdateNodeTitle(update, mapModel);
					break;
				case UPDATE_NODE_MOVE_POS:
					doUpdateNodePos(update, mapModel);
					break;
				case UPDATE_NODE_INSERT_POS:
					doUpdateNodePos(update, mapModel);
					break;
				}
			} while (c.moveToNext());
		}
		
		c.close();
	}

	private void doUpdateNodeTitle(final MeisterApiUpdate update,
			MapModel mapModel) {

		String nodeId = update.getKey();

		// Unknown node IDs are silently skipped.
		NodeModel node = mapModel.getNode(nodeId);

		if (node != null) {
			// Deferred: the title is written into the logged command only when the user next
			// renames the node, replacing any earlier rename listener.
			node.setRenameListener(new NodeModel.OnRenameListener() {
				public boolean onRename(NodeModel node) {
					MeisterApi command = MeisterHelper.getLog(
							update.getLogId(), weakContext.get());
					NodeRenameAction nra = new NodeRenameAction();
					nra.onRename(node, command);

					MeisterLogger.this.update(command);

					return true;
				}

			});
		}
	}

	private void doUpdateNodePos(final MeisterApiUpdate update,
			MapModel mapModel) {

		String nodeId = update.getKey();

		NodeModel node = mapModel.getNode(nodeId);
		if (node != null) {
			// Replaces any existing layout listener; this one stays set, so every later layout
			// rewrites the same log row with the current position.
			node.setLayoutListener(new NodeModel.OnAfterLayout() {

				public void onAfterLayout(NodeModel node) {

					MeisterApi command = MeisterHelper.getLog(
							update.getLogId(), weakContext.get());
					NodeLayoutAction nla = new NodeLayoutAction();
					nla.onAfterLayout(node, command);

					MeisterLogger.this.update(command);
				}

			});

			// Invalidating the dock forces a relayout so the listener fires.
			if (node.dock != null)
				node.dock.invalidate();

		}
		mapModel.dirty = true;
	}

	private int updateMatcher(String object, String event, String action) {

		if ("node".equals(object) && "onLayout".equals(event)
				&& "updateInsertPos".equals(action)) {
			return UPDATE_NODE_INSERT_POS;
		} else if ("node".equals(object) && "onRename".equals(event)
				&& "updateInsertTitle".equals(action)) {
			return UPDATE_NODE_INSERT_TITLE;
		} else if ("node".equals(object) && "onLayout".equals(event)
				&& "updateMovePos".equals(action)) {
			return UPDATE_NODE_MOVE_POS;
		} else {
			return UPDATE_UNKOWN;
		}
	}
}
