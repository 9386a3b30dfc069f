// Stand-in for PullToRefresh's PullToRefreshListView, written for this project: a
// PullToRefreshBase around a ListView (id android.R.id.list) whose first header row is the
// refresh header, and which reports when the last list item scrolls into view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list's own scroll listener stays ours; callers' listeners are chained from it.
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Header and footer rows are not items: an empty list has no last item to show.
                ListView list = getRefreshableView();
                int lastItem = totalItemCount - list.getFooterViewsCount() - 1;
                boolean lastVisible = lastItem >= list.getHeaderViewsCount()
                        && firstVisibleItem + visibleItemCount - 1 >= lastItem;
                boolean becameVisible = lastVisible && !mLastItemVisible;
                mLastItemVisible = lastVisible;
                if (becameVisible && mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list); // attrs carried this layout's id; the list gets its own
        return listView;
    }

    /**
     * The refresh header is the list's first header row, so it scrolls with the list and the
     * data rows start at position 1 (positions in item click callbacks count it).
     */
    @Override
    protected void placeHeader(View header) {
        FrameLayout row = new FrameLayout(getContext()); // collapses to zero height while the header is GONE
        row.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        getRefreshableView().addHeaderView(row, null, false);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Shows emptyView in place of the list while the adapter is empty (it is moved here from any parent). */
    public void setEmptyView(View emptyView) {
        if (emptyView != null) {
            FrameLayout wrapper = getRefreshableViewWrapper();
            ViewParent parent = emptyView.getParent();
            if (parent != wrapper) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(emptyView);
                }
                wrapper.addView(emptyView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        getRefreshableView().setEmptyView(emptyView);
    }

    /** Called each time the last item comes into view (again) after being out of view. */
    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    /** Receives the list's scroll events; use this rather than the ListView's own setter. */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }
}
