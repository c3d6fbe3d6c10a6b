package net.evvonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.evvonor.license.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: does the host's part for the app (storage, launcher, main looper). */
public class Host
{
	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** Mounts external storage, where the app keeps its map folder. */
	public static void mount()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches the activity that the manifest names as launcher, as a phone's launcher would. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception
	{
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Mounts storage, accepts the EULA, launches the list and waits for its first scan. */
	public static Activity startList() throws Exception
	{
		mount();
		prefs().edit().putBoolean("eulaAccepted", true).commit();
		final Activity list = launch();
		until(() -> mapList(list).getAdapter() != null);
		return list;
	}

	public static ListView mapList(Activity list)
	{
		return (ListView) list.findViewById(R.id.MainMapList);
	}

	/** Taps the settings row of this preference. */
	@SuppressWarnings("unchecked")
	public static <T extends Preference> T tap(PreferenceActivity s, String key)
	{
		ListView rows = s.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) == s.findPreference(key))
			{
				rows.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return (T) s.findPreference(key);
			}
		throw new AssertionError("no row " + key);
	}

	/** Runs the main looper (worker threads post to it) until done holds; fails after 60 s. */
	public static void until(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
