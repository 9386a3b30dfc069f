/*
 * Shows one product's detail screen. It reads a goods id from the launching intent, fetches the
 * detail through ShopApi, parses it with Gson into mGoodsDetail, and fills the text views, a row
 * of SKU tags, an image list and the main picture; the seller's name and phone come from a second
 * request started once the detail parses. Choosing a SKU tag sets mSku and shows its prices. The
 * plus, minus and dialog controls adjust buyCount. Add-to-cart needs a chosen SKU, posts one Goods
 * as JSON and, on success, reruns the cart-count request from onResume. Pulling down the scroll
 * view repeats the detail fetch for the same id.
 */
package com.almezo.anz.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.AnzApplication;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.ProductImageAdapter;
import com.almezo.anz.android.adapter.TagAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.Goods;
import com.almezo.anz.android.model.GoodsDetailBean;
import com.almezo.anz.android.model.GoodsInfo;
import com.almezo.anz.android.model.GoodsSku;
import com.almezo.anz.android.model.GoodsToBuy;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.view.FlowTagLayout;
import com.almezo.anz.android.view.NoScrollListView;
import com.almezo.anz.android.view.OnTagSelectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Fields marked with ViewInject are filled by ViewUtils.inject in onCreate, so any use of them
 * before that call sees null.
 */
public class ProductDetailActivity extends BaseActivity {

    @ViewInject(R.id.top_title)
    private TextView top_title;

    @ViewInject(R.id.tv_detail)
    private TextView tv_detail;

    @ViewInject(R.id.tv_seller_name)
    private TextView tv_seller_name;

    @ViewInject(R.id.tv_seller_phone)
    private TextView tv_seller_phone;

    @ViewInject(R.id.tv_generic_name)
    private TextView tv_generic_name;

    @ViewInject(R.id.tv_ingredient)
    private TextView tv_ingredient;

    @ViewInject(R.id.tv_license_num)
    private TextView tv_license_num;

    @ViewInject(R.id.tv_standard)
    private TextView tv_standard;

    @ViewInject(R.id.tv_producer)
    private TextView tv_producer;

    @ViewInject(R.id.tv_form_name)
    private TextView tv_form_name;

    @ViewInject(R.id.tv_cart_count)
    private TextView tv_cart_count;

    @ViewInject(R.id.tv_product_name)
    private TextView tv_product_name;

    @ViewInject(R.id.tv_product_origin_price)
    private TextView tv_product_origin_price;

    @ViewInject(R.id.tv_product_sale_price)
    private TextView tv_product_sale_price;

    @ViewInject(R.id.tv_product_sale_count)
    private TextView tv_product_sale_count;

    @ViewInject(R.id.tv_product_buy_count)
    private TextView tv_product_buy_count;

    @ViewInject(R.id.lv_detail_imgs)
    private NoScrollListView lv_detail_imgs;

    @ViewInject(R.id.iv_product)
    private ImageView iv_product;

    @ViewInject(R.id.mobile_flow_layout)
    private FlowTagLayout mTagLayout;

    /**
     * Separate from the progress dialog used by the detail fetch; it is shown only while an
     * add-to-cart request is loading, and both of that request's outcomes dismiss it.
     */
    private Dialog loadingDialog;

    /**
     * Holds the SKU list shown as tags; its items are read back by position in the tag listener.
     */
    private TagAdapter<GoodsSku> mTagAdapter;

    /**
     * Quantity sent with add-to-cart. The plus and minus buttons keep it between 1 and 99999, and
     * it starts at 1.
     */
    private int buyCount = 1;
    /**
     * Working value for the quantity dialog. It is copied into buyCount only when confirm sees a
     * value of at least 1, so cancelling leaves buyCount unchanged.
     */
    private int tmpCount = 1;

    /**
     * Last parsed detail. It is null until the first successful parse and is read again by
     * add-to-cart for the goods number and seller id.
     */
    private GoodsDetailBean mGoodsDetail;

    @ViewInject(R.id.refresh)
    private PullToRefreshScrollView mPullRefreshScrollView;

    /**
     * -1 means no id arrived with the intent; in that case no detail request is made, either here
     * or on pull-to-refresh.
     */
    private long goods_id;
    /**
     * SKU currently checked in the tag row, or null when none is; add-to-cart refuses to run while
     * it is null.
     */
    private GoodsSku mSku;

    /**
     * Memory and disk caching, shared by the main image load and the reload when the image is
     * tapped.
     */
    private DisplayImageOptions mDisplayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_product_detail);
        ViewUtils.inject(this);

        mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

        top_title.setText("商品详情");
        // Intent extras are typed, so getLongExtra returns the default when the id was put as an
        // int; the int read below catches that case before the -1 check.
        goods_id = getIntent().getLongExtra("goods_id", -1);

        if (goods_id == -1) {
            goods_id = getIntent().getIntExtra("goods_id", -1);
        }

        if (goods_id != -1) {
            getGoodsDetail(goods_id);
        }

        // Shows the count cached in the application object until onResume's request answers with a
        // fresh one.
        tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));

        mTagAdapter = new TagAdapter<GoodsSku>(mContext);

        // single selection mode
        mTagLayout.setTagCheckedMode(FlowTagLayout.FLOW_TAG_CHECKED_SINGLE);
        mTagLayout.setAdapter(mTagAdapter);
        // Only the first selected index is used. Selecting index 2, for example, sets mSku to
        // adapter item 2 and shows its list price and price, each followed by the 元 suffix.
        mTagLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                if (selectedList != null && selectedList.size() > 0) {
                    mSku = (GoodsSku) parent.getAdapter().getItem(selectedList.get(0));
                    tv_product_origin_price.setText(mSku.getListPrice() + "元");
                    tv_product_origin_price.setVisibility(View.VISIBLE);
                    tv_product_sale_price.setText(mSku.getPrice() + "元");
                    tv_product_sale_price.setVisibility(View.VISIBLE);
                    // The sale-count view is hidden in both branches, so it is never shown from
                    // here.
                    tv_product_sale_count.setVisibility(View.INVISIBLE);
                } else {
                    // Clearing the selection also clears mSku, which blocks add-to-cart again
                    // until a tag is chosen.
                    mSku = null;
                    tv_product_origin_price.setVisibility(View.INVISIBLE);
                    tv_product_sale_price.setVisibility(View.INVISIBLE);
                    tv_product_sale_count.setVisibility(View.INVISIBLE);
                }

            }
        });

        tv_product_origin_price.getPaint().setAntiAlias(true);
        // setFlags replaces every paint flag, so anti-aliasing is set again here next to
        // strike-through; the call on the line above is overwritten by this one.
        tv_product_origin_price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

        // The cart loading dialog is built once and reused. Its image animation is started now,
        // before the dialog is first shown.
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_cart_loading, null);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        loadingDialog = new Dialog(mContext, R.style.Dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(v);

        // Only pulling from the top triggers a refresh. The detail callbacks call
        // onRefreshComplete to end the pull.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (goods_id != -1) {
                    getGoodsDetail(goods_id);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front, and also after a successful add-to-cart,
        // so the badge follows the server's count.
        ShopApi.getCartCount(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when the count is missing, and that 0 is stored and shown.
                int count = response.optInt("count");
                AnzApplication.getInstance().setCart_count(count);
                tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));
            }
        });
    }

    /**
     * One handler for all listed ids; the switch picks the action by the clicked view's id.
     */
    @OnClick({R.id.top_btn_left, R.id.btn_cart, R.id.btn_reduce, R.id.btn_plus, R.id.tv_product_buy_count, R.id.btn_add_cart, R.id.layout_phone, R.id.iv_product})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.layout_phone:
                // The phone text is filled by getSellerIndo. Until that answers it is empty, and a
                // tap does nothing. ACTION_DIAL only opens the dialer with the number; it does not
                // place the call.
                String phone = tv_seller_phone.getText().toString().trim();
                if (phone != null && !phone.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + phone);
                    intent.setData(data);
                    startActivity(intent);
                }
                break;
            case R.id.btn_cart:
                Utils.redirect(mContext, CartActivity.class);
                break;
            case R.id.iv_product:
                // Loads the URL kept in the image's tag. This shows the picture even when the
                // Wi-Fi-only preference skipped it during the detail load.
                ImageLoader.getInstance().displayImage((String) iv_product.getTag(), iv_product, mDisplayImageOptions);
                break;
            case R.id.btn_reduce:
                // Floor of 1: pressing minus at 1 leaves the count at 1.
                buyCount--;
                if (buyCount < 1) {
                    buyCount = 1;
                }
                tv_product_buy_count.setText(String.valueOf(buyCount));
                break;
            case R.id.tv_product_buy_count:
                //弹出自定义数值对话框
                View dialog_view = getLayoutInflater().inflate(R.layout.layout_dialog_buy_count, null);
                final Button btn_dialog_reduce = (Button) dialog_view.findViewById(R.id.btn_dialog_reduce);
                final Button btn_dialog_plus = (Button) dialog_view.findViewById(R.id.btn_dialog_plus);
                final Button btn_cancel = (Button) dialog_view.findViewById(R.id.btn_cancel);
                final Button btn_confirm = (Button) dialog_view.findViewById(R.id.btn_confirm);
                final EditText tv_dialog_buy_count = (EditText) dialog_view.findViewById(R.id.tv_dialog_buy_count);
                tmpCount = buyCount;
                tv_dialog_buy_count.setText(String.valueOf(tmpCount));
                // Puts the cursor after the last digit, e.g. position 3 for "120".
                tv_dialog_buy_count.setSelection(String.valueOf(tmpCount).length());

                final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialog_view).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                btn_dialog_reduce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An empty or non-numeric field makes parseInt throw. The catch leaves
                            // tmpCount and the field as they were.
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
                            tmpCount = Integer.parseInt(tv_dialog_buy_count.getText().toString());
                            tmpCount++;
                            // Same cap as the outer plus button: pressing plus at 99999 keeps
                            // 99999.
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
                        String str = tv_dialog_buy_count.getText().toString().trim();
                        // An empty field shows a toast and leaves the dialog open.
                        if (str.equals("")) {
                            AlertUtil.showToast(mContext, "请输入正确的购买数量");
                        } else {
                            try {
                                // Input that is not a whole number, such as "abc" or "1.5", falls
                                // to 0 and is rejected by the check below.
                                tmpCount = Integer.parseInt(str);
                            } catch (NumberFormatException e) {
                                // unparsable input counts as invalid
                                tmpCount = 0;
                            }
                            if (tmpCount < 1) {
                                AlertUtil.showToast(mContext, "请输入正确的购买数量");
                            } else {
                                // The dialog closes only on a valid count; an invalid one shows a
                                // toast and keeps it open for correction.
                                dialog.dismiss();
                                buyCount = tmpCount;
                                tv_product_buy_count.setText(String.valueOf(buyCount));
                            }
                        }
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.btn_plus:
                buyCount++;
                if (buyCount > 99999) {
                    buyCount = 99999;
                }
                tv_product_buy_count.setText(String.valueOf(buyCount));
                break;
            case R.id.btn_add_cart:
                if (mSku == null) {
                    AlertUtil.showToast(mContext, "请选择商品规格!");
                    return;
                }
                // The request carries a list with this single item, and that list is wrapped in
                // GoodsToBuy.
                Goods goods = new Goods();
                // Without the detail or its goods info only the SKU id and count are set on the item.
                GoodsInfo goodsInfo = mGoodsDetail != null ? mGoodsDetail.getGoodsInfo() : null;
                if (goodsInfo != null) {
                    goods.setGoods_num(goodsInfo.getGoodsNum());
                    goods.setSeller_id(goodsInfo.getSellerId());
                }
                goods.setGoods_sku_count(buyCount);
                goods.setGoods_sku_id(mSku.getSkuId());

                List<Goods> buys = new ArrayList<>();
                buys.add(goods);

                GoodsToBuy goodsToBuy = new GoodsToBuy();
                goodsToBuy.setGoods(buys);

                // The body is the Gson JSON of goodsToBuy. onLoading shows the loading dialog, and
                // both the answer and the error path dismiss it.
                ShopApi.addToCart(mContext, new Gson().toJson(goodsToBuy), new ResponseCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingDialog.dismiss();
                        int code = response.optInt("code");
                        String message = response.optString("message");
                        if (code == Config.STATUS_SUCCESS) {
                            // Reruns onResume to fetch the new cart count for the badge.
                            onResume();
                        }
                        // The server's message is shown for any code, success or not.
                        AlertUtil.showToast(mContext, message);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        loadingDialog.dismiss();
                        String msg = VolleyErrorHelper.getMessage(error);
                        AlertUtil.showToast(mContext, msg);
                    }

                    @Override
                    public void onLoading() {
                        super.onLoading();
                        loadingDialog.show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Both the callback's onErrorResponse and the separate ErrorListener end the pull, close the
     * progress dialog and show the error text.
     */
    private void getGoodsDetail(long goods_id) {
        ShopApi.getGoodsDetail(mContext, String.valueOf(goods_id), new ResponseCallBack<String>() {
            @Override
            public void onResponse(String response) {
                // The pull is ended before parsing, so it stops even when parsing throws.
                mPullRefreshScrollView.onRefreshComplete();
                Log.i("ANZ", response);
                try {
                    // Any exception while parsing or filling views lands in the catch below with a
                    // toast; views filled before the throw keep their new values.
                    mGoodsDetail = new Gson().fromJson(response, GoodsDetailBean.class);
                    if (mGoodsDetail != null) {
                        List<GoodsSku> goodsSkus = mGoodsDetail.getGoodsSkuLists();

                        if (goodsSkus != null && goodsSkus.size() > 0) {
                            // Replaces the previous tags and checks index 0, so the first SKU is
                            // preselected after every load or refresh.
                            mTagAdapter.clearAndAddAll(goodsSkus);
                            mTagLayout.setTags(Arrays.asList(0));
                        }

                        GoodsInfo goodsInfo = mGoodsDetail.getGoodsInfo();
                        if (goodsInfo != null) {
                            // Starts the seller request while the rest of the views are filled; it
                            // answers separately.
                            getSellerIndo(goodsInfo.getSellerId());
                            tv_product_name.setText(goodsInfo.getGoodsName());
                            tv_generic_name.setText(goodsInfo.getGenericName());
                            tv_ingredient.setText(goodsInfo.getIngredient());
                            tv_license_num.setText(goodsInfo.getLicenseNum());
                            tv_standard.setText(goodsInfo.getStandard());
                            tv_producer.setText(goodsInfo.getProducer());
                            tv_form_name.setText(goodsInfo.getFormName());
                            tv_detail.setText(goodsInfo.getDetail());

                            String picUrl = goodsInfo.getPicUrlList();
                            if (picUrl != null && !picUrl.equals("")) {
                                // The URLs are comma-separated: "a.jpg,b.jpg" gives two list
                                // entries. Java's split drops trailing empty pieces, so "a.jpg,"
                                // gives one.
                                String[] picUrls = picUrl.split(",");
                                ArrayList<String> pics = new ArrayList<>();
                                for (String url : picUrls) {
                                    pics.add(url);
                                    Log.i("ANZ", url);
                                }
                                ProductImageAdapter adapter = new ProductImageAdapter(mContext, pics);
                                lv_detail_imgs.setAdapter(adapter);
                            }

                            // The tag keeps the URL for the tap handler, even when the image is
                            // not loaded now.
                            iv_product.setTag(goodsInfo.getMainPicUrl());

                            String mainPic = goodsInfo.getMainPicUrl();
                            if (mainPic != null && mainPic.length() > 0) {
                                // With the Wi-Fi-only preference on and no Wi-Fi, nothing is
                                // loaded, but the view stays visible and a tap loads the picture.
                                if (DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
                                    if (Utils.getNetworkTypeIsWifi(mContext)) {
                                        ImageLoader.getInstance().displayImage(mainPic, iv_product, mDisplayImageOptions);
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage(mainPic, iv_product, mDisplayImageOptions);
                                }
                            } else {
                                // Without a main URL the image view is hidden, so it cannot be
                                // tapped.
                                iv_product.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertUtil.showToast(mContext, "数据解析错误");
                }
                // Runs after both success and a caught parse error, because the catch does not
                // return.
                closeProgressDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                mPullRefreshScrollView.onRefreshComplete();
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }

            @Override
            public void onLoading() {
                super.onLoading();
                // The progress dialog stays up until one of the paths above closes it.
                showProgressDialog("", "加载中...");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mPullRefreshScrollView.onRefreshComplete();
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }

    /**
     * Fills the seller name and phone from the userInfo object. optString gives an empty string
     * for a missing key, which leaves the phone tap inactive.
     */
    private void getSellerIndo(int seller_id) {
        ShopApi.getSeller(mContext, seller_id, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject userInfo = response.optJSONObject("userInfo");
                // An answer without userInfo leaves the seller row as it is.
                if (userInfo != null) {
                    tv_seller_name.setText(userInfo.optString("nickname"));
                    tv_seller_phone.setText(userInfo.optString("phone"));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Closes the progress dialog on failure. The detail request's own paths may
                // already have closed it.
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }
}
