/*
 * Arranges child views in wrapping rows and turns each item of a ListAdapter into a tappable tag
 * with its own checked state. setAdapter registers an observer, and both its callbacks and the
 * first call go through reloadData. reloadData rebuilds every child, resets mCheckedTags to all
 * false and routes each child's click to onTagClick. Taps and setTags change state only through
 * setChecked, which keeps mCheckedTags and each child's checked and selected look in step, and
 * every selection change they make ends in notifySelection. onMeasure and onLayout apply the same
 * row-breaking rule to the same margin-inclusive sizes, and the generateLayoutParams overrides
 * make sure every child carries MarginLayoutParams.
 */
package com.almezo.anz.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its tags out left to right and wraps to a new row when a tag does not fit. The tags come
 * from a ListAdapter, one child per item, rebuilt whenever the adapter's data changes.
 * <p>
 * Check modes: {@link #FLOW_TAG_CHECKED_NONE} (taps are only reported to the
 * OnTagClickListener), {@link #FLOW_TAG_CHECKED_SINGLE} (at most one tag is checked; tapping the
 * checked tag unchecks it) and {@link #FLOW_TAG_CHECKED_MULTI} (each tap toggles its tag). After
 * every change of the selection the OnTagSelectListener gets the checked positions in ascending
 * order.
 */
public class FlowTagLayout extends ViewGroup {

    /**
     * Accepted by setTagCheckedMode. Any other value makes taps change nothing, but it still lets
     * setTags check several positions, because setTags only stops after the first position in
     * single mode.
     */
    public static final int FLOW_TAG_CHECKED_NONE = 0;
    public static final int FLOW_TAG_CHECKED_SINGLE = 1;
    public static final int FLOW_TAG_CHECKED_MULTI = 2;

    private ListAdapter mAdapter;
    /**
     * Kept so that setAdapter can unregister it from the old adapter before switching to a new
     * one.
     */
    private DataSetObserver mDataSetObserver;
    private int mTagCheckMode = FLOW_TAG_CHECKED_NONE;
    private OnTagClickListener mOnTagClickListener;
    private OnTagSelectListener mOnTagSelectListener;
    // Checked state per position, kept in step with the children.
    private final List<Boolean> mCheckedTags = new ArrayList<Boolean>();

    public FlowTagLayout(Context context) {
        super(context);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Taken off the available width when rows are built, and added back to the content width
        // at the end.
        int paddingH = getPaddingLeft() + getPaddingRight();
        // With no width limit every tag goes on one row.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space and never start a new row.
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent width less padding and its own
            // margins, not against the room left on the current row, so a tag is never squeezed to
            // fit a row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // The cast holds because checkLayoutParams sends any other params through
            // generateLayoutParams when a child is added.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // The lineWidth > 0 guard keeps the first tag of a row on that row even if it is wider
            // than the limit. Example: with a limit of 300 and tags 120, 120 and 100, the third
            // tag would make 340, so it opens row two; usedWidth becomes 240 and row two starts at
            // 100.
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                usedWidth = Math.max(usedWidth, lineWidth);
                usedHeight += lineHeight;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
        // Closes the last row. With no visible children both values stay 0, so the height is just
        // the padding.
        usedWidth = Math.max(usedWidth, lineWidth);
        usedHeight += lineHeight;

        // With AT_MOST the width shrinks to the widest row plus padding, but never beyond the
        // given size. With UNSPECIFIED it is the total width of every tag on one row.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : usedWidth + paddingH;
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = usedHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content's right edge in this view's own coordinates; r - l is the laid-out width.
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Mirrors the lineWidth > 0 rule in onMeasure: a row's first tag is placed even when
            // it overflows.
            if (left > getPaddingLeft() && left + childWidth > maxRight) {
                left = getPaddingLeft();
                // The next row starts below the tallest tag of the row just finished. Tags in a
                // row are top-aligned, shifted only by their own top margin.
                top += lineHeight;
                lineHeight = 0;
            }
            int childLeft = left + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
            // Moves on by the margin-inclusive width, so neighbouring margins add up rather than
            // overlap.
            left += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Reads the layout_margin attributes of inflated tag layouts, which onMeasure and onLayout
        // then count.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Copying from a MarginLayoutParams keeps its margins; plain LayoutParams only keep width
        // and height, and their margins start at 0.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Shows one tag per adapter item. The layout follows the adapter's later data changes; each
     * change clears the selection.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            // Without this the old adapter would still rebuild this layout whenever its data
            // changed.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            // Each adapter gets a new observer. Both a change and an invalidation rebuild every
            // tag.
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    reloadData();
                }

                @Override
                public void onInvalidated() {
                    reloadData();
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Builds the tags at once. A null adapter leaves the layout empty.
        reloadData();
    }

    /**
     * 0 = none, 1 = single, 2 = multi; see the class comment. Changing the mode clears the
     * selection.
     */
    public void setTagCheckedMode(int tagMode) {
        mTagCheckMode = tagMode;
        // Clears each tag through setChecked, but it does not call notifySelection, so the select
        // listener is not told.
        for (int i = 0; i < mCheckedTags.size(); i++) {
            setChecked(i, false);
        }
    }

    public int getTagCheckedMode() {
        return mTagCheckMode;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        mOnTagClickListener = onTagClickListener;
    }

    public void setOnTagSelectListener(OnTagSelectListener onTagSelectListener) {
        mOnTagSelectListener = onTagSelectListener;
    }

    /**
     * Checks exactly the tags at the given positions (in single mode only the first one) and
     * reports the new selection to the OnTagSelectListener. Positions outside the tags are
     * ignored, and nothing is checked in mode none.
     */
    public void setTags(List<Integer> positions) {
        // Clears everything first so that the result holds only the given positions. Example in
        // single mode with 5 tags and positions [7, 2, 4]: 7 is skipped, 2 is checked, then the
        // loop stops, giving [2].
        for (int i = 0; i < mCheckedTags.size(); i++) {
            setChecked(i, false);
        }
        if (positions != null && mTagCheckMode != FLOW_TAG_CHECKED_NONE) {
            for (Integer position : positions) {
                if (position != null && position >= 0 && position < mCheckedTags.size()) {
                    setChecked(position, true);
                    if (mTagCheckMode == FLOW_TAG_CHECKED_SINGLE) {
                        break;
                    }
                }
            }
        }
        // Called even if nothing changed; in mode none the listener gets an empty list.
        notifySelection();
    }

    /**
     * The checked positions in ascending order.
     */
    public List<Integer> getSelectedList() {
        // Builds a new list on each call by scanning the indices, so the order does not follow the
        // taps: checking 4 and then 1 gives [1, 4].
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < mCheckedTags.size(); i++) {
            if (mCheckedTags.get(i)) {
                selected.add(i);
            }
        }
        return selected;
    }

    private void reloadData() {
        // Clearing both together keeps entry i of mCheckedTags matched to child i.
        removeAllViews();
        mCheckedTags.clear();
        if (mAdapter == null) {
            requestLayout();
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            // A null convertView makes the adapter build a new view for every item on every
            // rebuild.
            final View child = mAdapter.getView(i, null, this);
            mCheckedTags.add(false);
            // Resets any checked or selected look the adapter's view came with, so views and
            // mCheckedTags agree.
            applyChecked(child, false);
            addView(child);
            // Replaces any click listener the adapter set on the view. The position captured here
            // stays right, because any data change rebuilds all the listeners.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClick(child, position);
                }
            });
        }
        requestLayout();
    }

    private void onTagClick(View child, int position) {
        // The click listener fires in every mode, before the selection changes.
        if (mOnTagClickListener != null) {
            mOnTagClickListener.onItemClick(this, child, position);
        }
        if (position >= mCheckedTags.size()) {
            return;
        }
        if (mTagCheckMode == FLOW_TAG_CHECKED_SINGLE) {
            // The old state is read before everything is cleared. Tapping the checked tag 2 leaves
            // nothing checked; tapping tag 3 while 2 is checked moves the check to 3.
            boolean wasChecked = mCheckedTags.get(position);
            for (int i = 0; i < mCheckedTags.size(); i++) {
                setChecked(i, false);
            }
            setChecked(position, !wasChecked);
            notifySelection();
        } else if (mTagCheckMode == FLOW_TAG_CHECKED_MULTI) {
            // Multi mode toggles only the tapped tag. In mode none the selection stays as it is
            // and the select listener is not called.
            setChecked(position, !mCheckedTags.get(position));
            notifySelection();
        }
    }

    private void notifySelection() {
        if (mOnTagSelectListener != null) {
            mOnTagSelectListener.onItemSelect(this, getSelectedList());
        }
    }

    private void setChecked(int position, boolean checked) {
        // Throws if position is outside the list; every caller checks the bounds first.
        mCheckedTags.set(position, checked);
        if (position < getChildCount()) {
            applyChecked(getChildAt(position), checked);
        }
    }

    private static void applyChecked(View child, boolean checked) {
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        }
        // Checkable children get their checked state, and every child also gets the selected
        // state, so drawables that use state_selected react as well.
        child.setSelected(checked);
    }
}
