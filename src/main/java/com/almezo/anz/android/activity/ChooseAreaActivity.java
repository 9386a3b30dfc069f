/*
 * Walks the user down an area hierarchy one level per screen. Each instance fetches a list of
 * areas from PublicApi and shows it in a list. On tap it either starts a new instance for the next
 * level or, at the town level, broadcasts ACTION_CHOOSE_FINISH. Each chosen area is saved as JSON
 * in DefaultPreference under the key for its level, so the selection is read back from preferences
 * rather than returned as an activity result. Every instance registers a receiver for that
 * broadcast in onCreate and finishes when it arrives, so all open level screens close together;
 * onDestroy unregisters it.
 */
package com.almezo.anz.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.AreaAdapter;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.model.AreaEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class ChooseAreaActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Preference keys under which onItemClick stores the chosen area of each level as JSON;
     * DATA_TOWN is the last one written before the chain closes.
     */
    public static final String DATA_PROVINCE = "DATA_PROVINCE";

    public static final String DATA_CITY = "DATA_CITY";

    public static final String DATA_COUNTY = "DATA_COUNTY";

    public static final String DATA_TOWN = "DATA_TOWN";

    /**
     * Broadcast action sent when a town is picked; every open instance of this activity listens
     * for it and finishes.
     */
    public static final String ACTION_CHOOSE_FINISH = "ACTION_CHOOSE_FINISH";

    /**
     * Level codes passed between instances in REQUEST_PARAM_TYPE; each tap moves one step,
     * province to city to county to town, and no level follows town.
     */
    private static final int REQUEST_AREA_PROVINCE = 0x00;

    private static final int REQUEST_AREA_CITY = 0x01;

    private static final int REQUEST_AREA_COUNTY = 0x02;

    private static final int REQUEST_AREA_TOWN = 0x03;

    /**
     * 请求参数
     */
    private static final String REQUEST_PARAM_TYPE = "REQUEST_PARAM_TYPE";

    /**
     * Extra carrying the parent AreaEntity the user just picked; its geo id scopes the next query,
     * and it is absent on the first screen.
     */
    private static final String REQUEST_PARAM_DATA = "REQUEST_PARAM_DATA";

    /**
     * Backing list shared with mAdapter; it is replaced wholesale on each successful response, so
     * the adapter must be notified after every change.
     */
    private ArrayList<AreaEntity> mData = new ArrayList<AreaEntity>();

    // 回退按钮
    private ImageButton mBackup;

    // 右边按钮
    private ImageButton mRight;

    private ListView mListView;

    private AreaAdapter mAdapter;

    // 当前区域类型
    private int mCurrentType = REQUEST_AREA_PROVINCE;

    // 当前区域
    private AreaEntity mParam = null;

    /**
     * Each level is its own instance with its own receiver, so one broadcast closes all of them at
     * once.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChooseAreaActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_area);
        initHead();

        mListView = (ListView) findViewById(R.id.list_area);
        mAdapter = new AreaAdapter(mContext, mData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();

        // 接收请求参数数据
        mCurrentType = getIntent().getIntExtra(REQUEST_PARAM_TYPE, REQUEST_AREA_PROVINCE);
        AreaEntity data = (AreaEntity) getIntent().getSerializableExtra(REQUEST_PARAM_DATA);
        if (data != null) {
            mParam = data;
        }

        // This registration must be matched by the unregisterReceiver call in onDestroy.
        IntentFilter filter = new IntentFilter(ACTION_CHOOSE_FINISH);
        registerReceiver(mBroadcastReceiver, filter);

        startQuery();
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        mRight.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.choose_address_title);
    }

    private void startQuery() {

        // With a parent, the suffix is "/" plus its geo id, for example geo id 110000 gives
        // "/110000"; with no parent it stays empty and the top-level list is requested.
        String param = "";
        if (mParam != null) {
            param = "/" + mParam.getGeo_id();
        }

        PublicApi.getArea(mContext, param, new ResponseCallBack<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                closeProgressDialog();

                // A null response or a null parse result leaves the old list on screen; only a
                // successful parse replaces mData.
                if (response != null) {
                    Type type = new TypeToken<ArrayList<AreaEntity>>() {
                    }.getType();
                    ArrayList<AreaEntity> list = JsonUtils.fromJson(
                            response.toString(), type);
                    if (list != null) {

                        mData.clear();
                        mData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list keeps its previous content, empty on first load, and only a
                // toast with the helper's message is shown.
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }

            @Override
            public void onLoading() {
                showProgressDialog("", "正在加载...");
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every branch below saves the tapped area under its level's key before moving on, so by
        // the end the four preference keys hold the full chain.
        AreaEntity area = (AreaEntity) mAdapter.getItem(position);
        // For the first three levels this opens a new instance one level deeper with the tapped
        // area as parent; this screen stays on the back stack, so Back returns to it.
        if (mCurrentType == REQUEST_AREA_PROVINCE) {
            Intent intent = new Intent(mContext, ChooseAreaActivity.class);
            intent.putExtra(REQUEST_PARAM_TYPE, REQUEST_AREA_CITY);
            intent.putExtra(REQUEST_PARAM_DATA, area);
            DefaultPreference.putString(mContext, DATA_PROVINCE, JsonUtils.toJson(area));
            startActivity(intent);
        } else if (mCurrentType == REQUEST_AREA_CITY) {
            Intent intent = new Intent(mContext, ChooseAreaActivity.class);
            intent.putExtra(REQUEST_PARAM_TYPE, REQUEST_AREA_COUNTY);
            intent.putExtra(REQUEST_PARAM_DATA, area);
            DefaultPreference.putString(mContext, DATA_CITY, JsonUtils.toJson(area));
            startActivity(intent);
        } else if (mCurrentType == REQUEST_AREA_COUNTY) {
            Intent intent = new Intent(mContext, ChooseAreaActivity.class);
            intent.putExtra(REQUEST_PARAM_TYPE, REQUEST_AREA_TOWN);
            intent.putExtra(REQUEST_PARAM_DATA, area);
            DefaultPreference.putString(mContext, DATA_COUNTY, JsonUtils.toJson(area));
            startActivity(intent);
        } else if (mCurrentType == REQUEST_AREA_TOWN) {
            // At the town level no new screen starts; the broadcast makes every instance,
            // including this one, finish.
            Intent intent = new Intent(ACTION_CHOOSE_FINISH);
            DefaultPreference.putString(mContext, DATA_TOWN, JsonUtils.toJson(area));
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
}
