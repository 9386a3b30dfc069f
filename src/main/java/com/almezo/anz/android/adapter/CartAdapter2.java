/*
 * Binds one seller's goods as rows and keeps a selection map keyed by cart id. setDatas flattens
 * each goods entry into its SKUs and copies the goods name and picture onto every SKU. Selection
 * changes go through check, selectAll or clearSelect; each one refreshes the list and fires the
 * SelectListener. A quantity can be changed with the minus or plus button or typed into a dialog:
 * the SKU is updated at once, a one-entry editCart request is sent, and the old count comes back
 * if the update fails. Each row slides sideways to show a delete action and snaps open or shut
 * when released. Items with status 0 can be neither selected nor edited.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.CartGoodsInfo;
import com.almezo.anz.android.model.CartGoodsList;
import com.almezo.anz.android.model.GoodsSku;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartAdapter2 extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the count being edited in the quantity dialog; there is one field per adapter, and the
     * dialog's buttons reparse the text field before each change.
     */
    private int tmpCount;
    private int mScreentWidth;
    private SelectListener listener;
    /**
     * Created here and only cleared and refilled by setDatas.
     */
    private List<GoodsSku> datas = new ArrayList<GoodsSku>();
    /**
     * A cart id that is present as a key means that SKU is selected. setDatas does not clear this
     * map, so selections outlast rebinds, and entries for goods that have left the data stay until
     * the caller removes them.
     */
    private Map<Integer, GoodsSku> selectMap = new HashMap<Integer, GoodsSku>();
    private View.OnClickListener onDeleteBtnClickListener;

    public CartAdapter2(Context context, int screenWidth, View.OnClickListener onDeleteBtnClickListener) {
        this.onDeleteBtnClickListener = onDeleteBtnClickListener;
        this.mContext = context;
        this.mScreentWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Example: two goods entries with 2 SKUs and 1 SKU give 3 rows; entries whose goods info is
     * null add nothing. The SKU objects are changed in place and kept, so later count edits write
     * through to the caller's model. The SKU list of each non-null goods info is iterated without
     * a null check.
     */
    public void setDatas(List<CartGoodsList> cartGoodsLists) {
        // Cleared first so that repeated binds do not add the same goods twice.
        this.datas.clear();
        if (cartGoodsLists != null) {
            for (CartGoodsList cartGoodsList : cartGoodsLists) {
                CartGoodsInfo goodsInfo = cartGoodsList.getGoodsInfo();
                if (goodsInfo != null) {
                    for (GoodsSku sku : goodsInfo.getGoodsSkuLists()) {
                        sku.setGoodsName(goodsInfo.getGoodsName());
                        sku.setMainPicUrl(goodsInfo.getMainPicUrl());
                        this.datas.add(sku);
                    }
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_list_cart_item2, parent, false);
            holder = new ViewHolder();

            holder.hSView = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
            holder.item_cb_cart = (CheckBox) convertView.findViewById(R.id.item_cb_cart);
            holder.item_iv_cart = (ImageView) convertView.findViewById(R.id.item_iv_cart);
            holder.item_tv_name = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.item_tv_sku = (TextView) convertView.findViewById(R.id.item_tv_sku);
            holder.item_tv_price = (TextView) convertView.findViewById(R.id.item_tv_price);
            holder.item_btn_reduce = (Button) convertView.findViewById(R.id.item_btn_reduce);
            holder.item_btn_plus = (Button) convertView.findViewById(R.id.item_btn_plus);
            holder.item_tv_count = (TextView) convertView.findViewById(R.id.item_tv_count);
            holder.item_iv_out = (ImageView) convertView.findViewById(R.id.item_iv_out);

            holder.action = convertView.findViewById(R.id.ll_action);
            holder.item_btn_delete = (Button) convertView.findViewById(R.id.item_btn_delete);
            holder.content = convertView.findViewById(R.id.ll_content);
            ViewGroup.LayoutParams lp = holder.content.getLayoutParams();
            // Making the content exactly as wide as the screen pushes the action area, with the
            // delete button, off to the right, where it can be reached only by scrolling the
            // HorizontalScrollView.
            lp.width = mScreentWidth;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GoodsSku sku = datas.get(position);
        holder.item_tv_name.setText(sku.getGoodsName());
        if (sku != null) {
            holder.item_tv_sku.setText("规格：" + sku.getSkuName());
            holder.item_tv_price.setText(sku.getPrice() + "元");
            holder.item_tv_count.setText(String.valueOf(sku.getCount()));
            // Each control carries the SKU bound now, and the click handlers read it from the
            // view, so a recycled row always acts on its current item.
            holder.item_btn_reduce.setTag(sku);
            holder.item_btn_plus.setTag(sku);
            holder.item_btn_delete.setTag(sku);
            holder.item_tv_count.setTag(sku);
            // Status 0 shows the item_iv_out image, and the handlers below refuse to select or
            // edit such an item.
            holder.item_iv_out.setVisibility(sku.getStatus() == 0 ? View.VISIBLE : View.INVISIBLE);

            boolean isChecked = getImageItemCheckStatus(sku);
            // This runs before the new listener is attached, so the listener from an earlier bind
            // may still be in place; its isPressed guard stops this call from changing the
            // selection.
            holder.item_cb_cart.setChecked(isChecked);

            final ViewHolder itemHolder = holder;
            holder.item_cb_cart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only user taps change the selection, not the setChecked calls made while
                    // binding or refreshing.
                    if(buttonView.isPressed()) {
                        if(sku.getStatus() == 0) {
                            // Tapping a status 0 item undoes the tick and leaves selectMap
                            // unchanged.
                            itemHolder.item_cb_cart.setChecked(false);
                        } else {
                            check(sku, isChecked);
                        }
                    }
                }
            });

            Picasso.with(mContext).load(sku.getMainPicUrl())
                    .error(R.drawable.ic_default_icon)
                    .placeholder(R.drawable.ic_default_icon)
                    .into(holder.item_iv_cart);
        }
        // The count is changed locally first, before the server confirms it. If the server rejects
        // the edit, the request fails, or building the JSON throws, the count before the press is
        // put back. The list is refreshed only on success.
        holder.item_btn_reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsSku sku = (GoodsSku) v.getTag();
                if (sku != null && sku.getStatus() != 0) {
                    final int oldCount = sku.getCount();
                    int count = sku.getCount();
                    count--;
                    // Example: count 1 stays at 1, and the request is still sent with 1.
                    if (count < 1) {
                        count = 1;
                    }
                    sku.setCount(count);
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray ja = new JSONArray();
                        JSONObject jo = new JSONObject();
                        // Request body: {"cart_list":[{"sku_count":n,"cart_id":id}]}.
                        jo.put("sku_count", sku.getCount());
                        jo.put("cart_id", sku.getCartId());
                        ja.put(jo);
                        json.put("cart_list", ja);

                        ShopApi.editCart(mContext, json.toString(), new ResponseCallBack<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.optInt("code") == Config.STATUS_SUCCESS) {
                                    // The count text is set only during binding, so the new value
                                    // appears only after this refresh; after a failure the screen
                                    // never showed the rejected count. The listener also hears
                                    // about successful count changes.
                                    notifyDataSetChanged();
                                    if(listener != null) {
                                        listener.onSelectChange();
                                    }
                                } else {
                                    AlertUtil.showToast(mContext, response.optString("message"));
                                    // Calls that do not return STATUS_SUCCESS show the server's
                                    // message and restore the count.
                                    sku.setCount(oldCount);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                String msg = VolleyErrorHelper.getMessage(error);
                                AlertUtil.showToast(mContext, msg);
                                sku.setCount(oldCount);
                            }

                            @Override
                            public void onLoading() {
                                super.onLoading();
                            }
                        });

                    } catch (Exception e) {
                        sku.setCount(oldCount);
                        e.printStackTrace();
                    }
                }
            }
        });
        holder.item_btn_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsSku sku = (GoodsSku) v.getTag();
                if (sku != null && sku.getStatus() != 0) {
                    final int oldCount = sku.getCount();
                    int count = sku.getCount();
                    count++;
                    // Example: 99999 plus one stays 99999.
                    if (count > 99999) {
                        count = 99999;
                    }
                    sku.setCount(count);
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray ja = new JSONArray();
                        JSONObject jo = new JSONObject();
                        jo.put("sku_count", sku.getCount());
                        jo.put("cart_id", sku.getCartId());
                        ja.put(jo);
                        json.put("cart_list", ja);

                        ShopApi.editCart(mContext, json.toString(), new ResponseCallBack<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.optInt("code") == Config.STATUS_SUCCESS) {
                                    notifyDataSetChanged();
                                    if(listener != null) {
                                        listener.onSelectChange();
                                    }
                                } else {
                                    AlertUtil.showToast(mContext, response.optString("message"));
                                    // On rejection or failure, the earlier count is put back.
                                    sku.setCount(oldCount);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                sku.setCount(oldCount);
                                String msg = VolleyErrorHelper.getMessage(error);
                                AlertUtil.showToast(mContext, msg);
                            }

                            @Override
                            public void onLoading() {
                                super.onLoading();
                            }
                        });

                    } catch (Exception e) {
                        sku.setCount(oldCount);
                        e.printStackTrace();
                    }

                }

            }
        });
        holder.item_tv_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GoodsSku sku = (GoodsSku) v.getTag();
                if (sku != null && sku.getStatus() != 0) {
                    // The dialog opens only for items whose status is not 0.
                    View dialog_view = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_buy_count, null);
                    Button btn_dialog_reduce = (Button) dialog_view.findViewById(R.id.btn_dialog_reduce);
                    Button btn_dialog_plus = (Button) dialog_view.findViewById(R.id.btn_dialog_plus);
                    Button btn_cancel = (Button) dialog_view.findViewById(R.id.btn_cancel);
                    Button btn_confirm = (Button) dialog_view.findViewById(R.id.btn_confirm);

                    final EditText tv_dialog_buy_count = (EditText) dialog_view.findViewById(R.id.tv_dialog_buy_count);

                    tmpCount = sku.getCount();
                    tv_dialog_buy_count.setText(String.valueOf(tmpCount));
                    // Puts the cursor after the last digit.
                    tv_dialog_buy_count.setSelection(String.valueOf(tmpCount).length());


                    final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialog_view).create();
                    // Touching outside does not close the dialog; only cancel, or confirm with
                    // valid input, dismisses it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    btn_dialog_reduce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Counting from the parsed text keeps any number the user typed;
                                // empty or non-numeric text throws, is caught, and leaves the
                                // field as it is.
                                tmpCount = Integer.parseInt(tv_dialog_buy_count.getText().toString());
                                tmpCount--;
                                if (tmpCount < 1) {
                                    tmpCount = 1;
                                }
                                tv_dialog_buy_count.setText(String.valueOf(tmpCount));
                                tv_dialog_buy_count.setSelection(String.valueOf(tmpCount).length());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    btn_dialog_plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Same as the minus button, with an upper cap: 99999 stays 99999.
                                tmpCount = Integer.parseInt(tv_dialog_buy_count.getText().toString());
                                tmpCount++;
                                if (tmpCount > 99999) {
                                    tmpCount = 99999;
                                }
                                tv_dialog_buy_count.setText(String.valueOf(tmpCount));
                                tv_dialog_buy_count.setSelection(String.valueOf(tmpCount).length());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String countText = tv_dialog_buy_count.getText().toString().trim();
                            // Empty input shows a toast and leaves the dialog open for correction.
                            if (countText.equals("")) {
                                AlertUtil.showToast(mContext, "请输入正确的购买数量");
                                return;
                            } else {
                                tmpCount = Integer.parseInt(countText);
                                // Values below 1, such as 0, are rejected the same way, with the
                                // dialog still open.
                                if (tmpCount < 1) {
                                    AlertUtil.showToast(mContext, "请输入正确的购买数量");
                                    return;
                                }
                            }

                            // The dialog closes before the request, so the outcome is reported
                            // only through the toast or the refresh.
                            dialog.dismiss();

                            // Remember the previous count so it can be restored if the update fails
                            final int oldCount = sku.getCount();
                            sku.setCount(tmpCount);
                            try {
                                JSONObject json = new JSONObject();
                                JSONArray ja = new JSONArray();
                                JSONObject jo = new JSONObject();
                                jo.put("sku_count", sku.getCount());
                                jo.put("cart_id", sku.getCartId());
                                ja.put(jo);
                                json.put("cart_list", ja);

                                ShopApi.editCart(mContext, json.toString(), new ResponseCallBack<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response.optInt("code") == Config.STATUS_SUCCESS) {
                                            notifyDataSetChanged();
                                            if(listener != null) {
                                                listener.onSelectChange();
                                            }
                                        } else {
                                            AlertUtil.showToast(mContext, response.optString("message"));
                                            sku.setCount(oldCount);
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        sku.setCount(oldCount);
                                        String msg = VolleyErrorHelper.getMessage(error);
                                        AlertUtil.showToast(mContext, msg);
                                    }

                                    @Override
                                    public void onLoading() {
                                        super.onLoading();
                                    }
                                });

                            } catch (Exception e) {
                                sku.setCount(oldCount);
                                e.printStackTrace();
                            }
                        }
                    });
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                }

            }
        });


        // On release, a row scrolled less than half the action width snaps shut; otherwise it
        // opens fully. Example: with an action width of 200, releasing at 80 closes the row (80 <
        // 100), and releasing at 120 opens it to 200. Returning true consumes the release.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The tag is the ViewHolder set when the row was inflated.
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        int scrollX = viewHolder.hSView.getScrollX();
                        int actionW = viewHolder.action.getWidth();
                        if (scrollX < actionW / 2) {
                            viewHolder.hSView.smoothScrollTo(0, 0);
                        } else {
                            viewHolder.hSView.smoothScrollTo(actionW, 0);
                        }

                        return true;
                }
                return false;
            }
        });
        // A recycled row may still be slid open from its earlier item, so it is reset to closed.
        if (holder.hSView.getScrollX() != 0) {
            holder.hSView.scrollTo(0, 0);
        }


        holder.item_btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDeleteBtnClickListener != null) {
                    // The button's tag holds its SKU, so the outer listener can find the item
                    // through view.getTag().
                    onDeleteBtnClickListener.onClick(view);
                }
            }
        });


        return convertView;
    }

    class ViewHolder {
        public HorizontalScrollView hSView;
        public View action;
        public View content;

        public CheckBox item_cb_cart;
        private ImageView item_iv_cart;
        public TextView item_tv_name;
        public TextView item_tv_sku;
        public TextView item_tv_price;
        public Button item_btn_reduce;
        public Button item_btn_plus;
        public TextView item_tv_count;
        public Button item_btn_delete;
        public ImageView item_iv_out;
    }

    /**
     * Empties the whole selection for this seller, then refreshes the list and notifies the
     * listener, just like check.
     */
    public void clearSelect() {
        this.selectMap.clear();
        this.notifyDataSetChanged();
        if(listener != null) {
            listener.onSelectChange();
        }
    }

    public void selectAll() {
        // Adds only goods whose status is not 0 and keeps the existing entries; put on a cart id
        // that is already present just replaces its value.
        for (int i = 0; i < getCount(); ++i) {
            GoodsSku item = datas.get(i);
            if(item.getStatus() != 0) {
                selectMap.put(item.getCartId(), item);
            }
        }
        this.notifyDataSetChanged();
        if(listener != null) {
            listener.onSelectChange();
        }
    }

    public Map<Integer, GoodsSku> getSelectMap() {
        return selectMap;
    }

    public boolean getImageItemCheckStatus(GoodsSku item) {
        // The lookup is by cart id, so any SKU object with the same cart id reads as selected.
        return selectMap.get(item.getCartId()) != null;
    }

    /**
     * Example: check(sku, true) adds the SKU under its cart id, and check(sku, false) removes that
     * key; both refresh the list so the checkboxes match the map.
     */
    public void check(GoodsSku item, boolean check) {
        if (check == true) {
            selectMap.put(item.getCartId(), item);
        } else {
            selectMap.remove(item.getCartId());
        }
        this.notifyDataSetChanged();
        if(listener != null) {
            listener.onSelectChange();
        }
    }

    public SelectListener getListener() {
        return listener;
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    /**
     * Fired after every selection change made through this adapter, and after each successful
     * count edit.
     */
    public interface SelectListener{
        public void onSelectChange();
    }
}
