package com.obbelia.android;

/**
 * Present state of the text payload in item boxes.
 */
public final class TextHolder {
    /**
     * Last title and subtitle written to the view; null until the first render.
     */
    public String title;
    public String subtitle;
}
