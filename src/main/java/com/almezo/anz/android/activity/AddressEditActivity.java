/*
 * Lets the user create a delivery address, or edit one passed in as the address_info extra, and
 * submits it through UserApi. The area can come from ChooseAreaActivity, whose picks for province,
 * city, county and town arrive by broadcast and are read back from default preferences. It can
 * also come from GpsAddressActivity, whose result supplies coordinates and place names. A later
 * area pick zeroes the coordinates, and a GPS result with non-zero coordinates overrides every
 * area field, so the most recent source decides what is sent. Saving validates the form, builds a
 * parameter map and calls addAddress or updateAddress; success closes the screen and failure shows
 * the error message.
 */
package com.almezo.anz.android.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.android.library.utils.StringUtil;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.AreaEntity;
import com.almezo.anz.android.model.BuyerAddressEntity;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.widget.LineEditText;
import com.almezo.anz.android.widget.LineTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class AddressEditActivity extends BaseActivity implements OnClickListener {
	// 标题栏
	private ImageButton mBackup;
	private ImageButton mRight;
	private LineEditText mName;
	private LineEditText mPhone;
	private LineTextView mArea;
	private LineEditText mAddress;
	private Button mSave;
	/**
	 * Stays true unless a non-null address_info extra is found, and decides whether saving calls
	 * add() or edit().
	 */
	private boolean mIsAdd = true;
	private BuyerAddressEntity mBuyerAddressEntity;
	/**
	 * onActivityResult compares this value with the result code, not the request code, before it
	 * accepts a GPS pick.
	 */
	public static final int CODE_FINISH_GPSADDRESSACTIVITY = 0x0A01;
	/**
	 * Zero means no GPS position; add() and edit() send coordinates only when both latitude and
	 * longitude are non-zero.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	private String mProvince;
	private String mCity;
	private String mDistrict;
	private String mStreet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_address_edit);
		initHead();
		mName = (LineEditText) findViewById(R.id.address_receive_name);
		mPhone = (LineEditText) findViewById(R.id.address_receive_phone);
		mPhone.getEditText().setInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_CLASS_NUMBER);
		mArea = (LineTextView) findViewById(R.id.address_receive_area);
		mAddress = (LineEditText) findViewById(R.id.address_receive_address);
		mArea.setOnClickListener(this);
		mSave = (Button) findViewById(R.id.address_save);
		mSave.setOnClickListener(this);
		findViewById(R.id.btn_address_gps).setOnClickListener(this);
		IntentFilter filter = new IntentFilter(ChooseAreaActivity.ACTION_CHOOSE_FINISH);
		// Registered here and unregistered in onDestroy; it fires when ACTION_CHOOSE_FINISH is
		// broadcast.
		registerReceiver(mBroadcastReceiver, filter);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mBuyerAddressEntity = (BuyerAddressEntity) bundle.getSerializable("address_info");
			if (mBuyerAddressEntity != null) {
				mIsAdd = false;
				mName.setText(mBuyerAddressEntity.getName());
				mPhone.setText(mBuyerAddressEntity.getPhone());
				// The area text joins the four stored names with spaces, while the area entity
				// fields stay null, so edit() falls back to the stored ids and names unless the
				// user picks again.
				mArea.setText(mBuyerAddressEntity.getProvince_name() + " " + mBuyerAddressEntity.getCity_name() + " " + mBuyerAddressEntity.getCounty_name() + " "
						+ mBuyerAddressEntity.getTown_name());
				mAddress.setText(mBuyerAddressEntity.getAddress());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode; the request code 0 used when launching the GPS screen is
		// not checked.
		switch (resultCode) {
			case CODE_FINISH_GPSADDRESSACTIVITY:
				if (data != null) {
					// These names are sent only if both coordinates below come back non-zero;
					// otherwise the chosen area entities or stored values are used.
					mArea.setText(data.getStringExtra(GpsAddressActivity.EXTRA_ADDRESS));
					mAddress.setText(data.getStringExtra(GpsAddressActivity.EXTRA_ADDRESS_DETAIL));
					mLatitude = data.getDoubleExtra(GpsAddressActivity.EXTRA_LATITUDE, 0);
					mLongitude = data.getDoubleExtra(GpsAddressActivity.EXTRA_LONGITUDE, 0);
					mProvince = data.getStringExtra(GpsAddressActivity.EXTRA_PROVINCE);
					mCity = data.getStringExtra(GpsAddressActivity.EXTRA_CITY);
					mDistrict = data.getStringExtra(GpsAddressActivity.EXTRA_DISTRICT);
					mStreet = data.getStringExtra(GpsAddressActivity.EXTRA_STREET);

				}
				break;
		}
	}

	private void initHead() {
		mBackup = (ImageButton) findViewById(R.id.top_btn_left);
		mRight = (ImageButton) findViewById(R.id.top_btn_right);
		mBackup.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		TextView mTitle = (TextView) findViewById(R.id.top_title);
		mTitle.setText(R.string.add_edit_address_title);
	}

	/**
	 * The TargetApi annotation covers the startActivityForResult overload that takes a Bundle of
	 * options, which the platform added in API 16.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_btn_left:
				finish();
				break;
			case R.id.address_save:
				doSavAction();
				break;
			case R.id.address_receive_area:
				startChooseActivity();
				break;
			case R.id.btn_address_gps:
				Intent intent = new Intent(this, GpsAddressActivity.class);
				Bundle bundle = new Bundle();
				startActivityForResult(intent, 0, bundle);
				// These fields are cleared right after launching, while the result arrives later
				// through onActivityResult, so a cancelled GPS pick leaves no earlier coordinates
				// to be sent.
				mLatitude = 0;
				mLongitude = 0;
				mProvince = "";
				mCity = "";
				mDistrict = "";
				mStreet = "";
				break;
		}
	}

	private void doSavAction() {
		// All four fields must be non-empty before the phone number is checked at all.
		if (TextUtils.isEmpty(mName.getText()) || TextUtils.isEmpty(mPhone.getText()) || TextUtils.isEmpty(mArea.getText()) || TextUtils.isEmpty(mAddress.getText())) {
			AlertUtil.showToast(mContext, mContext.getString(R.string.toast_msg_write_all));
		} else if (mPhone.getText().length() < 11 || !StringUtil.isMobileNo(mPhone.getText())) {
			AlertUtil.showToast(mContext, "请输入11位手机号码");
		} else {
			if (mIsAdd) {
				add();
			} else {
				edit();
			}
		}
	}

	/**
	 * Builds the request only from what is present: empty text fields and null area levels are
	 * left out, so there is no fallback for region keys here as there is in edit().
	 */
	private void add() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(mName.getText())) {
			params.put("name", mName.getText());
		}
		if (!TextUtils.isEmpty(mPhone.getText())) {
			params.put("phone", mPhone.getText());
		}
		if (province != null) {
			params.put("province_id", province.getGeo_id());
			params.put("province_name", province.getGeo_name());
		}
		if (city != null) {
			params.put("city_id", city.getGeo_id());
			params.put("city_name", city.getGeo_name());
		}
		if (county != null) {
			params.put("county_id", county.getGeo_id());
			params.put("county_name", county.getGeo_name());
		}
		if (town != null) {
			params.put("town_id", town.getGeo_id());
			params.put("town_name", town.getGeo_name());
		}
		if (!TextUtils.isEmpty(mAddress.getText())) {
			params.put("address", mAddress.getText());
		}
		// A GPS position overrides the picked area: ids go out as 0 with the names from
		// GpsAddressActivity, replacing anything already put under the same keys above.
		if (mLatitude != 0 && mLongitude != 0) {
			params.put("latitude", mLatitude);
			params.put("longtitude", mLongitude);
			params.put("province_id", 0);
			params.put("province_name", mProvince);
			params.put("city_id", 0);
			params.put("city_name", mCity);
			params.put("county_id", 0);
			params.put("county_name", mDistrict);
			params.put("town_id", 0);
			params.put("town_name", mStreet);
		}
		// onLoading shows the progress dialog, and both outcomes close it before finishing or
		// showing the error text from VolleyErrorHelper.
		UserApi.addAddress(mContext, params, new ResponseCallBack<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				finish();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				String msg = VolleyErrorHelper.getMessage(error);
				AlertUtil.showToast(mContext, msg);
			}

			@Override
			public void onLoading() {
				showProgressDialog("", "正在提交...");
			}
		});
	}

	/**
	 * Unlike add(), each area level without a new pick falls back to the id and name on
	 * mBuyerAddressEntity, which is non-null whenever mIsAdd is false.
	 */
	private void edit() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(mName.getText())) {
			params.put("name", mName.getText());
		}
		if (!TextUtils.isEmpty(mPhone.getText())) {
			params.put("phone", mPhone.getText());
		}
		if (province != null) {
			params.put("province_id", province.getGeo_id());
			params.put("province_name", province.getGeo_name());
		} else {
			params.put("province_id", mBuyerAddressEntity.getProvince_id());
			params.put("province_name", mBuyerAddressEntity.getProvince_name());
		}
		if (city != null) {
			params.put("city_id", city.getGeo_id());
			params.put("city_name", city.getGeo_name());
		} else {
			params.put("city_id", mBuyerAddressEntity.getCity_id());
			params.put("city_name", mBuyerAddressEntity.getCity_name());
		}
		if (county != null) {
			params.put("county_id", county.getGeo_id());
			params.put("county_name", county.getGeo_name());
		} else {
			params.put("county_id", mBuyerAddressEntity.getCounty_id());
			params.put("county_name", mBuyerAddressEntity.getCounty_name());
		}
		if (town != null) {
			params.put("town_id", town.getGeo_id());
			params.put("town_name", town.getGeo_name());
		} else {
			params.put("town_id", mBuyerAddressEntity.getTown_id());
			params.put("town_name", mBuyerAddressEntity.getTown_name());
		}
		if (!TextUtils.isEmpty(mAddress.getText())) {
			params.put("address", mAddress.getText());
		}
		if (mLatitude != 0 && mLongitude != 0) {
			params.put("latitude", mLatitude);
			params.put("longtitude", mLongitude);
			params.put("province_id", 0);
			params.put("province_name", mProvince);
			params.put("city_id", 0);
			params.put("city_name", mCity);
			params.put("county_id", 0);
			params.put("county_name", mDistrict);
			params.put("town_id", 0);
			params.put("town_name", mStreet);
		}
		// The id of the original entity selects which address record the server updates.
		UserApi.updateAddress(mContext, mBuyerAddressEntity.getId(), params, new ResponseCallBack<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				finish();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				String msg = VolleyErrorHelper.getMessage(error);
				AlertUtil.showToast(mContext, msg);
			}

			@Override
			public void onLoading() {
				showProgressDialog("", "正在提交...");
			}
		});
	}

	private void startChooseActivity() {
		// The chosen area comes back through mBroadcastReceiver when ACTION_CHOOSE_FINISH arrives,
		// not through onActivityResult.
		Utils.redirect(mContext, ChooseAreaActivity.class);
	}

	/**
	 * These hold the latest area picks and stay null until the first broadcast; a level that is
	 * null is skipped both in the area text and in the request.
	 */
	private AreaEntity province;
	private AreaEntity city;
	private AreaEntity county;
	private AreaEntity town;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each level is read as JSON from default preferences under the keys
			// ChooseAreaActivity defines, not from the extras of the broadcast intent.
			province = JsonUtils.fromJson(DefaultPreference.getString(mContext, ChooseAreaActivity.DATA_PROVINCE), AreaEntity.class);
			city = JsonUtils.fromJson(DefaultPreference.getString(mContext, ChooseAreaActivity.DATA_CITY), AreaEntity.class);
			county = JsonUtils.fromJson(DefaultPreference.getString(mContext, ChooseAreaActivity.DATA_COUNTY), AreaEntity.class);
			town = JsonUtils.fromJson(DefaultPreference.getString(mContext, ChooseAreaActivity.DATA_TOWN), AreaEntity.class);
			// Zeroing the coordinates lets this pick win over an earlier GPS result when saving;
			// the GPS names stay in their fields but are no longer sent.
			mLatitude = 0;
			mLongitude = 0;
			// Example: with only province, city and county set, the text is the three names, each
			// followed by a space; a town name is appended with no trailing space.
			StringBuffer area = new StringBuffer();
			if (province != null) {
				area.append(province.getGeo_name() + " ");
			}
			if (city != null) {
				area.append(city.getGeo_name() + " ");
			}
			if (county != null) {
				area.append(county.getGeo_name() + " ");
			}
			if (town != null) {
				area.append(town.getGeo_name());
			}
			mArea.setText(area.toString());
		}
	};

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate, so the receiver is not left registered
		// after this screen is destroyed.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
