/*
 * The download starts in download() and finishes in onResponse, which HttpTaskBase invokes. The
 * version and the target are fixed at construction. onResponse makes the follow-up call whether or
 * not a file was written.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Fetches the zip for one translation version into the file that getValuesFile names, then asks
 * ResourceLoader to switch to it. ResourceManager's request asks its own host and hands the file
 * to ResourceManager instead.
 */
public final class TranslationDownloader extends HttpTaskBase {

    private int version;
    /**
     * False unless the three-argument constructor sets it.
     */
    private boolean forResourceManager;

    public TranslationDownloader(Context context, int version) {
        super(context);
        this.version = version;
    }

    public TranslationDownloader(Context context, int translationVersion, boolean forResourceManager) {
        this(context, translationVersion);
        this.forResourceManager = forResourceManager;
    }

    public void download() {
        if (forResourceManager) {
            String baseUrl = "https://api.payments.example/in-app/android/translations/";
            // The version number plus ".zip" is appended to the base URL. For example, version
            // 130101 requests "130101.zip".
            String url = baseUrl + version + ".zip";
            executeAsync(new HttpRequestConfig(URI.create(url)));
            return;
        }
        URI url = URI.create(new StringBuilder().append("https://api.obbelia.com/in-app/android/translations/") //$NON-NLS-1$
                .append(version).append(".zip").toString()); //$NON-NLS-1$
        executeAsync(new HttpRequestConfig(url));
    }

    @Override
    protected void onResponse(HttpResult response) throws IOException {
        if (response.stream != null && response.error == null) {
            // false truncates any earlier file of the same name instead of appending to it.
            final FileOutputStream fos = new FileOutputStream(forResourceManager
                    ? ResourceManager.getTranslationFile(context, version) : ResourceLoader.getValuesFile(
                    context, version), false);
            try {
                copyStream(response.stream, fos);
            } finally {
                fos.close();
            }
        }
        // This is reached even when the response carried an error and nothing was saved.
        if (forResourceManager) {
            Logger.debug("File saved");
            ResourceManager.updateTranslations(context, version);
            return;
        }
        ResourceLoader.switchToVersion(context, version);
    }

}
