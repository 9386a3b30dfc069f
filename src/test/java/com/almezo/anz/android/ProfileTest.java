/*
 * Robolectric tests that drive the buyer's shipping-address and profile screens against the stub
 * server, checking both what the screens show and what the server stored, read back through Peek.
 * Each test signs in a buyer, walks from the main activity's user tab into a screen, and follows
 * each started intent by building the next activity from nextStarted. Results from child screens
 * are handed back by hand with receiveResult. The DeviceGeocoder shadow and the shadowed
 * LocationManager take the place of the device's location stack; a @Before method empties the
 * geocoder's list and disables both providers, so each location test turns on only what it needs.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.android.library.utils.PictureActivityUtil;
import com.almezo.anz.android.activity.AddressEditActivity;
import com.almezo.anz.android.activity.BindActivity;
import com.almezo.anz.android.activity.ChooseAreaActivity;
import com.almezo.anz.android.activity.GpsAddressActivity;
import com.almezo.anz.android.activity.ImageShowerActivity;
import com.almezo.anz.android.activity.InfoAddressEditActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.ShippingAddressActivity;
import com.almezo.anz.android.activity.UserInfoActivity;
import com.almezo.anz.android.model.BuyerAddressEntity;
import com.almezo.anz.android.widget.LineEditText;
import com.almezo.anz.android.widget.LineSpinner;
import com.almezo.anz.android.widget.LineTextView;
import com.almezo.anz.android.widget.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.Peek;
import stubserver.Store;
import stubserver.StubServer;

/** Shipping addresses, area picker, address from location, profile view and edit. */
@Config(shadows = ProfileTest.DeviceGeocoder.class)
public class ProfileTest extends BuyerScreenTest {

    /** Opens the address list from the user tab, loaded. */
    private static ActivityController<ShippingAddressActivity> addressList(Activity main) {
        // The address entry sits on the user tab, so the bottom-bar tab is tapped first. setup()
        // runs create, start and resume, which starts the list's load from the server.
        tap(main.findViewById(R.id.layout_botttom_fouth));
        click(main, R.id.user_shipping_address);
        ActivityController<ShippingAddressActivity> c = Robolectric.buildActivity(ShippingAddressActivity.class,
                nextStarted(main)).setup();
        // Waiting for a seeded name to appear shows the asynchronous load has been rendered; later
        // row lookups by name depend on it.
        waitFor(() -> textView(root(c.get()), "李秀兰") != null);
        return c;
    }

    /**
     * Scans the server's address list for PHONE and returns the record with this id, or null when
     * none matches; tests use that null to confirm a delete reached the server.
     */
    private static Store.Address serverAddress(long id) {
        for (Store.Address a : Peek.addresses(PHONE)) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** Picks the four levels on the area screens the asking screen opens; returns those screens. */
    private static List<ChooseAreaActivity> pickArea(Activity asker, int areaView, String... names) {
        // Clicking the area field starts the first level, and each level starts the next one
        // itself. That is why `from` moves to the level just tapped: nextStarted must read the
        // intent that this screen started. With four names, four screens are started and returned
        // in order.
        click(asker, areaView);
        Activity from = asker;
        List<ChooseAreaActivity> levels = new ArrayList<>();
        for (String name : names) {
            ChooseAreaActivity level = start(nextStarted(from));
            levels.add(level);
            // Each level fills its rows asynchronously, so the name must be present before tapping
            // it.
            waitFor(() -> textView(root(level), name) != null);
            tapRow(root(level), name);
            from = level;
        }
        return levels;
    }

    // ---------------------------------------------------------------- shipping addresses

    @Test
    public void addressListShowsTheAddressesAndOpensTheEditScreen() {
        ShippingAddressActivity list = addressList(signInBuyer(PHONE)).get();
        // The first seeded address is the default one, so only its checkbox is checked.
        View zhang = row(root(list), "张明远");
        assertEquals("幸福柳路18号明远农资店", text(zhang, R.id.list_address_item_address));
        assertTrue(((CheckBox) zhang.findViewById(R.id.list_address_item_default)).isChecked());
        assertFalse(((CheckBox) row(root(list), "李秀兰").findViewById(R.id.list_address_item_default)).isChecked());
        tapRow(root(list), "李秀兰"); // not picking: a tap does nothing
        assertFalse(list.isFinishing());

        // The top-right button opens the edit screen with no extras at all, which puts it in add
        // mode.
        click(list, R.id.top_btn_right);
        Intent add = nextStarted(list);
        assertEquals(AddressEditActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getExtras());

        // The edit icon asks for confirmation first. Confirming passes the whole entity under
        // "address_info", and its id is 2, the server id of the second seeded address.
        tap(row(root(list), "李秀兰").findViewById(R.id.list_address_item_edit));
        assertEquals("是否编辑该收货地址？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        tapDialogButton("编辑");
        BuyerAddressEntity edited = (BuyerAddressEntity) nextStarted(list).getSerializableExtra("address_info");
        assertEquals(2, edited.getId());
    }

    @Test
    public void addressDefaultAndDeleteChangeTheServer() {
        ShippingAddressActivity list = addressList(signInBuyer(PHONE)).get();
        // Ticking the second address's default box makes the server move the default flag: it is
        // set on id 2 and cleared on id 1, so only one address is the default.
        CheckBox li = row(root(list), "李秀兰").findViewById(R.id.list_address_item_default);
        tap(li);
        waitFor(() -> serverAddress(2).isdefault && !serverAddress(1).isdefault);
        // The first row's checkbox clears only after the list reflects the change, so this waits
        // instead of asserting at once.
        waitFor(() -> !((CheckBox) row(root(list), "张明远").findViewById(R.id.list_address_item_default)).isChecked());

        tap(row(root(list), "张明远").findViewById(R.id.list_address_item_delete));
        assertEquals("确定删除该收货地址吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Cancelling the delete dialog sends nothing, so the server still holds both seeded
        // addresses.
        tapDialogButton("取消");
        assertEquals(2, Peek.addresses(PHONE).size());
        tap(row(root(list), "张明远").findViewById(R.id.list_address_item_delete));
        // Confirming removes both the row and the server record for id 1.
        tapDialogButton("删除");
        waitFor(() -> textView(root(list), "张明远") == null);
        assertNull(serverAddress(1));
    }

    // ---------------------------------------------------------------- add or edit an address, area picker

    @Test
    public void addressAddWithTheAreaPickedLevelByLevel() {
        ActivityController<ShippingAddressActivity> c = addressList(signInBuyer(PHONE));
        click(c.get(), R.id.top_btn_right);
        AddressEditActivity edit = start(nextStarted(c.get()));
        click(edit, R.id.btn_address_gps); // a located place, then the area picked by hand: the hand-picked area is saved
        // The located place is delivered by hand, with CODE_FINISH_GPSADDRESSACTIVITY as the
        // result code and the coordinates and city as extras, the same shape the location screen
        // returns.
        shadowOf(edit).receiveResult(nextStarted(edit), AddressEditActivity.CODE_FINISH_GPSADDRESSACTIVITY,
                new Intent().putExtra("LATITUDE", 36.8812).putExtra("LONGITUDE", 118.7365).putExtra("CITY", "潍坊市"));
        type(edit, R.id.address_receive_name, "王建国");
        type(edit, R.id.address_receive_phone, "13953600123");
        type(edit, R.id.address_receive_address, "农圣东街12号");
        // Every level finishes after its pick, which the loop below checks; this is how the picker
        // unwinds back to the edit screen.
        List<ChooseAreaActivity> levels = pickArea(edit, R.id.address_receive_area, "山东省", "潍坊市", "寿光市", "圣城街道");
        for (ChooseAreaActivity level : levels) {
            assertTrue(level.isFinishing());
        }
        // The area field joins the four picked names with single spaces.
        assertEquals("山东省 潍坊市 寿光市 圣城街道", ((LineTextView) edit.findViewById(R.id.address_receive_area)).getText());

        click(edit, R.id.address_save);
        waitFor(edit::isFinishing);
        // Index 2 is the third entry, the one just added after the two seeded addresses.
        Store.Address added = Peek.addresses(PHONE).get(2);
        assertEquals("王建国", added.name);
        assertEquals("13953600123", added.phone);
        assertEquals("农圣东街12号", added.address);
        // The ids saved come from the picked levels, not from the earlier located place, so
        // picking by hand overrides the location's area.
        assertEquals(Long.valueOf(370700), added.city_id);
        assertEquals("寿光市", added.county_name);
        assertEquals(Long.valueOf(370783001), added.town_id);
        // Pausing and resuming the list makes it load again, so the new address shows without
        // reopening the screen.
        c.pause().resume();
        waitFor(() -> textView(root(c.get()), "王建国") != null);
    }

    @Test
    public void addressEditChecksTheFieldsThenUpdates() {
        ActivityController<ShippingAddressActivity> c = addressList(signInBuyer(PHONE));
        ShippingAddressActivity list = c.get();
        tap(row(root(list), "李秀兰").findViewById(R.id.list_address_item_edit));
        tapDialogButton("编辑");
        AddressEditActivity edit = start(nextStarted(list));
        // In edit mode the fields are filled from the passed entity, area names included.
        assertEquals("山东省 济南市 章丘区 明水街道", ((LineTextView) edit.findViewById(R.id.address_receive_area)).getText());
        assertEquals("13605310088", ((LineEditText) edit.findViewById(R.id.address_receive_phone)).getText());

        // Validation runs in order. An empty name gives the "fill in everything" message. A
        // 10-digit phone gives the 11-digit message. So does an 11-digit number starting with 12,
        // so the check is about more than length.
        type(edit, R.id.address_receive_name, "");
        click(edit, R.id.address_save);
        assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.address_receive_name, "李秀芝");
        type(edit, R.id.address_receive_phone, "1360531008");
        click(edit, R.id.address_save);
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.address_receive_phone, "12345678901");
        click(edit, R.id.address_save);
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        // A refused save neither finishes the screen nor changes the server record.
        assertFalse(edit.isFinishing());
        assertEquals("李秀兰", serverAddress(2).name);

        type(edit, R.id.address_receive_phone, "13605310099");
        click(edit, R.id.address_save);
        waitFor(edit::isFinishing);
        Store.Address a = serverAddress(2);
        assertEquals("李秀芝", a.name);
        assertEquals("13605310099", a.phone);
        // The area was not picked again, so the county id and town name keep the values loaded
        // from the entity.
        assertEquals(Long.valueOf(370114), a.county_id);
        assertEquals("明水街道", a.town_name);
        c.pause().resume();
        waitFor(() -> textView(root(list), "李秀芝") != null);
    }

    // ---------------------------------------------------------------- address from location

    /** The device's geocoding service: answers every reverse lookup with the addresses set here. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Shared static list, cleared before each test. Tests add places in the order the screen
         * should list them.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();

        /**
         * Reporting the geocoder as present lets the app go ahead with reverse lookups.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a copy of the first min(maxResults, size) places, whatever the coordinates.
            // With two places and maxResults 10 both come back; with an empty list the result is
            // empty, which the screen shows as "no nearby address".
            return new ArrayList<>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
            // The listener overload answers at once, on the calling thread, with the same list as
            // the blocking overload.
            listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
        }
    }

    private static Address place(String street, String number, String name, double lat, double lon) {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea("山东省");
        a.setLocality("潍坊市");
        a.setSubLocality("寿光市");
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setFeatureName(name);
        a.setAddressLine(0, "山东省潍坊市寿光市" + street + number);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /**
     * A network-provider fix at the given coordinates, stamped with the current time.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The shadow of the application's LocationManager, used to switch providers and to supply
     * fixes.
     */
    private static ShadowLocationManager locationService() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * JUnit runs this before every test in the class, so no earlier test's places or providers
     * carry over into the next one.
     */
    @Before
    public void deviceWithoutLocation() {
        DeviceGeocoder.ADDRESSES.clear();
        locationService().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationService().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The address screen in add mode, opened from the list. */
    private static AddressEditActivity newAddress() {
        // Opens the list, then taps the top-right button, so the returned screen is in add mode.
        ShippingAddressActivity list = addressList(signInBuyer(PHONE)).get();
        click(list, R.id.top_btn_right);
        return start(nextStarted(list));
    }

    @Test
    public void gpsPlaceFillsTheAddressAndSavingSendsItsCoordinates() {
        // Permission granted, network provider on, a stored last-known fix and two nearby places:
        // the screen can list places without waiting for a new fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationService().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationService().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(36.8812, 118.7365));
        DeviceGeocoder.ADDRESSES.add(place("农圣东街", "12号", "丰收农业服务站", 36.8812, 118.7365));
        DeviceGeocoder.ADDRESSES.add(place("圣城街", "1233号", "寿光市人民医院", 36.8790, 118.7402));

        AddressEditActivity edit = newAddress();
        click(edit, R.id.btn_address_gps);
        Intent locate = nextStarted(edit);
        GpsAddressActivity gps = start(locate);
        // The second place's row shows its address line; its name is the row label.
        waitFor(() -> textView(root(gps), "寿光市人民医院") != null);
        assertEquals("山东省潍坊市寿光市圣城街1233号", text(row(root(gps), "寿光市人民医院"), R.id.list_poi_item_address));
        tapRow(root(gps), "寿光市人民医院");
        // Tapping a place finishes the screen with CODE_FINISH_GPSADDRESSACTIVITY as the result
        // code, not RESULT_OK.
        assertTrue(gps.isFinishing());
        assertEquals(AddressEditActivity.CODE_FINISH_GPSADDRESSACTIVITY, shadowOf(gps).getResultCode());
        // Robolectric does not pass results between activities, so the captured code and intent
        // are handed to the edit screen.
        shadowOf(edit).receiveResult(locate, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
        // The area takes province, city, county and the place's street. The address field is
        // street, number and feature name joined together.
        assertEquals("山东省 潍坊市 寿光市 圣城街", ((LineTextView) edit.findViewById(R.id.address_receive_area)).getText());
        assertEquals("圣城街1233号寿光市人民医院", ((LineEditText) edit.findViewById(R.id.address_receive_address)).getText());

        type(edit, R.id.address_receive_name, "王建国");
        type(edit, R.id.address_receive_phone, "13953600123");
        click(edit, R.id.address_save);
        waitFor(edit::isFinishing);
        Store.Address added = Peek.addresses(PHONE).get(2);
        // The saved coordinates are the picked place's (36.8790, 118.7402), not the device fix's
        // (36.8812, 118.7365).
        assertEquals(36.8790, added.latitude, 1e-9);
        assertEquals(118.7402, added.longtitude, 1e-9);
        assertEquals("潍坊市", added.city_name);
        assertEquals("圣城街", added.town_name);
        // An area taken from a place carries names only, so the province id stays null while the
        // city name is set.
        assertNull(added.province_id);
        assertEquals("圣城街1233号寿光市人民医院", added.address);
    }

    @Test
    public void gpsWaitsForAFreshFixWhenNoneIsStored() {
        // Only the GPS provider is on and no fix is stored, so the screen must wait for a live
        // update.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationService().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DeviceGeocoder.ADDRESSES.add(place("农圣东街", "12号", "丰收农业服务站", 36.8812, 118.7365));
        GpsAddressActivity gps = Robolectric.setupActivity(GpsAddressActivity.class);
        // The status line shows the locating text until a fix arrives.
        assertEquals("正在定位...", text(root(gps), R.id.gps_address_status));
        Location here = fix(36.8812, 118.7365);
        here.setProvider(LocationManager.GPS_PROVIDER);
        // The simulated fix is tagged with the GPS provider so it reaches a listener registered
        // for that provider.
        locationService().simulateLocation(here);
        waitFor(() -> textView(root(gps), "丰收农业服务站") != null);
        // Once places are listed, the status line is hidden.
        assertEquals(View.GONE, gps.findViewById(R.id.gps_address_status).getVisibility());
    }

    @Test
    public void gpsFailuresAreShownAndATapRetries() {
        GpsAddressActivity gps = Robolectric.setupActivity(GpsAddressActivity.class);
        // With no permission granted, the screen requests it on start. The answer denies both
        // requested entries, which shows the no-permission message.
        ShadowActivity.PermissionsRequest asked = shadowOf(gps).getLastRequestedPermission();
        gps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("没有定位权限，点击重试", text(root(gps), R.id.gps_address_status));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each tap on the status line retries from the start. With the permission now granted, the
        // next failure is that no provider is enabled.
        click(gps, R.id.gps_address_status);
        assertEquals("定位服务未开启，请打开定位后点击重试", text(root(gps), R.id.gps_address_status));

        locationService().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationService().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(36.8812, 118.7365));
        click(gps, R.id.gps_address_status);
        // The fix is found, but the geocoder list is still empty, so the "no address found"
        // message appears after the asynchronous lookup.
        waitFor(() -> "未找到附近地址，点击重试".equals(text(root(gps), R.id.gps_address_status)));

        DeviceGeocoder.ADDRESSES.add(place("农圣东街", "12号", "丰收农业服务站", 36.8812, 118.7365));
        // Adding a place and tapping again finally fills the list.
        click(gps, R.id.gps_address_status);
        waitFor(() -> textView(root(gps), "丰收农业服务站") != null);
    }

    // ---------------------------------------------------------------- profile and its edit

    private static String line(View root, int id) {
        // Reads the text of a LineTextView by id under the given root.
        return ((LineTextView) root.findViewById(id)).getText();
    }

    /** The buyer tab of the profile, opened from the user tab, loaded. */
    private static ActivityController<UserInfoActivity> profile(Activity main) {
        // Same path as the address list, via the profile entry; the wait on a non-empty name shows
        // the profile has loaded.
        tap(main.findViewById(R.id.layout_botttom_fouth));
        click(main, R.id.user_info);
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(main)).setup();
        waitFor(() -> line(root(c.get()), R.id.buyer_address_name).length() > 0);
        return c;
    }

    @Test
    public void profileShowsTheBuyerAndAPhotoOpensZoomable() {
        UserInfoActivity info = profile(signInBuyer(PHONE)).get();
        View r = root(info);
        assertEquals("张明远", line(r, R.id.buyer_address_name));
        assertEquals("370112198506152318", line(r, R.id.buyer_address_id));
        assertEquals("50万-100万元", line(r, R.id.buyer_address_money));
        assertEquals("明远农资店", line(r, R.id.buyer_address_nickname));
        assertEquals("山东省 济南市 历城区 王舍人街道", line(r, R.id.buyer_address_area));
        assertEquals("幸福柳路18号", line(r, R.id.buyer_address_address));
        ImageView thumb = info.findViewById(R.id.buyer_address_image_id_pic);
        // The thumbnail is downloaded from the server, so the wait ends once a bitmap is set.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

        tap(thumb);
        Intent big = nextStarted(info);
        assertEquals(ImageShowerActivity.class.getName(), big.getComponent().getClassName());
        // The full-size URL is the stub server's base URL plus the stored file path.
        assertEquals(server.baseUrl() + "/files/img/idcard-1.png", big.getStringExtra(ImageShowerActivity.KEY_SHOW_BIG_IMAGE_URL));
        ImageShowerActivity shower = start(big);
        PhotoView photo = shower.findViewById(R.id.shower_image);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // Each double tap toggles the zoom, 1 to 2 and back to 1.
        doubleTap(photo);
        assertEquals(2f, photo.getScale(), 0.01f);
        doubleTap(photo);
        assertEquals(1f, photo.getScale(), 0.01f);
    }

    private static void doubleTap(View v) {
        // All four events share the down time t and are offset by 0, 60, 160 and 220 ms. That
        // leaves 100 ms between the first up and the second down, inside a double-tap window.
        // Events land at the view's centre, so the view must already be laid out.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {0, 60, 160, 220};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + times[i], actions[i], x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Flushes the main looper so the gesture's scale change is applied before the caller reads
        // it.
        idle();
    }

    /** Plays the camera or the gallery: a small picture in a file. */
    private static File picture(String path) throws Exception {
        // Creates the parent folders, then writes a solid 64×48 image as a PNG to the given path.
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 160, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the photo, chooses "拍照" or "从相册选择" and returns the intent started for a result. */
    private static ShadowActivity.IntentForResult choosePhoto(Activity edit, int photoId, String choice) {
        // Clicking the photo opens a chooser dialog; tapping an option starts an activity for a
        // result. The assert fails the test if no such start happened.
        click(edit, photoId);
        Dialog chooser = dialog();
        tapRow(chooser.getWindow().getDecorView(), choice);
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertTrue(started != null);
        return started;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image files: the camera's, the compressed one and the upload
    public void profileEditUploadsBothPhotosAndSavesTheNewValues() throws Exception {
        ActivityController<UserInfoActivity> infoController = profile(signInBuyer(PHONE));
        UserInfoActivity info = infoController.get();
        click(info, R.id.top_btn_right);
        InfoAddressEditActivity edit = start(nextStarted(info));
        assertEquals("编辑个人信息", text(root(edit), R.id.top_title));
        assertEquals("张明远", ((LineEditText) edit.findViewById(R.id.info_edit_address_name)).getText());
        Spinner turnover = ((LineSpinner) edit.findViewById(R.id.info_edit_address_money)).getSpinner();
        assertEquals("50万-100万元", turnover.getSelectedItem());
        assertEquals("山东省 济南市 历城区 王舍人街道", line(root(edit), R.id.info_edit_address_area));

        ShadowActivity.IntentForResult camera = choosePhoto(edit, R.id.info_edit_image_id_pic, "拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera uses request code 168 and the gallery 169; the screen tells the two results
        // apart by these codes.
        assertEquals(168, camera.requestCode);
        // The image is written to the camera's target path before the result arrives, because a
        // camera result carries no data and the screen reads that file.
        picture(PictureActivityUtil.CAPTURE_IMAGE_TARGET_PATH);
        // Resetting toasts means toast() can only see this upload's message.
        ShadowToast.reset();
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("图片上传成功", toast());
        assertTrue(((ImageView) edit.findViewById(R.id.info_edit_image_id_pic)).getDrawable() instanceof BitmapDrawable);
        // The upload is done once the server log names an id-card file and Peek reports bytes for
        // it.
        waitFor(() -> uploaded("idcard") != null && Peek.upload(uploaded("idcard")).length > 0);

        ShadowActivity.IntentForResult gallery = choosePhoto(edit, R.id.info_edit_image_business_pic, "从相册选择");
        assertEquals(169, gallery.requestCode);
        File picked = picture(edit.getCacheDir() + "/gallery/licence.png");
        ShadowToast.reset();
        // A gallery result carries the picked file's URI as its data.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("图片上传成功", toast());
        waitFor(() -> uploaded("license") != null);

        type(edit, R.id.info_edit_address_nickname, "明远农资二店");
        // Spinner index 3 is stored as the matching turnover text, checked below.
        turnover.setSelection(3);
        pickArea(edit, R.id.info_edit_address_area, "山东省", "潍坊市", "青州市", "王府街道");
        click(edit, R.id.info_edit_address_save);
        waitFor(edit::isFinishing);
        Store.User u = Peek.user(PHONE);
        assertEquals("明远农资二店", u.nickname);
        assertEquals("100万-500万元", u.annual_sales);
        assertEquals(Long.valueOf(370781), u.county_id);
        assertEquals("王府街道", u.town_name);
        // The profile stores exactly the paths the server logged for each upload.
        assertEquals(uploaded("idcard"), u.id_card_url);
        assertEquals(uploaded("license"), u.business_license_url);

        // Resuming the profile reloads it, so the edited values and the new licence image appear.
        infoController.pause().resume();
        waitFor(() -> "明远农资二店".equals(line(root(info), R.id.buyer_address_nickname)));
        assertEquals("山东省 潍坊市 青州市 王府街道", line(root(info), R.id.buyer_address_area));
        tap(info.findViewById(R.id.buyer_address_image_business_pic));
        ImageShowerActivity shower = start(nextStarted(info));
        waitFor(() -> ((ImageView) shower.findViewById(R.id.shower_image)).getDrawable() instanceof BitmapDrawable);
    }

    /** The path of the user's upload of this kind ("idcard" or "license") the server holds, or null. */
    private static String uploaded(String kind) {
        // Returns the path from the first log line recording this user's upload of the given kind,
        // or null. For a line "Stored upload /files/upload/idcard-1-a.png (n)" it returns
        // "/files/upload/idcard-1-a.png": the text after the prefix, up to " (".
        for (String line : StubServer.log()) {
            if (line.startsWith("Stored upload /files/upload/" + kind + "-1-")) {
                return line.substring("Stored upload ".length(), line.indexOf(" ("));
            }
        }
        return null;
    }

    @Test
    public void profileEditRefusesMissingFieldsAndAShortIdCard() {
        UserInfoActivity info = profile(signInBuyer(PHONE)).get();
        click(info, R.id.top_btn_right);
        InfoAddressEditActivity edit = start(nextStarted(info));
        // An empty address gives the "fill in everything" message.
        type(edit, R.id.info_edit_address_address, "");
        click(edit, R.id.info_edit_address_save);
        assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.info_edit_address_address, "幸福柳路18号");
        // A 17-digit id number gives the 18-digit message. Nothing is sent, so the server keeps
        // the old id number.
        type(edit, R.id.info_edit_address_id, "37011219850615231");
        click(edit, R.id.info_edit_address_save);
        assertEquals("请输入18位身份证号码", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("370112198506152318", Peek.user(PHONE).id_card);
    }

    @Test
    public void profileFirstFillInOpensTheShop() {
        Activity main = signInBuyer("13700137000"); // bound, profile still empty
        // The binding screen's info button opens the same edit screen in first-fill mode: a
        // different title and empty fields.
        BindActivity bind = open(main, BindActivity.class, null);
        click(bind, R.id.btn_info);
        InfoAddressEditActivity edit = start(nextStarted(bind));
        assertEquals("零售商信息", text(root(edit), R.id.top_title));
        assertEquals("", ((LineEditText) edit.findViewById(R.id.info_edit_address_name)).getText());
        type(edit, R.id.info_edit_address_name, "赵丰年");
        type(edit, R.id.info_edit_address_id, "370783199002023456");
        type(edit, R.id.info_edit_address_nickname, "丰年农资");
        type(edit, R.id.info_edit_address_address, "圣城街88号");
        ((LineSpinner) edit.findViewById(R.id.info_edit_address_money)).getSpinner().setSelection(1);
        pickArea(edit, R.id.info_edit_address_area, "山东省", "潍坊市", "寿光市", "古城街道");
        // A first fill-in does not simply return after saving. It starts the main activity with
        // "action.shop" and finishes the edit screen.
        click(edit, R.id.info_edit_address_save);
        Intent shop = nextStarted(edit);
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("action.shop", shop.getAction());
        assertTrue(edit.isFinishing());
        Store.User u = Peek.user("13700137000");
        assertEquals("赵丰年", u.name);
        // Spinner index 1 is stored as the matching turnover text.
        assertEquals("10万-50万元", u.annual_sales);
        assertEquals("古城街道", u.town_name);
    }
}
