/*
 * Binds credit orders into list rows that show the seller, a credit badge, a status icon, shipping
 * remarks, a nested goods list and the total. Each row shows only the action buttons that fit its
 * order and pay status. Every button carries its row's CreditEntity as a tag and routes to the
 * adapter's single onClick. From there a tap either asks to confirm a cancel, opens the payment
 * screen, or sends an order operation through PublicApi.operateOrder. A successful buy-again opens
 * the cart, another successful operation notifies the host's listener, and a failure shows a
 * toast.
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
import com.almezo.anz.android.model.CreditEntity;
import com.almezo.anz.android.model.GoodsEntity;
import com.almezo.anz.android.model.GoodsSkuEntity;
import com.almezo.anz.android.model.OrderEntity;
import com.almezo.anz.android.model.OrderInfoEntity;
import com.almezo.anz.android.model.OrderRemarkEntity;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用订单适配器
 */
public class CreditAdapter extends BaseObjectAdapter implements View.OnClickListener {
    /**
     * May be null, and is checked before use; only OnFinishOperateOrder is called here, after a
     * successful operation other than buy-again.
     */
    private OnOperateOrderListener mOnOperateOrderListener;
    /**
     * One options object is shared by every row's nested goods adapter. RGB_565 stores 2 bytes per
     * pixel instead of ARGB_8888's 4, halving bitmap memory, and images are cached both in memory
     * and on disk.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * The field is read when a server response arrives, so whichever listener is set at that
     * moment is the one notified.
     */
    public void setOnOperateOrderListener(OnOperateOrderListener onOperateOrderListener) {
        this.mOnOperateOrderListener = onOperateOrderListener;
    }

    public CreditAdapter(Context context, ArrayList<CreditEntity> data) {
        super(context, data);
    }

    /**
     * Holder recycling: a row is inflated only when convertView is null, and its ViewHolder rides
     * in the view's tag. Because recycled rows keep the previous order's visibilities and tags,
     * setValues must reset every piece of state it touches.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_crdit_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setValues((CreditEntity) getItem(position), position);
        return convertView;
    }

    /**
     * Only the action buttons get this listener, and setValues tags each one with its order, so
     * the cast to CreditEntity holds. A view with a null tag is ignored.
     */
    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        if (object != null) {
            final CreditEntity creditEntity = (CreditEntity) object;
            switch (v.getId()) {
                case R.id.credit_list_item_cancel:
                    // Cancelling is the only operation that asks first; the request is sent only
                    // on the positive button, while the negative button just cancels the dialog.
                    new AlertDialog.Builder(mContext).setMessage(R.string.dialog_msg_cancel_order)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    doOperate(creditEntity, Config.OPERATE_ORDER_TYPE_CANCEL);
                                }
                            })
                            .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create().show();
                    break;
                // Paying makes no network call here; it only opens the payment screen with the
                // order's details.
                case R.id.credit_list_item_go_pay:
                    doGoPay(creditEntity);
                    break;
                // This button is shown only for unpaid bank-transfer orders (see
                // updateStatusByOrder), and it reports the payment without a confirmation dialog.
                case R.id.credit_list_item_payed:
                    doOperate(creditEntity, Config.OPERATE_ORDER_TYPE_PAYED);
                    break;
                case R.id.credit_list_item_buy_again:
                    doOperate(creditEntity, Config.OPERATE_ORDER_TYPE_BUY_AGAIN);
                    break;
                case R.id.credit_list_item_ship:
                    doOperate(creditEntity, Config.OPERATE_ORDER_TYPE_SHIP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both branches send the same request, keyed by the order number, with -1 and an empty string.
     * They differ only in the goods list and in how the response is handled. On success, buy-again
     * opens the cart and always toasts the server's message; other operations stay silent and
     * notify the listener. On a failure code, every operation toasts the message.
     */
    private void doOperate(CreditEntity creditEntity, int operate) {
        // 5: buy again
        if (operate == Config.OPERATE_ORDER_TYPE_BUY_AGAIN) {
            // Only buy-again sends goods: the order's goods list is converted to BuyAgainGoods
            // entries for the request.
            ArrayList<BuyAgainGoods> goodsList = BuyAgainGoods.ofEverySku(creditEntity.getOrder().getGoods_list());
            PublicApi.operateOrder(mContext, -1, goodsList, operate, creditEntity.getOrder().getOrder_info().getOrder_num(), "", new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // If the code matches, the cart opens before the toast. A missing "code"
                        // or "message" key throws JSONException, which is only printed, so a
                        // malformed reply can open the cart with no toast or do nothing at all.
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
                    // Network and HTTP failures end here; VolleyErrorHelper turns the error into
                    // the text shown.
                    String msg = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, msg);
                }
            });
        } else {
            PublicApi.operateOrder(mContext, -1, null, operate, creditEntity.getOrder().getOrder_info().getOrder_num(), "", new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // On success nothing is shown to the user here; the host is expected to
                        // refresh the list through the listener. With no listener set, a success
                        // has no visible effect.
                        if (response.getInt("code") == Config.STATUS_SUCCESS) {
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
     * The key names and value types form the contract with PayActivity. The order number and total
     * go in as strings through String.valueOf, while the order and seller ids go in as longs.
     */
    private void doGoPay(CreditEntity creditEntity) {
        OrderInfoEntity orderInfoEntity = creditEntity.getOrder().getOrder_info();
        Bundle bundle = new Bundle();
        bundle.putString("order_num", String.valueOf(orderInfoEntity.getOrder_num()));
        bundle.putLong("order_id", orderInfoEntity.getOrder_id());
        bundle.putLong("seller_id", orderInfoEntity.getSeller_id());
        bundle.putString("total", String.valueOf(orderInfoEntity.getTotal_price()));
        bundle.putString("seller_name", orderInfoEntity.getSeller_name());
        Utils.redirectAndPrameter(mContext, PayActivity.class, bundle);
    }

    /**
     * One holder exists per inflated row, and each owns its own goods list and OrderGoodsAdapter,
     * so nested lists of different rows never share data.
     */
    private class ViewHolder extends BaseViewHolder<CreditEntity> {
        private TextView mSellerName;
        private ImageView mIsCredit;
        private ImageView mCreditOrderStatus;
        private TextView mRemark;
        private ListView mGoodsList;
        private TextView mTotalPrice;
        private Button mCancel;
        private Button mGoPay;
        private Button mPayed;
        private Button mShip;
        private Button mBuyAgain;
        private TextView mMessage;

        /**
         * The same list instance is given to mAdapter below, so clearing and refilling it in
         * setValues and then calling notifyDataSetChanged is how the nested list updates.
         */
        private ArrayList<GoodsEntity> mData = new ArrayList<GoodsEntity>();
        private OrderGoodsAdapter mAdapter = new OrderGoodsAdapter(mContext, mData);


        public ViewHolder(View view) {
            super(view);
            mSellerName = (TextView) view.findViewById(R.id.credit_list_item_seller_name);
            mIsCredit = (ImageView) view.findViewById(R.id.credit_list_item_pay_credit);
            mCreditOrderStatus = (ImageView) view.findViewById(R.id.credit_list_item_order_status);
            mRemark = (TextView) view.findViewById(R.id.credit_list_item_remark);
            mGoodsList = (ListView) view.findViewById(R.id.credit_list_item_goods_list);
            if (mDisplayImageOptions != null) {
                mAdapter.setDisplayImageOptions(mDisplayImageOptions);
            }
            mGoodsList.setAdapter(mAdapter);
            // Disabling the nested list keeps its goods rows from reacting to taps inside the
            // order row.
            mGoodsList.setClickable(false);
            mGoodsList.setEnabled(false);
            mTotalPrice = (TextView) view.findViewById(R.id.credit_list_item_total_price);
            mCancel = (Button) view.findViewById(R.id.credit_list_item_cancel);
            mGoPay = (Button) view.findViewById(R.id.credit_list_item_go_pay);
            mPayed = (Button) view.findViewById(R.id.credit_list_item_payed);
            mShip = (Button) view.findViewById(R.id.credit_list_item_ship);
            mBuyAgain = (Button) view.findViewById(R.id.credit_list_item_buy_again);
            mMessage = (TextView) view.findViewById(R.id.credit_list_item_msg);
        }

        @Override
        public void setValues(CreditEntity object, int position) {
            OrderEntity orderEntity = object.getOrder();
            mSellerName.setText(orderEntity.getOrder_info().getSeller_name());
            // pay type 3: credit
            if (orderEntity.getOrder_info().getPay_type() == Config.PAY_TYPE_CREDIT) {
                mIsCredit.setVisibility(View.VISIBLE);
            } else {
                mIsCredit.setVisibility(View.INVISIBLE);
            }
            updateStatusByOrder(object);
            ArrayList<OrderRemarkEntity> orderRemarkList = orderEntity.getOrder_remark_list();
            String details = "";
            // The remark is hidden first and shown only when a ship remark has non-empty details.
            // Each later ship remark overwrites the text, so the last non-empty one wins: with
            // ship remarks "A", "" and "B", the row shows B.
            mRemark.setVisibility(View.GONE);
            // The remark list must be non-null; only emptiness is checked here.
            if (!orderRemarkList.isEmpty()) {
                for (OrderRemarkEntity orderRemarkEntity : orderRemarkList) {
                    if (orderRemarkEntity.getOp() == Config.ORDER_REMARK_TYPE_SHIP) {
                        details = orderRemarkEntity.getDetails();
                        if (!TextUtils.isEmpty(details)) {
                            mRemark.setVisibility(View.VISIBLE);
                            mRemark.setText("发货备注：" + details);
                        }
                    }
                }
            }

            ArrayList<GoodsEntity> goodsList = orderEntity.getGoods_list();
            // A goods entry with exactly one SKU is added as is. Any other entry is split into one
            // entry per SKU that shares its info and type. For example, goods A with 1 SKU and
            // goods B with 3 SKUs give 4 nested rows, and a goods entry with 0 SKUs adds none.
            if (!goodsList.isEmpty()) {
                mData.clear();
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
                mAdapter.notifyDataSetChanged();
                // Runs after notifyDataSetChanged, so it works from the refilled data of the
                // nested list.
                Utils.setListViewHeightBasedOnChildren(mContext, mGoodsList);
            } else {
                // An order without goods shows none, not the goods of the row's previous order.
                mData.clear();
                mAdapter.notifyDataSetChanged();
                Utils.setListViewHeightBasedOnChildren(mContext, mGoodsList);
            }
            // The total is shown as String.valueOf of the price, with no formatting or currency
            // suffix.
            mTotalPrice.setText(String.valueOf(orderEntity.getOrder_info().getTotal_price()));
            // Listeners and tags are set on every bind, so the buttons of a recycled row act on
            // the order now shown, not on the one bound before.
            mCancel.setOnClickListener(CreditAdapter.this);
            mGoPay.setOnClickListener(CreditAdapter.this);
            mPayed.setOnClickListener(CreditAdapter.this);
            mShip.setOnClickListener(CreditAdapter.this);
            mBuyAgain.setOnClickListener(CreditAdapter.this);
            mCancel.setTag(object);
            mGoPay.setTag(object);
            mPayed.setTag(object);
            mShip.setTag(object);
            mBuyAgain.setTag(object);
        }

        /**
         * Each branch sets the visibility of all five buttons and the status icon, and each branch
         * except ORDER_STATUS_CREATE's sets the message too; this is what lets recycled rows show
         * correct state. Only under ORDER_STATUS_CREATE does the pay status decide the buttons.
         */
        private void updateStatusByOrder(CreditEntity object) {
            int status = object.getOrder().getOrder_info().getOrder_status();
            switch (status) {
                case Config.ORDER_STATUS_CREATE:
                    // Under a created order, an unconfirmed payment shows cancel plus a waiting
                    // message. An unpaid one shows cancel, plus "payed" for bank transfer or
                    // go-pay otherwise. Any other pay status hides all actions.
                    int payStatus = object.getOrder().getOrder_info().getPay_status();

                    if (payStatus == Config.PAY_STATUS_UNCONFIRMED) {
                        /**Paying*/
                        mCancel.setVisibility(View.VISIBLE);
                        mGoPay.setVisibility(View.GONE);
                        mPayed.setVisibility(View.GONE);
                        mMessage.setVisibility(View.VISIBLE);
                        mMessage.setText("等待卖家确认");
                    } else if (payStatus == Config.PAY_STATUS_UNPAYED) {
                        /**Not paid*/
                        int payType = object.getOrder().getOrder_info().getPay_type();
                        //In the case of offline payment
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
                case Config.ORDER_STATUS_SHIPPED:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.VISIBLE);
                    mBuyAgain.setVisibility(View.GONE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_ship);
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
                case Config.ORDER_STATUS_CANCEL:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.VISIBLE);
                    mCreditOrderStatus.setImageResource(R.drawable.ic_credit_order_status_cancel);
                    mMessage.setVisibility(View.GONE);
                    break;
                default:
                    mCancel.setVisibility(View.GONE);
                    mGoPay.setVisibility(View.GONE);
                    mPayed.setVisibility(View.GONE);
                    mShip.setVisibility(View.GONE);
                    mBuyAgain.setVisibility(View.GONE);
                    // Resource id 0 clears the status image, so orders with an unknown status show
                    // no icon.
                    mCreditOrderStatus.setImageResource(0);
                    mMessage.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Implemented by the host; OnFinishOperateOrder is the callback used after a successful
     * operation.
     */
    public interface OnOperateOrderListener {
        public void OnBeginOperateOrder();

        public void OnFinishOperateOrder();
    }
}
