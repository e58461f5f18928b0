package com.obbelia.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class TranslationDownloader extends HttpPoller {
    private int translationVersion;

    public TranslationDownloader(Context context, int translationVersion) {
        super(context);
        this.translationVersion = translationVersion;
    }

    public void download() {
        String baseUrl = "https://api.payments.example/in-app/android/translations/";
        // Version 130900 requests ".../translations/130900.zip".
        String url = baseUrl + translationVersion + ".zip";

        startRequest(new HttpRequest(url));
    }

    @Override
    protected void handleResponse(HttpResponse result) throws IOException {
        // On a failed response nothing is written. updateTranslations still runs and only loads
        // the file if it exists.
        if (result.stream != null && result.exception == null) {
            FileOutputStream fileOutputStream = new FileOutputStream(ResourceManager.getTranslationFile(context, translationVersion), false); // overwrite old file
            copyStream(result.stream, fileOutputStream);
            fileOutputStream.close();
        }

        DebugLog.debug("File saved");

        ResourceManager.updateTranslations(context, translationVersion);
    }
}
