/*
 * Keeps an offline XML file for each service in app storage and turns it into a ServiceConfig for
 * a given mcc and mnc. parse reads the cached download if there is one, otherwise the bundled
 * resource for the service, otherwise the generic bundled service.xml, and reads nothing while a
 * lock file exists. Most parse failures create that lock file. refresh downloads a new copy
 * through the HttpPoller base when the file is locked, missing or stale, and handleResponse writes
 * the copy and removes the lock. Parsing and refreshing share only the two files named after the
 * service id.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.Tracker;
import com.obbelia.android.Logger;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.HttpPoller;
import com.obbelia.android.ServiceXmlParser;
import com.obbelia.android.PaymentException;
import com.obbelia.android.ResourceManager;
import com.obbelia.android.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class OfflineXmlLoader extends HttpPoller
{

    private final String serviceId;
    /**
     * The file <serviceId>.xml in the app's private files directory, which holds the latest
     * downloaded XML.
     */
    private final File cacheFile;
    /**
     * Only the existence of this file matters: it marks the XML as unusable, and its content is
     * never read.
     */
    private final File lockFile;
    private final String appId;
    /**
     * Passed to the parser as a filter. It stays null unless setSku is called before parse.
     */
    private String sku;

    public OfflineXmlLoader(Context context, String serviceId, String appId)
    {
        super(context);
        this.serviceId = serviceId;
        this.appId = appId;
        cacheFile = context.getFileStreamPath(serviceId + ".xml");
        lockFile = context.getFileStreamPath(serviceId + ".lock");
    }

    /**
     * Parses the offline XML (cached file or bundled resource) into a ServiceConfig.
     * 
     * @param mcc
     *            mobile country code.
     * @param mnc
     *            mobile network code.
     * @return the parsed config, or null if the XML is locked.
     * @throws PaymentException
     */
    public ServiceConfig parse(int mcc, int mnc) throws PaymentException
    {
        InputStream inputStream = null;
        ServiceConfig serviceConfig = null;
        try
        {
            // If the XML file has been locked, do nothing.
            if (lockFile.exists())
            {
                // In this case parse returns null instead of throwing, and callers read that as no
                // config.
                Logger.warn("OfflineService parse : XML is locked, can't parse.");
            }
            else
            {
                // Try to open XML from the cache file, or from resources.
                inputStream = openCachedStream();
                if (inputStream == null)
                {
                    Logger.warn("Offline XML not found");
                    // This bare IOException is caught by the generic catch below, which locks the
                    // XML and rethrows it as error -1.
                    throw new IOException();
                }
                // Parse the offline XML file into a service config.
                ServiceXmlParser parser = new ServiceXmlParser(this.context, serviceId, appId, mcc, mnc);
                parser.setSkuFilter(sku);
                serviceConfig = parser.parse(inputStream);
            }
        }
        catch (PaymentException e)
        {
            // A retryable PaymentException locks the XML, while a non-retryable one leaves the XML
            // usable. Both are rethrown unchanged.
            if (e.isRetryable())
            {
                lockXml();
            }
            throw e;
        }
        catch (Exception e)
        {
            // Every other failure, including parser errors and a missing XML, locks the XML and is
            // reported as one non-retryable PaymentException with code -1.
            Logger.errorWithThrowable("Exception while offline xml parsing occured:", e);
            lockXml();
            throw new PaymentException(false, -1, "Unknown error while offline xml parsing occured.");
        }
        finally
        {
            // Runs on every path, including the locked case, where inputStream is still null.
            closeStream(inputStream);
        }

        return serviceConfig;
    }

    /**
     * A failure to close is only logged, so it cannot hide the parse result or the exception
     * already in flight.
     */
    private void closeStream(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                Logger.warnWithThrowable("Error while closing input stream.", e);
            }
        }
    }

    private InputStream openCachedStream()
    {
        InputStream inputStream = null;

        if (cacheFile.exists() && cacheFile.canRead())
        {
            Logger.debug("Trying to load offline XML from cache file " + cacheFile.getAbsolutePath() + " ...");
            try
            {
                // If the file disappears between the checks and this open, inputStream stays null
                // and the bundled resources are tried next.
                inputStream = new FileInputStream(cacheFile);
            }
            catch (FileNotFoundException e)
            {
            }
            // Records the cache age in whole hours, rounded down. For example, a file written 90
            // minutes ago gives 5,400,000 ms / 3,600,000 = 1. The age is recorded even when the
            // open failed.
            Statistics.addParam("offline xml age", Long.toString((System.currentTimeMillis() - cacheFile.lastModified()) / (1000 * 60 * 60)));
        }
        if (inputStream == null)
        {
            Logger.debug("Trying to load offline XML from obbelia_res/xml/" + serviceId + ".xml ...");
            // First fallback is the bundled file named after the service. The generic service.xml
            // below is used only when this one cannot be opened either.
            inputStream = ResourceManager.openResource(this.context, ResourceManager.getResourcePath() + "xml/" + serviceId + ".xml");
        }
        if (inputStream == null)
        {
            Logger.debug("Trying to load offline XML from obbelia_res/xml/service.xml ...");
            inputStream = ResourceManager.openResource(this.context, ResourceManager.getResourcePath() + "xml/service.xml");
        }
        return inputStream;
    }

    /**
     * Creates the lock file, which blocks parsing of the offline XML.
     * 
     * @return true if the lock file could be created.
     */
    public boolean lockXml()
    {
        // The event is tracked before the file is created, so it is recorded even when creation
        // fails. The result of createNewFile is not checked, so an existing lock file also returns
        // true.
        Map<String, String> analyticsParameters = new HashMap<String, String>();
        analyticsParameters.put("service id", serviceId);
        Tracker.trackEvent("Big XML locked", analyticsParameters);
        try
        {
            lockFile.createNewFile();
            return true;
        }
        catch (Exception ex)
        {
            Logger.errorWithThrowable("Unexpected exception:", ex);
        }
        return false;
    }

    public void refresh(boolean ignoreLocks)
    {
        // With ignoreLocks false, this downloads only when the XML is locked, not yet cached, or
        // older than seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The 7l literal makes
        // the product a long.
        if (ignoreLocks || lockFile.exists() || !cacheFile.exists() ||
                System.currentTimeMillis() - cacheFile.lastModified() > 7l * 24 * 60 * 60 * 1000)
        {
            // The signature that hashParams builds from the service id and app id becomes part of
            // the requested file name.
            String signature = hashParams(new String[]{serviceId, appId});
            String uri = String.format("%s/%s/%s.%s.xml", "https://payments.example/api", "services/8", serviceId, signature);
            HttpRequest request = new HttpRequest(uri);
            Map<String, String> analyticsParameters = new HashMap<String, String>();
            analyticsParameters.put("service id", serviceId);
            Tracker.trackEvent("Big XML fetching started", analyticsParameters);
            execute(request);
        }
    }

    @Override
    protected void handleResponse(HttpResult response) throws IOException
    {
        super.handleResponse(response);
        // Only a response with a body and no error replaces the cache. Any other response keeps
        // the old file and any existing lock.
        if (response.stream != null && response.error == null)
        {
            Map<String, String> analyticsParameters = new HashMap<String, String>();
            analyticsParameters.put("service id", serviceId);
            Tracker.trackEvent("Big XML fetching success", analyticsParameters);
            // Written beside the cache and renamed when complete, so a failed copy keeps the old cache.
            File partFile = new File(cacheFile.getPath() + ".part");
            FileOutputStream stream = new FileOutputStream(partFile, false);
            try
            {
                copyStream(response.stream, stream);
            }
            finally
            {
                stream.close();
            }
            // The lock is deleted only after the copy has finished without throwing. A download
            // that fails partway leaves an existing lock in place.
            partFile.renameTo(cacheFile);
            if (lockFile.exists())
            {
                lockFile.delete();
            }
        }
        else
        {
            Map<String, String> analyticsParameters = new HashMap<String, String>();
            analyticsParameters.put("service id", serviceId);
            Tracker.trackEvent("Big XML fetching failed", analyticsParameters);
        }
    }

    /**
     * Takes effect only for parse calls made after it.
     */
    public void setSku(String sku)
    {
        this.sku = sku;
    }
}
