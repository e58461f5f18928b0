package com.obbelia.android;

import android.widget.TextView;

/**
 * Store the present state of the payload which had been put into the UI elements.
 */
public final class ItemHolder {

    /**
     * Text views built once per row in HistoryAdapter, so reuse only sets text.
     */
    public TextView dateText;
    public TextView descriptionText;
    public TextView amountText;
    public TextView idText;
}
