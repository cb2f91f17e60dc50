/*
 * MQTT callback that forwards broker events to the default EventBus. A lost connection posts a
 * DataSynEvent, and an arriving message is routed by a substring match on its topic. Subscribers
 * therefore receive different object types depending on the topic.
 */
package com.eltefen.h5.app.services.mqtt;

import android.util.Log;

import com.eltefen.h5.app.utils.HexTool;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

public class MqttCallbackBus implements MqttCallback {

    private static final String TAG = "MqttManager";

    @Override
    public void connectionLost(Throwable throwable) {
        Log.d(TAG, "connectionLost: " + throwable.getMessage());
        Log.d(TAG, "connectionLost: " + throwable.getCause());
        Log.d(TAG, "connectionLost: " + throwable.getLocalizedMessage());
        Log.d(TAG, "connectionLost: " + throwable);
        EventBus.getDefault().post(new DataSynEvent("connectionLost:"));
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        Log.d(TAG, "topic:" + topic);
        // json topics post the raw MqttMessage. Otherwise, image topics post the payload as a hex
        // string, and all other topics are dropped. A topic containing both words takes the json
        // path.
        if (topic.contains("json")) {
            EventBus.getDefault().post(mqttMessage);
        } else {
            if (topic.contains("image")) {
                String str = HexTool.bytesToHex(mqttMessage.getPayload());
                EventBus.getDefault().post(str);
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
