/*
 * Labelled Spinner: the constructors chain to the three-argument one, which reads the label from
 * XML attributes and inflates the label and spinner views into this layout; callers reach the
 * Spinner through getSpinner.
 */
package com.almezo.anz.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.anz.android.R;

/**
 * Labelled input spinner
 */

public class LineSpinner extends RelativeLayout {

    private TextView mLabel;
    private Spinner mInput;

    public LineSpinner(Context context) {
        this(context, null);
    }

    public LineSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        String label;
        // Index 0 of the LineSpinner styleable holds the label text; recycle must follow every
        // read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineSpinner);
        label = typedArray.getString(0);
        typedArray.recycle();

        // With attachToRoot true the children join this view, so the lookups below search them.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_line_spinner, this, true);
        mLabel = view.findViewById(R.id.line_spinner_label);
        mInput = view.findViewById(R.id.line_spinner_input);

        // A missing or empty label attribute keeps the layout's own label text.
        if (!TextUtils.isEmpty(label)) {
            mLabel.setText(label);
        }
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public Spinner getSpinner() {
        return mInput;
    }
}
