/*
 * Builds a labelled single-line input by inflating a fixed layout into this RelativeLayout and
 * configuring its label and EditText from the view's styled attributes. Callers read the trimmed
 * text, set text or reach the EditText directly.
 */
package com.almezo.anz.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almezo.anz.android.R;

/**
 * Labelled input editText
 */

public class LineEditText extends RelativeLayout {

    /**
     * Both fields are looked up in initView, which every constructor reaches through the
     * three-argument one, so they are never null after construction.
     */
    private TextView mLabel;
    private EditText mInput;

    public LineEditText(Context context) {
        this(context, null);
    }

    public LineEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        String label;
        int maxLength;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineEditText);
        // Attributes are read by index within the LineEditText styleable; index 0 is the label
        // text.
        label = typedArray.getString(0);
        // Index 1 is the maximum length; it falls back to 20 characters when unset.
        maxLength = typedArray.getInt(1, 20);
        typedArray.recycle();

        // attachToRoot true makes the inflated views children of this layout, and the returned
        // view is this layout itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_line_edit_text, this, true);
        mLabel = (TextView) view.findViewById(R.id.line_edit_label);
        mInput = (EditText) view.findViewById(R.id.line_edit_input);

        // A missing or empty label leaves whatever text the layout gives the label.
        if (!TextUtils.isEmpty(label)) {
            mLabel.setText(label);
        }

        // setFilters replaces any filters from the layout, so only this length limit applies.
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public String getText() {
        // Surrounding whitespace is dropped: "  ab " comes back as "ab".
        return mInput.getText().toString().trim();
    }

    public void setText(String text) {
        // Text set here also passes through the length filter, so it is cut to the maximum length.
        mInput.setText(text);
    }

    public EditText getEditText() {
        return mInput;
    }
}
