/*
 * Shows a list of Message objects as rows of stacked text: date, description, an optional request
 * id and the price. Each row is a RelativeLayout built once with its TextViews, with an ItemHolder
 * stored as its tag. When the list view hands back a tagged row, getView skips construction and
 * only rebinds the text. The binding step takes the description from the credit, the product or a
 * fixed fallback, and hides the id line when there is no usable request id.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbelia.android.lib.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class HistoryAdapter extends BaseAdapter {
    /**
     * Every element must be a Message. getView casts without a check, so any other element throws
     * ClassCastException.
     */
    private List items;
    private Context context;


    public HistoryAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Reads the list size on each call. The list is stored by reference, so changes the caller
     * makes show up once the view refreshes.
     */
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so it does not follow an item if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder holder;
        RelativeLayout row;
        // View will be presented from a stack of views.
        if (view != null && view.getTag() != null) {
            // We have suitable View instance in the stack.
            holder = (ItemHolder) view.getTag();
            // The cast assumes that any tagged view passed back was built by this adapter as a
            // RelativeLayout.
            row = (RelativeLayout) view;
        } else {
            // We do not have suitable View instance in which to put the data under the cursor.
            // We need to generate one.

            // build the row layout.
            row = new RelativeLayout(context);
            // Adds six dp of padding above and below each row, converted on each call by
            // verticalPadding.
            row.setPadding(0, verticalPadding(), 0, verticalPadding());

            // Create UI elements
            TextView date = new TextView(context);
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                date.setLayoutParams(params);
                date.setTextColor(0xffA7A7A7);
                date.setTextSize(13);
                // Ids 201 to 205 are anchors for the BELOW and ALIGN_BASELINE rules, so they must
                // differ within a row. Changing one means changing every rule that names it.
                date.setId(201);
            }

            TextView description = new TextView(context);
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Placing the description under the date gives a column of date, description, id
                // and amount from top to bottom.
                params.addRule(RelativeLayout.BELOW, 201);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                description.setLayoutParams(params);
                description.setTextColor(0xff519725);
                description.setTextSize(15);
                description.setId(202);
            }

            TextView requestId = new TextView(context);
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, 202);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 202);
                requestId.setLayoutParams(params);
                requestId.setTextColor(0xffA7A7A7);
                requestId.setTextSize(13);
                requestId.setId(203);
            }

            TextView amount = new TextView(context);
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, 203);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                amount.setLayoutParams(params);
                amount.setTextColor(Color.WHITE);
                amount.setTextSize(15);
                amount.setId(204);
            }

            TextView status = new TextView(context);
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_BASELINE, 204);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                status.setLayoutParams(params);
                status.setTextColor(0xff519725);
                status.setTextSize(13);
                status.setId(205);
            }


            row.addView(date);
            row.addView(description);
            row.addView(requestId);
            row.addView(amount);

            // The holder keeps direct references to the four views, so rebinding needs no lookup
            // by id.
            holder = new ItemHolder();
            holder.dateText = date;
            holder.descriptionText = description;
            holder.idText = requestId;
            holder.amountText = amount;
            // we need to attach special "render instructions" for this View.
            row.setTag(holder);
        }

        // The holder is read back from the tag so that new and recycled rows bind through the same
        // holder.
        holder = (ItemHolder) row.getTag();
        Message message = (Message) getItem(position);
        {
            DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            // getCreatedAt is passed to Date(long), which reads it as milliseconds since the
            // epoch. The date is shown in the default locale's medium style.
            holder.dateText.setText(format.format(new Date(message.getCreatedAt())));
        }
        // A credit name takes priority: amount 50 with name "coins" shows "50 coins". Otherwise
        // the product is used, unless it is empty or the literal text "null"; then the fixed
        // single-item text is shown.
        if (TextUtils.isEmpty(message.getCreditName())) {
            if (TextUtils.isEmpty(message.getProduct()) || "null".equalsIgnoreCase(message.getProduct())) {
                holder.descriptionText.setText("Single-item payment.");
            } else {
                holder.descriptionText.setText(message.getProduct());
            }
        } else {
            holder.descriptionText.setText("" + message.getCreditAmount() + " " + message.getCreditName());
        }
        // Uses the same test for the request id. The explicit VISIBLE in the else branch is needed
        // because a recycled row may have been hidden by an earlier item.
        if (TextUtils.isEmpty(message.getRequestId()) || "null".equalsIgnoreCase(message.getRequestId())) {
            holder.idText.setText("");
            holder.idText.setVisibility(View.GONE);
        } else {
            holder.idText.setText("id: " + message.getRequestId());
            holder.idText.setVisibility(View.VISIBLE);
        }
        // Joins price and currency with a space: 4.99 and "USD" give "4.99 USD". A null currency
        // prints as "null".
        holder.amountText.setText(message.getPriceAmount() + " " + message.getPriceCurrency());
        return row;
    }

    /**
     * Returns the pixel value of 6 dp from ResourceLoader.dpToPx, used for both top and bottom
     * padding.
     */
    private int verticalPadding() {
        return ResourceLoader.dpToPx(context, 6);
    }


}
