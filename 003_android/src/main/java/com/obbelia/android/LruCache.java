/*
 * Size-bounded, access-ordered cache backed by EvictingMap. snapshot copies its entries under the
 * object lock, least recently accessed first.
 */
package com.obbelia.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class LruCache {

    private LinkedHashMap cache;
    int maxSize = 100;


    LruCache() {

        // 100 / 0.75 is 133.33, the ceiling is 134, and adding 1 gives 135, so 100 entries stay
        // under the 0.75 load factor.
        final int initialCapacity = (int) Math.ceil(maxSize / 0.75f) + 1;
        this.cache = new EvictingMap(this, initialCapacity);

    }

    final synchronized List snapshot() {
        return new ArrayList(this.cache.entrySet());
    }

}
