/*
 * Drives MainActivityV2 under Robolectric against a local backend from AppHost. Each test sets how
 * many tabs the server returns and lets LoadingActivity store them as TabItem rows. It then saves
 * a UserBean with the current auth and builds the main screen to inspect the tab bar, the
 * BaseH5FragmentV2 pages and their WebViews. Pages call the app through AppHost.callApp, and the
 * app's replies are read back as the last script it ran in a WebView. The main looper is idled
 * after calls because the app posts its view changes there, and tearDown resets the tab count and
 * the activity.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.answer;
import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.inner;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.pageJson;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.LoadingActivity;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.fragments.BaseH5FragmentV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.BackendStub;

/**
 * Jobs J5 (main screen with tabs) and J6 (the tab pages' bridge), from a logged-in start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Shared across tests; its requests list records each request as text that starts with method
     * and path and carries headers such as Auth=[...], which tests search.
     */
    private BackendStub server;
    /**
     * Built by open and left null until a test calls it, which is why tearDown checks it.
     */
    private ActivityController<MainActivityV2> controller;
    /**
     * Copied into the saved UserBean by open; null unless a test sets it first, as the HTTP test
     * does with a registered token and later with the value stale.
     */
    private String auth;

    @Before
    public void setUp() throws Exception {
        // The server outlives a single test, so its old request records are cleared before any
        // search for this test's requests.
        server = AppHost.server();
        server.requests.clear();
    }

    @After
    public void tearDown() {
        // Undoes open's per-test limit so the next test starts with every tab the server has.
        server.setTabCount(Integer.MAX_VALUE);
        if (controller != null) {
            // Taken through pause, stop and destroy in order, so the next test never starts while
            // this screen is still live.
            controller.pause().stop().destroy();
        }
    }

    /** Logs a user in at the stand-in, lets the app store the tabs, and opens the main screen. */
    private MainActivityV2 open(int tabCount) throws Exception {
        // The server then lists exactly tabCount tabs, which is the count the wait below looks for
        // in the database.
        server.setTabCount(tabCount);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // The tab rows arrive asynchronously, so the database is polled until its TabItem count
        // matches instead of idling once.
        waitFor(() -> LitePal.findAll(TabItem.class).size() == tabCount);
        // The loading screen is torn down before the main screen is built, so only one of them is
        // live at a time.
        loading.pause().stop().destroy();
        // A stored UserBean is what the main screen reads as the logged-in user; its auth is null
        // unless the test set the field.
        UserBean user = new UserBean();
        user.auth = auth;
        user.save();
        controller = Robolectric.buildActivity(MainActivityV2.class).setup();
        // 100 ms of looper time lets the work posted during setup, such as the first page load,
        // run before views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /** The tab pages added so far, in the order they were added (Glide adds a fragment of its own). */
    private List<Fragment> pages() {
        // A copy, so removeIf below does not touch the fragment manager's own list.
        List<Fragment> pages = new ArrayList<>(controller.get().getSupportFragmentManager().getFragments());
        // Pages are added only when a tab is first opened, so index 0 is the first tab and later
        // indexes follow the order of first opening, not the order in the bar.
        pages.removeIf(f -> !(f instanceof BaseH5FragmentV2));
        return pages;
    }

    private static WebView web(Fragment page) {
        // Only valid once the page's view exists; getView returns null before that.
        return page.getView().findViewById(R.id.web_view);
    }

    @Test
    public void tabListErrorAndRecreationKeepOnePagePerTab() throws Exception {
        // Three tabs are stored, then BASE_SYSTEM_URL is pointed at a down/ path so the tab list
        // request made by the recreated screen errors; the checks show this neither stacks a
        // second set of pages nor removes the stored tabs.
        open(3);
        Constants.BASE_SYSTEM_URL = server.baseUrl() + "down/";
        controller.recreate();
        // Waits until the recreated screen has actually asked for the tab list at the down/ path.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /down/client/tabs/getList")));
        // The failed reply is handled asynchronously, so a short real sleep and then looper time
        // let that handling finish before pages are counted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One page means the recreated screen kept a single page for the current tab over the
        // restored fragments.
        assertEquals(1, pages().size());
        // The error left the three rows stored by open in place.
        assertEquals(3, LitePal.findAll(TabItem.class).size());
    }

    @Test
    public void tabsLoadTheirPagesAndSwitch() throws Exception {
        // With three tabs the third slot is shown and the fourth stays GONE.
        MainActivityV2 main = open(3);
        View bar = main.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Devices", ((TextView) main.findViewById(R.id.tv_tab02)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_tab03).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_tab04).getVisibility());
        // Tab icons load asynchronously, so the test waits for the third icon's drawable before
        // counting pages.
        waitFor(() -> ((ImageView) main.findViewById(R.id.iv_tab03)).getDrawable() != null);
        // Only the first tab's page exists at the start; the others are created on their first
        // click.
        assertEquals(1, pages().size());
        WebView home = web(pages().get(0));
        // The page URL is the server base plus the tab's path, with language=en appended by the
        // app.
        assertEquals(server.baseUrl() + "pages/home.html?language=en", home.getUrl());

        main.findViewById(R.id.rl_tab02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching adds the second page and only hides the first, so its WebView and state are
        // kept.
        assertEquals(2, pages().size());
        assertTrue(pages().get(0).isHidden());
        WebView device = web(pages().get(1));
        assertEquals(server.baseUrl() + "pages/device.html?language=en", device.getUrl());
        // The page being hidden is told so through a nativeSwitchTab script whose action is hide.
        assertTrue(lastScript(home), lastScript(home).contains("\"action\":\"hide\"") && lastScript(home).contains("nativeSwitchTab"));
        int on = main.getResources().getColor(R.color.color_tab_on);
        assertEquals(on, ((TextView) main.findViewById(R.id.tv_tab02)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.color_tab_off), ((TextView) main.findViewById(R.id.tv_tab01)).getCurrentTextColor());

        // a tap on the current tab reloads its page; back first walks the page's history
        device.loadUrl(server.baseUrl() + "pages/other.html");
        // The click on the tab that is already current loads the tab's own device.html again over
        // other.html.
        main.findViewById(R.id.rl_tab02).performClick();
        assertEquals(server.baseUrl() + "pages/device.html?language=en", device.getUrl());
        // With history available, back calls goBack on the current page exactly once and reports
        // the key as handled.
        shadowOf(device).setCanGoBack(true);
        device.loadUrl(server.baseUrl() + "pages/other.html");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(device).getGoBackInvocations());
        // With no history left, back shows the press-again-to-exit toast rather than closing the
        // screen.
        shadowOf(device).setCanGoBack(false);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(main.getString(R.string.press_again_2exit), ShadowToast.getTextOfLatestToast());

        // Returning to the first tab shows its kept page again, and that page gets a script with
        // action show.
        main.findViewById(R.id.rl_tab01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pages().get(0).isHidden());
        assertTrue(lastScript(home), lastScript(home).contains("\"action\":\"show\""));
    }

    @Test
    public void oneTabHidesTheBar() throws Exception {
        MainActivityV2 main = open(1);
        // With a single tab both the bar and its divider line are GONE.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_btm_line).getVisibility());
        // A page asking for the menu must not bring the bar back while there is only one tab.
        callApp(web(pages().get(0)), "{\"type\":\"1\",\"command\":\"show\",\"idflag\":\"isShowMenu\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void pageCallsHttpWithTheStoredAuth() throws Exception {
        // The user is registered before open, so the saved UserBean carries a token the server
        // accepts.
        server.requests.clear();
        auth = register("carol");
        open(2);
        WebView home = web(pages().get(0));
        // The script before the call; answer waits for a newer one, which is the reply.
        String before = lastScript(home);

        // A type 4 http call; the reply is an httpCallback script tagged with the same idflag and
        // holding the server's answer for this user.
        callApp(home, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"me\",\"data\":{\"url\":\"" + server.baseUrl()
                + "members/info\",\"method\":\"get\",\"param\":{}}}");
        String reply = answer(home, before);
        assertTrue(reply, reply.contains("\"action\":\"httpCallback\"") && reply.contains("\"idflag\":\"me\"") && reply.contains("\"username\":\"carol\""));

        // The https variant posts params with an escaped quote, an array and a number, so both the
        // request encoding and the reply's JSON are checked.
        callApp(home, "{\"type\":\"4\",\"command\":\"https\",\"idflag\":\"up\",\"data\":{\"url\":\"" + server.baseUrl()
                + "members/update\",\"method\":\"post\",\"param\":{\"nickname\":\"Caz \\\"C\\\"\",\"devices\":[\"d1\",\"d2\"],\"age\":30}}}");
        reply = answer(home, reply);
        assertEquals("Caz \"C\"", pageJson(reply).getJSONObject("data").getJSONObject("data").getString("nickname"));
        assertTrue(reply, reply.contains("\"devices\":[\"d1\",\"d2\"]") && reply.contains("\"age\":30"));
        // The newest recorded request carried the stored auth and a Language header of zh,
        // although page URLs use language=en.
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request, request.contains("Auth=[" + auth + "]") && request.contains("Language=[zh]"));

        // a host other than the app's backend does not get the auth
        callApp(home, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"other\",\"data\":{\"url\":\""
                + server.baseUrl().replace("127.0.0.1", "localhost") + "members/info\",\"method\":\"get\",\"param\":{}}}");
        // Only the host text differs from the backend's; the request still reaches the same
        // server, which lets the test read its headers.
        reply = answer(home, reply);
        request = server.requests.get(server.requests.size() - 1);
        assertTrue(request, request.startsWith("GET /members/info") && !request.contains("Auth="));

        // a stale token: the page gets the server's 402 and the user a toast
        LitePal.deleteAll(UserBean.class);
        // The old user was deleted just before; after this teardown open saves a new user whose
        // auth the server will reject, and controller now refers to the new screen for tearDown.
        controller.pause().stop().destroy();
        auth = "stale";
        open(2);
        home = web(pages().get(0));
        callApp(home, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"me\",\"data\":{\"url\":\"" + server.baseUrl()
                + "members/info\",\"method\":\"get\",\"param\":{}}}");
        // lastScript is taken after the new page has loaded, so answer waits only for the reply to
        // this call.
        reply = answer(home, lastScript(home));
        assertTrue(reply, reply.contains("\"code\":402"));
        // The user-facing toast for an expired login.
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDataCacheModeAndUnknownCommands() throws Exception {
        // Two tabs are enough here; all calls go to the first tab's page.
        open(2);
        WebView home = web(pages().get(0));
        // setSaveData stores each key in data; note holds an escaped quote so the test can check
        // it survives being stored and sent back.
        callApp(home, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"deviceId\":\"d-1\",\"note\":\"a\\\"b\"}}");
        // getSaveData names keys with empty values; the reply fills in stored values and drops a
        // key that was never saved.
        callApp(home, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"g\",\"data\":{\"deviceId\":\"\",\"note\":\"\",\"never\":\"\"}}");
        String reply = answer(home, lastScript(home));
        assertTrue(reply, reply.contains("\"deviceId\":\"d-1\"") && !reply.contains("never"));
        assertEquals("a\"b", pageJson(reply).getJSONObject("data").getJSONObject("data").getString("note"));
        // Stored values land in the logmessage SharedPreferences file under their own keys.
        assertEquals("d-1", RuntimeEnvironment.getApplication().getSharedPreferences("logmessage", Context.MODE_PRIVATE).getString("deviceId", null));

        // setCacheMode 0 maps to LOAD_NO_CACHE and 1 to LOAD_DEFAULT; the looper is idled because
        // the setting is applied there.
        callApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":0}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_NO_CACHE, home.getSettings().getCacheMode());
        callApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":1}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, home.getSettings().getCacheMode());
        // Two calls before one idle: the later one wins, so the posted changes run in the order
        // they were sent.
        callApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":0}}");
        callApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":1}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, home.getSettings().getCacheMode());
        // Mixed content stays never-allowed whatever cache mode was set.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, home.getSettings().getMixedContentMode());

        // an unknown command and a call while the page is paused change nothing
        String last = lastScript(home);
        // An unknown command produces no reply script.
        callApp(home, "{\"type\":\"2\",\"command\":\"fly\",\"idflag\":\"x\",\"data\":{}}");
        // Pausing the screen pauses its pages, so the getSaveData call that follows gets no reply
        // either.
        controller.pause();
        callApp(home, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"p\",\"data\":{\"deviceId\":\"\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, lastScript(home));
        // Resumed so tearDown's pause starts from a resumed screen.
        controller.resume();
    }

    @Test
    public void appCommandsMenuTabsLogoutAndShop() throws Exception {
        MainActivityV2 main = open(3);
        WebView home = web(pages().get(0));
        // With three tabs, isShowMenu hide and show switch the bottom bar between GONE and
        // VISIBLE.
        callApp(home, "{\"type\":\"1\",\"command\":\"hide\",\"idflag\":\"isShowMenu\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_bar).getVisibility());
        callApp(home, "{\"type\":\"1\",\"command\":\"show\",\"idflag\":\"isShowMenu\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_bar).getVisibility());

        // switchHomeTab with tab3 opens the third tab; its page is the second one created, so it
        // sits at index 1.
        callApp(home, "{\"type\":\"1\",\"command\":\"tab3\",\"idflag\":\"switchHomeTab\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.baseUrl() + "pages/mine.html?language=en", web(pages().get(1)).getUrl());
        assertTrue(pages().get(0).isHidden());
        // a tab name that does not exist goes back to the first tab
        callApp(web(pages().get(1)), "{\"type\":\"1\",\"command\":\"tab9\",\"idflag\":\"switchHomeTab\"}");
        // The call came from the third tab's page, the current one at the time.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pages().get(0).isHidden());

        // With no shop app installed, the jd command starts a market intent for that app's
        // package.
        callApp(home, "{\"type\":\"1\",\"command\":\"jd\",\"idflag\":\"jd\",\"data\":{\"shopId\":\"42\"}}");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.jingdong.app.mall", store.getDataString());
        // Installing a package of that name makes the next jd call open the app by a deep link
        // whose URI carries the goodId.
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.jingdong.app.mall";
        shadowOf(main.getPackageManager()).installPackage(shop);
        callApp(home, "{\"type\":\"1\",\"command\":\"jd\",\"idflag\":\"jd\",\"data\":{\"goodId\":\"7\"}}");
        Intent good = shadowOf(main).getNextStartedActivity();
        assertTrue(good.getDataString(), good.getDataString().startsWith("openapp.jdmobile://virtual") && good.getDataString().contains("7"));

        // logout starts LoginActivity with CLEAR_TASK so the main screen is not left under it, and
        // deletes the stored users.
        callApp(home, "{\"type\":\"1\",\"command\":\"logout\",\"idflag\":\"logout\"}");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(LitePal.findAll(UserBean.class).isEmpty());
    }

    /**
     * Registers a user straight at the server and pulls the auth from the JSON body by regex; only
     * lowercase hex is matched, and on no match replaceAll returns the whole body.
     */
    private String register(String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "members/register").openConnection();
        // setDoOutput makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"username\":\"" + name + "\",\"password\":\"pw\"}").getBytes());
        String body = new String(c.getInputStream().readAllBytes());
        return body.replaceAll(".*\"auth\":\"([0-9a-f]+)\".*", "$1");
    }
}
