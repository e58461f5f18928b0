/*
 * Access-ordered LinkedHashMap: after each insert, if the size exceeds the owning LruCache's
 * current maxSize, the least recently accessed entry is dropped.
 */
package com.obbelia.android;

import java.util.LinkedHashMap;
import java.util.Map;

final class EvictingMap extends LinkedHashMap {

    private LruCache owner;

    EvictingMap(LruCache owner, int initialCapacity) {
        super(initialCapacity, 0.75f, true);
        this.owner = owner;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        if (this.size() > this.owner.maxSize) {
            return true;
        } else {
            return false;
        }
    }


}
