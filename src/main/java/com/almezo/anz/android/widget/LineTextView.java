/*
 * Labelled single-line text field: the constructors chain to the three-argument one, which reads a
 * label and a maximum length from XML attributes, inflates the label, input and line views, and
 * caps the input length; the setters and getText then work on those inflated views.
 */
package com.almezo.anz.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almezo.anz.android.R;

/**
 * Labelled input textView
 */

public class LineTextView extends RelativeLayout {

    private TextView mLabel;
    private TextView mInput;
    private View mLine;

    public LineTextView(Context context) {
        this(context, null);
    }

    public LineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        String label;
        int maxLength;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineTextView);
        label = typedArray.getString(0);
        // Index 1 gives the maximum input length, 20 when the attribute is absent.
        maxLength = typedArray.getInt(1, 20);
        typedArray.recycle();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_line_text_view, this, true);
        mLabel = view.findViewById(R.id.text_view_label);
        mInput = view.findViewById(R.id.text_view_input);
        mLine = view.findViewById(R.id.text_view_line);

        if (!TextUtils.isEmpty(label)) {
            mLabel.setText(label);
        }

        // Replaces any filters set in the layout with one length cap, so with the default 20 a
        // 25-character entry, typed or passed to setText, is cut to 20.
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public void setHint(String hint) {
        mInput.setHint(hint);
    }

    public String getText(){
        // Returns trimmed text, so "  ab " reads as "ab" while the view still shows the spaces.
        return mInput.getText().toString().trim();
    }

    public void setText(String text){
        mInput.setText(text);
    }

    public TextView getTextView() {
        return mInput;
    }
}
