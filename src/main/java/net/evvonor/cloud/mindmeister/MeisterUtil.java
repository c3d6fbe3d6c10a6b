/*
 * Static helpers shared by the sync code. They map node ids to remote ids, read the id from XML
 * responses, and keep the enabled flag, the auth-attempted flag and the token in the default
 * SharedPreferences. They also delete downloaded map files. setEnabled always resets the attempted
 * flag, and disabling also erases the token.
 */
package net.evvonor.cloud.mindmeister;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;

import net.evvonor.App;
import net.evvonor.cloud.MetaData;
import net.evvonor.models.NodeModel;

import org.w3c.dom.Document;

public class MeisterUtil
{
	private static final String TAG = "MeisterUtil";
	private static String ID_HEADER = "Freemind_Link_";
	
	/**
	 * Returns the node's stored remote id if set; otherwise, for an id containing ID_HEADER, the
	 * text after the header's length, e.g. "Freemind_Link_42" gives "42"; otherwise defaultId
	 * unchanged.
	 */
	public static String getMeisterId(NodeModel node,String defaultId)
	{
		if (node.getMeisterId() != null)
		{
			defaultId = node.getMeisterId();
		}
		else
		{
			String id = node.getID();
			if (id.contains(ID_HEADER))
			{
				defaultId = id.substring(ID_HEADER.length());
			}	
		}
		return defaultId;
	}
	
	
	/**
	 * Yields null when the data does not parse as XML.
	 */
	public static String extractId(String data)
	{
		Document doc = MindMeisterService.string2XML(data);
		String id = null;
		
		if (doc != null) id = MindMeisterService.extractXMLValue(doc.getDocumentElement(), "id");
		return id;
	}
	
	public static boolean isEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mindMeisterEnabled", false);
	}
	
	public static boolean isAuthAttempted(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mindMeisterAuthAttempted", false);
	}
	
	public static void setEnabled(boolean enabled,Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("mindMeisterEnabled", enabled);
		// commit writes synchronously, so the value is stored before the following token and flag
		// updates.
		edit.commit();
		
		if (!enabled)
		{
			setAuth(null,ctx);
		}
		
		// Reset on every call so the next authenticate opens the browser again.
		setAuthAttempted(false,ctx);
	}
	
	public static void setAuthAttempted(boolean enabled,Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("mindMeisterAuthAttempted", enabled);
		edit.commit();
	}
	
	public static String getAuth(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("mindMeisterAuth", null);
	}
	
	public static void setAuth(String auth,Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("mindMeisterAuth", auth);
		edit.commit();
	}
	
	
	/**
	 * Clears cached metadata, then deletes every ".mm" file in the map directory; the path is
	 * joined by plain concatenation, so meisterPath must end in a separator. A missing directory
	 * lists as null and returns early.
	 */
	public static void cleanup(Context ctx)
	{
		MetaData.clear();
		File dir = new File(App.meisterPath);
		ExtensionFilter filter = new ExtensionFilter(".mm");

		String[] list = dir.list(filter);
		if (list == null || list.length == 0)
		{
			return;
		}
		
		for (String mapFile : list)
		{
			File file = new File(App.meisterPath + mapFile);
			file.delete();
		}
		
	}
	
	/**
	 * Accepts names by case-sensitive suffix only; the directory argument is ignored.
	 */
	static class ExtensionFilter implements FilenameFilter {
		
		private String extension;
		
		public ExtensionFilter(String extension)
		{
			this.extension = extension;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			return (name.endsWith(extension));
		}
	}
}
