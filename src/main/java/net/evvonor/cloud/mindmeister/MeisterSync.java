/*
 * Synchronises resources whose cloud type is MINDMEISTER between the device and the remote map
 * service. Uploads start one PlaybackThread per changed resource. Downloads fetch each map in
 * turn, parse it into a MapModel and save it to the resource's file. Each step reports progress to
 * the caller's Handler as a message with code 7 and an int "status". The shared playbackThreads
 * list gates uploads: no new batch starts until every thread of the last one has set completed.
 * authenticate starts a browser login, and getAuthToken turns the callback data into a token.
 */
package net.evvonor.cloud.mindmeister;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.evvonor.App;
import net.evvonor.file.MapFactory;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.provider.MeisterHelper;

import org.w3c.dom.Document;

public class MeisterSync
{
	public static int             COMPLETE      = 1;
	public int                    STATUS_CHANGE = 0;
	/**
	 * Threads of the most recent upload batch; null before the first upload and replaced by each
	 * new batch.
	 */
	private ArrayList<PlaybackThread> playbackThreads;
	/**
	 * Held weakly so the context can still be collected; every dispatch returns early once get()
	 * yields null.
	 */
	private final WeakReference<Context> weakContext;
	private String                TAG           = "MeisterSync";
	
	MindMeisterService            worker        = new MindMeisterService();
	
	public MeisterSync(Context context)
	{
		weakContext = new WeakReference<Context>(context);
	}
	
	/**
	 * An empty list and a never-started batch both count as complete.
	 */
	private boolean playbackComplete()
	{
		if (playbackThreads != null)
		{
			for (PlaybackThread pThread : playbackThreads)
				if (pThread.completed == false) return false;
		}
		return true;
	}
	
	/**
	 * Reads the stored token, fetches the map list as XML text, parses it and converts it into
	 * ResourceModel entries.
	 */
	public ArrayList<ResourceModel> getMaps()
	{
		String mapStr = worker.getMapList(MeisterUtil.getAuth(weakContext.get()));
		
		return worker.getAvailableMaps(MindMeisterService.string2XML(mapStr));
		
	}
	
	/**
	 * Two-step exchange: the frob is pulled out of the login callback data, then traded for a
	 * token.
	 */
	public String getAuthToken(String data)
	{
		String frob = worker.extractFrobFromCallback(data);
		return worker.getToken(frob);
	}
	
	public ArrayList<ResourceModel> dispatchUploads(ArrayList<ResourceModel> mResources,Handler handler)
	{
		// A collected context, or a previous batch still running, returns the list untouched, so
		// nothing is queued, reported or uploaded.
		if (weakContext == null || weakContext.get() == null || !playbackComplete())
			return mResources;
		
		ArrayList<ResourceModel> up = new ArrayList<ResourceModel>();
		for (ResourceModel mRes : mResources)
		{
			if (mRes.getCloudType() != ResourceModel.Cloud.MINDMEISTER) continue;
			
			if (MeisterHelper.hasUpdates(mRes,weakContext.get()))
			{
				// Same message shape that updateStatus builds, marking the resource as uploading
				// before its thread starts.
				Message message = mRes.getMessage(7);
				message.getData().putInt("status", ResourceModel.UPLOAD);
				handler.sendMessage(message);

				
				up.add(mRes);
			}
		}
		
		// Runs even when nothing changed; in that case the thread list is simply replaced by an
		// empty one.
		upload(up,handler);
		
		return mResources;
	}
	
	/**
	 * Sorts MINDMEISTER resources by state and fetches only those in DOWNLOAD; the input list
	 * itself is returned as passed.
	 */
	public ArrayList<ResourceModel> dispatchDownloads(ArrayList<ResourceModel> mResources,Handler handler)
	{
		
		if (weakContext == null || weakContext.get() == null)
			return mResources;
		
		ArrayList<ResourceModel> down = new ArrayList<ResourceModel>();
		ArrayList<ResourceModel> remove = new ArrayList<ResourceModel>();
		
		
		for (ResourceModel mRes : mResources)
		{
			if (mRes.getCloudType() != ResourceModel.Cloud.MINDMEISTER) continue;
			
			switch(mRes.getState())
			{
				case ResourceModel.DOWNLOAD:
					down.add(mRes);
					break;
					
				case ResourceModel.REMOVE:
					remove.add(mRes);
					break;
				
			}
		}

		download(down,handler);

		return mResources;
	}
	
	/**
	 * Each failing stage (null response, unparsable XML, null model, model without content,
	 * unopenable file) reports ERROR and skips to the next resource, so one bad map never stops
	 * the rest.
	 */
	private void download(ArrayList<ResourceModel> rModels,Handler handler)
	{
		
		for (ResourceModel rModel : rModels)
		{
			String sMap = worker.getMap(MeisterUtil.getAuth(weakContext.get()), rModel);
			
			if (sMap == null)
			{
				updateStatus(handler, rModel, ResourceModel.ERROR);
				App.log("Response was null, skipping");
				continue;
			}
			
			Document mDoc = MindMeisterService.string2XML(sMap);
			if (mDoc == null)
			{
				App.log("Invalid map downloaded, skipping");
				updateStatus(handler, rModel, ResourceModel.ERROR);
				App.log(sMap);
				continue;
			}
			
			MapModel mModel = new MapFactory().readMap(mDoc, false, rModel);
			if (mModel == null)
			{
				updateStatus(handler, rModel, ResourceModel.ERROR);
				App.log("Map model was null, skipping");
				App.log(sMap);
				continue;
			}
			
			if (!mModel.hasContent())
			{
				updateStatus(handler, rModel, ResourceModel.ERROR);
				App.log("No content for downloading map, skipping");
				App.log(sMap);
				continue;
			}
			
			// Links the model back to its resource before saving.
			mModel.resource = rModel;

			try
			{
				MapFactory.saveMap(mModel, new FileOutputStream(rModel.getFile()));
				// The resource date and the file's modification time both take the download date,
				// so the two agree after the save.
				rModel.setDate(rModel.getDownloadDate());
				rModel.getFile().setLastModified(rModel.getDownloadDate());
				rModel.doAutoStyle = true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				updateStatus(handler, rModel, ResourceModel.ERROR);
				continue;
			}
			
			updateStatus(handler, rModel, ResourceModel.OK);
		}
	}
	
	
    /**
     * Posts a status for one resource to the handler, reusing the resource's code-7 message.
     */
    private void updateStatus(Handler handler,ResourceModel rModel,int status)
    {
		Message message = rModel.getMessage(7);
		message.getData().putInt("status", status);
		handler.sendMessage(message);
    	
    }
	
	/**
	 * Sends one map to the service with the stored token and returns the service's success flag.
	 */
	public boolean importMap(ResourceModel rModel)
	{
		return worker.putMap(MeisterUtil.getAuth(weakContext.get()), rModel);
	}
	
	private void upload(ArrayList<ResourceModel> rModels,Handler handler)
	{
		// Only start a new batch once every previous playback thread has finished
		if (playbackComplete())
		{
			// Discards the finished threads of the previous batch.
			playbackThreads = new ArrayList<PlaybackThread>();
			
			for (ResourceModel rModel : rModels)
			{
				// The context and token are read once here, when the thread is created.
				PlaybackThread playback = new PlaybackThread(weakContext.get(), rModel, MeisterUtil.getAuth(weakContext.get()),handler);
				playbackThreads.add(playback);
				playback.start();
			}
		}
	}
	
	/**
	 * Two-phase: the first call sets the attempted flag and opens the browser at the auth URL. A
	 * call made while the flag is still set disables sync instead, and setEnabled then clears the
	 * token and the flag, so the call after that starts a fresh login.
	 */
	public void authenticate(Activity activity)
	{
    	if (MeisterUtil.isAuthAttempted(activity.getApplicationContext()))
    	{
    		MeisterUtil.setEnabled(false,activity.getApplicationContext());
    	}
    	else
    	{
    		MeisterUtil.setAuthAttempted(true,activity.getApplicationContext());
    		Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(worker.getAuthURL()));
    		activity.startActivity(browse);

    	}
		
	}
}
