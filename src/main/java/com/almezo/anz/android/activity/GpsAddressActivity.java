/*
 * Locating starts in onCreate and runs in this order: startLocate makes sure a location permission
 * is granted, then uses a stored fix or registers mLocationListener with a timeout, and each fix
 * goes to onLocated. onLocated starts one geocoder lookup, asynchronous from API 33 and on a
 * worker thread before that. Its result always comes back to the main thread through
 * postAddresses. showAddresses then refills mPois and mAddresses in step. Each failure goes
 * through fail, which clears mWorking so that a tap on the status text starts a new attempt.
 * mDestroyed and onDestroy's handler cleanup stop late callbacks from touching views.
 */
package com.almezo.anz.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.NearbyPoiAdapter;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 描述: 定位地址
 * <p>
 * Finds the device's location (the newest last known fix of the GPS, network or passive
 * provider, otherwise one fresh update), looks up the address there and the places around it
 * with the Geocoder, and lists them. Tapping a row returns
 * {@link AddressEditActivity#CODE_FINISH_GPSADDRESSACTIVITY} as the result code with the
 * extras ADDRESS, ADDRESS_DETAIL, LATITUDE, LONGITUDE, PROVINCE, CITY, DISTRICT and STREET,
 * and closes the screen.
 */
public class GpsAddressActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** String: province, city, district and street joined by spaces. */
    public static final String EXTRA_ADDRESS = "ADDRESS";
    /** String: street, number and place name. */
    public static final String EXTRA_ADDRESS_DETAIL = "ADDRESS_DETAIL";
    /** double */
    public static final String EXTRA_LATITUDE = "LATITUDE";
    /** double */
    public static final String EXTRA_LONGITUDE = "LONGITUDE";
    /**
     * These four string extras are filled in onItemClick from firstNonEmpty, so each may be empty
     * but is never null.
     */
    public static final String EXTRA_PROVINCE = "PROVINCE";
    public static final String EXTRA_CITY = "CITY";
    public static final String EXTRA_DISTRICT = "DISTRICT";
    public static final String EXTRA_STREET = "STREET";

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 0x0A02;
    // How many addresses the Geocoder is asked for.
    private static final int MAX_RESULTS = 10;
    // How long to wait for a fresh fix when no last known location exists.
    private static final long LOCATION_TIMEOUT = 30 * 1000;

    private ImageButton mBackup;
    private ImageButton mRight;
    private TextView mStatus;
    private ListView mListView;
    /**
     * Built over mPois; showAddresses refills that list and then calls notifyDataSetChanged.
     */
    private NearbyPoiAdapter mAdapter;

    // Rows shown by the adapter, and the address each row came from, at the same positions.
    private final ArrayList<PoiInfo> mPois = new ArrayList<PoiInfo>();
    /**
     * Entries are only added in pairs in showAddresses, and null addresses are skipped for both
     * lists, so a list row position indexes this list directly.
     */
    private final ArrayList<Address> mAddresses = new ArrayList<Address>();

    /**
     * May be null if the system service is missing, which startLocate checks before using it.
     */
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;
    /**
     * The fix last passed to onLocated; onItemClick takes its coordinates when the chosen address
     * has none.
     */
    private Location mLocation;
    /**
     * Set once permission and the manager check pass, and cleared by fail or when rows are shown;
     * while it is set, tapping the status text does nothing.
     */
    private boolean mWorking = false;
    /**
     * Set first in onDestroy so that a fix or geocoder result arriving later is dropped instead of
     * updating views.
     */
    private boolean mDestroyed = false;
    /**
     * Runs the timeout and delivers geocoder results on the main thread; onDestroy removes
     * everything still queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The first non-null fix from any registered provider calls stopUpdates, which unregisters
     * this listener from every provider and cancels the timeout, so later fixes do not start
     * another lookup.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                stopUpdates();
                onLocated(location);
            }
        }

        // The status and provider callbacks do nothing: a provider switched off while waiting is
        // only noticed when mTimeout fires.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Posted LOCATION_TIMEOUT (30 000 ms) after fresh updates were requested, and cancelled by
     * stopUpdates if a fix comes first.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
            fail("定位失败，点击重试");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_gps_address);
        initHead();

        mStatus = (TextView) findViewById(R.id.gps_address_status);
        mStatus.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.gps_address_list);
        mAdapter = new NearbyPoiAdapter(mContext, mPois);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(this, Locale.getDefault());
        // The first attempt starts at once; later attempts come from status taps or the permission
        // callback.
        startLocate();
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        mRight.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.top_title)).setText("定位地址");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.gps_address_status:
                // A failed attempt can be started again by tapping its message.
                if (!mWorking && mPois.isEmpty()) {
                    // Skipped while mWorking is true or once rows are listed, so a running lookup
                    // is not started a second time.
                    startLocate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Either permission counts as granted, so with coarse only, a GPS call may throw
     * SecurityException; startLocate and getLastKnownLocation catch and log it.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission it asks and returns; onRequestPermissionsResult calls it again. It then
     * takes a stored fix if one exists, else registers for live fixes, else fails.
     */
    private void startLocate() {
        if (!hasLocationPermission()) {
            showStatus("正在请求定位权限...");
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            // mWorking stays unchanged here; the permission callback decides what happens next.
            return;
        }
        if (mLocationManager == null) {
            fail("无法定位，点击重试");
            return;
        }
        mWorking = true;
        showStatus("正在定位...");

        // A stored fix of any age is used at once, with no wait for a fresh one.
        Location last = getLastKnownLocation();
        if (last != null) {
            onLocated(last);
            return;
        }

        // No stored fix: ask each enabled provider for a fresh one and take the first that comes.
        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    // Zero minimum time and distance ask for fixes as soon as they come, and the
                    // main looper makes the listener run on the UI thread.
                    mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener,
                            Looper.getMainLooper());
                    // Counts only providers whose registration did not throw, so a failed provider
                    // cannot arm the timeout by itself.
                    requested = true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // the device has no such provider
            }
        }
        if (requested) {
            // The timeout is armed only when at least one provider was registered.
            mHandler.postDelayed(mTimeout, LOCATION_TIMEOUT);
        } else {
            // Reached when neither provider is enabled or each registration threw.
            fail("定位服务未开启，请打开定位后点击重试");
        }
    }

    /**
     * The newest last known fix of the GPS, network and passive providers, or null.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // The strict comparison keeps the newest fix: a GPS fix at time 1000 and a network
                // fix at 5000 give the network fix, and on equal times the earlier provider in the
                // array wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // the device has no such provider
            }
        }
        return best;
    }

    /**
     * Called from the listener, the timeout and onDestroy; removing a listener that is not
     * registered just repeats the calls.
     */
    private void stopUpdates() {
        mHandler.removeCallbacks(mTimeout);
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes either the stored fix or the first fresh one, keeps it for onItemClick, and when a
     * geocoder is present starts one lookup that reports through postAddresses.
     */
    private void onLocated(Location location) {
        // A fix that arrives after onDestroy is ignored.
        if (mDestroyed) {
            return;
        }
        mLocation = location;
        showStatus("正在获取地址...");
        // With no geocoding service on the device there is nothing to ask, so the attempt ends at
        // once with a message that can be tapped to retry.
        if (!Geocoder.isPresent()) {
            fail("无法获取地址，点击重试");
            return;
        }
        // Copied into final locals so the anonymous listener and thread below can use them.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final Geocoder geocoder = mGeocoder;
        if (Build.VERSION.SDK_INT >= 33) {
            // Which thread the listener runs on is not assumed, so both outcomes go to the main
            // thread through postAddresses.
            geocoder.getFromLocation(latitude, longitude, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(@NonNull final List<Address> addresses) {
                    postAddresses(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    // An error is passed on as null, which showAddresses turns into the not-found
                    // message.
                    postAddresses(null);
                }
            });
        } else {
            // The blocking lookup runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays null when the lookup throws, so an error takes the same not-found
                    // path.
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(latitude, longitude, MAX_RESULTS);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    postAddresses(addresses);
                }
            }, "GpsAddressGeocoder").start();
        }
    }

    /**
     * Hands the result, null included, to showAddresses on the main thread, because the caller may
     * be a worker thread.
     */
    private void postAddresses(final List<Address> addresses) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showAddresses(addresses);
            }
        });
    }

    /**
     * Replaces the earlier rows each time, so a retry never adds rows to a stale list.
     */
    private void showAddresses(List<Address> addresses) {
        if (mDestroyed) {
            return;
        }
        mPois.clear();
        mAddresses.clear();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address == null) {
                    continue;
                }
                PoiInfo poi = new PoiInfo();
                poi.name = placeName(address);
                poi.address = fullAddress(address);
                mPois.add(poi);
                mAddresses.add(address);
            }
        }
        mAdapter.notifyDataSetChanged();
        // An empty result, including a null one, leaves the list as it was and shows a message
        // that can be tapped to retry.
        if (mPois.isEmpty()) {
            fail("未找到附近地址，点击重试");
        } else {
            mWorking = false;
            // The status text is hidden here, so it cannot take taps while rows are shown.
            mStatus.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void showStatus(String text) {
        mStatus.setText(text);
        mStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing mWorking here is what lets onClick restart locating from the message.
     */
    private void fail(String text) {
        mWorking = false;
        showStatus(text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Permission is checked again rather than read from grantResults, so granting either
            // the fine or the coarse permission is enough.
            if (hasLocationPermission()) {
                startLocate();
            } else {
                fail("没有定位权限，点击重试");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Also covers an empty mAddresses, so the get(0) below only runs when at least one address
        // exists.
        if (position < 0 || position >= mAddresses.size()) {
            return;
        }
        Address address = mAddresses.get(position);
        // The first address is the most precise one; its parts fill those the picked one lacks.
        Address first = mAddresses.get(0);

        String province = firstNonEmpty(address.getAdminArea(), first.getAdminArea());
        // City falls back in order: the picked locality, the picked sub-admin area, the first
        // address's locality, then its sub-admin area, and "" if all are empty.
        String city = firstNonEmpty(address.getLocality(), address.getSubAdminArea(),
                first.getLocality(), first.getSubAdminArea());
        String district = firstNonEmpty(address.getSubLocality(), first.getSubLocality());
        String street = firstNonEmpty(address.getThoroughfare(), first.getThoroughfare());

        // Uses the address's own coordinates, else the located fix, else 0.
        double latitude = address.hasLatitude() ? address.getLatitude()
                : (mLocation != null ? mLocation.getLatitude() : 0);
        double longitude = address.hasLongitude() ? address.getLongitude()
                : (mLocation != null ? mLocation.getLongitude() : 0);

        Intent data = new Intent();
        // join skips empty parts, so province "A", city "", district "C" and street "D" give "A C
        // D".
        data.putExtra(EXTRA_ADDRESS, join(" ", province, city, district, street));
        data.putExtra(EXTRA_ADDRESS_DETAIL, detailAddress(address));
        data.putExtra(EXTRA_LATITUDE, latitude);
        data.putExtra(EXTRA_LONGITUDE, longitude);
        data.putExtra(EXTRA_PROVINCE, province);
        data.putExtra(EXTRA_CITY, city);
        data.putExtra(EXTRA_DISTRICT, district);
        data.putExtra(EXTRA_STREET, street);
        // The caller tells this result apart from others by the result code, so the code and the
        // extra keys must stay in step with the caller.
        setResult(AddressEditActivity.CODE_FINISH_GPSADDRESSACTIVITY, data);
        finish();
    }

    /**
     * The place's own name, else its street, else its first address line.
     */
    private static String placeName(Address address) {
        // Street and number are joined with no separator, so an empty feature name with street "X"
        // and number "5" gives "X5"; all parts empty give "".
        return firstNonEmpty(address.getFeatureName(),
                join("", address.getThoroughfare(), address.getSubThoroughfare()),
                address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
    }

    /**
     * The address lines joined, else the parts from province to number.
     */
    private static String fullAddress(Address address) {
        StringBuilder lines = new StringBuilder();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop then does not
        // run and the fallback below is used.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                if (lines.length() > 0) {
                    lines.append(' ');
                }
                lines.append(line);
            }
        }
        if (lines.length() > 0) {
            return lines.toString();
        }
        // The fallback joins the parts with no separator and skips the empty ones.
        return join("", address.getAdminArea(), address.getLocality(), address.getSubLocality(),
                address.getThoroughfare(), address.getSubThoroughfare());
    }

    /**
     * Street and number (or, without a street, the first address line) followed by the place
     * name when that is not already part of them, e.g. "中关街" + "8号" + "科技大厦" gives
     * "中关街8号科技大厦".
     */
    private static String detailAddress(Address address) {
        // join never returns null, so the contains call below works even when every part is empty.
        String detail = join("", address.getThoroughfare(), address.getSubThoroughfare());
        if (TextUtils.isEmpty(detail) && address.getMaxAddressLineIndex() >= 0
                && !TextUtils.isEmpty(address.getAddressLine(0))) {
            detail = address.getAddressLine(0);
        }
        String name = address.getFeatureName();
        // The name is appended only when it is not already part of the text: street "X", number
        // "8" and feature name "8" stay "X8".
        if (!TextUtils.isEmpty(name) && !detail.contains(name)) {
            detail = detail + name;
        }
        return detail;
    }

    /**
     * Returns "" rather than null when every value is null or empty, so callers can concatenate
     * and compare results without a null check.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Null and empty parts are skipped, and the separator goes only between kept parts, so ("-",
     * "a", null, "b") gives "a-b".
     */
    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        // Set before the cleanup so that a worker-thread result posted after this point still
        // finds mDestroyed true in showAddresses.
        mDestroyed = true;
        stopUpdates();
        // Removes every pending post, both the timeout and any queued geocoder result.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
