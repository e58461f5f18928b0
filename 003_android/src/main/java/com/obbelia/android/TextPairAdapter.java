package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Renders (title, subtitle) pairs as checkable list items.
 */
public final class TextPairAdapter extends BaseAdapter {

    private String[] titles;
    private String[] subtitles;

    private Context context;
    private LayoutInflater inflater;

    public TextPairAdapter(Context context, String[] titles, String[] subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Item count follows titles alone. Extra subtitles are never shown, and a missing subtitle
     * gives a title-only row.
     */
    public int getCount() {
        return titles.length;
    }

    public Object getItem(int position) {
        return titles[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled view is reused only if it carries a tag, which is then cast to TextHolder.
     * Otherwise a new row is inflated and styled.
     */
    public View getView(int position, View view, ViewGroup parent) {
        TextHolder holder;
        CheckedTextView self;
        // View will be presented from a stack of views.
        if (view != null && view.getTag() != null) {
            // We have suitable View instance in the stack.
            holder = (TextHolder) view.getTag();
            self = (CheckedTextView) view;
        } else {
            // We do not have suitable View instance in which to put the data under the cursor.
            // We need to generate one.

            //inflate the View.
            view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            self = (CheckedTextView) view;


            // pad the elements.
            final int pad_hor = ResourceLoader.dpToPx(context, 9);
            final int pad_ver = ResourceLoader.dpToPx(context, 6);
            // 9dp on the sides and 6dp at top and bottom, converted to pixels for this screen.
            self.setPadding(pad_hor, pad_ver, pad_hor, pad_ver);
            // enlarge text
            self.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);


            // we need to attach special "render instructions" for this View.
            holder = new TextHolder();
            self.setTag(holder);
        }
        // Out-of-range positions give null instead of throwing. Each array is checked against its
        // own length.
        String title = position >= 0 && position < titles.length ? titles[position] : null;
        String subtitle = position >= 0 && position < subtitles.length ? subtitles[position] : null;
        // only re-render when the displayed text changed.
        if (!TextUtils.equals(title, holder.title) || !TextUtils.equals(subtitle, holder.subtitle)) {
            // A null or empty subtitle renders the title alone, without the line break.
            if (TextUtils.isEmpty(subtitle)) {
                self.setText(android.text.Html.fromHtml(String.format("<font color='#000000'>%s</font>", title)));
            } else {
                self.setText(android.text.Html.fromHtml(String.format("<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", title, subtitle)));
            }
            // Cache render instructions for future reuse
            holder.title = title;
            holder.subtitle = subtitle;
        }

        return view;
    }


}
