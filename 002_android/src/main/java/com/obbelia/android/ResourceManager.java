package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Resource and translations manager.
 * Downloads updated translations from the server,
 * stores them on local file system and returns localized text
 * and graphics.
 *
 */
public class ResourceManager {
    /**
     * Version of the translation zip currently in use. It starts at the built-in version, and
     * updateTranslations ignores any lower number.
     */
    public static int translationVersion;

    public static String resourcePath;
    /**
     * When non-null, strings are read only from this downloaded translation zip. Null means the
     * built-in resources are used.
     */
    private static ZipFile zipFile;
    /**
     * Both caches hold weak keys, so entries can disappear at any time. A cache miss must always
     * be answered by reloading.
     */
    private static WeakHashMap imageCache;
    private static WeakHashMap stringCache;
    private static Locale locale;
    /**
     * Ordered search list built by loadStringFiles. The first file that contains a key wins.
     */
    private static List stringFiles;

    static {
        imageCache = new WeakHashMap();
        stringCache = new WeakHashMap();
        stringFiles = new ArrayList();

        translationVersion = 130821;
        resourcePath = "/obbelia_res/";
    }

    /**
     * Sets resource path from shared preferences.
     * @param context
     */
    public static void restoreResourcePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        String rpath = prefs.getString("resouce_path", null);

        // A missing or empty saved value keeps the current path.
        if (!TextUtils.isEmpty(rpath)) {
            setResourcePath(rpath);
        }
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    /**
     * Sets resource path.
     * @param resourcePath
     */
    public static void setResourcePath(String resourcePath) {
        // Callers append directory names directly, so the path must end in '/', e.g. "/res"
        // becomes "/res/". An empty string throws here.
        if(resourcePath.charAt(resourcePath.length() - 1) != '/') {
            resourcePath += '/';
        }

        Logger.debug("Resource path: " + resourcePath);
        // Resetting locale forces the next getString to rebuild the string file list under the new
        // path.
        stringCache.clear();
        imageCache.clear();
        locale = null;
        
        ResourceManager.resourcePath = resourcePath;
    }

    /**
     * Tries each density directory in order and decodes the first PNG that opens. Returns null if
     * none is found.
     */
    private static Bitmap loadImage(Context context, String filename) {
        InputStream stream = null;

        for (String dir : getDrawableDirs(context)) {
            stream = openResource(context, resourcePath + dir + filename + ".png");

            if (stream != null) {
                Logger.debug("Loaded image: " + resourcePath + dir + filename + ".png");
                break;
            }
        }

        if (stream == null) {
            Logger.warn("Couldn't load image: " + resourcePath + resourcePath + filename + ".png");
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(stream);

        try {
            stream.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Returns Drawable object representing requested image resource.
     *
     * Images are looked up in density specific drawable directories
     * (xhdpi, hdpi, ldpi, mdpi).
     *
     * @param context
     * @param name Image resource name
     * @return Returns Drawable object representing requested image resource.
     */
    public static Drawable getDrawable(Context context, String name) {
        Drawable d = (Drawable) imageCache.get(name);

        if (d == null) {
            Bitmap bitmap = loadImage(context, name);
            if (bitmap == null) return null;

            // Only PNGs compiled as nine-patches carry a valid chunk. Any other image becomes a
            // plain bitmap scaled to the screen density.
            byte[] chunk = bitmap.getNinePatchChunk();

            if(NinePatch.isNinePatchChunk(chunk)) {
                d = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
            } else {
                BitmapDrawable bd = new BitmapDrawable(bitmap);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                bd.setTargetDensity(metrics);
                d = bd;
            }

            // Failed loads return before this point and are not cached, so a missing image is
            // looked up again on every call.
            imageCache.put(name, d);
        }

        return d;
    }

    /**
     * Returns string resource.
     *
     * String can contain parameters: %0%, %1%... and this method will substitute
     * them with actual values from <code>params</code> array.
     *
     * @param key Name of the string.
     * @param params Array of parameters to substitute.
     * @return Localized string.
     */
    public static String getString(Context context, String key, String ... params) {
        Configuration cfg = context.getResources().getConfiguration();
        Locale currentLocale = cfg.locale;

        // Also true on the first call and after a path change, because locale is null then.
        if (!currentLocale.equals(locale)) {
            stringCache.clear();
            locale = currentLocale;

            MccMnc deviceInfo = DeviceUtils.getMccMnc(context);
            // Always six zero-padded digits, e.g. mcc 310 and mnc 26 give "310026".
            String operator = String.format("%03d%03d", deviceInfo.mcc, deviceInfo.mnc);

            loadStringFiles(context, currentLocale, operator);
        }

        String res = (String) stringCache.get(key);

        if (res == null) {
            // parseStringResource caches the value it finds, so later calls skip this scan.
            for (Object stringFile : stringFiles) {
                InputStream inf = openStream(context, (String) stringFile);
                res = parseStringResource(inf, key);

                if (res != null) {
                    break;
                }
            }
        }

        if (res != null) {
            // Replaces every occurrence of %0%, %1%, ... by index. "Pay %0% for %1%" with ("1
            // EUR", "Gold") gives "Pay 1 EUR for Gold". A null param, or one whose placeholder is
            // absent, is skipped.
            for (int i = 0; i < params.length; i++) {
                String fn = "%" + String.valueOf(i) + "%";
                if (res.indexOf(fn) < 0 || params[i] == null) {
                    Logger.warn("Param " + fn + " isn't found in string " + key + ".");
                    continue;
                }
                res = res.replace(fn, params[i]);
            }
        } else {
            // Unknown keys yield the literal text "NULL", so callers never receive null.
            res = "NULL";
        }

        return res;
    }

    /**
     * Determines list of string files that will be used to search for. Operator resource has
     * higher priority, and then more specific ones.
     * @param context
     * @param locale
     * @param operator
     */
    private static void loadStringFiles(Context context, Locale locale, String operator) {
        stringFiles.clear();

        List strings = new ArrayList();
        String oper = "-oper" + operator;
        String lang = "-" + locale.getLanguage();
        String region = "-r" + locale.getCountry();
        // Inside a translation zip, entries always live under "/obbelia_res/", whatever
        // resourcePath is.
        String rp = zipFile == null ? resourcePath : "/obbelia_res/";

        if (!TextUtils.isEmpty(operator)) {
            // Priority for locale et_EE and operator "248001": values-et-rEE-oper248001,
            // values-et-oper248001, values-en-oper248001, values-et-rEE, values-et, values-en.
            strings.add(rp + "values" + lang + region + oper + "/strings.xml");
            strings.add(rp + "values" + lang + oper + "/strings.xml");
            strings.add(rp + "values" + "-en" + oper + "/strings.xml");
        }

        strings.add(rp + "values" + lang + region + "/strings.xml");
        strings.add(rp + "values" + lang + "/strings.xml");
        strings.add(rp + "values" + "-en" + "/strings.xml");

        // Each candidate is opened once here, so getString only iterates files that exist.
        for (Iterator it = strings.iterator(); it.hasNext();) {
            String str = (String) it.next();
            InputStream inf = openStream(context, str);

            if (inf != null) {
                stringFiles.add(str);
                try {
                    inf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans for the first <string name="key"> and caches its text. Any parse error returns null so
     * the next file is tried. The stream is closed in every case.
     */
    private static String parseStringResource(InputStream inf, String key) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(inf, null);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The tag name is matched ignoring case; the name attribute must match exactly.
                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("string")) {
                    if (key.equals(xpp.getAttributeValue(null, "name"))) {
                        String res = xpp.nextText();
                        stringCache.put(key, res);

                        return res;
                    }
                }

                eventType = xpp.next();
            }

            return null; // key not found
        } catch (Exception e) {
            return null;
        } finally {
            try {
                inf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static InputStream openBundleStream(Context context, String filename) {
        String bundleName = "obbelia_bundle.zip";
        return openZipEntry(context, bundleName, filename);
    }

    private static InputStream openZipEntry(Context context, String bundleName, String filename) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        String path = filesDir + File.separator + bundleName;

        ZipFile z;

        try {
            z = new ZipFile(path);
        } catch (IOException e) {
            // can be normal in case where
            // bundle doesn't exist
            return null;
        }

        // Zip entry names have no leading slash, e.g. "/obbelia_res/a.png" becomes
        // "obbelia_res/a.png".
        ZipEntry ze = z.getEntry(filename.substring(1));
        if (ze != null) {
            try {
                // The entry is read whole, so the zip is closed before the caller gets the stream.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                HttpPoller.copyStream(z.getInputStream(ze), bytes);
                return new ByteArrayInputStream(bytes.toByteArray());
            } catch (IOException e) {
                return null;
            } finally {
                Util.closeQuietly(z);
            }
        }

        Util.closeQuietly(z);
        return null;
    }

    public static InputStream openResource(Context context, String filename) {
        // A downloaded bundle takes precedence over resources packaged with the classes.
        InputStream stream = openBundleStream(context, filename);

        if (stream == null) {
            stream = ResourceManager.class.getResourceAsStream(filename);
        }

        return stream;
    }

    static private InputStream openStream(Context context, String filename) {
        // While a translation zip is loaded, only that zip is consulted, with no fallback to the
        // bundle or classpath.
        if (zipFile == null) {
            return openResource(context, filename);
        }
        else {
            ZipEntry zipEntry = zipFile.getEntry(filename.substring(1));

            if (zipEntry != null) {
                try {
                    return zipFile.getInputStream(zipEntry);
                } catch (IOException e) {
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    private static String[] getDrawableDirs(Context context) {
        return getDensityDirs(context, null);
    }

    /**
     * Returns directories from most to least specific, always ending in mdpi. A suffix such as
     * "land" gives "drawable-land-xhdpi/". The fields are read by reflection, and any failure or
     * unlisted density yields mdpi only.
     */
    private static String[] getDensityDirs(Context context, String suffix) {
        String dirPrefix = "drawable";

        if (suffix != null) {
            if (!TextUtils.isEmpty(suffix)) {
                dirPrefix += "-" + suffix;
            }
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        try {
            int densityDpi = DisplayMetrics.class.getField("densityDpi").getInt(metrics);

            int densityHigh = DisplayMetrics.class.getField("DENSITY_HIGH").getInt(null);
            int densityLow = DisplayMetrics.class.getField("DENSITY_LOW").getInt(null);
            int densityXhigh = DisplayMetrics.class.getField("DENSITY_XHIGH").getInt(null);

            if (densityDpi == densityXhigh) {
                return new String[]{dirPrefix + "-xhdpi/", dirPrefix + "-hdpi/", dirPrefix + "-mdpi/"};
            } else if (densityDpi == densityHigh || densityDpi == densityXhigh) {
                return new String[]{dirPrefix + "-hdpi/", dirPrefix + "-mdpi/"};
            } else if (densityDpi == densityLow) {
                return new String[]{dirPrefix + "-ldpi/", dirPrefix + "-mdpi/"};
            }
        } catch (Exception e) {

        }

        return new String[]{dirPrefix + "-mdpi/"};
    }

    /**
     * Specifies newest version of the translations available to this
     * installation. Loads the translation file if it exists locally,
     * otherwise starts downloading it.
     * @param context Application context
     * @param updatedVersion Version number.
     */
    public static void updateTranslations(Context context, int updatedVersion) {
        // Equal versions still pass here, so the stored version and the analytics property are
        // refreshed before the early return below.
        if (translationVersion > updatedVersion) {
            return; // ignore version numbers less than what we have
        }

        if (zipFile != null) {
            Logger.debug("Resource file: " + zipFile.getName());
        }

        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        int defaultVersion = 130821;
        int curVersion = prefs.getInt("translate_ver", defaultVersion);

        // The highest version seen is persisted so loadTranslations can restore it on the next
        // start.
        if (curVersion < updatedVersion) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("translate_ver", updatedVersion);
            EditorCompat.applyEditor(editor);
        }

        Statistics.addParam("translation version", Integer.toString(updatedVersion));

        if (updatedVersion == translationVersion) {
            return; // ignore this update
        }

        // The default version means built-in resources, so the zip is dropped.
        if (updatedVersion == defaultVersion) {
            zipFile = null;
            stringCache.clear();
        } else {
            File f = getTranslationFile(context, updatedVersion);
            if (f.exists()) {
                // Set before opening, so a failure can reset it to the default.
                translationVersion = updatedVersion;
                ZipFile previous = zipFile;

                try {
                    zipFile = new ZipFile(f);
                    // The replaced zip is closed only once the new one is open.
                    Util.closeQuietly(previous);
                    stringCache.clear();
                    locale = null;
                } catch (IOException e) {
                    Logger.error("Can't read zip file, fallback to built-in resources.");
                    translationVersion = defaultVersion;
                }
            } else {
                // Once the file is saved, the downloader calls this method again with the same
                // version.
                TranslationDownloader downloader = new TranslationDownloader(context, updatedVersion, true);
                downloader.download();
            }
        }
    }

    public static void loadTranslations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        int defaultVersion = 130821;
        // On first run this equals the initial translationVersion, so nothing is loaded.
        int curVersion = prefs.getInt("translate_ver", defaultVersion);

        updateTranslations(context, curVersion);
    }

    static File getTranslationFile(Context context, int version) {
        // Version 130900 maps to "obbelia_values130900.zip" in the app files dir.
        return context.getFileStreamPath("obbelia_values" + version + ".zip");
    }

    // this method converts dp unit to equivalent device specific value in pixels.
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // Truncates toward zero. At density 1.5, 10dp gives 15px and 0.5dp gives 0px.
        return (int) px;
    }
	
	/**
     * Returns bundle version that was successfully downloaded from server
     * earlier and is available in the shared prefs.
     *
     * @param context
     * @return Returns bundle version that was successfullt downloaded from server
     * earlier and is available in the shared prefs.
     */
    public static String getBundleVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        return prefs.getString("bundle_version", null);
    }

    /**
     * If operator determined by mcc/mnc is no longer the same,
     * we have to drop bundle version saved in shared prefs and
     * delete bundle file from the file system.
     * @param context
     * @param mcc
     * @param mnc
     */
    public static void resetBundleOnOperatorChange(Context context, int mcc, int mnc) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        int savedMcc = prefs.getInt("mcc", -1);
        int savedMnc = prefs.getInt("mnc", -1);

        // With nothing saved, both values are -1 and never match a valid mcc, so the bundle is
        // removed.
        if (savedMcc == mcc && savedMnc == mnc) return;

        // need to remove bundle on mcc/mnc mismatch
        File bundleFile = new File(getBundlePath(context));

        if (bundleFile.exists()) {
            bundleFile.delete();
        }

        SharedPreferences.Editor editor = prefs.edit().remove("bundle_version");
        editor.remove("mcc");
        editor.remove("mnc");
        EditorCompat.applyEditor(editor);
    }

    /**
     * Saves bundle version and mcc/mnc to shared prefs.
     * @param context
     * @param version
     * @param mcc
     * @param mnc
     */
    public static void saveBundleVersion(Context context, String version, int mcc, int mnc, String checksum) {
    	
        SharedPreferences.Editor editor = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit();
        
        boolean removeBundle = false;

        if (!TextUtils.isEmpty(checksum)) {
        }

        // Clearing the keys makes the next resetBundleOnOperatorChange see a mismatch and delete
        // the bundle.
        if (TextUtils.isEmpty(version) || removeBundle || mcc < 0 || mnc < 0) {
            editor.remove("bundle_version");
            editor.remove("mcc");
            editor.remove("mnc");
        } else {
            editor.putString("bundle_version", version);
            editor.putInt("mcc", mcc);
            editor.putInt("mnc", mnc);
        }

        EditorCompat.applyEditor(editor);
    }

    /**
     * Returns full filename of the bundle.
     * @param context
     * @return
     */
    public static String getBundlePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "obbelia_bundle.zip";
    }
}
