package com.obbelia.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import com.obbelia.android.lib.model.LoadListener;
import com.obbelia.android.lib.model.ServiceConfig;

/**
 * Downloads the service bundle zip and loads the service model from the stored xml. The result
 * goes to a LoadListener on the main thread.
 */
public class SmallServicePoller extends HttpPoller
{
	private LoadListener listener;
	private Context appContext;
	private String serviceId;
	private String variant;
	private String expectedChecksum;
	private ServiceConfig service = null;

	public SmallServicePoller(Context context)
	{
		super(context);
		// The application context is kept so the poller holds no Activity.
		appContext = context.getApplicationContext();
	}

	public void requestBundle(LoadListener listener, String serviceId, String variant, int mcc, int mnc,
							  String expectedChecksum)
	{
		// Runs before getBundleVersion below, which decides whether bundleversion is sent.
		ResourceManager.resetBundleOnOperatorChange(appContext, mcc, mnc);

		this.listener = listener;
		this.serviceId = serviceId;
		this.variant = variant;
		this.expectedChecksum = expectedChecksum;

		SignedUriBuilder builder = new SignedUriBuilder(buildUri("https://a.payments.example/api"));
		builder.appendPath("services");
		builder.appendPath("in-app-library");
		builder.appendPath("android");
		builder.appendPath(serviceId + ".zip");
		builder.addParam("mcc", String.valueOf(mcc));
		builder.addParam("mnc", String.valueOf(mnc));
		builder.addParam("brand", Build.BRAND);
		builder.addParam("v", "9.0");
		String bundleVersion = ResourceManager.getBundleVersion(appContext);
		// When no version is stored the parameter is left out.
		if (!TextUtils.isEmpty(bundleVersion))
		{
			builder.addParam("bundleversion", bundleVersion);
		}
		// variant serves as the secret the request is signed with.
		builder.setSignatureSecret(variant);

		HttpRequest request = new HttpRequest(builder.build().toString());
		start(request);
	}

	@Override
	protected void handleResponse(HttpResult response) throws IOException
	{
		Logger.debug("resp received, status=" + response.statusCode);
		OutputStream fos = null;
		try
		{
			if (response.statusCode == HttpURLConnection.HTTP_OK)
			{
				String fileName = appContext.getFilesDir()
										  .getAbsolutePath() + File.separator +
						  "obbelia_bundle.zip";
				// A 200 body overwrites files/obbelia_bundle.zip.
				fos = new BufferedOutputStream(new FileOutputStream(fileName), 4096);
				byte[] buffer = new byte[4096];
				int c;
				while ((c = response.stream.read(buffer)) != -1)
				{
					fos.write(buffer, 0, c);
				}
				// Closed here so the file is complete before its version is saved. The finally
				// block calls close again.
				fos.close();

				String newBundleVersion = response.getHeader("Obbelia-BundleVersion");
				String newChecksum = response.getHeader("Obbelia-BundleCheckSum");

				//caution: if the retrieved mcc/mnc values from the headers are not set
				//we'll send erroneous values to the application. This happens only if
				//the headers are missing
				int newMcc = -1;
				int newMnc = -1;
				// A missing or non-numeric header makes Integer.valueOf throw. If MCC parses but
				// MNC does not, newMcc keeps its value and newMnc stays -1.
				try
				{
					newMcc = Integer.valueOf(response.getHeader("Obbelia-MCC"));
					newMnc = Integer.valueOf(response.getHeader("Obbelia-MNC"));
				}
				catch (Exception e)
				{
					Logger.warn("No mcc and mnc values in header!");
				}

				ResourceManager.saveBundleVersion(appContext, newBundleVersion, newMcc, newMnc, newChecksum);
			}
			else if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				Logger.debug("Status 304 - Bundle not modified");
			}
			else if (response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				//any other status: parse the response body as the service xml
				ResponseParser parser = new ResponseParser(appContext, serviceId, variant);
				parser.setExpectedChecksum(expectedChecksum);
				// A body-less error reply throws so execute can retry.
				if (response.stream == null)
				{
					throw new IOException();
				}
				else
				{
					service = parser.parse(response.stream);
				}

			}
		}
		finally
		{
			if (response.stream != null)
			{
				response.stream.close();
			}
			if (fos != null)
			{
				fos.close();
			}
		}

		//load the service from the locally stored xml, if there is one
		ResponseParser parser = new ResponseParser(appContext, serviceId, variant);
		parser.setExpectedChecksum(expectedChecksum);
		// Whatever the status code, the stored xml, when present, replaces any service parsed from
		// the body.
		InputStream storedXml = ResourceManager.openResource(appContext, "/xml/" + serviceId + ".xml");

		if (storedXml != null)
		{
			try
			{
				service = parser.parse(storedXml);
			}
			finally
			{
				storedXml.close();
			}
		}
	}

	@Override
	protected void onResult(HttpResult response)
	{
		try
		{
			// Success needs a parsed service and no exception. Otherwise onError gets
			// response.error, which is null when only the service is missing.
			if (service != null && response.error == null && listener != null)
			{
				listener.onLoaded(service);
			}
			else
			{
				listener.onError(response.error);
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			if (listener != null)
			{
				listener.onError(new IOException(e.getClass()
												 .getName() + ": " + e.getMessage()));
			}
			else
			{
				Logger.error("SmallServicePoller.onPostExecute(Response) : listener is null");
			}
		}
	}
}
