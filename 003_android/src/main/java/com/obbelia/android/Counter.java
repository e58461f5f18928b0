/*
 * Mutable int box whose count starts at zero and is changed by callers.
 */
package com.obbelia.android;

final class Counter {

    int count;
}
