/*
 * Holds the endpoints of the buyer-side server API, each built by appending a path to BASEURL. It
 * also holds preference keys and integer codes for update downloads, order operations, payment
 * types, order and payment status, remark types and paging. Several constants share the same URL
 * string, so the constant a caller picks only names the intended use.
 */
package com.almezo.anz.android;

import com.almezo.android.library.base.BaseConfig;

public class Config extends BaseConfig {
	/**
	 * Every endpoint below is built from this base, so changing it moves all requests at once.
	 */
	public static final String BASEURL = "http://203.0.113.10:8083/api/v2.0.1";
	/**
	 * Ends with a slash so an address id can be appended; UPDATE_ADDRESS holds exactly the same
	 * string.
	 */
	public static final String DELETE_ADDRESS =BASEURL+"/buyer/address/";
	public static final String UPDATE_ADDRESS =BASEURL+"/buyer/address/";
	/**
	 * Same string as GET_ADDRESS and GET_ADDRESSES, without the trailing slash, so it names the
	 * address collection rather than one entry.
	 */
	public static final String ADD_ADDRESS =BASEURL+"/buyer/address";
	//买家第一次进来完善信息
	public static final String PERFECT =BASEURL+"/buyer";
	//买家修改或上传身份证、执业证书
	public static final String UPDATE =BASEURL+"/buyer/update";
	//默认地址
	public static final String SET_DEFAULT_ADDRESS =BASEURL+"/buyer/address/default/";
	//地址信息
	public static final String GET_ADDRESS =BASEURL+"/buyer/address";
	//获取地址列表
	public static final String GET_ADDRESSES =BASEURL+"/buyer/address";
	/** 购物车 */
	public static final String CART = BASEURL+"/buyer/cart";
	/** 购物车商品数量 */
	public static final String CART_COUNT = BASEURL+"/buyer/cart/skuCount";
	//查看购物车里的商品（按供应商分类）
	public static final String GET_CART_SELLER =BASEURL+"/buyer/cart/sellerInfo";
	//获取供应商信息
	public static final String GET_SELLER =BASEURL+"/buyer/seller";
	//获取支付结果、支付方式
	public static final String GET_PAYMENT =BASEURL+"/buyer/order/pay";
	//查看订单商品信息
	public static final String GET_ORDER =BASEURL+"/buyer/order/";
	//操作订单
	public static final String OPERATE_ORDER =BASEURL+"/buyer/order";
	//获取首页总数量
	public static final String GET_TOTAL =BASEURL+"/buyer/total";
	//获取订单支付方式
	public static final String GET_ORDER_PAY_TYPE =BASEURL+"/buyer/order/pay";
	//获取商品类别
	public static final String GET_GOODS_CATEGORY =BASEURL+"/buyer/goods/category";
	//获取商品列表
	public static final String GET_GOODS_LIST =BASEURL+"/buyer/goods";
	//获取订单列表
	public static final String GET_ORDERS =BASEURL+"/buyer/order";
	//获取总订单数量
	public static final String TOTAL =BASEURL+"/buyer/total";
	/**
	 * Sits directly under BASEURL, outside the /buyer prefix, like the login, registration, code
	 * and password paths further down.
	 */
	public static final String CHANGE_PWD =BASEURL+"/update_pwd";
	//绑定设备
	public static final String BIND =BASEURL+"/buyer/bind";
	//查看信用信息
	public static final String GET_CREDITINFO =BASEURL+"/buyer/credit";
	//查看授信客户数和订单数
	public static final String GET_CREDITCOUNT =BASEURL+"/buyer/credit/creditCount";
	//城市列表
	public static final String GET_GEO =BASEURL+"/geo";
	/**
	 * Names a .ftl page path under the API base instead of a /buyer resource.
	 */
	public static final String USE_INSTRUCTION =BASEURL+"/help_center.ftl";
	/**新闻列表 */
	public static final String GET_NEWS_LIST=BASEURL+"/buyer/news";
	/**新闻分类 */
	public static final String GET_NEWS_TYPE=BASEURL+"/buyer/news/type";
	/**新闻detail */
	public static final String GET_NEWS_DETAIL=BASEURL+"/buyer/news/";


	/**登录 */
	public static final String LOGIN = BASEURL+"/login";
	public static final String REGISTER = BASEURL+"/register";
	public static final String GET_VERSION = BASEURL+"/buyer/app";
	public static final String UPLOAD_ID_CARD = BASEURL+"/buyer/upload/user";
	public static final String UPLOAD_BUSINESS = BASEURL+"/buyer/upload/business";
	public static final String SEND_CODE = BASEURL+"/send/code";
	public static final String CHECK_CODES = BASEURL+"/check_code";
	public static final String RESET_PWD=BASEURL+"/reset_pwd";
	public static final String GETUSER=BASEURL+"/user";
	public static final String LOGOUT=BASEURL+"/logout";

	/** 请求成功状态码 */
	public static final int STATUS_SUCCESS = 200;

//更新相关常量
	public static final String KEY_WIFI_AUTO_UPDATE = "key_wifi_auto_update";
	public static final String KEY_UPDATE_REFERENCE = "key_update_reference";
	/**
	 * Unlike the lower-case key values beside it, this value is upper-case, so lookups must go
	 * through the constant rather than a retyped string.
	 */
	public static final String KEY_UPDATE_DOWNLOAD_URL = "KEY_UPDATE_DOWNLOAD_URL";

	public static final String KEY_WIFI_DOWNLOAD_IMAGE = "key_wifi_download_image";

	public static final String UPDATE_DOWNLOAD_OPERATE_TYPE = "UPDATE_DOWNLOAD_OPERATE_TYPE";

	/**
	 * Update download operation codes run 0 to 2: start, cancel and complete.
	 */
	public static final int UPDATE_DOWNLOAD_OPERATE_STRAT = 0;

	public static final int UPDATE_DOWNLOAD_OPERATE_CANCEL = 1;
	public static final int UPDATE_DOWNLOAD_OPERATE_COMPLETE = 2;
	/** 订单操作类型 */
	/*选择支付方式*/
	public static final int OPERATE_ORDER_TYPE_PAYTYPE = 0;
	/*银行转帐*/
	public static final int OPERATE_ORDER_TYPE_BANK = 1;
	/*已付款*/
	public static final int OPERATE_ORDER_TYPE_PAYED = 2;
	/*发货*/
	public static final int OPERATE_ORDER_TYPE_SHIP = 3;
	/*取消*/
	public static final int OPERATE_ORDER_TYPE_CANCEL = 4;
	/*再次购买*/
	public static final int OPERATE_ORDER_TYPE_BUY_AGAIN = 5;
	/** 支付方式 */
	public static final int PAY_TYPE_BANK = 1;
	/**
	 * Payment type codes run 1 to 4; no payment type uses 0.
	 */
	public static final int PAY_TYPE_SHIP = 2;
	public static final int PAY_TYPE_CREDIT = 3;
	public static final int PAY_TYPE_ONLINE = 4;

	/**
	 * The value -1 lies outside the 0 to 4 range of the order status codes below, so it can never
	 * equal a real status.
	 */
	public static final int ORDER_DEFAULT_STATUS = -1;
	/*已取消*/
	public static final int ORDER_STATUS_CANCEL = 0;
	/*待付款*/
	public static final int ORDER_STATUS_CREATE = 1;
	/*待发货*/
	public static final int ORDER_STATUS_UNFILLED = 2;
	/*已发货*/
	public static final int ORDER_STATUS_SHIPPED = 3;
	/*已完成*/
	public static final int ORDER_STATUS_FINISH = 4;


	/* 付款状态 */
	public static final int PAY_STATUS_CANCEL = 0;
	/**
	 * Payment status codes 0 to 3 form a separate scale from order status; for example, 0 is both
	 * ORDER_STATUS_CANCEL and PAY_STATUS_CANCEL.
	 */
	public static final int PAY_STATUS_UNPAYED = 1;
	public static final int PAY_STATUS_UNCONFIRMED = 2;
	public static final int PAY_STATUS_PAYED = 3;

	/* 备注类型 */
	public static final int ORDER_REMARK_TYPE_SHIP = 1;
	/**
	 * Only remark types 1 and 3 are defined here; no constant uses 2.
	 */
	public static final int ORDER_REMARK_TYPE_QRDER = 3;

	public static final int KEY_ORDER_GOODS_ITEM_HEIGHT = 75;
	/**
	 * Number of items to request per page.
	 */
	public static final int PAGE_SIZE = 10;

}
