/*
 * A lazily created singleton keeps one MqttClient together with the options, publish topic and
 * subscribe topics of the last creatConnect. creatConnect must run first. Until it succeeds,
 * subscribe and publish do nothing and reConnect returns false. Incoming messages and connection
 * loss go to a new MqttCallbackBus set on each client.
 */
package com.eltefen.h5.app.services.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The one MQTT connection to the device's broker. Messages and a lost connection reach the pages
 * through MqttCallbackBus and the EventBus.
 */
public class MqttManager {

    private static final String TAG = "MqttManager";
    private static final int QOS = 1;
    private static MqttManager mInstance;

    private MqttClient client;
    private MqttConnectOptions conOpt;
    private String publishTopic;
    private String[] subscribeTopics;

    public static synchronized MqttManager getInstance() {
        if (mInstance == null) {
            mInstance = new MqttManager();
        }
        return mInstance;
    }

    /**
     * Connects to the broker; publish() sends to topic and subscribe() listens to subTopics.
     */
    public synchronized boolean creatConnect(String brokerUrl, String userName, String password, String topic,
                                             String[] subTopics, String clientId) {
        publishTopic = topic;
        subscribeTopics = subTopics;
        conOpt = new MqttConnectOptions();
        // A clean session means the broker keeps no subscriptions across connections, so
        // subscribe() has to follow each connect or reconnect.
        conOpt.setCleanSession(true);
        // Allows ten seconds to connect and sends a keep-alive every 20 seconds.
        conOpt.setConnectionTimeout(10);
        conOpt.setKeepAliveInterval(20);
        // Null or empty credentials are left unset, so the broker sees a connection without them.
        if (userName != null && !userName.isEmpty()) {
            conOpt.setUserName(userName);
        }
        if (password != null && !password.isEmpty()) {
            conOpt.setPassword(password.toCharArray());
        }
        try {
            // connect() blocks the caller until it connects or fails. MemoryPersistence keeps
            // in-flight QoS 1 messages only in memory.
            client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallbackBus());
            client.connect(conOpt);
            return true;
        } catch (MqttException | IllegalArgumentException e) {
            Log.d(TAG, "connect failed: " + e);
            // A null client makes every later call do nothing or return false until the next
            // successful creatConnect.
            client = null;
            return false;
        }
    }

    public synchronized void subscribe() {
        if (client == null || subscribeTopics == null) {
            return;
        }
        int[] qos = new int[subscribeTopics.length];
        // Every topic gets the same QoS of 1.
        java.util.Arrays.fill(qos, QOS);
        try {
            client.subscribe(subscribeTopics, qos);
        } catch (MqttException e) {
            Log.d(TAG, "subscribe failed: " + e);
        }
    }

    public synchronized boolean publish(byte[] payload) {
        if (client == null || !client.isConnected()) {
            return false;
        }
        try {
            // Sent not retained, at QoS 1; the method returns false rather than throwing when the
            // client is disconnected or the send fails.
            client.publish(publishTopic, payload, QOS, false);
            return true;
        } catch (MqttException e) {
            Log.d(TAG, "publish failed: " + e);
            return false;
        }
    }

    public synchronized void disConnect() throws MqttException {
        // The client is kept, so reConnect can bring it back with the stored options; a failure
        // here reaches the caller.
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * Closes the connection; until the next creatConnect there is nothing to reconnect.
     */
    public static synchronized void release() {
        if (mInstance != null && mInstance.client != null) {
            try {
                if (mInstance.client.isConnected()) {
                    mInstance.client.disconnect();
                }
                mInstance.client.close();
            } catch (MqttException e) {
                Log.d(TAG, "release: " + e);
            }
            mInstance.client = null;
        }
    }

    /**
     * Connects again with the options of the last creatConnect.
     */
    public static synchronized boolean reConnect() {
        if (mInstance == null || mInstance.client == null) {
            return false;
        }
        try {
            // Already being connected counts as success, without a new connect.
            if (!mInstance.client.isConnected()) {
                mInstance.client.connect(mInstance.conOpt);
            }
            return true;
        } catch (MqttException e) {
            Log.d(TAG, "reconnect failed: " + e);
            return false;
        }
    }
}
