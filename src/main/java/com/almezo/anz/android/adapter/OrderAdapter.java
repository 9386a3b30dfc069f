/*
 * Lists orders as rows showing the seller, a credit mark, a status image, a ship remark, a nested
 * list of goods and the action buttons that the order's status allows. getView reuses each row's
 * ViewHolder. setValues fills the row and stores the OrderEntity in the tag of all five buttons,
 * and every click on them lands in this adapter's onClick. onClick reads the order back from the
 * tag and then either confirms and cancels, opens payment, or sends an order operation through
 * PublicApi.operateOrder. A buy-again result opens the cart, while other successful operations are
 * reported through OnOperateOrderListener.
 */
package com.almezo.anz.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.CartActivity;
import com.almezo.anz.android.activity.PayActivity;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.model.BuyAgainGoods;
import com.almezo.anz.android.model.GoodsEntity;
import com.almezo.anz.android.model.GoodsSkuEntity;
import com.almezo.anz.android.model.OrderEntity;
import com.almezo.anz.android.model.OrderInfoEntity;
import com.almezo.anz.android.model.OrderRemarkEntity;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseObjectAdapter implements View.OnClickListener {

    /**
     * OnFinishOperateOrder is called after a successful cancel, payed or ship operation, but not
     * after buy-again, which opens the cart instead.
     */
    public interface OnOperateOrderListener{

        public void OnBeginOperateOrder();

        public void OnFinishOperateOrder();
    }

    /**
     * May stay null; the response handler checks it before calling.
     */
    private OnOperateOrderListener mOnOperateOrderListener;

    public void setOnOperateOrderListener(OnOperateOrderListener onOperateOrderListener) {
        this.mOnOperateOrderListener = onOperateOrderListener;
    }

    /**
     * One options instance, built with the adapter and handed to every row's nested goods adapter,
     * so all goods pictures load with the same caching and bitmap format.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            // 设置下载的图片是否缓存在内存中
            .cacheInMemory(true)
                    // 设置下载的图片是否缓存在SD卡中
            .cacheOnDisk(true)
                    // 设置图片以如何的编码方式显示
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public OrderAdapter(Context context, ArrayList<OrderEntity> data) {
        super(context, data);
    }

    /**
     * A recycled convertView brings its ViewHolder back from the tag, so the view lookups and the
     * nested goods adapter are created once per row view, not once per bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_order_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((OrderEntity) getItem(position), position);
        return convertView;
    }

    /**
     * One listener serves the five action buttons of every row. A button's tag holds the
     * OrderEntity bound last to its row, so a recycled row acts on the order it currently shows. A
     * view without a tag is ignored.
     */
    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        if (object != null) {
            final OrderEntity orderEntity = (OrderEntity) object;
            switch (v.getId()) {
                case R.id.order_list_item_cancel:
                    // Cancel is the only action behind a confirmation dialog: the positive button
                    // dismisses the dialog and sends the cancel operation, and the negative button
                    // just closes it.
                    new AlertDialog.Builder(mContext).setMessage(
                            R.string.dialog_msg_cancel_order).setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    doOperate(orderEntity, Config.OPERATE_ORDER_TYPE_CANCEL);
                                }
                            }).setNegativeButton(R.string.dialog_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
                    break;
                case R.id.order_list_item_go_pay:
                    doGoPay(orderEntity);
                    break;
                // Payed, buy-again and ship send their operation at once, with no confirmation.
                case R.id.order_list_item_payed:
                    doOperate(orderEntity, Config.OPERATE_ORDER_TYPE_PAYED);
                    break;
                case R.id.order_list_item_buy_again:
                    doOperate(orderEntity, Config.OPERATE_ORDER_TYPE_BUY_AGAIN);
                    break;
                case R.id.order_list_item_ship:
                    doOperate(orderEntity, Config.OPERATE_ORDER_TYPE_SHIP);
                    break;
            }
        }
    }

    /**
     * Sends one operation for the order's number and handles a JSON reply that must carry an
     * integer "code" and a "message" string. If a needed key is missing, getInt or getString
     * throws JSONException, which is printed, and no toast appears. Transport errors in both
     * branches toast the text that VolleyErrorHelper derives from the error.
     */
    private void doOperate(final OrderEntity orderEntity, final int type) {
        // 5: buy the order's goods again and open the cart
        if (type == Config.OPERATE_ORDER_TYPE_BUY_AGAIN) {
            // Buy-again sends a goods list built from the order's goods; the other operation types
            // pass null in its place.
            ArrayList<BuyAgainGoods> goodsList = BuyAgainGoods.ofEverySku(orderEntity.getGoods_list());
            PublicApi.operateOrder(
                    mContext,
                    -1L,
                    goodsList,
                    type,
                    orderEntity.getOrder_info().getOrder_num(),
                    "",
                    new ResponseCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // On success the cart opens first. The server's message is toasted
                                // in either case, so a failure shows only the toast.
                                if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                    mContext.startActivity(new Intent(mContext, CartActivity.class));
                                }
                                AlertUtil.showToast(mContext, response.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String msg = VolleyErrorHelper.getMessage(error);
                            AlertUtil.showToast(mContext, msg);
                        }
                    });
        } else {
            // Cancel, payed and ship share this branch. Success is left to the listener to act on,
            // and only a non-success code shows the server's message.
            PublicApi.operateOrder(
                    mContext,
                    -1L,
                    null,
                    type,
                    orderEntity.getOrder_info().getOrder_num(),
                    "",
                    new ResponseCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                    // Without a listener, a successful operation shows nothing
                                    // from this adapter.
                                    if (mOnOperateOrderListener != null) {
                                        mOnOperateOrderListener.OnFinishOperateOrder();
                                    }
                                } else {
                                    AlertUtil.showToast(mContext, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String msg = VolleyErrorHelper.getMessage(error);
                            AlertUtil.showToast(mContext, msg);
                        }
                    });
        }

    }

    /**
     * Opens payment by putting the order's details in a Bundle. The order number and total price
     * are converted with String.valueOf and stored as strings, so the receiver must read them with
     * getString. The order and seller ids are stored as longs.
     */
    private void doGoPay(final OrderEntity orderEntity) {

        OrderInfoEntity orderInfoEntity = orderEntity.getOrder_info();

        Bundle bundle = new Bundle();
        bundle.putString("order_num", String.valueOf(orderInfoEntity.getOrder_num()));
        bundle.putLong("order_id", orderInfoEntity.getOrder_id());
        bundle.putLong("seller_id", orderInfoEntity.getSeller_id());
        bundle.putString("total", String.valueOf(orderInfoEntity.getTotal_price()));
        bundle.putString("seller_name", orderInfoEntity.getSeller_name());
        Utils.redirectAndPrameter(mContext, PayActivity.class, bundle);
    }

    /**
     * One holder per inflated order row. Each holder owns its goods list and OrderGoodsAdapter, so
     * when the row is recycled the nested list is refilled in place rather than given a new
     * adapter.
     */
    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<OrderEntity> {

        private TextView mSellerName;
        private ImageView mIsCredit;
        private ImageView mCreditOrderStatus;
        private TextView mRemark;
        private ListView mGoodsList;
        /**
         * Backing list of this holder's goods adapter. setValues clears and refills it for each
         * bound order and never replaces the reference the adapter was built with.
         */
        private ArrayList<GoodsEntity> mData = new ArrayList<GoodsEntity>();
        private OrderGoodsAdapter mAdapter = new OrderGoodsAdapter(mContext, mData);
        private TextView mTotalPrice;
        private Button mCancel;
        private Button mGoPay;
        private Button mPayed;
        private Button mShip;
        private Button mBuyAgain;
        private TextView mMessage;

        public ViewHolder(View view) {
            super(view);

            mSellerName = (TextView) view.findViewById(R.id.order_list_item_seller_name);
            mIsCredit = (ImageView) view.findViewById(R.id.order_list_item_pay_credit);
            mCreditOrderStatus = (ImageView) view.findViewById(R.id.order_list_item_order_status);
            mRemark = (TextView) view.findViewById(R.id.order_list_item_remark);
            mGoodsList = (ListView) view.findViewById(R.id.order_list_item_goods_list);
            if (mDisplayImageOptions != null) {
                mAdapter.setDisplayImageOptions(mDisplayImageOptions);
            }
            mGoodsList.setAdapter(mAdapter);
            // The nested goods list is made non-clickable and disabled, so its rows do not act as
            // selectable list items.
            mGoodsList.setClickable(false);
            mGoodsList.setEnabled(false);
            mTotalPrice = (TextView) view.findViewById(R.id.order_list_item_total_price);
            mCancel = (Button) view.findViewById(R.id.order_list_item_cancel);
            mGoPay = (Button) view.findViewById(R.id.order_list_item_go_pay);
            mPayed = (Button) view.findViewById(R.id.order_list_item_payed);
            mShip = (Button) view.findViewById(R.id.order_list_item_ship);
            mBuyAgain = (Button) view.findViewById(R.id.order_list_item_buy_again);
            mMessage = (TextView) view.findViewById(R.id.order_list_item_msg);
        }

        /**
         * Writes every part of the row on every bind, because a recycled row still shows the
         * previous order's state.
         */
        @Override
        public void setValues(OrderEntity object, int position) {

            mSellerName.setText(object.getOrder_info().getSeller_name());
            // pay type 3: credit
            if (object.getOrder_info().getPay_type() == Config.PAY_TYPE_CREDIT) {
                mIsCredit.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the credit icon's space, so the row layout does not shift
                // between credit and non-credit orders.
                mIsCredit.setVisibility(View.INVISIBLE);
            }
            updateStatusByOrder(object);

            ArrayList<OrderRemarkEntity> orderRemarkList = object.getOrder_remark_list();
            // The remark starts hidden and is shown only when a remark of the ship type has
            // non-empty details. If several qualify, each one overwrites the text, so the last
            // wins. For remarks [ship "A", other "B", ship "C"], the row shows the label followed
            // by C.
            mRemark.setVisibility(View.GONE);
            if (!orderRemarkList.isEmpty()) {
                for (OrderRemarkEntity orderRemarkEntity : orderRemarkList) {
                    if (orderRemarkEntity.getOp() == Config.ORDER_REMARK_TYPE_SHIP) {
                        String details = orderRemarkEntity.getDetails();
                        if (!TextUtils.isEmpty(details)) {
                            mRemark.setVisibility(View.VISIBLE);
                            mRemark.setText("发货备注：" + details);
                        }
                    }
                }
            } else {
                mRemark.setVisibility(View.GONE);
            }

            // A goods entry with several SKUs is split into one GoodsEntity per SKU, each sharing
            // the goods info and type. An entry with exactly one SKU is added as it is. For
            // example, goods with SKUs S1, S2 and S3 become three rows, and goods with no SKUs add
            // none. As a result, every row handed to OrderGoodsAdapter has exactly one SKU, which
            // that adapter reads at index 0.
            ArrayList<GoodsEntity> goodsList = object.getGoods_list();
            if (!goodsList.isEmpty()) {
                mData.clear();
                // one row per SKU
                for (GoodsEntity goodsEntity : goodsList) {
                    ArrayList<GoodsSkuEntity> goodsSkuList = goodsEntity.getmGoodsSkuList();
                    if (goodsSkuList.size() == 1) {
                        mData.add(goodsEntity);
                    } else {
                        for (GoodsSkuEntity goodsSkuEntity : goodsSkuList) {
                            ArrayList<GoodsSkuEntity> goodSkuList = new ArrayList<GoodsSkuEntity>();
                            goodSkuList.add(goodsSkuEntity);
                            GoodsEntity goodEntity = new GoodsEntity();
                            goodEntity.setmGoodsInfo(goodsEntity.getmGoodsInfo());
                            goodEntity.setmGoodsType(goodsEntity.getmGoodsType());
                            goodEntity.setmGoodsSkuList(goodSkuList);
                            mData.add(goodEntity);
                        }
                    }
                }
                // The adapter is notified first and the nested list resized second, so the height
                // step runs with the new rows already in the adapter.
                mAdapter.notifyDataSetChanged();
                Utils.setListViewHeightBasedOnChildren(mContext, mGoodsList);
            } else {
                // An order without goods shows none, not the goods of the row's previous order.
                mData.clear();
                mAdapter.notifyDataSetChanged();
                Utils.setListViewHeightBasedOnChildren(mContext, mGoodsList);
            }

            mTotalPrice.setText(String.valueOf(object.getOrder_info().getTotal_price()));
            mCancel.setOnClickListener(OrderAdapter.this);
            mGoPay.setOnClickListener(OrderAdapter.this);
            mPayed.setOnClickListener(OrderAdapter.this);
            mShip.setOnClickListener(OrderAdapter.this);
            mBuyAgain.setOnClickListener(OrderAdapter.this);

            // Tags are rewritten on every bind, which keeps a recycled row's buttons tied to the
            // order it now shows.
            mCancel.setTag(object);
            mGoPay.setTag(object);
            mPayed.setTag(object);
            mShip.setTag(object);
            mBuyAgain.setTag(object);
        }

        /**
         * Chooses the action buttons, status image and message from the order status. Every branch
         * sets all five buttons, the message and the image, since a recycled row would otherwise
         * keep the previous order's choices.
         */
        private void updateStatusByOrder(OrderEntity object) {
            int status = object.getOrder_info().getOrder_status();
            switch (status) {
                case Config.ORDER_STATUS_CANCEL:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.VISIBLE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_cancel);
                    mMessage.setVisibility(View.GONE);
                    break;
                case Config.ORDER_STATUS_FINISH:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.VISIBLE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_finish);
                    mMessage.setVisibility(View.GONE);
                    break;
                case Config.ORDER_STATUS_SHIPPED:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.VISIBLE);
                    mBuyAgain.setVisibility(View.GONE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_ship);
                    mMessage.setVisibility(View.GONE);
                    break;
                case Config.ORDER_STATUS_UNFILLED:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.GONE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_unfilled);
                    mMessage.setVisibility(View.VISIBLE);
                    mMessage.setText(mContext.getString(R.string.order_status_unfilled));
                    break;
                // A created order depends on its pay status. Unconfirmed shows cancel and a fixed
                // waiting message. Unpaid shows cancel plus either the payed button or the go-pay
                // button. Any other pay status shows no buttons.
                case Config.ORDER_STATUS_CREATE:
                    int payStatus = object.getOrder_info().getPay_status();
                    if (payStatus == Config.PAY_STATUS_UNCONFIRMED) {
                        mCancel.setVisibility(View.VISIBLE);
                        mGoPay.setVisibility(View.GONE);
                        mPayed.setVisibility(View.GONE);
                        mMessage.setVisibility(View.VISIBLE);
                        mMessage.setText("等待卖家确认");
                    } else if (payStatus == Config.PAY_STATUS_UNPAYED) {
                        int payType = object.getOrder_info().getPay_type();
                        // A bank order gets the payed button, which sends the payed operation,
                        // instead of the go-pay button that opens PayActivity.
                        if (payType == Config.PAY_TYPE_BANK) {
                            mGoPay.setVisibility(View.GONE);
                            mPayed.setVisibility(View.VISIBLE);
                        } else {
                            mGoPay.setVisibility(View.VISIBLE);
                            mPayed.setVisibility(View.GONE);
                        }
                        mCancel.setVisibility(View.VISIBLE);
                        mMessage.setVisibility(View.GONE);
                    } else {
                        mCancel.setVisibility(View.GONE);
                        mGoPay.setVisibility(View.GONE);
                        mPayed.setVisibility(View.GONE);
                        mMessage.setVisibility(View.GONE);
                    }
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.GONE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_unpaid);
                    break;
                // Unknown statuses hide every button and the message, and image resource 0 clears
                // the status image.
                default:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.GONE);
                    mCreditOrderStatus.setImageResource(0);
                    mMessage.setVisibility(View.GONE);
                    break;
            }

        }
    }
}
