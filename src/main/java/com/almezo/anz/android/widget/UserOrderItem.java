/*
 * Order entry showing an icon, a label over a configurable background, and a count: the
 * constructors chain to the three-argument one, which reads label, icon and background from XML
 * attributes and inflates the child views, while setNumber, getNumber and setNumberVisibility read
 * and change the count afterwards.
 */
package com.almezo.anz.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almezo.anz.android.R;

/**
 * Order entry with icon, label and count
 */

public class UserOrderItem extends RelativeLayout {

    private ImageView mIcon;
    private TextView mLabel;
    private TextView mNumber;

    public UserOrderItem(Context context) {
        this(context, null);
    }

    public UserOrderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserOrderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        String label;
        Drawable iconDrawable;
        int labelBg;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserOrderItem);
        label = typedArray.getString(0);
        iconDrawable = typedArray.getDrawable(1);
        // The background resource id defaults to 0, and passing 0 to setBackgroundResource removes
        // the label area's background.
        labelBg = typedArray.getResourceId(2, 0);
        typedArray.recycle();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_user_order_item, this, true);
        RelativeLayout imgLabel = view.findViewById(R.id.user_order_item_img_label);
        imgLabel.setBackgroundResource(labelBg);
        mLabel = view.findViewById(R.id.user_order_item_label);
        mIcon = view.findViewById(R.id.user_order_item_img);
        mNumber = view.findViewById(R.id.user_order_item_num);

        if (!TextUtils.isEmpty(label)) {
            mLabel.setText(label);
        }

        // Without an icon attribute the layout's own image is kept.
        if (iconDrawable != null) {
            mIcon.setImageDrawable(iconDrawable);
        }
    }

    public void setNumber(int number) {
        mNumber.setText(String.valueOf(number));
        }

    public int getNumber() {
        // Parses the displayed count back to an int; text that is not a decimal integer, such as
        // empty text, throws NumberFormatException.
        return Integer.valueOf(mNumber.getText().toString());
    }

    /**
     * Takes a View visibility constant, such as View.GONE to hide the count entirely.
     */
    public void setNumberVisibility(int visibility){
        mNumber.setVisibility(visibility);
    }
}
