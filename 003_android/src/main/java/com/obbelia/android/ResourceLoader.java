/*
 * Serves localized strings and drawables from classpath resources under resourcePath. Once a
 * downloaded translation zip is switched in, strings come from that zip instead, while drawables
 * always come from the classpath. All state is static and shared by every caller. getString
 * rebuilds its ordered list of existing strings.xml files whenever the locale differs from
 * currentLocale, then searches that list and caches hits. loadResourcePath and switchToVersion
 * reset currentLocale to force that rebuild. switchToVersion records the requested version and
 * either opens the zip or starts a TranslationDownloader, which calls switchToVersion again after
 * saving the file.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceLoader {
	/**
	 * File names are appended directly to this path, so it must end with "/". loadResourcePath
	 * makes sure of that.
	 */
	private static String resourcePath = "/obbelia_res/"; //$NON-NLS-1$
	/**
	 * null means strings come from the classpath. Otherwise it is the zip opened by
	 * switchToVersion.
	 */
	private static ZipFile zipFile = null;
	/**
	 * The version in use. switchToVersion uses 120413 for "no zip" and falls back to it when a zip
	 * fails to open.
	 */
	private static int version = 120413;

	/**
	 * Keys are held weakly, so an entry can vanish once nothing else references its name string.
	 * Both caches are a speed-up only. Values are Object because an entry is either a
	 * NinePatchDrawable or a BitmapDrawable.
	 */
	private static WeakHashMap<String,Object> drawableCache = new WeakHashMap<String,Object>();
	private static WeakHashMap<String,String> stringCache = new WeakHashMap<String,String>();

	private static Locale currentLocale;
	/**
	 * Ordered from most to least specific. It holds only the candidate files that could be opened
	 * when loadStringsFiles last ran.
	 */
	private static List<String> stringFiles = new ArrayList<String>();

	/**
	 * Overrides resourcePath from preferences. Clearing the string cache and currentLocale forces
	 * getString to rebuild its file list. The drawable cache is cleared, as its images were read
	 * under the old path.
	 */
	public static void loadResourcePath(Context context) {
		final SharedPreferences sp = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		String path = sp.getString("resouce_path", null);
		if (!TextUtils.isEmpty(path)) {
			// For example, "custom/res" becomes "custom/res/". A path already ending in "/" is
			// kept as is.
			if (path.charAt(path.length()-1) != '/') {
				path = new StringBuilder().append(path).append('/').toString();
			}
			Logger.debug(new StringBuilder().append("Resource path: ").append(path).toString());
			stringCache.clear();
			drawableCache.clear();
			currentLocale = null;
			resourcePath = path;
		}
	}

	public static String getResourcePath(){
		return resourcePath;
	}

	/**
	 * Searches the classpath only, never the zip. Folders are tried in the order given, and the
	 * first that holds name.png wins.
	 * Returns null when none holds it.
	 */
	private static Bitmap loadBitmap(Context context, String name) {
		InputStream is = null;
		if (!TextUtils.isEmpty("")) {
			for(String density : getDensityFolders(context, "")) {
				is = ResourceLoader.class.getResourceAsStream(new StringBuilder(resourcePath).append(density).append(name).append(".png").toString()); //$NON-NLS-1$
				if(is != null) {
					new StringBuilder().append("Loaded image: ").append(resourcePath).append(density).append(name).append(".png").toString(); //$NON-NLS-1$
					break;
				}
			}
		}
		if (is == null) {
			// With a null locale, the folders carry no locale suffix, for example "drawable-hdpi/"
			// then "drawable-mdpi/".
			for(String density : getDensityFolders(context, null)) {
				is = ResourceLoader.class.getResourceAsStream(new StringBuilder(resourcePath).append(density).append(name).append(".png").toString()); //$NON-NLS-1$
				if(is != null) {
					new StringBuilder().append("Loaded image: ").append(resourcePath).append(density).append(name).append(".png").toString(); //$NON-NLS-1$
					break;
				}
			}
		}
		if (is == null) {
			return null;
		}
		final Bitmap res = BitmapFactory.decodeStream(is);
		try{
			// The stream is closed after decoding, and a close failure is ignored because the
			// bitmap is already built.
			is.close();
		}catch(IOException e){}
		return res;
	}

	/**
	 * Cached by name. A bitmap with a nine-patch chunk becomes a NinePatchDrawable with zero
	 * padding. Any other bitmap is scaled to the screen's density.
	 * A missing image gives null and is not cached.
	 */
	public static Drawable getDrawable(Context context, String name){
		Object image = drawableCache.get(name);
		if(image == null){
			final Bitmap bitmap = loadBitmap(context, name);
			if (bitmap == null) {
				return null;
			}
			byte[] chunk = bitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(chunk)) {
				image = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			}else{
				BitmapDrawable res = new BitmapDrawable(bitmap);
				{
					Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					res.setTargetDensity(dm);
				}
				image = res;
			}
			drawableCache.put(name, image);
		}
		return (Drawable)image;
	}

	/**
	 * Returns the string for name in the current locale, with "%0%", "%1%" and so on replaced by
	 * params in order. "NULL" is returned when no file has the name. For example, "Buy %0% for
	 * %1%" with "gems" and "5" gives "Buy gems for 5". A null param, or one whose placeholder is
	 * absent, leaves the text unchanged for that index.
	 */
	public static String getString(Context context, String name, String... params) {
		Locale locale = context.getResources().getConfiguration().locale;
		// currentLocale starts as null, so on the first call equals is false and the file list is
		// built.
		if (!locale.equals(currentLocale)) {
			stringCache.clear();
			currentLocale = locale;

			final MccMnc mccMnc = DeviceUtils.getMccMnc(context);
			// Three digits each, so mcc 310 and mnc 26 give "310026".
			String operator = String.format("%03d%03d", mccMnc.mcc, mccMnc.mnc); //$NON-NLS-1$

			loadStringsFiles(locale, operator);
		}

		String res = stringCache.get(name);
		if (res == null) {
			// A name found in no file is not cached, so each later call repeats the search. The
			// cache holds the text before any placeholders are replaced.
			for (String file : stringFiles) {
				res = findString(openStream(file), name); 
				if (res != null) {
					break;
				}
			}
		}
		if(res != null){
			for(int i=0; i<params.length; ++i){
				final String key = new StringBuilder().append("%").append(String.valueOf(i)).append("%").toString(); //$NON-NLS-1$ //$NON-NLS-2$
				if(res.indexOf(key) >= 0 && params[i] != null ){
					// String.replace replaces every occurrence, so a placeholder used twice is
					// filled in both places.
					res = res.replace(key, params[i]);
				}else{
					new StringBuilder().append("Param ").append(key).append(" isn't found in string ").append(name).append(".").toString(); //$NON-NLS-1$
				}
			}
		}else{
			res = "NULL"; //$NON-NLS-1$
		}

		return res;
	}

	/**
	 * Lists candidate strings.xml paths, most specific first, and keeps those that open. For
	 * locale fr_FR and operator "310026" the order is: values-fr-rFR-oper310026,
	 * values-fr-oper310026, values-en-oper310026, values-fr-rFR, values-fr, values-en.
	 */
	private static void loadStringsFiles(Locale locale, String operator) {
		stringFiles.clear();
		final List<String> possibleFiles = new ArrayList<String>();
		String op = new StringBuilder().append("-oper").append(operator).toString(); //$NON-NLS-1$
		String lang = new StringBuilder().append("-").append(locale.getLanguage()).toString(); //$NON-NLS-1$
		String country = new StringBuilder().append("-r").append(locale.getCountry()).toString(); //$NON-NLS-1$
		// Inside the zip, entries always sit under "/obbelia_res/", whatever resourcePath has been
		// set to.
		String path = zipFile == null ? resourcePath : "/obbelia_res/"; //$NON-NLS-1$
		if (!TextUtils.isEmpty(operator)) {
			possibleFiles.add(new StringBuilder().append(path).append("values").append(lang).append(country).append(op).append("/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			possibleFiles.add(new StringBuilder().append(path).append("values").append(lang).append(op).append("/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			possibleFiles.add(new StringBuilder().append(path).append("values-en").append(op).append("/strings.xml").toString());    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$       
		}
		if (!TextUtils.isEmpty("")) {
			possibleFiles.add(new StringBuilder().append(path).append("values-").append(lang).append(country).append("/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			possibleFiles.add(new StringBuilder().append(path).append("values-").append(lang).append("/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			possibleFiles.add(new StringBuilder().append(path).append("values--en").append("/strings.xml").toString());   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}
		possibleFiles.add(new StringBuilder().append(path).append("values").append(lang).append(country).append("/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		possibleFiles.add(new StringBuilder().append(path).append("values").append(lang).append("/strings.xml").toString());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		possibleFiles.add(new StringBuilder().append(path).append("values-en/strings.xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ 

		// Each candidate is opened only to test that it exists, then closed. getString reopens the
		// files it searches.
		for (String file : possibleFiles) {
			final InputStream stream = openStream(file);
			if (stream != null) {
				stringFiles.add(file);
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the text of the first string element whose name attribute equals name exactly. The
	 * tag name is matched in any case, but the name attribute is case-sensitive. The result is
	 * also cached. Any parse error gives null, so getString moves on to the next file. The stream
	 * is closed in every case.
	 */
	private static String findString(InputStream stream, String name) {
		try {
			final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(stream, null);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("string") && name.equals(parser.getAttributeValue(null, "name"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						String res = parser.nextText();
						stringCache.put(name, res);
						return res;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static InputStream openStream(String file) {
		if (zipFile == null) {
			// Without a zip, files are looked up on the classpath. Both branches give null when
			// the file is absent.
			return ResourceLoader.class.getResourceAsStream(file);
		}

		// Zip entry names have no leading slash. "/obbelia_res/values-en/strings.xml" becomes
		// "obbelia_res/values-en/strings.xml".
		final ZipEntry entry = zipFile.getEntry(file.substring(1));
		if (entry != null) {
			try {
				return zipFile.getInputStream(entry);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns drawable folder prefixes from the screen's density down to mdpi. An xhdpi screen
	 * gives xhdpi, hdpi, mdpi. An hdpi screen gives hdpi, mdpi. An ldpi screen gives ldpi, mdpi.
	 * Any other density gives mdpi only. A non-empty locale adds a suffix, as in
	 * "drawable-fr-hdpi/".
	 */
	private static String[] getDensityFolders(Context context, String locale){
		String drawable = "drawable"; //$NON-NLS-1$
		if (locale != null && !TextUtils.isEmpty(locale)) {
			drawable = new StringBuilder().append(drawable).append("-").append(locale).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		try{
			// The fields are read by name through reflection. If any field is absent on the
			// running platform, the exception is swallowed and only mdpi is returned.
			int densityDpi = DisplayMetrics.class.getField("densityDpi").getInt(displayMetrics); //$NON-NLS-1$
			int densityHigh = DisplayMetrics.class.getField("DENSITY_HIGH").getInt(null); //$NON-NLS-1$
			int densityLow = DisplayMetrics.class.getField("DENSITY_LOW").getInt(null); //$NON-NLS-1$
			int densityXhigh = DisplayMetrics.class.getField("DENSITY_XHIGH").getInt(null); //$NON-NLS-1$

			if(densityDpi == densityXhigh){
				return new String[]{new StringBuilder().append(drawable).append("-xhdpi/").toString(), new StringBuilder().append(drawable).append("-hdpi/").toString(), new StringBuilder().append(drawable).append("-mdpi/").toString() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}else if(densityDpi == densityHigh || densityDpi == densityXhigh){
				return new String[]{new StringBuilder().append(drawable).append("-hdpi/").toString(), new StringBuilder().append(drawable).append("-mdpi/").toString() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}else if(densityDpi == densityLow){
				return new String[]{new StringBuilder().append(drawable).append("-ldpi/").toString(), new StringBuilder().append(drawable).append("-mdpi/").toString() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			}
		}catch(Exception e){}
		return new String[]{new StringBuilder().append(drawable).append("-mdpi/").toString()}; //$NON-NLS-1$
	}

	public static void switchToVersion(Context context, int ver) {
		// Versions older than the one in use are ignored. With version 130101 loaded, a request
		// for 120413 returns here, while 140101 goes on.
		if (version > ver) {
			return;
		}

		new StringBuilder().append("Resources.switchToVersion  ver = ").append(ver).toString(); //$NON-NLS-1$
		if (zipFile != null) {
			new StringBuilder().append("Resource file: ").append(zipFile.toString()).toString(); //$NON-NLS-1$
		}

		final SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		// The stored version only ever increases, and loadSavedVersion restores it on the next
		// start.
		if (prefs.getInt("translate_ver", 120413) < ver) {
			final Editor edit = prefs.edit();
			edit.putInt("translate_ver", ver);
			EditorCompat.apply(edit);
		}
		Statistics.addParam("translation version", Integer.toString(ver));

		// This comes after the preference and statistic updates, so a repeat request for the
		// current version still records both.
		if (ver == version) {
			return;
		}

		if (ver == 120413) {
			zipFile = null;
			stringCache.clear();
			return;
		}

		// Whether the zip file already exists decides between opening it now and downloading it
		// first.
		final File valuesFile = getValuesFile(context, ver);
		if (valuesFile.exists()) {
			// Set before the open attempt and reset in the catch block if the open fails.
			version = ver;
			ZipFile previous = zipFile;
			try {
				zipFile = new ZipFile(valuesFile);
				// The replaced zip is closed only once the new one is open.
				Util.closeQuietly(previous);
				stringCache.clear();
				// Clearing currentLocale makes the next getString rebuild its file list against
				// the new zip.
				currentLocale = null;
			} catch (IOException e) {
				version = 120413;
				// A file that does not open, such as a download cut off, is dropped so that the
				// next switch fetches it again.
				valuesFile.delete();
			}
		} else {
			// When the download finishes, TranslationDownloader calls switchToVersion with the
			// same version, and the file now exists.
			new TranslationDownloader(context, ver).download();
		}
	}

	/**
	 * With nothing stored, ver equals the starting version, so the call only records the statistic
	 * and returns.
	 */
	public static void loadSavedVersion(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		final int ver = prefs.getInt("translate_ver", 120413);
		switchToVersion(context, ver);
	}

	static File getValuesFile(Context context, int ver) {
		// Version 130101 maps to "obbelia_values130101.zip" in the app's private files directory.
		return context.getFileStreamPath(new StringBuilder().append("obbelia_values").append(ver).append(".zip").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int dpToPx(Context context, float dp) {
		// The cast truncates toward zero. At density 1.5, 10 dp gives 15 px and 3 dp gives 4 px,
		// from 4.5.
		return (int) TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						dp,
						context.getResources().getDisplayMetrics());
	}
}
