// Stand-in for PullToRefresh's PullToRefreshScrollView, written for this project: a
// PullToRefreshBase around a ScrollView; the child declared inside it in XML becomes the
// ScrollView's content.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        scrollView.setId(View.NO_ID); // attrs carried this layout's id, which must stay unique to it
        return scrollView;
    }
}
