/*
 * Shows one row per seller, each with a select-all box, the seller name and a nested non-scrolling
 * list of that seller's goods. Each nested list is driven by a CartAdapter2 that is created the
 * first time its seller row binds, then cached in the map and reused on later binds and scrolls.
 * The seller box, selectAll and clearSelect all work by calling the cached nested adapters. The
 * listener given to setListener reaches a nested adapter only when that seller's row binds, so it
 * should be set before the list is shown. removeSeller and removeGoods let the caller keep the
 * cache and selections in step after deleting data.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.almezo.anz.android.R;
import com.almezo.anz.android.model.CartList;
import com.almezo.anz.android.model.GoodsSku;
import com.almezo.anz.android.tools.ScreenUtil;
import com.almezo.anz.android.view.NoScrollListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CartAdapter1 extends BaseAdapter {
    private Context mContext;
    private List<CartList> datas;

    /**
     * Read once in the constructor and passed to every nested adapter, which widens each goods
     * row's content to this width.
     */
    private int mScreentWidth;
    /**
     * Selections live inside the nested adapters, so caching one per CartList keeps a seller's
     * selection when its row scrolls away or is recycled; lookups rely on CartList's equals and
     * hashCode.
     */
    private Map<CartList, CartAdapter2> map = new HashMap<CartList, CartAdapter2>();
    private View.OnClickListener onDeleteBtnClickListener;
    /**
     * Copied into a nested adapter on each bind, so a new value set here reaches a seller only
     * after its row binds again.
     */
    private CartAdapter2.SelectListener listener;

    public CartAdapter1(Context context, View.OnClickListener onDeleteBtnClickListener, List<CartList> datas) {
        this.onDeleteBtnClickListener = onDeleteBtnClickListener;
        this.mContext = context;
        this.datas = datas;
        mScreentWidth = ScreenUtil.getScreenWidth(mContext);
    }

    @Override
    public int getCount() {
        // A null list is treated as an empty cart.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check; position must be below getCount().
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are found once per inflated row and kept in the tag, so recycled rows skip the
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_list_cart_item1, parent, false);
            holder = new ViewHolder();
            holder.item_cb_cart_checkall = (CheckBox) convertView.findViewById(R.id.item_cb_cart_checkall);
            holder.item_tv_seller = (TextView) convertView.findViewById(R.id.item_tv_seller);
            holder.item_lv = (NoScrollListView) convertView.findViewById(R.id.item_lv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CartList cart = this.datas.get(position);
        holder.item_tv_seller.setText(cart.getSellerName());
        CartAdapter2 adapter = map.get(cart);
        if (adapter == null) {
            adapter = new CartAdapter2(mContext, mScreentWidth, onDeleteBtnClickListener);
            map.put(cart, adapter);
        }
        // The nested goods list is rebuilt from the cart's current goods on every bind, while the
        // cached adapter's selection map is kept.
        adapter.setDatas(cart.getGoodsLists());
        adapter.setListener(listener);
        holder.item_lv.setAdapter(adapter);
        // A recycled box shows the seller bound now: ticked when all its goods on sale are
        // selected. The old listener comes off first, so setting the box selects nothing.
        int onSale = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((GoodsSku) adapter.getItem(i)).getStatus() != 0) {
                onSale++;
            }
        }
        holder.item_cb_cart_checkall.setOnCheckedChangeListener(null);
        // Example: three goods, one with status 0, gives onSale 2, so the box is ticked only when
        // the nested selection holds 2 entries; a seller whose goods all have status 0 is never
        // ticked.
        holder.item_cb_cart_checkall.setChecked(onSale > 0 && adapter.getSelectMap().size() == onSale);
        holder.item_cb_cart_checkall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // map.get(cart) finds the adapter this bind stored, unless removeSeller
                    // dropped it in the meantime.
                    map.get(cart).selectAll();
                } else {
                    map.get(cart).clearSelect();
                }
            }
        });


        return convertView;
    }

    class ViewHolder {
        public TextView item_tv_seller;
        public CheckBox item_cb_cart_checkall;
        public NoScrollListView item_lv;

    }

    /**
     * Visits only sellers whose rows have bound at least once; each nested clearSelect refreshes
     * its own list and fires the listener, so the listener fires once per cached seller.
     */
    public void clearSelect() {
        Iterator<Map.Entry<CartList, CartAdapter2>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CartList, CartAdapter2> entry = it.next();
            CartAdapter2 value = entry.getValue();
            value.clearSelect();
        }
    }

    /**
     * Each nested selectAll picks only goods whose status is not 0, and like clearSelect fires the
     * listener once per cached seller.
     */
    public void selectAll() {
        Iterator<Map.Entry<CartList, CartAdapter2>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CartList, CartAdapter2> entry = it.next();
            CartAdapter2 value = entry.getValue();
            value.selectAll();
        }
    }

    /**
     * Returns the live cache, so callers can walk every seller's selection through each adapter's
     * getSelectMap().
     */
    public Map<CartList, CartAdapter2> getSelectMap() {
        return map;
    }

    /**
     * Once the entry is gone, a later bind of an equal CartList builds a fresh adapter with an
     * empty selection.
     */
    public void removeSeller(CartList cartList) {
        map.remove(cartList);
    }


    public void removeGoods(CartList cartList, GoodsSku sku) {
        CartAdapter2 cartAdapter2 = map.get(cartList);
        if (cartAdapter2 != null) {
            // Only the selection entry, keyed by cart id, is removed; the list is not refreshed
            // and the listener does not fire here.
            cartAdapter2.getSelectMap().remove(sku.getCartId());
        }
    }


    public CartAdapter2.SelectListener getListener() {
        return listener;
    }

    /**
     * Set this before rows bind, because getView hands it to nested adapters only at bind time.
     */
    public void setListener(CartAdapter2.SelectListener listener) {
        this.listener = listener;
    }


}
