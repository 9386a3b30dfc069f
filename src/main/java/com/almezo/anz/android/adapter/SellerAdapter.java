/*
 * Shows sellers in a list, one row each with name, phone and address. Rows are reused through a
 * holder stored in the view's tag. Every bind resets all three fields, so a recycled row shows
 * nothing from its previous seller.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.SellerEntity;

import java.util.ArrayList;

public class SellerAdapter extends BaseObjectAdapter {

    public SellerAdapter(Context context, ArrayList<SellerEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflated without a parent, so the inflater does not apply the layout parameters
            // declared on the row's root in the XML.
            convertView = mInflater.inflate(R.layout.layout_list_seller_address_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((SellerEntity) getItem(position), position);

        return convertView;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<SellerEntity> {

        private TextView mName;
        private TextView mPhone;
        private TextView mAddress;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.list_address_item_name);
            mPhone = (TextView) view.findViewById(R.id.list_address_item_phone);
            mAddress = (TextView) view.findViewById(R.id.list_address_item_address);
        }

        @Override
        public void setValues(SellerEntity object, int position) {
        	mName.setText(object.getSeller_name());
        	mPhone.setText(object.getPhone());

            // isEmpty treats null and an empty string alike and hides the address line entirely.
            // The visible branch restores visibility that a recycled row may have lost.
            if (!TextUtils.isEmpty(object.getSeller_address())) {
                mAddress.setVisibility(View.VISIBLE);
                mAddress.setText(object.getSeller_address());
            } else {
                mAddress.setVisibility(View.GONE);
            }
        }
    }
}
