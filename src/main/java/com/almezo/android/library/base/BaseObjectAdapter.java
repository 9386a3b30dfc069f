/*
 * Abstract list adapter over a caller-supplied ArrayList: it counts items, returns them by index
 * and uses the index as the id. View creation is left to subclasses, which can use the nested
 * holder type to bind one item to a row.
 */
package com.almezo.android.library.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.almezo.android.library.BaseApplication;

import java.util.ArrayList;

public abstract class BaseObjectAdapter extends BaseAdapter {

    protected final String TAG = getClass().getSimpleName();

    protected final BaseApplication mApplication;
    protected final Context mContext;
    /**
     * Stores the caller's list reference, so later changes to that list are seen on the next
     * getCount and getItem.
     */
    protected final ArrayList<? extends Object> mDatas;
    protected final LayoutInflater mInflater;

    public BaseObjectAdapter(BaseApplication application, Context context, ArrayList<? extends Object> datas) {
        mApplication = application;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    public BaseObjectAdapter(Context context, ArrayList<? extends Object> datas) {
        this(null, context, datas);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view requests no rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public abstract class BaseViewHolder<T> {

        public BaseViewHolder(View convertView) {

        }

        public abstract void setValues(T t, int position);

    }
}
