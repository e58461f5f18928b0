/*
 * Pairs a byte code with a long id; toString gives "[7] 2" for id 7 and code 2.
 */
package com.obbelia.android;

final class Tagged {

    private byte code;
    final long id;

    Tagged(byte code, long id) {
        this.code = code;
        this.id = id;
    }

    @Override
    public String toString() {
        return "[" + id + "] " + code;
    }
}
