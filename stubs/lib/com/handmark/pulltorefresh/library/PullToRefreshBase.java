// Stand-in for PullToRefresh's PullToRefreshBase, written for this project: a vertical
// LinearLayout holding a refreshable view and a small text header. Dragging down while the
// refreshable view is scrolled to its top pulls the header open; releasing it beyond a
// threshold starts a refresh and calls the OnRefreshListener, and onRefreshComplete closes it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /** No pull refresh. */
        DISABLED,
        /** Pull down at the top of the refreshable view (the default). */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        /** Called when the user has pulled far enough and let go; call onRefreshComplete when done. */
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        /** Called when the last item of the list scrolls into view. */
        void onLastItemVisible();
    }

    private enum State { RESET, PULLING, RELEASE_TO_REFRESH, REFRESHING }

    private static final CharSequence PULL_LABEL = "下拉刷新";
    private static final CharSequence RELEASE_LABEL = "松开刷新";
    private static final CharSequence REFRESHING_LABEL = "正在刷新…";
    /** Finger travel is divided by this, so the header opens at half the finger's speed. */
    private static final float FRICTION = 2f;
    private static final int REFRESH_THRESHOLD_DP = 64;

    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LinearLayout mHeader;
    private final TextView mHeaderLabel;
    private final TextView mLastUpdatedLabel;
    private final int mTouchSlop;
    private final int mRefreshThreshold;
    private boolean mAddingOwnViews;

    private Mode mMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mDragging;
    private float mStartY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshThreshold = Math.round(REFRESH_THRESHOLD_DP * density);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(VERTICAL);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderLabel = new TextView(context);
        mHeaderLabel.setGravity(Gravity.CENTER);
        mLastUpdatedLabel = new TextView(context);
        mLastUpdatedLabel.setGravity(Gravity.CENTER);
        mLastUpdatedLabel.setVisibility(GONE);
        mHeader.addView(mHeaderLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mHeader.addView(mLastUpdatedLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mHeader.setVisibility(GONE);

        // The layout's attributes (divider, fillViewport, padding...) are meant for the
        // refreshable view, which takes the padding so it is not applied twice.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setVisibility(VISIBLE); // visibility from the layout is this view's own
        setPadding(0, 0, 0, 0);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mAddingOwnViews = true;
        addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        placeHeader(mHeader);
        mAddingOwnViews = false;
    }

    /**
     * Puts the header (whose height the pull changes through its layout params) into the view
     * tree. By default it sits above the refreshable view.
     */
    protected void placeHeader(View header) {
        addView(header, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /** Creates the scrolling view this layout wraps; attrs are the layout's XML attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** The wrapped scrolling view (ListView, ScrollView...). */
    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** The FrameLayout directly around the refreshable view, e.g. to hold an empty view. */
    protected final FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    /** True when a downward pull should open the header rather than scroll the content. */
    protected boolean isReadyForPullStart() {
        return !mRefreshableView.canScrollVertically(-1);
    }

    public final void setMode(Mode mode) {
        mMode = mode;
        if (mode == Mode.DISABLED && mState != State.REFRESHING) {
            reset();
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Accepted for callers of the original API. This stand-in only refreshes on a touch pull,
     * never from a fling running past the top, so there is nothing to switch.
     */
    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
    }

    /** Ends a refresh: the header closes and a new pull can start. */
    public final void onRefreshComplete() {
        reset();
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mLastUpdatedLabel.setText(label);
                mLastUpdatedLabel.setVisibility(label == null ? GONE : VISIBLE);
            }
        };
    }

    /** Children declared inside this view in XML belong to the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mAddingOwnViews) {
            super.addView(child, index, params);
        } else if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, params);
        } else {
            throw new UnsupportedOperationException("The refreshable view cannot hold children");
        }
    }

    private boolean canPull() {
        return mMode == Mode.PULL_FROM_START && mState != State.REFRESHING && isEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            mDragging = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulledDown(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (e.g. over the header or an empty view).
                mStartY = event.getY();
                mDragging = false;
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPulledDown(event.getY());
                }
                if (mDragging) {
                    showPull(Math.max(0, Math.round((event.getY() - mStartY) / FRICTION)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    if (mState == State.RELEASE_TO_REFRESH) {
                        startRefreshing();
                    } else {
                        reset();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                reset();
                return true;
        }
        return false;
    }

    private void startDragIfPulledDown(float y) {
        if (!mDragging && y - mStartY > mTouchSlop && isReadyForPullStart()) {
            mDragging = true;
            mStartY = y; // the header grows from zero from here on
        }
    }

    private void showPull(int distance) {
        mState = distance >= mRefreshThreshold ? State.RELEASE_TO_REFRESH : State.PULLING;
        mHeaderLabel.setText(mState == State.RELEASE_TO_REFRESH ? RELEASE_LABEL : PULL_LABEL);
        setHeaderHeight(distance);
    }

    private void startRefreshing() {
        mState = State.REFRESHING;
        mHeaderLabel.setText(REFRESHING_LABEL);
        setHeaderHeight(mRefreshThreshold);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private void reset() {
        mState = State.RESET;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
        mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
    }
}
