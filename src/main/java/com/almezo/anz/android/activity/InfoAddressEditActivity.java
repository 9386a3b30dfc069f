/*
 * Lets the user edit and save a profile of name, ID number, annual sales, nickname, area, address
 * and two photos. onCreate fills the form from the locally stored user entity and shows the saved
 * photo URLs through ImageLoader, honouring a Wi-Fi-only preference. The area is picked in
 * ChooseAreaActivity, which signals back by broadcast; the receiver then reads the chosen levels
 * from preferences. Picked photos are compressed, previewed and uploaded at once, keeping the
 * returned URLs. Saving sends every field in one UserApi.update call. The receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.almezo.anz.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.android.library.utils.PictureActivityUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.AreaEntity;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.widget.LineEditText;
import com.almezo.anz.android.widget.LineSpinner;
import com.almezo.anz.android.widget.LineTextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One onClick handles every clickable view by switching on its id, and the sales spinner reports
 * its selection to this activity through the item-selected callbacks.
 */
public class InfoAddressEditActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private LineEditText mName;

	private LineEditText mId;

	private LineSpinner mMoney;

	private LineEditText mNickName;

	private LineTextView mArea;

	private LineEditText mAddress;

	private Button mSave;

	private ImageButton mBackup;

	private ImageButton mRight;

	private ImageView mImageId;

	private ImageView mImageBusiness;

	/**
	 * Set in onClick just before the picker opens and read later in showPic, since the picture
	 * result arrives asynchronously; it decides which ImageView and which upload call receive the
	 * photo.
	 */
	private boolean mIsForId = true;

	/**
	 * Starts empty and is overwritten by the stored user's URL in onCreate and by the upload
	 * response; save sends it only when non-empty.
	 */
	private String mIdUrl = "";

	private String mBusinessUrl = "";

	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Read from the launching intent with a default of false; it selects the title text and
	 * whether a successful save opens MainActivity before finishing.
	 */
	private boolean first_info;

	/**
	 * These four stay null until the area broadcast arrives, so a save made without choosing an
	 * area again sends no area ids or names, even though mArea shows the stored names.
	 */
	private AreaEntity province;

	private AreaEntity city;

	private AreaEntity county;

	private AreaEntity town;

	/**
	 * Holds the text of the selected spinner item and is kept current by onItemSelected and
	 * onNothingSelected; doSavAction requires it to be non-empty.
	 */
	private String mMoneyValue = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_info_address_edit);

		// Must be read before initHead, which picks the title from it.
		first_info = getIntent().getBooleanExtra("first_info", false);

		initHead();

		mName = (LineEditText) findViewById(R.id.info_edit_address_name);
		mId = (LineEditText) findViewById(R.id.info_edit_address_id);
		mId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		mMoney = (LineSpinner) findViewById(R.id.info_edit_address_money);
		mNickName = (LineEditText) findViewById(R.id.info_edit_address_nickname);
		mArea = (LineTextView) findViewById(R.id.info_edit_address_area);
		mAddress = (LineEditText) findViewById(R.id.info_edit_address_address);

		mArea.setOnClickListener(this);

		mSave = (Button) findViewById(R.id.info_edit_address_save);
		mSave.setOnClickListener(this);

		// The adapter must be set before setSpinnerItemSelectedByValue runs below, because that
		// method matches the stored value against these item strings.
		String[] items = getResources().getStringArray(R.array.turnover_items);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		mMoney.getSpinner().setAdapter(adapter);
		mMoney.getSpinner().setOnItemSelectedListener(this);

		mImageId = (ImageView) findViewById(R.id.info_edit_image_id_pic);
		mImageBusiness = (ImageView) findViewById(R.id.info_edit_image_business_pic);
		mImageId.setOnClickListener(this);
		mImageBusiness.setOnClickListener(this);
		// Images are cached in memory and on disk; RGB_565 stores 2 bytes per pixel instead of 4.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		UserEntity userEntity = UserApi.getLocalUserEntity(mContext);
		if (userEntity != null) {
			if (!TextUtils.isEmpty(userEntity.getName())) {
				mName.setText(userEntity.getName());
			}
			if (!TextUtils.isEmpty(userEntity.getId_card())) {
				mId.setText(userEntity.getId_card());
			}

			// If the stored value matches no item, the selection is left unchanged and the spinner
			// keeps its default item.
			if (!TextUtils.isEmpty(userEntity.getAnnual_sales())) {
				setSpinnerItemSelectedByValue(mMoney.getSpinner(),
						userEntity.getAnnual_sales());
			}

			if (!TextUtils.isEmpty(userEntity.getNickname())) {
				mNickName.setText(userEntity.getNickname());
			}

			if (!TextUtils.isEmpty(userEntity.getProvince_name())) {
				mArea.setText(userEntity.getProvince_name() + " "
						+ userEntity.getCity_name() + " "
						+ userEntity.getCounty_name() + " "
						+ userEntity.getTown_name());
			}

			if (!TextUtils.isEmpty(userEntity.getAddress())) {
				mAddress.setText(userEntity.getAddress());
			}

			mIdUrl = userEntity.getId_card_url();
			if (!TextUtils.isEmpty(mIdUrl)) {
				// With the Wi-Fi-only preference on, the saved image loads only while on Wi-Fi;
				// with it off, it always loads.
				if (DefaultPreference.getBoolean(mContext,
						Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
					if (Utils.getNetworkTypeIsWifi(mContext)) {
						if (mDisplayImageOptions != null) {
							ImageLoader.getInstance().displayImage(mIdUrl,
									mImageId, mDisplayImageOptions);
						}
					}
				} else if (mDisplayImageOptions != null) {
					ImageLoader.getInstance().displayImage(mIdUrl, mImageId,
							mDisplayImageOptions);
				}
			}

			mBusinessUrl = userEntity.getBusiness_license_url();
			if (!TextUtils.isEmpty(mBusinessUrl)) {
				if (DefaultPreference.getBoolean(mContext,
						Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
					if (Utils.getNetworkTypeIsWifi(mContext)) {
						if (mDisplayImageOptions != null) {
							ImageLoader.getInstance().displayImage(
									mBusinessUrl, mImageBusiness,
									mDisplayImageOptions);
						}
					}
				} else if (mDisplayImageOptions != null) {
					ImageLoader.getInstance().displayImage(mBusinessUrl,
							mImageBusiness, mDisplayImageOptions);
				}
			}
		}

		// Listens for the area chooser's finish action; mBroadcastReceiver turns it into the four
		// area fields and the area text.
		IntentFilter filter = new IntentFilter(ChooseAreaActivity.ACTION_CHOOSE_FINISH);
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void initHead() {
		mBackup = (ImageButton) findViewById(R.id.top_btn_left);
		mRight = (ImageButton) findViewById(R.id.top_btn_right);

		mBackup.setOnClickListener(this);
		// This screen uses only the left header button, which closes it.
		mRight.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.top_title);
		if (first_info){
			title.setText("零售商信息");
		}else {
			title.setText(R.string.user_info_title_edit);
		}
	}

	/**
	 * Linear search comparing each adapter item's toString with value and selecting the first
	 * match with animation. value must be non-null because value.equals is called on it; the
	 * caller guards this with TextUtils.isEmpty.
	 */
	private static void setSpinnerItemSelectedByValue(Spinner spinner,
			String value) {
		SpinnerAdapter apsAdapter = spinner.getAdapter(); // 得到SpinnerAdapter对象
		int count = apsAdapter.getCount();
		for (int i = 0; i < count; i++) { // 循环判断并设置默认选中项
			if (value.equals(apsAdapter.getItem(i).toString())) {
				spinner.setSelection(i, true); // 默认选中项
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_btn_left:
			finish();
			break;
		case R.id.info_edit_image_id_pic:
			// The flag must be set before the picker opens, because showPic reads it once the
			// picture result returns.
			mIsForId = true;
			PictureActivityUtil.doPickPhotoAction(InfoAddressEditActivity.this);
			break;
		case R.id.info_edit_image_business_pic:
			mIsForId = false;
			PictureActivityUtil.doPickPhotoAction(InfoAddressEditActivity.this);
			break;
		case R.id.info_edit_address_save:
			doSavAction();
			break;
		case R.id.info_edit_address_area:
			// The chosen area comes back through mBroadcastReceiver, not through onActivityResult.
			Utils.redirect(mContext, ChooseAreaActivity.class);
			break;
		}
	}

	private void doSavAction() {
		// All six inputs must be non-empty, otherwise a single toast asks the user to fill
		// everything in.
		if (!TextUtils.isEmpty(mName.getText())
				&& !TextUtils.isEmpty(mId.getText())
				&& !TextUtils.isEmpty(mMoneyValue)
				&& !TextUtils.isEmpty(mNickName.getText())
				&& !TextUtils.isEmpty(mArea.getText())
				&& !TextUtils.isEmpty(mAddress.getText())) {
			// Only IDs shorter than 18 characters are rejected; for example 17 characters stops
			// here, while 19 passes.
			if(mId.getText().length()<18){
				AlertUtil.showToast(mContext,"请输入18位身份证号码");
				return;
			}
			HashMap<String, String> hashMap = new HashMap<>();

			if (!TextUtils.isEmpty(mName.getText())){
				hashMap.put("name", mName.getText());
			}
			if (!TextUtils.isEmpty(mId.getText())) {
				hashMap.put("id_card", mId.getText());
			}
			if (!TextUtils.isEmpty(mMoneyValue)) {
				hashMap.put("annual_sales", mMoneyValue);
			}
			if (!TextUtils.isEmpty(mNickName.getText())) {
				hashMap.put("nickname", mNickName.getText());
			}
			// Area ids and names are added only for levels chosen in this session; see the
			// province field.
			if (province != null) {
				hashMap.put("province_id", String.valueOf(province.getGeo_id()));
				hashMap.put("province_name", province.getGeo_name());
			}
			if (city != null) {
				hashMap.put("city_id", String.valueOf(city.getGeo_id()));
				hashMap.put("city_name", city.getGeo_name());
			}
			if (county != null) {
				hashMap.put("county_id", String.valueOf(county.getGeo_id()));
				hashMap.put("county_name", county.getGeo_name());
			}
			if (town != null) {
				hashMap.put("town_id", String.valueOf(town.getGeo_id()));
				hashMap.put("town_name", town.getGeo_name());
			}
			if (!TextUtils.isEmpty(mAddress.getText())) {
				hashMap.put("address", mAddress.getText());
			}
			if (!TextUtils.isEmpty(mIdUrl)) {
				hashMap.put("id_card_url", mIdUrl);
			}
			if (!TextUtils.isEmpty(mBusinessUrl)) {
				hashMap.put("business_license_url", mBusinessUrl);
			}
			// onLoading shows the progress dialog and both outcomes close it. On success, when
			// first_info is set, MainActivity is started with CLEAR_TOP, so the activities above
			// an existing MainActivity instance are cleared; this screen then finishes. On error
			// the message is shown and the form stays open.
			UserApi.update(mContext, hashMap,
					new ResponseCallBack<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							closeProgressDialog();
							if(first_info){
								Intent intent = new Intent(mContext, MainActivity.class);
								intent.setAction("action.shop");
						    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	startActivity(intent);
							}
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

		} else {
			AlertUtil.showToast(mContext,
					mContext.getString(R.string.toast_msg_write_all));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed picker results are ignored. A capture is compressed from the fixed
		// target path, a gallery pick from the path resolved out of the intent; both pass the
		// compressed path to showPic.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case PictureActivityUtil.REQUEST_CODE_CAPTURE:
					new PictureActivityUtil(this).startCrompressImageTask(PictureActivityUtil.CAPTURE_IMAGE_TARGET_PATH, 120, new PictureActivityUtil.ICompressResult() {
						@Override
						public void onSuccus(String compressPath) {
							showPic(compressPath);
						}
					});
					break;
				case PictureActivityUtil.REQUEST_CODE_PICK:
					String compressPath = PictureActivityUtil.getPickPhotoPath(this, intent);
					new PictureActivityUtil(this).startCrompressImageTask(compressPath, 120, new PictureActivityUtil.ICompressResult() {
						@Override
						public void onSuccus(String compressPath) {
							showPic(compressPath);
						}
					});
					break;
				default:
					break;
			}


		}

	}

	// 显示选中的图片并上传
	private void showPic(String cropPath) {
		// An empty path means the picture could not be obtained, so nothing is previewed or
		// uploaded.
		if (TextUtils.isEmpty(cropPath)) {
			AlertUtil.showToast(InfoAddressEditActivity.this, "获取图片失败！");
			return;
		} else {
			File picFile = new File(cropPath);
			if (mIsForId) {
				// The preview is shown before the upload finishes and stays even if the upload
				// fails; in that case mIdUrl keeps its previous value.
				mImageId.setImageURI(Uri.fromFile(picFile));
				UserApi.uploadIdImg(mContext, cropPath,
						new ResponseCallBack<String>() {

							@Override
							public void onResponse(String result) {
								if (!TextUtils.isEmpty(result)) {
									AlertUtil.showToast(mContext, "图片上传成功");
									HashMap<String, String> hashMap = JsonUtils
											.fromJson(
													result,
													new TypeToken<HashMap<String, String>>() {
													}.getType());
									if (hashMap != null) {
										// The response is parsed as a flat string map, and only
										// its id_pic_url key becomes the new ID image URL.
										mIdUrl = hashMap.get("id_pic_url");
									}
								} else {
									AlertUtil.showToast(mContext, "图片上传失败");
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								String msg = VolleyErrorHelper.getMessage(error);
								AlertUtil.showToast(mContext, msg);
							}
						});
			} else {
				mImageBusiness.setImageURI(Uri.fromFile(picFile));
				UserApi.uploadBusinessImg(mContext, cropPath, new ResponseCallBack<String>() {

							@Override
							public void onResponse(String result) {
								if (!TextUtils.isEmpty(result)) {
									AlertUtil.showToast(mContext, "图片上传成功");
									HashMap<String, String> hashMap = JsonUtils
											.fromJson(
													result,
													new TypeToken<HashMap<String, String>>() {
													}.getType());
									if (hashMap != null) {
										// Same flow as the ID branch, but the URL is taken from
										// the business_pic_url key.
										mBusinessUrl = hashMap
												.get("business_pic_url");
									}
								} else {
									AlertUtil.showToast(mContext, "图片上传失败");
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

	/**
	 * Posts one image file as multipart/form-data over HttpURLConnection. params[0] is the request
	 * URL and params[1] the file path. The URL is compared with Config.UPLOAD_ID_CARD to choose
	 * both the form field name and the URL field to update.
	 */
	private class ImageUploadTask extends AsyncTask<String, Integer, String> {

		private String end = "\r\n";

		private String twoHyphens = "--";

		/**
		 * Used in the Content-Type header and in every part delimiter, so both must stay in step.
		 */
		private String boundary = "*****";

		private String requestUrl = "";

		@Override
		protected void onPreExecute() {
			showProgressDialog("", "正在上传图片");

		}

		@Override
		protected void onPostExecute(String result) {
			closeProgressDialog();
			// doInBackground returns null on any exception, so every failure ends in the failure
			// toast.
			if (!TextUtils.isEmpty(result)) {
				AlertUtil.showToast(mContext, "图片上传成功");
				HashMap<String, String> hashMap = JsonUtils
						.fromJson(
								result,
								new TypeToken<HashMap<String, String>>() {
								}.getType());
				if (requestUrl.equals(Config.UPLOAD_ID_CARD)) {
					mIdUrl = hashMap.get("id_pic_url");
				} else {
					mBusinessUrl = hashMap.get("business_pic_url");
				}
			} else {
				AlertUtil.showToast(mContext, "图片上传失败");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field so onPostExecute, on the UI thread, can tell which URL field to
			// update.
			requestUrl = params[0];
			String filePath = params[1];
			String result = null;
			try {
				URL url = new URL(requestUrl);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");

				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				DataOutputStream ds = new DataOutputStream(
						con.getOutputStream());
				// Body layout: "--boundary" CRLF, part headers, a blank line, the file bytes,
				// CRLF, then "--boundary--" CRLF.
				ds.writeBytes(twoHyphens + boundary + end);
				if (requestUrl.equals(Config.UPLOAD_ID_CARD)) {
					// The filename is the text after the last '/'; for example "/sdcard/pic/a.png"
					// gives "a.png", and a path without '/' gives index -1 + 1 = 0, so the whole
					// path is used.
					ds.writeBytes("Content-Disposition: form-data; "
							+ "name=\"id_pic\";filename=\""
							+ filePath
									.substring(filePath.lastIndexOf("/") + 1)
							+ "\"" + end);
				} else {
					ds.writeBytes("Content-Disposition: form-data; "
							+ "name=\"business_pic\";filename=\""
							+ filePath
									.substring(filePath.lastIndexOf("/") + 1)
							+ "\"" + end);
				}
				ds.writeBytes("Content-Type: image/png" + end);
				ds.writeBytes(end);
				FileInputStream fStream = new FileInputStream(filePath);
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				// Copies the file into the request in chunks of up to 1024 bytes.
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
				/* close streams */
				fStream.close();
				ds.flush();
				InputStream is = con.getInputStream();
				int ch;
				StringBuffer b = new StringBuffer();
				// Each response byte is appended as one char, then the text is trimmed.
				while ((ch = is.read()) != -1) {
					b.append((char) ch);
				}
				ds.close();
				result = b.toString().trim();
			} catch (Exception e) {
			}
			return result;
		}

	}

	/**
	 * Parses the four area levels that the chooser stored as JSON in preferences. The text joins
	 * the non-null names with spaces: province and city only give "P C " with a trailing space,
	 * and all four give "P C D T".
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			province = JsonUtils.fromJson(
					DefaultPreference.getString(mContext,
							ChooseAreaActivity.DATA_PROVINCE), AreaEntity.class);
			city = JsonUtils.fromJson(
					DefaultPreference.getString(mContext,
							ChooseAreaActivity.DATA_CITY), AreaEntity.class);
			county = JsonUtils.fromJson(
					DefaultPreference.getString(mContext,
					ChooseAreaActivity.DATA_COUNTY), AreaEntity.class);
			town = JsonUtils.fromJson(
					DefaultPreference.getString(mContext,
					ChooseAreaActivity.DATA_TOWN), AreaEntity.class);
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
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Stores the item's text, the same string that setSpinnerItemSelectedByValue matches
		// against.
		mMoneyValue = adapterView.getItemAtPosition(position).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		// Clearing the value makes doSavAction refuse to save until an item is chosen.
		mMoneyValue = "";
	}

}
