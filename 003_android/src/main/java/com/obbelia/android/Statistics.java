/*
 * Collects one analytics session in memory as JSON. startSession records device and app details
 * under "i" and an empty event list under "l", logEvent appends timestamped events, and addParam
 * adds extra fields to "i". endSession detaches the session and hands it to a SessionUploader
 * thread, which uses loadSessionFile, compress and decompress to keep unsent sessions gzipped in
 * the cache directory. All these methods share the static session field, so events logged before
 * startSession or after endSession are dropped.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Statistics {
    /**
     * Null when no session is running or when startSession failed; each method that uses it checks
     * for that case or catches it.
     */
    private static JSONObject session;

    /**
     * Cache file holding a gzipped JSON array of sessions that have not been uploaded yet.
     */
    static String sessionFileName = "session-data.file";

    public static void startSession(Context context) {

        // A new call replaces any running session without uploading it.
        session = new JSONObject();

        try {

            session.put("l", new JSONArray());

            JSONObject sysData = new JSONObject();
            sysData.put("v", "8.0");
            sysData.put("b", "580");
            sysData.put("ts", System.currentTimeMillis());
            sysData.put("d", false);
            sysData.put("brand", Build.BRAND);
            sysData.put("model", Build.MODEL);
            sysData.put("android", Build.VERSION.RELEASE);
            sysData.put("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            sysData.put("nfc", checkSystemFeature(context, PackageManager.FEATURE_NFC));
            sysData.put("telephony", checkSystemFeature(context, PackageManager.FEATURE_TELEPHONY));

            sysData.put("package", context.getPackageName());

            String installer = getInstallerPackage(context);
            // JSONObject.NULL keeps the key present as JSON null, whereas putting a plain null
            // would remove the key.
            sysData.put("installer", installer != null ? installer : JSONObject.NULL);

            sysData.put("locale", context.getResources().getConfiguration().locale.toString());
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            sysData.put("scw", display.getWidth());
            sysData.put("sch", display.getHeight());

            MccMnc mccMnc = DeviceUtils.getMccMnc(context);
            sysData.put("mcc", mccMnc.mcc);
            sysData.put("mnc", mccMnc.mnc);

            sysData.put("sim", DeviceUtils.hasSimCard(context));
            // Stores whether the phone number is empty, not the number itself.
            sysData.put("msisdn", TextUtils.isEmpty(DeviceUtils.getPhoneNumber(context)));
            sysData.put("network", DeviceUtils.getNetworkType(context));

            sysData.put("brc", Obbelia.isPaymentBroadcastEnabled(context));

            sysData.put("tablet", DeviceUtils.isTablet(context));

            session.put("i", sysData);
        } catch (JSONException e) {
            // Any JSON failure discards the partly built session, so later events are ignored.
            session = null;
        }
    }

    public static void logEvent(String name, Map params) {
        if (session == null) {
            return;
        }

        try {
            JSONObject event = new JSONObject();
            event.put("p", new JSONObject(params));
            event.put("ts", System.currentTimeMillis());
            event.put("e", name);

            JSONArray eventList = session.getJSONArray("l");
            // Events stay in call order at the end of the "l" array.
            eventList.put(eventList.length(), event);
        } catch (JSONException e) {

            return;
        }
    }

    public static void addParam(String key, String value) {
        try {
            // putOpt skips a null value, so the field is left unchanged.
            session.getJSONObject("i").putOpt(key, value);
        } catch (JSONException e) {
            new StringBuilder("Error while adding param ").append(key).append("=").append(value).toString();
        } catch (NullPointerException npe) {
            new StringBuilder("Statistics: Can't add parameter ").append(key).append(", session isn't started.").toString();
        }
    }

    public static void endSession(Context context) {
        if (session == null) {
            return;
        }

        // The session is detached before the thread starts, so later logEvent calls cannot change
        // the data being uploaded and a new session can start at once.
        JSONObject sessionData = session;
        File cacheDir = context.getCacheDir();

        session = null;

        new Thread(new SessionUploader(cacheDir, sessionData)).start();
    }

    /**
     * Reads the whole gzipped file, decompresses it and parses it as a JSON array; a missing file,
     * read error or bad JSON gives an empty array, which the uploader then writes over the file.
     */
    static JSONArray loadSessionFile(File file) {
        JSONArray array = null;

        if (file.exists()) {
            FileInputStream in = null;

            try {
                in = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }

                String json = decompress(bos.toByteArray());
                new StringBuilder("Array from disk: ").append(json).toString();

                // Empty decompressed text leaves array null, so a fresh empty array is returned.
                if (json.length() > 0) {
                    array = new JSONArray(json);
                    // keep the stored list bounded by dropping the oldest entry
                    if (array.length() > 100) {

                        // Example: 101 stored sessions become 100 (old indices 1 to 100); the
                        // uploader then appends one, so the file holds 101 again after its next
                        // write.
                        JSONArray newArray = new JSONArray();
                        for (int i = 1; i < array.length(); i++) {
                            newArray.put(newArray.length(), array.get(i));
                        }
                        array = newArray;
                    }
                }
            } catch (IOException ignore) {
                // we just overwrite file...
            } catch (JSONException ignore) {
                // we just overwrite file...
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignore) {

                }
            }
        }

        if (array == null) {
            return new JSONArray();
        }

        return array;
    }

    /**
     * Calls hasSystemFeature through reflection and returns false when the method is missing, not
     * accessible, or throws.
     */
    private static boolean checkSystemFeature(Context context, String feature) {
        PackageManager pm = context.getPackageManager();

        Method hasSystemFeature = null;
        try {
            hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });

            Boolean result = (Boolean) hasSystemFeature.invoke(pm, feature);
            new StringBuilder("Installer package: ").append((Object) null).toString();
            return result;

        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return false;
    }

    /**
     * Looks up getInstallerPackageName through reflection for this app's own package; any
     * reflection failure returns null, which startSession stores as JSON null.
     */
    private static String getInstallerPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();

        Method getInstallerPackageName = null;
        try {
            getInstallerPackageName = PackageManager.class.getMethod("getInstallerPackageName",
                    new Class[] { String.class });

            String result = (String) getInstallerPackageName.invoke(pm, name);
            new StringBuilder("Installer package: ").append((Object) null).toString();
            return result;

        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Gzips the UTF-8 bytes of the text; closing the stream writes the gzip trailer, so the close
     * must come before toByteArray.
     */
    static byte[] compress(String content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(bos);

        zos.write(content.getBytes("UTF8"));
        zos.close();
        return bos.toByteArray();
    }

    /**
     * Reverses compress by reading the gzip stream as UTF-8 text; bytes that are not gzip data
     * make the GZIPInputStream constructor throw IOException.
     */
    static String decompress(byte[] content) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        GZIPInputStream zis = new GZIPInputStream(bis);

        // The "\A" delimiter makes Scanner return the whole stream as one token.
        // A stream that gives nothing, e.g. one cut off after the gzip header, gives "".
        Scanner scanner = new Scanner(zis, "UTF8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

}
