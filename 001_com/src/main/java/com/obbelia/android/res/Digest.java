/*
 * Exposes one public string constant, DATA, and has no other state or behavior.
 */
package com.obbelia.android.res;

public class Digest {
    public static final String DATA = "3e807f1bf3e6c348529f8e0f26ed2975";
}
