/*
 * Shows one order's details and offers the actions that fit its state. The order id comes from the
 * starting intent, and each onResume fetches the order from the server. The response fills the
 * seller, goods, receiver and payment views, and updateStatusByOrder picks which action buttons
 * and progress icons to show. For a bank-transfer order a second request fetches the seller's bank
 * account. Cancel, payed, ship and buy-again go through doOperate, which calls updateStatus to
 * reload the order; go-pay opens PayActivity instead.
 */
package com.almezo.anz.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.OrderGoodsAdapter;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.model.BuyAgainGoods;
import com.almezo.anz.android.model.BuyerReceiveEntity;
import com.almezo.anz.android.model.CloseActivityEvent;
import com.almezo.anz.android.model.GoodsEntity;
import com.almezo.anz.android.model.GoodsSkuEntity;
import com.almezo.anz.android.model.OrderEntity;
import com.almezo.anz.android.model.OrderInfoEntity;
import com.almezo.anz.android.model.OrderRemarkEntity;
import com.almezo.anz.android.model.PayBankEntity;
import com.almezo.anz.android.model.SellerPayEntity;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDeatilActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton mBackup;
	private ImageButton mRight;
	private TextView mSellerName;
	private TextView mOrderId;
	private TextView mOrderStatus;
	private TextView mOrderPicStatusOrder;
	private TextView mOrderPicStatusPay;
	private TextView mOrderPicStatusShip;
	private TextView mOrderPicStatusSuccess;
	private ListView mListView;
	private TextView mShipName;
	private TextView mShipPhone;
	private TextView mShipAddress;
	private LinearLayout mPayArea;
	private TextView mPayType;
	private LinearLayout mPayBankArea;

	private TextView mPayBankName;
	private TextView mPayBankAccount;
	private TextView mPayBankAccountName;
	private TextView mPayBankAddress;
	private TextView mTotlePrice;
	private TextView mOrderRemark;

	private Button mCancel;
	private Button mGoPay;
	private Button mPayed;
	private Button mShip;
	private Button mBuyAgain;

	/**
	 * Rows backing the goods list adapter. The adapter holds this same list, so it must be changed
	 * in place and followed by notifyDataSetChanged, not replaced. After onResume it holds one row
	 * per SKU.
	 */
	private ArrayList<GoodsEntity> mData = new ArrayList<GoodsEntity>();
	/**
	 * The last order parsed from the server. Every button handler reads it, and it stays null
	 * until the first load succeeds.
	 */
	private OrderEntity mOrderEntity;
	private OrderGoodsAdapter mAdapter;
	/**
	 * Order id taken from the intent extra "id". The value -1 marks a missing id.
	 */
	private long mId;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_order_deatil);
		initHead();
		initView();

		// Example: an intent with no extras, or with extras but no "id" key, gives a toast and
		// finishes the screen. Otherwise mId is set, and onResume loads the order.
		Bundle mData = getIntent().getExtras();
		if (mData == null) {
			AlertUtil.showToast(mContext, "订单不存在");
			finish();
		} else {
			mId = mData.getLong("id", -1);
			if (mId == -1) {
				AlertUtil.showToast(mContext, "订单不存在");
				finish();
			}
		}
	}

	private void initHead() {
		mBackup = (ImageButton) findViewById(R.id.top_btn_left);
		mRight = (ImageButton) findViewById(R.id.top_btn_right);
		// The right header button is hidden, so the back button is the only header control that
		// gets a listener.
		mRight.setVisibility(View.GONE);
		mBackup.setOnClickListener(this);
		TextView mTitle = (TextView) findViewById(R.id.top_title);
		mTitle.setText(R.string.title_order_detail);
	}

	private void initView() {
		mSellerName = (TextView) findViewById(R.id.order_detail_seller_msg);
		mOrderId = (TextView) findViewById(R.id.order_detail_order_id_msg);
		mOrderStatus = (TextView) findViewById(R.id.order_detail_order_status_msg);

		mOrderPicStatusOrder = (TextView) findViewById(R.id.order_detail_order_pic_status_order);
		mOrderPicStatusPay = (TextView) findViewById(R.id.order_detail_order_pic_status_pay);
		mOrderPicStatusShip = (TextView) findViewById(R.id.order_detail_order_pic_status_ship);
		mOrderPicStatusSuccess = (TextView) findViewById(R.id.order_detail_order_pic_status_success);

		mOrderRemark = (TextView) findViewById(R.id.order_detail_remark);

		mListView = (ListView) findViewById(R.id.order_detail_product_list);
		mAdapter = new OrderGoodsAdapter(mContext, mData);
		// Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
		// per pixel instead of four.
		mAdapter.setDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mShipName = (TextView) findViewById(R.id.order_detail_address_name);
		mShipPhone = (TextView) findViewById(R.id.order_detail_address_phone);
		mShipAddress = (TextView) findViewById(R.id.order_detail_address_address);

		mPayArea = (LinearLayout) findViewById(R.id.order_detail_pay_area);
		mPayType = (TextView) findViewById(R.id.order_detail_pay_type);
		mPayBankArea = (LinearLayout) findViewById(R.id.order_detail_pay_bank_area);

		mPayBankName = (TextView) findViewById(R.id.order_detail_pay_bank_name);
		mPayBankAccount = (TextView) findViewById(R.id.order_detail_pay_account);
		mPayBankAccountName = (TextView) findViewById(R.id.order_detail_pay_name);
		mPayBankAddress = (TextView) findViewById(R.id.order_detail_pay_bank_address);
		mTotlePrice = (TextView) findViewById(R.id.order_detail_total_price);

		mCancel = (Button) findViewById(R.id.order_detail_cancel);
		mGoPay = (Button) findViewById(R.id.order_detail_go_pay);
		mPayed = (Button) findViewById(R.id.order_detail_payed);
		mShip = (Button) findViewById(R.id.order_detail_ship);
		mBuyAgain = (Button) findViewById(R.id.order_detail_buy_again);
		mMessage = (TextView) findViewById(R.id.order_detail_msg);

		mCancel.setOnClickListener(this);
		mGoPay.setOnClickListener(this);
		mPayed.setOnClickListener(this);
		mShip.setOnClickListener(this);
		mBuyAgain.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// The order is fetched on each resume, not only in onCreate. Coming back from PayActivity
		// or ProductDetailActivity therefore shows the order's current state. A progress dialog
		// opens in onLoading and is closed in both onResponse and onErrorResponse.
		super.onResume();

		//获取订单内容
		PublicApi.getOrder(mContext, mId, new ResponseCallBack<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				if (response != null) {
					// A null response or a failed parse leaves every view as it was, with no
					// message.
					mOrderEntity = JsonUtils.fromJson(response.toString(), OrderEntity.class);
					if (mOrderEntity != null) {
						mSellerName.setText(mOrderEntity.getOrder_info().getSeller_name());
						mOrderId.setText(String.valueOf(mOrderEntity.getOrder_info().getOrder_num()));
						updateStatusByOrder(mOrderEntity);

						//设置发货备注
						ArrayList<OrderRemarkEntity> remarkList = mOrderEntity.getOrder_remark_list();
						// Each matching remark overwrites the previous text, so the last remark
						// with the ship op and non-empty details is the one shown. A non-empty
						// list with no match leaves the visibility it already had.
						if (!remarkList.isEmpty()) {
							Iterator<OrderRemarkEntity> mIterator = remarkList.iterator();
							while (mIterator.hasNext()) {
								OrderRemarkEntity remarkEntity = mIterator.next();
								if (remarkEntity.getOp() == Config.ORDER_REMARK_TYPE_SHIP) {
									String mDetails = remarkEntity.getDetails();
									if (!TextUtils.isEmpty(mDetails)) {
										mOrderRemark.setVisibility(View.VISIBLE);
										mOrderRemark.setText("发货备注：" + mDetails);
									}
								}
							}
						} else {
							mOrderRemark.setVisibility(View.GONE);
						}

						//获取商品列表
						ArrayList<GoodsEntity> mDataList = mOrderEntity.getGoods_list();
						// An empty goods list skips the clear, so rows from an earlier load stay
						// in place.
						if (!mDataList.isEmpty()) {
							mData.clear();
							Iterator<GoodsEntity> mListIterator = mDataList.iterator();
							while (mListIterator.hasNext()) {
								GoodsEntity mEntity = mListIterator.next();
								ArrayList<GoodsSkuEntity> mGoodsSkuList = mEntity.getmGoodsSkuList();
								// A goods item with exactly one SKU is added as it is. Otherwise
								// one row is made per SKU, sharing the goods info and type.
								// Example: a goods item with 3 SKUs becomes 3 rows, each with a
								// one-element SKU list. A goods item with 0 SKUs adds no row.
								if (mGoodsSkuList.size() == 1) {
									mData.add(mEntity);
								} else {
									Iterator<GoodsSkuEntity> mIterator = mGoodsSkuList.iterator();
									while (mIterator.hasNext()) {
										GoodsSkuEntity mGoodsSku = mIterator.next();
										ArrayList<GoodsSkuEntity> mGoodSkuList = new ArrayList<GoodsSkuEntity>();
										mGoodSkuList.add(mGoodsSku);
										GoodsEntity mGoods = new GoodsEntity();
										mGoods.setmGoodsInfo(mEntity.getmGoodsInfo());
										mGoods.setmGoodsType(mEntity.getmGoodsType());
										mGoods.setmGoodsSkuList(mGoodSkuList);
										mData.add(mGoods);
									}
								}
							}
							// The list sits inside a scrolling layout, so its height is
							// recalculated from its children after the data changes.
							mAdapter.notifyDataSetChanged();
							Utils.setListViewHeightBasedOnChildren(mContext, mListView);
						}

						//设置收货信息
						BuyerReceiveEntity buyerReceive = mOrderEntity.getBuyer_info().getBuyer_receive();
						// With no receiver the name, phone and address keep their previous text.
						if (buyerReceive != null) {
							mShipName.setText(buyerReceive.getReceive_name());
							mShipPhone.setText(buyerReceive.getReceive_phone());
							mShipAddress.setText(buyerReceive.getReceive_address());
						}


						// The bank area is shown at once, while its fields are filled only when
						// the second request returns. Until then they show what the layout or an
						// earlier load left.
						if (mOrderEntity.getOrder_info().getPay_type() == Config.PAY_TYPE_BANK) {  // 银行转账

							mPayBankArea.setVisibility(View.VISIBLE);
							// This request runs inside the order response, so it always follows
							// the order load. Its own failure toasts a message but leaves the rest
							// of the page in place.
							PublicApi.getOrderPayType(mContext, Config.PAY_TYPE_BANK, mOrderEntity.getOrder_info().getSeller_id(), new ResponseCallBack<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									JSONArray sellerPayList = null;
									try {
										sellerPayList = response.getJSONArray("seller_pay_list");
										Type type = new TypeToken<ArrayList<SellerPayEntity>>() {
										}.getType();
										ArrayList<SellerPayEntity> sellerList = JsonUtils.fromJson(sellerPayList.toString(), type);
										if (!sellerList.isEmpty()) {
											SellerPayEntity sellerPayEntity = sellerList.get(0);
											// Only the first seller pay entry is used, and only
											// when its pay id is 1. From its bank list only the
											// first account is shown; an empty list, such as for
											// a closed account, leaves the bank fields as they
											// were. So does a JSONException, such as a missing
											// "seller_pay_list" key.
											if (sellerPayEntity.getmPayId() == Config.PAY_TYPE_BANK && !sellerPayEntity.getmPayBankList().isEmpty()) {
												PayBankEntity pbe = sellerPayEntity.getmPayBankList().get(0);
												mPayBankName.setText(pbe.getmBankName());
												mPayBankAccount.setText(pbe.getmAccountNum());
												mPayBankAccountName.setText(pbe.getmAccountName());
												mPayBankAddress.setText(pbe.getmAccountAddress());
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									String message = VolleyErrorHelper.getMessage(error);
									AlertUtil.showToast(mContext, message);
								}
							});
						} else {
							mPayBankArea.setVisibility(View.GONE);
						}
						// getPayNameByType also shows or hides the whole pay area. An unknown pay
						// type hides it and sets an empty label.
						mPayType.setText(getPayNameByType(mOrderEntity.getOrder_info().getPay_type()));
						mTotlePrice.setText(String.valueOf(mOrderEntity.getOrder_info().getTotal_price()));
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The progress dialog must be closed here too, or it would stay open after a
				// failed load.
				closeProgressDialog();
				String message = VolleyErrorHelper.getMessage(error);
				AlertUtil.showToast(mContext, message);
			}

			@Override
			public void onLoading() {
				showProgressDialog("", "正在查询...");
			}
		});

	}

	/**
	 * This is the same load as in onResume, but with a refreshing dialog. It is called from an
	 * operation request's response, so it reads the order as the operation left it.
	 */
	private void updateStatus() {
		//获取订单内容
		PublicApi.getOrder(mContext, mId, new ResponseCallBack<JSONObject>() {
			// The order is reloaded after an operation so the buttons and status match what the
			// server now holds. The goods list is filled differently from onResume: each goods
			// item becomes one row, whatever its SKU count.
			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				if (response != null) {
					mOrderEntity = JsonUtils.fromJson(response.toString(), OrderEntity.class);
					if (mOrderEntity != null) {
						mSellerName.setText(mOrderEntity.getOrder_info().getSeller_name());
						mOrderId.setText(String.valueOf(mOrderEntity.getOrder_info().getOrder_num()));
						updateStatusByOrder(mOrderEntity);

						//设置发货备注
						if (!mOrderEntity.getOrder_remark_list().isEmpty()) {
							// As on resume: the last remark with op 1 and details is shown.
							for (OrderRemarkEntity remarkEntity : mOrderEntity.getOrder_remark_list()) {
								// The details are checked with TextUtils.isEmpty, so an empty or
								// null note never shows the remark view.
								if (remarkEntity.getOp() == Config.ORDER_REMARK_TYPE_SHIP && !TextUtils.isEmpty(remarkEntity.getDetails())) {
									mOrderRemark.setVisibility(View.VISIBLE);
									mOrderRemark.setText("发货备注：" + remarkEntity.getDetails());
								}
							}
						} else {
							mOrderRemark.setVisibility(View.GONE);
						}

						//获取商品列表
						ArrayList<GoodsEntity> mDataList = mOrderEntity.getGoods_list();
						if (!mDataList.isEmpty()) {
							// As in onResume, the list is cleared only when the new goods list is
							// not empty.
							mData.clear();
							mData.addAll(mOrderEntity.getGoods_list());
							mAdapter.notifyDataSetChanged();
							Utils.setListViewHeightBasedOnChildren(mContext, mListView);
						}

						//设置收货信息
						BuyerReceiveEntity buyerReceive = mOrderEntity.getBuyer_info().getBuyer_receive();
						if (buyerReceive != null) {
							mShipName.setText(buyerReceive.getReceive_name());
							mShipPhone.setText(buyerReceive.getReceive_phone());
							mShipAddress.setText(buyerReceive.getReceive_address());
						}


						// This is the same two-step bank lookup as in onResume: the area is shown
						// first, and the account is filled when the seller's pay list arrives.
						if (mOrderEntity.getOrder_info().getPay_type() == Config.PAY_TYPE_BANK) {  // 银行转账

							mPayBankArea.setVisibility(View.VISIBLE);
							PublicApi.getOrderPayType(mContext, Config.PAY_TYPE_BANK, mOrderEntity.getOrder_info().getSeller_id(), new ResponseCallBack<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									JSONArray sellerPayList = null;
									try {
										sellerPayList = response.getJSONArray("seller_pay_list");
										Type type = new TypeToken<ArrayList<SellerPayEntity>>() {
										}.getType();
										ArrayList<SellerPayEntity> sellerList = JsonUtils.fromJson(sellerPayList.toString(), type);
										if (!sellerList.isEmpty()) {
											SellerPayEntity sellerPayEntity = sellerList.get(0);
											if (sellerPayEntity.getmPayId() == Config.PAY_TYPE_BANK && !sellerPayEntity.getmPayBankList().isEmpty()) {
												PayBankEntity pbe = sellerPayEntity.getmPayBankList().get(0);
												mPayBankName.setText(pbe.getmBankName());
												mPayBankAccount.setText(pbe.getmAccountNum());
												mPayBankAccountName.setText(pbe.getmAccountName());
												mPayBankAddress.setText(pbe.getmAccountAddress());
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									String message = VolleyErrorHelper.getMessage(error);
									AlertUtil.showToast(mContext, message);
								}
							});
						} else {
							mPayBankArea.setVisibility(View.GONE);
						}
						mPayType.setText(getPayNameByType(mOrderEntity.getOrder_info().getPay_type()));
						mTotlePrice.setText(String.valueOf(mOrderEntity.getOrder_info().getTotal_price()));
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				String message = VolleyErrorHelper.getMessage(error);
				AlertUtil.showToast(mContext, message);
			}

			@Override
			public void onLoading() {
				showProgressDialog("", "正在刷新...");
			}
		});
	}

	/**
	 * Returns the label for a pay type and shows or hides mPayArea as a side effect. Calling it is
	 * the only place in this class where the pay area's visibility is set.
	 */
	private String getPayNameByType(int type) {
		String mPayType = "";
		switch (type) {
			// Each known pay type shows the area and takes its label from string resources.
			case Config.PAY_TYPE_BANK:
				mPayArea.setVisibility(View.VISIBLE);
				mPayType = mContext.getString(R.string.pay_type_bank);
				break;
			case Config.PAY_TYPE_SHIP:
				mPayArea.setVisibility(View.VISIBLE);
				mPayType = mContext.getString(R.string.pay_type_ship);
				break;
			case Config.PAY_TYPE_CREDIT:
				mPayArea.setVisibility(View.VISIBLE);
				mPayType = mContext.getString(R.string.pay_type_credit);
				break;
			case Config.PAY_TYPE_ONLINE:
				mPayArea.setVisibility(View.VISIBLE);
				mPayType = mContext.getString(R.string.pay_type_online);
				break;
			// Example: a type matching none of the four constants hides the area and returns "".
			// The view then shows an empty pay label.
			default:
				mPayArea.setVisibility(View.GONE);
				mPayType = "";
				break;
		}
		return mPayType;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_btn_left:
				// When this screen was opened from the pay flow, a CloseActivityEvent is posted
				// before OrderActivity opens. The event is presumably received by screens left
				// over from that flow. onKeyDown does the same for the hardware back key, so the
				// two must stay in step.
				if (getIntent().getBooleanExtra("fromPay", false)) {
					EventBus.getDefault().post(new CloseActivityEvent());
					Utils.redirect(mContext, OrderActivity.class);
				}
				finish();
				break;
			case R.id.order_detail_cancel:
				// Cancelling asks for confirmation first. The other operations run at once when
				// their button is tapped.
				new AlertDialog.Builder(mContext)
						.setMessage(R.string.dialog_msg_cancel_order)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										// The dialog is dismissed before the request is sent, so a
										// slow response doesn't leave the dialog on screen.
										doOperate(mOrderEntity, Config.OPERATE_ORDER_TYPE_CANCEL);
									}
								})
						.setNegativeButton(R.string.dialog_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								}).create().show();
				break;
			case R.id.order_detail_go_pay:
				//执行支付跳转
				doGoPay(mOrderEntity);
				// Paying opens another screen rather than calling doOperate. The order is
				// refreshed by onResume on return.
				break;
			case R.id.order_detail_payed:
				//已支付
				doOperate(mOrderEntity, Config.OPERATE_ORDER_TYPE_PAYED);
				// This button is shown only for a confirmed, unpaid bank-transfer order. It tells
				// the server the transfer was made.
				break;
			case R.id.order_detail_ship:
				doOperate(mOrderEntity, Config.OPERATE_ORDER_TYPE_SHIP);
				break;
			case R.id.order_detail_buy_again:
				// Buy-again is offered only for finished or cancelled orders, as set in
				// updateStatusByOrder.
				doOperate(mOrderEntity, Config.OPERATE_ORDER_TYPE_BUY_AGAIN);
				break;
			default:
				break;
		}
	}

	/**
	 * 对订单操作
	 */
	private void doOperate(OrderEntity orderEntity, int op) {
		// Op 5 also sends one entry per SKU in the order. On code 200 the cart opens, and the
		// server message is toasted on success and failure alike. Other ops send null goods and
		// toast only when the code is not 200.
		if (op == Config.OPERATE_ORDER_TYPE_BUY_AGAIN) {
			//再次购买
			// Every SKU of each goods is sent. They are read from the server's goods list, not from
			// the split rows in mData.
			ArrayList<BuyAgainGoods> mBuyAgainGoodsList = BuyAgainGoods.ofEverySku(orderEntity.getGoods_list());

			// The -1 and the empty string are passed unchanged for every operation. Only the goods
			// list, the op and the order number differ between calls.
			PublicApi.operateOrder(mContext, -1, mBuyAgainGoodsList, op, orderEntity.getOrder_info().getOrder_num(), "", new ResponseCallBack<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {

						// The cart is started before the toast and the reload. This page stays on
						// the back stack beneath the cart and reloads its order in the background.
						if (response.getInt("code") == Config.STATUS_SUCCESS) {
							mContext.startActivity(new Intent(mContext, CartActivity.class));
						}
						AlertUtil.showToast(mContext, response.getString("message"));
						// The reload runs whatever the result code was. A JSONException, such as a
						// missing "code" or "message" key, skips both the toast and the reload.
						updateStatus();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					String message = VolleyErrorHelper.getMessage(error);
					AlertUtil.showToast(mContext, message);
				}
			});
		} else {
			// The other operations send no goods, only the op and the order number.
			PublicApi.operateOrder(mContext, -1, null, op, orderEntity.getOrder_info().getOrder_num(), "", new ResponseCallBack<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Success is silent. The visible change comes from updateStatus redrawing
						// the buttons and status.
						if (response.getInt("code") != Config.STATUS_SUCCESS) {
							AlertUtil.showToast(mContext, response.getString("message"));
						}
						// A network error goes to onErrorResponse instead, which toasts the error
						// but doesn't reload the order.
						updateStatus();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					String message = VolleyErrorHelper.getMessage(error);
					AlertUtil.showToast(mContext, message);
				}
			});
		}
	}

	/**
	 * 支付操作
	 */
	private void doGoPay(OrderEntity order) {
		// Packs the order's fields for PayActivity. The order number and total are passed as
		// strings and the order and seller ids as longs, so the reader must use the matching
		// getters.
		OrderInfoEntity info = order.getOrder_info();
		Bundle mBundle = new Bundle();
		mBundle.putString("order_num", String.valueOf(info.getOrder_num()));
		mBundle.putLong("order_id", info.getOrder_id());
		mBundle.putLong("seller_id", info.getSeller_id());
		mBundle.putString("total", String.valueOf(info.getTotal_price()));
		mBundle.putString("seller_name", info.getSeller_name());
		Utils.redirectAndPrameter(mContext, PayActivity.class, mBundle);
	}

	/**
	 * Sets the visibility of all six action views and the four progress icons from the order
	 * status. Every branch sets every button, so a status change never leaves a button from the
	 * previous state. Drawables whose names end in "1" mark the steps already reached.
	 */
	private void updateStatusByOrder(OrderEntity order) {
		int status = order.getOrder_info().getOrder_status();
		switch (status) {
			case Config.ORDER_STATUS_CREATE:
				//待支付
				int mPayStatus = order.getOrder_info().getPay_status();
				// Within the created status the pay status picks a sub-case. An unconfirmed order
				// can only be cancelled and shows a waiting message. A confirmed unpaid order can
				// be cancelled or paid. Any other pay status hides all three and the message.
				if (mPayStatus == Config.PAY_STATUS_UNCONFIRMED) {
					//未支付 未确认
					mCancel.setVisibility(View.VISIBLE);
					mGoPay.setVisibility(View.GONE);
					mPayed.setVisibility(View.GONE);
					mMessage.setVisibility(View.VISIBLE);
					mMessage.setText("等待卖家确认");
				} else if (mPayStatus == Config.PAY_STATUS_UNPAYED) {
					//未支付 已确认
					if (order.getOrder_info().getPay_type() == Config.PAY_TYPE_BANK) { //银行转账
						// Bank-transfer orders can't be paid in the app. They show the payed
						// button so the buyer can report the transfer, while other pay types show
						// go-pay.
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
				// These two are hidden for every pay status of a created order, so the inner
				// branches leave them alone.
				mShip.setVisibility(View.GONE);
				mBuyAgain.setVisibility(View.GONE);
				mOrderStatus.setText(mContext.getString(R.string.user_order_unpaid));
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order1);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish);
				break;
			// Paid but not shipped leaves the buyer nothing to do: all buttons are hidden, and the
			// message repeats the status text.
			case Config.ORDER_STATUS_UNFILLED:
				//已支付
				mCancel.setVisibility(View.GONE);
				mGoPay.setVisibility(View.GONE);
				mPayed.setVisibility(View.GONE);
				mShip.setVisibility(View.GONE);
				mBuyAgain.setVisibility(View.GONE);
				mMessage.setVisibility(View.VISIBLE);
				mMessage.setText(mContext.getString(R.string.order_status_unfilled));
				mOrderStatus.setText(mContext.getString(R.string.order_status_unfilled));
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order1);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay1);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish);
				break;
			case Config.ORDER_STATUS_SHIPPED:
				//已发货
				mCancel.setVisibility(View.GONE);
				mGoPay.setVisibility(View.GONE);
				mPayed.setVisibility(View.GONE);
				// Once shipped, the ship button is the only action. It sends the ship operation
				// through doOperate.
				mShip.setVisibility(View.VISIBLE);
				mBuyAgain.setVisibility(View.GONE);
				mMessage.setVisibility(View.GONE);
				mOrderStatus.setText(mContext.getString(R.string.user_order_unreceive));
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order1);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay1);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay1);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish);
				break;
			case Config.ORDER_STATUS_FINISH:
				//已完成
				mCancel.setVisibility(View.GONE);
				mGoPay.setVisibility(View.GONE);
				mPayed.setVisibility(View.GONE);
				mShip.setVisibility(View.GONE);
				// Finished orders show all four progress icons as reached and offer buy-again.
				mBuyAgain.setVisibility(View.VISIBLE);
				mMessage.setVisibility(View.GONE);
				mOrderStatus.setText(mContext.getString(R.string.order_status_finish));
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order1);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay1);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay1);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish1);
				break;
			case Config.ORDER_STATUS_CANCEL:
				//已取消
				mCancel.setVisibility(View.GONE);
				mGoPay.setVisibility(View.GONE);
				mPayed.setVisibility(View.GONE);
				mShip.setVisibility(View.GONE);
				mBuyAgain.setVisibility(View.VISIBLE);
				mMessage.setVisibility(View.GONE);
				mOrderStatus.setText(mContext.getString(R.string.user_order_cancel));
				// A cancelled order shows no step as reached, although it still offers buy-again.
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish);
				break;
			// An unknown status hides every action and clears the status text, so the page shows
			// no actions for it.
			default:
				mCancel.setVisibility(View.GONE);
				mGoPay.setVisibility(View.GONE);
				mPayed.setVisibility(View.GONE);
				mShip.setVisibility(View.GONE);
				mBuyAgain.setVisibility(View.GONE);
				mMessage.setVisibility(View.GONE);
				mOrderStatus.setText("");
				mOrderPicStatusOrder.setBackgroundResource(R.drawable.ic_status_order);
				mOrderPicStatusPay.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusShip.setBackgroundResource(R.drawable.ic_status_pay);
				mOrderPicStatusSuccess.setBackgroundResource(R.drawable.ic_status_finish);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mData, so with the split rows from onResume, tapping any SKU row of
		// a goods item opens the same product page.
		GoodsEntity goods = mData.get(position);
		Intent mIntent = new Intent(mContext, ProductDetailActivity.class);
		mIntent.putExtra("goods_id", goods.getmGoodsInfo().getmId());
		mContext.startActivity(mIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed by returning true, so the default back handling never runs. finish
		// is called in both branches.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().getBooleanExtra("fromPay", false)) {
				EventBus.getDefault().post(new CloseActivityEvent());
				Utils.redirect(mContext, OrderActivity.class);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
