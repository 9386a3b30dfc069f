/*
 * Drives the dealer-binding screens against the stub server, each test signing in as PHONE,
 * UNBOUND or NO_PROFILE and then checking which activity gets started, which toast shows, which
 * layouts are visible and what the "isbuyer" preference holds. The tests treat PHONE as a buyer
 * with a complete profile and one bound seller, UNBOUND as no buyer with no sellers, and
 * NO_PROFILE as a buyer whose shop tab still leads to binding. Before every test the EventBus
 * default instance is dropped, so only subscribers registered during that test receive BindEvents.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.BindActivity;
import com.almezo.anz.android.activity.BindResultActivity;
import com.almezo.anz.android.activity.BindSellerActivity;
import com.almezo.anz.android.activity.InfoAddressEditActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.MySellerActivity;
import com.almezo.anz.android.model.BindEvent;
import com.almezo.anz.android.model.SellerEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The binding gate, binding by invite code, binding a seller by code, my sellers. */
public class DealerTest extends ScreenTest {
    /**
     * After sign-in this user's "isbuyer" is false and My sellers shows the empty view.
     */
    static final String UNBOUND = "13900139000";
    /**
     * After sign-in this user's "isbuyer" is true, yet the shop tab still opens the binding
     * screen.
     */
    static final String NO_PROFILE = "13700137000";

    /** Counts the BindEvents posted. */
    public static class BindEvents {
        int count;

        /**
         * EventBus finds this method by reflection from its public onEvent name; the MainThread
         * variant delivers on the main looper, so count only rises while the test idles it.
         */
        public void onEventMainThread(BindEvent event) {
            count++;
        }
    }

    /**
     * The event bus is a process-wide singleton: shop tabs of earlier tests would still answer a
     * BindEvent with requests from their own, finished application.
     */
    @Before
    public void freshEventBus() throws Exception {
        // getDefault builds a new bus when this static field is null, so clearing it drops every
        // registration made by earlier tests.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // ------------------------------------------------------------------ the gate

    @Test
    public void shopTabOpensBindingWhileTheUserIsNoBuyer() {
        Activity main = signIn(UNBOUND, PASSWORD);
        // The default of true means a missing key would read as true, so this check proves sign-in
        // stored false.
        assertFalse(DefaultPreference.getBoolean(main, "isbuyer", true));
        shopTab(main);
        assertOpens(main, BindActivity.class);
    }

    @Test
    public void shopTabOpensBindingWhileTheProfileIsIncompleteButNotOnceComplete() {
        Activity main = signIn(NO_PROFILE, PASSWORD);
        // The default here is false, so passing proves sign-in stored true.
        assertTrue(DefaultPreference.getBoolean(main, "isbuyer", false));
        shopTab(main);
        assertOpens(main, BindActivity.class);

        Activity complete = signIn(PHONE, PASSWORD);
        // Taken before the tab opens so the wait below needs a /user request made after it.
        int users = requests("GET", "/user ");
        ListView list = list(shopTab(complete).getView(), R.id.product_list);
        // The first page holds 10 goods; 20 after scrolling means a second page was added.
        waitFor(() -> requests("GET", "/user ") > users && goods(list).size() == 10);
        scrollToEnd(list);
        waitFor(() -> goods(list).size() == 20);
        // With the complete profile the tab started no activity at all, so no binding screen
        // opened.
        assertNull(shadowOf(complete).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ bind by invite code

    @Test
    public void inviteCodeBindsTheUserAndOpensTheResult() {
        signIn(UNBOUND, PASSWORD);
        // Registered before the bind screen exists, so the count covers only this bind.
        BindEvents events = new BindEvents();
        EventBus.getDefault().register(events);
        BindActivity bind = start(BindActivity.class, intent(BindActivity.class));
        // Before binding, only the code input is meant to show.
        assertEquals(View.GONE, bind.findViewById(R.id.layout_go_info).getVisibility());
        ((EditText) bind.findViewById(R.id.field_invite_code)).setText("HN8001");
        click(bind, R.id.btn_bind);

        assertEquals("HN8001", assertOpens(bind, BindResultActivity.class).getStringExtra("code"));
        assertTrue(DefaultPreference.getBoolean(bind, "isbuyer", false));
        // the screen stays open behind the result: back there, it shows the way to the info
        assertEquals(View.VISIBLE, bind.findViewById(R.id.layout_go_info).getVisibility());
        assertEquals(View.GONE, bind.findViewById(R.id.layout_bind).getVisibility());
        // Exactly one BindEvent for one successful bind.
        assertEquals(1, events.count);
    }

    @Test
    public void inviteCodeMustBeGivenAndKnown() {
        signIn(UNBOUND, PASSWORD);
        BindActivity bind = start(BindActivity.class, intent(BindActivity.class));
        click(bind, R.id.btn_bind);
        // An empty code is refused with a toast before anything reaches the server.
        assertEquals("邀请码不能为空", toast());
        ((EditText) bind.findViewById(R.id.field_invite_code)).setText("XX0000");
        click(bind, R.id.btn_bind);
        // toast() would return at once because the earlier toast is still the latest, so this
        // polls for the server's refusal text instead.
        waitFor(() -> "邀请码无效，请核对后重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(bind).getNextStartedActivity());
        // The default of false, so this passes only if nothing stored the flag as true.
        assertFalse(DefaultPreference.getBoolean(bind, "isbuyer", false));
    }

    @Test
    public void goToInfoOpensTheFirstFillIn() {
        signIn(NO_PROFILE, PASSWORD);
        BindResultActivity result = start(BindResultActivity.class, intent(BindResultActivity.class).putExtra("code", "HN8001"));
        // The seller's phone arrives from the server; waiting for it ensures the screen has loaded
        // before the button is used.
        waitFor(() -> "13905310001".equals(text(result.getWindow().getDecorView(), R.id.tv_phone)));
        click(result, R.id.btn_info);
        assertTrue(assertOpens(result, InfoAddressEditActivity.class).getBooleanExtra("first_info", false));

        // NO_PROFILE is already a buyer, so a freshly started bind screen shows only the way to
        // the info, not the code input.
        BindActivity bind = start(BindActivity.class, intent(BindActivity.class));
        assertEquals(View.VISIBLE, bind.findViewById(R.id.layout_go_info).getVisibility());
        assertEquals(View.GONE, bind.findViewById(R.id.layout_bind).getVisibility());
        click(bind, R.id.btn_info);
        assertTrue(assertOpens(bind, InfoAddressEditActivity.class).getBooleanExtra("first_info", false));
    }

    @Test
    public void bottomTabsGoBackToMainActivityTabs() {
        signIn(UNBOUND, PASSWORD);
        // Kept as a controller so each returned intent can be delivered to the same MainActivity
        // with newIntent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        RadioGroup mainTabs = main.get().findViewById(R.id.layout_botttom);
        // tabs and actions pair by index: the first tab goes with action.home, the third with
        // action.find, the fourth with action.mine.
        int[] tabs = {R.id.layout_botttom_first, R.id.layout_botttom_third, R.id.layout_botttom_fouth};
        String[] actions = {"action.home", "action.find", "action.mine"};
        for (int i = 0; i < tabs.length; i++) {
            BindActivity bind = start(BindActivity.class, intent(BindActivity.class));
            bind.findViewById(tabs[i]).performClick();
            idle();
            Intent back = assertOpens(bind, MainActivity.class);
            assertEquals(actions[i], back.getAction());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(bind.isFinishing());
            // Delivers the intent as if MainActivity were brought to the front, then checks it
            // selected the matching bottom tab.
            main.newIntent(back);
            assertEquals(tabs[i], mainTabs.getCheckedRadioButtonId());
        }
    }

    // ------------------------------------------------------------------ the shop tab after binding

    @Test
    public void bindEventReloadsTheShopTabFromItsFirstPage() {
        Activity main = signIn(UNBOUND, PASSWORD);
        // The list is taken before binding, so later checks see the same list that receives the
        // BindEvent.
        ListView list = list(shopTab(main).getView(), R.id.product_list);
        BindActivity bind = start(assertOpens(main, BindActivity.class));
        waitFor(() -> goods(list).size() == 10);
        scrollToEnd(list);
        waitFor(() -> goods(list).size() == 20);
        // Scrolls back to the top, so the reload is not caused by reaching the end of the list.
        list.setSelection(0);
        idle();

        ((EditText) bind.findViewById(R.id.field_invite_code)).setText("HN8001");
        click(bind, R.id.btn_bind);
        // From 20 rows back to 10 means the list was replaced by its first page instead of being
        // extended.
        waitFor(() -> goods(list).size() == 10);
        // Ten distinct names show the reloaded rows are not duplicates.
        assertEquals(10, new HashSet<>(names(list)).size());
    }

    // ------------------------------------------------------------------ bind a seller by code

    @Test
    public void bindSellerFindsTheDealerByCodeAndBindsIt() {
        signIn(PHONE, PASSWORD);
        MySellerActivity mine = start(MySellerActivity.class, intent(MySellerActivity.class));
        click(mine, R.id.seller_bind_seller);
        BindSellerActivity bind = start(assertOpens(mine, BindSellerActivity.class));
        type(bind, R.id.bind_input_edit, "100002");
        click(bind, R.id.bind_input_bind);
        // The seller lookup is answered on another thread; the confirm area appears only once the
        // answer arrives.
        waitFor(() -> bind.findViewById(R.id.bind_confirm_area).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bind.findViewById(R.id.bind_input_area).getVisibility());
        assertEquals("丰收农服", text(bind, R.id.bind_seller_name));
        assertEquals("山东省潍坊市寿光市圣城街道农圣东街26号", text(bind, R.id.bind_seller_address));
        assertEquals("13905360002", text(bind, R.id.bind_seller_phone));

        click(bind, R.id.bind_seller_confirm);
        waitFor(bind::isFinishing);
        // Two sellers: the one PHONE already had (see mySellersListsTheBoundSellers) plus the one
        // just bound.
        List<String> names = sellerNames(start(MySellerActivity.class, intent(MySellerActivity.class)), 2);
        assertTrue(names.contains("丰收农业服务站"));
    }

    @Test
    public void bindSellerRefusesUnknownOrBoundCodesAndBackReturnsToTheInput() {
        signIn(PHONE, PASSWORD);
        BindSellerActivity bind = start(BindSellerActivity.class, intent(BindSellerActivity.class));
        type(bind, R.id.bind_input_edit, "999999");
        click(bind, R.id.bind_input_bind);
        // An unknown code leaves the input area showing and only toasts.
        waitFor(() -> "未查询到相关经销商信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_input_area).getVisibility());

        // The server answers this code as one the user has already bound, so the lookup succeeds
        // but confirming fails.
        type(bind, R.id.bind_input_edit, "100001");
        click(bind, R.id.bind_input_bind);
        waitFor(() -> bind.findViewById(R.id.bind_confirm_area).getVisibility() == View.VISIBLE);
        click(bind, R.id.bind_seller_confirm);
        waitFor(() -> "您已绑定该经销商".equals(ShadowToast.getTextOfLatestToast()));
        // A refused bind keeps the screen open.
        assertFalse(bind.isFinishing());

        // Back from the confirm area returns to the input instead of closing the screen.
        bind.onBackPressed();
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_input_area).getVisibility());
        // The code is still in the field, so binding again shows the confirm area without
        // retyping.
        click(bind, R.id.bind_input_bind);
        waitFor(() -> bind.findViewById(R.id.bind_confirm_area).getVisibility() == View.VISIBLE);
        // The top-left button acts like back: the first press leaves the confirm area and the
        // second closes the screen.
        click(bind, R.id.top_btn_left);
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_input_area).getVisibility());
        assertEquals(View.GONE, bind.findViewById(R.id.bind_confirm_area).getVisibility());
        assertFalse(bind.isFinishing());
        click(bind, R.id.top_btn_left);
        assertTrue(bind.isFinishing());
    }

    // ------------------------------------------------------------------ my sellers

    @Test
    public void mySellersListsTheBoundSellers() {
        signIn(PHONE, PASSWORD);
        MySellerActivity mine = start(MySellerActivity.class, intent(MySellerActivity.class));
        ListView list = mine.findViewById(R.id.listView);
        // The count starts at zero, so this waits for the server's answer to fill the list.
        waitFor(() -> list.getAdapter().getCount() == 1);
        SellerEntity seller = (SellerEntity) list.getAdapter().getItem(0);
        assertEquals("惠农农资经营部", seller.getSeller_name());
        assertEquals("13905310001", seller.getPhone());
        assertEquals("山东省济南市历城区王舍人街道工业北路88号", seller.getSeller_address());
        // The empty view is hidden once a seller is listed.
        assertEquals(View.GONE, mine.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void mySellersShowsTheEmptyViewWithoutSellers() {
        signIn(UNBOUND, PASSWORD);
        MySellerActivity mine = start(MySellerActivity.class, intent(MySellerActivity.class));
        // The adapter count is zero both before and after loading, so waiting on it would pass at
        // once; this waits for the loading dialog to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) mine.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.empty).getVisibility());
    }

    // ------------------------------------------------------------------ the server keeps the bindings

    @Test
    public void aBindingMakesTheUserABuyerAtTheNextSignInAndListsTheSeller() {
        signIn(UNBOUND, PASSWORD);
        BindActivity bind = start(BindActivity.class, intent(BindActivity.class));
        ((EditText) bind.findViewById(R.id.field_invite_code)).setText("FS8002");
        click(bind, R.id.btn_bind);
        // Waiting for the result screen makes sure the server has recorded the binding before the
        // next sign-in.
        assertOpens(bind, BindResultActivity.class);

        // Forget the flag the bind screen stored: the next sign-in must bring it from the server.
        DefaultPreference.putBoolean(RuntimeEnvironment.getApplication(), "isbuyer", false);
        signIn(UNBOUND, PASSWORD);
        // True again, so the flag came from the sign-in answer and not from local storage.
        assertTrue(DefaultPreference.getBoolean(RuntimeEnvironment.getApplication(), "isbuyer", false));
        // Only one seller, because UNBOUND had none before this binding.
        List<String> names = sellerNames(start(MySellerActivity.class, intent(MySellerActivity.class)), 1);
        assertEquals("丰收农业服务站", names.get(0));
    }

    /** The seller names My sellers lists, once it lists count of them. */
    private static List<String> sellerNames(MySellerActivity mine, int count) {
        ListView list = mine.findViewById(R.id.listView);
        // Waits for an exact count; any other count ends in waitFor's timeout failure.
        waitFor(() -> list.getAdapter().getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Items are read in adapter order, so names keep the list's order.
            names.add(((SellerEntity) list.getAdapter().getItem(i)).getSeller_name());
        }
        return names;
    }
}
