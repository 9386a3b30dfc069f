/*
 * Fills a list with earlier search terms: each row is inflated once, keeps a ViewHolder in its
 * tag, and on reuse the holder only rewrites its text from the SearchHistory at that position.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.SearchHistory;

import java.util.ArrayList;

/**
 * Rows of earlier search terms, one term per row.
 */
public class SearchHistoryAdapter extends BaseObjectAdapter {

    public SearchHistoryAdapter(Context context, ArrayList<SearchHistory> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_search_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The text is set on every call, so a recycled row never shows the previous term.
        holder.setValues((SearchHistory) getItem(position), position);
        return convertView;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<SearchHistory> {

        private TextView mText;

        public ViewHolder(View view) {
            super(view);
            mText = (TextView) view.findViewById(R.id.search_history_item_text);
        }

        @Override
        public void setValues(SearchHistory history, int position) {
            mText.setText(history.getText());
        }
    }
}
