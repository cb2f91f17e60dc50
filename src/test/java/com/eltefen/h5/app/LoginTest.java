/*
 * Covers the start-up tab request, the login screen's web view handling and the login page's
 * JavaScript bridge, all against the backend from AppHost, which records each request as text in
 * server.requests. Bridge commands are JSON strings passed to callApp; answer waits for the next
 * script the app sends back, given the previous one, and pageJson parses it. Tabs and users
 * persist through LitePal, everything else through the "logmessage" preferences fetched in setUp.
 * setUp restores the largest tab count so the backend serves its normal list unless a test sets 0
 * to make the request fail.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.answer;
import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.inner;
import static com.eltefen.h5.app.AppHost.pageJson;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.LoadingActivity;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.BackendStub;

/**
 * Jobs J2 (tab list), J3 (login screen), J4 (the login page's bridge) and J13 (language).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BackendStub server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // With the largest count the backend serves its full list, three tabs here;
        // loginScreenTellsServerErrors sets 0 to get an error instead.
        server.setTabCount(Integer.MAX_VALUE);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("logmessage", Context.MODE_PRIVATE);
    }

    @Test
    public void tabListReplacesStoredTabsAndCachesLoginUrl() throws Exception {
        // Saved first so that exactly three tabs afterwards proves the stored list was replaced,
        // not added to.
        TabItem stale = new TabItem();
        stale.tab_text = "old";
        stale.save();
        // Cleared so requests.get(0) is the tab request.
        server.requests.clear();

        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Waits on the version, expecting loginUrl and the tabs to be written by the same time.
        waitFor(() -> prefs.getString("version", null) != null);

        assertEquals(server.baseUrl() + "pages/login.html?language=en", prefs.getString("loginUrl", null));
        assertEquals("2.1.0", prefs.getString("version", null));
        List<TabItem> tabs = LitePal.findAll(TabItem.class);
        assertEquals(3, tabs.size());
        assertEquals("Home", tabs.get(0).tab_text);
        // Icon paths come back absolute, joined to the base URL.
        assertEquals(server.baseUrl() + "icons/device_on.png", tabs.get(1).tab_image_on);
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("GET /client/tabs/getList"));
        // Headers are recorded in the request text as Name=[value].
        assertTrue(request, request.contains("Language=[en]") && request.contains("Platform=[10]"));
    }

    @Test
    public void withoutNetworkOnlyATellsSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so LoadingActivity should not send anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.requests.clear();

        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Sleep and idle give any background request time to appear before asserting none was
        // made.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
        assertNull(prefs.getString("loginUrl", null));
    }

    @Test
    public void storedUserSkipsToMainScreen() throws Exception {
        // A stored user with an auth lets the skip button go straight to the main screen.
        UserBean user = new UserBean();
        user.auth = "token";
        user.save();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.findViewById(R.id.start_skip).performClick();

        assertEquals(MainActivityV2.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void loginScreenFetchesUrlShowsOverlaysAndHandlesBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // NetLoadingDialog shows while the login URL is fetched and is dismissed once it loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetLoadingDialog);
        X5WebView web = login.findViewById(R.id.web_view);
        String loginUrl = server.baseUrl() + "pages/login.html?language=en";
        waitFor(() -> loginUrl.equals(web.getUrl()));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

        View loading = login.findViewById(R.id.rl_loading);
        View error = login.findViewById(R.id.rl_error);
        android.webkit.WebView page = inner(web);
        // Progress below 100 keeps the loading overlay shown; 100 hides it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, loading.getVisibility());

        // An error followed by onPageFinished leaves the error view shown; clicking it hides it,
        // shows loading and reloads once.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR", loginUrl);
        shadowOf(page).getWebViewClient().onPageFinished(page, loginUrl);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // back walks the page's history, but not away from the login page
        shadowOf(page).setCanGoBack(true);
        web.loadUrl(server.baseUrl() + "pages/register.html");
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        web.loadUrl(loginUrl);
        // On the login URL itself, back does not call goBack and shows the press-again-to-exit
        // toast instead.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(login.getString(R.string.press_again_2exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreenTellsServerErrors() throws Exception {
        // Count 0 makes the backend fail the request, so the screen hides loading and shows
        // net_error.
        server.setTabCount(0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals(View.GONE, login.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(login.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());

        // an HTTP error status has no body
        server.setTabCount(Integer.MAX_VALUE);
        // Points the static base URL at the "down/" path, which answers with an HTTP error status.
        Constants.BASE_SYSTEM_URL = server.baseUrl() + "down/";
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals(View.GONE, login.findViewById(R.id.rl_loading).getVisibility());
        // Nothing is cached when the request fails this way.
        assertNull(prefs.getString("loginUrl", null));
    }

    @Test
    public void loginPageRegistersLogsInAndCallsWithAuth() throws Exception {
        // commit writes synchronously, so the activity finds the URL when it starts.
        prefs.edit().putString("loginUrl", server.baseUrl() + "pages/login.html").commit();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        X5WebView web = login.findViewById(R.id.web_view);

        // Registration through the bridge: an http command whose reply is wrapped in
        // javascript:appCallH5 and carries the call's idflag.
        callApp(web, post("reg", "members/register", "{\"username\":\"ann\",\"password\":\"pw1\",\"nickname\":\"Ann\"}"));
        String reply = answer(web, null);
        assertTrue(reply, reply.startsWith("javascript:appCallH5('{") && reply.contains("\"idflag\":\"reg\""));
        assertTrue(reply, reply.contains("\"code\":0"));
        List<UserBean> users = LitePal.findAll(UserBean.class);
        // Registering stores the user and starts the main screen.
        assertEquals(1, users.size());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivityV2.class.getName(), main.getComponent().getClassName());

        // a second user logs in; a wrong password is refused and changes nothing
        callApp(web, post("reg2", "members/register", "{\"username\":\"bob\",\"password\":\"pw2\",\"nickname\":\"Bob \\\"B\\\"\"}"));
        reply = answer(web, reply);
        assertEquals("Bob \"B\"", pageJson(reply).getJSONObject("data").getJSONObject("data").getString("nickname"));
        // Still one row after Bob registers, so the stored user is replaced; the wrong password
        // for Ann must leave Bob's auth in place.
        String bobAuth = LitePal.findAll(UserBean.class).get(0).auth;
        callApp(web, post("bad", "members/login", "{\"username\":\"ann\",\"password\":\"nope\"}"));
        reply = answer(web, reply);
        // A refused login answers code 2 with the backend's message.
        assertTrue(reply, reply.contains("\"idflag\":\"bad\"") && reply.contains("\"code\":2,") && reply.contains("密码错误"));
        assertEquals(bobAuth, LitePal.findAll(UserBean.class).get(0).auth);

        callApp(web, post("in", "members/login", "{\"username\":\"ann\",\"password\":\"pw1\"}"));
        reply = answer(web, reply);
        users = LitePal.findAll(UserBean.class);
        // Logging in as Ann replaces Bob again, and the reply carries the auth now stored.
        assertEquals(1, users.size());
        assertTrue(reply, reply.contains("\"auth\":\"" + users.get(0).auth + "\""));

        // the auth of the activity that made the call goes with a get
        controller.pause().stop().destroy();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        X5WebView web2 = again.findViewById(R.id.web_view);
        callApp(web2, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"info\",\"data\":{\"url\":\"" + server.baseUrl()
                + "members/info\",\"method\":\"get\",\"param\":{\"from\":\"page\"}}}");
        String info = answer(web2, null);
        assertTrue(info, info.contains("\"username\":\"ann\"") && info.contains("\"nickname\":\"Ann\""));
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request, request.startsWith("GET /members/info?from=page") && request.contains("Platform=[10]"));
    }

    @Test
    public void savedDataAndLanguage() throws Exception {
        prefs.edit().putString("loginUrl", server.baseUrl() + "pages/login.html").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        X5WebView web = login.findViewById(R.id.web_view);

        // setSaveData stores each key; getSaveData answers the keys asked for, with an empty
        // string for one never saved.
        callApp(web, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"phone\":\"139\",\"city\":\"上海\"}}");
        callApp(web, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"g\",\"data\":{\"phone\":\"\",\"city\":\"\",\"never\":\"\"}}");
        String reply = answer(web, null);
        assertTrue(reply, reply.contains("\"phone\":\"139\"") && reply.contains("\"never\":\"\"") && reply.contains("\"idflag\":\"g\""));
        assertEquals("上海", pageJson(reply).getJSONObject("data").getJSONObject("data").getString("city"));

        // Without a saved language the app reports the test locale, English.
        callApp(web, "{\"type\":\"2\",\"command\":\"language\",\"idflag\":\"l\",\"data\":{}}");
        reply = answer(web, reply);
        assertTrue(reply, reply.contains("\"language\":\"en\""));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void savedLanguageRestartsTheAppInIt() throws Exception {
        prefs.edit().putString("loginUrl", server.baseUrl() + "pages/login.html").commit();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        X5WebView web = login.findViewById(R.id.web_view);
        // The qualifiers start the screen in Chinese.
        assertEquals("zh", login.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Saving the language key stores it and restarts the app at LoadingActivity with the task
        // cleared.
        callApp(web, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"language\":\"en\"}}");
        waitFor(() -> "en".equals(prefs.getString("language", null)));
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        controller.pause().stop().destroy();
        ActivityController<LoadingActivity> restarted = Robolectric.buildActivity(LoadingActivity.class, restart).setup();
        LoadingActivity loading = restarted.get();
        // Both the restarted activity and the application resources now use English.
        assertEquals("en", loading.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        restarted.pause().stop().destroy();

        web = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.web_view);
        callApp(web, "{\"type\":\"2\",\"command\":\"language\",\"idflag\":\"l\",\"data\":{}}");
        String reply = answer(web, null);
        assertTrue(reply.contains("\"language\":\"en\""));
        // Later http calls send Language=[en].
        callApp(web, post("p", "members/login", "{\"username\":\"nobody\",\"password\":\"x\"}"));
        answer(web, reply);
        assertTrue(server.requests.get(server.requests.size() - 1).contains("Language=[en]"));
    }

    /**
     * Builds a type 4 http post command; param is inserted as is, so it must already be JSON.
     */
    private static String post(String idflag, String path, String param) throws Exception {
        return "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"" + idflag + "\",\"data\":{\"url\":\""
                + AppHost.server().baseUrl() + path + "\",\"method\":\"post\",\"param\":" + param + "}}";
    }
}
