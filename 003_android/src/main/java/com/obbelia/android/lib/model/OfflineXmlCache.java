/*
 * Keeps a per-service XML file in the app's private files and parses it into a ServiceConfig for a
 * given mcc and mnc when the network load fails. A lock file beside the cache marks the cached
 * copy as unusable: loadOffline returns null while the lock exists, lockCache creates it, and
 * onResponse deletes it after a fresh download. fetchIfStale starts that download, and its result
 * arrives in onResponse through HttpTaskBase. Call setSku before loadOffline, because the parser
 * receives the sku stored at that moment.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.obbelia.android.HttpRequestConfig;
import com.obbelia.android.HttpResult;
import com.obbelia.android.HttpTaskBase;
import com.obbelia.android.Logger;
import com.obbelia.android.PaymentException;
import com.obbelia.android.ResourceLoader;
import com.obbelia.android.ServicesApiParser;
import com.obbelia.android.Statistics;
import com.obbelia.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

public final class OfflineXmlCache extends HttpTaskBase
{
	private final String serviceId;
	private final String serviceKey;
	private final File cacheFile;
	private final File lockFile;
	private String sku;

	public OfflineXmlCache(Context context, String serviceId,
			String serviceKey) {
		super(context);
		this.serviceId = serviceId;
		this.serviceKey = serviceKey;
		this.cacheFile = context.getFileStreamPath(serviceId + ".xml");
		this.lockFile = context.getFileStreamPath(serviceId + ".lock");
	}

	public final ServiceConfig loadOffline(int mcc, int mnc) throws PaymentException {
		InputStream is = null;
		ServiceConfig service = null;
		try {
			// With the lock present no stream is opened and null is returned, which callers treat
			// as no usable offline config.
			if (!lockFile.exists())
			{
				is = openStream();
				ServicesApiParser parser = new ServicesApiParser(context,
						serviceId, serviceKey, mcc, mnc);
				parser.setSku(sku);
				service = parser.parse(is);
			} 
		} catch (PaymentException e) {
			// Lock the cache until the next successful fetch
			if (e.isRetryable()) 
			{
				lockCache();
			}
			throw e;
		} catch (Exception e) 
		{
			// Any other failure, such as a parser runtime error, locks the cache and is reported
			// as code -1.
			lockCache();
			throw new PaymentException(false, -1, "Unknown error while offline xml parsing occured.");
		} finally 
		{
			closeStream(is);
		}
		return service;
	}

	private InputStream openStream() {
		InputStream is = null;
		// Sources are tried in order: the downloaded cache, then a bundled resource named after
		// the service id, then the bundled generic service.xml.
		if (cacheFile.exists() && cacheFile.canRead()) 
		{
			try {
				is = new FileInputStream(cacheFile);
			} catch (FileNotFoundException e) {
			}
			long offlineXmlAge = System.currentTimeMillis() - cacheFile.lastModified();
			// Age is reported in whole hours by integer division, so a file written 150 minutes
			// ago reports 2.
			offlineXmlAge = offlineXmlAge / DateUtils.HOUR_IN_MILLIS;
			Statistics.addParam("offline xml age", Long.toString(offlineXmlAge));
		}

		// If the cache file is missing or unreadable - try to use the bundled one
		if (is == null) {
			is = ServiceLoader.class.getResourceAsStream(ResourceLoader.getResourcePath() + "xml/" + serviceId + ".xml");
		}

		// Still no stream? Try the generic file
		if (is == null) {
			is = ServiceLoader.class.getResourceAsStream(ResourceLoader.getResourcePath() + "xml/service.xml");
		}

		return is;
	}

	private static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Logger.warnWithThrowable("Error while closing input stream.", e);
			}
		}
	}

	public boolean lockCache() 
	{
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("service id", serviceId);
		Tracker.trackEvent("Big XML locked", event);

		// Only an exception yields false. createNewFile on an existing lock returns false without
		// throwing, so relocking still reports true, and the event is tracked on every call.
		boolean result = true;
		try {
			lockFile.createNewFile();
		} catch (Exception e) {
			Logger.errorWithThrowable("Unexpected exception:", e);
			result = false;
		}

		return result;
	}

	public void fetchIfStale() 
	{
		// The cache is stale after one week
		boolean cacheStale = (System.currentTimeMillis() - cacheFile
				.lastModified()) > DateUtils.WEEK_IN_MILLIS;

		// A fetch runs when the cache is locked, missing or older than a week; a fresh, unlocked
		// cache returns early. A missing file has lastModified 0, so it also counts as stale.
		if (lockFile.exists()) {}
		else if (!cacheFile.exists()) {}
		else if (cacheStale) {}
		else { return; }
		
		String signature = decodeParts(new String[]{serviceId, serviceKey});
		String url = String.format("%s/%s/%s.%s.xml",
				"https://api.payments.example/api", "services/8",
				serviceId, signature);
		URI uri = URI.create(url);
		HttpRequestConfig config = new HttpRequestConfig(uri);

		HashMap<String, String> event = new HashMap<String, String>();
		event.put("service id", serviceId);
		Tracker.trackEvent("Big XML fetching started", event);
		executeRequest(config);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResponse(HttpResult response) throws IOException
	{
		super.onResponse(response);

		// Only a response with a stream and no error replaces the cache; otherwise the old file
		// and any lock stay.
		if (response.stream != null && response.error == null)
		{
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("service id", serviceId);
			Tracker.trackEvent("Big XML fetching success", event);

			// Written beside the cache and renamed when complete, so a failed copy keeps the old
			// cache. The lock is removed only after the copy completes.
			File partFile = new File(cacheFile.getPath() + ".part");
			FileOutputStream fileOutputStream = new FileOutputStream(partFile, false);
			try {
				copyStream(response.stream, fileOutputStream);
			} finally {
				fileOutputStream.close();
			}
			partFile.renameTo(cacheFile);

			// Clean lock file
			if (lockFile.exists()) {
				lockFile.delete();
			}
		}
		else
		{
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("service id", serviceId);
			Tracker.trackEvent("Big XML fetching failed", event);
		}
	}
	
	public void setSku(String sku) {
		this.sku = sku;
	}	
}
