/*
 * Shows a list of GoodsSku entries on a plain BaseAdapter with its own ViewHolder pattern. Each
 * row shows the picture, goods name, SKU name, price and count.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.anz.android.R;
import com.almezo.anz.android.model.GoodsSku;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OrderConfirmAdapter extends BaseAdapter{
	private List<GoodsSku> datas=new ArrayList<GoodsSku>();
	private Context mContext;
	/**
	 * Stores the caller's list reference, so later changes to that list show after
	 * notifyDataSetChanged. A null list gives an empty adapter, because getCount then returns 0.
	 */
	public OrderConfirmAdapter(Context context,List<GoodsSku> data){
		super();
		this.mContext=context;
		this.datas=data;
	}
	@Override
	public int getCount() {
		return datas==null?0:datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so an id follows the position rather than the item when the
		// data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			// Inflating against parent with attachToRoot false applies the parent's layout params
			// without adding the view to it.
			convertView=LayoutInflater.from(mContext).inflate(R.layout.layout_list_order_confirm_item, parent, false);
			holder=new ViewHolder();
			holder.item_iv_cart=(ImageView)convertView.findViewById(R.id.item_iv_cart);
			holder.item_tv_name=(TextView)convertView.findViewById(R.id.item_tv_name);
			holder.item_tv_sku=(TextView)convertView.findViewById(R.id.item_tv_sku);
			holder.item_tv_price=(TextView)convertView.findViewById(R.id.item_tv_price);
			holder.item_tv_count=(TextView)convertView.findViewById(R.id.item_tv_count);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		GoodsSku sku=datas.get(position);
		if (sku!=null) {
			holder.item_tv_name.setText(sku.getGoodsName());
			if (sku!=null) {
				holder.item_tv_sku.setText(sku.getSkuName());
				// The price gets a currency suffix and the count an "x" prefix; a count of 3 shows
				// as x3.
				holder.item_tv_price.setText(sku.getPrice()+"元");
				holder.item_tv_count.setText("x"+String.valueOf(sku.getCount()));
				// Picasso shows the default icon while loading and on failure. Loading into a
				// recycled ImageView replaces that view's earlier request.
				Picasso.with(mContext).load(sku.getMainPicUrl()).error(R.drawable.ic_default_icon).placeholder(R.drawable.ic_default_icon).into(holder.item_iv_cart);
			}
		}
		return convertView;
	}
	
	class ViewHolder{
		private ImageView item_iv_cart;
		public TextView item_tv_name;
		public TextView item_tv_sku;
		public TextView item_tv_price;
		public TextView item_tv_count;
	}
}
