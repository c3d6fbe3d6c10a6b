package net.evvonor.cloud.mindmeister;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Map;

import net.evvonor.command.MeisterApi;
import net.evvonor.models.ResourceModel;
import net.evvonor.provider.MeisterHelper;
import net.evvonor.provider.MeisterLog;

import org.w3c.dom.Document;

/**
 * Replays one map's pending log rows to the service, oldest first. Local node ids are swapped for
 * the service's ids, an inserted idea's new id is kept as an alias for the calls after it, and each
 * row that went is marked done. The first failure stops the replay and leaves the rest pending.
 */
public class PlaybackThread extends Thread
{
	private static final String[] ID_KEYS = { "idea_id", "parent_id", "from_id", "to_id" };
	
	volatile boolean completed = false;
	private Context context;
	private ResourceModel rModel;
	private String auth;
	private Handler handler;
	private MindMeisterService worker = new MindMeisterService();
	
	public PlaybackThread(Context context, ResourceModel rModel, String auth, Handler handler)
	{
		this.context = context;
		this.rModel = rModel;
		this.auth = auth;
		this.handler = handler;
	}
	
	@Override
	public void run()
	{
		int status = ResourceModel.ERROR;
		try
		{
			String where = "map_id = ? AND response IS NULL";
			String[] args = { rModel.getMapID().toString() };
			Cursor c = context.getContentResolver().query(MeisterLog.Columns.CONTENT_URI,
					MeisterLog.Columns.QUERY_COLUMNS, where, args, "_id ASC");
			
			ArrayList<MeisterApi> logs = new ArrayList<MeisterApi>();
			while (c.moveToNext())
			{
				MeisterApi api = new MeisterApi();
				api.setFromCursor(c);
				logs.add(api);
			}
			c.close();
			
			for (MeisterApi api : logs)
			{
				Map<String, String> values = api.getApiValues();
				for (String key : ID_KEYS)
				{
					String apiId = (values.get(key) == null) ? null : MeisterHelper.getAliasAsString(values.get(key), context);
					if (apiId != null) values.put(key, apiId);
				}
				
				String answer = worker.call(auth, values);
				Document doc = MindMeisterService.string2XML(answer);
				if (doc == null || !"ok".equals(doc.getDocumentElement().getAttribute("stat")))
					return;
				
				if ("mm.ideas.insert".equals(api.getMethod()))
					MeisterHelper.addAlias(api.getInternalValues().get("idea_id"), MeisterUtil.extractId(answer), context);
				
				MeisterHelper.setLogResult(api.getLogId(), 0, context);
				MeisterHelper.closeUpdate(api.getLogId(), context);
			}
			status = ResourceModel.OK;
		}
		finally
		{
			completed = true;
			Message message = rModel.getMessage(7);
			message.getData().putInt("status", status);
			handler.sendMessage(message);
		}
	}
}
