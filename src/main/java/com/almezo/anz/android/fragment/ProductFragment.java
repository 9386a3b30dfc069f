/*
 * Shows a paged, pull-to-refresh list of goods from the shop API beneath a header that holds an
 * auto-scrolling banner, category shortcuts and two tabs. doQuery requests page mPage, and its
 * callback appends the goods to mData, or replaces them when clearData is set. It also sets
 * mShouldAddPage by whether a full page of Config.PAGE_SIZE came back. A pull and a BindEvent
 * reload from page 0, while reaching the last item loads the next page. The second tab parks the
 * list in mBackups and shows an empty one, and the first tab or a pull restores it. When shown
 * again, the fragment refreshes the cart count and redirects to BindActivity if the stored buyer
 * flag is unset or the fetched profile lacks an address, ID card, name or nickname.
 */
package com.almezo.anz.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.AnzApplication;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.UserConstant;
import com.almezo.anz.android.activity.BindActivity;
import com.almezo.anz.android.activity.CartActivity;
import com.almezo.anz.android.activity.ProductBrowserActivity;
import com.almezo.anz.android.activity.ProductDetailActivity;
import com.almezo.anz.android.activity.SearchActivity;
import com.almezo.anz.android.adapter.BannerAdapter;
import com.almezo.anz.android.adapter.GoodsListAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BindEvent;
import com.almezo.anz.android.model.GoodsBean;
import com.almezo.anz.android.model.GoodsList;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.ScreenUtil;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.view.AutoScrollViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private GoodsListAdapter mAdapter;
	/**
	 * mData is the list given to the adapter; mBackups holds its goods while the second tab shows
	 * an empty list, so the first tab can restore them without a request.
	 */
	private ArrayList<GoodsBean> mData, mBackups;
	private ImageButton mLeft, mRight;
	/**
	 * Set false when a page returns fewer than Config.PAGE_SIZE goods or none, which stops the
	 * last-item listener from asking for more.
	 */
	private boolean mShouldAddPage = true;
	/**
	 * Zero-based page index sent to getGoodsList; set back to 0 by a pull and by a BindEvent, and
	 * stepped back after a failed later page.
	 */
	private int mPage = 0;
	private int mType = -1;
	@ViewInject(R.id.btn_to_top)
	private ImageButton btn_to_top;
	@ViewInject(R.id.tv_cart_count)
	private TextView tv_cart_count;
	/**
	 * Index of the banner page whose dot is enabled; initDots and MyOnPageChangeListener share it.
	 */
	private int currentRemoteIndex = 0;
	private ImageView[] dots;
	private AutoScrollViewPager view_pager_banner;
	private TextView tv_changmai, tv_rexiao;
	private LinearLayout ll;
	private boolean scrollFlag;// 标记是否滑动  
	private Drawable line_under, line_none;
	/**
	 * clearData makes the next successful list response empty mData before appending, so a reload
	 * replaces the goods instead of adding to them; canPull is false only while the second tab is
	 * shown, and it blocks paging.
	 */
	private boolean clearData = false, canPull = true;
	/**
	 * Footer shown when there are no goods; every path removes it before adding it, so it is never
	 * attached twice.
	 */
	private View emptyView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_product, container, false);
		ViewUtils.inject(this, view);
		initView(view);
		// Paired with unregister in onDestroy; onEventMainThread receives BindEvent while
		// registered.
		EventBus.getDefault().register(this);
		doQuery();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initView(View view) {
		initHead(view);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.product_list);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while the second tab is shown first switches back to the first tab and
				// restores the saved goods, then reloads from page 0 like any other pull.
				if (!canPull) {
					canPull = true;
					tv_rexiao.setCompoundDrawables(null, null, null, line_under);
					tv_changmai.setCompoundDrawables(null, null, null, line_none);
					
					mData.clear();
					mData.addAll(mBackups);
					mAdapter.notifyDataSetChanged();
					mListView.removeFooterView(emptyView);
					if (mData.size() == 0) {
						mListView.addFooterView(emptyView);
					}
				}
				mPage = 0;
				clearData = true;
				doQuery();

			}
		});

		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				Log.i("ANZ", "setOnLastItemVisibleListener");
				// Paging stops after a short page and while the second tab is shown; if
				// Config.PAGE_SIZE were 10, a page of 7 goods would set mShouldAddPage false and
				// no further page would be requested.
				if (mShouldAddPage && canPull) {
					mPage++;
					doQuery();
				}
			}
		});

		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);

		// Later code edits mData in place and calls notifyDataSetChanged instead of creating a new
		// list for the adapter.
		mData = new ArrayList<GoodsBean>();
		mBackups = new ArrayList<GoodsBean>();
		mAdapter = new GoodsListAdapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		
		view.findViewById(R.id.btn_cart).setOnClickListener(this);
		btn_to_top.setOnClickListener(this);

		View homeView = View.inflate(getActivity(), R.layout.layout_home_headview, null);
		homeView.findViewById(R.id.layout_feiliao).setOnClickListener(this);
		homeView.findViewById(R.id.layout_nongyao).setOnClickListener(this);
		homeView.findViewById(R.id.layout_zhongzi).setOnClickListener(this);
		homeView.findViewById(R.id.layout_nongji).setOnClickListener(this);
		homeView.findViewById(R.id.layout_nongmo).setOnClickListener(this);
		view_pager_banner = (AutoScrollViewPager) homeView.findViewById(R.id.view_pager_banner);
		ll = (LinearLayout) homeView.findViewById(R.id.ll);
		tv_changmai = (TextView) homeView.findViewById(R.id.tv_changmai);
		tv_rexiao = (TextView) homeView.findViewById(R.id.tv_rexiao);
		tv_changmai.setOnClickListener(this);
		tv_rexiao.setOnClickListener(this);
		
		// Four entries give four banner pages, and initDots gets the same count, so there is one
		// dot per page.
		List<String> banners = new ArrayList<String>();
		banners.add("");
		banners.add("");
		banners.add("");
		banners.add("");
		view_pager_banner.setAdapter(new BannerAdapter(getActivity(), banners));
		view_pager_banner.setOnPageChangeListener(new MyOnPageChangeListener());
		view_pager_banner.setInterval(2500);
		view_pager_banner.startAutoScroll();

		initDots(banners.size());
		// Bounds are set because setCompoundDrawables draws a drawable only within its own bounds,
		// which start empty.
		line_under = getResources().getDrawable(R.drawable.switch_selected_without_arrow);
		line_none = getResources().getDrawable(R.drawable.switch_selected_none);
		line_under.setBounds(0, 0, line_under.getMinimumWidth(), line_under.getMinimumHeight());
		line_none.setBounds(0, 0, line_none.getMinimumWidth(), line_none.getMinimumHeight());
		// Passing false makes the header unselectable; it still takes up a list position ahead of
		// the goods.
		mListView.addHeaderView(homeView, null, false);
		
		emptyView = View.inflate(getActivity(), R.layout.list_empty_data, null);
		
		// Shows the cached count at once; getCartCount replaces it with the server value on resume
		// and when the fragment is shown again.
		tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));
		mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 不滚动  
					// 标记为false  
					scrollFlag = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrollFlag = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					scrollFlag = true;
					break;
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//referView 列表已滚动的距离
				int referView = getScrollY();
				// The back-to-top button appears once the estimated scroll reaches half the screen
				// height, e.g. from 960 pixels on a 1920-pixel-high screen.
				if(referView >= ScreenUtil.getScreenHeight(getActivity()) /2){
					setBack2Top(true);
				}else{
					setBack2Top(false);
				}
			}
		});
	}
	
	private void initHead(View view) {
		mLeft =  (ImageButton) view.findViewById(R.id.top_btn_left);
		mRight = (ImageButton) view.findViewById(R.id.top_btn_right);
		mRight.setImageResource(R.drawable.ic_search);
		mLeft.setVisibility(View.INVISIBLE);
		mRight.setOnClickListener(this);
		TextView textView = (TextView) view.findViewById(R.id.top_title);
		textView.setText("云  商");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position includes the list's header rows, and the code subtracts 2 for them, so a click
		// at position 2 opens the first goods item.
		if (mAdapter.getCount() > 0) {
			GoodsBean goods = (GoodsBean) mAdapter.getItem(position - 2);
			Bundle data = new Bundle();
			data.putInt("goods_id", goods.getGoodsId());
			Utils.redirectAndPrameter(mContext, ProductDetailActivity.class, data);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// The banner pauses while the fragment is hidden and resumes when it is shown.
			view_pager_banner.stopAutoScroll();
		} else { 
			view_pager_banner.startAutoScroll();
			getCartCount();
			// Without the stored buyer flag the user goes straight to BindActivity, and no profile
			// request is made.
			if (!DefaultPreference.getBoolean(mContext, UserConstant.USER_ISBUYER, false)) {
				Utils.redirectWithoutAnimation(mContext, BindActivity.class);
			} else {
				UserApi.getUser(mContext, null, null, null, new ResponseCallBack<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A null response, a profile that cannot be parsed, or any empty required
						// field redirects to BindActivity; a complete profile keeps the user here,
						// and a request error only shows a toast.
						if (response !=null) {
							UserEntity userEntity = JsonUtils.fromJson(response.toString(), UserEntity.class);
							if (userEntity == null) {
								Utils.redirectWithoutAnimation(mContext, BindActivity.class);
							} else if (TextUtils.isEmpty(userEntity.getAddress())) {
								Utils.redirectWithoutAnimation(mContext, BindActivity.class);
							} else if (TextUtils.isEmpty(userEntity.getId_card())) {
								Utils.redirectWithoutAnimation(mContext, BindActivity.class);
							} else if (TextUtils.isEmpty(userEntity.getName())) {
								Utils.redirectWithoutAnimation(mContext, BindActivity.class);
							} else if (TextUtils.isEmpty(userEntity.getNickname())) {
								Utils.redirectWithoutAnimation(mContext, BindActivity.class);
							} 
						} else {
							Utils.redirectWithoutAnimation(mContext, BindActivity.class);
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
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the badge current when returning from another activity, such as the cart.
		getCartCount();
	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Only a real page change moves the enabled state from the old dot to the new one; the
			// index is then stored for the next change.
			if (currentRemoteIndex != pos) {
				if (dots != null) {
					dots[pos].setEnabled(true);
					dots[currentRemoteIndex].setEnabled(false);
				}
			}
			currentRemoteIndex = pos;
		}

	}

	private void initDots(int picNum) {
		// With no pages, dots stays null, and onPageSelected checks for that.
		if (picNum < 1) {
			return;
		}
		dots = new ImageView[picNum];
		ll.removeAllViews();
		for (int i = 0; i < picNum; i++) {
			// Each dot is 8 dp square, while the margins are 5 raw pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(getActivity(), 8),
					Utils.dip2px(getActivity(), 8));
			params.setMargins(5, 5, 5, 5);
			ImageView v = new ImageView(getActivity());
			v.setImageResource(R.drawable.dot);
			v.setEnabled(false);
			v.setLayoutParams(params);
			dots[i] = v;
			ll.addView(v);
		}
		// Enables the dot for the current banner page, which is 0 on the first build.
		dots[currentRemoteIndex].setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.btn_to_top:
			mListView.smoothScrollToPosition(0);
			break;
		case R.id.btn_cart:
			Utils.redirect(mContext, CartActivity.class);
			break;
		case R.id.layout_feiliao:
			bundle = new Bundle();
			bundle.putInt("type", 1);
			Utils.redirectAndPrameter(mContext, ProductBrowserActivity.class, bundle);
			break;
		case R.id.layout_nongyao:
			bundle = new Bundle();
			bundle.putInt("type", 2);
			Utils.redirectAndPrameter(mContext, ProductBrowserActivity.class, bundle);
			break;
		case R.id.layout_zhongzi:
			bundle = new Bundle();
			bundle.putInt("type", 3);
			Utils.redirectAndPrameter(mContext, ProductBrowserActivity.class, bundle);
			break;
		case R.id.layout_nongji:
			bundle = new Bundle();
			bundle.putInt("type", 4);
			Utils.redirectAndPrameter(mContext, ProductBrowserActivity.class, bundle);
			break;
		case R.id.layout_nongmo:
			bundle = new Bundle();
			bundle.putInt("type", 5);
			Utils.redirectAndPrameter(mContext, ProductBrowserActivity.class, bundle);
			break;
		case R.id.tv_rexiao:
			// First tab: paging is re-enabled and the saved goods are restored; the empty footer
			// comes back only if the restored list is empty.
			canPull = true;
			tv_rexiao.setCompoundDrawables(null, null, null, line_under);
			tv_changmai.setCompoundDrawables(null, null, null, line_none);
			
			mData.clear();
			mData.addAll(mBackups);
			mAdapter.notifyDataSetChanged();
			mListView.removeFooterView(emptyView);
			if (mData.size() == 0) {
				mListView.addFooterView(emptyView);
			}
			break;
		case R.id.tv_changmai:
			// Second tab: the current goods are saved to mBackups and the list is emptied under
			// the empty footer; canPull false holds off paging until the first tab or a pull
			// restores them.
			canPull = false;
			tv_changmai.setCompoundDrawables(null, null, null, line_under);
			tv_rexiao.setCompoundDrawables(null, null, null, line_none);
			
			mBackups.clear();
			mBackups.addAll(mData);
			mData.clear();
			mListView.removeFooterView(emptyView);
			mListView.addFooterView(emptyView);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.top_btn_right:
			Utils.redirect(mContext, SearchActivity.class);
			break;
		default:
			break;
		}
	}

	private void doQuery() {
		// Requests page mPage of Config.PAGE_SIZE goods.
		ShopApi.getGoodsList(getActivity(), mPage, "", "", "", "", "", Config.PAGE_SIZE, "", new ResponseCallBack<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Ends the pull indicator before either result branch runs.
				mPullToRefreshListView.onRefreshComplete();
				GoodsList goodsListBean = new Gson().fromJson(response.toString(), GoodsList.class);
				if (goodsListBean != null) {
					List<GoodsBean> goodsList = goodsListBean.getGoodsLists();
					if (goodsListBean.getGoodsLists() != null) {
						// A page shorter than PAGE_SIZE is taken as the last one.
						if(goodsList.size() < Config.PAGE_SIZE) {
							mShouldAddPage = false;
						} else {
							mShouldAddPage = true;
						}
						// clearData is used up only when a list arrives, so the old goods stay
						// until replacement data is in hand.
						if (clearData) {
							clearData = false;
							mData.clear();
						}
						mData.addAll(goodsList);
					} else {
						mShouldAddPage = false;
					}
					// The footer is removed before it is re-added so it never appears twice, and
					// it is removed whenever goods exist.
					if (mData.size() == 0) {
						mListView.removeFooterView(emptyView);
						mListView.addFooterView(emptyView);
					} else {
						mListView.removeFooterView(emptyView);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// An unparseable body keeps mData as it is but shows the empty footer and
					// stops paging.
					mListView.removeFooterView(emptyView);
					mListView.addFooterView(emptyView);
					mShouldAddPage = false;
				}
				closeProgressDialog();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				// A failed next page is asked for again at the next scroll to the bottom.
				if (mPage > 0) {
					mPage--;
				}
				// The refresh indicator and progress dialog are closed on failure too, matching
				// the success path.
				mPullToRefreshListView.onRefreshComplete();
				closeProgressDialog();
				String msg = VolleyErrorHelper.getMessage(error);
				AlertUtil.showToast(mContext, msg);
			}
			
			@Override
			public void onLoading() {
				super.onLoading();
				// The dialog opened here is closed in both onResponse and onErrorResponse.
				showProgressDialog("", "加载中...");
			}
			
		});
	}
	
	private void getCartCount() {
		ShopApi.getCartCount(mContext, new ResponseCallBack<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// optInt yields 0 when "count" is absent; the count is stored on AnzApplication,
				// and the badge reads it back from there.
				int count = response.optInt("count");
				AnzApplication.getInstance().setCart_count(count);
				tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));
			}
		});
	}
	
	/**
	 * Reloads from page 0 and replaces the shown goods; EventBus calls this method on the main
	 * thread.
	 */
	public void onEventMainThread(BindEvent event) {
	    mPage = 0;
	    clearData = true;
	    doQuery();
	}
	// 获取listview的滚动位置  
	public int getScrollY() {  
		// Estimates scroll distance by assuming every row has the first visible row's height; e.g.
		// first visible position 3, row height 200 and top -50 give 50 + 600 = 650.
		int height = 0;  
		View c = mListView.getChildAt(0);
		if (c != null) {  
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int top = c.getTop();  
			height = -top + firstVisiblePosition * c.getHeight();
		}  
		return height;
	}
	
	public void setBack2Top(boolean visible ){
		// INVISIBLE hides the button but keeps its space in the layout.
		btn_to_top.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}
}
