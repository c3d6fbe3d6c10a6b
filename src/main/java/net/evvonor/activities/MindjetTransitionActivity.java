/*
 * Shows a localized welcome page from the app's assets in a WebView, and records in default shared
 * preferences how often and when it was last shown. onCreate builds the asset URL from the
 * language that App derives from the locale prefix, loads it, then bumps the counter and stores
 * the timestamp. The get button opens a store listing and falls back to a web page when nothing
 * handles store links; dismiss just closes the screen.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import net.evvonor.App;
import net.evvonor.license.R;

public class MindjetTransitionActivity extends Activity {

	/**
	 * The %s takes the language string, so a value L gives mj4a/L/welcome.html.
	 */
	private static final String TEXT_CONTENT_PATH = "mj4a/%s/welcome.html";
	/**
	 * Android's URL prefix for files packaged in the app's assets folder.
	 */
	private static final String BASE_PATH = "file:///android_asset/";



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mj4a_template);
		WebView w = (WebView)findViewById(R.id.mj4a_transition_webview);
		Context c = getApplicationContext();
		String locale = App.getLocalePrefix(c);
		Log.w("MJ4A", "locale: " + locale);
		String lang = App.getMindjetLang(locale);
		Log.w("MJ4A", "lang: " + lang);
		String fileName = String.format(MindjetTransitionActivity.TEXT_CONTENT_PATH, lang);

		String filePath = String.format("%s%s", MindjetTransitionActivity.BASE_PATH, fileName);
		w.loadUrl(filePath);
		// Colour 0 is fully transparent, so the layout's background shows behind the page.
		w.setBackgroundColor(0);
		// Counting happens in onCreate, so each time the activity is created counts as one more
		// showing.
		incrementShownCount(this);
		touchLastShown(this);
	}


	/**
	 * Returns 0 when the count has never been stored.
	 */
	public static int getShowCount(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		int shownCount =prefs.getInt("transitionPopupCount", 0);
		Log.i("MJ4A","Shown:" + shownCount);
		return shownCount;
	}

	/**
	 * commit writes synchronously, so a following getShowCount sees the new value.
	 */
	public static void putShownCount(Activity activity, int count){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("transitionPopupCount", count);
		edit.commit();
	}

	/**
	 * A plain read then write of count + 1, e.g. stored 2 becomes 3.
	 */
	public static void incrementShownCount(Activity activity){
		int shownCount = getShowCount(activity);
		shownCount++;
		putShownCount(activity, shownCount);
	}

	/**
	 * Stores wall-clock milliseconds since the epoch.
	 */
	public static void touchLastShown(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("transitionLastShown", System.currentTimeMillis());
		edit.commit();
	}

	public void onDismissClick(View v){
		finish();
	}
	
	public void onGetMindjetClick(View v){
		Intent browseIntent = null;
		
		try{
			
			//try the marketplace
			browseIntent = new Intent(Intent.ACTION_VIEW,
				    Uri.parse("market://details?id=net.evvonor"));
			
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// market: scheme; the web fallback is not guarded, so its own failure propagates.
			startActivity(browseIntent);
		}
		catch(ActivityNotFoundException anfe){
			//marketplace app not available - go to website instead.
			browseIntent = new Intent(Intent.ACTION_VIEW,
				    Uri.parse("http://www.mapvendor.example"));
			
			startActivity(browseIntent);
		}

	}

}
