/*
 * Builds a Uri from a scheme, authority, path and query parameters, optionally signed. Parameters
 * are kept in a case-insensitive TreeMap, so build appends them in key order. Once a secret is
 * set, build also appends sig: the md5Hex of each key=value pair joined in that order, followed by
 * the secret. For params b=2 and A=1, the signed text is A=1b=2 followed by the secret.
 */
package com.obbelia.android;

import android.net.Uri;
import android.net.Uri.Builder;

import java.util.Map;
import java.util.TreeMap;

public final class SignedUriBuilder {

  private boolean signed;
  private String secret;
  private Builder uriBuilder;
  private TreeMap<String, String> params;

  public SignedUriBuilder() {
    // Adding a key that differs only in case replaces the value but keeps the first key's
    // spelling.
    params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    uriBuilder = new Builder();
  }

  public SignedUriBuilder(Uri.Builder builder) {
    this.params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    this.uriBuilder = builder;
  }

  public final SignedUriBuilder setScheme(String scheme) {
    uriBuilder.scheme(scheme);
    return this;
  }

  public final SignedUriBuilder setAuthority(String authority) {
    uriBuilder.authority(authority);
    return this;
  }

  public final SignedUriBuilder appendPath(String path) {
    uriBuilder.appendEncodedPath(path);
    return this;
  }

  public final SignedUriBuilder setSecret(String secret) {
    signed = true;
    this.secret = secret;
    return this;
  }

  public final SignedUriBuilder setSignatureSecret(String signatureSecret) {
    return setSecret(signatureSecret);
  }

  public final SignedUriBuilder addParam(String key, String value) {
    params.put(key, value);
    return this;
  }

  /**
   * Appends to the underlying builder on every call, so a second call adds every parameter again.
   */
  public final Uri build() {
    for (Map.Entry<String, String> param : params.entrySet()) {
      uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
    }

    if (signed) {
      StringBuilder sumCalculatorBuilder = new StringBuilder();
      for (Map.Entry<String, String> param : params.entrySet()) {
        sumCalculatorBuilder.append(param.getKey()).append('=').append(param.getValue());
      }
      sumCalculatorBuilder.append(secret);
      uriBuilder.appendQueryParameter("sig", Util.md5Hex(sumCalculatorBuilder.toString()));
    }

    return uriBuilder.build();
  }

}
