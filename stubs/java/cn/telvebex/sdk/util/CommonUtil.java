package cn.telvebex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import cn.telvebex.sdk.xml.XmlRegistry;
import cn.telvebex.sdk.xml.XmlResource;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the app's assets, the charge XML read
 * into the registered mappings (XmlRegistry), the device's network state and small text helpers.
 */
public final class CommonUtil {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private CommonUtil() {
    }

    /** The asset's text (UTF-8), or null when the app has no such asset. */
    public static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The root element as its mapping's object, its attributes set and the children mappings took
     * added; null when no mapping takes the root or the XML does not parse.
     */
    public static Object parseXml(byte[] xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
            List open = new ArrayList();
            XmlResource root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlResource element = XmlRegistry.create(parser.getName());
                    for (int i = 0; element != null && i < parser.getAttributeCount(); i++) {
                        element.set(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    XmlResource parent = open.isEmpty() ? null : (XmlResource) open.get(open.size() - 1);
                    if (open.isEmpty()) {
                        root = element;
                    } else if (parent != null && element != null) {
                        parent.add(element);
                    }
                    open.add(element);
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                }
            }
            return root;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The number in base 62 (digits, then upper- and lower-case letters). */
    public static String encodeNumber(long number) {
        StringBuilder text = new StringBuilder();
        do {
            text.insert(0, DIGITS.charAt((int) (number % 62)));
            number /= 62;
        } while (number > 0);
        return text.toString();
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /** {0}, {1}... replaced by the arguments. */
    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** More than one network connected at once (e.g. Wi-Fi and mobile data). */
    public static boolean isMultiNetwork(Context context) {
        int connected = 0;
        NetworkInfo[] all = connectivity(context).getAllNetworkInfo();
        for (int i = 0; all != null && i < all.length; i++) {
            connected += all[i].isConnected() ? 1 : 0;
        }
        return connected > 1;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
