package com.obbelia.android;

import android.content.Context;
import android.widget.RelativeLayout;

final class ItemLayout extends RelativeLayout {

    /**
     * Payload shown by this row; null until setItem is called.
     */
    private Payload item;

    ItemLayout(Context context) {
        super(context);
    }

    final Payload getItem() {
        return item;
    }

    final void setItem(Payload item) {
        this.item = item;
    }


}
