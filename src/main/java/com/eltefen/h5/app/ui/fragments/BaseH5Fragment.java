/*
 * Hosts an H5 page in an X5WebView and acts as the native side of a message bridge for it. While
 * the fragment is resumed and visible, a handler polls H5Application.h5MessageTool every TIME_SCAN
 * milliseconds. Each JSON message is parsed by its type and command and sent on to HTTP calls,
 * MQTT setup and publishing, location lookup, QR scanning, network configuration, stored key/value
 * data or host-activity UI changes. Every result goes back through appCallH5 with an idflag the
 * page uses to match replies to requests, while MQTT traffic and connection-loss events arrive
 * through EventBus and drive a ten-second reconnect loop.
 */
package com.eltefen.h5.app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.ResponseBean;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.services.mqtt.DataSynEvent;
import com.eltefen.h5.app.services.mqtt.MqttManager;
import com.eltefen.h5.app.ui.MainActivity;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.OkHttpUtils;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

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

/**
 * Base for fragments whose content is an H5 page. The host sets the page URL, and the fragment
 * answers the page's native requests. Request codes, the poll period and the reconnect message
 * code are kept as constants below.
 */
@Deprecated
public class BaseH5Fragment extends BaseFragment {

    /**
     * Request code for the network-configuration activity; onActivityResult matches it to send the
     * device address reply.
     */
    public static final int CODE_CONFIG_NET = 1000;
    /**
     * Poll period in milliseconds for the message-queue runnable; each tick handles at most one
     * queued page message, and the next tick follows 10 ms later.
     */
    public static final int TIME_SCAN = 10;
    private static final String TAG = "BaseH5Fragment";
    /**
     * Request code for the QR scanner; its result is answered under qrCodeIdFlag.
     */
    private static final int CODE_QRCODE = 999;
    /**
     * Message code on mqttHandler for a pending reconnect attempt; every send removes it first, so
     * at most one attempt is ever queued.
     */
    private static final int CODE_LOST = 100;
    /**
     * Token read from the stored UserBean in onViewCreated and passed with every getHttp and
     * postHttp call; it stays empty when no user row exists.
     */
    protected String auth = "";
    /**
     * idflag of the latest type "2" request, kept so the asynchronous scanner result can be
     * answered under the request that started the scan.
     */
    protected String qrCodeIdFlag;
    private X5WebView mWebView;
    private RelativeLayout rl_loading;
    private RelativeLayout rl_loading_failed;
    private View rootView;
    /**
     * Set by onReceivedError and not cleared anywhere in this class, so once set, onPageFinished
     * no longer hides the overlays.
     */
    private boolean h5HasError = false;
    /**
     * Gates reConnectMqtt; it is set when a connect attempt fails or when a DataSynEvent reports a
     * lost connection.
     */
    private boolean isNetLostFlag = false;
    /**
     * URL the web view loads, read in onViewCreated and reLoadPage, so it has to be set through
     * setPageUrl before the view is created.
     */
    private String pageUrl;
    LocationManager locationManager;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
        savedInstanceState) {
        // Context cached for the helpers below (toasts, dialogs, intents); it is the host
        // activity.
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_base_h5, container, false);
    }

    /**
     * Starts the loading animation, reads the stored user's auth and loads pageUrl. It then
     * installs progress and error listeners that switch between the loading and failure overlays.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy; in between, the MQTT events below are
        // delivered to this fragment.
        EventBus.getDefault().register(this);
        rl_loading = view.findViewById(R.id.rl_loading);
        rl_loading_failed = view.findViewById(R.id.rl_loading_failed);
        ImageView iv_loading = view.findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading_h5);
        // The background was just set from an animation resource, so the cast holds, and the frame
        // animation runs while the loading overlay is visible.
        AnimationDrawable ad = (AnimationDrawable) iv_loading.getBackground();
        ad.start();
        rootView = view;
        mWebView = view.findViewById(R.id.web_view);
        // get current auth
        List<UserBean> list = LitePal.findAll(UserBean.class);
        // Only the first stored user is used; with no rows, auth stays empty and requests go out
        // without a token.
        if (list != null && list.size() > 0) {
            mUser = list.get(0);
            auth = mUser.auth;
        }
        // Without a URL, nothing loads and neither listener is installed, leaving only the retry
        // click handler below.
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading.setVisibility(View.VISIBLE);
            Log.d(TAG, "page  is : " + pageUrl);
            Log.d(TAG, "page progress is :" + "0" + " ");
            mWebView.setOnWebViewListener(new X5WebView.OnWebViewListener() {
                @Override
                public void onProgressChanged(WebView webView, int progress) {
                    Log.d(TAG, "page progress is : " + progress);
                    // Progress 100 hides the loading overlay even after an error, because this
                    // path does not check h5HasError.
                    if (progress == 100) {
                        rl_loading.setVisibility(View.GONE);
                    }
                }


                // Call back web view's title
                @Override
                public void onReceiveTitle(String title) {
                    Log.d(TAG, "onReceiveTitle : " + title);
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(webView, errorCode, description, failingUrl);
                    // Shows the failure overlay, whose click handler reloads the page.
                    rl_loading_failed.setVisibility(View.VISIBLE);
                    h5HasError = true;
                    Log.d(TAG, "onReceivedError 0000");
                }

                // called after whole page dom loaded
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    Log.d(TAG, "onPageFinished 0000");
                    // Both overlays are hidden only when no error has been seen since the view was
                    // created.
                    if (!h5HasError) {
                        rl_loading_failed.setVisibility(View.GONE);
                        rl_loading.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Tapping the failure overlay swaps back to the loading overlay and reloads the current
        // page rather than loading pageUrl again.
        rl_loading_failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_loading.setVisibility(View.VISIBLE);
                rl_loading_failed.setVisibility(View.GONE);
                //在web view 上重新load url
                mWebView.reload();
            }
        });
    }

    /**
     * Loads pageUrl afresh and shows the loading overlay; it needs the view to exist, since
     * mWebView is assigned in onViewCreated.
     */
    public void reLoadPage() {
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading_failed.setVisibility(View.GONE);
            rl_loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is registered only after a location request, so locationManager may still
        // be null here.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        EventBus.getDefault().unregister(this);
        // The MQTT release runs on a worker thread so the main thread does not wait for it. Any
        // queued reconnect is dropped so it cannot fire after destruction.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 取消订阅
                MqttManager.getInstance().release();
                if (mqttHandler != null) {
                    mqttHandler.removeMessages(CODE_LOST);
                }
            }
        }).start();
    }

    public void setPageUrl(String url) {
        this.pageUrl = url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the web view up again from the stored root view, because appCallH5 assigns
        // mWebView from its argument.
        mWebView = rootView.findViewById(R.id.web_view);
        // hidden tabs resume too; only the visible one takes its page's calls from the queue
        if (!isHidden()) {
            handler.postDelayed(runnable, TIME_SCAN);
        }
        Log.d(TAG, "page onResume ok ");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling loop so a paused fragment takes no messages from the queue.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Polling follows visibility: becoming hidden stops it, and being shown restarts it after
        // TIME_SCAN ms.
        if(hidden)
            handler.removeCallbacks(runnable);
        else
            handler.postDelayed(runnable, TIME_SCAN);
    }

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that builds the
     * fragment, and the polling runnable runs there too.
     */
    Handler handler = new Handler();
    /**
     * Reads one message per tick from the shared queue and dispatches it by type. Type "4" covers
     * network and MQTT, "2" native modules and "1" host UI changes; "3" is accepted and ignored.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Rescheduled first, so the loop keeps running even when this tick returns early or
            // its message fails to parse.
            handler.postDelayed(this, TIME_SCAN);
            if (H5Application.h5MessageTool.getReceiveMsgCount() > 0) {
                String msg = H5Application.h5MessageTool.getReceiveMsg();
                // A count above zero can still yield null; the tick then ends and the next one
                // tries again.
                if (msg == null) {
                    return;
                }
                Log.d(TAG, msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // type, command and idflag are required; getString throws for a missing key,
                    // and the catch below drops the whole message.
                    String type = jsonObject.getString("type");
                    String command = jsonObject.getString("command");
                    String idflag = jsonObject.getString("idflag");
                    // The loading dialog defaults to shown; only a value other than "1" suppresses
                    // it.
                    String isShowLoading = "1";
                    if (jsonObject.has("isShowLoading")) {
                        isShowLoading = jsonObject.getString("isShowLoading");
                    }
                    if ("4".equals(type)) {
                        // http request
                        if ("http".equals(command) || "https".equals(command)) {
                            // Example message:
                            // {"type":"4","command":"https","idflag":"a1","data":{"url":"...","method":"GET","param":{"page":"1"}}}.
                            // The method is compared ignoring case.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String url = jsonData.getString("url");
                            String method = jsonData.getString("method");
                            JSONObject headers = jsonData.getJSONObject("param");
                            Iterator<String> headerkeys = headers.keys();
                            if ("get".equalsIgnoreCase(method)) {
                                // For GET, each param entry becomes a string pair, so {"page":1}
                                // reaches getHttp as page mapped to "1".
                                Map<String, String> param = new HashMap<String, String>();
                                while (headerkeys.hasNext()) {
                                    String key = headerkeys.next();
                                    param.put(key, headers.getString(key));
                                }
                                getHttp(url, idflag, isShowLoading, param);
                            } else if ("post".equalsIgnoreCase(method)) {
                                Map<String, Object> param = new HashMap<String, Object>();
                                // The param object is parsed again from its string form. Strings
                                // are kept, arrays become lists of strings and anything else is
                                // passed on unchanged before Gson writes the body.
                                JSONObject jsonParam = new JSONObject(jsonData.getString("param"));
                                Iterator<String> paramKeys = headers.keys();
                                while (paramKeys.hasNext()) {
                                    String key = paramKeys.next();
                                    Object value = jsonParam.get(key);
                                    if (value instanceof String) {
                                        param.put(key, value);
                                    } else if (value instanceof JSONArray) {
                                        // Example: {"ids":[3,4]} gives the list ["3","4"], so the
                                        // body carries the ids as strings.
                                        JSONArray array = (JSONArray) value;
                                        List<String> ids = new ArrayList<String>();
                                        for (int i = 0; i < array.length(); i++) {
                                            ids.add(array.getString(i));
                                        }
                                        param.put(key, ids);
                                    } else {
                                        param.put(key, jsonParam.get(key));
                                    }
                                }
                                String obj = new Gson().toJson(param);
                                RequestBody body = RequestBody
                                    .create(MediaType.parse("application/json; charset=utf-8"), obj);
                                postHttp(url, idflag, isShowLoading, body);
                            }
                        } else if ("mqtt".equals(command)) {
                            // The info string is published unchanged on the current MQTT
                            // connection.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String info = jsonData.getString("info");
                            buildRAMReadMsg(info);
                        } else if ("mqttInfo2App".equals(command)) {
                            // Reads the broker address, credentials and both user topics from
                            // data.deviceDetail; any missing key throws, and no connection is
                            // made.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            JSONObject deviceDetail = jsonData.getJSONObject("deviceDetail");
                            String userTopic = deviceDetail.getString("user_topic");
                            String userSendTopic = deviceDetail.getString("user_send_topic");
                            JSONObject mqtt_info = deviceDetail.getJSONObject("mqtt_info");
                            String wxmqttserver = mqtt_info.getString("mqtt_server");
                            String wxmqttport = mqtt_info.getString("mqtt_port");
                            String mqttuser = mqtt_info.getString("mqtt_user");
                            String mqttpw = mqtt_info.getString("mqtt_pw");
                            buildMqttConnect(wxmqttserver, wxmqttport, mqttuser, mqttpw, userTopic, userSendTopic);
                        }

                    } else if ("3".equals(type)) {

                    } else if ("2".equals(type)) {
                        // call other modules
                        qrCodeIdFlag = idflag;
                        // qrCodeIdFlag is set above for every command in this branch, but only the
                        // QR scan reply uses it. The location reply uses the fixed idflag
                        // "getCity", and getSaveData answers with the request's idflag.
                        if ("gps".equals(command)) {
                            getAddrInfos();
                        } else if ("qrcode".equals(command)) {
                            callCamera();
                        } else if ("wifi".equals(command)) {
                            callConfigNet();
                        } else if ("setSaveData".equals(command)) {
                            // Each data key is stored with its value as a string in logMessage and
                            // committed at once; no reply is sent to the page.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            Iterator<String> it = jsonData.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = jsonData.getString(key);
                                logMessage.edit().putString(key, value).commit();
                            }
                        } else if ("getSaveData".equals(command)) {
                            // Only the keys of data matter; each is looked up in logMessage, and a
                            // key never saved comes back with a null value.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            Iterator<String> it = jsonData.keys();
                            ResponseBean responseBean = new ResponseBean();
                            responseBean.code = 0;
                            responseBean.message = "获取保存数据成功";
                            Map<String, String> map = new HashMap<>();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = logMessage.getString(key, null);
                                map.put(key, value);
                            }
                            responseBean.data = map;
                            appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                        }
                    } else if ("1".equals(type)) {
                        // H5 update UI
                        if ("isShowMenu".equals(idflag)) {
                            ((MainActivity) getActivity()).setTabsVisiable(command);
                            // 如果是 show，断开mqtt连接
                            if ("show".equals(command)) {
                                // When the command is "show", the MQTT connection is released on a
                                // worker thread and any queued reconnect is cancelled.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 取消订阅
                                        MqttManager.getInstance().release();
                                        if (mqttHandler != null)
                                            mqttHandler.removeMessages(CODE_LOST);
                                    }
                                }).start();
                            }
                        }
                        // Logout needs both idflag and command to be "logout". All stored users
                        // are deleted, and the login screen starts as a new task, clearing the
                        // existing task's activities.
                        if ("logout".equals(idflag) && "logout".equals(command)) {
                            LitePal.deleteAll(UserBean.class);
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        // The command names the tab to select in MainActivity; the cast assumes
                        // the host activity is a MainActivity.
                        if ("switchHomeTab".equals(idflag)) {
                            ((MainActivity) getActivity()).selectTab(command);
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or dispatch error lands here, so the page gets no reply for that
                    // message.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Every message triggers reConnectMqtt, whatever its code; CODE_LOST only serves to remove and
     * reschedule pending attempts.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            reConnectMqtt();
        }
    };

    private void buildMqttConnect(final String wxmqttserver, final String wxmqttport, final String mqttuser, final
    String mqttpw, final String userTopic, final String userSendTopic) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mqttUrl = "tcp://" + wxmqttserver + ":" + wxmqttport;
                String deviceUniId = MobileUtil.getUniqueId4Mqtt(mContext);
                // 如果已有连接，先断开原来的连接，然后再开启新的连接
                try {
                    // A failure to disconnect is only logged, and the new connection is attempted
                    // anyway.
                    MqttManager.getInstance().disConnect();
                    MqttManager.getInstance().release();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "userTopic:" + userTopic);
                Log.d(TAG, "userSendTopic:" + userSendTopic);
                // The receive topic and the send topic all pass through replaceLast with "cli" as
                // the search text. The "json" and "image" variants of the send topic are both
                // handed to creatConnect.
                List<String> userSendTopics = new ArrayList<>();
                userSendTopics.add(replaceLast(userSendTopic, "cli", "json"));
                userSendTopics.add(replaceLast(userSendTopic, "cli","image"));
                boolean b = MqttManager.getInstance().creatConnect(mqttUrl, mqttuser, mqttpw, replaceLast(userTopic,"cli",
                        "json"), listToArray(userSendTopics), deviceUniId);
                if (b) {
                    // After subscribing, an empty mqttQuery reply tells the page the connection is
                    // up, and any pending reconnect is cancelled.
                    MqttManager.getInstance().subscribe();
                    ResponseBean responseBean = new ResponseBean();
                    responseBean.code = 0;
                    responseBean.message = "获取查询mqtt指令";
                    Map<String, String> map = new HashMap<>();
                    responseBean.data = map;
                    appCallH5(mWebView, "", "mqttCallback", "mqttQuery", responseBean);
                    if (mqttHandler != null)
                        mqttHandler.removeMessages(CODE_LOST);
                    Log.d(TAG, "mqtt update UI 建立连接成功：" + b);
                } else {
                    Log.d(TAG, "mqtt update UI 建立连接失败：" + b);
                    // No retry is scheduled here; the flag only lets a later DataSynEvent-driven
                    // reconnect go ahead.
                    isNetLostFlag = true;
                }
            }
        }).start();
    }


    /**
     * Connection-loss event: schedules one reconnect in 10000 ms, replacing any already pending,
     * so a burst of events still gives a single attempt.
     */
    @Subscribe
    public void onEvent(DataSynEvent message) {
        String s = message.getDetail();
        Log.d(TAG, "1022网络丢失啦------> " + s);
        isNetLostFlag = true;
        if (mqttHandler != null) {
            mqttHandler.removeMessages(CODE_LOST);
            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
        }
    }

    /**
     * EventBus's default mode delivers this on the posting thread, and appCallH5 moves the script
     * call onto the web view's thread. The payload must parse as a JSON object, which becomes the
     * data of a getMqttInfo reply.
     */
    @Subscribe
    public void onEvent(MqttMessage message) {
        // update UI
        String payLoad = new String(message.getPayload());
        Log.d(TAG, "onEvent mqtt Msg: " + payLoad);
        ResponseBean responseBean = new ResponseBean();
        responseBean.code = 0;
        responseBean.message = "收到mqtt";
        Type type = new TypeToken<JsonObject>() {
        }.getType();
        JsonObject object = new Gson().fromJson(payLoad, type);
        responseBean.data = object;
        appCallH5(mWebView, "", "mqttCallback", "getMqttInfo", responseBean);
    }

    /**
     * Does nothing unless isNetLostFlag is set. Otherwise it tries on a worker thread and, on
     * failure, schedules the next attempt in ten seconds, so retries repeat until one succeeds.
     */
    private void reConnectMqtt() {
        if (isNetLostFlag)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean b = MqttManager.reConnect();
                    if (b) {
                        MqttManager.getInstance().subscribe();
                        if (mqttHandler != null)
                            mqttHandler.removeMessages(CODE_LOST);
                        Log.d(TAG, "mqtt reCon 建立连接成功：" + b);
                    } else {
                        if (mqttHandler != null) {
                            mqttHandler.removeMessages(CODE_LOST);
                            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
                        }
                    }
                }
            }).start();
    }

    /**
     * Returns a new raw map with speed and pattern both set to zero, boxed as Integer.
     */
    public Map buildQueryMapInfo() {
        Map map = new HashMap();
        map.put("speed", 0x00);
        map.put("pattern", 0x00);
        return map;
    }


    /**
     * Without network, the page gets only a toast and no reply. Otherwise the dialog shows when
     * isShowLoading is "1" and is dismissed after both success and failure.
     */
    protected void postHttp(final String url, final String idFlag, String isShowLoading,
                            RequestBody body) {
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        // The language passed to OkHttpUtils, read from logMessage with "zh" as the default.
        language = logMessage.getString("language", "zh");
        OkHttpUtils.getInstance().post(auth, language, url, body, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // The body is read as a string once; if either parse below throws, the page
                    // gets no reply, but the dialog is still dismissed.
                    String responseData = response.body().string();
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    logDebug(TAG + " postHttp result:", responseData);
                    // throws if the response is not a JSON object
                    new JSONObject(responseData);
                    int code = bean.code;
                    // The page receives the parsed ResponseBean whether or not the server reports
                    // success, and it reads the code itself.
                    if (response.isSuccessful() && code == Constants.HTTP_OK) {
                        // httpCode is 0, it's ok , means get data ok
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
                // On a transport failure only the dialog is closed; the page receives no reply.
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * Same guards as postHttp. Here the reply goes to the page first, and a non-success status or
     * code also shows the server message as a toast.
     */
    protected void getHttp(final String url, final String idFlag, String isShowLoading,
                           Map<String, String> map) {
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

                    logDebug(TAG + " getHttp result:", responseData);
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    String msg = bean.message;
                    appCallH5(mWebView, "", "httpCallback", idFlag, bean);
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
     * Sends the JSON of a map holding idflag and data to the page's appCallH5 function, posted to
     * run on the web view's thread.
     */
    protected void appCallH5(final X5WebView webView, String method, final String action,
                             final String idFlag, Object object) {
        // Also replaces mWebView with the given view; the callers in this class pass mWebView
        // itself.
        mWebView = webView;
        Map<String, Object> map = new HashMap<>();
        map.put("idflag", idFlag);
        map.put("data", object);
        final String json = new Gson().toJson(map);
        logDebug(TAG + " appCallH5 json:", json);
        // Example: data a\b is JSON-encoded as a\\b and doubled to a\\\\b in the script. The page
        // receives a\\b, which parses back to a\b.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Backslashes are doubled so that the script's string literal gives the page the JSON as it is.
                webView.evaluateJavascript("javascript:appCallH5('" + json.replace("\\", "\\\\") + "')", new
                    ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(TAG, "onReceiveValue: " + s);
                        }
                    });
            }
        });
    }


    /**
     * Answers from the cached address when a city is known and the activity is alive. Otherwise it
     * asks for location permission or starts a location fix, and the reply then comes from
     * getCityInfo.
     */
    public void getAddrInfos() {
        if (H5Application.addressComponent != null && H5Application.addressComponent.city != null
            && getActivity() != null && !getActivity().isDestroyed()) {
            String city = H5Application.addressComponent.city;

            if (city != null) {
                // httpCode is 0, it's ok , means get data ok
                ResponseBean responseBean = new ResponseBean();
                responseBean.code = 0;
                responseBean.message = "获取城市名称完成";
                Map<String, String> map = new HashMap<>();
                map.put("city", H5Application.addressComponent.city);
                map.put("district", H5Application.addressComponent.district);
                map.put("province", H5Application.addressComponent.province);
                map.put("street", H5Application.addressComponent.street);
                map.put("street_number", H5Application.addressComponent.street_number);
                map.put("direction", H5Application.addressComponent.direction);
                responseBean.data = map;
                // The reply always uses the fixed idflag "getCity", not the idflag of the request.
                appCallH5(mWebView, "", "httpCallback", "getCity", responseBean);
            }
        } else {
            // When permission is missing, only the request is made here; the lookup does not start
            // from this call.
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                .ACCESS_FINE_LOCATION)) {
                // 没有定位权限时先申请
                requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission
                    .ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                doCoarseLocation();
            }
        }
    }

    /**
     * Registers for network-provider updates with zero minimum time and distance, and only when
     * fine or coarse permission is granted. The listener unregisters after the first fix, so this
     * yields one location.
     */
    @Override
    public void doCoarseLocation() {
        //1. 获取位置管理器
        locationManager = (LocationManager) getActivity().getSystemService(Context
            .LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest
            .permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat
            .checkSelfPermission
                (getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                .PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                locationListener);


    }


    /**
     * One-shot listener: the first location triggers a city lookup and then removes the listener.
     */
    private class CityLocationListener implements LocationListener {

        //当位置发生变化
        @Override
        public void onLocationChanged(Location location) {
            getCityInfo(location.getLatitude(), location.getLongitude());
            locationManager.removeUpdates(locationListener);
        }

        //当位置提供者状态发生变化
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        //当某个位置提供者被用户打开的时候
        @Override
        public void onProviderEnabled(String provider) {
        }

        //当某个位置提供者被用户关闭的时候
        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * A single instance shared by requestLocationUpdates and both removeUpdates calls, so removal
     * targets the registered listener.
     */
    CityLocationListener locationListener = new CityLocationListener();

    /**
     * Sends "lat,lng" to WeatherRetrofit; for example, 31.23 and 121.47 give "31.23,121.47". On
     * status "OK" the address and coordinates are cached in H5Application for later getAddrInfos
     * and network-configuration replies.
     */
    private void getCityInfo(final double lat, final double Lng) {

        WeatherRetrofit.getInstance();
        WeatherRetrofit.getLocInfo(lat + "," + Lng, new retrofit2.Callback<WeatherModel>() {
            @Override
            public void onResponse(retrofit2.Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                if (response.body() != null && "OK".equals(response.body().status)) {
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = Lng;
                    // The same checks as in getAddrInfos guard the reply, so a result arriving
                    // after the activity is gone is cached but not sent.
                    if (H5Application.addressComponent != null && H5Application
                        .addressComponent.city != null && getActivity() != null && !getActivity()
                        .isDestroyed()) {
                        String city = H5Application.addressComponent.city;
                        if (city != null) {
                            // httpCode is 0, it's ok , means get data ok
                            ResponseBean responseBean = new ResponseBean();
                            responseBean.code = 0;
                            responseBean.message = "获取城市名称完成";
                            Map<String, String> map = new HashMap<>();
                            map.put("city", H5Application.addressComponent.city);
                            map.put("district", H5Application.addressComponent.district);
                            map.put("province", H5Application.addressComponent.province);
                            map.put("street", H5Application.addressComponent.street);
                            map.put("street_number", H5Application.addressComponent.street_number);
                            map.put("direction", H5Application.addressComponent.direction);
                            responseBean.data = map;
                            appCallH5(mWebView, "", "httpCallback", "getCity", responseBean);
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<WeatherModel> call, Throwable t) {
                // Lookup failures are only logged; the page receives no reply.
                Log.d(TAG, "onFailure: ");
            }
        });
    }


    /**
     * The result comes back in onActivityResult under CODE_CONFIG_NET.
     */
    protected void callConfigNet() {
        Intent intent = new Intent(mContext, ConfigureNetAirKissActivity.class);
        startActivityForResult(intent, CODE_CONFIG_NET);
    }

    /**
     * Both camera and storage permission are needed; without them, only the request is made here.
     */
    protected void callCamera() {
        if (hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doCameraPermission();
        } else {
            requestPermissions(Constants.CAMERA_CODE, Manifest.permission.CAMERA, Manifest
                .permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Scanner frame of 257 by 257 with 136 top padding, each passed through DisplayUtil.dip2px;
     * scanning from a picture is enabled.
     */
    @Override
    public void doCameraPermission() {
        Intent intent = new Intent(mContext, ScannerActivityV2.class);
        intent.putExtra("scan_frame_width", DisplayUtil.dip2px(mContext, 257));
        intent.putExtra("scan_frame_height", DisplayUtil.dip2px(mContext, 257));
        intent.putExtra("scan_frame_top_padding", DisplayUtil.dip2px(mContext, 136));
        intent.putExtra("is_enable_scan_from_pic", true);
        startActivityForResult(intent, CODE_QRCODE);
    }

    /**
     * Only RESULT_OK results are answered; a cancelled scan or configuration sends nothing to the
     * page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 接收的qrcode
        if (requestCode == CODE_QRCODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // Replied under qrCodeIdFlag, the idflag of the latest type "2" request, so another
            // native request arriving during a scan changes which idflag receives the code.
            String result = data.getExtras().getString("result_content");
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "扫码成功";
            Map<String, String> map = new HashMap<>();
            map.put("qrcode", result);
            responseBean.data = map;
            appCallH5(mWebView, "", "httpCallback", qrCodeIdFlag, responseBean);
        } else if (requestCode == CODE_CONFIG_NET && resultCode == Activity.RESULT_OK) {
            // The reply pairs the configured device's bssid with the cached location. Without a
            // cached address, the address fields are empty strings, while lat, lng and nation are
            // sent as H5Application holds them.
            String device_bssid = data.getExtras().getString("device_bssid");
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "设备配网成功";
            Map<String, Object> map = new HashMap<>();
            map.put("device_bssid", device_bssid);
            map.put("gps_lat", H5Application.lat);
            map.put("gps_lng", H5Application.lng);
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
     * Adds "__command_type" set to "READ" to the caller's map, changing it in place, and publishes
     * its JSON on a worker thread.
     */
    private void buildRAMReadMsg(Map<String, Object> map) {
        map.put("__command_type", "READ");
        final String message = new JSONObject(map).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send query hex value: " + message);
                MqttManager.getInstance().publish(message.getBytes());
            }
        }).start();
    }

    /**
     * Publishes the text unchanged as bytes in the platform default charset, on a worker thread so
     * network work stays off the caller's thread.
     */
    private void buildRAMReadMsg(String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send query hex value: " + message);
                MqttManager.getInstance().publish(message.getBytes());
            }
        }).start();
    }

    /**
     * Like the READ variant, but with the command type given by the caller; the map is changed in
     * place.
     */
    private void buildSendMqttMsg(String type, Map<String, Object> map) {
        map.put("__command_type", type);
        final String message = new JSONObject(map).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send hex value: " + message);
                MqttManager.getInstance().publish(message.getBytes());
            }
        }).start();
    }

    /**
     * Returns true when the web view had history and went back, so otherwise the caller can handle
     * the back press itself.
     */
    public boolean webViewGoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

}
