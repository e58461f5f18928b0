package com.obbelia.android;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SignedUriBuilder {
    private boolean signed;
    private TreeMap params;
    private String signatureSecret;
    private Uri.Builder builder;

    public SignedUriBuilder() {
        // Keys are sorted ignoring case, and names differing only in case overwrite each other.
        // The signature depends on this order.
        params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        builder = new Uri.Builder();
    }

    public SignedUriBuilder(Uri.Builder builder) {
        this.params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.builder = builder;
    }

    public SignedUriBuilder setScheme(String scheme) {
        builder.scheme(scheme);
        return this;
    }

    public SignedUriBuilder setAuthority(String authority) {
        builder.authority(authority);
        return this;
    }

    public SignedUriBuilder appendPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    public SignedUriBuilder setSignatureSecret(String signatureSecret) {
        // Setting any secret, even null, turns on signing.
        this.signed = true;
        this.signatureSecret = signatureSecret;
        return this;
    }

    public SignedUriBuilder addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public Uri build() {
        Iterator i = params.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }

        // The signature hashes key=value pairs with no separator, then the secret. {id=7,
        // amount=5} with secret "s" hashes "amount=5id=7s". "sig" itself is not signed.
        if (signed) {
            StringBuilder sb = new StringBuilder();
            i = params.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                sb.append((String) entry.getKey()).append('=').append((String) entry.getValue());
            }

            sb.append(signatureSecret);
            String sig = Hasher.hash(sb.toString());

            builder.appendQueryParameter("sig", sig);
        }

        return builder.build();
    }
}
