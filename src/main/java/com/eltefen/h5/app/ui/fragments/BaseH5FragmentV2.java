/*
 * Hosts a WebView page and bridges it to native features, with JSON messages flowing in both
 * directions. The page calls H5CallApp on the object registered as androidJSBridge, and the
 * message's type and command pick an action: HTTP requests, MQTT connect or publish, cache mode,
 * location, QR scanning, device network setup, key-value storage, tab control, logout or launching
 * an external shopping app. Every reply goes back through appCallH5, which serializes an
 * action/idflag/data map and evaluates the page's appCallH5 function on the WebView's thread. MQTT
 * payloads and link-loss events arrive as EventBus events, and a lost link is retried every ten
 * seconds through mqttHandler. setPageUrl must be called before the view is created, or no page is
 * loaded.
 */
package com.eltefen.h5.app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.ResponseBean;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.services.mqtt.DataSynEvent;
import com.eltefen.h5.app.services.mqtt.MqttManager;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.AppUtils;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.ImageHexTool;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.OkHttpUtils;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class BaseH5FragmentV2 extends BaseFragment {

    /**
     * What mqttHandler uses for delayed MQTT reconnects. Every place that schedules one first
     * removes pending CODE_LOST messages, so at most one retry is ever queued.
     */
    private static final int CODE_LOST = 100;
    private WebView mWebView;
    /**
     * Trimmed start URL from setPageUrl. When it is null, onViewCreated loads nothing and installs
     * no WebView clients. webViewGoBack also compares against it to find the start page.
     */
    private String pageUrl;

    /**
     * Token taken from the first stored UserBean and sent with every OkHttpUtils request. It stays
     * empty when no user row exists.
     */
    protected String auth = "";
    /**
     * idflag of the most recent type 2 bridge message, whatever its command. The QR scan result is
     * reported under it, so another type 2 call made before the scanner returns changes the id the
     * page receives.
     */
    protected String qrCodeIdFlag;
    private static final String TAG = "BaseH5FragmentV2";
    /**
     * Last value sent by the page's setCacheMode command. Only 1 enables caching.
     */
    private int cacheMode;

    private static final int SET_CACHE_MODE = 123;

    public static final int CODE_CONFIG_NET = 1000;
    private static final int CODE_QRCODE = 999;

    private RelativeLayout rl_loading;
    private RelativeLayout rl_loading_failed;
    /**
     * Set by onReceivedError and cleared before every retry or reload. onPageFinished still fires
     * after an error, so this flag decides whether the WebView is revealed or stays hidden behind
     * the failure layout.
     */
    private boolean h5HasError = false;
    /**
     * Set when a connect attempt fails or a DataSynEvent arrives. reConnectMqtt does nothing while
     * it is false. Nothing in this class sets it back to false, so once set, every later reconnect
     * message attempts a reconnection.
     */
    private boolean isNetLostFlag = false;

    /**
     * Toggled by onResume and onPause. H5CallApp drops every message while it is false. Hiding the
     * fragment as a tab does not change it.
     */
    private boolean isPageVisible = true;
    /**
     * Bound to the looper of the thread that creates the fragment. H5CallApp runs on the WebView's
     * JavaBridge thread, so cache-mode changes are handed to this handler to touch WebSettings on
     * the UI thread. With arg1 == 1 it picks cache-first when offline and the default mode when
     * online. Any other value, for example 0, gives LOAD_NO_CACHE.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SET_CACHE_MODE) {
                WebSettings webSettings = mWebView.getSettings();
                if (msg.arg1 == 1) {
                    if (!isNetworkConnected(mContext)) {
                        // 加载本地缓存, 断网或者 Web Cache生效
                        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    } else {
                        // 缺省的cache的模式, 在onPause或 onResume后将不生效
                        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    }

                } else {
                    // 不使用缓存:
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                }
            }
        }
    };

    /**
     * Treats every message it receives as a reconnect request, whatever its what code. Senders
     * post CODE_LOST with a 10000 ms delay.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            reConnectMqtt();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned here because initWebView casts mContext to Activity, and the bridge object and
        // the HTTP helpers use it after the view exists.
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_base_h5_v2, container, false);

    }

    LocationManager locationManager;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before any MQTT work can start so the three onEvent overloads receive events.
        // onDestroy unregisters it. EventBus dispatches to the overload whose parameter type
        // matches the posted object.
        EventBus.getDefault().register(this);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        rl_loading = view.findViewById(R.id.rl_loading);
        rl_loading_failed = view.findViewById(R.id.rl_loading_failed);

        ImageView iv_loading = view.findViewById(R.id.iv_loading);

        // Frame animation shown while the page loads. It keeps running inside rl_loading, and
        // onPageFinished hides that layout.
        iv_loading.setBackgroundResource(R.drawable.anim_loading_h5);
        AnimationDrawable ad = (AnimationDrawable) iv_loading.getBackground();
        ad.start();

        mWebView = view.findViewById(R.id.web_view);

        initWebView(mWebView);

        // Only the first stored user row is used. With an empty table, mUser is left as it was and
        // auth stays "", so requests go out without a token.
        List<UserBean> list = LitePal.findAll(UserBean.class);
        if (list != null && list.size() > 0) {
            mUser = list.get(0);
            auth = mUser.auth;
        }

        // The load starts before the clients are set; both calls run in this same UI-thread turn,
        // before any load callback can be delivered.
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading.setVisibility(View.VISIBLE);
            Log.d(TAG, "page  is : " + pageUrl);
            Log.d(TAG, "page progress is :" + 0 + " ");
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(webView, errorCode, description, failingUrl);
                    rl_loading_failed.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    h5HasError = true;
                    Log.d(TAG, "onReceivedError 0000");
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    Log.d(TAG, "onPageFinished 0000");
                    rl_loading.setVisibility(View.GONE);
                    if (!h5HasError) {
                        mWebView.setVisibility(View.VISIBLE);
                        rl_loading_failed.setVisibility(View.GONE);
                        rl_loading.setVisibility(View.GONE);
                    } else {
                        mWebView.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "onPageStarted: " + url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e(TAG, "shouldOverrideUrlLoading: " + url);
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

            });
            mWebView.setWebChromeClient(new WebChromeClient() {
            });

        }
        // Retry clears h5HasError before reloading, so the next onPageFinished reveals the page
        // unless another error occurs.
        rl_loading_failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_loading.setVisibility(View.VISIBLE);
                rl_loading_failed.setVisibility(View.GONE);
                h5HasError = false;
                mWebView.reload();
            }
        });
    }

    /**
     * Enables JavaScript and DOM storage for the hosted page, points the application cache at the
     * app's cache directory, fixes text zoom and scale behaviour, and registers the bridge object.
     * Scripts then reach native code as androidJSBridge.H5CallApp(jsonString).
     */
    private void initWebView(WebView mWebView) {
        WebSettings webSettings = mWebView.getSettings();
        // 支持 JavaScript 和 Web Storage
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The cast relies on mContext being the host Activity. onCreateView assigns it from
        // getActivity(), and onViewCreated calls this afterwards.
        String appCachePath = ((Activity) mContext).getApplication().getCacheDir().getAbsolutePath();

        // 设置Application Caches 缓存目录
        webSettings.setAppCachePath(appCachePath);

        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(true);
        // A fixed 100 percent text zoom keeps the system font size setting from resizing the
        // page's text.
        webSettings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// >=安卓5.0版本
            // On Android 5.0 and later, HTTP subresources are refused on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // 给webView配置JS代理类，JS 中以 androidJSBridge 名称调用
        MyJaveScriptInterface javeScriptInterface = new MyJaveScriptInterface(mContext);
        mWebView.addJavascriptInterface(javeScriptInterface, "androidJSBridge");
    }

    /**
     * 设置web view使用模式
     *
     * @param webView
     */
    private void setCacheMode(WebView webView) {
        // Makes the same online/offline choice as mUIHandler's arg1 == 1 branch, but applies it
        // directly on the calling thread.
        WebSettings webSettings = webView.getSettings();
        if (!isNetworkConnected(mContext)) {
            //加载本地缓存, 断网或者 Web Cache生效
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            //缺省的cache的模式, 在onPause或 onResume后将不生效
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Wraps the mode in a SET_CACHE_MODE message, so the WebSettings change happens on
     * mUIHandler's thread rather than on the bridge thread. A mode of 1 means network-aware
     * caching; anything else turns caching off.
     */
    private void updateCacheMode(int mode) {
        Message msg = mUIHandler.obtainMessage();
        msg.what = SET_CACHE_MODE;
        msg.arg1 = mode;
        mUIHandler.sendMessage(msg);
    }

    /**
     * Picks one of three targets: with both ids null it launches the app's main activity; with
     * shopId it opens a shop deep link; otherwise it opens a product deep link for goodId. shopId
     * wins when both are given. Each path acts only when AppUtils.checkPackage reports the
     * package, so otherwise nothing happens and the page gets no reply.
     */
    private void jumpToJDApp(String shopId, String goodId) {
        String jdAppId = "com.jingdong.app.mall";
        if (shopId == null && goodId == null) {
            if (AppUtils.checkPackage(getActivity(), jdAppId)) {
                startActivity(mContext.getPackageManager().getLaunchIntentForPackage("com.jingdong.app.mall"));
            }
            return;
        }
        if (shopId != null) {
            if (AppUtils.checkPackage(getActivity(), jdAppId)) {
                // shopId is spliced directly into the params JSON of the deep link. Only this shop
                // intent adds FLAG_ACTIVITY_NEW_TASK.
                String jdAppStr_shop = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"jshopMain\",\"shopId\":\"" + shopId + "\",\"sourceType\":\"M_sourceFrom\",\"sourceValue\":\"dp\"}";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jdAppStr_shop));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (goodId != null) {
            if (AppUtils.checkPackage(getActivity(), jdAppId)) {
                // goodId is inserted between percent-encoded quotes, so the id itself goes into
                // the link as given.
                String url = "openapp.jdmobile://virtual?params=%7B%22sourceValue%22:%220_productDetail_97%22,%22des%22:%22productDetail%22,%22skuId%22:%22" + goodId + "%22,%22category%22:%22jump%22,%22sourceType%22:%22PCUBE_CHANNEL%22%7D";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * 重新刷新H5页面
     */
    public void reLoadPage() {
        // Does nothing until setPageUrl has been called. Otherwise it clears the error flag first
        // so onPageFinished can reveal the page, then shows the loading overlay until that
        // callback hides it.
        if (pageUrl != null) {
            h5HasError = false;
            mWebView.loadUrl(pageUrl);
            rl_loading_failed.setVisibility(View.GONE);
            rl_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tears down in reverse of setup: it removes the bridge name, stops location updates and
     * unregisters from EventBus. MQTT release and removal of pending reconnects run on a new
     * worker thread, so teardown does not wait for them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.removeJavascriptInterface("androidJSBridge");
        locationManager.removeUpdates(locationListener);
        EventBus.getDefault().unregister(this);
        //释放 MQTT 连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                MqttManager.getInstance();
                MqttManager.release();
                if (mqttHandler != null) {
                    mqttHandler.removeMessages(CODE_LOST);
                }
            }
        }).start();
    }

    /**
     * 设置页面url地址
     *
     * @param url
     */
    public void setPageUrl(String url) {
        // url must be non-null, since trim() on null throws NullPointerException. Surrounding
        // whitespace is dropped, so webViewGoBack's comparison is made against the trimmed form.
        pageUrl = url.trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "page onResume ok ");
        isPageVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPageVisible = false;
    }

    /**
     * Fires when a FragmentTransaction hides or shows this tab. The page is told through action
     * "hide" or "show" with idflag "nativeSwitchTab", code 0 and an empty JSON object as data, and
     * the message text names pageUrl.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Log.d(TAG, "onHiddenChanged hide " + pageUrl);
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "当前tab被隐藏：" + pageUrl;
            responseBean.data = new JsonObject();
            appCallH5(mWebView, "", "hide", "nativeSwitchTab", responseBean);
        } else {
            Log.d(TAG, "onHiddenChanged show " + pageUrl);
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "当前tab显示出来：" + pageUrl;
            responseBean.data = new JsonObject();
            appCallH5(mWebView, "", "show", "nativeSwitchTab", responseBean);
        }
    }

    /**
     * 建立mqtt连接
     */
    private void buildMqttConnect(String wxmqttserver, String wxmqttport, String mqttuser, String mqttpw, String userTopic, String userSendTopic) {
        // Runs on a worker thread because it tears down and rebuilds the broker connection. It
        // builds a tcp URL, releases any existing connection and derives topic names with
        // replaceLast. On success it subscribes, asks the page to send its initial device query
        // and cancels pending reconnects. On failure it only sets isNetLostFlag, so a retry waits
        // until a later reconnect message is processed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mqttUrl = "tcp://" + wxmqttserver + ":" + wxmqttport;
                String deviceUniId = MobileUtil.getUniqueId4Mqtt(mContext);
                // disConnect and release share one try block, so if disConnect throws
                // MqttException, release is skipped and creatConnect still runs afterwards.
                try {
                    MqttManager.getInstance().disConnect();
                    MqttManager.release();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "userTopic:" + userTopic);
                Log.d(TAG, "userSendTopic:" + userSendTopic);
                List<String> userSendTopics = new ArrayList<>();
                // Two publish topics are derived from user_send_topic with the "json" and "image"
                // replacements. The subscription topic is derived from user_topic with "json".
                userSendTopics.add(replaceLast(userSendTopic , "cli", "json"));
                userSendTopics.add(replaceLast(userSendTopic , "cli", "image"));
                boolean b = MqttManager.getInstance().creatConnect(mqttUrl, mqttuser, mqttpw, replaceLast(userTopic,"cli", "json"), listToArray(userSendTopics), deviceUniId);
                if (b) {
                    MqttManager.getInstance().subscribe();
                    //初始化设备状态
                    ResponseBean responseBean = new ResponseBean<>();
                    responseBean.code = 0;
                    responseBean.message = "获取查询mqtt指令";
                    Map map = new HashMap();
                    responseBean.data = map;
                    // Action "mqttCallback" with idflag "mqttQuery" and an empty map tells the
                    // page the link is up so it can send its state query.
                    appCallH5(mWebView, "", "mqttCallback", "mqttQuery", responseBean);
                    if (mqttHandler != null) {
                        mqttHandler.removeMessages(CODE_LOST);
                    }
                    Log.d(TAG, "mqtt update UI 建立连接成功：" + b);
                } else {
                    Log.d(TAG, "mqtt update UI 建立连接失败：" + b);
                    isNetLostFlag = true;
                }
            }
        }).start();
    }


    @Subscribe
    public void onEvent(DataSynEvent message) {
        String desc = message.getDetail();
        Log.d(TAG, "1022网络丢失啦------> " + desc);
        isNetLostFlag = true;
        // 网络断开后延时重新连接 mqtt
        if (mqttHandler != null) {
            mqttHandler.removeMessages(CODE_LOST);
            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
        }
    }

    @Subscribe
    public void onEvent(MqttMessage message) {
        byte[] msg = message.getPayload();
        String payLoad = new String(msg);
        Log.d(TAG, "onEvent mqtt Msg: " + payLoad);


        ResponseBean responseBean = new ResponseBean<>();
        responseBean.code = 0;
        responseBean.message = "收到mqtt";

        //设置返回值
        responseBean.data = payLoad;

        appCallH5(mWebView, "", "mqttCallback", "getMqttInfo", responseBean);
    }

    @Subscribe
    public void onEvent(String message) {
        Log.d(TAG, "Image mqtt Msg: " + message);
        String result = ImageHexTool.handleImageData(message);
        if (result != null) {
            // Line breaks become the two characters backslash and n. After Gson escaping and
            // appCallH5's doubling, the page's image value holds that literal sequence where the
            // decoded text had line breaks.
            result = result.replace("\n", "\\n");
            Log.d(TAG, "Image result: " + result);
            //解析图片成功，返回
            ResponseBean responseBean = new ResponseBean<>();
            responseBean.code = 0;
            responseBean.message = "获取设备拍照的图片成功";
            Map map = new HashMap();
            map.put("image", result);
            responseBean.data = map;
            appCallH5(mWebView, "", "mqttCallback", "showPhoto", responseBean);
        }

    }


    /**
     * Called from mqttHandler, so it starts on the UI thread, and the blocking reconnect moves to
     * a worker thread. On success it subscribes again and clears pending retries. On failure it
     * queues another attempt 10 seconds later, so retries repeat every 10 s until one succeeds or
     * the handler's messages are removed.
     */
    private void reConnectMqtt() {
        if (isNetLostFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean b = MqttManager.reConnect();
                    if (b) {
                        MqttManager.getInstance().subscribe();
                        if (mqttHandler != null) {
                            mqttHandler.removeMessages(CODE_LOST);
                        }
                        Log.d(TAG, "mqtt reCon 建立连接成功：" + b);
                    } else if (mqttHandler != null) {
                        mqttHandler.removeMessages(CODE_LOST);
                        mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
                    }
                }
            }).start();
        }
    }

    /**
     * 调用POST方法
     *
     * @param url
     * @param idFlag
     * @param body
     */
    protected void postHttp(String url, final String idFlag, String isShowLoading, RequestBody body) {
        // When offline it only shows a toast and returns, so the page's idflag never gets a reply.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        // language is re-read from logMessage on every call and falls back to "zh", so a later
        // setSaveData of "language" affects the next request.
        language = logMessage.getString("language", "zh");
        OkHttpUtils.getInstance().post(auth, language, url, body, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    logDebug("BaseH5FragmentV2 postHttp result:", responseData);
                    JSONObject jsonObject = new JSONObject(responseData);
                    int code = bean.code;
                    // Both outcomes forward the same parsed bean under "httpCallback", so the page
                    // must check code itself. On parse failure or onFailure the dialog is
                    // dismissed and the page gets no reply.
                    if (response.isSuccessful() && code == Constants.HTTP_OK) {
                        appCallH5(mWebView, "", "httpCallback", idFlag, bean);
                    } else {
                        appCallH5(mWebView, "", "httpCallback", idFlag, bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * 调用GET方法
     *
     * @param url
     * @param idFlag
     * @param map
     */
    protected void getHttp(String url, final String idFlag, String isShowLoading, Map<String, String> map) {
        // Same flow as postHttp, with the page's param map passed to OkHttpUtils.get; offline
        // calls also end without a reply to the page.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        language = logMessage.getString("language", "zh");
        OkHttpUtils.getInstance().get(auth, language, url, map, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();

                    logDebug("BaseH5FragmentV2 getHttp result:", responseData);
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    String msg = bean.message;
                    //设置返回值
                    appCallH5(mWebView, "", "httpCallback", idFlag, bean);
                    // Unlike postHttp, the server's message is also shown as a toast when the HTTP
                    // status is not successful or code differs from Constants.HTTP_OK. The page
                    // still receives the bean first.
                    if (!response.isSuccessful() || bean.code != Constants.HTTP_OK) {
                        ToastUtil.toastShort(mContext, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * App 调用 H5
     *
     * @param webView
     * @param action
     * @param idFlag
     * @param object
     */
    protected void appCallH5(WebView webView, String method, String action, String idFlag, Object object) {
        // Also stores the given WebView in mWebView. The action key is included only when action
        // is non-empty, while idflag and data are always included. For example, onHiddenChanged
        // produces an object with action "hide", idflag "nativeSwitchTab" and data holding the
        // bean's code, message and empty object.
        this.mWebView = webView;
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(action)) {
            map.put("action", action);
        }
        map.put("idflag", idFlag);
        map.put("data", object);
        final String json = new Gson().toJson(map);
        logDebug("BaseH5FragmentV2 appCallH5 json:", json);
        // Callers run on OkHttp, MQTT, EventBus and JavaBridge threads, so the script call is
        // posted to the WebView's thread, where evaluateJavascript must run. The script's return
        // value is only logged.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                //Java 调用 H5 页面中的 appCallH5 方法
                // Backslashes are doubled so that the script's string literal gives the page the JSON as it is.
                webView.evaluateJavascript("javascript:appCallH5('" + json.replace("\\", "\\\\") + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "onReceiveValue: " + value);
                    }
                });
            }
        });
    }

    /**
     * 获取城市
     */
    public void getAddrInfos() {
        //先判断下系统定位是否开启
        boolean flagGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Has three outcomes. With both GPS and network providers off it replies at once with code
        // -1 and an empty city. Without a cached city, or with the activity gone, it starts a
        // location request or asks for permissions, and getCityInfo replies later. Otherwise it
        // replies at once from the H5Application cache. The immediate replies pass an empty
        // action, so no action key is sent, while getCityInfo's reply uses "httpCallback".
        boolean flagNetLoc = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!flagGps && !flagNetLoc) {
            //返回JS，定位未开启
            ResponseBean responseBean = new ResponseBean<>();
            responseBean.code = -1;
            responseBean.message = "手机系统定位未开启";
            Map map = new HashMap();
            map.put("city", "");
            responseBean.data = map;
            appCallH5(mWebView, "", "", "getCity", responseBean);
            return;
        }
        //判断是否获取到缓存的地址信息
        if (H5Application.addressComponent == null || H5Application.addressComponent.city == null ||
                getActivity() == null || getActivity().isDestroyed()) {
            //判断是否有定位权限
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The reply for this path comes from getCityInfo once a fix has been resolved to
                // an address.
                doCoarseLocation();
            } else {
                requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            String city = H5Application.addressComponent.city;
            if (city != null) {
                //返回JS，返回城市名称
                ResponseBean responseBean = new ResponseBean<>();
                responseBean.code = 0;
                responseBean.message = "获取城市名称完成";
                Map map = new HashMap();
                map.put("city", H5Application.addressComponent.city);
                map.put("district", H5Application.addressComponent.district);
                map.put("province", H5Application.addressComponent.province);
                map.put("street", H5Application.addressComponent.street);
                map.put("street_number", H5Application.addressComponent.street_number);
                map.put("direction", H5Application.addressComponent.direction);
                map.put("latitude", H5Application.lat);
                map.put("longitude", H5Application.lng);
                responseBean.data = map;
                appCallH5(mWebView, "", "", "getCity", responseBean);
            }
        }
    }

    /**
     * Runs only when fine or coarse location is granted and does nothing otherwise. It prefers the
     * network provider when enabled, else GPS, with zero time and distance thresholds. The
     * listener removes itself after the first fix, so one call yields at most one reverse-geocode
     * request.
     */
    @Override
    public void doCoarseLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    CityLocationListener locationListener = new CityLocationListener();

    /**
     * One-shot listener: the first fix triggers getCityInfo and then unregisters the listener. The
     * status and provider callbacks are left empty.
     */
    private class CityLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            String msg = "onLocationChanged:latitude-> " + location.getLatitude() + " Longtitude-> " + location.getLongitude();
            Log.d(TAG, "fragment:" + msg);
            //获取逆地理位置信息
            getCityInfo(location.getLatitude(), location.getLongitude());
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * 获取地理信息
     *
     * @param lat
     * @param Lng
     */
    private void getCityInfo(final double lat, final double Lng) {
        // Sends "lat,lng" built from the doubles' default text, for example 31.2 and 121.5 become
        // "31.2,121.5". Only a body whose status is "OK" is used. It overwrites the shared
        // H5Application address and coordinates, which getAddrInfos and the network-setup reply
        // read later. A null body, any other status, a null city, a missing activity or a failed
        // call leave the page without a reply, although an OK result is still cached.
        WeatherRetrofit.getInstance();
        WeatherRetrofit.getLocInfo(lat + "," + Lng, new retrofit2.Callback<WeatherModel>() {
            @Override
            public void onResponse(retrofit2.Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                String status = response.body() != null ? response.body().status : null;
                if ("OK".equals(status)) {
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = Lng;
                    if (H5Application.addressComponent == null || H5Application.addressComponent.city == null ||
                            getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }
                    String city = H5Application.addressComponent.city;
                    if (city != null) {
                        //返回JS，返回城市名称
                        ResponseBean responseBean = new ResponseBean<>();
                        responseBean.code = 0;
                        responseBean.message = "获取城市名称完成";
                        Map map = new HashMap();
                        map.put("city", H5Application.addressComponent.city);
                        map.put("district", H5Application.addressComponent.district);
                        map.put("province", H5Application.addressComponent.province);
                        map.put("street", H5Application.addressComponent.street);
                        map.put("street_number", H5Application.addressComponent.street_number);
                        map.put("direction", H5Application.addressComponent.direction);
                        map.put("latitude", lat);
                        map.put("longitude", Lng);
                        responseBean.data = map;
                        appCallH5(mWebView, "", "httpCallback", "getCity", responseBean);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<WeatherModel> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    /**
     * 配置设备网络
     */
    protected void callConfigNet() {
        // The result returns through onActivityResult with CODE_CONFIG_NET.
        Intent intent = new Intent(mContext, ConfigureNetAirKissActivity.class);
        startActivityForResult(intent, CODE_CONFIG_NET);
    }

    /**
     * 调用设备摄像头
     */
    protected void callCamera() {
        // With camera and storage permission already held the scanner opens at once. Otherwise the
        // request is made under Constants.CAMERA_CODE, and nothing is sent to the page at this
        // point.
        if (hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doCameraPermission();
        } else {
            requestPermissions(Constants.CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 打开摄像头
     */
    @Override
    public void doCameraPermission() {
        // The scan frame is a 257 dp square placed 136 dp from the top, converted to pixels for
        // the current screen by DisplayUtil.dip2px. Scanning from a picture is enabled. The result
        // returns under CODE_QRCODE.
        Intent intent = new Intent(mContext, ScannerActivityV2.class);
        intent.putExtra("scan_frame_width", DisplayUtil.dip2px(mContext, 257.0F));
        intent.putExtra("scan_frame_height", DisplayUtil.dip2px(mContext, 257.0F));
        intent.putExtra("scan_frame_top_padding", DisplayUtil.dip2px(mContext, 136.0F));
        intent.putExtra("is_enable_scan_from_pic", true);
        startActivityForResult(intent, CODE_QRCODE);

    }

    /**
     * Only successful results for the two request codes reach the page; cancellations and other
     * codes are ignored, so the page's pending call gets no reply. A scan reports result_content
     * as "qrcode" under qrCodeIdFlag. Network setup reports device_bssid with the cached location
     * under idflag "deviceSaveAddress".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫描二维码返回
        if (requestCode == CODE_QRCODE && resultCode == Activity.RESULT_OK) {
            // A successful scan without an Intent is dropped without a reply.
            if (data == null)
                return;

            String result = data.getExtras().getString("result_content");
            //返回到JS，扫描成功
            ResponseBean responseBean = new ResponseBean<>();
            responseBean.code = 0;
            responseBean.message = "扫码成功";
            Map map = new HashMap();
            map.put("qrcode", result);
            responseBean.data = map;
            appCallH5(mWebView, "", "httpCallback", qrCodeIdFlag, responseBean);
        } else if (requestCode == CODE_CONFIG_NET && resultCode == Activity.RESULT_OK) {
            //返回到JS，设备配网成功
            String device_bssid = data.getExtras().getString("device_bssid");
            ResponseBean responseBean = new ResponseBean<>();
            responseBean.code = 0;
            responseBean.message = "设备配网成功";
            Map map = new HashMap();
            map.put("device_bssid", device_bssid);
            map.put("gps_lat", H5Application.lat);
            map.put("gps_lng", H5Application.lng);
            // Coordinates and nation are sent even when no address was ever resolved, using
            // whatever H5Application holds. The address fields fall back to empty strings below.
            map.put("gps_nation", H5Application.nation);
            if (H5Application.addressComponent != null) {
                map.put("gps_province", H5Application.addressComponent.province);
                map.put("gps_city", H5Application.addressComponent.city);
                map.put("gps_district", H5Application.addressComponent.district);
                map.put("gps_street", H5Application.addressComponent.street);
                map.put("gps_street_number", H5Application.addressComponent.street_number);
            } else {
                map.put("gps_province", "");
                map.put("gps_city", "");
                map.put("gps_district", "");
                map.put("gps_street", "");
                map.put("gps_street_number", "");
            }
            responseBean.data = map;
            appCallH5(mWebView, "", "httpCallback", "deviceSaveAddress", responseBean);
        }
    }

    /**
     * 发送RAM hex值
     */
    private void buildRAMReadMsg(String message) {
        // Publishes the page's info string exactly as text, through getBytes with the default
        // charset; hex digits are not converted to binary. Runs on a worker thread because
        // MqttManager.publish is a network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send query hex value: " + message);
                MqttManager.getInstance().publish(message.getBytes());
            }
        }).start();
    }

    /**
     * H5CallApp
     * type 1： APP 操作
     * type 2： 缓存、定位、扫码、配网和数据存取
     * type 4： 网络接口和 MQTT 调用
     */

    public class MyJaveScriptInterface {

        /**
         * Runs its bridge method on the WebView's JavaBridge thread, not the UI thread. Its
         * mContext is the same host Activity that initWebView passed in.
         */
        private static final String TAG = "MyJaveScriptInterface";
        private Context mContext;

        public MyJaveScriptInterface(Context context) {
            this.mContext = context;
        }

        /**
         * Expects a JSON object with type, command and idflag, plus optional isShowLoading
         * (default "1") and data. A missing key or a wrong value type throws JSONException, and
         * the catch at the end drops the whole message silently. Types 4 (network and MQTT), 2
         * (device features and storage) and 1 (app actions) are handled, while type 3 and unknown
         * types do nothing.
         */
        @JavascriptInterface
        public void H5CallApp(String msg) {
            Log.d(TAG, msg);
            if (msg == null) {
                return;
            }
            if (!isPageVisible) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String type = jsonObject.getString("type");
                String command = jsonObject.getString("command");
                String idflag = jsonObject.getString("idflag");
                String isShowLoading = "1";
                if (jsonObject.has("isShowLoading")) {
                    isShowLoading = jsonObject.getString("isShowLoading");
                }
                if ("4".equals(type)) {
                    if ("http".equals(command) || "https".equals(command)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String url = jsonData.getString("url");
                        String method = jsonData.getString("method");
                        JSONObject headers = jsonData.getJSONObject("param");
                        Iterator<String> headerkeys = headers.keys();
                        // For GET, each param value is converted to a string and sent as a flat
                        // map. For example, param {"page":1} becomes page -> "1".
                        if ("get".equalsIgnoreCase(method)) {
                            Map<String, String> map = new HashMap<>();
                            while (headerkeys.hasNext()) {
                                String key = headerkeys.next();
                                map.put(key, headers.getString(key));
                            }
                            getHttp(url, idflag, isShowLoading, map);
                        } else if ("post".equalsIgnoreCase(method)) {
                            Map<String, Object> map = new HashMap<>();
                            // param is re-parsed from its JSON text. Strings are kept, arrays
                            // become lists of strings and other values pass through unchanged. For
                            // example, {"ids":[1,2],"name":"a"} becomes the body
                            // {"ids":["1","2"],"name":"a"}, since getString turns numbers into
                            // text. Methods other than get or post are ignored.
                            JSONObject jsonParam = new JSONObject(jsonData.getString("param"));
                            Iterator<String> paramKeys = headers.keys();
                            while (paramKeys.hasNext()) {
                                String key = paramKeys.next();
                                Object value = jsonParam.get(key);
                                if (value instanceof String) {
                                    map.put(key, value);
                                } else if (value instanceof JSONArray) {
                                    JSONArray array = (JSONArray) value;
                                    List<String> ids = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        String string = array.getString(i);
                                        ids.add(string);
                                    }
                                    map.put(key, ids);
                                } else {
                                    map.put(key, jsonParam.get(key));
                                }
                            }
                            String obj = new Gson().toJson(map);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj);
                            postHttp(url, idflag, isShowLoading, body);
                        }
                    } else if ("mqtt".equals(command)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String info = jsonData.getString("info");
                        //发送info中的hex字符串
                        buildRAMReadMsg(info);
                    } else if ("mqttInfo2App".equals(command)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONObject deviceDetail = jsonData.getJSONObject("deviceDetail");
                        String userTopic = deviceDetail.getString("user_topic");
                        String userSendTopic = deviceDetail.getString("user_send_topic");
                        JSONObject mqtt_info = deviceDetail.getJSONObject("mqtt_info");

                        String wxmqttserver = mqtt_info.getString("mqtt_server");
                        String wxmqttport = mqtt_info.getString("mqtt_port");
                        String mqttuser = mqtt_info.getString("mqtt_user");
                        String mqttpw = mqtt_info.getString("mqtt_pw");

                        //建立 MQTT 连接
                        buildMqttConnect(wxmqttserver, wxmqttport, mqttuser, mqttpw, userTopic, userSendTopic);
                    }
                } else if ("3".equals(type)) {
                    // type 3 不做处理
                } else if ("2".equals(type)) {
                    // Every type 2 message overwrites qrCodeIdFlag, not only "qrcode".
                    qrCodeIdFlag = idflag;
                    if ("setCacheMode".equals(command)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // A non-numeric setCacheMode value throws inside getInt, so the whole
                        // message is dropped.
                        cacheMode = jsonData.getInt("setCacheMode");
                        //设置H5界面是否使用缓存
                        //cacheMode== 1 使用H5的缓存，其他值不使用h5 的缓存
                        updateCacheMode(cacheMode);
                    } else if ("gps".equals(command)) {
                        //获取GPS信息（经纬度和城市名称）
                        getAddrInfos();
                    } else if ("qrcode".equals(command)) {
                        //打开摄像头,扫码
                        callCamera();
                    } else if ("wifi".equals(command)) {
                        //设备配网
                        callConfigNet();
                    } else if ("setSaveData".equals(command)) {
                        //存储H5传过来的键值

                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // Each key is written with commit(), which saves synchronously on this
                        // bridge thread. getString turns numbers and booleans into their text, so
                        // getSaveData always returns strings.
                        Iterator<String> it = jsonData.keys();
                        while (it.hasNext()) {

                            String key = it.next();
                            String value = jsonData.getString(key);
                            logMessage.edit().putString(key, value).commit();
                        }

                    } else if ("getSaveData".equals(command)) {
                        //根据键获取存储的H5信息

                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // Only the keys of data matter; their values are ignored. A key that was
                        // never saved comes back with a null value.
                        Iterator<String> it = jsonData.keys();
                        ResponseBean responseBean = new ResponseBean<>();
                        responseBean.code = 0;
                        responseBean.message = "获取保存数据成功";
                        Map map = new HashMap();
                        while (it.hasNext()) {

                            String key = it.next();
                            String value = logMessage.getString(key, null);
                            map.put(key, value);
                        }
                        responseBean.data = map;
                        appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                    }
                } else if ("1".equals(type)) {
                    //APP 操作
                    if ("isShowMenu".equals(idflag)) {
                        //是否显示底部选项卡
                        ((MainActivityV2) getActivity()).setTabsVisiable(command);
                        // The type 1 checks are separate ifs, so one message is tested against
                        // every idflag. Showing the tabs also releases MQTT and cancels
                        // reconnects, as onDestroy does. The cast to MainActivityV2 throws
                        // ClassCastException under any other host, and the catch at the end
                        // swallows it.
                        if ("show".equals(command)) {
                            //显示选项卡时释放 MQTT 连接
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MqttManager.getInstance();
                                    MqttManager.release();
                                    if (mqttHandler != null) {
                                        mqttHandler.removeMessages(CODE_LOST);
                                    }
                                }
                            }).start();
                        }
                    }
                    if ("logout".equals(idflag) && "logout".equals(command)) {
                        //退出登录，清除用户数据
                        LitePal.deleteAll(UserBean.class);
                        //跳转登录页面
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        // The new-task and clear-task flags empty the back stack, so Back from the
                        // login screen cannot return to this page after the user rows are deleted.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    if ("switchHomeTab".equals(idflag)) {
                        //底部选项卡切换
                        ((MainActivityV2) getActivity()).selectTab(command);
                    }
                    // Both idflag and command must be "jd". shopId takes precedence over goodId,
                    // and with neither present the app is simply launched.
                    if ("jd".equals(idflag) && "jd".equals(command)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        if (jsonData.has("shopId")) {
                            String shopId = jsonData.getString("shopId");
                            jumpToJDApp(shopId, null);
                        } else if (jsonData.has("goodId")) {
                            String goodId = jsonData.getString("goodId");
                            jumpToJDApp(null, goodId);
                        } else {
                            jumpToJDApp(null, null);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断webview执行返回
     *
     * @return
     */
    public boolean webViewGoBack() {
        // Returns true and steps back only when history exists and the current URL differs from
        // pageUrl. On the start page, or before any load, it returns false so the host can handle
        // Back itself.
        if (mWebView != null && mWebView.canGoBack()) {
            String url = mWebView.getUrl();
            if (pageUrl != null && !pageUrl.equals(url)) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }
}
