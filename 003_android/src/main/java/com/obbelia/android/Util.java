/*
 * Static helpers for strings, MD5 hashing, SMS sending and reading XML attributes. Several of them
 * catch their own errors and return a fallback value instead of throwing.
 */
package com.obbelia.android;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Util {

	/**
	 * Null gives "", and longer values keep their first maxLength chars, so ("abcdef", 3) gives
	 * "abc".
	 */
	static String truncate(String value, int maxLength) {
		if (value == null) {
			return "";
		}
		if (value.length() <= maxLength) {
			return value;
		}
		return value.substring(0, maxLength);
	}

	static String urlEncode(String value) {
		try {
			// The checked exception must be caught even though every Java platform must support
			// UTF-8; if it is thrown, the method logs and returns "".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AppLog.w("FlurryAgent",
					"Cannot encode '" + value + "'");
		}
		return "";
	}
	
	/**
	 * Ignores null and swallows any Throwable that close throws.
	 */
	static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Throwable t) {
		}
	}

	public static String md5Hex(String message) {
		// toString(16) drops leading zeros, so the loop pads to 32 hex digits. For example, a
		// digest starting with byte 0x0f gives 31 digits and gets one "0".
		String str = md5(message).toString(16);
		while (str.length() < 32) {
			str = "0" + str;
		}
		return str;
	}

	public static BigInteger md5(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on that charset.
			digest.update(message.getBytes());
			byte[] hash = digest.digest();
			return new BigInteger(1, hash);
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

    public static void sendSms(String msisdn, String message, PendingIntent sentIntent) {
        // Galaxy S2 on API 15 sends through the hidden multipart method instead
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                "GT-I9100".equals(Build.MODEL)) {
            Tracker.trackEvent("Galaxy S2 workaround");
            if (sendMultipartSms(msisdn, message, sentIntent)) {
                return;
            }
        }
        // The standard single-message send, used on every other device and whenever the reflective
        // send returns false.
        SmsManager.getDefault().sendTextMessage(msisdn, null, message, sentIntent, null);
    }

    private static boolean sendMultipartSms(String msisdn, String message, PendingIntent sentIntent) {
        try {
            SmsManager sms = SmsManager.getDefault();
            ArrayList<PendingIntent> sentIntents = new ArrayList <PendingIntent> ();
            if (sentIntent != null) {
                sentIntents.add(sentIntent);
            }
            ArrayList<PendingIntent> deliveryIntents = new ArrayList <PendingIntent> ();
            // The nine-parameter sendMultipartTextMessage is found by reflection; any failure to
            // find or invoke it is caught, and the method returns false.
            Method sendMultipartTextMessage = sms.getClass().getMethod(
                    "sendMultipartTextMessage",
                    String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, boolean.class, int.class, int.class, int.class
            );
            sendMultipartTextMessage.invoke(sms,
                    msisdn, null, sms.divideMessage(message), sentIntents, deliveryIntents, false, 0, 0, 0
            );
            return true;
        } catch (Exception e) {}
        return false;
    }

	public static String sanitize(String origin) {
		if (origin != null) {
			// Keeps only ASCII letters, digits, underscore and hyphen, then cuts to 32 chars, so
			// "a b!c-1" becomes "abc-1". Null is returned unchanged.
			origin = origin.replaceAll("[^A-Z_a-z0-9\\-]", "");
			origin = origin.substring(0, Math.min(origin.length(), 32));
		}
		return origin;
	}
	
	public static boolean getBooleanAttribute(XmlPullParser parser, String attr, boolean defaultValue) {
		String value = parser.getAttributeValue(null, attr);
		if (!TextUtils.isEmpty(value)) {
			// parseBoolean gives true only for "true" in any case, so "yes" or "1" gives false. A
			// missing or empty attribute keeps the default.
			defaultValue = Boolean.parseBoolean(value);
		}
		return defaultValue;
	}
	
	public static int getIntAttribute(XmlPullParser parser, String attr, int defaultValue) {
		String value = parser.getAttributeValue(null, attr);
		if (!TextUtils.isEmpty(value)) {
			try {
				// A value that does not parse as an int, such as "12a", leaves the default.
				defaultValue = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
			}
		}
		return defaultValue;
	}
	
	public static long getLongAttribute(XmlPullParser parser, String attr) {
		// Unlike the other readers, this one has a fixed fallback of 180, used when the attribute
		// is missing, empty or not a long.
		long retval = 180L;
		String value = parser.getAttributeValue(null, attr);
		if (!TextUtils.isEmpty(value)) {
			try {
				retval = Long.parseLong(value);
			} catch (NumberFormatException ex) {
			}
		}
		return retval;
	}

	public static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Reads events until the first end tag or the end of the document and leaves the parser on
		// that event.
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.END_TAG) {
				return;
			}
			event = parser.next();
		}
	}
}
