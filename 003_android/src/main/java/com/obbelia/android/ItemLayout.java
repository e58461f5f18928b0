package com.obbelia.android;

import android.content.Context;
import android.widget.RelativeLayout;

final class ItemLayout extends RelativeLayout {

    /**
     * ItemHolder shown by this row; null until setItem is called.
     */
    private ItemHolder item;

    ItemLayout(Context context) {
        super(context);
    }

    final ItemHolder getItem() {
        return item;
    }

    final void setItem(ItemHolder item) {
        this.item = item;
    }


}
