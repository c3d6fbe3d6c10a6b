/*
 * Holds the app's process-wide settings and helpers as static state: storage paths, display scale,
 * user options, icon tables and recent colours. setDefaultFolder builds every storage path from
 * the preferred folder, initialiseIcons decodes the icon bitmaps and fills the tables that
 * translate icon names between external map formats and internal names, and setDPIScale sets the
 * density that dpiScale uses. The other methods are separate utilities for colour adjustment, text
 * wrapping and escaping, file naming, preference-backed counters, package signature checks and a
 * debug logger. Because all of it is static, a value set by one caller is seen by every other
 * caller in the process.
 */
package net.evvonor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Stack;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.activities.TagHelper;
import net.evvonor.cloud.MetaData;
import net.evvonor.license.R;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;
import net.evvonor.models.TaskModel;

public class App
{
	/**
	 * Format codes held in fileFormat; getDefaultFileformat returns the stored preference string
	 * parsed as an int, defaulting to 0.
	 */
	public static final int FREEMIND = 0, MINDJET = 1, XMIND = 2;	// Standard formats
	public static String filePath = null;
	/**
	 * Built from filePath when the class loads; setDefaultFolder reassigns this, meisterPath,
	 * stylePath and debugPath together whenever filePath changes.
	 */
	public static String cloudPath = filePath + "cloud" + File.separator;
	public static String meisterPath = filePath + "meister" + File.separator;
	public static String stylePath = filePath + "styles.xml";

	
	// SAFE means the bitmap is able to be safely assigned to a canvas
	private static Bitmap SAFE_BITMAP_REFERENCE = null;
	
	public static String debugPath = null;
	public static boolean capitalize = true;
	public static boolean flinger = true;
	public static boolean wordWrap = true;
	public static boolean multiLine = true;
	public static boolean relativePaths = true;
	public static boolean fullscreen = false;
	public static boolean fullscreenIme = true;
	public static boolean menuGateway = true;
	public static boolean volumeZoom = false;
	public static boolean lefty = true;
	public static boolean longPressVibrate = true;
	public static int longPressAction = 1;
	public static int doubleTapAction = 0;

	

	/**
	 * Read only once, when wrapRE is compiled during class loading, so changing it later has no
	 * effect on how wordWrap splits lines.
	 */
	public static int WORDWRAP_LIMIT = 40;
	public static int SHADOW_BORDER = 2;

	public static String defaultNodeText = null;

	public static int stagedNodeCount = 0;

	public static Bitmap noteBitmap = null;
	public static Bitmap missingBitmap = null;

	public static boolean leaveToolbarTipShown = false;
	public static Float initialScale = 1.0f;
	/**
	 * Screen density factor that stays 1.0 until setDPIScale copies it from the display metrics;
	 * dpiScale, marquee and isLdpi all read it.
	 */
	public static float DPI_SCALE = 1.0f;
	/**
	 * Recently used colours, oldest first and newest last, kept duplicate-free by addLastColour
	 * and replaced wholesale by setColoursFromString.
	 */
	public static Stack<Integer> lastTextColours = new Stack<Integer>();
	public static Stack<Integer> lastNodeColours = new Stack<Integer>();
	public static Rect gestureSizePortrait;

	/**
	 * Drawable resource ID to internal icon name; a LinkedHashMap, so iteration follows insertion
	 * order.
	 */
	public static LinkedHashMap<Integer, String> iconID;
	/**
	 * Internal icon name to decoded bitmap, filled from iconID by initialiseIcons.
	 */
	public static HashMap<String, Bitmap> icons;
	/**
	 * Reverse of tsIconMapping, from internal icon name back to external URN.
	 */
	public static HashMap<String, String> mjIconMapping;
	public static HashMap<String, String> tsIconMapping;
	public static HashMap<String, String> xmIconMapping;
	public static HashMap<String, String> xmtsIconMapping;


	public static ArrayList<String> unmappedIcons;
	public static ArrayList<ResourceModel> maps;
	public static SortedSet<String> tagCache;
	public static TaskModel taskModel;

	public static int fileFormat = FREEMIND;
	public static ArrayList<AdHelper.AdChannel> adChannels = new ArrayList<AdHelper.AdChannel>();
	public static int adTargetPercent = 50;
	private static int MAX_LAST_COLOURS = 5;
	public static int HTTP_TIMEOUT = 25000;  // 25 seconds
	
	
	private static Logger logger = null;
	private static boolean debug = false;

	public static NodeModel clipboardNode = null;
	/**
	 * Keyed by ResourceModel, so lookups rely on that class's equals and hashCode.
	 */
	public static HashMap<ResourceModel, MapModel> mapCache = new HashMap<ResourceModel, MapModel>();
	// Weakly held map, e.g. one being loaded by an async operation
	private static WeakReference<MapModel> currentMap = null;
	

	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");;
	public static HashMap<String, String> taskPriorityMap = null;

	
	// Word wrapping	
	private static final Pattern wrapRE = Pattern.compile(".{0,"
			+ WORDWRAP_LIMIT + "}(?:\\S(?:-| |$)|$)");

	public static boolean cloudThreadRunning = false;
	public static boolean mindMeisterThreadRunning = false;
	public static boolean quickToolbar = false;

	/**
	 * Must run before anything reads icons or the mapping tables, since every table here is
	 * created fresh and assigned to the static fields. Each resource in iconID is decoded once and
	 * stored under its name; "internal_mail" then reuses the "mail" bitmap rather than decoding a
	 * second copy.
	 */
	public static void initialiseIcons(Context ctx)
	{
		iconID = new LinkedHashMap<Integer, String>();
		iconID.put(R.drawable.icon_help, "help");
		iconID.put(R.drawable.icon_messagebox_warning, "messagebox_warning");
		iconID.put(R.drawable.icon_idea, "idea");
		iconID.put(R.drawable.icon_stop_sign, "stop-sign");
		iconID.put(R.drawable.icon_bookmark, "bookmark");
		iconID.put(R.drawable.icon_button_ok, "button_ok");
		iconID.put(R.drawable.icon_button_cancel, "button_cancel");
		iconID.put(R.drawable.icon_attach, "attach");
		iconID.put(R.drawable.icon_ts_lightning, "lightning");
		iconID.put(R.drawable.icon_ts_hourglass, "hourglass");
		iconID.put(R.drawable.icon_calendar, "calendar");
		iconID.put(R.drawable.icon_ksmiletris, "ksmiletris");
		iconID.put(R.drawable.icon_smiley_bad, "smily_bad");
		iconID.put(R.drawable.icon_smiley_oh, "smiley-oh");
		iconID.put(R.drawable.icon_ts_android, "ts_android");
		iconID.put(R.drawable.icon_info, "info");
		iconID.put(R.drawable.icon_home, "gohome");
		iconID.put(R.drawable.icon_important, "yes");
		iconID.put(R.drawable.icon_mail, "mail");
		iconID.put(R.drawable.icon_back, "back");
		iconID.put(R.drawable.icon_forward, "forward");
		iconID.put(R.drawable.icon_up, "up");
		iconID.put(R.drawable.icon_down, "down");
		iconID.put(R.drawable.icon_clanbomber, "clanbomber");
		iconID.put(R.drawable.icon_ts_heart, "ts_heart");
		iconID.put(R.drawable.icon_password, "password");
		iconID.put(R.drawable.icon_xmag, "xmag");
		iconID.put(R.drawable.icon_ts_money, "ts_money");
		iconID.put(R.drawable.icon_pencil, "pencil");
		iconID.put(R.drawable.icon_ts_shield, "ts_shield");
		iconID.put(R.drawable.icon_thumb_up, "ts_thumb_up");
		iconID.put(R.drawable.icon_thumb_down, "ts_thumb_down");

		// Resource icons
		iconID.put(R.drawable.icon_tag, "internal_hyperlink");
		iconID.put(R.drawable.interal_image, "internal_image");
		iconID.put(R.drawable.internal_audio, "internal_audio");
		iconID.put(R.drawable.internal_mindmap, "internal_mindmap");
		iconID.put(R.drawable.page_world, "internal_web");
		iconID.put(R.drawable.internal_tasks, "internal_task");

		// Numbers
		iconID.put(R.drawable.icon_one, "full-1");
		iconID.put(R.drawable.icon_two, "full-2");
		iconID.put(R.drawable.icon_three, "full-3");
		iconID.put(R.drawable.icon_four, "full-4");
		iconID.put(R.drawable.icon_five, "full-5");
		iconID.put(R.drawable.icon_six, "full-6");
		iconID.put(R.drawable.icon_seven, "full-7");
		iconID.put(R.drawable.icon_eight, "full-8");
		iconID.put(R.drawable.icon_nine, "full-9");
		iconID.put(R.drawable.icon_zero, "full-0");
		
		// Notes icon
		iconID.put(R.drawable.note, "internal_note");

		// Task progress icons
		iconID.put(R.drawable.task_progress_0, "internal_task_progress_0");
		iconID.put(R.drawable.task_progress_25, "internal_task_progress_25");
		iconID.put(R.drawable.task_progress_50, "internal_task_progress_50");
		iconID.put(R.drawable.task_progress_75, "internal_task_progress_75");
		iconID.put(R.drawable.task_progress_100, "internal_task_progress_100");

		icons = new HashMap<String, Bitmap>();
		for(int resID : iconID.keySet())
			icons.put(iconID.get(resID), BitmapFactory.decodeResource(ctx.getResources(), resID));
		icons.put("internal_mail", icons.get("mail"));

		App.missingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_missing);
		
		// tsIconMapping turns external URNs into internal names; mjIconMapping is filled
		// afterwards as its reverse. The reverse is one-to-one only because every value put below
		// is distinct.
		mjIconMapping = new HashMap<String, String>();
		tsIconMapping = new HashMap<String, String>();
		unmappedIcons = new ArrayList<String>();
		tsIconMapping.put("urn:mindjet:SmileyAngry", "smily_bad");
		tsIconMapping.put("urn:mindjet:SmileyScreaming", "smiley-oh");
		tsIconMapping.put("urn:mindjet:SmileyHappy", "ksmiletris");
		tsIconMapping.put("urn:mindjet:Dollar", "ts_money");
		tsIconMapping.put("urn:mindjet:QuestionMark", "help");
		tsIconMapping.put("urn:mindjet:ExclamationMark", "messagebox_warning");
		tsIconMapping.put("urn:mindjet:Calendar", "calendar");
		tsIconMapping.put("urn:mindjet:ArrowLeft", "back");
		tsIconMapping.put("urn:mindjet:ArrowRight", "forward");
		tsIconMapping.put("urn:mindjet:Letter", "mail");
		tsIconMapping.put("urn:mindjet:Stop", "stop-sign");
		tsIconMapping.put("urn:mindjet:Hourglass", "hourglass");
		tsIconMapping.put("urn:mindjet:Bomb", "clanbomber");
		tsIconMapping.put("urn:mindjet:Key", "password");
		tsIconMapping.put("urn:mindjet:Lightbulb", "idea");
		tsIconMapping.put("urn:mindjet:Check", "button_ok");
		tsIconMapping.put("urn:mindjet:Note", "pencil");
		tsIconMapping.put("urn:mindjet:MagnifyingGlass", "xmag");
		tsIconMapping.put("urn:mindjet:Marker3", "bookmark");
		tsIconMapping.put("urn:mindjet:NoEntry", "button_cancel");
		tsIconMapping.put("urn:mindjet:Rocket", "ts_android");
		tsIconMapping.put("urn:mindjet:Emergency", "lightning");
		tsIconMapping.put("urn:mindjet:Mailbox", "attach");
		
		for(String tsIcon : tsIconMapping.keySet())
			mjIconMapping.put(tsIconMapping.get(tsIcon), tsIcon);

		
		// xmIconMapping turns external icon names into internal names; xmtsIconMapping, filled
		// below, maps the internal name back.
		xmIconMapping = new HashMap<String, String>();
		xmtsIconMapping = new HashMap<String, String>();
		xmIconMapping.put("smiley-surprise", "smiley-oh");
		xmIconMapping.put("smiley-cry", "smily_bad");
		xmIconMapping.put("smiley-smile", "ksmiletris");
		// priorities
		xmIconMapping.put("priority-1", "full-1");
		xmIconMapping.put("priority-2", "full-2");
		xmIconMapping.put("priority-3", "full-3");
		xmIconMapping.put("priority-4", "full-4");
		xmIconMapping.put("priority-5", "full-5");
		xmIconMapping.put("priority-6", "full-6");
		// misc
		xmIconMapping.put("other-bomb", "clanbomber");
		xmIconMapping.put("other-yes", "button_ok");
		xmIconMapping.put("other-no", "button_cancel");
		xmIconMapping.put("other-exclam", "messagebox_warning");
		xmIconMapping.put("other-star-yellow", "bookmark");
		xmIconMapping.put("other-calendar", "calendar");
		xmIconMapping.put("other-question", "help");
		xmIconMapping.put("other-lightbulb", "idea");
		xmIconMapping.put("other-clock", "hourglass");
		
		// Reverse table
		for(String tsIcon : xmIconMapping.keySet())
			xmtsIconMapping.put(xmIconMapping.get(tsIcon), tsIcon);
		
		for(String resIcon : iconID.values())
			if(mjIconMapping.get(resIcon) == null)
				;
		
		// The tip counts as shown once the stored TOOLBAR_LEAVE counter is above 3, meaning 4 or
		// more.
		leaveToolbarTipShown = getCounter(ctx, "TOOLBAR_LEAVE") > 3;
		
		// Mindmeister priorities
		String[] priorityLabels = ctx.getResources().getStringArray(R.array.tasks_preferences_priority_entries);		
		String[] priorityValues = ctx.getResources().getStringArray(R.array.tasks_preferences_priority_values);
		taskPriorityMap = new HashMap<String, String>();
		for(int i = 0; i < priorityLabels.length; i++)
			taskPriorityMap.put(priorityValues[i], priorityLabels[i]);
			
	}

	/**
	 * A blank folder preference falls back to "mindmaps". filePath ends with a separator, so the
	 * derived paths are plain concatenations, such as filePath followed by "cloud" and a
	 * separator.
	 */
	public static void setDefaultFolder(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		String newPath = prefs.getString("defaultFolder", "mindmaps");
		if(newPath.trim().length() == 0)
			newPath = "mindmaps";
			
		App.filePath = Environment.getExternalStorageDirectory() + File.separator + newPath
				+ File.separator;
		App.cloudPath = filePath + "cloud" + File.separator;
		App.meisterPath = filePath + "meister" + File.separator;
		App.debugPath = filePath + "debug.log";
		App.stylePath = filePath + "styles.xml";
		// Called only after every App path has been reassigned.
		MetaData.updatePath();
		TagHelper.updatePath();
	}
	
	/**
	 * Returns the empty string when the package info cannot be read, since any exception is
	 * swallowed.
	 */
	public static String getVerison(Context ctx)
	{
		String version = "";
		try
		{
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					ctx.getPackageName(), 0);
			version = info.versionName;
		}
		catch (Exception e)
		{
		}
		
		return version;
	}

	
	/**
	 * Level 0 returns the colour unchanged. Saturated colours (saturation above 0.9) get brighter:
	 * saturation (0, 1.0, 0.5) at level 2 becomes value 0.7 with saturation 0.99. Other colours
	 * lose saturation and have value forced to 0.99: (0, 0.5, 0.5) at level 2 becomes (0, 0.3,
	 * 0.99). Pure black is skipped, and the final clamps keep both components within 0 to 1.
	 */
	public static int highlight(int colour, int level)
	{
		if (level == 0)
			return colour;

		float[] hsv = new float[]
		{ 0, 0, 0 };
		Color.colorToHSV(colour, hsv);
		if (hsv[1] > 0.9f)
		{
			hsv[2] += 0.1f * level;
			hsv[1] = 0.99f;
		}
		else if (!(hsv[1] == 0f && hsv[2] == 0f))
		{
			hsv[1] -= 0.1f * level;
			hsv[2] = 0.99f;
		}
		// Bounds
		if (hsv[1] > 1.0f)
			hsv[1] = 1.0f;
		if (hsv[2] > 1.0f)
			hsv[2] = 1.0f;
		if (hsv[1] < 0.0f)
			hsv[1] = 0.0f;
		if (hsv[2] < 0.0f)
			hsv[2] = 0.0f;

		return Color.HSVToColor(hsv);
	}

	/**
	 * Rotates hue back by 90 degrees, wrapping below zero: hue 30 becomes 300 and hue 120 becomes
	 * 30. Saturation and value are kept.
	 */
	public static int hue(int colour, int level)
	{
		if (level == 0)
			return colour;

		float[] hsv = new float[]
		{ 0, 0, 0 };
		Color.colorToHSV(colour, hsv);

		if (hsv[0] < 90)
			hsv[0] = 360 - (90 - hsv[0]);
		else
			hsv[0] = hsv[0] - 90;

		return Color.HSVToColor(hsv);
	}


	public static String makeXMLSafe(String text)
	{
		if(text == null)
			return null;
		
		return text.trim();
	}

	/**
	 * Runs only when the capitalize option is on and the text has at least two characters, so a
	 * single-character string is returned as it is.
	 */
	public static String capitalize(String text)
	{
		if(capitalize && text.length() > 1)
		{
			String first = text.substring(0, 1);
			String rest = text.substring(1);

			text = first.toUpperCase() + rest;
		}

		return text;
	}

	/**
	 * Returns null for blank text. Text is cut to 15 characters and trimmed again, so "Shopping
	 * list for the weekend" becomes "Shopping list f". If that name with ext exists in filePath,
	 * suffixes 2 to 511 are tried in turn. When all of them exist, the last name tried, with 511,
	 * is returned.
	 */
	public static String uniqueFilename(String text, String ext)
	{
		String fName;
		text = text.trim();
		if(text.length() == 0)
			return null;
		
		if(text.length() > 15)
			text = text.substring(0, 15).trim();

		fName = text + ext;
		File file = new File(App.filePath + fName);
		// Still unique
		if(!file.exists())
			return fName;

		// Find a unique name
		for(int c = 2; c < 512; c++)
		{
			fName = text + c + ext;
			file = new File(App.filePath + fName);
			// Still unique
			if(!file.exists())
				return fName;
		}

		return fName;
	}

	public static void marquee(Button button, final Context ctx)
	{
		// Below density 1.0 the widths are fixed pixel values; otherwise 64 and 82 are scaled by
		// DPI_SCALE, giving 96 to 123 pixels at 1.5.
		if(DPI_SCALE < 1.0f)
		{
			button.setMinimumWidth(Math.round(32f));
			button.setMaxWidth(Math.round(39f));
		}
		else
		{
			button.setMinimumWidth(App.dpiScale(64));
			button.setMaxWidth(App.dpiScale(82));
		}
	}

	/**
	 * Dark means saturation above 0.9 and brightness below 0.3.
	 */
	public static boolean colourDark(int colour)
	{
		float[] bits =
		{ 0, 0, 0 };
		Color.colorToHSV(colour, bits);
		if (bits[1] > 0.90f && bits[2] < 0.3f)
		{
			return true;
		}
		return false;
	}

	/**
	 * Light means a hue strictly between 40 and 200 with brightness above 0.8, or any hue with
	 * saturation below 0.6 and brightness above 0.92.
	 */
	public static boolean colourLight(int colour)
	{
		float[] hsvColour = new float[3];
		Color.colorToHSV(colour, hsvColour);

		if((hsvColour[0] > 40 && hsvColour[0] < 200 && hsvColour[2] > .8f) || ((hsvColour[1] < .60f && hsvColour[2] > .92f)))
			return true;
		return false;
	}

	public static void setLocale(Context ctx)
	{
		Context context = ctx;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
		try
		{
			String selectedLang = sp.getString("locale", "default");
			setLocale(selectedLang, ctx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * The code is applied only if it appears, ignoring case, in the supported-language array and
	 * is not "default". A code such as "pt_BR" is split into language and country; a code without
	 * an underscore becomes a language-only Locale. Both the JVM default locale and the context's
	 * resource configuration are updated.
	 */
	private static void setLocale(String selectedLang, Context ctx)
	{
		boolean supportedLanguage = false;
		ArrayList<String> langArray = new ArrayList<String>(Arrays.asList(ctx.getResources().getStringArray(R.array.preferences_languages_values)));
		for(String s : langArray)
			if(s.toLowerCase().equals(selectedLang.toLowerCase()))
				supportedLanguage = true;
		
		if(supportedLanguage && !selectedLang.toLowerCase().equals("default"))
		{
			//ISO 639-1
			//ISO 3166-1
			Locale locale;
			String split[] = selectedLang.split("_");
			if(split.length > 1)
			{
				String l = split[0];
				String c = split[1];
				locale = new Locale(l,c);
			}
			else
				locale = new Locale(selectedLang);
		
			Locale.setDefault(locale);	
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
		}
	}

	public static int dpiScale(int size)
	{
		// Rounds to the nearest pixel: 64 at density 1.5 gives 96.
		return Math.round(size * DPI_SCALE);
	}
	public static int scale(int size, float scale)
	{
		return Math.round(size * scale);
	}

	public static void setDPIScale(Context dispContext)
	{
		DisplayMetrics dm = dispContext.getResources().getDisplayMetrics();
		DPI_SCALE = dm.density;
	}
	
	public static boolean isSdPresent()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * An exact float comparison, true only when the density reported is exactly 0.75.
	 */
	public static boolean isLdpi()
	{
		return DPI_SCALE == 0.75;
	}
	
	/**
	 * wrapRE takes up to WORDWRAP_LIMIT characters followed by a non-space character that ends at
	 * a hyphen, a space or the end of input, so each piece can run slightly past the limit but
	 * breaks only at a word boundary. Null or empty input gives one empty string rather than an
	 * empty array.
	 */
	public static String[] wordWrap(String str)
	{
		if(str == null)
			return new String[] {""};
		if(str.length() == 0)
			return new String[] {""};
		
		List<String> output = new LinkedList<String>();

		Matcher m = wrapRE.matcher(str);
		while(m.find())
		{
			// Do not accept whitespace-only lines - these presumably represent deliberate line breaks
			if(m.group().trim().length() > 0)
				output.add(m.group());
		}

		return output.toArray(new String[output.size()]);
	}

	/**
	 * Splits on carriage returns first and tries newlines only when no carriage return was found,
	 * so with CRLF endings each later piece keeps its leading newline.
	 */
	public static String[] lineBreak(String str)
	{
		String[] result = str.split("\r");
		if(result.length == 1)
			result = str.split("\n");

		return result;
	}
	public static boolean dialogWidthFix()
	{
		return android.os.Build.VERSION.SDK_INT <= 7;
	}
	public static boolean supportsMT()
	{
		// >= 2.0
		return android.os.Build.VERSION.SDK_INT >= 5;
	}

	public static boolean supportsGetTextContent()
	{
		return android.os.Build.VERSION.SDK_INT >= 8;
	}

	public static boolean supportsXmlTransform()
	{
		return android.os.Build.VERSION.SDK_INT >= 8;
	}

	public static boolean supportsAccounts()
	{
		return android.os.Build.VERSION.SDK_INT >= 5;
	}

	public static void addTextLastColour(int colour)
	{
		addLastColour(App.lastTextColours, colour);
	}
	
	public static void addNodeLastColour(int colour)
	{
		addLastColour(App.lastNodeColours, colour);
	}
	
	/**
	 * Trims before adding, then removes an existing copy of the colour so that it moves to the
	 * end. Adding 2 to [1, 2, 3] gives [1, 3, 2].
	 */
	private static void addLastColour(List<Integer> lastColours, int colour)
	{
		// Make room
		trimColours(lastColours);
		
		// Remove duplicates
		if(lastColours.contains(colour))
		{
			// Removes by index, because remove(Object) with an int argument would be taken as an
			// index rather than the value.
			lastColours.remove(lastColours.indexOf(colour));
		}
		
		// Append
		lastColours.add(colour);
	}

	private static void trimColours(List<Integer> colourList)
	{
		// Drops only the oldest entry, and only when the list already holds more than
		// MAX_LAST_COLOURS items.
		if(colourList.size() > MAX_LAST_COLOURS)
			colourList.remove(0);
	}
	
	public static void setNodeLastColours(String colours)
	{
		setColoursFromString(lastNodeColours, colours);
	}
	
	public static void setTextLastColours(String colours)
	{
		setColoursFromString(lastTextColours, colours);
	}
	
	/**
	 * Expects colon-separated integers, so "-16777216:-1" yields [-16777216, -1]. A null string
	 * leaves the list untouched; otherwise the list is cleared first, and any piece that is not a
	 * number is skipped.
	 */
	private static void setColoursFromString(List<Integer> list, String colourString)
	{
		if(colourString == null)
			return;
		
		String[] ints = colourString.split(":");
		list.clear();
		for(String s : ints)
			try
			{
				list.add(new Integer(s));
			}
			catch(NumberFormatException nfe)
			{
				// Ignore, grab the next one
			};
	}

	/**
	 * The delimiter goes only between elements, so an empty collection gives "" and one element
	 * gives that element alone.
	 */
	public static String join(Collection<?> s, String delimiter)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator<?> iter = s.iterator();
		while (iter.hasNext())
		{
			buffer.append(iter.next());
			if (iter.hasNext())
			{
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}

	public static String uriJoin(Collection<String> s, String delimiter)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = s.iterator();
		while (iter.hasNext())
		{
			// Each element is percent-encoded on its own, while the delimiter is added raw.
			buffer.append(Uri.encode(iter.next()));
			if (iter.hasNext())
			{
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}

	public static void quickVibrate(Context ctx)
	{
		vibrate(ctx, 50);
	}
	
	public static void slightVibrate(Context ctx)
	{
		vibrate(ctx, 10);
	}
	
	/**
	 * Does nothing unless the longPressVibrate option is on; the duration is in milliseconds.
	 */
	private static void vibrate(Context ctx, int duration)
	{
		if (longPressVibrate)
		{
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(duration);
		}
	}

	/**
	 * Returns 99999 for a null rect; otherwise it returns the straight-line distance from the
	 * point to the rect's centre. Centre (10, 10) and point (13, 14) give 5.0. fatFinger does not
	 * change the result.
	 */
	public static double nearCollision(Rect rect, int x, int y, int fatFinger)
	{
		double distance = 99999;
		if (rect == null)
			return distance;

		int rectX = rect.centerX();
		int rectY = rect.centerY();
		
		// Pythagoras
		return Math.hypot(x - rectX, y - rectY);
	}

	public static String removeLineReturns(String text)
	{
		if(text == null)
			return null;

		// CRLF pairs are replaced first, so each pair becomes a single space instead of two.
		return text.replaceAll("\r\n", " ").replaceAll("\r", " ").replaceAll("\n", " ");
	}

	/**
	 * Returns true whenever this package's signature does not match the license package, which
	 * includes the case where that package is not installed.
	 */
	public static boolean isAdSupported(Context rootContext)
	{
		PackageManager pkgMgr = rootContext.getPackageManager();
		int sigMatch = pkgMgr.checkSignatures(rootContext.getApplicationContext().getPackageName(), "net.evvonor.license");
		return (sigMatch != PackageManager.SIGNATURE_MATCH);
	}

	/**
	 * True only when the running package is the ".license" one and its signature matches the base
	 * package.
	 */
	public static boolean isCoexisting(Context rootContext)
	{
		String prefix = "net.evvonor";
		String ts = prefix;
		String tsp = prefix + ".license";
		boolean isPro = rootContext.getApplicationContext().getPackageName().equals(tsp);
		PackageManager pkgMgr = rootContext.getPackageManager();
		if (isPro)
		{
			int sigMatch = pkgMgr.checkSignatures(rootContext.getApplicationContext().getPackageName(), ts);
			if(sigMatch == PackageManager.SIGNATURE_MATCH)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when the cloud package is installed and signed with the same certificate as this
	 * one.
	 */
	public static boolean isCloudModuleInstalled(Context rootContext)
	{
		PackageManager pkgMgr = rootContext.getPackageManager();
		int sigMatch = pkgMgr.checkSignatures(rootContext.getApplicationContext().getPackageName(), "net.evvonor.cloud");
		return (sigMatch == PackageManager.SIGNATURE_MATCH);
	}

	/**
	 * Held weakly, so getCurrentMap can return null once no strong reference to the map remains.
	 */
	public static void setCurrentMap(MapModel map)
	{
		// NULL - this allows explicit removal of the map
		// Though you can just go out of scope and refcount-- to 0 to drop ref
		if(map == null)
		{
			currentMap = null;
			return;
		}
		
		currentMap = new WeakReference<MapModel>(map);
	}

	public static MapModel getCurrentMap()
	{
		return currentMap == null ? null : currentMap.get();
	}

	/**
	 * The preference is stored as a string; a value that is not numeric makes the Integer
	 * constructor throw NumberFormatException.
	 */
	public static int getDefaultFileformat(Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String sFileFormat = defaultSharedPreferences.getString("defaultFileFormat", "0");
		return new Integer(sFileFormat);
	}
	
	/**
	 * Has to run before the first log call, because initLogger creates a logger only while debug
	 * is true.
	 */
	public static boolean readDebug(Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		debug = defaultSharedPreferences.getBoolean("debugLog", false);
		
		return debug;
	}
	
	/**
	 * The logger is created lazily. While debug is off, logger stays null, so every call retries
	 * initLogger and the message is dropped.
	 */
	public static void log(String message)
	{
		if (logger == null)
			initLogger();
		
		if (logger != null)
			logger.info(message);
	}
	
	public static void log(String message, Object param)
	{
		if (logger == null)
			initLogger();
		
		if (logger != null)
			logger.log(Level.INFO, message, param);
	}
	
	/**
	 * Appends to debug.log under filePath, so setDefaultFolder has to run first. An IOException
	 * leaves logger null, and the next log call tries again.
	 */
	private static void initLogger()
	{
		boolean appendLog = true;
		FileHandler fh;
		if(debug)
		{
			try
			{
				fh = new FileHandler(filePath + "debug.log", appendLog);
				fh.setFormatter(new SimpleFormatter());
				logger = Logger.getLogger("TestLog");
				logger.addHandler(fh);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the file at debugPath as a binary attachment through the system chooser, with a fixed
	 * recipient, subject and body.
	 */
	public static void sendDebugLog(Context ctx)
	{
		Intent iShareMail = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		iShareMail.putExtra(android.content.Intent.EXTRA_STREAM, 
				Uri.parse("file://" + App.debugPath));	
		String shareSubject = "Debug log";
		iShareMail
				.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@mapsupport.example" });
		iShareMail.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);	
		iShareMail.putExtra(android.content.Intent.EXTRA_TEXT, "MindMeister debug log");
		iShareMail.setType("application/octet-stream");
		ctx.startActivity(Intent.createChooser(iShareMail, null));		
	}
	
	public static boolean isDebug()
	{
		return debug;
	}
	
	/**
	 * Creates the file if it is missing, leaving it on disk, and returns false only when creation
	 * throws; otherwise the result is File.canWrite.
	 */
	public static boolean canWrite(File file)
	{
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return file.canWrite();
	}

	/**
	 * Each newline and each carriage return becomes its own break, so a CRLF pair produces two.
	 */
	public static String nl2br(String text)
	{
		if(text == null)
			return null;
		
		text = text.replace("\n", "<br/>").replace("\r", "<br/>");
		return text;
	}

	/**
	 * Escapes only angle brackets; ampersands and quotes are left as they are.
	 */
	public static String partialEscapeHtml(String text)
	{
		if(text == null)
			return null;
		text = text.replace(">", "&gt;");
		text = text.replace("<", "&lt;");
		return text;
	}
	/**
	 * Text of up to 16 characters is returned unchanged; longer text keeps its first 15 characters
	 * plus "..", so a 20-character string becomes 17.
	 */
	public static String truncateText(String text)
	{
		if(text == null)
			return null;
		if(text.length() > 16)
			return text.substring(0, 15) + "..";
		
		return text;
	}

	/**
	 * Counters live in the default preferences under the name prefixed with "COUNTER_", and read
	 * as 0 if never set.
	 */
	public static int getCounter(Context ctx, String counterName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("COUNTER_" + counterName, 0);
	}
	
	public static void setCounter(Context ctx, String counterName, int value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("COUNTER_" + counterName, value);
		// commit writes synchronously, so the new value is stored before the method returns.
		editor.commit();
		return;
	}

	/**
	 * Unlike saveFolderExists, this also requires the path to be a directory.
	 */
	public static boolean defaultFolderValid()
	{
		File dir = new File(App.filePath);
		return dir.exists() && dir.isDirectory();
	}

	public static void goStrict()
	{
	}

	public static boolean saveFolderExists()
	{
		File dir = new File(App.filePath);
		return dir.exists();
	}

	// Whether the given save path matches the last working directory
	public static boolean hasRunFromPathBefore(String savePath, Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String lastSaveDir = defaultSharedPreferences.getString("last_save_dir", null);
		if (lastSaveDir == null || savePath == null)
			return false;
		return (lastSaveDir.toLowerCase().equals(savePath.toLowerCase()));
	}

	public static void setLastWorkingDir(String savePath, Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("last_save_dir", savePath);
		edit.commit();
	}

	public static boolean doAnimations(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("tanimation", true);
	}

	// Shared 1x1 bitmap for instantiating a dummy canvas
	public static Bitmap getSafeCanvasBitmap()
	{
		// Created on first use and then shared by every caller, so callers must not draw into it
		// expecting a private bitmap.
		if (SAFE_BITMAP_REFERENCE == null)
		{
			SAFE_BITMAP_REFERENCE = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		return SAFE_BITMAP_REFERENCE;
	}

	public static String prettyDate(Date date)
	{
		return dateFormat.format(date);
	}

	/**
	 * Parses the yyyy-MM-dd form that prettyDate writes; a parse failure is printed and null is
	 * returned.
	 */
	public static Date uglyDate(String date)
	{
		Date d = null;
		try
		{
			d = dateFormat.parse(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return d;
	}
		
	/**
	 * Builds the language code and appends the locale variant after an underscore when one is
	 * present, so a locale with no variant gives just the language.
	 */
	public static String getLocalePrefix(Context ctx)
	{
		String result = "";
		try
		{
			Locale locale = Locale.getDefault();
			result = locale.getLanguage();
			String country = locale.getVariant();
			if(country != null && country.length() > 0)
				result += "_" + country;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		return result;
	}
	
	/**
	 * Uppercases the prefix and matches it against LOCALE_CODE: "fr" gives "FRE". A prefix with a
	 * suffix, such as "de_CH", matches no constant and falls back to "ENU", as does null.
	 */
	public static String getMindjetLang(String localePrefix)
	{
		if(localePrefix == null)
			return "ENU";
		
		String lang = localePrefix.toUpperCase();
		LOCALE_CODE locale = LOCALE_CODE.EN;
		try
		{
			locale = LOCALE_CODE.valueOf(lang);
		}
		// Unknown codes fall back to English
		catch(IllegalArgumentException iae)
		{
		}
		
		switch(locale) {
        case EN:	return "ENU";
        case FR:	return "FRE";
        case JA:	return "JPN";
        case DE:	return "GER";
        default:	return "ENU";
		}
	}
	
	private enum LOCALE_CODE {EN, FR, JA, DE};

	/**
	 * The drawable has to be a BitmapDrawable for the cast to work. It is drawn with saturation 0
	 * and alpha 160 of 255 into a new ARGB bitmap of the same size, giving a faded grey copy.
	 */
	public static Bitmap getAsGrayScale(int iconId, Context context)
	{
		Drawable srcIcon = context.getResources().getDrawable(iconId);
		Bitmap colorIcon = ((BitmapDrawable)srcIcon).getBitmap();

		Bitmap grayBitmap = Bitmap.createBitmap(colorIcon.getWidth(), colorIcon.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(grayBitmap);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		p.setColorFilter(f);
		p.setAlpha(160);
		c.drawBitmap(colorIcon, 0, 0, p);
		
		return grayBitmap;
	}
	
	/**
	 * Uses the same API-level test as supportsXmlTransform, version 8 or later.
	 */
	public static boolean supportsFixedLinearLayouts()
	{		
		return supportsXmlTransform();
	}
	
	/**
	 * Reads the density directly each time, unlike DPI_SCALE, which changes only when setDPIScale
	 * is called.
	 */
	public static float getDensity(Context ctx)
	{
		return ctx.getResources().getDisplayMetrics().density;
	}

}
