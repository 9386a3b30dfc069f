/*
 * Drives the pager with one self-rescheduling handler message: each MSG_SCROLL moves one page and
 * queues the next after mInterval. sendScrollMessage removes any pending copy first, so at most
 * one is ever queued. mAutoScroll decides whether the loop runs, and mPausedByTouch whether a
 * touch has suspended it. Detaching drops the pending message but keeps both flags, so reattaching
 * resumes the loop.
 */
package com.almezo.anz.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page every interval, wrapping from the last page to the
 * first. Auto scroll pauses while the pager is touched and stops when it leaves the window.
 */
public class AutoScrollViewPager extends ViewPager {

    public static final long DEFAULT_INTERVAL = 1500;

    private static final int MSG_SCROLL = 0;

    private long mInterval = DEFAULT_INTERVAL;
    private boolean mAutoScroll = false;
    private boolean mPausedByTouch = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message handled while mAutoScroll is false does nothing and is not requeued, which
            // ends the loop.
            if (msg.what == MSG_SCROLL && mAutoScroll) {
                scrollOnce();
                sendScrollMessage(mInterval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Time in milliseconds between two page moves.
     */
    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        mPausedByTouch = false;
        sendScrollMessage(mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mPausedByTouch = false;
        mHandler.removeMessages(MSG_SCROLL);
    }

    private void sendScrollMessage(long delay) {
        mHandler.removeMessages(MSG_SCROLL);
        mHandler.sendEmptyMessageDelayed(MSG_SCROLL, delay);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page nothing moves, but handleMessage still requeues, so the
        // loop keeps ticking until more pages appear.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        // With 3 pages, from page 1 next is 2 and it slides; from page 2 next is 3, which equals
        // count, so it jumps to 0.
        if (next >= count) {
            // Jump back to the first page without sliding across every page.
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Pauses only while auto scroll is on, so a stopped pager stays stopped after the finger
        // lifts.
        if (action == MotionEvent.ACTION_DOWN && mAutoScroll) {
            mPausedByTouch = true;
            mHandler.removeMessages(MSG_SCROLL);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mPausedByTouch) {
            mPausedByTouch = false;
            sendScrollMessage(mInterval);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeMessages(MSG_SCROLL);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll && !mPausedByTouch) {
            sendScrollMessage(mInterval);
        }
    }
}
