// Stand-in for PullToRefresh's ILoadingLayout, written for this project: the texts of the
// header a PullToRefreshBase shows while it is pulled or refreshing.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /** Shows label (e.g. the time of the last refresh) under the header text; null hides it. */
    void setLastUpdatedLabel(CharSequence label);
}
