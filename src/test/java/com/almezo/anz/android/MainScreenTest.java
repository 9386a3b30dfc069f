/*
 * Robolectric tests of the main screen and of the screens its user tab opens, run against the stub
 * server. The server's request log tells which GETs the app sent. The static helpers build on that
 * log (requested, requestedSince), on the paused main looper (layout, confirm) and on
 * Robolectric's shown-dialog list (showing). mainScreen, showUserTab, openFromUserTab and waitFor
 * come from ScreenTest. Preferences written in one step, such as the order mark flag or the
 * settings switches, are read back by later screens of the same test, so the steps inside a test
 * depend on their order.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.AboutAppActivity;
import com.almezo.anz.android.activity.InfomationDetailActivity;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.MyCreditActivity;
import com.almezo.anz.android.activity.MySellerActivity;
import com.almezo.anz.android.activity.OrderActivity;
import com.almezo.anz.android.activity.ResetPwdActivity;
import com.almezo.anz.android.activity.SettingsActivity;
import com.almezo.anz.android.activity.ShippingAddressActivity;
import com.almezo.anz.android.activity.UseInstructionsActivity;
import com.almezo.anz.android.activity.UserInfoActivity;
import com.almezo.anz.android.fragment.HomeNewsFragment;
import com.almezo.anz.android.model.FindSubjectEntity;
import com.almezo.anz.android.model.HomeCategoryEntity;
import com.almezo.anz.android.service.UpdateService;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.widget.UserOrderItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipFile;

import stubserver.StubServer;

/** Tabs, news, find, the user tab, settings, about, use instructions, app update. */
public class MainScreenTest extends ScreenTest {
    /**
     * A seeded account with no orders, used where empty order totals have to clear the shared mark
     * flag.
     */
    private static final String EMPTY_PROFILE_PHONE = "13700137000";
    /**
     * Exact message of the update offer dialog, matched by showing and confirm.
     */
    private static final String UPDATE_QUESTION = "检测到应用有新版本，是否更新？";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The tag must name a fragment already in the manager: a missing one throws here instead of
     * counting as hidden. The tab test relies on all four fragments being present from the start.
     */
    private static boolean shown(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f.isAdded() && !f.isHidden();
    }

    /**
     * Makes a connected Wi-Fi network the active one through the ConnectivityManager shadow; the
     * update tests call it before the main screen is built.
     */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean requested(String pathAndQuery) {
        return requestedSince(0, pathAndQuery);
    }

    /** Whether the server has answered this GET since its log had that many lines. */
    private static boolean requestedSince(int from, String pathAndQuery) {
        // Matching the prefix plus a trailing space means the path and query must be complete:
        // "/buyer/app" matches a logged "/buyer/app " line but not "/buyer/app?x=1". Skipping the
        // first from lines limits the check to requests made after a recorded log size.
        return StubServer.log().stream().skip(from)
                .anyMatch(l -> l.startsWith("HTTP GET /api/v2.0.1" + pathAndQuery + " "));
    }

    /** Lets the views lay out (frames run on the paused main looper's clock). */
    private static void layout() {
        // Advancing the clock by 100 ms runs the frame and layout messages due in that span, after
        // which list rows and scroll state can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The showing dialog with this message (progress dialogs are alert dialogs too), or null. */
    private static AlertDialog showing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns an absent message into the text "null", so such a dialog never
            // matches; dismissed dialogs stay in the shown list but fail the isShowing check.
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for the dialog with this message and taps its positive button. */
    private static void confirm(String message) {
        waitFor(() -> showing(message) != null);
        showing(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through a message
    }

    // ------------------------------------------------------------------ main screen

    @Test
    public void bottomTabsAndTabActionsShowTheirFragments() {
        // The controller is kept so that newIntent can later deliver the action intents to this
        // same activity.
        ActivityController<MainActivity> controller = mainScreen(PHONE);
        MainActivity main = controller.get();
        RadioGroup bar = (RadioGroup) main.findViewById(R.id.layout_botttom);
        assertTrue(shown(main, "HomeFragment"));
        assertFalse(shown(main, "ProductFragment"));

        // The last tab returns to home, so the screen ends where it began. tags[i] is the fragment
        // tabs[i] must show, and the action loop below reuses both arrays by index.
        int[] tabs = {R.id.layout_botttom_second, R.id.layout_botttom_third, R.id.layout_botttom_fouth,
                R.id.layout_botttom_first};
        String[] tags = {"ProductFragment", "FindFragment", "UserFragment", "HomeFragment"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one fragment may be shown per step. For tab i only tags[i] is expected true;
            // for example, after the third tab only FindFragment is added and not hidden.
            for (String tag : tags) assertEquals(tag, tag.equals(tags[i]), shown(main, tag));
        }

        String[] actions = {"action.shop", "action.find", "action.mine", "action.home"};
        for (int i = 0; i < actions.length; i++) {
            // Each action intent must check the matching radio button and show the matching
            // fragment: action.find maps to the third tab and FindFragment.
            controller.newIntent(new Intent(actions[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(actions[i], tabs[i], bar.getCheckedRadioButtonId());
            assertTrue(actions[i], shown(main, tags[i]));
        }
    }

    @Test
    public void markFollowsTheUnpaidAndUnreceivedCounts() {
        MainActivity main = mainScreen(PHONE).get();
        SharedPreferences prefs = Utils.getSharedPreference(main);
        // The flag only appears once the order totals have been handled, so the test waits for the
        // key to exist before reading it. The seeded PHONE user has unpaid orders and gets true.
        waitFor(() -> prefs.contains(MainActivity.KEY_SHOW_MASK));
        assertTrue(prefs.getBoolean(MainActivity.KEY_SHOW_MASK, false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_mark).getVisibility());

        // a user with no orders clears the flag, and the mark shown goes away
        MainActivity other = mainScreen(EMPTY_PROFILE_PHONE).get();
        // Both screens share one preference file, so the empty-profile user's totals overwrite the
        // flag with false, and the first screen's mark hides as well.
        waitFor(() -> !prefs.getBoolean(MainActivity.KEY_SHOW_MASK, true));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_bottom_mark).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.main_bottom_mark).getVisibility());
    }

    @Test
    public void backAsksOnceThenExits() {
        MainActivity main = mainScreen(PHONE).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the exit prompt and leaves the activity running.
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // a second press after more than 2 s asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Clearing the toasts makes the next assertion see a toast shown by the second press, not
        // the one left over from the first.
        ShadowToast.reset();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A third press right after the second falls inside the window and finishes the activity.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ news

    @Test
    public void newsTabsPageRefreshAndOpenAnArticle() {
        MainActivity main = mainScreen(PHONE).get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.home_tab_layout);
        // The category tabs come from the server; the seed has four of them, and the first and
        // last titles are checked.
        waitFor(() -> tabs.getTabCount() == 4);
        assertEquals("农业资讯", tabs.getTabAt(0).getText().toString());
        assertEquals("政策法规", tabs.getTabAt(3).getText().toString());

        Fragment home = main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // The child news fragments are created inside HomeFragment. The wait ends once any of them
        // has a view, and the one whose category argument has id 1 is picked.
        waitFor(() -> home.getChildFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null));
        HomeNewsFragment first = (HomeNewsFragment) home.getChildFragmentManager().getFragments().stream()
                .filter(f -> ((HomeCategoryEntity) f.getArguments().getSerializable(
                        HomeNewsFragment.CATEGORYFRAGMENT_KEY_DATA)).getId() == 1).findFirst().get();
        View pullView = first.getView().findViewById(R.id.home_layout_list);
        ListView list = (ListView) first.getView().findViewById(android.R.id.list);

        // 12 articles in this category: 10 on the first page, the rest when the last row shows
        waitFor(() -> list.getAdapter().getCount() == 1 + 10);
        layout();
        // Right after the first page is laid out, the last row has not shown yet, so no second
        // page may have been requested.
        assertFalse(requested("/buyer/news?news_type_id=1&page_start=10&page_step=10"));
        // a next page that fails is asked again when the last row shows anew
        StubServer.stop();
        // With the server stopped, selecting the last row sends the next-page request, which
        // fails; toast() is then called for the error toast.
        list.setSelection(list.getCount() - 1);
        layout();
        toast();
        // The server is started again on the same port, and the seeded user signs in again before
        // the retry.
        StubServer.start(server.port());
        signIn(PHONE, PASSWORD);
        // Going to the top and back to the last row makes the last row show anew, which asks for
        // page two again. The list then counts 1 header plus 12 articles.
        list.setSelection(0);
        layout();
        list.setSelection(list.getCount() - 1);
        layout();
        waitFor(() -> list.getAdapter().getCount() == 1 + 12);
        assertTrue(requested("/buyer/news?news_type_id=1&page_start=10&page_step=10"));

        // a pull at the top reloads the first page only
        for (int i = 0; i < 20 && list.canScrollVertically(-1); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            layout();
        }
        pull(pullView);
        // After the pull the list holds only the first page again: 1 header plus 10 rows instead
        // of 13.
        waitFor(() -> list.getAdapter().getCount() == 1 + 10);

        // a row opens its article (row 0 is the refresh header)
        list.performItemClick(null, 1, 0);
        // Row 1 is the first article, id 21 in the seed, passed under
        // CATEGORYFRAGMENT_KEY_NEWS_ID. The detail screen renders it through loadDataWithBaseURL,
        // which the WebView shadow records.
        Intent intent = nextStarted(main);
        assertEquals(InfomationDetailActivity.class.getName(), intent.getComponent().getClassName());
        long id = intent.getLongExtra(HomeNewsFragment.CATEGORYFRAGMENT_KEY_NEWS_ID, -1);
        assertEquals(21, id);
        InfomationDetailActivity detail = start(intent);
        WebView web = (WebView) detail.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>绿色防控技术示范推广</h3>"));
    }

    // ------------------------------------------------------------------ find

    @Test
    public void findGridShowsItsItemsAndTapsAreRefused() {
        MainActivity main = mainScreen(PHONE).get();
        // The third bottom tab holds the find grid; its entries come from the find_items string
        // array, one grid item per name.
        main.findViewById(R.id.layout_botttom_third).performClick();
        GridView grid = (GridView) main.findViewById(R.id.subject_grid);
        String[] names = main.getResources().getStringArray(R.array.find_items);
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            FindSubjectEntity item = (FindSubjectEntity) grid.getAdapter().getItem(i);
            assertEquals(names[i], item.getSubName());
            // Icons follow the position: item i uses drawable ic_ plus i+1 in two digits, so index
            // 0 uses ic_01. getIdentifier returns 0 for a drawable that does not exist, which the
            // next check rules out.
            assertEquals(main.getResources().getIdentifier(String.format("ic_%02d", i + 1), "drawable",
                    main.getPackageName()), item.getSubIcon());
            assertNotEquals(0, item.getSubIcon());
        }
        // Tapping an item, here position 2, shows the alert_msg_module_null string as a toast.
        grid.performItemClick(null, 2, 2);
        assertEquals(main.getString(R.string.alert_msg_module_null), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ user tab

    @Test
    public void userTabShowsProfileAndCountsAndOpensEachRow() {
        MainActivity main = mainScreen(PHONE).get();
        showUserTab(main);
        UserOrderItem unpaid = (UserOrderItem) main.findViewById(R.id.user_order_unpaid);
        UserOrderItem unreceived = (UserOrderItem) main.findViewById(R.id.user_order_unreceive);
        // The waits cover the credit count request and its value, then the seller count, so the
        // profile fields below are read after those loads.
        waitFor(() -> requested("/buyer/credit/creditCount") && text(main, R.id.user_credit_number).equals("1"));
        waitFor(() -> text(main, R.id.user_seller_number).equals("1"));
        assertEquals("张明远", text(main, R.id.user_top_name));
        assertEquals(PHONE, text(main, R.id.user_top_phone));
        assertEquals("明远农资店", text(main, R.id.user_top_msg));
        // seed orders: 2 created (unpaid), 1 unfilled + 2 shipped (to receive), 1 open credit
        assertEquals(2, unpaid.getNumber());
        assertEquals(3, unreceived.getNumber());

        // rows[i] must start screens[i]; user_info and the profile header both open
        // UserInfoActivity.
        int[] rows = {R.id.user_seller_area, R.id.user_credit_area, R.id.user_shipping_address, R.id.user_info,
                R.id.user_top_area, R.id.user_reset_pwd, R.id.user_use_instructions, R.id.user_setting};
        Class<?>[] screens = {MySellerActivity.class, MyCreditActivity.class, ShippingAddressActivity.class,
                UserInfoActivity.class, UserInfoActivity.class, ResetPwdActivity.class,
                UseInstructionsActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
        int[] orderRows = {R.id.user_order_unpaid, R.id.user_order_unreceive, R.id.user_order_cancel,
                R.id.user_order_all};
        // The query type extra per order entry is unpaid 1, to receive 3, cancelled 0, all -1. The
        // default of -9 makes an absent extra fail instead of passing as one of these.
        int[] queryTypes = {1, 3, 0, -1};
        for (int i = 0; i < orderRows.length; i++) {
            click(main, orderRows[i]);
            Intent intent = nextStarted(main);
            assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(queryTypes[i], intent.getIntExtra("KEY_ORDER_QUERY_TYPE", -9));
        }
    }

    @Test
    public void userTabShowsNoOrderCountsWhenTheTotalsFail() {
        mainScreen(PHONE);
        // The first mainScreen call signs in. With the server then stopped, a new MainActivity's
        // totals request fails, and toast() is called for its error toast.
        StubServer.stop();
        MainActivity main = start(MainActivity.class, null);
        toast();
        for (int row : new int[] {R.id.user_order_unpaid, R.id.user_order_unreceive}) {
            // Without totals, both order count badges stay invisible rather than showing zero.
            assertEquals(View.INVISIBLE, main.findViewById(row).findViewById(R.id.user_order_item_num).getVisibility());
        }
    }

    @Test
    public void sessionTheServerNoLongerKnowsLeadsToLogin() {
        ActivityController<MainActivity> controller = mainScreen(PHONE);
        MainActivity main = controller.get();
        showUserTab(main);
        // Resetting the server drops the signed-in session. The pause and resume make the user tab
        // load again, and that load meets the unknown session.
        StubServer.reset();
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals("登录失效", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Leaving for login also empties the stored userinfo preference.
        assertEquals("", DefaultPreference.getString(main, "userinfo"));
    }

    // ------------------------------------------------------------------ settings and about

    @Test
    public void settingsSwitchesStoreTheKeysTheAppReads() {
        SettingsActivity settings = openFromUserTab(mainScreen(PHONE).get(), R.id.user_setting);
        SwitchCompat images = (SwitchCompat) settings.findViewById(R.id.settings_wifi_pic);
        SwitchCompat update = (SwitchCompat) settings.findViewById(R.id.settings_wifi_update);
        // key_wifi_download_image starts false and key_wifi_auto_update starts true; one click on
        // each switch flips the stored value.
        assertFalse(images.isChecked());
        assertTrue(update.isChecked());
        images.performClick();
        update.performClick();
        assertTrue(DefaultPreference.getBoolean(settings, "key_wifi_download_image", false));
        assertFalse(DefaultPreference.getBoolean(settings, "key_wifi_auto_update", true));

        // with automatic updates off, the main screen does not check, even on Wi-Fi
        onWifi();
        // The log size is recorded so that only the second main screen's requests are checked.
        int from = StubServer.log().size();
        showUserTab(mainScreen(PHONE).get());
        // Waiting for the user tab's two requests lets the new screen finish its start-up loads
        // before the absence of an update check is asserted.
        waitFor(() -> requestedSince(from, "/buyer/total") && requestedSince(from, "/buyer/credit/creditCount"));
        assertFalse(requestedSince(from, "/buyer/app"));
        assertNull(showing(UPDATE_QUESTION));
    }

    @Test
    public void settingsShowsAndClearsTheCache() throws Exception {
        MainActivity main = mainScreen(PHONE).get();
        // A 300 KiB file in the cache directory makes the shown size at least 300 KB.
        File cached = new File(main.getCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[300 * 1024]);
        }
        SettingsActivity settings = openFromUserTab(main, R.id.user_setting);
        String before = text(settings, R.id.settings_cache);
        // The size shows one decimal and a KB unit, for example "300.0KB"; other cached content
        // can only add to it.
        assertTrue(before, before.matches("\\d+\\.\\dKB") && Double.parseDouble(before.replace("KB", "")) >= 300);

        click(settings, R.id.settings_cache_area);
        // After the clear is confirmed on the dialog, the file is gone and the size reads "0.0KB".
        confirm(settings.getString(R.string.dialog_msg_settings_clear_cache));
        assertFalse(cached.exists());
        assertEquals("0.0KB", text(settings, R.id.settings_cache));
    }

    @Test
    public void aboutShowsTheVersionName() {
        SettingsActivity settings = openFromUserTab(mainScreen(PHONE).get(), R.id.user_setting);
        click(settings, R.id.settings_anz);
        AboutAppActivity about = start(nextStarted(settings));
        assertEquals("当前版本为：1.0", text(about, R.id.about_app_version));
    }

    // ------------------------------------------------------------------ use instructions

    @Test
    public void useInstructionsShowTheHelpPage() throws Exception {
        UseInstructionsActivity help = openFromUserTab(mainScreen(PHONE).get(), R.id.user_use_instructions);
        String url = shadowOf((WebView) help.findViewById(R.id.use_instruction_web)).getLastLoadedUrl();
        // The help page URL is the server_address string plus the API prefix and help_center.ftl.
        assertEquals(app().getString(R.string.server_address) + "/api/v2.0.1/help_center.ftl", url);
        // the WebView does not fetch under the test runner: read what it would show
        try (InputStream in = new URL(url).openStream()) {
            // The page is read from the stub server as UTF-8 and must carry the expected title.
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("<title>使用说明</title>"));
        }
    }

    // ------------------------------------------------------------------ app update

    @Test
    public void mainScreenOnWifiOffersTheUpdateThatDownloadsAndInstalls() throws Exception {
        // Wi-Fi is made active before the main screen is built, so the screen's update check meets
        // a Wi-Fi connection.
        onWifi();
        mainScreen(PHONE);
        confirm(UPDATE_QUESTION);
        // Accepting the offer only records an UpdateService start with the download URL; the
        // service is then built and run by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getStringExtra(Config.KEY_UPDATE_DOWNLOAD_URL).endsWith("/files/update.apk"));

        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        SharedPreferences prefs = Utils.getSharedPreference(app());
        // The stored reference moves to UPDATE_DOWNLOAD_OPERATE_STRAT at once and later to
        // UPDATE_DOWNLOAD_OPERATE_COMPLETE. The file path is kept under KEY_UPDATE_DOWNLOAD_FILE.
        assertEquals(Config.UPDATE_DOWNLOAD_OPERATE_STRAT, prefs.getInt(Config.KEY_UPDATE_REFERENCE, -1));
        assertEquals("开始下载新版本", ShadowToast.getTextOfLatestToast());
        waitFor(() -> prefs.getInt(Config.KEY_UPDATE_REFERENCE, -1) == Config.UPDATE_DOWNLOAD_OPERATE_COMPLETE);
        File file = new File(prefs.getString(Utils.KEY_UPDATE_DOWNLOAD_FILE, ""));
        // An APK is a zip archive, so opening the file and finding VERSION.txt shows the served
        // file was written out readable.
        try (ZipFile zip = new ZipFile(file)) {
            assertTrue(zip.getEntry("VERSION.txt") != null);
        }
        // The install is an ACTION_VIEW on the downloaded file with the APK MIME type. The
        // manifest must also request REQUEST_INSTALL_PACKAGES.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getAbsolutePath(), install.getData().getPath());
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(android.Manifest.permission.REQUEST_INSTALL_PACKAGES));

        // the next offer installs the file already there, without a new download
        mainScreen(PHONE);
        confirm(UPDATE_QUESTION);
        // getNextStartedService returning null shows that the second offer started no
        // UpdateService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void settingsCheckShowsItsToastsWhileACheckOrADownloadRuns() {
        SettingsActivity settings = openFromUserTab(mainScreen(PHONE).get(), R.id.user_setting);
        // With version 1.0 published, the pending check ends with the already-latest toast.
        StubServer.store().publishApp("1.0", 1);
        // the server answers only once the store is released, so the check is still running
        synchronized (StubServer.store()) {
            // While the lock is held, the first click starts a check and a second click only gets
            // the still-checking toast.
            assertEquals("正在检测新版本", clickForToast(settings, R.id.settings_check_update));
            assertEquals("正在检测新版本中，请稍后", clickForToast(settings, R.id.settings_check_update));
        }
        // Leaving the block releases the lock so the check completes; resetting the toasts makes
        // toast() read the result toast.
        ShadowToast.reset();
        assertEquals("当前已是最新版本", toast());

        // A higher version leads to the update offer. The download service is started while the
        // lock is held, so a click meanwhile gets the downloading toast.
        StubServer.store().publishApp("1.1.0", 2);
        click(settings, R.id.settings_check_update);
        confirm(UPDATE_QUESTION);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        synchronized (StubServer.store()) {
            Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
            assertEquals("正在下载，请稍后", clickForToast(settings, R.id.settings_check_update));
        }
        // The test ends only once the download has completed after the lock was released.
        waitFor(() -> Utils.getSharedPreference(app()).getInt(Config.KEY_UPDATE_REFERENCE, -1)
                == Config.UPDATE_DOWNLOAD_OPERATE_COMPLETE);
    }
}
