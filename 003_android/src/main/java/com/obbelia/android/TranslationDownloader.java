package com.obbelia.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Fetches the zip for one translation version into the file that getValuesFile names, then asks
 * ResourceLoader to switch to it.
 */
public final class TranslationDownloader extends HttpTaskBase {

    private int version;

    public TranslationDownloader(Context context, int version) {
        super(context);
        this.version = version;
    }

    public void download() {
        URI url = URI.create(new StringBuilder().append("https://api.obbelia.com/in-app/android/translations/") //$NON-NLS-1$
                .append(version).append(".zip").toString()); //$NON-NLS-1$
        executeAsync(new HttpRequestConfig(url));
    }

    @Override
    protected void onResponse(HttpResponse2 response) throws IOException {
        if (response.stream != null && response.error == null) {
            // append=false overwrites any file left from an earlier attempt.
            final FileOutputStream fos = new FileOutputStream(ResourceLoader.getValuesFile(
                    context, version), false);
            copyStream(response.stream, fos);
            fos.close();
        }
        // Runs whether or not a file was written. switchToVersion checks for the file itself.
        ResourceLoader.switchToVersion(context, version);
    }

}
