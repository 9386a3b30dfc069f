/*
 * Keeps its own list of items, which clearAndAddAll replaces wholesale before the layout is
 * redrawn. The colours are built in code, not taken from resources: each new tag view gets a
 * ColorStateList for its text and a StateListDrawable of rounded frames, both keyed on
 * state_checked. So when the layout checks a tag, its text and border switch to COLOR_CHECKED with
 * no rebinding. A recycled view keeps those drawables, and only its text is set again.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almezo.anz.android.R;
import com.almezo.anz.android.model.GoodsSku;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags for a FlowTagLayout. Each tag is a checkable text view whose text is the SKU name when
 * the item is a GoodsSku, otherwise the item's toString. The layout checks and unchecks the tags;
 * the checked state changes the tag's colours.
 */
public class TagAdapter<T> extends BaseAdapter {

    /**
     * Parsed once when the class loads; the checked text and the checked border share this colour.
     */
    private static final int COLOR_CHECKED = Color.parseColor("#FFE53935");
    private static final int COLOR_NORMAL_TEXT = Color.parseColor("#FF333333");
    private static final int COLOR_NORMAL_STROKE = Color.parseColor("#FFCCCCCC");

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Items are copied into this list, so later changes to the caller's list only show after the
     * next clearAndAddAll.
     */
    private final List<T> mDatas = new ArrayList<T>();

    public TagAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the tags with the given items and redraws the layout.
     */
    public void clearAndAddAll(List<T> datas) {
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tag;
        if (convertView == null) {
            tag = (TextView) mInflater.inflate(R.layout.layout_flow_tag_item, parent, false);
            // A state list uses its first matching entry, so the checked entry must come before
            // the empty one, which matches every state.
            tag.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{COLOR_CHECKED, COLOR_NORMAL_TEXT}));
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, frame(COLOR_CHECKED));
            background.addState(new int[]{}, frame(COLOR_NORMAL_STROKE));
            tag.setBackground(background);
        } else {
            // A recycled tag already has its colours and background, so only the text is set
            // below.
            tag = (TextView) convertView;
        }

        T item = getItem(position);
        String text;
        if (item instanceof GoodsSku) {
            text = ((GoodsSku) item).getSkuName();
        } else {
            text = item == null ? "" : item.toString();
        }
        tag.setText(text);
        return tag;
    }

    private GradientDrawable frame(int strokeColor) {
        float density = mContext.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(4 * density);
        // The corner radius is 4 dp, and the stroke is the density rounded, at least 1 px: density
        // 3.0 gives a 3 px stroke and 12 px corners, and 0.4 gives 1 px.
        drawable.setStroke(Math.max(1, Math.round(density)), strokeColor);
        return drawable;
    }
}
