/*
 * Holds a time value and three strings, all at their defaults until assigned.
 */
package com.obbelia.android;

final class Record {

    long time;
    String first;
    String second;
    String third;
}
